/*
 * Shows the service cart saved in the local database, lets the user view or delete items, and
 * sends the whole cart as one payment POST once a six-digit code is entered. onCreateView starts
 * GetItems, which fills serviceItems from the cart tables on a worker thread and then, on the UI
 * thread, sums the total and binds ServiceItemAdapter. Proceed opens the code dialog, which stores
 * secureCode and starts BuyItems through callLocalAPI. BuyItems has getResponse post the fields
 * built by getNameValuePair and keep the reply in the response field, then parses it in
 * onPostExecute. On success it clears the cart tables and shows InvoiceFragment. serviceItems is
 * shared by the adapter, the row clicks, the total and the request body, so any delete must change
 * the database and the list together.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.InvoiceFragment;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.activity.HomeActivity;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.model.ServiceItem;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The AsyncCompleteListener callbacks at the end use the fragment-level pDialog and response
 * fields, not the ones inside the inner tasks.
 */
public class ServiceCartFragment_v1 extends Fragment implements
		AsyncCompleteListener {
	/**
	 * The adapter holds this same list object, so removing an entry here and calling
	 * notifyDataSetChanged updates the ListView.
	 */
	private ArrayList<ServiceItem> serviceItems = new ArrayList<ServiceItem>();
	private ListView lv_menu;
	private TextView tvTotal;
	private Button btnAddMore, btnProceed;
	private ServiceItemAdapter itemAdapter;
	/**
	 * Used only by the listener callbacks; GetItems and BuyItems each show their own dialog.
	 */
	private ProgressDialog pDialog;
	/**
	 * Raw reply text written by getResponse on the worker thread and read in
	 * BuyItems.onPostExecute; it stays null when the request threw.
	 */
	private String response;
	/**
	 * Set by the confirm dialog before BuyItems starts; getNameValuePair sends it as the "code"
	 * field.
	 */
	private String secureCode;
	private String description;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_service_cart,
				container, false);

		lv_menu = (ListView) rootView.findViewById(R.id.lv_menu);
		tvTotal = (TextView) rootView.findViewById(R.id.tv_total);
		btnAddMore = (Button) rootView.findViewById(R.id.btn_addmore);
		btnProceed = (Button) rootView.findViewById(R.id.btn_proceed);
		// getServices only appends rows, so the list must be emptied here or recreating the view
		// would show every item twice.
		serviceItems.clear();

		// The ListView has no adapter until GetItems.onPostExecute runs.
		new GetItems(getActivity()).execute();

		btnAddMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// CLEAR_TASK together with NEW_TASK starts HomeActivity in a fresh task and
				// finishes the current activities. Cart rows stay in the database, so they load
				// again when the cart is next opened.
				Intent intent = new Intent(getActivity(),HomeActivity.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
			}
		});

		btnProceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Guarding here means getNameValuePair is only reached with at least one item.
				if (serviceItems.size() > 0) {
					showConfirmDialog(getActivity(),"Enter you six digit secure code to confirm");
				} else {
					Utilities.getInstance().showToastMessage(getActivity(),
							"No items in List");
				}

			}

		});

		lv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes serviceItems directly, which matches the rows because the
				// adapter shares that list.
				showItemDetails(getActivity(), serviceItems.get(position)
						.getServiceName(), serviceItems.get(position).getCost(),
						serviceItems.get(position).getColumnID());

			}
		});

		return rootView;
	}

	private void showConfirmDialog(Context ctx,String msg) {
		
		final Dialog dialog = new Dialog(ctx);
		/*
		 * INFLATING NEW LAYOUT FOR THE DIALOG BOX
		 */
		dialog.setContentView(R.layout.dialog_payment_notification);
		/*
		 * INITIALIZING THE VIEWS ,BUTTON ETC..
		 */
		
		Button btn_accept = (Button) dialog.findViewById(R.id.btn_accept);
		Button btn_reject = (Button) dialog.findViewById(R.id.btn_reject);
		final EditText et_pin=(EditText) dialog.findViewById(R.id.et_pin);			
		TextView tv_message=(TextView) dialog.findViewById(R.id.tv_message);

		/*
		 * CONFIGURING THE DIALOGUE BOX
		 */
		dialog.setTitle("Confirm Transaction");
		dialog.setCanceledOnTouchOutside(false);
		btn_accept.setText("Confirm");
		btn_reject.setText("Cancel");
		
		tv_message.setText(msg);

		/*
		 * SETTING LISTENER TO THE BUTTON
		 */
		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				secureCode=et_pin.getText().toString();
				// Only the length is checked here; the text goes to the server unchanged as the
				// code field.
				if (secureCode.length() != 6) {
					et_pin.setError("Invalid pin");
				} else {
					// Dismissed before the request starts so the code dialog is not left open
					// behind the progress dialog.
					dialog.dismiss();
					callLocalAPI();

				}
				

			}
		});

		btn_reject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				dialog.dismiss();

			}
		});

		dialog.show();
	}

	private void callLocalAPI() {

		if (Utilities.getInstance().isConnectingToInternet(getActivity())) {

			// From Honeycomb on, execute() runs tasks on one serial thread, so the thread pool
			// executor is chosen to keep the purchase from waiting behind other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new BuyItems(getActivity()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new BuyItems(getActivity()).execute();
			}
		} else {
			Toast.makeText(getActivity(), "No internet connection",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Builds the form body. Credentials come from the SETTINGS preferences and are empty strings
	 * if missing. With several items every per-item key gets the index as a suffix, and multiple,
	 * total and path are added. With one item the keys have no suffix. Example: items A (field 7)
	 * and B give terminal_id, retailer_id, password, multiple=true, service_id_0, amount_0,
	 * field_7_0, service_id_1, amount_1, code, total=2, path=5. An empty cart yields only the
	 * three credential pairs.
	 */
	private List<NameValuePair> getNameValuePair() {

		SharedPreferences userDetails = getActivity().getSharedPreferences(
				"SETTINGS", Context.MODE_PRIVATE);
		String retailerID = userDetails.getString("chitbox_retailerid", "");
		String terminalID = userDetails.getString("chitbox_terminalid", "");
		String password = userDetails.getString("chitbox_password", "");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs
				.add(new BasicNameValuePair("terminal_id", terminalID));
		nameValuePairs.add(new BasicNameValuePair("retailer_id", retailerID));
		nameValuePairs.add(new BasicNameValuePair("password", password));

		if (serviceItems.size() > 1) {
			System.out.println("More than one");
			nameValuePairs.add(new BasicNameValuePair("multiple", "true"));

			for (int i = 0; i < serviceItems.size(); i++) {

				nameValuePairs.add(new BasicNameValuePair("service_id_" + i,
						serviceItems.get(i).getServiceId()));
				System.out.println("service_id_" + i + " : "
						+ serviceItems.get(i).getServiceId());
				nameValuePairs.add(new BasicNameValuePair("amount_" + i,
						serviceItems.get(i).getCost()));
				System.out.println("amount_" + i + " : "
						+ serviceItems.get(i).getCost());

				// Fields are looked up by the item's local row id (columnID), not by its service
				// id.
				Cursor fieldItems = DatabaseConfig.dbManager
						.getFieldforService(serviceItems.get(i).getColumnID());
				if (fieldItems != null) {
					if (fieldItems.getCount() > 0) {
						// code to retrieve all fields pertaining to a service
						System.out.println("inside fields");
						while (fieldItems.moveToNext()) {
							String fieldID = fieldItems
									.getString(fieldItems
											.getColumnIndex("field_id"));
							String fieldValue = fieldItems
									.getString(fieldItems
											.getColumnIndex("field_value"));
							nameValuePairs.add(new BasicNameValuePair("field_"
									+ fieldID + "_" + i, fieldValue));
							System.out.println("field_" + fieldID + "_" + i
									+ " : " + fieldValue);
						}
					}

					// Closed whenever a cursor was returned, including an empty one.
					fieldItems.close();
				}

			}
			nameValuePairs.add(new BasicNameValuePair("code", secureCode));
			// total is the number of items, not the sum of their amounts.
			nameValuePairs.add(new BasicNameValuePair("total", ""
					+ serviceItems.size()));
			nameValuePairs.add(new BasicNameValuePair("path", "5"));
			System.out.println("total : " + serviceItems.size());
		} else if (serviceItems.size() == 1) {
			System.out.println("Only one");

			nameValuePairs.add(new BasicNameValuePair("service_id",
					serviceItems.get(0).getServiceId()));
			System.out.println("service_id : "
					+ serviceItems.get(0).getServiceId());
			nameValuePairs.add(new BasicNameValuePair("amount",
					serviceItems.get(0).getCost()));

			Cursor fieldItems = DatabaseConfig.dbManager
					.getFieldforService(serviceItems.get(0).getColumnID());
			if (fieldItems != null) {
				if (fieldItems.getCount() > 0) {
					// code to retrieve all fields pertaining to a service

					while (fieldItems.moveToNext()) {
						String fieldID = fieldItems
								.getString(fieldItems
										.getColumnIndex("field_id"));
						String fieldValue = fieldItems
								.getString(fieldItems
										.getColumnIndex("field_value"));
						nameValuePairs.add(new BasicNameValuePair("field_"
								+ fieldID, fieldValue));
						System.out.println("field_" + fieldID + " :"
								+ fieldValue);
					}
				}

				fieldItems.close();
			}
			// The single-item form sends no multiple, total or path fields.
			nameValuePairs.add(new BasicNameValuePair("code", secureCode));
		}

		System.out.println("size of namevalue pair:" + nameValuePairs.size());

		return nameValuePairs;

	}

	/**
	 * Runs on BuyItems' worker thread. Terminal id and password are sent both as headers and again
	 * in the body. Every exception is only printed, which leaves xmlString null, so BuyItems shows
	 * its generic error toast.
	 */
	private void getResponse() {

		SharedPreferences userDetails = getActivity().getSharedPreferences(
				"SETTINGS", Context.MODE_PRIVATE);
		String terminalID = userDetails.getString("chitbox_terminalid", "");
		String password = userDetails.getString("chitbox_password", "");
		String xmlString = null;
		HttpClient httpclient = createHttpClient();
		HttpPost httppost = new HttpPost(
				XMLParser.serverUrl("https://payments.example/pos/index.php/api/transaction3"));

		Log.i("T_ID", terminalID);
		httppost.setHeader("X_ASCCPE_USERNAME", terminalID);
		httppost.setHeader("X_ASCCPE_PASSWORD", password);
		try {
			List<NameValuePair> valuePairs = getNameValuePair();
			System.out.println("size of namevalue pair post :"
					+ valuePairs.size());
			// The form pairs are encoded here; anything in getNameValuePair that throws would
			// surface outside these catches.
			httppost.setEntity(new UrlEncodedFormEntity(valuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();
			xmlString = EntityUtils.toString(r_entity);

		}

		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after the catches as well, so the client made for this one call always releases its
		// connections; the body has already been read into a string by then.
		httpclient.getConnectionManager().shutdown();
		System.out.println("Response trans: " + xmlString);
		this.response = xmlString;

	}

	/**
	 * Builds a new client for each request: HTTP/1.1, ISO-8859-1 content charset, expect-continue
	 * on, plain sockets on port 80 and the default SSL socket factory on port 443, with a
	 * thread-safe connection manager.
	 */
	private HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
		HttpProtocolParams.setUseExpectContinue(params, true);
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);
		return new DefaultHttpClient(conMgr, params);
	}

	/**
	 * Returns false at the first service whose trans_status is "Failed" and true at the first that
	 * is "Successful". Later services are not examined. Example: statuses Pending, Successful,
	 * Failed return true. If there are no service elements, or none has either status, it also
	 * returns true. The transaction id is read only to be printed.
	 */
	public boolean getServiceFromURL(String xmlString) {
		XMLParser xmlParser = XMLParser.getInstance();
		Document doc = xmlParser.getDomElement(xmlString);

		// getting transaction details
		Element eleTrans = (Element) doc.getElementsByTagName("transaction")
				.item(0);
		String transactionID = xmlParser.getValue(eleTrans, "transaction_id");
		System.out.println("Transaction ID: " + transactionID);

		// getting all services
		NodeList serviceNode = doc.getElementsByTagName("service");
		System.out.println("services: " + serviceNode.getLength());
		for (int i = 0; i < serviceNode.getLength(); i++) {
			Element service = (Element) serviceNode.item(i);

			String serviceStatus = xmlParser.getValue(service, "trans_status");
			System.out.println("service status : " + serviceStatus);

			// equals is case-sensitive here, unlike the equalsIgnoreCase checks in BuyItems.
			if (serviceStatus.equals("Failed")) {
				String serviceError = xmlParser.getValue(service, "prompt");
				System.out.println("service status : " + serviceError);
				return false;
			}

			if (serviceStatus.equals("Successful")) {
				return true;
			}

		}
		return true;

	}

	/**
	 * Called from GetItems on a worker thread and appends to serviceItems before any adapter is
	 * bound. Each row's _id is kept as columnID, which later drives field lookups and deletes.
	 */
	private void getServices() {

		Cursor serviceItem = DatabaseConfig.dbManager.getCartServiceItems();

		if (serviceItem != null) {
			if (serviceItem.getCount() > 0) {

				while (serviceItem.moveToNext()) {
					ServiceItem sItem = new ServiceItem();
					sItem.setColumnID(serviceItem.getString(serviceItem
							.getColumnIndex("_id")));
					sItem.setServiceId(serviceItem.getString(serviceItem
							.getColumnIndex("service_id")));
					sItem.setServiceName(serviceItem.getString(serviceItem
							.getColumnIndex("service_name")));
					sItem.setCost(serviceItem.getString(serviceItem
							.getColumnIndex("service_amount")));

					serviceItems.add(sItem);
				}

			}
			serviceItem.close();
		}
	}

	/**
	 * Shows the summed cost of all cart items in the total textview.
	 */
	private void updateTotal() {

		// Costs are stored as strings and parsed as doubles, so a non-numeric cost throws
		// NumberFormatException. Example: "100" and "250.5" show "N350.5", and whole sums keep a
		// trailing ".0", e.g. "N350.0". An empty list shows "N0.0".
		double total = 0;
		for (int i = 0; i < serviceItems.size(); i++) {
			total += Double.parseDouble(serviceItems.get(i).getCost());
		}
		tvTotal.setText("N" + total);
	}

	/**
	 * Each call builds a new dialog, so field rows from an earlier item never carry over. The id
	 * is the local row id used as the key for the cart field rows.
	 */
	private void showItemDetails(Context ctx, String service, String amt,
			final String id) {

		final Dialog dialog = new Dialog(ctx);
		/*
		 * INFLATING NEW LAYOUT FOR THE DIALOG BOX
		 */
		dialog.setContentView(R.layout.dialog_showitemdetails);
		/*
		 * INITIALIZING THE VIEWS ,BUTTON ETC..
		 */
		LinearLayout rootFields = (LinearLayout) dialog
				.findViewById(R.id.ll_root_dialog);
		TextView tvAmount = (TextView) dialog.findViewById(R.id.tv_amount);
		Button btnOkay = (Button) dialog.findViewById(R.id.btn_okay);

		tvAmount.setText(amt);

		/*
		 * CONFIGURING THE DIALOGUE BOX
		 */
		dialog.setTitle(service);
		btnOkay.setText("Okay");

		// code to retrieve all fields pertaining to a service
		Cursor fieldCursor = DatabaseConfig.dbManager.getFieldforService(id);
		if (fieldCursor != null) {
			if (fieldCursor.getCount() > 0) {

				while (fieldCursor.moveToNext()) {

					LayoutInflater vi = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated with no parent and then added to the dialog's root layout, one row
					// per stored field.
					View vField = vi
							.inflate(R.layout.row_invoice_fields, null);
					TextView tvField = (TextView) vField
							.findViewById(R.id.tv_fieldname);
					TextView tvValue = (TextView) vField
							.findViewById(R.id.tv_fieldvalue);

					tvField.setText(fieldCursor.getString(fieldCursor
							.getColumnIndex("field_name")));
					tvValue.setText(fieldCursor.getString(fieldCursor
							.getColumnIndex("field_value")));

					rootFields.addView(vField);

				}
			}
			fieldCursor.close();
		}

		btnOkay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				dialog.dismiss();
			}

		});

		dialog.show();

	}

	/**
	 * Shows a progress dialog on the UI thread, loads the cart rows on the worker thread, then
	 * updates the total and binds the list. The context is the activity given at construction.
	 */
	private class GetItems extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		private Context context;

		public GetItems(Context context) {
			super();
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

			getServices();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateTotal();
			// With an empty cart no adapter is set, and the total still shows "N0.0".
			if (serviceItems.size() > 0) {
				itemAdapter = new ServiceItemAdapter(context, serviceItems);
				lv_menu.setAdapter(itemAdapter);
			} else {
				Utilities.getInstance().showToastMessage(getActivity(),
						"No items!");
			}

			pDialog.dismiss();
		}

	}

	/**
	 * sItems is the fragment's serviceItems object, so the serviceItems.remove call below also
	 * shrinks this adapter's data.
	 */
	public class ServiceItemAdapter extends BaseAdapter {
		private ArrayList<ServiceItem> sItems;
		private Context context;

		public ServiceItemAdapter(Context context, ArrayList<ServiceItem> hItems) {
			super();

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
			// The row id is just the position; the ListView click handler uses the position as
			// well.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Recycled rows are reused, but the views are looked up and the delete listener is set
			// again on every bind so pos always matches the row shown.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_service_item, null);

			}
			final int pos = position;
			TextView tvName = (TextView) v.findViewById(R.id.tv_name);
			TextView tvAmount = (TextView) v.findViewById(R.id.tv_amount);
			ImageView ivDelete = (ImageView) v.findViewById(R.id.iv_delete);

			tvName.setText(sItems.get(position).getServiceName());
			tvAmount.setText("N" + sItems.get(position).getCost());
			// A Typeface is loaded from the assets on every bind of both text views.
			tvAmount.setTypeface(Typeface.createFromAsset(context.getAssets(),
					"LaoUI.ttf"));
			tvName.setTypeface(Typeface.createFromAsset(context.getAssets(),
					"LaoUI.ttf"));

			ivDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					System.out.println("Position:- " + pos);
					String columnID = sItems.get(pos).getColumnID();
					// Rows without a local id are left alone. Otherwise the field rows are deleted
					// before the service row, then the list, the ListView and the total are
					// updated to match.
					if (!TextUtils.isEmpty(columnID)) {
						DatabaseConfig.dbManager.deleteCartField(columnID);
						DatabaseConfig.dbManager.deleteCartService(columnID);

						// Removes by the index captured at bind time. notifyDataSetChanged rebinds
						// the visible rows, so the captured positions are refreshed after each
						// delete.
						serviceItems.remove(pos);
						notifyDataSetChanged();
						

						updateTotal();
					}

				}
			});

			return v;
		}

	}

	/**
	 * Runs the purchase: a progress dialog on the UI thread, getResponse on the worker thread, and
	 * parsing of the reply in onPostExecute.
	 */
	class BuyItems extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		private Context context;

		public BuyItems(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Please wait, your transaction is being processed. Do not cancel or use the back button to avoid multiple transaction.");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			getResponse();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A null or empty reply, including one left null by an exception in getResponse, only
			// shows the generic toast.
			if (response != null && response.length() > 0) {
				System.out.println("Result postexecute :" + response);

				XMLParser xmlParser = XMLParser.getInstance();

				Document doc = xmlParser.getDomElement(response);
				NodeList node = doc.getElementsByTagName("response");
				Element ele = (Element) node.item(0);
				String response_status = xmlParser.getValue(ele, "status");
				// The status is compared ignoring case. On success both cart tables are cleared
				// and InvoiceFragment replaces container_field, receiving the raw XML under
				// "xmlString". Any status other than SUCCESSFUL or FAILED does nothing except
				// dismiss the progress dialog, and the cart is kept.
				if (response_status.equalsIgnoreCase("SUCCESSFUL")) {

					System.out.println("Response after Transaction:- " + result);
					DatabaseConfig.dbManager.deleteAllCartField();
					DatabaseConfig.dbManager.deleteCartServices();

					FragmentManager fragmentManager = getFragmentManager();
					InvoiceFragment fragment = new InvoiceFragment();
					Bundle args = new Bundle();
					args.putString("xmlString", response);
					fragment.setArguments(args);
					fragmentManager.beginTransaction()
							.replace(R.id.container_field, fragment).commit();
				} else if (response_status.equalsIgnoreCase("FAILED")) {

					// The server's prompt text is stored in the description field and shown as the
					// toast.
					description = xmlParser.getValue(ele, "prompt");

					Toast.makeText(getActivity(), description,
							Toast.LENGTH_SHORT).show();

				}
			} else {
				Toast.makeText(getActivity(), "Something went wrong!",
						Toast.LENGTH_SHORT).show();
			}

			// Reached on every branch, so the progress dialog always closes once the reply is
			// handled.
			pDialog.dismiss();
		}

	}

	/**
	 * Creates the fragment-level dialog that onTaskSuccess and onTaskFailure later dismiss, so it
	 * has to run before either of them.
	 */
	@Override
	public void onTaskStarted() {
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage("Please wait...");
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	@Override
	public void onTaskSuccess(String response_code, String result) {
		System.out.println("Response after Transaction:- " + result);
		DatabaseConfig.dbManager.deleteAllCartField();
		DatabaseConfig.dbManager.deleteCartServices();

		FragmentManager fragmentManager = getFragmentManager();
		InvoiceFragment fragment = new InvoiceFragment();
		Bundle args = new Bundle();
		args.putString("xmlString", response);
		fragment.setArguments(args);
		fragmentManager.beginTransaction()
				.replace(R.id.container, fragment).commit();
		
		pDialog.dismiss();
		
	}

	@Override
	public void onTaskFailure(String response_code, String description) {
		
		Utilities.getInstance()
		.showToastMessage(getActivity(), description);
pDialog.dismiss();
		
	}

	/**
	 * Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on this fragment manager's back
	 * stack.
	 */
	private void popmeBack(){
		
		getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
