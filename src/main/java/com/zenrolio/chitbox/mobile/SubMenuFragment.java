/*
 * Shows one level of a menu as a list, filled on a background thread from
 * Utilities.getHomeMenuItems for the "top" argument. Tapping an item asks the local database for
 * that item's children. If it has any, a new SubMenuFragment for that item replaces this one, so
 * the menu drills down one level per tap, with each step on the back stack. Otherwise the service
 * table is cleared and a ChildMenuFargment is added on top. subMenuArray is shared by the
 * background task, the adapter and the click handler, so row positions index it directly.
 */
package com.zenrolio.chitbox.mobile;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.model.HomeMenuItem;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.utils.ToastUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SubMenuFragment extends Fragment implements AdapterView.OnItemClickListener
{

	private ArrayList<HomeMenuItem> subMenuArray = new ArrayList<HomeMenuItem>();
	private MenuItemListAdapter adapter;

	private ListView lv_menu;

	/**
	 * This is the key of the level being shown; onItemClick passes the tapped item's ID as "top"
	 * to the next level.
	 */
	String top;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater
				.inflate(R.layout.fragment_pos_home, container, false);

		lv_menu = (ListView) rootView.findViewById(R.id.lv_menu);

		// The creator must set arguments with a "top" string; onItemClick does this for deeper
		// levels.
		top = getArguments().getString("top");

		// When offline, no adapter is set and the list stays empty apart from the toast.
		if (Utilities.getInstance().isConnectingToInternet(getActivity()))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new GetMenuAsync(getActivity())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new GetMenuAsync(getActivity()).execute();
		} else
		{
			Toast.makeText(getActivity(), "No internet connection",
					Toast.LENGTH_SHORT).show();
		}

		lv_menu.setOnItemClickListener(this);
		return rootView;
	}

	/**
	 * As an inner class, the task writes the fragment's own subMenuArray and lv_menu.
	 */
	private class GetMenuAsync extends AsyncTask<Void, Void, Void>
	{

		private ProgressDialog pDialog;
		private Context context;

		public GetMenuAsync(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Please wait...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{

			// This runs off the UI thread and replaces the whole list; onPostExecute reads it back
			// on the UI thread.
			subMenuArray = Utilities.getInstance().getHomeMenuItems(
					top);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			pDialog.dismiss();
			// An empty result leaves the list without an adapter and is only logged.
			if (subMenuArray.size() > 0)
			{
				adapter = new MenuItemListAdapter(getActivity(), subMenuArray);
				lv_menu.setAdapter(adapter);
			} else
			{
				Log.e("MenuItem", "Error while fetching menu items :");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter is built from this same list, so the row position maps straight to an item;
		// the local top hides the field of the same name.
		String type = subMenuArray.get(position).getGroupType();
		String top = subMenuArray.get(position).getGroupTop();
		String subId = subMenuArray.get(position).getGroupId();

		// The cursor is only used for its row count and is closed in both branches.
		Cursor subMenu = DatabaseConfig.dbManager.getMenuItems(
				subId);
		if (subMenu != null && subMenu.getCount() > 0)
		{
			ToastUtils.showShortToast(getActivity(), "has Submenu");
			System.out.println("has Submenu");
			subMenu.close();
			Fragment fragment = new SubMenuFragment();
			Bundle bundle = new Bundle();
			bundle.putString("top", subId);
			fragment.setArguments(bundle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// replace takes this list off screen, and Back pops the transaction to show it again.
			ft.replace(R.id.container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(subMenuArray.get(position).getGroupName());
			ft.commit();
		} else
		{
			ToastUtils.showShortToast(getActivity(), "No Submenu");
			if (subMenu != null)
			{
				subMenu.close();
			}
			System.out.println("No Submenu");
			DatabaseConfig.dbManager.deleteTableService();
			Bundle bundle = new Bundle();
			// A "service" item passes its group top as the ID, and a "group" item passes its own
			// ID. Any other type puts no ID, while "type" is always "group".
			if (type.equals("service"))
			{
				System.out.println("Service");
				bundle.putString("id", top);
			} else if (type.equals("group"))
			{
				System.out.println("Group");
				bundle.putString("id", subId);
			}

			bundle.putString("type", "group");

			Fragment fragment = new ChildMenuFargment();
			fragment.setArguments(bundle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// Using add rather than replace keeps this list underneath the child screen.
			ft.add(R.id.container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(subMenuArray.get(position).getGroupName());
			ft.commit();

		}
	}

}
