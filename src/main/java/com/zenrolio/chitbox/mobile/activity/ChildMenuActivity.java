/*
 * Shows a child menu screen: it takes the bundle sent under the "childmenu" intent extra, passes
 * it as arguments to a new ChildMenuFargment_v1, and puts that fragment into the container with a
 * fade transition.
 */
package com.zenrolio.chitbox.mobile.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.fragment.ChildMenuFargment_v1;

public class ChildMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_menu);
		setTitle(DataHolder.getInstance().getTitle());
		// This is null when the caller sent no such extra, and the fragment then gets null
		// arguments.
		Bundle bundle = getIntent().getBundleExtra("childmenu");
		ChildMenuFargment_v1 mChildmenu = new ChildMenuFargment_v1();
		// setting the bundle to the fragment
		mChildmenu.setArguments(bundle);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.container_child_menu, mChildmenu);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();

	}

}
