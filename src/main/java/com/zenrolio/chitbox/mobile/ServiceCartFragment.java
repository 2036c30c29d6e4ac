/*
 * Shows the cart of service items stored in the local database and lets the user view an item's
 * stored fields or delete items. Once a six-character secure code is entered, it submits the whole
 * cart as one form-encoded POST. GetItems loads cart rows into serviceItems on a worker thread,
 * then binds them through ServiceItemAdapter, which holds that same list object. Proceed opens the
 * code dialog, which stores secureCode and starts BuyItems. BuyItems runs getResponse in the
 * background, which builds the form with getNameValuePair and leaves the raw XML in the response
 * field. onPostExecute parses that XML and either clears the cart tables and opens
 * InvoiceFragment, or shows the server's error text.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
 * Its AsyncCompleteListener callbacks show a progress dialog when a task starts, and on completion
 * either open the invoice or toast the description.
 */
public class ServiceCartFragment extends Fragment implements
		AsyncCompleteListener {
	private ListView lv_menu;
	private TextView tvTotal;
	private Button btnAddMore, btnProceed;
	private ProgressDialog pDialog;
	/**
	 * secureCode is filled by the confirm dialog and read by getNameValuePair. response holds the
	 * raw server reply written by getResponse and read afterwards. description takes the errors
	 * text of a FAILED reply.
	 */
	private String secureCode, response, description;
	/**
	 * Shared by reference with ServiceItemAdapter, so the list shown, the total and the submitted
	 * form all read the same entries.
	 */
	private ArrayList<ServiceItem> serviceItems = new ArrayList<ServiceItem>();
	private ServiceItemAdapter itemAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_service_cart,
				container, false);
		lv_menu = (ListView) rootView.findViewById(R.id.lv_menu);
		tvTotal = (TextView) rootView.findViewById(R.id.tv_total);
		btnAddMore = (Button) rootView.findViewById(R.id.btn_addmore);
		btnProceed = (Button) rootView.findViewById(R.id.btn_proceed);
		// getServices only appends, so without this clear a recreated view would list each cart
		// row twice.
		serviceItems.clear();
		// The adapter is set only in GetItems.onPostExecute, so the list stays empty until loading
		// finishes.
		new GetItems(getActivity()).execute();

		btnAddMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popmeBack();
			}
		});

		btnProceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty cart never opens the code dialog, so getNameValuePair is reached only
				// with at least one item.
				if (serviceItems.size() > 0) {
					showConfirmDialog(getActivity(),
							"Enter you six digit secure code to confirm");
				} else {
					Utilities.getInstance().showToastMessage(getActivity(),
							"No items in List");
				}

			}
		});

		/**
		 * Show the selected item's details
		 * */
		lv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes serviceItems directly, which matches the row because the adapter
				// shows that same list in the same order.
				showItemDetails(
						getActivity(),
						serviceItems.get(pos).getServiceName(),
						serviceItems.get(pos).getCost(),
						serviceItems.get(pos).getColumnID());

			}
		});

		return rootView;
	}

	private void showConfirmDialog(Context ctx, String msg) {

		final Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.dialog_payment_notification);
		final Button btn_accept = (Button) dialog.findViewById(R.id.btn_accept);
		final Button btn_reject = (Button) dialog.findViewById(R.id.btn_reject);
		final EditText et_pin = (EditText) dialog.findViewById(R.id.et_pin);
		final TextView tv_message = (TextView) dialog
				.findViewById(R.id.tv_message);

		dialog.setTitle("Confirm Transaction");
		dialog.setCanceledOnTouchOutside(false);
		btn_accept.setText("Confirm");
		btn_reject.setText("Cancel");
		tv_message.setText(msg);

		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				secureCode = et_pin.getText().toString();
				// Only the length is checked: any six characters pass, while five typed digits
				// keep the dialog open with an error on the field.
				if (secureCode.length() != 6) {
					et_pin.setError("Invalid pin");
				} else {
					dialog.dismiss();
					// The dialog is dismissed before the request starts, so its confirm button is
					// gone while BuyItems runs.
					callLocalAPI();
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

	private void callLocalAPI() {
		if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
			// From Honeycomb on, plain execute() runs tasks one at a time on a shared serial
			// executor. THREAD_POOL_EXECUTOR lets the purchase start without waiting behind other
			// queued tasks.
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
	 * With two or more items, each entry is suffixed with its index. For two items the order is
	 * terminal_id, retailer_id, password, multiple=true, service_id_0, amount_0, the field_<id>_0
	 * pairs, service_id_1, amount_1, the field_<id>_1 pairs, code, total=2, path=5. A single item
	 * uses unsuffixed service_id, amount, field_<id> and code, with no multiple, total or path. An
	 * empty cart yields only the first three pairs.
	 */
	private List<NameValuePair> getNameValuePair() {
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		// Missing settings fall back to empty strings, so the form is still built and sent with
		// blank values.
		String retailerID = sharedPreferences.getString(
				"chitbox_retailerid", "");
		String accountID = sharedPreferences.getString("chitbox_accountid",
				"");
		String terminalID = sharedPreferences.getString(
				"chitbox_terminalid", "");
		String userID = sharedPreferences.getString("chitbox_userid", "");
		String password = sharedPreferences.getString("chitbox_password", "");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("terminal_id", terminalID));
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

				// Extra fields are looked up by the item's local column ID, not its service ID.
				// The cursor is closed whether or not it had rows.
				Cursor fieldItems = DatabaseConfig.dbManager
						.getFieldforService(serviceItems.get(i).getColumnID());
				if (fieldItems != null && fieldItems.getCount() > 0) {
					System.out.println("inside fields");
					while (fieldItems.moveToNext()) {
						String fieldID = fieldItems.getString(fieldItems
								.getColumnIndex("field_id"));
						String fieldValue = fieldItems.getString(fieldItems
								.getColumnIndex("field_value"));
						nameValuePairs.add(new BasicNameValuePair("field_"
								+ fieldID + "_" + i, fieldValue));
						System.out.println("field_" + fieldID + "_" + i
								+ " : " + fieldValue);
					}
				}
				if (fieldItems != null)
					fieldItems.close();
			}
			nameValuePairs.add(new BasicNameValuePair("code", secureCode));
			// total is the item count, not the money sum: three items send total=3.
			nameValuePairs.add(new BasicNameValuePair("total", ""+serviceItems.size()));
			nameValuePairs.add(new BasicNameValuePair("path", "5"));
			System.out.println("total : "+ serviceItems.size());
		} else if (serviceItems.size() == 1) {
			System.out.println("Only one");
			nameValuePairs.add(new BasicNameValuePair("service_id",
					serviceItems.get(0).getServiceId()));
			System.out.println("service_id : "
					+ serviceItems.get(0).getServiceId());
			nameValuePairs.add(new BasicNameValuePair("amount", serviceItems
					.get(0).getCost()));

			Cursor fieldItems = DatabaseConfig.dbManager
					.getFieldforService(serviceItems.get(0).getColumnID());
			if (fieldItems != null && fieldItems.getCount() > 0) {
				while (fieldItems.moveToNext()) {
					String fieldID = fieldItems.getString(fieldItems
							.getColumnIndex("field_id"));
					String fieldValue = fieldItems.getString(fieldItems
							.getColumnIndex("field_value"));
					nameValuePairs.add(new BasicNameValuePair("field_" + fieldID,
							fieldValue));
					System.out.println("field_" + fieldID + " :" + fieldValue);
				}
			}
			if (fieldItems != null)
				fieldItems.close();
			nameValuePairs.add(new BasicNameValuePair("code", secureCode));
		}
		
			System.out.println("size of namevalue pair:"+nameValuePairs.size());
		 return nameValuePairs;

	}

	/**
	 * Runs on the BuyItems worker thread. Terminal ID and password are sent both as request
	 * headers and inside the form body.
	 */
	private void getResponse() {
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		String terminalID = sharedPreferences.getString(
				"chitbox_terminalid", "");
		String password = sharedPreferences.getString("chitbox_password", "");

		String xmlString = null;

		HttpClient httpclient = createHttpClient();

		HttpPost httppost = new HttpPost(
				XMLParser.serverUrl("https://payments.example/pos/index.php/api/transaction3"));

		httppost.setHeader("X_ASCCPE_USERNAME", terminalID);
		httppost.setHeader("X_ASCCPE_PASSWORD", password);

		try {
			List<NameValuePair> nameValuePairs = getNameValuePair();
			System.out.println("size of namevalue pair post :"+nameValuePairs.size());
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Inside the try, response is a local HttpResponse that hides the field; only the
			// assignment after the try writes the field.
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();
			xmlString = EntityUtils.toString(r_entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Shutting the connection manager down after each request releases its connections.
		// createHttpClient builds a new client for every call.
		httpclient.getConnectionManager().shutdown();

		System.out.println("Response trans: " + xmlString);
		response = xmlString;
	}

	/**
	 * Builds an HTTP/1.1 client that uses the default content charset and Expect: 100-continue. It
	 * registers plain sockets on port 80 and the platform SSL socket factory on 443, behind a
	 * thread-safe pooled connection manager.
	 */
	private HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params,
				HTTP.DEFAULT_CONTENT_CHARSET);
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
	 * Appends one ServiceItem per cart row, copying _id as the column ID, plus service_id,
	 * service_name and service_amount. It never clears the list, so callers must; it runs on the
	 * GetItems worker thread.
	 */
	private void getServices() {
		Cursor serviceItem = DatabaseConfig.dbManager.getCartServiceItems();
		if (serviceItem != null && serviceItem.getCount() > 0) {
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
		if (serviceItem != null)
			serviceItem.close();
	}

	/**
	 * Sums the costs as doubles and shows the result prefixed with N: costs 100 and 50.5 give
	 * N150.5, and an empty cart gives N0.0. A cost that is not a number makes parseDouble throw
	 * NumberFormatException.
	 */
	private void updateTotal() {
		double total = 0.00;
		for (int i = 0; i < serviceItems.size(); i++) {
			total += Double.parseDouble(serviceItems.get(i).getCost());
		}
		tvTotal.setText("N" + total);
	}

	/**
	 * Shows one item's amount, plus one inflated name/value row for each field row stored under
	 * its column ID, each added to the dialog's root layout.
	 */
	private void showItemDetails(Context context, String service,
			String amount, String id) {

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_showitemdetails);
		final LinearLayout rootFields = (LinearLayout) dialog
				.findViewById(R.id.ll_root_dialog);
		final TextView tvAmount = (TextView) dialog
				.findViewById(R.id.tv_amount);
		final Button btnOkay = (Button) dialog.findViewById(R.id.btn_okay);

		tvAmount.setText(amount);
		dialog.setTitle(service);
		btnOkay.setText("Okay");

		Cursor fieldCursor = DatabaseConfig.dbManager.getFieldforService(id);
		if (fieldCursor != null && fieldCursor.getCount() > 0) {
			while (fieldCursor.moveToNext()) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View vField = inflater.inflate(R.layout.row_invoice_fields,
						null);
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
		if (fieldCursor != null)
			fieldCursor.close();

		btnOkay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Creates a fresh progress dialog each time and replaces the field, so the success and failure
	 * callbacks dismiss whichever dialog was created last.
	 */
	@Override
	public void onTaskStarted() {
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage("Please wait...");
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();

	}

	/**
	 * Clears cart fields and services, then replaces the container with InvoiceFragment. It passes
	 * the stored response field, not result, under the xmlString key.
	 */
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
	 * Binds rows from the list it is given. The fragment passes serviceItems itself, so removing
	 * from serviceItems is the removal this adapter sees before notifyDataSetChanged.
	 */
	public class ServiceItemAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<ServiceItem> sItems;

		public ServiceItemAdapter(Context context,
				ArrayList<ServiceItem> hItems) {
			this.context = context;
			sItems = hItems;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses a recycled row when one is offered and inflates row_service_item only when
			// none exists. Every bind resets text, typeface and delete handler, so a recycled row
			// shows the current item.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.row_service_item, null);
			}

			final int pos = position;

			final TextView tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			final TextView tvAmount = (TextView) convertView
					.findViewById(R.id.tv_amount);
			final ImageView ivDelete = (ImageView) convertView
					.findViewById(R.id.iv_delete);

			tvName.setText(sItems.get(position).getServiceName());
			tvAmount.setText("N" + sItems.get(position).getCost());

			// The font is loaded from the assets on each bind.
			Typeface typePrimary = Typeface.createFromAsset(context.getAssets(), "LaoUI.ttf");
			tvAmount.setTypeface(typePrimary);
			tvName.setTypeface(typePrimary);
			
			
			// pos is captured per bind, so the handler removes the item this row currently shows.
			ivDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					System.out.println("Position:- " + pos);
					String columnID = sItems.get(pos).getColumnID();
					// A row without a column ID cannot be matched in the database, so tapping
					// delete does nothing for it.
					if (!TextUtils.isEmpty(columnID)) {
						// Fields go before the service row for the same column ID. Then the
						// in-memory list, the list view and the total are updated in that order.
						DatabaseConfig.dbManager.deleteCartField(columnID);
						DatabaseConfig.dbManager.deleteCartService(columnID);
						serviceItems.remove(pos);
						notifyDataSetChanged();
						updateTotal();
					}

				}
			});

			return convertView;
		}
	}

	/**
	 * Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, returning to
	 * the screen below all stacked fragments.
	 */
	private void popmeBack() {

		getFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Loads the cart under its own progress dialog; its pDialog field is separate from the
	 * fragment's.
	 */
	private class GetItems extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pDialog;
		private Context context;

		public GetItems(Context context) {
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
			// The total is shown even for an empty cart. The adapter is attached only when rows
			// exist; otherwise a toast reports that there are no items.
			updateTotal();
			if (serviceItems.size() > 0) {
				itemAdapter = new ServiceItemAdapter(context, serviceItems);
				lv_menu.setAdapter(itemAdapter);
			} else {
				Utilities.getInstance().showToastMessage(
						getActivity(), "No items!");
			}
			pDialog.dismiss();
		}
	}

	/**
	 * Posts the purchase under a progress dialog that touching outside it cannot dismiss.
	 */
	class BuyItems extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pDialog;
		private Context context;

		public BuyItems(Context context) {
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

			// A null or empty response covers every failed network call in getResponse.
			if (response != null && response.length() > 0) {
				System.out.println("Result postexecute :" + response);
				XMLParser xmlParser = XMLParser.getInstance();
				Document doc = xmlParser.getDomElement(response); // getting DOM
																	// element

				NodeList node = doc.getElementsByTagName("response");
				// Only the first response element is read, and its status text, compared ignoring
				// case, decides the outcome.
				Element ele = (Element) node.item(0);

				String response_status = xmlParser.getValue(ele, "status");
				if (response_status.equalsIgnoreCase("SUCCESSFUL")) {
					System.out.println("Response after Transaction:- "
							+ result);
					// The local cart tables are emptied before the invoice replaces this fragment,
					// so the cart is empty when this screen is next opened.
					DatabaseConfig.dbManager.deleteAllCartField();
					DatabaseConfig.dbManager.deleteCartServices();

					FragmentManager fragmentManager = getFragmentManager();
					InvoiceFragment fragment = new InvoiceFragment();
					Bundle args = new Bundle();
					args.putString("xmlString", response);
					fragment.setArguments(args);
					fragmentManager.beginTransaction()
							.replace(R.id.container, fragment).commit();

				} else if (response_status.equalsIgnoreCase("FAILED")) {
					// The errors text is kept in description and shown. Any status other than
					// SUCCESSFUL or FAILED neither clears the cart nor shows a message.
					description = xmlParser.getValue(ele, "errors");
					Toast.makeText(getActivity(), description,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "Something went wrong!",
						Toast.LENGTH_SHORT).show();
			}
			// Reached on every path, including unknown statuses and empty replies.
			pDialog.dismiss();
		}
	}

}
