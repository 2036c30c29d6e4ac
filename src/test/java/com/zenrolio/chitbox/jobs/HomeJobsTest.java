/*
 * Drives the home screens end to end under Robolectric against the local server that JobTestBase
 * starts. Each test stores a logged-in account, opens either HomeActivity on a chosen tab or
 * HomePageActivity with its drawer, then types, clicks and polls the main looper. It waits until
 * the server's reply shows up in views, in the SETTINGS preferences or in a toast. The helpers
 * treat the fragment in R.id.container as the visible section, and find its menu list in either
 * grid_menu or lv_menu. The balance-service steps need the activity to have started
 * BroadcastService first, because runBalanceService takes that started intent.
 */
package com.zenrolio.chitbox.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolio.chitbox.mobile.BalanceFragment;
import com.zenrolio.chitbox.mobile.HomePageActivity;
import com.zenrolio.chitbox.mobile.InvoiceFragment;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.RechargeFragment;
import com.zenrolio.chitbox.mobile.RecordsFragment;
import com.zenrolio.chitbox.mobile.ServiceCartFragment;
import com.zenrolio.chitbox.mobile.SettingsChitboxFragment;
import com.zenrolio.chitbox.mobile.TransactionsList;
import com.zenrolio.chitbox.mobile.activity.HomeActivity;
import com.zenrolio.chitbox.mobile.activity.LoginActivity;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.fragment.FieldFragment_v1;
import com.zenrolio.chitbox.mobile.fragment.ServiceCartFragment_v1;
import com.zenrolio.chitbox.mobile.model.HomeMenuItem;
import com.zenrolio.chitbox.mobile.model.ServiceItem;
import com.zenrolio.chitbox.webservice.BroadcastService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J15 Balance, J16 Recharge, J18 balance in the action bar, J19 Log out, J21 Settings by hand, J22
 * Drawer home; and how AsyncForAPICall reports a refusal or a missing server to its callers.
 */
public class HomeJobsTest extends JobTestBase {

	/** J15: a six-digit code shows and saves the balance; another length is refused locally. */
	@Test
	public void balanceTabShowsAndSavesTheBalance() throws Exception {
		// Tab index 2 is the balance form. The five-digit code is checked before any request is
		// made, so the error is asserted right after the click without waiting.
		final View v = shown(home(2)).getView();
		type(v, R.id.et_pin, "12345");
		v.findViewById(R.id.btn_accept).performClick();
		assertEquals("Invalid pin", ((EditText) v.findViewById(R.id.et_pin)).getError());

		type(v, R.id.et_pin, "123456");
		v.findViewById(R.id.btn_accept).performClick();
		// The six-digit code goes to the server on a background task, so the test polls until the
		// reply fills the balance view.
		waitFor(() -> "50000.00".equals(text(v, R.id.tv_balance)));
		assertEquals("TR01", text(v, R.id.tv_terminalid));
		assertEquals("RT01", text(v, R.id.tv_retailerid));
		assertEquals(View.GONE, v.findViewById(R.id.ll_securecode).getVisibility());
		assertEquals("50000.00", settings().getString("balance", null));
	}

	/** Leaving the tab while the balance request runs closes its dialog, and the late reply is dropped. */
	@Test
	public void balanceReplyAfterLeavingTheTabIsDropped() throws Exception {
		HomeActivity a = home(2);
		View v = shown(a).getView();
		type(v, R.id.et_pin, "123456");
		// The completed-task count is taken before the click, so that settle can tell when this
		// request's task has finished.
		long before = finished();
		v.findViewById(R.id.btn_accept).performClick();
		// The wait dialog is captured now, because any later dialog would replace what
		// getLatestDialog returns.
		Dialog wait = ShadowDialog.getLatestDialog();
		a.getActionBar().setSelectedNavigationItem(3);
		// Running the pending transaction replaces the balance fragment at once, so its dialog
		// must already be closed.
		a.getFragmentManager().executePendingTransactions();
		assertFalse(wait.isShowing());
		// The late reply is delivered after the tab change, and the Recharge section must still be
		// the one shown.
		settle(before);
		assertTrue(shown(a) instanceof RechargeFragment);
	}

	/**
	 * AsyncForAPICall: a response_code other than 100 reaches onTaskFailure with the description;
	 * no server gives "Network issues", for the form POST (balance) and the GET (drawer menu).
	 */
	@Test
	public void refusalsAndAMissingServerReachTheFailureHandler() throws Exception {
		View v = shown(home(2)).getView();
		// The server refuses this code, so the toast carries its description and no balance is
		// shown or stored.
		type(v, R.id.et_pin, "654321");
		v.findViewById(R.id.btn_accept).performClick();
		waitForToast("Invalid secure code");
		assertEquals(View.GONE, v.findViewById(R.id.ll_balance).getVisibility());
		assertNull(settings().getString("balance", null));

		// With the server stopped, the same valid code can no longer connect.
		server.stop();
		type(v, R.id.et_pin, "123456");
		v.findViewById(R.id.btn_accept).performClick();
		waitForToast("Network issues");
		assertEquals(View.GONE, v.findViewById(R.id.ll_balance).getVisibility());

		// The reset stops the wait below from matching the earlier toast, which has the same text.
		ShadowToast.reset();
		// Starting the drawer home fetches its menu with a GET, which also finds no server.
		start(HomePageActivity.class, null);
		waitForToast("Network issues");
	}

	/** J16: the Recharge tab tells how to recharge. */
	@Test
	public void rechargeTabTellsHowToRecharge() {
		HomeActivity a = home(3);
		assertTrue(shown(a) instanceof RechargeFragment);
		assertEquals(a.getString(R.string.text_recharge), text(shown(a).getView(), R.id.section_label));
	}

	/** J18: the service's poll saves and broadcasts the balance; the bar shows it and the cart. */
	@Test
	public void balanceServiceFillsTheActionBar() throws Exception {
		final HomeActivity a = home(0);
		// The cart count view is not present yet.
		assertNull(a.findViewById(R.id.notif_count));
		// One cart row is added straight to the database, so the bar has a count to show after the
		// poll.
		DatabaseConfig.dbManager.createCartService("390", "Airtime Topup", "100.0");
		runBalanceService();
		// The bar shows the balance with an N prefix.
		waitFor(() -> "N50000.00".equals(text(a.getWindow().getDecorView(), R.id.notif_balance)));
		assertEquals("50000.00", settings().getString("balance", null));
		assertNotNull(a.findViewById(R.id.notif_count));
	}

	/** J19: Logout from HomeActivity's menu and from the drawer's last item. */
	@Test
	public void logoutFromMenuAndDrawerClearsTheAccount() throws Exception {
		HomeActivity a = home(0);
		// A RoboMenuItem with the logout id calls the handler directly, without inflating a menu.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		assertLoggedOut(a);

		// The account is stored again, because the logout above cleared it.
		loggedIn();
		HomePageActivity p = start(HomePageActivity.class, null);
		// Drawer position 5 is the Logout entry.
		clickDrawer(p, 5);
		assertLoggedOut(p);
	}

	/** J21: Settings by hand, each empty field flagged, stored, then the drawer home. */
	@Test
	public void settingsByHandAreValidatedAndStored() throws Exception {
		HomeActivity a = home(0);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		idle();
		assertTrue(shown(a) instanceof SettingsChitboxFragment);
		View v = shown(a).getView();
		int[] ids = { R.id.et_retailerid, R.id.et_accountid, R.id.et_terminalid, R.id.et_userid, R.id.et_password };
		String[] values = { "RT01", "AC1001", "TR02", "1001", "pass123" };
		// The fields stay disabled until Edit is pressed.
		assertFalse(v.findViewById(R.id.et_password).isEnabled());
		v.findViewById(R.id.btn_edit).performClick();
		// On each pass, field i is still empty and every earlier field is filled, so the save
		// error must land on field i. For example, on the first pass all fields are empty and
		// retailerid is flagged; once RT01 is typed, accountid is flagged next.
		for (int i = 0; i < ids.length; i++) {
			assertTrue(v.findViewById(ids[i]).isEnabled());
			v.findViewById(R.id.btn_save).performClick();
			assertEquals("Invalid data", ((EditText) v.findViewById(ids[i])).getError());
			assertNull(shadowOf(a).peekNextStartedActivity());
			type(v, ids[i], values[i]);
		}
		// All five fields are now filled, so the save goes through and opens the drawer home.
		v.findViewById(R.id.btn_save).performClick();
		assertEquals(HomePageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// TR02 replaces the TR01 that loggedIn stored, which shows that the typed value was saved.
		assertEquals("TR02", settings().getString("chitbox_terminalid", null));
		assertTrue(settings().getBoolean("chitbox_settings", false));
		assertFalse(v.findViewById(R.id.et_password).isEnabled());
	}

	/** J22: the drawer's menu path to the form and its cart, the sections, then its cart icon pays as in J12. */
	@Test
	public void drawerHomeOpensEachSectionAndPaysFromTheCart() throws Exception {
		loggedIn();
		final HomePageActivity p = start(HomePageActivity.class, null);
		ListView drawer = (ListView) p.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// There are six drawer entries, and the last one is Logout.
		assertEquals(6, drawer.getAdapter().getCount());
		assertEquals("Logout", drawer.getAdapter().getItem(5));

		// The grid is filled from the server's menu, so the test waits until Bills is listed.
		waitFor(() -> position(p, "Bills") >= 0);
		int groups = list(p).getAdapter().getCount();
		tap(p, "Bills");
		p.getFragmentManager().popBackStackImmediate(); // Back to the grid, which fetches the menu again
		waitFor(() -> list(p).getAdapter() != null);
		// An equal count shows that fetching the menu again did not duplicate its groups.
		assertEquals(groups, list(p).getAdapter().getCount());
		tap(p, "Bills");
		// Each tap waits for the next level of the list to load.
		tap(p, "Electricity");
		tap(p, "City Power");
		tap(p, "Prepaid Meter");
		// The form builds its fields after it loads, so the test waits for both the fragment and
		// the field view.
		waitFor(() -> shown(p) instanceof FieldFragment_v1 && shown(p).getView().findViewById(13) != null);
		View form = shown(p).getView();
		assertEquals("Meter Number", ((EditText) form.findViewById(13)).getHint().toString());
		type(form, 13, "12345678901");
		type(form, 1234, "100"); // the amount box
		form.findViewById(R.id.btn_submit).performClick();
		idle();
		// Submit puts the cart into container_field, which holds the drawer home's container.
		Fragment added = p.getFragmentManager().findFragmentById(R.id.container_field);
		assertTrue(added instanceof ServiceCartFragment_v1);
		// The total matches the amount 100 typed into the form.
		waitFor(() -> "N100.0".equals(text(added.getView(), R.id.tv_total)));
		p.getFragmentManager().popBackStackImmediate();

		// Drawer positions 1 to 4 open these sections, in this order.
		Class<?>[] sections = { RecordsFragment.class, BalanceFragment.class, RechargeFragment.class, TransactionsList.class };
		for (int i = 0; i < sections.length; i++) {
			clickDrawer(p, i + 1);
			assertTrue(sections[i].isInstance(shown(p)));
		}

		runBalanceService();
		waitFor(() -> p.findViewById(R.id.notif_count) != null);
		((View) p.findViewById(R.id.notif_count).getParent()).performClick();
		idle();
		final View cart = p.getFragmentManager().findFragmentByTag("ServiceCart").getView();
		waitFor(() -> "N100.0".equals(text(cart, R.id.tv_total)));
		cart.findViewById(R.id.btn_proceed).performClick();
		// Proceed opens the secure-code dialog.
		Dialog code = ShadowDialog.getLatestDialog();
		((EditText) code.findViewById(R.id.et_pin)).setText("123456");
		code.findViewById(R.id.btn_accept).performClick();
		waitFor(() -> shown(p) instanceof InvoiceFragment);
		// Paying shows the invoice and empties the cart table.
		assertEquals(0, DatabaseConfig.dbManager.getCountServices());

		// The next poll, 30 s later, brings the debited balance from the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// The debited balance is 50000.00 minus 100, which is 49900.00.
		waitFor(() -> "49900.00".equals(settings().getString("balance", null)));
	}

	/**
	 * Stores the login, starts HomeActivity, selects the tab, and idles so that the tab's fragment
	 * transaction is committed.
	 */
	private HomeActivity home(int tab) {
		loggedIn();
		HomeActivity a = start(HomeActivity.class, null);
		a.getActionBar().setSelectedNavigationItem(tab);
		idle();
		return a;
	}

	private static Fragment shown(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Returns null when the view is absent, so waitFor can poll views that are not inflated yet.
	 */
	private static String text(View root, int id) {
		TextView t = (TextView) root.findViewById(id);
		return t == null ? null : t.getText().toString();
	}

	/**
	 * Runs only the tasks that are due now, without advancing the looper clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that the activity started until its first poll is under way. */
	private static void runBalanceService() {
		// getNextStartedService consumes the intent, so each started service can be run only once.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BroadcastService.class.getName(), started.getComponent().getClassName());
		// The service is created and started with flags 0 and start id 1.
		Robolectric.buildService(BroadcastService.class, started).create().startCommand(0, 1);
		// Advancing the clock by one second runs the delayed work that falls due in that second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void clickDrawer(Activity a, int position) {
		ListView drawer = (ListView) a.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// The click passes the adapter's own view for the position, and uses the position as the
		// id.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		idle();
	}

	private void assertLoggedOut(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Both flags must be set, so the login screen starts a fresh task.
		int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(newTask, next.getFlags() & newTask);
		// Logout leaves these keys as empty strings rather than removing them.
		assertEquals("", settings().getString("chitbox_accountid", null));
		assertEquals("", settings().getString("chitbox_password", null));
		assertEquals("", settings().getString("chitbox_terminalid", null));
		assertFalse(settings().getBoolean("chitbox_enabled", true));
		assertEquals("Logged out...", ShadowToast.getTextOfLatestToast());
	}

	/** Waits until the shown section lists name, then taps it. */
	private void tap(final Activity a, final String name) throws Exception {
		// The lists fill asynchronously, so the test waits until name appears.
		waitFor(() -> position(a, name) >= 0);
		AdapterView<?> list = list(a);
		int at = position(a, name);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		idle();
	}

	/**
	 * Prefers grid_menu and falls back to lv_menu. Returns null when no fragment or view is shown
	 * yet.
	 */
	private static AdapterView<?> list(Activity a) {
		View v = shown(a) == null ? null : shown(a).getView();
		View l = v == null ? null : v.findViewById(R.id.grid_menu);
		return (AdapterView<?>) (l != null || v == null ? l : v.findViewById(R.id.lv_menu));
	}

	/**
	 * A HomeMenuItem matches on its group name. Any other item is cast to ServiceItem and matches
	 * on its provider or service name. Returns the first match, or -1 when nothing matches or the
	 * list is not ready.
	 */
	private static int position(Activity a, String name) {
		AdapterView<?> l = list(a);
		for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof HomeMenuItem ? name.equals(((HomeMenuItem) o).getGroupName())
					: name.equals(((ServiceItem) o).getProName()) || name.equals(((ServiceItem) o).getServiceName()))
				return i;
		}
		return -1;
	}
}
