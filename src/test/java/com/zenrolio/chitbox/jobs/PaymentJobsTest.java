/*
 * Runs the payment side against the POS server reached through server.port(). Items are written
 * into the cart database directly, then Proceed is pressed and confirmed with a secure code. The
 * tests then check the invoice, the stored pins, the records and transaction tabs, and the
 * balances. Setup logs in and keeps the app's DatabaseManager in db, so no menu screens are needed
 * to fill the cart. Most screen checks search the "|"-joined visible text that texts builds from a
 * view tree. serverBalance asks the server directly over HTTP, so each debit is checked on the
 * server's side.
 */
package com.zenrolio.chitbox.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolio.chitbox.mobile.InvoiceFragment;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.TransactionsList;
import com.zenrolio.chitbox.mobile.activity.HomeActivity;
import com.zenrolio.chitbox.mobile.activity.ServiceCartActivity;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.database.DatabaseManager;
import com.zenrolio.chitbox.mobile.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12 pay the cart, J13 keep the invoice, J14 records, J17 transactions; cart naming and refusals. */
public class PaymentJobsTest extends JobTestBase {
	/**
	 * The app's database manager, kept from setup so tests can seed the cart and read back pins,
	 * transactions and fields.
	 */
	private DatabaseManager db;

	@Before
	public void loggedInWithADatabase() throws Exception {
		loggedIn();
		DatabaseConfig.geInstance(RuntimeEnvironment.getApplication());
		db = DatabaseConfig.dbManager;
	}

	@Test
	public void proceedPaysOneItemAndShowsTheInvoice() throws Exception {
		// Cost N1,000 times Quantity 2 gives 2000.0, the amount the server expects for this
		// fixed-cost service; the trailing strings are triples of field id, name and value.
		addToCart("391", "AirNet PIN", "2000.0", "30", "Quantity", "2", "25", "Phone Number", "08012345678");
		// 123456 is the secure code PosServer seeds for retailer1, the owner of terminal TR01.
		Activity cart = proceed("123456");
		String shown = texts(invoice(cart));
		String tid = text(cart, R.id.tv_transno);

		// The invoice prints each field's label and value, and after the cost and status it shows
		// the server's prompt.
		assertTrue(shown, shown.contains("|AirNet PIN|Quantity|2|Phone Number|08012345678|"));
		// The cost comes back with two decimals, so 2000.0 in the cart shows as 2000.00.
		assertTrue(shown, shown.contains("|Cost|2000.00|Status|Successful|AirNet PIN purchased for N2000.00|"));
		// A paid cart is emptied.
		assertEquals(0, db.getCartServiceItems().getCount());
		Cursor success = db.getSuccessTransaction();
		assertTrue(success.moveToFirst());
		assertEquals(tid, success.getString(0));
		Cursor pins = db.getPinDetailItems(tid);
		// The server makes one pin per unit of Quantity, so 2 units give two stored pins and two
		// rows on screen.
		assertEquals(2, pins.getCount());
		assertEquals(2, ((ViewGroup) cart.findViewById(R.id.ll_root_pindetails)).getChildCount());
		pins.moveToFirst();
		assertTrue(shown, shown.contains(pins.getString(pins.getColumnIndex("pin_no"))));
		// The digital pin is the server's qr_code entry, which holds the first pin and a user
		// code.
		Cursor dm = db.getDMDetailItems(tid);
		assertTrue(dm.moveToFirst());
		String pin = dm.getString(dm.getColumnIndex("pin_no")), code = dm.getString(dm.getColumnIndex("user_code"));
		assertEquals(pin, text(cart, R.id.tv_pin_digital));
		assertEquals(code, text(cart, R.id.tv_code_digital));
		ImageView qr = cart.findViewById(R.id.iv_qr);
		assertEquals(View.VISIBLE, qr.getVisibility());
		// The QR bitmap is compared pixel for pixel with one built from the pin without spaces, a
		// single space and the user code.
		assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap()
				.sameAs(Utilities.getInstance().generateQR(pin.replace(" ", "") + " " + code)));
		// 50000.00 seeded minus the 2000.00 purchase leaves 48000.00.
		assertEquals("48000.00", serverBalance());
	}

	/** A reply whose service has no fields element and which has no pin_details still shows its invoice. */
	@Test
	public void invoiceWithoutFieldsOrPinsIsShown() throws Exception {
		// The cart is started only to host the fragment, and no purchase is made.
		Activity cart = start(ServiceCartActivity.class, null);
		Bundle args = new Bundle();
		// The reply is handed to the fragment as its "xmlString" argument instead of coming from
		// the server.
		args.putString("xmlString", "<response><status>SUCCESSFUL</status><transaction><transaction_id>T9001</transaction_id>"
				+ "</transaction><service><id>500</id><name>Water Bill</name><cost>120.00</cost>"
				+ "<trans_status>Successful</trans_status><prompt>Paid</prompt></service></response>");
		Fragment invoice = new InvoiceFragment();
		invoice.setArguments(args);
		cart.getFragmentManager().beginTransaction().replace(R.id.container_field, invoice).commit();
		String shown = texts(invoice(cart));
		assertTrue(shown, shown.contains("|Water Bill|Cost|120.00|Status|Successful|Paid|"));
		// With no pins, the pin section is hidden and nothing is stored under the reply's
		// transaction id.
		assertEquals(View.GONE, cart.findViewById(R.id.ll_tvpindetails).getVisibility());
		assertEquals(0, db.getPinDetailItems("T9001").getCount());
	}

	@Test
	public void invoiceIsSavedSharedAndLeadsHome() throws Exception {
		addToCart("391", "AirNet PIN", "1000.0", "30", "Quantity", "1", "25", "Phone Number", "08012345678");
		Activity cart = proceed("123456");
		invoice(cart);
		// The saved file is named after the transaction id.
		savedAndShared(cart, text(cart, R.id.tv_transno) + "_invoice.jpg");

		// On the invoice, btn_sms leads home, whereas in the transaction details below the same id
		// sends an SMS.
		View home = cart.findViewById(R.id.btn_sms);
		assertEquals(View.VISIBLE, home.getVisibility());
		home.performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recordsListPaidTransactionsBehindTheStoredCode() throws Exception {
		// The secure code is stored in settings before Records opens; with nothing paid yet, tab 1
		// only shows a toast that no records were found.
		settings().edit().putString("chitbox_securecode", "123456").commit();
		HomeActivity home = start(HomeActivity.class, null);
		tab(home, 1);
		waitForToast("No records found!");

		addToCart("390", "Airtime Topup", "500.0", "25", "Phone Number", "08012345678");
		Activity cart = proceed("123456");
		invoice(cart);
		String tid = text(cart, R.id.tv_transno);
		// Going to tab 2 and back makes Records load again, now with the payment.
		tab(home, 2);
		tab(home, 1);
		ListView list = home.findViewById(R.id.lv_record);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// Each list item is a transaction id string.
		assertEquals(tid, list.getAdapter().getItem(0));

		list.performItemClick(null, 0, 0);
		// 654321 has six digits but is not the stored code, and the test expects the refusal as an
		// error on the box.
		EditText pin = confirm("654321");
		assertEquals("Invalid pin", String.valueOf(pin.getError()));
		// The dialog stays open after the refusal, so confirm finds it again.
		confirm("123456");
		// Waits for the id and for the phone number's prefix, so the check below reads the invoice
		// with its fields.
		waitFor(() -> tid.equals(text(home, R.id.tv_transno)) && texts(home.findViewById(R.id.root_invoice)).contains("0801"));
		String shown = texts(home.findViewById(R.id.root_invoice));
		assertTrue(shown, shown.contains("|Airtime Topup|Phone Number|08012345678|Cost|500.00|"));
	}

	/** Leaving the Records tab before its list has loaded drops the load without a crash. */
	@Test
	public void recordsLoadAfterLeavingTheTabIsDropped() throws Exception {
		HomeActivity home = start(HomeActivity.class, null);
		waitFor(() -> ((GridView) home.findViewById(R.id.grid_menu)).getAdapter() != null);
		long before = finished();
		// Each selection is followed by executePendingTransactions, so Records is attached and
		// then replaced at once, before its load can return.
		home.getActionBar().setSelectedNavigationItem(1);
		home.getFragmentManager().executePendingTransactions();
		home.getActionBar().setSelectedNavigationItem(2);
		home.getFragmentManager().executePendingTransactions();
		settle(before);
		// A dropped load must show no toast, not even the one saying no records were found.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void transactionsOfADateOpenWithTheirDetails() throws Exception {
		addToCart("391", "AirNet PIN", "1000.0", "30", "Quantity", "1", "25", "Phone Number", "08012345678");
		Activity cart = proceed("123456");
		invoice(cart);
		String tid = text(cart, R.id.tv_transno);
		HomeActivity home = start(HomeActivity.class, null);
		tab(home, 4);

		pickDateAndCode(home, "000000");
		// A wrong code is refused by the server's secure-code check, and the app shows that
		// message as a toast.
		waitForToast("Invalid secure code");
		pickDateAndCode(home, "123456");
		// The picker was accepted on its default date, so the box shows today's date in ISO form,
		// the same form the server stamps on each transaction and filters by.
		assertEquals(LocalDate.now().toString(), text(home, R.id.et_date));
		// A code the server accepted is stored in settings.
		assertEquals("123456", settings().getString("chitbox_securecode", null));
		ListView list = home.findViewById(R.id.lv_record);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(tid, list.getAdapter().getItem(0));

		list.performItemClick(null, 0, 0);
		waitFor(() -> tid.equals(text(home, R.id.tv_transno)));
		String shown = texts(home.findViewById(R.id.root_invoice));
		assertTrue(shown, shown.contains("|AirNet PIN|Quantity|1|Phone Number|08012345678|"));
		// The server debits each service from the balance held before the purchase: 50000.00 −
		// 1000.00 = 49000.00, with credit 0.00.
		assertTrue(shown, shown.contains("|Credit|0.00|Debit|1000.00|Balance|49000.00|"));
		// One service row and, since Quantity is 1, one pin row are stored for the transaction.
		assertEquals(1, db.getTransactionServiceItems(tid).getCount());
		assertEquals(1, db.getTransactionPinDetailItems(tid).getCount());
		savedAndShared(home, tid + "_Transaction.jpg");
	}

	/** SMS from the details carries the pins of every service, offered to any app that sends text. */
	@Test
	public void detailsSmsCarriesThePinsOfEveryService() throws Exception {
		// Quantities 1 and 2 give 1 + 2 = 3 pins in one transaction.
		addToCart("391", "AirNet PIN", "1000.0", "30", "Quantity", "1", "25", "Phone Number", "08011111111");
		addToCart("391", "AirNet PIN", "2000.0", "30", "Quantity", "2", "25", "Phone Number", "08022222222");
		Activity cart = proceed("123456");
		invoice(cart);
		String tid = text(cart, R.id.tv_transno);
		HomeActivity home = start(HomeActivity.class, null);
		tab(home, 4);
		pickDateAndCode(home, "123456");
		ListView list = home.findViewById(R.id.lv_record);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		list.performItemClick(null, 0, 0);
		waitFor(() -> tid.equals(text(home, R.id.tv_transno)));
		home.findViewById(R.id.btn_sms).performClick();
		// The started activity is a chooser, and the SMS intent is its EXTRA_INTENT.
		Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The send intent has no component, so it is implicit and any app that handles it can take
		// it.
		assertNull(send.getComponent());
		String sms = send.getStringExtra(Intent.EXTRA_TEXT);
		// split with limit -1 keeps a trailing empty part, so the number of parts minus one counts
		// every "Pin No: ", including one at the very end.
		assertEquals(sms, 3, sms.split("Pin No: ", -1).length - 1);
		// The tab made its own list; another call gets a new one with its own section.
		assertEquals(1, TransactionsList.newInstance(1).getArguments().getInt("ARG_SECTION_NUMBER"));
	}

	@Test
	public void severalItemsAreSentIndexedAndEachSold() throws Exception {
		// Two cart items make a purchase with several items, and the server reads each one under
		// its own "_i" suffix.
		addToCart("391", "AirNet PIN", "1000.0", "30", "Quantity", "1", "25", "Phone Number", "08011111111");
		addToCart("390", "Airtime Topup", "250.0", "25", "Phone Number", "08022222222");
		Activity cart = proceed("123456");
		String shown = texts(invoice(cart));

		// The invoice has one row per sold service.
		assertEquals(2, ((ViewGroup) cart.findViewById(R.id.ll_root_services)).getChildCount());
		assertTrue(shown, shown.contains("|AirNet PIN|Quantity|1|Phone Number|08011111111|Cost|1000.00|Status|Successful|"));
		assertTrue(shown, shown.contains("|Airtime Topup|Phone Number|08022222222|Cost|250.00|Status|Successful|"));
		// 50000.00 − (1000.00 + 250.00) leaves 48750.00.
		assertEquals("48750.00", serverBalance());
	}

	@Test
	public void refusedPaymentsToastThePromptAndKeepTheCart() throws Exception {
		// 60000.0 is above the seeded balance of 50000.00.
		addToCart("390", "Airtime Topup", "60000.0", "25", "Phone Number", "08012345678");
		// A code of five digits is refused on the box itself, and the dialog stays open for
		// another try.
		Activity cart = proceed("12345");
		EditText pin = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_pin);
		assertEquals("Invalid pin", String.valueOf(pin.getError()));

		// Six digits reach the server, whose secure-code check refuses 000000.
		confirm("000000");
		waitForToast("Invalid secure code");
		// Proceed is pressed again to get a fresh code dialog.
		cart.findViewById(R.id.btn_proceed).performClick();
		confirm("123456");
		// With the right code the total is still over the balance, so the server refuses the whole
		// purchase.
		waitForToast("Insufficient balance");

		// No invoice was shown, the item is still in the cart and the server's balance is
		// unchanged.
		assertNull(cart.findViewById(R.id.tv_transno));
		assertEquals(1, db.getCartServiceItems().getCount());
		assertEquals("50000.00", serverBalance());
	}

	private static void tab(HomeActivity home, int position) {
		home.getActionBar().setSelectedNavigationItem(position);
		// The main looper is idled so the tab's fragment is in place before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores an item as FieldFragment_v1's Submit does; fields come as id, name, value. */
	private void addToCart(String serviceId, String name, String amount, String... fields) {
		long id = db.createCartService(serviceId, name, amount);
		for (int i = 0; i < fields.length; i += 3) {
			// createCartField takes the field id, the value, the cart row id and the name, so the
			// triple's value (i + 2) is passed before its name (i + 1).
			db.createCartField(fields[i], fields[i + 2], id + "", fields[i + 1]);
		}
	}

	/** Opens the cart from its icon's activity, presses Proceed and confirms with the code. */
	private Activity proceed(String code) throws Exception {
		Activity cart = start(ServiceCartActivity.class, null);
		ListView items = cart.findViewById(R.id.lv_menu);
		// Proceed is pressed only once the item list has its adapter.
		waitFor(() -> items.getAdapter() != null);
		cart.findViewById(R.id.btn_proceed).performClick();
		confirm(code);
		return cart;
	}

	private EditText confirm(String code) {
		// Reads the latest dialog, so the code dialog must be the last one shown; the box is
		// returned so callers can check its error.
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText pin = dialog.findViewById(R.id.et_pin);
		pin.setText(code);
		dialog.findViewById(R.id.btn_accept).performClick();
		return pin;
	}

	private View invoice(Activity activity) throws Exception {
		// The invoice counts as shown once tv_transno exists and is non-empty.
		waitFor(() -> activity.findViewById(R.id.tv_transno) != null && text(activity, R.id.tv_transno).length() > 0);
		return activity.findViewById(R.id.root_invoice);
	}

	private void pickDateAndCode(Activity activity, String code) {
		activity.findViewById(R.id.et_date).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		confirm(code);
	}

	/** Save writes a JPEG and says where; Share offers that file in a chooser. */
	private void savedAndShared(Activity activity, String fileName) throws Exception {
		activity.findViewById(R.id.btn_save).performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Saved to ") && toast.endsWith("/" + fileName));
		// "Saved to " is 9 characters long, so the rest of the toast is the file path.
		File file = new File(toast.substring(9));
		try (InputStream in = new FileInputStream(file)) {
			// A JPEG file starts with the bytes 0xFF 0xD8.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
		activity.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(send);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream is the file Uri of the same file that was saved.
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The balance the server holds for the seeded account, asked of the replacement. */
	private String serverBalance() throws Exception {
		// Sends the seeded TR01 credentials and secure code as a form POST to the server's balance
		// call, which replies in XML.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/pos/index.php/api/balance")
				.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("terminal_id=TR01&retailer_id=RT01&password=pass123&code=123456".getBytes(StandardCharsets.UTF_8));
		String xml = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The reply is a single line, so the regex replaces the whole text with the content of the
		// balance element; without that element, the whole XML is returned.
		return xml.replaceAll(".*<balance>(.*)</balance>.*", "$1");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the visible TextViews under view, in order, each followed by "|". */
	private static String texts(View view) {
		// Hidden or gone views, and everything under them, add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Any TextView, including buttons and edit boxes, counts as a leaf, and its text is
		// followed by "|".
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup) {
			// Children are read depth-first in layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				s.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return s.toString();
	}
}
