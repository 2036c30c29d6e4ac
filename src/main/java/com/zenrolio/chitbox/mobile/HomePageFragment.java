/*
 * Shows the top-level service menu as a grid, fetched from a remote API every time the view is
 * created. prepareCall empties the local menu tables and starts AsyncForAPICall with this fragment
 * as its listener; onTaskStarted, onTaskSuccess and onTaskFailure handle the progress and the
 * result. onTaskSuccess parses the XML reply, stores group and subgroup rows through
 * DatabaseConfig.dbManager, and fills the grid with the top-level groups only. A tap checks the
 * database for rows under that group and opens either SubMenuFragment or ChildMenuFargment in the
 * shared container, with a back-stack entry.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenrolio.chitbox.adapter.MainMenuItemListAdapter;
import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.model.HomeMenuItem;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.utils.ToastUtils;
import com.zenrolio.chitbox.webservice.AsyncForAPICall;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HomePageFragment extends Fragment implements AsyncCompleteListener, AdapterView.OnItemClickListener {
    private GridView lv_menu;
    private MainMenuItemListAdapter adapter;
    private ProgressDialog pDialog;
    /**
     * Grid data in adapter order, so the positions passed to onItemClick index this list directly.
     */
    private ArrayList<HomeMenuItem> hMenuItems = new ArrayList<HomeMenuItem>();
    /**
     * Returns a new instance each time, so none outlives the activity that showed it. The section
     * argument is always stored as 0, whatever sectionNumber is passed.
     */
    public static HomePageFragment newInstance(int sectionNumber) {
        HomePageFragment fragment = new HomePageFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", 0);
        fragment.setArguments(args);
        return fragment;
    }

    public HomePageFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        lv_menu = (GridView) rootView.findViewById(R.id.grid_menu);
        // Because the fetch starts here, returning to this fragment through the back stack
        // recreates the view and fetches the menu again.
        prepareCall();
        lv_menu.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String grpID = hMenuItems.get(position).getGroupId();
        // Rows found for this group id send the user to the submenu; an empty or null cursor leads
        // to the child menu. Both branches close the cursor before navigating.
        Cursor subMenu = DatabaseConfig.dbManager.getMenuItems(grpID);
        if (subMenu != null && subMenu.getCount() > 0) {
            subMenu.close();
            ToastUtils.showShortToast(getActivity(), "has Submenu");
            Fragment subFragment = new SubMenuFragment();
            Bundle bundle = new Bundle();
            bundle.putString("top", grpID);
            subFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, subFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The back-stack entry is named after the tapped group.
            ft.addToBackStack(hMenuItems.get(position).getGroupName());
            ft.commit();

        } else {
            ToastUtils.showShortToast(getActivity(), "has Childmenu");
            if (subMenu != null) {
                subMenu.close();
            }
            // The service table is emptied before the child fragment opens for this group.
            DatabaseConfig.dbManager.deleteTableService();
            Bundle bundle = new Bundle();
            bundle.putString("id", grpID);
            bundle.putString("type", "group");
            Fragment childFragment = new ChildMenuFargment();
            childFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, childFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(hMenuItems.get(position).getGroupName());
            ft.commit();
        }
    }

    /**
     * On first use, geInstance must leave DatabaseConfig.dbManager set, because the very next line
     * calls it. Both branches clear the menu and menu-service tables so rows from an earlier fetch
     * do not mix with the new reply.
     */
    private void prepareCall() {
        if (DatabaseConfig.dbManager == null) {
            DatabaseConfig.geInstance(getActivity());
            DatabaseConfig.dbManager.deleteTableMenu();
            DatabaseConfig.dbManager.deleteTableMenuService();
        } else {
            DatabaseConfig.dbManager.deleteTableMenu();
            DatabaseConfig.dbManager.deleteTableMenuService();
        }

        // From Honeycomb on, execute() runs tasks one at a time; the thread-pool executor lets
        // this call run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncForAPICall(this,
                    "https://pos.example/pos/index.php/api",
                    "/getmenu",
                    "GET").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AsyncForAPICall(this,
                    "https://pos.example/pos/index.php/api",
                    "/getmenu",
                    "GET").execute();
        }

    }

    @Override
    public void onTaskStarted() {
        // The menu is fetched again each time the view is created, so the old list goes first.
        hMenuItems.clear();
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait...");
        // Outside touches cannot close the dialog, so it stays up until success or failure
        // dismisses it.
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }

    /**
     * Entries of type "group" go to the menu table and entries of type "service" go to the service
     * table; other types are not stored. A duplicate row that raises a constraint error is
     * skipped, but the group is still added to the grid.
     */
    @Override
    public void onTaskSuccess(String response_code, String result) {
        XMLParser xmlParser = XMLParser.getInstance();
        Document doc = xmlParser.getDomElement(result); // getting DOM element

        NodeList nl = doc.getElementsByTagName("group");
        for (int i = 0; i < nl.getLength(); i++) {
            Element group = (Element) nl.item(i);
            HomeMenuItem homeMenuItem = new HomeMenuItem();
            homeMenuItem.setGroupId(xmlParser.getValue(group, "id"));
            homeMenuItem.setGroupName(xmlParser.getValue(group, "name"));
            homeMenuItem.setImageUrl(xmlParser.getValue(group, "logo"));
            homeMenuItem.setGroupTop(xmlParser.getValue(group, "top"));
            homeMenuItem.setGroupType(xmlParser.getValue(group, "type"));

            // The type is read from the XML again here to choose the table.
            String type = xmlParser.getValue(group, "type");
            try {
                if (type.equals("group"))
                    DatabaseConfig.dbManager.createMenuItem(homeMenuItem.getGroupId(), homeMenuItem.getGroupName(), homeMenuItem.getGroupTop(), homeMenuItem.getGroupType());
                else if (type.equals("service"))
                    DatabaseConfig.dbManager.createMenuServiceItem(homeMenuItem.getGroupId(), homeMenuItem.getGroupName(), homeMenuItem.getGroupTop(), homeMenuItem.getGroupType());

            } catch (SQLiteConstraintException e) {
                //  entry already stored
            }
            hMenuItems.add(homeMenuItem);
        }

        // Subgroups are stored for later submenu lookups but never added to the grid.
        NodeList nlsubgrp = doc.getElementsByTagName("subgroup");
        for (int i = 0; i < nlsubgrp.getLength(); i++) {
            Element group = (Element) nlsubgrp.item(i);
            HomeMenuItem homeMenuItem = new HomeMenuItem();
            homeMenuItem.setGroupId(xmlParser.getValue(group, "id"));
            homeMenuItem.setGroupName(xmlParser.getValue(group, "name"));
            homeMenuItem.setGroupTop(xmlParser.getValue(group, "top"));
            homeMenuItem.setGroupType(xmlParser.getValue(group, "type"));
            String type = xmlParser.getValue(group, "type");
            try {
                if (type.equals("group"))
                    DatabaseConfig.dbManager.createMenuItem(homeMenuItem.getGroupId(), homeMenuItem.getGroupName(), homeMenuItem.getGroupTop(), homeMenuItem.getGroupType());
                else if (type.equals("service"))
                    DatabaseConfig.dbManager.createMenuServiceItem(homeMenuItem.getGroupId(), homeMenuItem.getGroupName(), homeMenuItem.getGroupTop(), homeMenuItem.getGroupType());

            } catch (SQLiteConstraintException e) {
                //  entry already stored
            }
        }

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        // An empty reply leaves the grid as it was instead of setting an empty adapter.
        if (hMenuItems.size() > 0) {
            adapter = new MainMenuItemListAdapter(getActivity(), hMenuItems);
            lv_menu.setAdapter(adapter);
        }

        pDialog.dismiss();
    }

    @Override
    public void onTaskFailure(String response_code, String description) {
        // The server's description is shown to the user as a toast.
        pDialog.dismiss();
        Utilities.getInstance().showToastMessage(getActivity(), description);
    }
}
