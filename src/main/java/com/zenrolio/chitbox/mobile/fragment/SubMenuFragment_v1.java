/*
 * Shows a list of menu groups under the parent id passed in the "top" argument, fetched off the
 * main thread when the device is online. onCreateView reads that id and starts GetMenuAsync, which
 * fills subMenuArray in doInBackground and binds it to the list in onPostExecute behind a progress
 * dialog. A tap asks the local database whether the tapped group has menu items: if so,
 * SubMenuActivity opens with that group's id as the new "top", otherwise ChildMenuActivity opens.
 * subMenuArray is shared by the task and the click handler, which reads rows by their position in
 * it.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenrolio.chitbox.adapter.MenuItemListAdapter;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.activity.ChildMenuActivity;
import com.zenrolio.chitbox.mobile.activity.SubMenuActivity;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.model.HomeMenuItem;
import com.zenrolio.chitbox.mobile.utils.Utilities;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SubMenuFragment_v1 extends Fragment implements AdapterView.OnItemClickListener{

	private ListView lv_menu;
	private MenuItemListAdapter adapter;
	String top;
	/**
	 * Starts empty; doInBackground replaces the whole reference with the fetched list rather than
	 * adding to it.
	 */
	private ArrayList<HomeMenuItem> subMenuArray = new ArrayList<HomeMenuItem>();
	public SubMenuFragment_v1(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_pos_home, container, false);
		lv_menu = (ListView)rootView.findViewById(R.id.lv_menu);
		// The creator must supply arguments holding a "top" string; with no arguments bundle this
		// call throws.
		top = getArguments().getString("top");
		
		if(Utilities.getInstance().isConnectingToInternet(getActivity())){
			// From Honeycomb on, execute() runs tasks one at a time, so the thread-pool executor
			// lets this fetch run beside other tasks.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
	        	new GetMenuAsync(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        else
	        	new GetMenuAsync(getActivity()).execute();
			
		} else
			Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();

		// The listener is attached even when offline; the list then has no adapter and so no rows
		// to tap.
		lv_menu.setOnItemClickListener(this);
		return rootView;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataHolder.getInstance().setTitle(subMenuArray.get(position).getGroupName());
		String type = subMenuArray.get(position).getGroupType();
		String top = subMenuArray.get(position).getGroupTop();
		String subId = subMenuArray.get(position).getGroupId();
		
		// The cursor is only used for its row count: any rows for the tapped group's id send the
		// user one level deeper.
		Cursor subMenu = DatabaseConfig.dbManager.getMenuItems(subId);
		
		if(subMenu != null && subMenu.getCount() > 0){
			System.out.println("has Submenu");
			subMenu.close();
		        Bundle bundle = new Bundle();
		        // The tapped group's id becomes the "top" of the next submenu screen, packed in
		        // the "submenu" bundle.
		        bundle.putString("top", subId);
		        Intent intent = new Intent(getActivity(),SubMenuActivity.class);
		        intent.putExtra("submenu", bundle);
		        startActivity(intent);
			
			
		}else {
			if(subMenu != null)
				subMenu.close();
			System.out.println("No Submenu");
			
        	Bundle bundle = new Bundle();
        	DatabaseConfig.dbManager.deleteTableService();
        	// A "service" row passes its getGroupTop value as "id" and a "group" row its own id;
        	// any other type leaves "id" unset, while "type" is "group" in every case.
        	if(type.equals("service")){
        		System.out.println("Service");
        		bundle.putString("id", top);
        	}else if(type.equals("group")){
        		System.out.println("Group");
        		bundle.putString("id", subId);
        	}
        	bundle.putString("type", "group");
        	
        	Intent intent = new Intent(getActivity(),ChildMenuActivity.class);
	        intent.putExtra("childmenu", bundle);
	        startActivity(intent);
			
		}
	}
	
	private class GetMenuAsync extends AsyncTask<Void,Void,Void>
	{
		private Context context;
		private ProgressDialog pDialog;
		
		public GetMenuAsync(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created on the UI thread before the fetch and dismissed in
			// onPostExecute whether or not rows came back.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Please wait...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			subMenuArray = Utilities.getInstance().getHomeMenuItems(top);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			
			// With no rows the list keeps no adapter and only a log line is written, so the screen
			// stays blank after the dialog closes.
			if(subMenuArray.size() > 0){
				adapter = new MenuItemListAdapter(getActivity(), subMenuArray);
				lv_menu.setAdapter(adapter);
			}else
				Log.e("MenuItem", "Error while fetching menu items :");
		}
	}
	
}
