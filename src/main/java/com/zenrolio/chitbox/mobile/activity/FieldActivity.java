/*
 * Shows one FieldFragment_v1 in container_field. The title comes from the title the previous
 * screen left in the shared DataHolder, and the fragment's arguments come from the intent.
 */
package com.zenrolio.chitbox.mobile.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.fragment.FieldFragment_v1;

public class FieldActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_field);
		setTitle(DataHolder.getInstance().getTitle());
		// The bundle stored under "field" becomes the fragment's arguments as is.
		FieldFragment_v1 fragment = new FieldFragment_v1();
		fragment.setArguments(getIntent().getBundleExtra("field"));
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// replace drops any fragment already in the container, so only one copy shows.
		ft.replace(R.id.container_field, fragment);
		ft.commit();
	}

}
