/*
 * Shows a form of five account fields (retailer, account, terminal, user, password) and saves them
 * to the "SETTINGS" preferences once every field is non-empty. When a previous save has set
 * chitbox_settings, the fields are filled from those stored values. The Edit button enables the
 * fields and swaps itself for Save. Save copies the field text into the String fields, checks it
 * with validateForm, commits the values and two flags, opens HomePageActivity and disables the
 * fields again. The views and the preferences handle are set in onCreateView and shared by the
 * listeners and helpers, so those can only run after the view has been built.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class SettingsChitboxFragment extends Fragment {
	private EditText etRetailerId, etAccountId, etTerminalId, etUserId,
			etPassword;
	private Button btSave, btEdit, btDone;
	private String retailerId, accountId, terminalId, userId, password;
	private SharedPreferences settings;

	public SettingsChitboxFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_chitbox,
				container, false);
		// This is the same preferences file that StartupInstructionActivity reads chitbox_userid
		// from, so the user ID saved here is the one it sends to the server.
		settings = getActivity().getSharedPreferences("SETTINGS",
				Context.MODE_PRIVATE);

		etRetailerId = (EditText) rootView.findViewById(R.id.et_retailerid);
		etAccountId = (EditText) rootView.findViewById(R.id.et_accountid);
		etTerminalId = (EditText) rootView.findViewById(R.id.et_terminalid);
		etUserId = (EditText) rootView.findViewById(R.id.et_userid);
		etPassword = (EditText) rootView.findViewById(R.id.et_password);
		// Until a save has succeeded the flag defaults to false and the fields keep their layout
		// text; each getString falls back to an empty string for a missing key.
		if (settings.getBoolean("chitbox_settings", false)) {
			etRetailerId
					.setText("" + settings.getString("chitbox_retailerid", ""));
			etAccountId
					.setText("" + settings.getString("chitbox_accountid", ""));
			etTerminalId.setText(""
					+ settings.getString("chitbox_terminalid", ""));
			etUserId.setText("" + settings.getString("chitbox_userid", ""));
			etPassword.setText("" + settings.getString("chitbox_password", ""));
		}
		btEdit = (Button) rootView.findViewById(R.id.btn_edit);
		btEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enableAll();
				// btSave is assigned further down in this method; that works because a click can
				// only arrive after onCreateView has returned.
				btSave.setVisibility(View.VISIBLE);
				btEdit.setVisibility(View.GONE);
			}
		});

		btSave = (Button) rootView.findViewById(R.id.btn_save);
		btSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The values are copied into the fields before validateForm runs, because it
				// checks these Strings rather than the views.
				retailerId = etRetailerId.getText().toString();
				accountId = etAccountId.getText().toString();
				terminalId = etTerminalId.getText().toString();
				userId = etUserId.getText().toString();
				password = etPassword.getText().toString();
				// If any field is empty nothing is written, and the user only sees the error on
				// the first empty field.
				if (validateForm()) {
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("chitbox_retailerid", retailerId);
					editor.putString("chitbox_accountid", accountId);
					editor.putString("chitbox_terminalid", terminalId);
					editor.putString("chitbox_userid", userId);
					editor.putString("chitbox_password", password);
					// chitbox_settings is what makes a later onCreateView pre-fill the form.
					editor.putBoolean("chitbox_settings", true);
					editor.putBoolean("settings", true);
					// commit writes synchronously, so the stored values are in place before
					// HomePageActivity starts.
					editor.commit();
					btSave.setVisibility(View.GONE);

					Intent intent = new Intent(getActivity(),
							HomePageActivity.class);
					startActivity(intent);
					// The fields are locked again, but Edit is not made visible here.
					disableAll();

				}

			}
		});
		return rootView;
	}

	/**
	 * The fields are checked in form order, and the check stops at the first empty one, so only
	 * that field gets an error. For example, retailer "R1" with an empty account marks the account
	 * field and returns false. TextUtils.isEmpty is true for null or zero length, so a value of
	 * only spaces passes.
	 */
	private boolean validateForm() {
		boolean status = false;
		if (TextUtils.isEmpty(retailerId)) {
			etRetailerId.setError("Invalid data");
		} else if (TextUtils.isEmpty(accountId)) {
			etAccountId.setError("Invalid data");
		} else if (TextUtils.isEmpty(terminalId)) {
			etTerminalId.setError("Invalid data");
		} else if (TextUtils.isEmpty(userId)) {
			etUserId.setError("Invalid data");
		} else if (TextUtils.isEmpty(password)) {
			etPassword.setError("Invalid data");
		} else {
			status = true;
		}
		return status;

	}

	private void enableAll() {

		etRetailerId.setEnabled(true);
		etAccountId.setEnabled(true);
		etTerminalId.setEnabled(true);
		etUserId.setEnabled(true);
		etPassword.setEnabled(true);
	}

	/**
	 * This undoes enableAll and is called only after a successful save.
	 */
	private void disableAll() {

		etRetailerId.setEnabled(false);
		etAccountId.setEnabled(false);
		etTerminalId.setEnabled(false);
		etUserId.setEnabled(false);
		etPassword.setEnabled(false);
	}

}
