/*
 * Lists the IDs of successful transactions and opens the details of one after the user enters the
 * stored six-digit code. onCreateView starts GetTransactions. Its doInBackground fills transIDList
 * through getRecords off the UI thread, and onPostExecute then binds that list to
 * RecordsListAdapter or shows a toast when it is empty. A tap passes the tapped ID to
 * showConfirmDialog. A matching code replaces the container with a RecordsDetailFragment that
 * carries the ID under "transactionID" and puts it on the back stack. pDialog is shared by the
 * task and onDestroyView.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.utils.Utilities;

import java.util.ArrayList;

public class RecordsFragment extends Fragment {

	private ListView lvRecord;
	/**
	 * Filled on the background thread by getRecords. The adapter keeps a reference to this same
	 * list object, so list positions and adapter rows match.
	 */
	private ArrayList<String> transIDList = new ArrayList<String>();
	private ProgressDialog pDialog;
	/**
	 * Returns a new instance each time, so none outlives the activity that showed it.
	 */
	public static RecordsFragment newInstance(int sectionNumber) {
		RecordsFragment fragment = new RecordsFragment();
		Bundle args = new Bundle();
		// The section number is stored under "ARG_SECTION_NUMBER"; nothing in this class reads it
		// back.
		args.putInt("ARG_SECTION_NUMBER", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public RecordsFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_records, container,
				false);
		lvRecord = (ListView) rootView.findViewById(R.id.lv_record);
		new GetTransactions(getActivity()).execute();
		lvRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes transIDList, the same list the adapter shows.
				showConfirmDialog(
						getActivity(),
						"Enter you six digit secure code to view details",
						transIDList.get(position));
			}
		});
		return rootView;

	}

	/**
	 * Compares the typed code with the value saved under "chitbox_securecode" in the "SETTINGS"
	 * preferences; only an exact match opens the details for trID.
	 */
	private void showConfirmDialog(Context ctx, String msg, final String trID) {
		final Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.dialog_payment_notification);
		Button btn_accept = (Button) dialog.findViewById(R.id.btn_accept);
		Button btn_reject = (Button) dialog.findViewById(R.id.btn_reject);
		final EditText et_pin = (EditText) dialog.findViewById(R.id.et_pin);
		final TextView tv_message = (TextView) dialog
				.findViewById(R.id.tv_message);
		dialog.setTitle("Confirm Transaction");
		dialog.setCanceledOnTouchOutside(false);
		btn_accept.setText("Confirm");
		btn_reject.setText("Cancel");
		tv_message.setText(msg);
		final String Code = getActivity()
				.getSharedPreferences("SETTINGS",
						Context.MODE_PRIVATE).getString(
						"chitbox_securecode", "");
		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sCode = et_pin.getText().toString();
				// The length check runs first, so "12345" and a wrong six-digit code get the same
				// error, and the dialog stays open.
				if (sCode.length() != 6) {
					et_pin.setError("Invalid pin");
				} else {
					if (!sCode.equals(Code)) {
						et_pin.setError("Invalid pin");
					} else {
						dialog.dismiss();
						callDetailsPage(trID);
					}
				}
			}
		});
		btn_reject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void callDetailsPage(String trID) {
		Fragment subFragment = new RecordsDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("transactionID", trID);
		subFragment.setArguments(bundle);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.container, subFragment);
		ft.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// The back-stack entry is named after the transaction ID, so Back returns to this list.
		ft.addToBackStack(trID);
		ft.commit();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closed while its window is still there; a load that ends after this finds no activity.
		if (pDialog != null)
			pDialog.dismiss();
	}

	/**
	 * Runs on the background thread. It clears the list first and then appends each
	 * "transaction_id" in cursor order, so reloading does not duplicate entries.
	 */
	private void getRecords() {
		transIDList.clear();
		Cursor cursor = DatabaseConfig.dbManager.getSuccessTransaction();
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String transID = cursor.getString(cursor
						.getColumnIndex("transaction_id"));
				transIDList.add(transID);
			}
			System.out.println("Trans list size : " + transIDList.size());
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Shows one transaction ID per row; the item ID is simply the position.
	 */
	class RecordsListAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<String> sItems;

		public RecordsListAdapter(Context context, ArrayList<String> hItems) {

			this.context = context;
			this.sItems = hItems;
		}

		@Override
		public int getCount() {
			return sItems.size();
		}

		@Override
		public Object getItem(int position) {
			return sItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater vi;
			// Recycled row views are reused and only get their text reset; a new row is inflated
			// only when none is passed in.
			if (convertView == null) {
				vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.row_chitbox_record, null);
			}
			TextView tvTrNo = (TextView) convertView.findViewById(R.id.tv_trno);
			tvTrNo.setText(sItems.get(position));
			return convertView;
		}

	}

	class GetTransactions extends AsyncTask<Void, Void, Void> {
		Context context;

		public GetTransactions(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Please wait...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			getRecords();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the activity check, so it does not stay up when the
			// result is dropped.
			pDialog.dismiss();
			// A load that ends after the fragment left its activity has no list to fill.
			if (getActivity() == null)
				return;
			if (transIDList.size() > 0) {
				lvRecord.setAdapter(new RecordsListAdapter(getActivity(),
						transIDList));
			} else {
				Utilities.getInstance().showToastMessage(getActivity(),
						"No records found!");
			}
		}

	}

}
