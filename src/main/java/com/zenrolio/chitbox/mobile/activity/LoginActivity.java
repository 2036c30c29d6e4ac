package com.zenrolio.chitbox.mobile.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zenrolio.chitbox.mobile.R;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All content comes from the activity_login layout, which holds the fragment; the fragment sets the title.
		setContentView(R.layout.activity_login);
	}

}
