/*
 * Runs the main tabbed screen, where five action-bar tabs each put a fragment into the same
 * container and the action bar shows a cart item and a balance label. While the activity is
 * resumed, it runs BroadcastService and listens for its broadcasts. Each broadcast updates
 * hasValue and mBalance and invalidates the options menu, so the menu callbacks rebuild the cart
 * visibility and the balance text from that state. The settings item replaces the tab content, and
 * logout clears the stored credentials and restarts at the login screen.
 */
package com.zenrolio.chitbox.mobile.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolio.chitbox.mobile.BalanceFragment;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.RechargeFragment;
import com.zenrolio.chitbox.mobile.RecordsFragment;
import com.zenrolio.chitbox.mobile.ServiceCartFragment;
import com.zenrolio.chitbox.mobile.SettingsChitboxFragment;
import com.zenrolio.chitbox.mobile.TransactionsList;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.fragment.HomePageFragment_v1;
import com.zenrolio.chitbox.utils.ToastUtils;
import com.zenrolio.chitbox.webservice.BroadcastService;

public class HomeActivity extends Activity {
	private CharSequence mTitle;
	private String[] navMenuTitles;
	private LinearLayout itemCart;
	private TextView itemBalance;
	private String mBalance = "";
	int cartVisibility = View.GONE;
	private boolean hasValue = false;
	int[] tabImages = new int[] { R.drawable.ic_home, R.drawable.ic_statement, R.drawable.ic_statement,
			R.drawable.ic_recharge, R.drawable.ic_transactions };

	private Intent bIntent;

	/**
	 * Gets broadcasts only while registered, between onResume and onPause, and passes each intent
	 * to setCartVisibility.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setCartVisibility(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		ActionBar actionBar = getActionBar();

		bIntent = new Intent(this, BroadcastService.class);

		mTitle = "ChitBox";
		// The array must have at least five entries, because the tab loop below reads indexes 0 to
		// 4.
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		// SET TAB NAVIGATION
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Create a tab listener that is called when the user changes tabs.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			// This commits its own transaction and ignores the ft passed in. Position 0 loads
			// home, 1 records, 2 balance, 3 recharge and 4 transactions, and each fragment gets
			// its position. The new fragment replaces whatever the container held, including the
			// settings fragment.
			@Override
			public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
				// show the given tab
				FragmentManager fragmentManager = getFragmentManager();
				// update the main content by replacing fragments

				if (tab.getPosition() == 0) {
					fragmentManager.beginTransaction()
							.replace(R.id.container, HomePageFragment_v1.newInstance(tab.getPosition())).commit();
				} else if (tab.getPosition() == 1) {

					fragmentManager.beginTransaction()
							.replace(R.id.container, RecordsFragment.newInstance(tab.getPosition())).commit();

				} else if (tab.getPosition() == 2) {

					fragmentManager.beginTransaction()
							.replace(R.id.container, BalanceFragment.newInstance(tab.getPosition())).commit();

				} else if (tab.getPosition() == 3) {

					fragmentManager.beginTransaction()
							.replace(R.id.container, RechargeFragment.newInstance(tab.getPosition())).commit();

				} else if (tab.getPosition() == 4) {

					fragmentManager.beginTransaction()
							.replace(R.id.container, TransactionsList.newInstance(tab.getPosition())).commit();

				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
			}

			// Because this is empty, tapping the current tab again does not bring it back after
			// settings replaced its content.
			@Override
			public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
			}
		};

		// Add 5 tabs, specifying the tab's text and TabListener
		for (int i = 0; i < 5; i++) {
			actionBar.addTab(actionBar.newTab().setText(navMenuTitles[i])
					.setTabListener(tabListener));
		}
	}

	/**
	 * The title is only stored here; restoreActionBar shows it the next time the options menu is
	 * built.
	 */
	public void onSectionAttached(int number) {
		mTitle = navMenuTitles[number];
	}

	/**
	 * Called at the end of each onCreateOptionsMenu, so every menu rebuild reapplies tab mode and
	 * the stored title.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_page, menu);

		// The cart item uses a custom action view, so the click listener set below on that view
		// opens the cart.
		final MenuItem actionCart = menu.findItem(R.id.action_cart);
		if (actionCart != null) {
			MenuItemCompat.setActionView(actionCart, R.layout.layout_cart_items);
			itemCart = (LinearLayout) MenuItemCompat.getActionView(actionCart);
			TextView tv = (TextView) itemCart.findViewById(R.id.notif_count);
			tv.setTypeface(Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf"));
			itemCart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCart();
				}
			});

			// The cart item is hidden while the fragment tagged "ServiceCart" is visible.
			// Otherwise it follows hasValue from the last broadcast, which stays false until a
			// broadcast arrives.
			ServiceCartFragment myFragment = (ServiceCartFragment) getFragmentManager().findFragmentByTag("ServiceCart");
			if (myFragment != null) {
				if (myFragment.isVisible()) {
					System.out.println("ServiceCart visible");
					actionCart.setVisible(false);
				} else {
					System.out.println("ServiceCart invisible");
					actionCart.setVisible(hasValue);
				}
			} else {
				System.out.println("ServiceCart invisible");
				actionCart.setVisible(hasValue);
			}
		}
		restoreActionBar();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem actionBalance = menu.findItem(R.id.action_balance);
		if (actionBalance != null) {
			itemBalance = (TextView) menu.findItem(R.id.action_balance).getActionView().findViewById(R.id.notif_balance);
			// When mBalance is empty, the label keeps its old text. For example, a broadcast with
			// "1500" shows "N1500".
			if (mBalance.length() > 0) {
				itemBalance.setText("N" + mBalance);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void showCart() {
		Intent intent = new Intent(this, ServiceCartActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_logout:
			doLogout();
			handled = true;
			break;
		case R.id.action_settings:
			// This bypasses the tab listener, so the selected tab does not change until another
			// tab is chosen.
			getFragmentManager().beginTransaction().replace(R.id.container, new SettingsChitboxFragment()).commit();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Blanks the stored ids, password, secure code and balance in the SETTINGS preferences and
	 * sets the four flags to false. The phone entry is rewritten as the phone code followed by the
	 * number from DataHolder.
	 */
	private void doLogout() {
		SharedPreferences settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("chitbox_retailerid", "");
		editor.putString("chitbox_accountid", "");
		editor.putString("chitbox_terminalid", "");
		editor.putString("chitbox_userid", "");
		editor.putString("chitbox_password", "");
		editor.putString("chitbox_phone",
				DataHolder.getInstance().getPhoneCode() + DataHolder.getInstance().getPhoneNumber());
		editor.putString("chitbox_securecode", "");
		editor.putString("balance", "");
		editor.putBoolean("chitbox_settings", false);
		editor.putBoolean("chitbox_verified", false);
		editor.putBoolean("chitbox_enabled", false);
		editor.putBoolean("settings", false);
		editor.commit();
		ToastUtils.showShortToast(HomeActivity.this, "Logged out...");
		Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
		// Together these flags start LoginActivity in a new task and clear the existing one, so
		// Back cannot return to this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * A missing hasValue extra counts as false and hides the cart. The balance is stored as sent,
	 * and invalidateOptionsMenu makes both menu callbacks run again with the new values.
	 */
	private void setCartVisibility(Intent intent) {
		if (intent.getBooleanExtra("hasValue", false)) {
			hasValue = true;
			cartVisibility = View.VISIBLE;
		} else {
			hasValue = false;
			cartVisibility = View.GONE;
		}
		mBalance = intent.getStringExtra("balance");
		invalidateOptionsMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume Home page");
		startService(bIntent);
		// This pairs with onPause: the service runs and the receiver is registered only while this
		// screen is in the foreground.
		registerReceiver(broadcastReceiver, new IntentFilter("com.websmithing.broadcasttest.displayevent"));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
		stopService(bIntent);
	}

}
