/*
 * Logs in through LoginActivity against the local server. Good credentials open TerminalsActivity
 * and store the account, user, balance and two terminals. Empty fields are flagged before any
 * request, and a wrong password gives a toast while the login screen stays open.
 */
package com.zenrolio.chitbox.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.activity.LoginActivity;
import com.zenrolio.chitbox.mobile.activity.TerminalsActivity;
import com.zenrolio.chitbox.mobile.data.DataHolder;

import org.junit.Test;

/** J1: log in from the launcher. */
public class LoginJobTest extends JobTestBase {

	/**
	 * Login runs as a background request, so the test waits for the next activity before checking
	 * what was stored.
	 */
	@Test
	public void goodCredentialsStoreTheAccountAndOpenTerminals() throws Exception {
		LoginActivity activity = start(LoginActivity.class, null);
		type(activity.getWindow().getDecorView(), R.id.edit_phone_number, "retailer1");
		type(activity.getWindow().getDecorView(), R.id.edit_password, "pass123");
		activity.findViewById(R.id.btn_sign_in).performClick();

		Intent next = waitForNextActivity(activity);
		assertEquals(TerminalsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("AC1001", settings().getString("chitbox_accountid", null));
		assertEquals("1001", settings().getString("chitbox_userid", null));
		assertEquals("50000.00", settings().getString("balance", null));
		// DataHolder's statics are cleared before each test, so these two terminals come from this
		// login.
		assertEquals(2, DataHolder.getInstance().getTerminals().size());
	}

	@Test
	public void emptyFieldsAndWrongPasswordStayOnLogin() throws Exception {
		LoginActivity activity = start(LoginActivity.class, null);
		// Both empty fields are flagged at once, before any request is sent.
		activity.findViewById(R.id.btn_sign_in).performClick();
		assertEquals("Field cannot be empty", ((EditText) activity.findViewById(R.id.edit_phone_number)).getError());
		assertEquals("Field cannot be empty", ((EditText) activity.findViewById(R.id.edit_password)).getError());

		type(activity.getWindow().getDecorView(), R.id.edit_phone_number, "retailer1");
		type(activity.getWindow().getDecorView(), R.id.edit_password, "wrong");
		activity.findViewById(R.id.btn_sign_in).performClick();
		waitForToast("Invalid username or password");
		// No activity was started, so the user remains on the login screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
