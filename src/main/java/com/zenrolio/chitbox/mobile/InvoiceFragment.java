/*
 * Parses a transaction XML string passed in the fragment arguments, stores its transaction,
 * services, fields, pins and QR details through DatabaseConfig.dbManager, then reads those rows
 * back to build the invoice on screen. GetFieldsAsync runs the parse in doInBackground and builds
 * the views in onPostExecute. That order means createViews always sees the transactionID and
 * pinMessage that getServiceFromURL set. Save and Share both capture rootInvoice as an image named
 * after the transaction ID, and the SMS button restarts HomeActivity as a fresh task.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.chitbox.mobile.activity.HomeActivity;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InvoiceFragment extends Fragment{

	private Button btnSave, btnEmail, btnSMS;
	private TextView tvTID;
	private LinearLayout rootServices, rootPins, rootInvoice, llPinDetails, llDMDetails, rootDMDetails;
	/**
	 * Set from the first transaction element during the background parse. It is then the key for
	 * every database query in createViews and for the screenshot file name.
	 */
	private String transactionID;
	/**
	 * Holds one text per pin that has a non-empty number, serial or batch. It is rebuilt on each
	 * parse, and its size decides whether the SMS button is shown in onPostExecute.
	 */
	private ArrayList<String> pinMessage = new ArrayList<String>();
	private RelativeLayout rl_root_invoice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_invoice, container, false);

		btnSave = (Button) rootView.findViewById(R.id.btn_save);
		btnEmail = (Button) rootView.findViewById(R.id.btn_share);
		btnSMS = (Button) rootView.findViewById(R.id.btn_sms);
		tvTID = (TextView) rootView.findViewById(R.id.tv_transno);
		rootServices = (LinearLayout) rootView.findViewById(R.id.ll_root_services);
		llPinDetails = (LinearLayout) rootView.findViewById(R.id.ll_tvpindetails);
		rootPins = (LinearLayout) rootView.findViewById(R.id.ll_root_pindetails);
		rootInvoice = (LinearLayout) rootView.findViewById(R.id.root_invoice);
		rl_root_invoice = (RelativeLayout) rootView.findViewById(R.id.rl_root_invoice);
		llDMDetails = (LinearLayout) rootView.findViewById(R.id.ll_tvdmdetails);
		rootDMDetails = (LinearLayout) rootView.findViewById(R.id.ll_root_dmdetails);

		// The custom font is applied once here, before createViews adds any service, pin or QR
		// rows under the invoice.
		Utilities.getInstance().applyFontCustom(getActivity(), rl_root_invoice, "LaoUI.ttf");

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The screenshot of rootInvoice is named transactionID plus "_invoice.jpg", so
				// saving twice for the same transaction uses the same name. A null return from
				// getScreenShot is treated as failure.
				File file = Utilities.getInstance().getScreenShot(rootInvoice, getActivity(), transactionID + "_invoice.jpg");
				if (file != null) {
					Toast.makeText(getActivity(), "Saved to " + file.getPath() , Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnSMS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				// NEW_TASK together with CLEAR_TASK clears the current task, so HomeActivity
				// becomes the root and Back cannot return to this invoice.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});

		btnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = Utilities.getInstance().getScreenShot(rootInvoice, getActivity(), transactionID + "_invoice.jpg");
				if (file != null) {
					// The image is shared as a file Uri in EXTRA_STREAM under an image MIME type,
					// and the chooser lets the user pick the sending app.
					Uri uri = Uri.fromFile(file);
					String emailBody = "ChitPay Invoice - " + transactionID;
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailBody);
					emailIntent.setType("image/*");
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(emailIntent, "Choose an app to share"));

				} else {
					Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The fragment must be created with an arguments Bundle holding the "xmlString" key,
		// because getArguments() is dereferenced directly.
		String xmlString = getArguments().getString("xmlString");
		System.out.println("show invoice :" + xmlString);

		// On API 11 and later, executeOnExecutor with the thread pool runs this task in parallel
		// rather than on the serial default executor. Older versions use plain execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetFieldsAsync(getActivity(), xmlString).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetFieldsAsync(getActivity(), xmlString).execute();
		}

		return rootView;
	}

	/**
	 * Keeps XML parsing and database inserts off the UI thread, and brings the view building back
	 * onto it. Results pass through the fragment's fields, not through the task's result type.
	 */
	private class GetFieldsAsync extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pDialog;
		private Context context;
		private String xmlString;

		public GetFieldsAsync(Context context, String xml){
			this.context = context;
			this.xmlString = xml;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Touches outside the dialog do not close it. The dialog stays up until createViews
			// has finished in onPostExecute.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Please wait...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			getServiceFromURL(xmlString);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// This runs on the UI thread after doInBackground, so transactionID and the database
			// rows are already in place.
			createViews();

			if (pinMessage.size() > 0) {
				btnSMS.setVisibility(View.VISIBLE);
			}

			pDialog.dismiss();
		}
	}

	/**
	 * Runs three queries keyed by transactionID, for services, QR details and pins, and adds one
	 * inflated row per record. Each query is skipped when the ID is empty, and each cursor is
	 * closed whether or not it had rows.
	 */
	private void createViews() {
		tvTID.setText(transactionID);

		Cursor serviceCursor = null;
		if (!TextUtils.isEmpty(transactionID)) {
			serviceCursor = DatabaseConfig.dbManager.getInvoiceServiceItems(transactionID);
		}

		if (serviceCursor!=null && serviceCursor.getCount()>0) {

			while (serviceCursor.moveToNext()) {

				String serviceStatus = serviceCursor.getString(serviceCursor.getColumnIndex("service_status"));

				// A "Failed" service shows only its stored error text, while a "Successful" one
				// shows its name, cost, status, prompt and fields. Any other status adds no row.
				if (serviceStatus.equals("Failed")) {
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View vError = vi.inflate(R.layout.row_error_invoice, null);
					TextView tvServicedesc = (TextView)vError.findViewById(R.id.tv_servicedesc);
					tvServicedesc.setText(serviceCursor.getString(serviceCursor.getColumnIndex("service_error")));

					rootServices.addView(vError);

				} else if (serviceStatus.equals("Successful")) {
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View vService = vi.inflate(R.layout.row_invoice_sevices, null);
					LinearLayout rootField = (LinearLayout)vService.findViewById(R.id.ll_root_fields);
					TextView tvServiceName = (TextView)vService.findViewById(R.id.tv_servicename);
					tvServiceName.setTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
					TextView tvServiceCost = (TextView)vService.findViewById(R.id.tv_servicecost);
					tvServiceCost.setTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
					TextView tvServiceStatus = (TextView)vService.findViewById(R.id.tv_servicestatus);
					tvServiceStatus.setTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
					TextView tvServicePrompt = (TextView) vService.findViewById(R.id.tv_prompt);

					tvServiceName.setText(serviceCursor.getString(serviceCursor.getColumnIndex("service_name")));

					// The fields are looked up by this service row's _id, not by the transaction
					// ID. So each service lists only its own fields.
					String columnService = serviceCursor.getString(serviceCursor.getColumnIndex("_id"));
					Cursor fieldCursor = DatabaseConfig.dbManager.getInvoiceFieldItems(columnService);

					if (fieldCursor!=null && fieldCursor.getCount()>0) {
						while (fieldCursor.moveToNext()) {
							LayoutInflater vi2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View vField = vi2.inflate(R.layout.row_invoice_fields, null);

							TextView tvField = (TextView)vField.findViewById(R.id.tv_fieldname);
							TextView tvValue = (TextView)vField.findViewById(R.id.tv_fieldvalue);

							tvField.setText(fieldCursor.getString(fieldCursor.getColumnIndex("field_name")));
							tvValue.setText(fieldCursor.getString(fieldCursor.getColumnIndex("field_value")));
							tvValue.setTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
							tvField.setTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));

							rootField.addView(vField);
						}
					}
					// The field cursor is closed outside the count check, so an empty cursor is
					// released too.
					if (fieldCursor!=null) {
						fieldCursor.close();
					}

					tvServiceCost.setText(serviceCursor.getString(serviceCursor.getColumnIndex("service_cost")));
					tvServiceStatus.setText(serviceCursor.getString(serviceCursor.getColumnIndex("service_status")));
					tvServicePrompt.setText(serviceCursor.getString(serviceCursor.getColumnIndex("service_prompt")));
					tvServicePrompt.setTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));

					rootServices.addView(vService);
				}
			} 
		}
		if (serviceCursor!=null) {
			serviceCursor.close();
		}

		Cursor dmCursor = null;
		if (!TextUtils.isEmpty(transactionID)) {
			dmCursor = DatabaseConfig.dbManager.getDMDetailItems(transactionID);
		}
		if (dmCursor!=null && dmCursor.getCount()>0) {
			// The QR details header becomes visible only when at least one QR row exists for the
			// transaction.
			llDMDetails.setVisibility(View.VISIBLE);
			while (dmCursor.moveToNext()) {
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View vPins = vi.inflate(R.layout.layout_dm_details, null);
				TextView tvPin = (TextView) vPins.findViewById(R.id.tv_pin_digital);
				TextView tvUsercode = (TextView) vPins.findViewById(R.id.tv_code_digital);
				ImageView qrImage = (ImageView) vPins.findViewById(R.id.iv_qr);

				String pin = dmCursor.getString(dmCursor.getColumnIndex("pin_no"));
				String code = dmCursor.getString(dmCursor.getColumnIndex("user_code"));

				tvPin.setText(pin);
				tvUsercode.setText(code);

				// The QR payload is the pin with all spaces removed, then one space, then the user
				// code. For example, pin "1234 5678" and code "AB9" give "12345678 AB9".
				String qrValues = pin.replaceAll(" ", "") + " " + code;
				Bitmap bitmap = Utilities.getInstance().generateQR(qrValues);

				// When generateQR returns null, the row keeps the ImageView's layout visibility
				// and no image is set.
				if (bitmap!=null) {
					qrImage.setImageBitmap(bitmap);
					qrImage.setVisibility(View.VISIBLE);
				}

				rootDMDetails.addView(vPins);
			}
		}
		if (dmCursor!=null) {
			dmCursor.close();
		}

		Cursor pinCursor = null;
		if (!TextUtils.isEmpty(transactionID)) {
			pinCursor = DatabaseConfig.dbManager.getPinDetailItems(transactionID);
		}
		if (pinCursor!=null && pinCursor.getCount()>0) {
			// The pin table header becomes visible only when the pin query returns rows.
			llPinDetails.setVisibility(View.VISIBLE);
			while (pinCursor.moveToNext()) {

				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View vPins = vi.inflate(R.layout.row_table_pin, null);
				TextView tvTitle = (TextView)vPins.findViewById(R.id.tv_title);
				TextView tvPinBatch = (TextView)vPins.findViewById(R.id.tv_pinbatch);
				TextView tvPinNo = (TextView)vPins.findViewById(R.id.tv_pinno);
				TextView tvPinSerial = (TextView)vPins.findViewById(R.id.tv_pinserial);

				tvTitle.setText(pinCursor.getString(pinCursor.getColumnIndex("service_name")));
				tvPinBatch.setText(pinCursor.getString(pinCursor.getColumnIndex("pin_batch")));
				tvPinNo.setText(pinCursor.getString(pinCursor.getColumnIndex("pin_no")));
				tvPinSerial.setText(pinCursor.getString(pinCursor.getColumnIndex("pin_serial")));
				rootPins.addView(vPins);
			}
		}
		if (pinCursor!=null) {
			pinCursor.close();
		}
	}

	/**
	 * Runs on the background thread and parses the given string, not a network response. Only the
	 * first transaction element supplies the ID. After the transaction row is created, it stores
	 * services with their fields, then pins, then QR details.
	 */
	public void getServiceFromURL(String xmlString) {

		XMLParser xmlParser = XMLParser.getInstance();
		Document doc = xmlParser.getDomElement(xmlString);

		NodeList trans = doc.getElementsByTagName("transaction");
		Element eleTrans = (Element) trans.item(0);
		transactionID = xmlParser.getValue(eleTrans, "transaction_id");
		System.out.println("Transaction ID: " + transactionID);

		// The value starts as "", so an empty transaction ID still passes the "-1" check below.
		// Only a "-1" returned from createTransaction stops all further parsing.
		String insertTransaction = "";
		if (!TextUtils.isEmpty(transactionID)) {
			insertTransaction = DatabaseConfig.dbManager.createTransaction(transactionID);
		}

		if (!insertTransaction.equals("-1")) {
			NodeList serviceNode = doc.getElementsByTagName("service");
			System.out.println("services: " + serviceNode.getLength());

			for (int i=0;i<serviceNode.getLength(); i++) {

				Element service = (Element) serviceNode.item(i);
				String serviceStatus = xmlParser.getValue(service, "trans_status");
				System.out.println("service status : " + serviceStatus);

				// A failed service is stored with "Failed" in the name column and its prompt text
				// in the error column. No fields are read for it.
				if (serviceStatus.equals("Failed")) {
					String serviceError = xmlParser.getValue(service, "prompt");
					System.out.println("service status : " + serviceError);

					if (!TextUtils.isEmpty(transactionID)) {
						DatabaseConfig.dbManager.createInvoiceService(transactionID, "", "Failed", "", serviceStatus, "", serviceError);
					}

				} else if (serviceStatus.equals("Successful")) {

					String serviceID = xmlParser.getValue(service, "id");
					System.out.println("service status : " + serviceID);

					String serviceName = xmlParser.getValue(service, "name");
					System.out.println("service name : " + serviceName);
					String serviceCost = xmlParser.getValue(service, "cost");
					System.out.println("service cost : " + serviceCost);
					String servicePrompt = xmlParser.getValue(service, "prompt");
					System.out.println("service prompt : " + servicePrompt);

					// The insert's return value, converted to a string, is stored on each field
					// row as uID. That ties the fields of this service to the service row.
					String uID = ""+DatabaseConfig.dbManager.createInvoiceService(transactionID, serviceID, serviceName, serviceCost, serviceStatus, servicePrompt, "");

					NodeList fieldNode = service.getElementsByTagName("fields");
					System.out.println("Fields: " + fieldNode.getLength());

					// Only the first fields element of a service is read; any further fields
					// elements are ignored.
					Element totalField = (Element) fieldNode.item(0);
					// A service without a fields element has no fields; fieldNode is then empty.
					NodeList fields = totalField != null ? totalField.getElementsByTagName("field") : fieldNode;
					System.out.println("Field: " + fields.getLength());

					for (int j=0;j<fields.getLength(); j++) {

						Element field = (Element) fields.item(j);
						String fieldName = xmlParser.getValue(field, "name");
						System.out.println("Field name : " + fieldName);
						String fieldValue = xmlParser.getValue(field, "value");
						System.out.println("Field value : " + fieldValue);

						if (!TextUtils.isEmpty(transactionID)) {
							DatabaseConfig.dbManager.createInvoiceField(transactionID, serviceID, fieldName, fieldValue, uID);
						}
					}
				}
			}

			// The list is cleared before refilling, so a repeated parse does not duplicate pin
			// messages.
			pinMessage.clear();

			if (!TextUtils.isEmpty(transactionID)) {

				NodeList pinDetails = doc.getElementsByTagName("pin_details");
				Element pinDetailsElement = (Element) pinDetails.item(0);
				// A purchase without pins may have no pin_details element; pinDetails is then empty.
				NodeList pinNode = pinDetailsElement != null ? pinDetailsElement.getElementsByTagName("pin") : pinDetails;

				System.out.println("pinLength : " + pinNode.getLength());

				for (int i=0; i<pinNode.getLength(); i++) {

					Element item = (Element) pinNode.item(i);

					String pinNo = xmlParser.getValue(item, "pin_no");
					String pinSerial = xmlParser.getValue(item, "pin_serial");
					String pinBatch = xmlParser.getValue(item, "pin_batch");
					String pinService = xmlParser.getValue(item, "service_name");

					// A message is added when any of number, serial or batch is non-empty. For
					// example, pin_no "" with pin_serial "S1" still adds a message, with an empty
					// "Pin No:" line.
					if (pinNo!=null || pinSerial!=null || pinBatch!=null) {
						if (pinNo.length()>0 || pinSerial.length()>0 || pinBatch.length()>0) {
							System.out.println("create pin item");
							System.out.println("pinNo: " + pinNo  + "pinSerial: " + pinSerial);

							String message = "Transaction No: " + transactionID + "\nService Name: " + pinService + "\nPin No: " + pinNo;
							pinMessage.add(message);
						}
					}

					// The pin row is stored whether or not a message was built for it.
					if (!TextUtils.isEmpty(transactionID)) {
						DatabaseConfig.dbManager.createPinDetails(transactionID, pinNo, pinBatch, pinSerial, pinService);
					}
				}
			}

			if (!TextUtils.isEmpty(transactionID)) {
				// The plain substring test matches "qr_code" anywhere in the raw text, including
				// inside values. In that case the tag lookup below may simply find no elements.
				if (xmlString.contains("qr_code")) {
					System.out.println("QR QR QR QR QR QR");
					NodeList dmDetails = doc.getElementsByTagName("qr_code");
					System.out.println("DMLength : " + dmDetails.getLength());

					for (int i=0; i<dmDetails.getLength(); i++) {

						Element dmDetailsElement = (Element) dmDetails.item(i);
						String pinNo = xmlParser.getValue(dmDetailsElement, "pin");
						String userCode = xmlParser.getValue(dmDetailsElement, "user_code");

						// A QR detail row is written only when the pin or the user code is
						// non-empty.
						if (pinNo!=null || userCode!=null) {
							if (pinNo.length()>0 || userCode.length()>0) {
								System.out.println("create DM item");
								System.out.println("pinNo: " + pinNo  + "userCode: " + userCode);

								DatabaseConfig.dbManager.createDMDetails(transactionID, pinNo, userCode);
							}
						}
					}
				}
			}
		}
	}
}
