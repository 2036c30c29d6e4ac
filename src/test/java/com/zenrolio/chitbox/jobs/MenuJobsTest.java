/*
 * Drives the menu-to-cart part of the app through Robolectric: the home grid, nested sub menus,
 * provider and service lists, the service form and the cart screen. Each test opens an activity,
 * waits for its list or form to fill, taps a row and checks the Intent the tap produced. The next
 * screen is then started from that Intent, so the screens are chained as the app chains them.
 * Expected names, ids and costs match the groups and services seeded in PosServer. Results are
 * checked on screen, with rows built straight from adapters, and in the local database through
 * DatabaseConfig.dbManager, whose cursors the helpers close.
 */
package com.zenrolio.chitbox.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.activity.ChildMenuActivity;
import com.zenrolio.chitbox.mobile.activity.FieldActivity;
import com.zenrolio.chitbox.mobile.activity.HomeActivity;
import com.zenrolio.chitbox.mobile.activity.ServiceCartActivity;
import com.zenrolio.chitbox.mobile.activity.SubMenuActivity;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.model.HomeMenuItem;
import com.zenrolio.chitbox.mobile.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7-J11: home menu, sub menu, providers and services, the service form and the cart. */
public class MenuJobsTest extends JobTestBase {

	@Test
	public void homeMenuShowsTheGroupsStoresThemAndOpensSubMenuOrChildMenu() throws Exception {
		HomeActivity home = home();
		AbsListView grid = home.findViewById(R.id.grid_menu);
		// Only the three groups whose top is "0" appear, in seed order, and their subgroups stay
		// out of the grid.
		assertEquals("[Airtime, Bills, Forex]", texts(grid, R.id.txt_item_name).toString());
		// getView with a null convertView builds a fresh row, so the check reads what the adapter
		// binds rather than a recycled view.
		ImageView logo = grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_item);
		// The grid shows the ic_chitbox_dummy drawable for the first group even though the seed
		// gives that group a logo path.
		assertEquals(R.drawable.ic_chitbox_dummy, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// Menu rows are stored by their top: three under "0", Electricity and TV under "2", and
		// Cable and Satellite under "22".
		assertEquals(3, count(DatabaseConfig.dbManager.getMenuItems("0")));
		assertEquals(2, count(DatabaseConfig.dbManager.getMenuItems("2")));
		assertEquals(2, count(DatabaseConfig.dbManager.getMenuItems("22")));

		// Bills, at position 1, has stored children, so its tap leads to SubMenuActivity, which
		// carries the group id as "top".
		Intent sub = tap(home, grid, 1);
		assertEquals(SubMenuActivity.class.getName(), sub.getComponent().getClassName());
		assertEquals("2", sub.getBundleExtra("submenu").getString("top"));
		// Forex has no stored children, so its tap skips the sub menu and opens the child menu for
		// group 3.
		assertChild(tap(home, grid, 2), "3");
	}

	@Test
	public void subMenuListsStoredChildrenAndOpensDeeperLevelsThenServices() throws Exception {
		HomeActivity home = home();
		SubMenuActivity bills = start(SubMenuActivity.class, tap(home, home.findViewById(R.id.grid_menu), 1));
		AbsListView list = loadedList(bills);
		assertEquals("[Electricity, TV]", texts(list, R.id.tv_name).toString());
		// Electricity (21) has no children and opens the child menu directly, while TV (22) opens
		// a further sub menu level.
		assertChild(tap(bills, list, 0), "21");

		Intent deeper = tap(bills, list, 1);
		assertEquals("22", deeper.getBundleExtra("submenu").getString("top"));
		SubMenuActivity tv = start(SubMenuActivity.class, deeper);
		AbsListView tvList = loadedList(tv);
		assertEquals("[Cable, Satellite]", texts(tvList, R.id.tv_name).toString());
		// Position 1 of the TV list is Satellite, a leaf, so its tap opens the child menu for 222.
		assertChild(tap(tv, tvList, 1), "222");
	}

	@Test
	public void groupListsDistinctProvidersAndAProviderListsItsServices() throws Exception {
		HomeActivity home = home();
		Intent airtime = tap(home, home.findViewById(R.id.grid_menu), 0);
		assertChild(airtime, "1");
		ChildMenuActivity providers = start(ChildMenuActivity.class, airtime);
		AbsListView list = loadedList(providers);
		// AirNet owns two of group 1's services but is listed once, and seed order puts AirNet
		// before TelcoOne.
		assertEquals("[AirNet, TelcoOne]", texts(list, R.id.tv_name).toString());
		// Service rows are stored by provider id: 11 holds the two AirNet services and 12 holds
		// the TelcoOne one.
		assertEquals(2, count(DatabaseConfig.dbManager.getServiceItems("11")));
		assertEquals(1, count(DatabaseConfig.dbManager.getServiceItems("12")));

		Intent provided = tap(providers, list, 0);
		assertEquals(ChildMenuActivity.class.getName(), provided.getComponent().getClassName());
		// A provider row opens another ChildMenuActivity, whose type "provided" makes it list that
		// provider's services instead of a group's.
		assertEquals("provided", provided.getBundleExtra("childmenu").getString("type"));
		assertEquals("11", provided.getBundleExtra("childmenu").getString("id"));
		ChildMenuActivity airNet = start(ChildMenuActivity.class, provided);
		AbsListView services = loadedList(airNet);
		assertEquals("[Airtime Topup, AirNet PIN]", texts(services, R.id.tv_name).toString());

		// Position 1 is AirNet PIN, service 391, and its form is opened with type "service".
		Intent field = tap(airNet, services, 1);
		assertEquals(FieldActivity.class.getName(), field.getComponent().getClassName());
		assertEquals("391", field.getBundleExtra("field").getString("id"));
		assertEquals("service", field.getBundleExtra("field").getString("type"));
	}

	@Test
	public void serviceFormFlagsAnEmptyBoxAndSubmitPutsQuantityTimesCostInTheCart() throws Exception {
		FieldActivity form = form("391");
		assertEquals("AirNet PIN", ((TextView) form.findViewById(R.id.tv_servicename)).getText().toString());
		ViewGroup fields = form.findViewById(R.id.root_fileds);
		// The children of root_fileds follow the service's fields in order, Quantity and then
		// Phone Number, with the cost text after them.
		EditText quantity = (EditText) fields.getChildAt(0), phone = (EditText) fields.getChildAt(1);
		assertEquals("Quantity", quantity.getHint().toString());
		// Each box's view id is the server's field id, 30 for Quantity.
		assertEquals(30, quantity.getId());
		// The "integer" field type of Phone Number gives a numeric input type.
		assertEquals(InputType.TYPE_CLASS_NUMBER, phone.getInputType());
		assertEquals("Cost N1,000", ((TextView) fields.getChildAt(2)).getText().toString());
		// With a set cost, the third child is the cost text; services 402 and 390 below take their
		// amount in a box after their fields instead.
		assertEquals(3, fields.getChildCount());

		// Only Quantity is filled, so the empty Phone Number box must stop the submit.
		quantity.setText("2");
		form.findViewById(R.id.btn_submit).performClick();
		assertEquals("Invalid data", phone.getError());
		assertEquals(0, count(DatabaseConfig.dbManager.getCartServiceItems()));

		phone.setText("08012345678");
		form.findViewById(R.id.btn_submit).performClick();
		// The amount is quantity times the cost with "N" and the comma dropped: 2 × 1000 = 2000.0.
		assertEquals("N2000.0", cartTotal(form));
		Cursor c = DatabaseConfig.dbManager.getCartServiceItems();
		assertTrue(c.moveToFirst());
		// Cart columns: 0 is the row id, 1 the service id, 2 the name and 3 the amount.
		assertEquals("391|AirNet PIN|2000.0", c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
		// Field rows are looked up by the cart row's id in column 0.
		Cursor f = DatabaseConfig.dbManager.getFieldforService(c.getString(0));
		assertEquals("30|Quantity|2 25|Phone Number|08012345678", rows(f));
		assertEquals(1, c.getCount());
		c.close();
		// After a submit, the form's own lv_menu lists the cart.
		assertEquals("[AirNet PIN]", texts(form.findViewById(R.id.lv_menu), R.id.tv_name).toString());
	}

	@Test
	public void buyServicesShowTheRateAndAddTheCommissionByMode() throws Exception {
		// In the seed, BUY USD has rate 1.5, minimum 10 and maximum 1000, and the notice repeats
		// these values.
		FieldActivity usd = form("601");
		TextView fx = usd.findViewById(R.id.tv_fxtext);
		assertEquals(View.VISIBLE, fx.getVisibility());
		assertEquals("Currency exchange rate USD1 = N1.5. To use this service, you need to purchase a minimum of USD10"
				+ " and upto a maximum of USD1000", fx.getText().toString());
		// mode 1: flat commission, 200*1.5 + 5*1.5
		assertEquals("N307.5", submit(usd, "Ann", "200"));
		// mode 2: commission in percent, 200*1.6 + 1.6*(2*200/100)
		submit(form("602"), "Ann", "200");
		// In the seed, 601 has mode 1 with commission 5 at rate 1.5, and 602 has mode 2 with 2
		// percent at rate 1.6; amounts lists both cart rows in insertion order.
		assertEquals("[307.5, 326.4]", amounts().toString());
	}

	@Test
	public void cartShowsDetailsDeletesItemsAndRefusesAnEmptyProceed() throws Exception {
		FieldActivity bill = form("402");
		// The second box of Postpaid Bill is the "dateTime" Billing Date field, which opens a date
		// picker when clicked.
		EditText date = (EditText) ((ViewGroup) bill.findViewById(R.id.root_fileds)).getChildAt(1);
		date.performClick();
		// The main looper is idled before the latest dialog is read, and again after OK is
		// pressed, so that the chosen date reaches the box.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month index 2 is written as 03 in the
		// day-month-year text.
		picker.updateDate(2024, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("05-03-2024", date.getText().toString());
		// The null leaves the picked date in place, and "75" goes into the amount box that follows
		// the two fields.
		submit(bill, "1234567890", null, "75");
		// Airtime Topup has a single field, so "50" is its amount.
		submit(form("390"), "08012345678", "50");

		HomeActivity home = home();
		// The test expects HomeActivity to show the cart icon once this broadcast, with hasValue
		// true, arrives.
		home.sendBroadcast(new Intent("com.websmithing.broadcasttest.displayevent").putExtra("hasValue", true)
				.putExtra("balance", "50000.00"));
		shadowOf(Looper.getMainLooper()).idle();
		// notif_count is the badge, and its parent is the clickable cart icon.
		View icon = (View) home.getWindow().getDecorView().findViewById(R.id.notif_count).getParent();
		assertTrue(icon.isShown());
		icon.performClick();
		ServiceCartActivity cart = start(ServiceCartActivity.class, waitForNextActivity(home));
		// The total is 75 + 50 = 125.0, from the two items added above.
		assertEquals("N125.0", cartTotal(cart));
		AbsListView list = cart.findViewById(R.id.lv_menu);
		assertEquals("[Postpaid Bill, Airtime Topup]", texts(list, R.id.tv_name).toString());

		// Tapping a cart row opens a details dialog instead of a new activity.
		list.performItemClick(null, 0, 0);
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Postpaid Bill", shadowOf(details).getTitle().toString());
		assertEquals("75.0", ((TextView) details.findViewById(R.id.tv_amount)).getText().toString());
		ViewGroup rows = details.findViewById(R.id.ll_root_dialog);
		assertEquals("[Account Number, Billing Date]", texts(rows, R.id.tv_fieldname).toString());
		assertEquals("[1234567890, 05-03-2024]", texts(rows, R.id.tv_fieldvalue).toString());
		details.dismiss();

		// The id is taken before the delete so that the field rows of that cart row can be checked
		// as gone afterwards.
		String firstId = cartIds().get(0);
		// The row is rebuilt from the adapter, so the click runs the delete handler the adapter
		// binds; deleting the first row leaves the Airtime Topup item.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_delete).performClick();
		assertEquals("N50.0", cartTotal(cart));
		assertEquals("[50.0]", amounts().toString());
		// Deleting an item also removes its field rows.
		assertEquals(0, count(DatabaseConfig.dbManager.getFieldforService(firstId)));
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_delete).performClick();
		assertEquals("N0.0", cartTotal(cart));

		// With the cart empty, Proceed only shows a toast.
		cart.findViewById(R.id.btn_proceed).performClick();
		assertEquals("No items in List", ShadowToast.getTextOfLatestToast());
		cart.findViewById(R.id.btn_addmore).performClick();
		Intent more = shadowOf(cart).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), more.getComponent().getClassName());
		// Add more returns to HomeActivity with FLAG_ACTIVITY_CLEAR_TASK set, so the existing task
		// is cleared.
		assertTrue((more.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void homeMenuItemsAreExactlyTheStoredChildrenOfATop() throws Exception {
		// Opening home first fills the stored menu that getHomeMenuItems reads back.
		home();
		List<String> names = new ArrayList<>();
		for (HomeMenuItem item : Utilities.getInstance().getHomeMenuItems("22"))
			names.add(item.getGroupId() + ":" + item.getGroupName() + ":" + item.getGroupTop() + ":" + item.getGroupType());
		assertEquals("[221:Cable:22:group, 222:Satellite:22:group]", names.toString());
		// A leaf group gives an empty list, not null.
		assertEquals(0, Utilities.getInstance().getHomeMenuItems("221").size());
	}

	// ---------------------------------------------------------------- helpers

	private HomeActivity home() throws Exception {
		// Logs in before starting HomeActivity, and returns only once the grid has an adapter, so
		// callers can read its rows at once.
		loggedIn();
		HomeActivity home = start(HomeActivity.class, null);
		AbsListView grid = home.findViewById(R.id.grid_menu);
		waitFor(() -> grid.getAdapter() != null);
		return home;
	}

	/**
	 * Opens the form the way a service row does, with a "field" bundle holding the id and type
	 * "service", and waits until at least one field view has been added.
	 */
	private FieldActivity form(String serviceId) throws Exception {
		Bundle b = new Bundle();
		b.putString("id", serviceId);
		b.putString("type", "service");
		FieldActivity form = start(FieldActivity.class, new Intent().putExtra("field", b));
		waitFor(() -> ((ViewGroup) form.findViewById(R.id.root_fileds)).getChildCount() > 0);
		return form;
	}

	/** Types the values (null skips a box) into the form's boxes, submits, and returns the cart total. */
	private String submit(FieldActivity form, String... values) throws Exception {
		ViewGroup fields = form.findViewById(R.id.root_fileds);
		// Value i goes to child i of root_fileds, so callers list the values in form order.
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				((EditText) fields.getChildAt(i)).setText(values[i]);
		form.findViewById(R.id.btn_submit).performClick();
		return cartTotal(form);
	}

	private String cartTotal(Activity a) throws Exception {
		// Waits for tv_total to exist and be non-empty, so the same helper serves both the form
		// and the cart screen.
		waitFor(() -> a.findViewById(R.id.tv_total) != null && ((TextView) a.findViewById(R.id.tv_total)).length() > 0);
		return ((TextView) a.findViewById(R.id.tv_total)).getText().toString();
	}

	private AbsListView loadedList(Activity a) throws Exception {
		waitFor(() -> a.findViewById(R.id.lv_menu) != null && ((AbsListView) a.findViewById(R.id.lv_menu)).getAdapter() != null);
		return a.findViewById(R.id.lv_menu);
	}

	private Intent tap(Activity a, AbsListView list, int position) throws Exception {
		// The row id is passed as the same number as the position, and the Intent the tap produced
		// is returned for the caller to check or start.
		list.performItemClick(null, position, position);
		return waitForNextActivity(a);
	}

	private static void assertChild(Intent intent, String groupId) {
		assertEquals(ChildMenuActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(groupId, intent.getBundleExtra("childmenu").getString("id"));
		assertEquals("group", intent.getBundleExtra("childmenu").getString("type"));
	}

	private static List<String> texts(AbsListView list, int id) {
		List<String> out = new ArrayList<>();
		// Every adapter item is read, not only the rows on screen, by building each one with a
		// null convertView.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	private static List<String> texts(ViewGroup rows, int id) {
		List<String> out = new ArrayList<>();
		// Gives one text per direct child, with the TextView found anywhere inside that child.
		for (int i = 0; i < rows.getChildCount(); i++)
			out.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
		return out;
	}

	private static int count(Cursor c) {
		// The cursor is closed after counting, so callers can pass a query straight in.
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String rows(Cursor c) {
		StringBuilder s = new StringBuilder();
		// Starting before the first row, moveToNext visits every row, and an empty cursor gives
		// "".
		while (c.moveToNext())
			s.append(s.length() > 0 ? " " : "").append(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		c.close();
		return s.toString();
	}

	private static List<String> amounts() {
		List<String> out = new ArrayList<>();
		Cursor c = DatabaseConfig.dbManager.getCartServiceItems();
		while (c.moveToNext())
			out.add(c.getString(3));
		c.close();
		return out;
	}

	private static List<String> cartIds() {
		List<String> out = new ArrayList<>();
		Cursor c = DatabaseConfig.dbManager.getCartServiceItems();
		while (c.moveToNext())
			out.add(c.getString(0));
		c.close();
		return out;
	}
}
