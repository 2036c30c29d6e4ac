/*
 * Shows the stored details of one transaction: its services with their field rows, and any pin
 * rows, all read through DatabaseConfig.dbManager cursors keyed by the transaction ID passed in
 * the fragment arguments. onCreateView wires the buttons, reads that ID and starts GetFieldsAsync.
 * Its doInBackground does nothing, so every query and view build runs in createViews on the UI
 * thread, called from onPostExecute behind a progress dialog. createViews also fills pinMessage,
 * which the SMS button later joins into one text. Save and email both capture rootInvoice into an
 * image named after the transaction ID.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.utils.Utilities;

import java.io.File;
import java.util.ArrayList;

public class RecordsDetailFragment extends Fragment {

	private Button btnSave, btnEmail, btnSMS;
	private TextView tvTID;
	private LinearLayout rootServices, llPinDetails, rootPins, rootInvoice;
	private RelativeLayout rl_root_invoice;
	private String transactionID;
	/**
	 * One share text per pin row, in cursor order; createViews clears it first so a rebuild does
	 * not append duplicates.
	 */
	private ArrayList<String> pinMessage = new ArrayList<String>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_invoice, container,
				false);
		btnSave = (Button) rootView.findViewById(R.id.btn_save);
		btnEmail = (Button) rootView.findViewById(R.id.btn_share);
		btnSMS = (Button) rootView.findViewById(R.id.btn_sms);
		tvTID = (TextView) rootView.findViewById(R.id.tv_transno);
		rootServices = (LinearLayout) rootView
				.findViewById(R.id.ll_root_services);
		llPinDetails = (LinearLayout) rootView
				.findViewById(R.id.ll_tvpindetails);
		rootPins = (LinearLayout) rootView.findViewById(R.id.ll_root_pindetails);
		rootInvoice = (LinearLayout) rootView.findViewById(R.id.root_invoice);
		rl_root_invoice = (RelativeLayout) rootView
				.findViewById(R.id.rl_root_invoice);
		Utilities.getInstance().applyFontCustom(getActivity(),
				rl_root_invoice, "LaoUI.ttf");
		btnSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The image name comes from the transaction ID, e.g. "T100" gives
				// "T100_records.jpg"; a null result means the capture failed.
				File file = Utilities.getInstance().getScreenShot(rootInvoice,
						getActivity(), transactionID + "_records.jpg");
				if (file != null) {
					Toast.makeText(getActivity(),
							"Saved to " + file.getPath(), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(), "Something went wrong",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		btnSMS.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String message = "";
				// Joins the pin texts with a blank line between them, e.g. A, B, C gives
				// "A\n\nB\n\nC"; an empty list gives an empty message.
				for(int i=0; i<pinMessage.size();i++){
					if(i==0){
						message = message + pinMessage.get(i);
					}else{
						message = message + "\n\n" +pinMessage.get(i);
					}
				}
				Intent smsIntent = new Intent();
				 smsIntent.setAction(Intent.ACTION_SEND);
				 smsIntent.putExtra(Intent.EXTRA_TEXT, message);
				 // The intent is aimed explicitly at this messaging component and then wrapped in
				 // a chooser.
				 smsIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
				 smsIntent.setType("text/plain");
				 startActivity(Intent.createChooser(smsIntent, "Choose Message App to Share Pin"));
			}
		});
		btnEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File file = Utilities.getInstance().getScreenShot(rootInvoice,
						getActivity(), transactionID + "_records.jpg");
				if (file != null) {
					Uri uri = Uri.fromFile(file);
					String subject = "ChitPay Invoice - "
							+ transactionID;
					Intent email = new Intent(Intent.ACTION_SEND);
					email.putExtra(Intent.EXTRA_SUBJECT, subject);
					email.setType("image/*");
					email.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(email,
							"Choose an Email client"));
				} else {
					Toast.makeText(getActivity(), "Something went wrong",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The click listeners read transactionID only when clicked, so assigning it after them
		// works. It must be set before the task starts, because createViews queries by it.
		transactionID = getArguments().getString("transactionID");
		System.out.println("transaction id invoice :" + transactionID);
		// On API 11 and above, executeOnExecutor runs the task on the thread pool instead of the
		// serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetFieldsAsync(getActivity()).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetFieldsAsync(getActivity()).execute();
		}

		return rootView;
	}

	/**
	 * Must run on the UI thread because it adds child views; each service row is followed by a
	 * second query for its fields, keyed by that row's "_id".
	 */
	private void createViews() {

		tvTID.setText(transactionID);
		pinMessage.clear();
		Cursor serviceCursor = DatabaseConfig.dbManager
				.getInvoiceServiceItems(transactionID);
		// A null or empty cursor adds no service rows; the transaction number is still shown.
		if (serviceCursor != null && serviceCursor.getCount() > 0) {
			while (serviceCursor.moveToNext()) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View vService = vi.inflate(R.layout.row_invoice_sevices, null);
				LinearLayout rootField = (LinearLayout) vService
						.findViewById(R.id.ll_root_fields);
				TextView tvServiceName = (TextView) vService
						.findViewById(R.id.tv_servicename);
				TextView tvServiceCost = (TextView) vService
						.findViewById(R.id.tv_servicecost);
				TextView tvServiceStatus = (TextView) vService
						.findViewById(R.id.tv_servicestatus);
				TextView tvServicePrompt = (TextView) vService
						.findViewById(R.id.tv_prompt);
				tvServiceName.setText(serviceCursor.getString(serviceCursor
						.getColumnIndex("service_name")));
				String columnService = serviceCursor.getString(serviceCursor
						.getColumnIndex("_id"));
				// Nested query per service; it is closed before the outer loop moves to the next
				// service.
				Cursor fieldCursor = DatabaseConfig.dbManager
						.getInvoiceFieldItems(columnService);
				if (fieldCursor != null && fieldCursor.getCount() > 0) {
					while (fieldCursor.moveToNext()) {
						LayoutInflater vi1 = (LayoutInflater) getActivity()
								.getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
						View vField = vi1.inflate(R.layout.row_invoice_fields,
								null);

						TextView tvField = (TextView) vField
								.findViewById(R.id.tv_fieldname);
						TextView tvValue = (TextView) vField
								.findViewById(R.id.tv_fieldvalue);

						tvField.setText(fieldCursor.getString(fieldCursor
								.getColumnIndex("field_name")));
						tvValue.setText(fieldCursor.getString(fieldCursor
								.getColumnIndex("field_value")));

						rootField.addView(vField);
					}
				}
				if (fieldCursor != null)
					fieldCursor.close();
				tvServiceCost.setText(serviceCursor.getString(serviceCursor
						.getColumnIndex("service_cost")));
				tvServiceStatus.setText(serviceCursor.getString(serviceCursor
						.getColumnIndex("service_status")));
				tvServicePrompt.setText(serviceCursor.getString(serviceCursor
						.getColumnIndex("service_prompt")));
				rootServices.addView(vService);
			}
		}
		if (serviceCursor != null)
			serviceCursor.close();
		Cursor pinCursor = DatabaseConfig.dbManager
				.getPinDetailItems(transactionID);
		// The pin header is shown only when at least one pin row exists.
		if (pinCursor != null && pinCursor.getCount() > 0) {
			llPinDetails.setVisibility(View.VISIBLE);
			while (pinCursor.moveToNext()) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View vPins = vi.inflate(R.layout.row_table_pin, null);
				TextView tvTitle = (TextView) vPins.findViewById(R.id.tv_title);
				TextView tvPinBatch = (TextView) vPins.findViewById(R.id.tv_pinbatch);
				TextView tvPinNo = (TextView) vPins.findViewById(R.id.tv_pinno);
				TextView tvPinSerial = (TextView) vPins
						.findViewById(R.id.tv_pinserial);
				tvTitle.setText(pinCursor.getString(pinCursor.getColumnIndex("service_name")));
				tvPinBatch.setText(pinCursor.getString(pinCursor.getColumnIndex("pin_batch")));
				tvPinNo.setText(pinCursor.getString(pinCursor.getColumnIndex("pin_no")));
				tvPinSerial.setText(pinCursor.getString(pinCursor.getColumnIndex("pin_serial")));
				// For ID T100, service X and pin 1234 this builds "Transaction No: T100\nService
				// Name: X\nPin No: 1234".
				String message = "Transaction No: "+transactionID+"\nService Name: "+pinCursor.getString(pinCursor.getColumnIndex("service_name"))+"\nPin No: "+pinCursor.getString(pinCursor.getColumnIndex("pin_no"));
				pinMessage.add(message);
				rootPins.addView(vPins);
			}
		}
		if (pinCursor != null)
			pinCursor.close();
	}

	/**
	 * Shows a "Please wait" dialog, then builds the detail views once the empty background step
	 * completes.
	 */
	private class GetFieldsAsync extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;

		private Context context;

		public GetFieldsAsync(Context context) {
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

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			createViews();
			// The SMS button is made visible only when createViews found at least one pin row.
			if(pinMessage.size()>0){
				btnSMS.setVisibility(View.VISIBLE);
			}
			pDialog.dismiss();
		}
	}
}
