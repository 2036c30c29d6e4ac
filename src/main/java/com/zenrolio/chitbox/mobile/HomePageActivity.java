/*
 * Hosts the signed-in home screen. The drawer fragment reports a tapped entry to
 * onNavigationDrawerItemSelected, which swaps one of five fragments into the container or, for the
 * sixth entry, clears the stored login settings and opens the login screen. While the activity is
 * resumed, it runs BroadcastService and listens for that service's broadcasts. Each broadcast sets
 * hasValue and mBalance and invalidates the options menu, so the menu callbacks rebuild the cart
 * icon and balance text from that shared state. Tapping the cart icon lays a ServiceCartFragment
 * tagged "ServiceCart" over the current content, and the menu hides the cart icon while that
 * fragment is visible.
 */
package com.zenrolio.chitbox.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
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
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolio.chitbox.mobile.activity.LoginActivity;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.utils.ToastUtils;
import com.zenrolio.chitbox.webservice.BroadcastService;

public class HomePageActivity extends Activity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Drawer titles indexed by section number; onSectionAttached reads them, so the array needs an
     * entry for every number a section reports.
     */
    private String[] navMenuTitles;
    /**
     * Cart action view, replaced each time the menu is inflated; its click listener opens the
     * cart.
     */
    private LinearLayout itemCart;
    /**
     * Balance text view inside the balance action item, looked up again every time the menu is
     * prepared.
     */
    private TextView itemBalance;
    /**
     * Starts empty so that onPrepareOptionsMenu leaves the balance text untouched until the first
     * broadcast arrives.
     */
    private String mBalance = "";
    /**
     * Mirrors hasValue as View.VISIBLE or View.GONE, updated together with it in
     * setCartVisibility.
     */
    int cartVisibility = View.GONE;
    /**
     * One intent object serves both startService in onResume and stopService in onPause.
     */
    private Intent bIntent;
    /**
     * Latest "hasValue" flag from the service; it sets the cart icon's visibility whenever the
     * cart fragment is not showing.
     */
    private boolean hasValue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        // Built once here so that the start and stop calls target the same service.
        bIntent = new Intent(this, BroadcastService.class);

        // The drawer fragment comes from the layout, so it exists only after setContentView; setUp
        // below depends on it.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        // Loaded in onCreate so that onSectionAttached can index the titles as soon as a section
        // attaches.
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    /**
     * Each call replaces the container content without a back-stack entry, so Back does not return
     * to the previous section. Positions 0 to 4 map to fragments, 5 logs out, and any other value
     * does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getFragmentManager();
        if (position == 0) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, HomePageFragment.newInstance(position))
                    .commit();

        } else if (position == 1) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, RecordsFragment.newInstance(position))
                    .commit();
        } else if (position == 2) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, BalanceFragment.newInstance(position))
                    .commit();
        } else if (position == 3) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, RechargeFragment.newInstance(position))
                    .commit();
        } else if (position == 4) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, TransactionsList.newInstance(position))
                    .commit();
        } else if (position == 5) {
            doLogout();
        }
    }

    /**
     * Blanks every stored credential and clears the state flags in the "SETTINGS" preferences. The
     * phone is kept, stored as code followed by number: code "44" and number "7000" are stored as
     * "447000".
     */
    private void doLogout() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("chitbox_retailerid", "");
        editor.putString("chitbox_accountid", "");
        editor.putString("chitbox_terminalid", "");
        editor.putString("chitbox_userid", "");
        editor.putString("chitbox_password", "");
        editor.putString("chitbox_phone", DataHolder.getInstance().getPhoneCode() +
                DataHolder.getInstance().getPhoneNumber());
        editor.putString("chitbox_securecode", "");
        editor.putString("balance", "");
        editor.putBoolean("chitbox_settings", false);
        editor.putBoolean("chitbox_verified", false);
        editor.putBoolean("chitbox_enabled", false);
        editor.putBoolean("settings", false);
        // commit writes synchronously, so the cleared values are on disk before the login screen
        // starts and reads them.
        editor.commit();

        ToastUtils.showShortToast(HomePageActivity.this, "Logged out...");
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK works only together with NEW_TASK; together they empty the current task, so
        // Back from the login screen cannot reach this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The number indexes navMenuTitles directly, and a value outside the array throws. The new
     * title appears when restoreActionBar next runs.
     */
    public void onSectionAttached(int number) {
        System.out.println("count" + number);

        mTitle = navMenuTitles[number];
    }

    /**
     * Called from onCreateOptionsMenu while the drawer is closed, so the section title returns
     * after the drawer closes.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, nothing is inflated and the call falls through to super,
        // leaving the action bar to the drawer.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.home_page, menu);
            MenuItem cartMenuItem = menu.findItem(R.id.action_cart);
            if (cartMenuItem != null) {
                // Swaps the menu item's view for a custom layout so that the count text and click
                // handling can be set on it.
                MenuItemCompat.setActionView(cartMenuItem, R.layout.layout_cart_items);

                itemCart = (LinearLayout) MenuItemCompat.getActionView(cartMenuItem);
                TextView tv = (TextView) itemCart.findViewById(R.id.notif_count);
                // The icon font is loaded from assets each time the menu is created and applied to
                // the count text.
                Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
                tv.setTypeface(font);
                itemCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCart();
                    }
                });
                // This tag must match the one used in showCart, or the cart icon would stay
                // visible over the open cart.
                ServiceCartFragment myFragment = (ServiceCartFragment) getFragmentManager().findFragmentByTag("ServiceCart");
                if (myFragment != null && myFragment.isVisible()) {
                    System.out.println("ServiceCart visible");
                    cartMenuItem.setVisible(false);
                } else
                {
                    System.out.println("ServiceCart invisible");
                    cartMenuItem.setVisible(hasValue);
                }

            }
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs before each menu display and after each invalidateOptionsMenu call. A balance of "1500"
     * shows as "N1500"; an empty balance leaves the previous text in place.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_balance);
        if (menuItem != null) {
            itemBalance = (TextView) menu.findItem(R.id.action_balance).getActionView()
                    .findViewById(R.id.notif_balance);
            if(this.mBalance.length() > 0)
                itemBalance.setText("N" + this.mBalance);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses add, not replace, so the current section stays underneath. The back-stack entry lets
     * Back remove only the cart.
     */
    private void showCart() {

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.container, new ServiceCartFragment(), "ServiceCart");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack("ServiceCart");
        ft.commit();

    }

    /**
     * The settings item is consumed without any action; every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered in onResume for the service's broadcast action; onReceive runs on the main
     * thread, so it may touch the menu.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            setCartVisibility(intent);
        }
    };

    /**
     * A missing "hasValue" extra counts as false. invalidateOptionsMenu makes the framework
     * rebuild and re-prepare the menu, so the cart visibility and the balance both refresh.
     */
    private void setCartVisibility(Intent intent){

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
        // The service runs and the receiver listens only while the activity is in the foreground;
        // onPause undoes both.
        startService(bIntent);
        registerReceiver(broadcastReceiver, new IntentFilter(
                "com.websmithing.broadcasttest.displayevent"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is removed before the service stops, in reverse order of onResume.
        unregisterReceiver(broadcastReceiver);
        stopService(bIntent);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle, so it is restored if the
            // framework recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_home_page, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // Shows the section number itself as the fragment's text.
            textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // The cast means this fragment can attach only to HomePageActivity; attaching reports
            // the section so the activity updates its title.
            super.onAttach(activity);
            ((HomePageActivity) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

}
