package com.zenrolio.chitbox.mobile.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zenrolio.chitbox.mobile.R;

public class VerificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All content comes from the activity_verification layout, which holds the fragment.
		setContentView(R.layout.activity_verification);
		setTitle("Verification");
	}

}
