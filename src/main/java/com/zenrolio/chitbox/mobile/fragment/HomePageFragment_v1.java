/*
 * Shows the top-level menu groups in a grid and rebuilds the local menu tables from a remote menu
 * request. When the view is created it empties two menu tables and starts an AsyncForAPICall, with
 * this fragment as the listener. onTaskStarted shows a progress dialog. onTaskSuccess parses the
 * XML "group" and "subgroup" elements, writes each one to the database by its type, and fills the
 * grid from the groups only. A tap looks up database rows for the tapped group id and opens either
 * a sub-menu screen or a child-menu screen.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.SubMenuFragment;
import com.zenrolio.chitbox.mobile.activity.ChildMenuActivity;
import com.zenrolio.chitbox.mobile.activity.SubMenuActivity;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.model.HomeMenuItem;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.AsyncForAPICall;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HomePageFragment_v1 extends Fragment implements AsyncCompleteListener, AdapterView.OnItemClickListener{
	

	/**
	 * Backing list for the grid. onItemClick reads it by grid position, so it must hold the same
	 * items in the same order the adapter was given.
	 */
	private ArrayList<HomeMenuItem> hMenuItems=new ArrayList<HomeMenuItem>();
	private GridView lv_menu;
	private MainMenuItemListAdapter adapter;
	/**
	 * Created in onTaskStarted and dismissed in the success and failure callbacks, which
	 * dereference it, so those callbacks depend on onTaskStarted having run first.
	 */
	private ProgressDialog pDialog;
	// A new instance each time, so none outlives the activity that showed it.
	public static HomePageFragment_v1 newInstance(int sectionNumber) {
		HomePageFragment_v1 fragment = new HomePageFragment_v1();
		Bundle args = new Bundle();
		args.putInt("ARG_SECTION_NUMBER", 0);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		
		// Assigned before prepareCall, because onTaskSuccess later sets the adapter on this grid.
		lv_menu=(GridView) rootView.findViewById(R.id.grid_menu);
		
		prepareCall();
		
		lv_menu.setOnItemClickListener(this);
		
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		// Position maps straight to the list index: tapping the third cell gives position 2 and
		// reads hMenuItems.get(2).
		String grpID=hMenuItems.get(position).getGroupId();
		// The group name goes into the shared DataHolder before either screen is started.
		DataHolder.getInstance().setTitle(hMenuItems.get(position).getGroupName());
		Cursor subMenu=DatabaseConfig.dbManager.getMenuItems(grpID);
		// Any rows for this group id mean the group has sub-entries, so the sub-menu screen is
		// opened; a null or empty cursor leads to the child-menu screen.
		if(subMenu!=null && subMenu.getCount()>0)
		{
			// Only the count is used, so the cursor is closed at once.
			subMenu.close();
			Fragment subFragment= new SubMenuFragment();
			Bundle bundle=new Bundle();
			bundle.putString("top", grpID);
			subFragment.setArguments(bundle);
			
			Intent intent = new Intent(getActivity(),SubMenuActivity.class);
		    intent.putExtra("submenu", bundle);
		    startActivity(intent);
			
		}
		else
		{
			if(subMenu!=null)
				subMenu.close();
			// The service table is emptied before the child-menu screen opens, and that screen
			// gets this group id with type "group".
			DatabaseConfig.dbManager.deleteTableService();
			Bundle bundle=new Bundle();
			bundle.putString("id", grpID);
			bundle.putString("type", "group");
		

			Intent intent = new Intent(getActivity(),ChildMenuActivity.class);
			intent.putExtra("childmenu", bundle);
		    startActivity(intent);
		}
	}
	
	private void prepareCall()
	{
		// The next lines call dbManager right after geInstance, so that call must leave it set.
		if(DatabaseConfig.dbManager==null)
		{
			DatabaseConfig.geInstance(getActivity());
			// Both tables are emptied first because duplicate inserts in onTaskSuccess are
			// silently skipped, so leftover rows would otherwise survive.
			DatabaseConfig.dbManager.deleteTableMenu();
			DatabaseConfig.dbManager.deleteTableMenuService();
		}
		else
		{
			DatabaseConfig.dbManager.deleteTableMenu();
			DatabaseConfig.dbManager.deleteTableMenuService();
		}
		
		
		// From API 11 on, executeOnExecutor with the thread pool lets this task run alongside
		// other AsyncTasks, since plain execute is serial there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new AsyncForAPICall(this, "https://pos-api.example/pos/index.php/api", "/getmenu", "GET").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new AsyncForAPICall(this, "https://pos-api.example/pos/index.php/api", "/getmenu", "GET").execute();
	}
	
	@Override
	public void onTaskStarted() {
		// Clearing here keeps a repeated request from adding the groups to the grid twice.
		hMenuItems.clear();
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage("Please wait...");
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}
	

	@Override
	public void onTaskSuccess(String response_code, String result) {
		
		XMLParser xmlParser=XMLParser.getInstance();
		
		Document doc = xmlParser.getDomElement(result);
		
        // getElementsByTagName matches every descendant with this tag, in document order.
        NodeList nl = doc.getElementsByTagName("group");

        for (int i = 0; i < nl.getLength(); i++) {

        	Element group = (Element) nl.item(i);
        	
        	HomeMenuItem homeMenuItem= new HomeMenuItem();
        	
        	homeMenuItem.setGroupId(xmlParser.getValue(group, "id"));
        	homeMenuItem.setGroupName(xmlParser.getValue(group, "name"));
        	homeMenuItem.setImageUrl(xmlParser.getValue(group, "logo"));
        	homeMenuItem.setGroupTop(xmlParser.getValue(group, "top"));
        	homeMenuItem.setGroupType(xmlParser.getValue(group, "type"));
        	
        	// "group" rows go to the menu table and "service" rows to the menu-service table; any
        	// other type is kept only in the grid list.
        	String type=xmlParser.getValue(group, "type");
        	try
        	{
        		if(type.equals("group"))
        			DatabaseConfig.dbManager.createMenuItem(homeMenuItem.getGroupId(), homeMenuItem.getGroupName(), homeMenuItem.getGroupTop(), homeMenuItem.getGroupType());
        		else if(type.equals("service"))
        			DatabaseConfig.dbManager.createMenuServiceItem(homeMenuItem.getGroupId(), homeMenuItem.getGroupName(), homeMenuItem.getGroupTop(), homeMenuItem.getGroupType());
        	}
        	catch(SQLiteConstraintException ee)
        	{/*Nothing to do in this case*/}
        	
        	hMenuItems.add(homeMenuItem);
        }
        
        // Subgroups are stored only in the database, without a logo, and never shown in this grid;
        // onItemClick finds them through getMenuItems.
        NodeList subGroups = doc.getElementsByTagName("subgroup");

        for (int j = 0; j < subGroups.getLength(); j++) {

        	Element group = (Element) subGroups.item(j);
        	
        	HomeMenuItem subMenuItem= new HomeMenuItem();
        	
        	subMenuItem.setGroupId(xmlParser.getValue(group, "id"));
        	subMenuItem.setGroupName(xmlParser.getValue(group, "name"));
        	subMenuItem.setGroupTop(xmlParser.getValue(group, "top"));
        	subMenuItem.setGroupType(xmlParser.getValue(group, "type"));
        	
        	String type=xmlParser.getValue(group, "type");
        	try
    		{
    			if(type.equals("group"))
    				DatabaseConfig.dbManager.createMenuItem(subMenuItem.getGroupId(), subMenuItem.getGroupName(), subMenuItem.getGroupTop(), subMenuItem.getGroupType());
    			else if(type.equals("service"))
    				DatabaseConfig.dbManager.createMenuServiceItem(subMenuItem.getGroupId(), subMenuItem.getGroupName(), subMenuItem.getGroupTop(), subMenuItem.getGroupType());
    		}
    		catch(SQLiteConstraintException ee)
        	{/*Nothing to do in this case*/}
        	
        }
        
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		
		// With zero groups no adapter is set, so the grid keeps whatever it showed before.
		if(hMenuItems.size()>0)
		{
			adapter= new MainMenuItemListAdapter(getActivity(), hMenuItems);
			
			lv_menu.setAdapter(adapter);

		}
		pDialog.dismiss();
		
	}
	
	@Override
	public void onTaskFailure(String response_code, String description) {
		
		pDialog.dismiss();
		
		// The failure description from the task is shown to the user as is.
		Utilities.getInstance().showToastMessage(getActivity(), description);
		
	}
	
	
}
