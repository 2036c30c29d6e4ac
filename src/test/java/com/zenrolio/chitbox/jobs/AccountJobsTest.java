/*
 * Drives the real account screens under Robolectric against a PosServer instance. Each test checks
 * what the user sees (toasts, field errors, drawables, button states), what DataHolder and the
 * settings hold, and which activity starts next. Each test builds its own starting point with the
 * private helpers: some walk the UI, as loginToTerminals does, and some seed DataHolder directly,
 * as verification and register do. Replies arrive asynchronously, so tests poll with waitFor and
 * waitForToast. Tests that tear a screen down mid-request read finished() before the click and
 * pass it to settle afterwards.
 */
package com.zenrolio.chitbox.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrolio.chitbox.dto.Terminal;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.RegisterActivity;
import com.zenrolio.chitbox.mobile.StartupInstructionActivity;
import com.zenrolio.chitbox.mobile.activity.ForgotPasswordActivity;
import com.zenrolio.chitbox.mobile.activity.HomeActivity;
import com.zenrolio.chitbox.mobile.activity.LoginActivity;
import com.zenrolio.chitbox.mobile.activity.PhoneNumberActivity;
import com.zenrolio.chitbox.mobile.activity.TerminalsActivity;
import com.zenrolio.chitbox.mobile.activity.VerificationActivity;
import com.zenrolio.chitbox.mobile.data.DataHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import posstub.PosServer;

/** J2 choose a terminal, J3 sign-up phone number, J4 verify the code, J5 register, J6 account status, J20 reset password. */
public class AccountJobsTest extends JobTestBase {
	/**
	 * The six one-digit boxes of the code screen, in entry order. enterCode types character i into
	 * box i, so a code must have at least six characters.
	 */
	private static final int[] CODE_BOXES = { R.id.et_verification_code, R.id.et_verification_code1,
			R.id.et_verification_code2, R.id.et_verification_code3, R.id.et_verification_code4, R.id.et_verification_code5 };

	// ---------------------------------------------------------------- J2

	@Test
	public void tappedTerminalIsHighlightedRegisteredAndOpensHome() throws Exception {
		final TerminalsActivity a = terminals();
		final GridView grid = (GridView) a.findViewById(R.id.grid_terminals);
		assertEquals(2, grid.getCount());
		assertEquals("TerminalID : TR02", ((TextView) grid.getChildAt(1).findViewById(R.id.txt_terminal_id)).getText().toString());
		// Tapping 0 and then 1 checks that the selection moves: the first terminal must end up
		// deselected, not merely joined by the second.
		tap(grid, 0);
		tap(grid, 1);
		List<Terminal> terminals = DataHolder.getInstance().getTerminals();
		assertFalse(terminals.get(0).isSelected());
		assertTrue(terminals.get(1).isSelected());
		assertEquals("TR02", DataHolder.getInstance().getSelectedTerminal().getTerminalId());
		// Polls because the tinted icon comes through Picasso, and the row keeps ic_monitor until
		// that result is delivered.
		waitFor(new Callable<Boolean>() { // the plain icon gives way to the tinted one
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // Picasso's result batch delay
				Drawable icon = ((ImageView) grid.getChildAt(1).findViewById(R.id.img_terminal)).getDrawable();
				return icon != null && shadowOf(icon).getCreatedFromResId() != R.drawable.ic_monitor;
			}
		});
		// The untapped row must still show the plain icon, so only the selected row is tinted.
		assertEquals(R.drawable.ic_monitor, shadowOf(((ImageView) grid.getChildAt(0).findViewById(R.id.img_terminal))
				.getDrawable()).getCreatedFromResId());

		type(a, R.id.edit_terminal_password, "term456");
		a.findViewById(R.id.btn_register).performClick();
		next(a, HomeActivity.class);
		// The retailer and account ids are typed nowhere on this screen, so they can only come
		// from the register reply.
		assertEquals("TR02", settings().getString("chitbox_terminalid", null));
		assertEquals("RT01", settings().getString("chitbox_retailerid", null));
		assertEquals("AC1001", settings().getString("chitbox_accountid", null));
	}

	/** Leaving the screen while Register's request runs still saves the tapped terminal and opens home. */
	@Test
	public void registeredTerminalIsKeptWhenTheScreenStopsFirst() throws Exception {
		// Built through a controller so the test can pause and stop the screen itself.
		ActivityController<TerminalsActivity> c = Robolectric.buildActivity(TerminalsActivity.class, loginToTerminals()).setup();
		TerminalsActivity a = c.get();
		tap((GridView) a.findViewById(R.id.grid_terminals), 1);
		type(a, R.id.edit_terminal_password, "term456");
		// The count taken before the click is passed to settle after the stop, so the register
		// request can finish with the screen already stopped.
		long before = finished();
		a.findViewById(R.id.btn_register).performClick();
		// Stopping before the reply arrives is the case under test. The saved id checked below
		// shows the reply was still handled.
		c.pause().stop();
		settle(before);
		assertEquals("TR02", settings().getString("chitbox_terminalid", null));
		next(a, HomeActivity.class);
	}

	@Test
	public void terminalNeedsASelectionAndItsOwnPassword() throws Exception {
		TerminalsActivity a = terminals();
		View go = a.findViewById(R.id.btn_register);
		// No terminal has been tapped yet, so the click gives only a toast and the password is not
		// examined.
		go.performClick();
		assertEquals("Please select your Terminal", ShadowToast.getTextOfLatestToast());
		tap((GridView) a.findViewById(R.id.grid_terminals), 0);
		go.performClick();
		assertEquals("Password cannot be empty!", error(a, R.id.edit_terminal_password));
		type(a, R.id.edit_terminal_password, "term456"); // TR02's password
		go.performClick();
		// TR01 with TR02's password is refused, so passwords are checked per terminal.
		waitForToast("Invalid terminal password");
		assertNull(shadowOf(a).getNextStartedActivity());
		// Expecting "" rather than the null default means the key exists but holds no terminal id.
		assertEquals("", settings().getString("chitbox_terminalid", null));
	}

	// ---------------------------------------------------------------- J3

	@Test
	public void signUpChecksThePhoneAndKeepsTheCodeForVerification() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.btn_sign_up).performClick();
		// next both checks the started intent and returns it, so the phone screen starts with
		// exactly the intent login sent.
		PhoneNumberActivity a = start(PhoneNumberActivity.class, next(login, PhoneNumberActivity.class));
		// checkPhone submits with the keyboard's Done action, and that action starts the
		// availability check.
		checkPhone(a, "8012345678", "Phone number is available");
		assertTrue(a.findViewById(R.id.btn_register).isEnabled());
		a.findViewById(R.id.btn_register).performClick();
		waitForToast("Sent verification code to your number");
		next(a, VerificationActivity.class);
		// The code is never typed, so "+234" is the screen's own default.
		assertEquals("+234", DataHolder.getInstance().getPhoneCode());
		assertEquals("8012345678", DataHolder.getInstance().getPhoneNumber());
		// The code is generated, so only its shape, six digits, can be checked.
		assertTrue(DataHolder.getInstance().getOtp().matches("\\d{6}"));
	}

	@Test
	public void takenOrEmptyPhoneNumberIsRefused() throws Exception {
		PhoneNumberActivity a = start(PhoneNumberActivity.class, null);
		EditText phone = (EditText) a.findViewById(R.id.edit_phone_number);
		View register = a.findViewById(R.id.btn_register);
		checkPhone(a, "8000000001", "Phone number already registered"); // retailer1's
		// A taken number is cleared from the field, and Register is disabled.
		assertEquals("", phone.getText().toString());
		assertFalse(register.isEnabled());
		checkPhone(a, "8012345678", "Phone number is available");
		// Clearing the field after a passing check leaves Register enabled, so the click itself
		// must reject the empty field.
		phone.setText("");
		register.performClick();
		assertEquals("Field cannot be empty!", phone.getError());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- J4

	@Test
	public void rightCodeIsVerifiedAndOpensRegister() throws Exception {
		VerificationActivity a = verification();
		// Matches the OTP that verification() seeds into DataHolder.
		enterCode(a, "482915");
		a.findViewById(R.id.btn_verify).performClick();
		assertEquals("Verified", ShadowToast.getTextOfLatestToast());
		assertTrue(settings().getBoolean("chitbox_verified", false));
		next(a, RegisterActivity.class);
		// The code screen finishes as Register opens.
		assertTrue(a.isFinishing());
	}

	@Test
	public void wrongCodeIsRefusedWhileResendAndSkipWork() throws Exception {
		VerificationActivity a = verification();
		// Verifying with empty boxes fails locally, with the error on the first box.
		a.findViewById(R.id.btn_verify).performClick();
		assertEquals("Invalid data", error(a, R.id.et_verification_code));
		// Differs from the seeded code only in its last digit.
		enterCode(a, "482916");
		a.findViewById(R.id.btn_verify).performClick();
		assertEquals("OTP does not match", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(settings().getBoolean("chitbox_verified", false));

		a.findViewById(R.id.btn_resend).performClick();
		waitForToast("Sent verification code to your number");
		enterCode(a, "482915"); // the code from before the resend
		a.findViewById(R.id.btn_verify).performClick();
		// After a resend the seeded code no longer matches, so a resend replaces the expected OTP.
		assertEquals("OTP does not match", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btn_skip).performClick();
		// Skip starts login with NEW_TASK and CLEAR_TASK, which drops the sign-up screens from the
		// back stack.
		Intent login = next(a, LoginActivity.class);
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());

		// The key joins phone code and number: "+234" + "8012345678".
		enterCode(a, codes().get("+2348012345678")); // what the server sent for that phone
		a.findViewById(R.id.btn_verify).performClick();
		assertEquals("Verified", ShadowToast.getTextOfLatestToast());
		// The same screen still verifies after Skip, because the test never finished it.
		next(a, RegisterActivity.class);
	}

	/** The older code screen, left while its verify request runs, takes the reply without a crash. */
	@Test
	public void olderCodeScreenLeftDuringVerifyTakesTheReply() throws Exception {
		loggedIn();
		// Seeds a known code for the phone at this key, so the verify request is checked against
		// this value.
		codes().put("+2348000000001", "135790");
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		// Hosted in a bare Activity, so only the fragment itself handles the reply.
		Fragment f = new com.zenrolio.chitbox.mobile.VerificationFragment();
		// commitNow makes the fragment's view exist before the test types into it.
		c.get().getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		type(f.getView(), R.id.et_verification_code, "135790");
		long before = finished();
		f.getView().findViewById(R.id.btn_verify).performClick();
		// The wait dialog opened by the click is kept so its state can be checked after the screen
		// is destroyed.
		Dialog wait = ShadowDialog.getLatestDialog();
		c.pause().stop().destroy();
		settle(before);
		// The late reply must still dismiss the dialog rather than leave it showing.
		assertFalse(wait.isShowing());
	}

	// ---------------------------------------------------------------- J5

	@Test
	public void registerCreatesTheAccountAndOpensStartup() throws Exception {
		RegisterActivity a = register();
		Button send = (Button) a.findViewById(R.id.btn_send);
		// Send stays disabled until an email has passed the availability check.
		assertFalse(send.isEnabled());
		type(a, R.id.et_name, "Chidi Okafor");
		checkEmail(a, "chidi@example.com");
		waitForToast("Email is available");
		assertTrue(send.isEnabled());
		type(a, R.id.et_password, "secret1");
		type(a, R.id.et_pin, "246810");
		// Six digits, the length the secure code needs, unlike the two-digit pin refused in
		// registerFlagsEachBadFieldAndReportsRefusals.
		send.performClick();
		next(a, StartupInstructionActivity.class);
		assertEquals("Registered", ShadowToast.getTextOfLatestToast());
		assertEquals("1003", settings().getString("chitbox_userid", null));
		assertEquals("TR1003", settings().getString("chitbox_terminalid", null));
		assertEquals("RT1003", settings().getString("chitbox_retailerid", null));
		assertEquals("AC1003", settings().getString("chitbox_accountid", null));
		assertEquals("Chidi Okafor", settings().getString("chitbox_username", null));
		assertEquals("secret1", settings().getString("chitbox_password", null));
		assertEquals("246810", settings().getString("chitbox_securecode", null));
		// The phone is stored as one string, code first: "+234" + "8012345678".
		assertEquals("+2348012345678", settings().getString("chitbox_phone", null));
		// A new account is saved as not enabled, and the stored false is read here rather than the
		// true default.
		assertFalse(settings().getBoolean("chitbox_enabled", true));
	}

	/** Next on the email moves to the password; that starts no second check, and no dialog is left. */
	@Test
	public void nextOnTheEmailChecksItOnce() throws Exception {
		RegisterActivity a = register();
		EditText email = (EditText) a.findViewById(R.id.et_email);
		email.requestFocus();
		email.setText("chidi@example.com");
		// IME_ACTION_NEXT both moves focus and starts the check. The focus leaving the email must
		// not start a second one.
		email.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(a.findViewById(R.id.et_password).hasFocus());
		waitForToast("Email is available");
		// Every dialog ever shown must be closed by now, so a wait dialog left by a second check
		// fails the test.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
	}

	@Test
	public void registerFlagsEachBadFieldAndReportsRefusals() throws Exception {
		final RegisterActivity a = register();
		final EditText email = (EditText) a.findViewById(R.id.et_email);
		View send = a.findViewById(R.id.btn_send);
		// The social fill button only reports that sign-in is unavailable.
		a.findViewById(R.id.btn_fill_twitter).performClick();
		assertEquals("Sign-in is not available", ShadowToast.getTextOfLatestToast());

		checkEmail(a, "retailer1@example.com");
		// Polls because the email check answers asynchronously.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Email already registered".equals(email.getError());
			}
		});
		assertEquals("", email.getText().toString());

		// Each click stops at the first bad field, in the order name, email, password, pin.
		// Filling one field at a time therefore walks through that order.
		send.performClick();
		assertEquals("Invalid data", error(a, R.id.et_name));
		type(a, R.id.et_name, "Chidi Okafor");
		send.performClick();
		assertEquals("Invalid data", error(a, R.id.et_email));
		type(a, R.id.et_email, "chidi.example.com");
		send.performClick();
		// A malformed address is cleared, just like a taken one.
		assertEquals("Invalid email", error(a, R.id.et_email));
		assertEquals("", email.getText().toString());
		type(a, R.id.et_email, "chidi@example.com");
		send.performClick();
		assertEquals("Invalid data", error(a, R.id.et_password));
		type(a, R.id.et_password, "secret1");
		send.performClick();
		assertEquals("Invalid data", error(a, R.id.et_pin));
		// Two digits is too short. The length rule is reported by toast, not as a field error.
		type(a, R.id.et_pin, "12");
		send.performClick();
		waitForToast("Secure code must be 6 digits");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- J6

	@Test
	public void activeAccountGetsGreenStartHereToHome() throws Exception {
		loggedIn();
		StartupInstructionActivity a = start(StartupInstructionActivity.class, null);
		// The button is read only after it becomes visible, so its text and background reflect the
		// status reply.
		Button check = statusButton(a);
		assertEquals("Start Here", check.getText().toString());
		assertEquals(R.drawable.selector_green_round_rect_button, shadowOf(check.getBackground()).getCreatedFromResId());
		// The status reply writes chitbox_enabled as true for an active account.
		assertTrue(settings().getBoolean("chitbox_enabled", false));
		check.performClick();
		next(a, HomeActivity.class);
	}

	@Test
	public void disabledOrUnknownAccountCannotStart() throws Exception {
		// Enabled is preset to true, so the false asserted later shows the reply overriding a
		// stale value.
		settings().edit().putString("chitbox_userid", "1002").putBoolean("chitbox_enabled", true).commit();
		StartupInstructionActivity a = start(StartupInstructionActivity.class, null);
		Button check = statusButton(a);
		assertEquals("Account Disabled", check.getText().toString());
		assertEquals(R.drawable.selector_red_round_rect_button, shadowOf(check.getBackground()).getCreatedFromResId());
		assertFalse(settings().getBoolean("chitbox_enabled", true));
		check.performClick();
		assertEquals("Account Disabled", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// An id the server does not know hides the button instead of showing a state.
		settings().edit().putString("chitbox_userid", "9999").commit();
		// A fresh screen is started, because the status check runs when the screen starts.
		a = start(StartupInstructionActivity.class, null);
		waitForToast("Unknown user");
		assertEquals(View.GONE, a.findViewById(R.id.btn_check).getVisibility());
	}

	/** A status reply that comes after the screen is gone is dropped without a crash. */
	@Test
	public void statusReplyAfterTheScreenIsGoneIsDropped() throws Exception {
		loggedIn();
		long before = finished();
		// The screen is destroyed at once, so the status reply can only arrive afterwards. The
		// test passes if settle returns without a crash.
		Robolectric.buildActivity(StartupInstructionActivity.class).create().start().stop().destroy();
		settle(before);
	}

	// ---------------------------------------------------------------- J20

	@Test
	public void forgotPasswordSendsTheResetAndShowsTheResult() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.btn_fgt_paswd).performClick();
		ForgotPasswordActivity a = start(ForgotPasswordActivity.class, next(login, ForgotPasswordActivity.class));
		type(a, R.id.edit_user_name, "retailer1");
		type(a, R.id.edit_email, "retailer1@example.com");
		a.findViewById(R.id.btn_fgt_paswd).performClick();
		// Only this part of the toast is matched, so extra text around it does not fail the test.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(ShadowToast.getTextOfLatestToast())
						.contains("Password reset instructions sent to retailer1@example.com");
			}
		});
	}

	@Test
	public void resetFlagsEmptyFieldsAndMismatch() throws Exception {
		ForgotPasswordActivity a = start(ForgotPasswordActivity.class, null);
		a.findViewById(R.id.btn_fgt_paswd).performClick();
		assertEquals("Username cannot be empty", error(a, R.id.edit_user_name));
		assertEquals("Email cannot be empty", error(a, R.id.edit_email));
		// Empty fields are caught locally, so no request runs and no toast appears.
		assertNull(ShadowToast.getTextOfLatestToast());
		type(a, R.id.edit_user_name, "retailer1");
		// An email that does not pair with this username is refused with a mismatch toast rather
		// than a field error.
		type(a, R.id.edit_email, "blocked1@example.com");
		a.findViewById(R.id.btn_fgt_paswd).performClick();
		waitForToast("Username and email do not match");
	}

	// ---------------------------------------------------------------- helpers

	/** Logs in as retailer1 and opens the terminal screen that login starts. */
	private TerminalsActivity terminals() throws Exception {
		return start(TerminalsActivity.class, loginToTerminals());
	}

	/**
	 * Signs in through the real login screen and returns the intent it starts. Tests can start
	 * TerminalsActivity with it or wrap it in their own controller.
	 */
	private Intent loginToTerminals() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.edit_phone_number, "retailer1");
		type(login, R.id.edit_password, "pass123");
		login.findViewById(R.id.btn_sign_in).performClick();
		return next(login, TerminalsActivity.class);
	}

	/** The codes the server has sent, by phone. */
	@SuppressWarnings("unchecked")
	private Map<String, String> codes() throws Exception {
		// Reads PosServer's private phoneCodes field by reflection. The returned map is the live
		// one, so put seeds a code, as olderCodeScreenLeftDuringVerifyTakesTheReply does.
		Field codes = PosServer.class.getDeclaredField("phoneCodes");
		codes.setAccessible(true);
		return (Map<String, String>) codes.get(server);
	}

	/** What sign-up leaves in DataHolder before verification and registration. */
	private VerificationActivity verification() {
		signedUpPhone();
		// The same code that rightCodeIsVerifiedAndOpensRegister enters.
		DataHolder.getInstance().setOtp("482915");
		return start(VerificationActivity.class, null);
	}

	private RegisterActivity register() {
		signedUpPhone();
		return start(RegisterActivity.class, null);
	}

	private static void signedUpPhone() {
		DataHolder.getInstance().setPhoneCode("+234");
		DataHolder.getInstance().setPhoneNumber("8012345678");
	}

	private void tap(GridView grid, int position) {
		// Passes position as both position and id. idle then runs the work the click posted to the
		// main looper before the test asserts.
		grid.performItemClick(grid.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void checkPhone(Activity a, String number, String toast) throws Exception {
		EditText phone = (EditText) a.findViewById(R.id.edit_phone_number);
		phone.setText(number);
		// The keyboard's Done action, not a button, starts the phone check.
		phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitForToast(toast);
	}

	private void checkEmail(Activity a, String address) {
		type(a, R.id.et_email, address);
		((EditText) a.findViewById(R.id.et_email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private void enterCode(Activity a, String code) {
		for (int i = 0; i < CODE_BOXES.length; i++) {
			// One character per box, so "482915" puts 4 in the first box and 5 in the sixth.
			type(a, CODE_BOXES[i], code.substring(i, i + 1));
		}
	}

	private Button statusButton(Activity a) throws Exception {
		final Button check = (Button) a.findViewById(R.id.btn_check);
		// The button becomes visible only once the status reply is handled, so visibility is the
		// signal to wait on.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return check.getVisibility() == View.VISIBLE;
			}
		});
		return check;
	}

	private Intent next(Activity from, Class<?> cls) throws Exception {
		Intent intent = waitForNextActivity(from);
		// Compares class names, so a wrong destination fails with both names in the message.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void type(Activity a, int id, String text) {
		// Searches the whole window, so ids inside fragments are found as well.
		type(a.getWindow().getDecorView(), id, text);
	}

	private static CharSequence error(Activity a, int id) {
		// Returns null when the field shows no error.
		return ((TextView) a.findViewById(id)).getError();
	}
}
