/*
 * Shows one SubMenuFragment_v1 in container_submenu. The title is taken from the DataHolder
 * singleton, so whoever starts this screen must set it first, and the fragment's arguments come
 * from the intent.
 */
package com.zenrolio.chitbox.mobile.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.fragment.SubMenuFragment_v1;

public class SubMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_menu);
		setTitle(DataHolder.getInstance().getTitle());
		// The bundle stored under "submenu" becomes the fragment's arguments as is.
		SubMenuFragment_v1 fragment = new SubMenuFragment_v1();
		fragment.setArguments(getIntent().getBundleExtra("submenu"));
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// replace removes any fragment already in the container, so the screen never shows two
		// copies.
		ft.replace(R.id.container_submenu, fragment);
		ft.commit();
	}

}
