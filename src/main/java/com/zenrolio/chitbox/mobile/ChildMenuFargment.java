/*
 * Shows one level of a service menu chosen by the type and id arguments, and opens the next level
 * when a row is tapped. For "group", GetSubMenuAsync downloads the services of the group id in the
 * background, stores each one in the local database, then reads rows back through
 * getDistinctServiceItems. For "provided" it only reads the stored rows for the id. onPostExecute
 * fills the list only when response_code is "100", which for "group" comes from the server reply
 * and for "provided" is set after the database read. A tap on a "group" row opens another instance
 * of this fragment with type "provided", and a tap on a "provided" row opens FieldFragment_v1 with
 * type "service".
 */
package com.zenrolio.chitbox.mobile;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.fragment.FieldFragment_v1;
import com.zenrolio.chitbox.mobile.model.ServiceItem;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.utils.ToastUtils;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChildMenuFargment extends Fragment implements AdapterView.OnItemClickListener,AsyncCompleteListener{
	private ListView lv_menu;
	private ServiceItemListAdapter adapter;
	/**
	 * Written in doInBackground on a worker thread and read on the main thread in onPostExecute
	 * and onItemClick; a tapped position indexes this list, which is the one the adapter was built
	 * from.
	 */
	ArrayList<ServiceItem> displayServiceItems = new ArrayList<ServiceItem>();

	/**
	 * id and type come from the arguments; response_code and description are set while loading and
	 * checked in onPostExecute.
	 */
	private String id,type, description,response_code;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_pos_home, container,false);
		lv_menu = (ListView)rootView.findViewById(R.id.lv_menu);
		final Bundle bundle = getArguments();
		// The arguments must be set with both keys; the transactions in onItemClick set both id
		// and type.
		type = bundle.getString("type");
		id =bundle.getString("id");
		System.out.println("type: "+type+" id: "+id);
		if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
			// executeOnExecutor exists only from Honeycomb on, and the pool keeps this load from
			// queuing behind other AsyncTasks on the serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The activity passed here becomes the context of the task's progress dialog.
				new GetSubMenuAsync(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetSubMenuAsync(getActivity()).execute();
			}
		} else {
			Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
		}
		lv_menu.setOnItemClickListener(this);
		return rootView;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Branches on this fragment's own type, not on the row's, so every row of one screen leads
		// to the same kind of next screen.
		if(type.equals("group")){
			ToastUtils.showShortToast(getActivity(), "again child");
			Bundle bundle = new Bundle();
			bundle.putString("id", displayServiceItems.get(position).getProId());
			bundle.putString("type", "provided");
			Fragment fragment = new ChildMenuFargment();
			fragment.setArguments(bundle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// The back-stack entry is named after the row's provider name, and pressing back pops
			// it to return to this list.
			ft.addToBackStack(displayServiceItems.get(position).getProName());
			ft.commit();
		}else if(type.equals("provided")){
			ToastUtils.showShortToast(getActivity(), "has Field");
			Bundle bundle = new Bundle();
			bundle.putString("id", displayServiceItems.get(position).getServiceId());
			bundle.putString("type", "service");
			Fragment fragment = new FieldFragment_v1();
			fragment.setArguments(bundle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(displayServiceItems.get(position).getServiceName());
			ft.commit();
		}else if(type.equals("service")){
			
		}
	}
	private class GetSubMenuAsync extends AsyncTask<Void, Void, Void> {
		private Context context;
		private ProgressDialog pDialog;

		public GetSubMenuAsync(Context context) {
			this.context = context;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Please wait...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread, so the network fetch and database writes in
			// getServiceFromURL stay off the main thread.
			if (type.equals("group")) {
				System.out.println("Async group");
				getServiceFromURL();
				try{
					// The cursor is opened only after getServiceFromURL has tried to store the
					// downloaded services.
					Cursor menuItem = DatabaseConfig.dbManager.getDistinctServiceItems(id);
					displayServiceItems = getCommonServices(menuItem);
					menuItem.close();
				}catch (NullPointerException e) {
					e.printStackTrace();
				}
			} else if(type.equals("provided")){
				System.out.println("Async provided");
				try{
					Cursor menuItem = DatabaseConfig.dbManager.getServiceItems(id);
					displayServiceItems = getCommonServices(menuItem);
					// The "provided" path has no server reply, so the code is set to "100" here,
					// and only once getCommonServices has returned.
					response_code = "100";
					menuItem.close();
				}catch (NullPointerException e) {
					e.printStackTrace();
				}
			}else if(type.equals("service")){
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// "100".equals is used so that a null response_code, for example after an empty server
			// reply in the group path, takes the error branch instead of throwing.
			if ("100".equals(response_code)) {
				if (type.equals("group")) {
					// An empty list leaves the ListView without an adapter, so the screen stays
					// blank and no message is shown.
					if (!displayServiceItems.isEmpty()) {
						adapter = new ServiceItemListAdapter(getActivity(),
								displayServiceItems,"group");
						lv_menu.setAdapter(adapter);
					}
				} else if(type.equals("provided")){
					if (!displayServiceItems.isEmpty()) {
						adapter = new ServiceItemListAdapter(getActivity(),
								displayServiceItems,"provided");
						lv_menu.setAdapter(adapter);
					}
				}else if(type.equals("service")){
					
				}
			} else {
				// description is only set by getServiceFromURL when the code is not "100", so in
				// other cases this logs null.
				Log.e("MenuItem","Error while fetching menu items :"+ description);
			}
		}
	}
	private void getServiceFromURL(){
		final XMLParser xmlParser = XMLParser.getInstance();
		// The query carries group_id set to this fragment's id and an empty service_id.
		String xml = xmlParser.getXMLResponse("https://pos-api.example/pos/index.php/api", "/getservice?group_id="+id+"&service_id=");
		System.out.println("Current URL:https://pos-api.example/pos/index.php/api/getservice?group_id="+id+"&service_id=");
		System.out.println("sub: "+ xml);
		// An empty reply skips parsing and leaves response_code unchanged.
		if(xml.length() > 0){
			Document doc = xmlParser.getDomElement(xml);
			Element ele = (Element) doc.getElementsByTagName("response").item(0);
			response_code = xmlParser.getValue(ele, "response_code");
			// Only a "100" code leads to reading the service elements; any other code keeps its
			// description for the log in onPostExecute.
			if(response_code.equals("100")){
				NodeList nl = doc.getElementsByTagName("service");
				System.out.println("services: "+nl.getLength());
				for(int i = 0; i < nl.getLength();  i++){
					Element g = (Element) nl.item(i);
					System.out.println("group name : "+xmlParser.getValue(g, "service_name"));
					// Each service element becomes a ServiceItem whose five values are written as
					// one database row.
					final ServiceItem serviceItem = new ServiceItem();
					serviceItem.setServiceId(xmlParser.getValue(g, "service_id"));
					serviceItem.setServiceName(xmlParser.getValue(g, "service_name"));
					serviceItem.setProName(xmlParser.getValue(g, "provider_name"));
					serviceItem.setProId(xmlParser.getValue(g, "provider_id"));
					serviceItem.setProGroup(xmlParser.getValue(g, "provider_group"));
					try{
						DatabaseConfig.dbManager.createServiceItem(
								serviceItem.getServiceId()
								,serviceItem.getServiceName(),
								serviceItem.getProName(),
								serviceItem.getProId(),
								serviceItem.getProGroup());
					}catch(SQLiteConstraintException e){
						
					}
				}
			}else{
				description = xmlParser.getValue(ele, "description");
				System.out.println("Desc:"+description);
			}
		}
	}

	private ArrayList<ServiceItem> getCommonServices(Cursor menuItem) {
		ArrayList<ServiceItem> serviceItems = new ArrayList<ServiceItem>();
		// With an empty cursor the method closes it and returns an empty list; a null cursor makes
		// the close call throw a NullPointerException, which the callers in doInBackground catch.
		if (menuItem == null ||menuItem.getCount() <= 0) {
			menuItem.close();
		} else{
			// moveToNext starts before the first row, so the loop visits every row once, looking
			// up each column by name on every pass.
			while (menuItem.moveToNext()) {
				ServiceItem serItem = new ServiceItem();
				serItem.setServiceId(menuItem.getString(menuItem.getColumnIndex("service_id")));
				serItem.setServiceName(menuItem.getString(menuItem.getColumnIndex("service_name")));
				serItem.setProId( menuItem.getString(menuItem.getColumnIndex("service_proid")));
				serItem.setProName(menuItem.getString(menuItem.getColumnIndex("service_proname")));
				serItem.setProGroup(menuItem.getString(menuItem.getColumnIndex("service_progroup")));
				serviceItems.add(serItem);
			}
			System.out.println("No of items in xml:"+serviceItems.size());
			menuItem.close();
		}
		return serviceItems;
	}
	/**
	 * Empty; no task in this class reports to these callbacks.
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

}
