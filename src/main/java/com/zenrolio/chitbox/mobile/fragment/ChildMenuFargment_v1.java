/*
 * Shows a list of service items for the group or provider named by the "type" and "id" arguments,
 * and opens the next screen when a row is tapped. onCreateView reads the arguments and, when
 * online, starts GetSubMenuAsync. For "group" the task downloads the group's services as XML into
 * the local database and reads the distinct rows back; for "provided" it reads stored rows only.
 * The rows become ServiceItem objects in displayServiceItems, which onPostExecute hands to the
 * adapter when response_code is "100", and onItemClick then reads the same list.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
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

import com.zenrolio.chitbox.adapter.ServiceItemListAdapter;
import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.activity.ChildMenuActivity;
import com.zenrolio.chitbox.mobile.activity.FieldActivity;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.model.ServiceItem;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChildMenuFargment_v1 extends Fragment implements AdapterView.OnItemClickListener, AsyncCompleteListener{

	/**
	 * One of "group", "provided" or "service"; it picks both the query the background task runs
	 * and the screen a tap opens.
	 */
	private String type;
	private String id;
	private ServiceItemListAdapter adapter;
	private ListView lv_menu;
	/**
	 * Set from the server's XML on the "group" path and forced to "100" on the "provided" path;
	 * the list is only filled when it equals "100".
	 */
	private String response_code;
	/**
	 * Filled only when the server answers with a code other than "100", and logged by
	 * onPostExecute.
	 */
	private String description;
	/**
	 * Replaced on the background thread in doInBackground, then read on the UI thread by
	 * onPostExecute and onItemClick.
	 */
	ArrayList<ServiceItem> displayServiceItems = new ArrayList<ServiceItem>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_pos_home, container,
				false);
		lv_menu = (ListView) rootView.findViewById(R.id.lv_menu);
		
		Bundle bundle = this.getArguments();
		type = bundle.getString("type");
		id = bundle.getString("id");
		System.out.println("type: "+type+" id: "+id);
		
		// When offline no task starts, so the list keeps no adapter and only the toast appears.
		if(Utilities.getInstance().isConnectingToInternet(getActivity())) {
			// executeOnExecutor lets this task run in parallel on the thread pool instead of
			// queuing behind other AsyncTasks.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetSubMenuAsync(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				new GetSubMenuAsync(getActivity()).execute();
			}
		}else {
			Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
		}

		lv_menu.setOnItemClickListener(this);

		return rootView;
	}

	

	/**
	 * position indexes displayServiceItems, which is the same list handed to the adapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped item's provider name becomes the title shared with the next screen.
		DataHolder.getInstance().setTitle(displayServiceItems.get(position).getProName());
		// A "group" row leads to its provider's list, while a "provided" row leads to
		// FieldActivity for one service.
		if(type.equals("group")) {
			Bundle bundle = new Bundle();
			bundle.putString("id", displayServiceItems.get(position).getProId());
			bundle.putString("type", "provided");
			Intent intent = new Intent(getActivity(),ChildMenuActivity.class);
			intent.putExtra("childmenu", bundle);
			startActivity(intent);
		}else if(type.equals("provided")) {
			Bundle bundle = new Bundle();
			bundle.putString("id", displayServiceItems.get(position).getServiceId());
			bundle.putString("type", "service");
			Intent intent = new Intent(getActivity(),FieldActivity.class);
			intent.putExtra("field", bundle);
			startActivity(intent);
		}else if(type.equals("service")) {
		}
	}

	/**
	 * Fetches the services of the current group and stores them in the local database.
	 */
	private void getServiceFromURL() {
		XMLParser xmlParser = XMLParser.getInstance();
		
		String xmlResponse = xmlParser.getXMLResponse("https://service.example/pos/index.php/api", "/getservice?group_id="+id+"&service_id=");
		String currentURL = "https://service.example/pos/index.php/api/getservice?group_id="+id+"&service_id=";
		System.out.println("Current URL:"+currentURL);
		System.out.println("sub: "+xmlResponse);
		// An empty response leaves response_code as it was, which is null on a first run, so
		// onPostExecute logs an error instead of filling the list.
		if(xmlResponse.length()>0) {

			Document doc = xmlParser.getDomElement(xmlResponse);
			// The first response element carries both response_code and, on failure, description.
			Element ele = (Element) doc.getElementsByTagName("response").item(0);
			this.response_code = xmlParser.getValue(ele, "response_code");
			if(this.response_code.equals("100")) {
				NodeList nl = doc.getElementsByTagName("service");
				System.out.println("services: "+nl.getLength());
				for(int i=0;i<nl.getLength();i++) {
					Element service = (Element) nl.item(i);
					System.out.println("group name : "+xmlParser.getValue(service, "service_name"));
					ServiceItem serviceItem = new ServiceItem();
					serviceItem.setServiceId(xmlParser.getValue(service,"service_id"));
					serviceItem.setServiceName(xmlParser.getValue(service,"service_name"));
					serviceItem.setProName(xmlParser.getValue(service,"provider_name"));
					serviceItem.setProId(xmlParser.getValue(service,"provider_id"));
					serviceItem.setProGroup(xmlParser.getValue(service,"provider_group"));
					// Each insert has its own catch, so a constraint conflict on one service still
					// lets the rest of the loop store theirs.
					try {
						DatabaseConfig.dbManager.createServiceItem(serviceItem.getServiceId(), 
								serviceItem.getServiceName(), 
								serviceItem.getProName(), 
								serviceItem.getProId(), 
								serviceItem.getProGroup());
					}catch(SQLiteConstraintException se){
						// record already stored
					}
				}
			}else {
				description = xmlParser.getValue(ele, "description");
				System.out.println("Desc:"+description);
			}
		}
	}

	/**
	 * Copies each cursor row, in cursor order, into a new ServiceItem, mapping service_proid,
	 * service_proname and service_progroup to the provider fields, then closes the cursor; an
	 * empty cursor gives an empty list.
	 */
	private ArrayList<ServiceItem> getCommonServices(Cursor menuItem) {
		ArrayList<ServiceItem> serviceItems = new ArrayList<ServiceItem>();
		if(menuItem!=null && menuItem.getCount()>0) {
			ServiceItem serItem;
			while(menuItem.moveToNext()) {
				
				serItem = new ServiceItem();
				serItem.setServiceId(menuItem.getString(menuItem.getColumnIndex("service_id")));
				serItem.setServiceName(menuItem.getString(menuItem.getColumnIndex("service_name")));
				serItem.setProId(menuItem.getString(menuItem.getColumnIndex("service_proid")));
				serItem.setProName(menuItem.getString(menuItem.getColumnIndex("service_proname")));
				serItem.setProGroup(menuItem.getString(menuItem.getColumnIndex("service_progroup")));
				
				serviceItems.add(serItem);
				
			}
			
			System.out.println("No of items in xml:"+serviceItems.size());
			menuItem.close();
		}else {
			menuItem.close();
		}
		
		return serviceItems;
	}

	/**
	 * This fragment's loading runs through GetSubMenuAsync, so these listener callbacks do
	 * nothing.
	 */
	@Override
	public void onTaskStarted() {
	}

	@Override
	public void onTaskSuccess(String response_code, String result) {
	}

	@Override
	public void onTaskFailure(String response_code, String description) {
	}

	

	/**
	 * Shows a progress dialog, runs the network and database work off the UI thread, then
	 * dismisses the dialog and binds the results to lv_menu.
	 */
	private class GetSubMenuAsync extends AsyncTask<Void, Void, Void> {

		private Context context;
		private ProgressDialog pDialog;

		public GetSubMenuAsync(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Please wait...");
			// Touching outside the dialog cannot dismiss it, so the user waits until onPostExecute
			// closes it.
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only the "group" path contacts the server; "provided" reads just the rows already in
			// the local database, such as those stored when a group was opened.
			if(type.equals("group")) {
				System.out.println("Async group");
				getServiceFromURL();
				try {
					Cursor menuItem = DatabaseConfig.dbManager.getDistinctServiceItems(id);
					displayServiceItems = getCommonServices(menuItem);
					menuItem.close();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
			}else if(type.equals("provided")) {
				System.out.println("Async provided");
				try {
					Cursor menuItem = DatabaseConfig.dbManager.getServiceItems(id);
					displayServiceItems = getCommonServices(menuItem);
					// No server reply exists on this path, so the code is set to "100" to let
					// onPostExecute show the rows read.
					response_code = "100";
					menuItem.close();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
			}else if(type.equals("service")) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Comparing from the literal keeps a null response_code on the error branch.
			if("100".equals(response_code)) {
				if(type.equals("group")) {
					// An empty result leaves the list view without an adapter, so no rows are
					// shown.
					if(!displayServiceItems.isEmpty()) {
						adapter = new ServiceItemListAdapter(getActivity(), displayServiceItems,"group");
						lv_menu.setAdapter(adapter);
					}
				}else if(type.equals("provided")) {
					if(!displayServiceItems.isEmpty()) {
						adapter = new ServiceItemListAdapter(getActivity(), displayServiceItems,"provided");
						lv_menu.setAdapter(adapter);
					}
				}else if(type.equals("service")) {
				}
			}else {
				// Logs the server's description, which is still null when the response was empty.
				Log.e("MenuItem","Error while fetching menu items :"+description);
			}
		}

	}
	
	

}
