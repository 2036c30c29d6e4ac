package com.zenrolio.chitbox.mobile.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zenrolio.chitbox.mobile.R;

public class PhoneNumberActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All content comes from the activity_phone_number layout, which holds the fragment; the fragment sets the title.
		setContentView(R.layout.activity_phone_number);
	}

}
