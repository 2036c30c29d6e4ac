/*
 * Lists the IDs of a terminal's transactions for one chosen day and opens a details screen for a
 * tapped ID. Picking a date stores it as yyyy-MM-dd in mDate and opens a six-digit code dialog.
 * Confirming saves the code to the SETTINGS preferences and starts GetTransactions, which posts
 * terminal, retailer, date, password and code as a form in the background and keeps the reply in
 * the response field. Back on the UI thread, the reply's status decides between parseResponse,
 * which refills transIDList and the list adapter, and an error toast. transIDList lives on the
 * fragment rather than the view, so a re-created view shows the last results at once.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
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

public class TransactionsList extends Fragment {
	private LinearLayout llDatePicker;
	private EditText etDate;
	private ListView lvRecord;
	private ProgressDialog pDialog;
	private String month;
	private String year;
	private String day;
	/**
	 * Set by the date dialog as year, month and day joined with dashes; the MM and dd patterns pad
	 * month and day to two digits.
	 */
	private String mDate;
	private String responseCode;
	private String description;

	/**
	 * The adapter is given this same list object, so parseResponse clears and refills it in place
	 * and then sets a new adapter on it.
	 */
	private ArrayList<String> transIDList = new ArrayList<String>();
	/**
	 * Written by getResponse on the background thread and read in onPostExecute on the UI thread;
	 * it is null when the request threw.
	 */
	private String response;

	// A new instance each time, so none outlives its activity and each keeps its own argument.
	public static TransactionsList newInstance(int sectionNumber) {
		TransactionsList fragment = new TransactionsList();
		Bundle args = new Bundle();
		args.putInt("ARG_SECTION_NUMBER", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public TransactionsList() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_records, container,
				false);

		lvRecord = (ListView) rootView.findViewById(R.id.lv_record);
		llDatePicker = (LinearLayout) rootView.findViewById(R.id.ll_datepicker);
		etDate = (EditText) rootView.findViewById(R.id.et_date);

		llDatePicker.setVisibility(View.VISIBLE);
		// Not focusable, so a tap reaches the click listener that opens the date dialog instead of
		// starting text entry.
		etDate.setFocusable(false);
		// Results from an earlier load are shown again when the view is re-created, for example on
		// returning from the details screen through the back stack.
		if (transIDList.size() > 0) {
			System.out.println("firsttt");
			lvRecord.setVisibility(View.VISIBLE);
			lvRecord.setAdapter(new RecordsListAdapter(getActivity(),
					transIDList));
		} else {
			lvRecord.setVisibility(View.GONE);
		}
		lvRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showConfirmDialog(
						getActivity(),
						"Enter you six digit secure code to view details",
						transIDList.get(position));
			}
		});

		// Created once per view and handed to every date dialog opened from this field.
		final Calendar c = Calendar.getInstance();

		etDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DateDialogFragment ddf = DateDialogFragment.newInstance(
						getActivity(), R.string.title_date_picker, c);
				final EditText et = (EditText) v;

				ddf.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {
					@Override
					public void dateDialogFragmentDateSet(Calendar date) {
						// DateFormat returns a CharSequence, cast here to String; the three parts
						// are joined year first, which matches the date form field sent by
						// getNameValuePair.
						month = (String) DateFormat.format("MM", date);
						year = (String) DateFormat.format("yyyy", date);
						day = (String) DateFormat.format("dd", date);
						mDate = year + "-" + month + "-" + day;
						System.out.println("DAte :" + mDate);
						et.setText(mDate);
						// Each new date asks for the secure code again before loading, because the
						// request carries that code.
						showPinDialog(getActivity(), "", "");
					}
				});
				ddf.show(getFragmentManager(), "date_picker");
			}
		});
		return rootView;
	}

	private void showConfirmDialog(Context ctx, String msg, String trID) {
		callDetailsPage(trID);
	}

	/**
	 * The dialog reuses the payment notification layout with its own title and button labels. Only
	 * an entry of exactly six characters is accepted. Such an entry is saved and triggers the
	 * load, while Cancel closes the dialog without loading anything.
	 */
	private void showPinDialog(Context ctx, String msg, String trID) {
		final Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.dialog_payment_notification);
		Button btn_accept = (Button) dialog.findViewById(R.id.btn_accept);
		Button btn_reject = (Button) dialog.findViewById(R.id.btn_reject);
		final EditText et_pin = (EditText) dialog.findViewById(R.id.et_pin);
		TextView tv_message = (TextView) dialog.findViewById(R.id.tv_message);

		dialog.setTitle("Confirm Transaction");
		dialog.setCanceledOnTouchOutside(false);
		btn_accept.setText("Confirm");
		btn_reject.setText("Cancel");
		tv_message.setText(msg);
		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sCode = et_pin.getText().toString();
				if (sCode.length() != 6) {
					et_pin.setError("Invalid pin");
				} else {
					SharedPreferences userDetails = getActivity()
							.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = userDetails.edit();
					// commit writes synchronously before callLocalAPI runs, which matters because
					// getNameValuePair reads the code back from these preferences rather than
					// taking it as an argument.
					editor.putString("chitbox_securecode", sCode);
					editor.commit();
					dialog.dismiss();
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

	/**
	 * Replaces the content of R.id.container with the details fragment, passing the ID under
	 * transactionID. The change is pushed on the back stack named by that ID, so Back returns to
	 * this list.
	 */
	private void callDetailsPage(String trID) {
		Fragment subFragment;
		subFragment = new TransactionsDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("transactionID", trID);
		subFragment.setArguments(bundle);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.container, subFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(trID);
		ft.commit();
	}

	/**
	 * The list stays hidden from here on unless parseResponse finds at least one transaction, so a
	 * failed or empty load leaves it hidden.
	 */
	private void callLocalAPI() {
		lvRecord.setVisibility(View.GONE);
		if (Utilities.getInstance().isConnectingToInternet(getActivity())) {

			// From Honeycomb on, execute() runs tasks one at a time on a serial executor; the
			// thread pool lets this load run beside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetTransactions(getActivity()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetTransactions(getActivity()).execute();
			}
		} else {
			Toast.makeText(getActivity(), "No internet connection",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Collects the trans_id value of each transaction element that has child nodes and skips the
	 * empty ones. For example, three transaction elements of which one is empty give two IDs in
	 * document order.
	 */
	private void parseResponse(String xmlString) {
		transIDList.clear();
		XMLParser xmlParser = XMLParser.getInstance();
		Document doc = xmlParser.getDomElement(xmlString);
		NodeList trans = doc.getElementsByTagName("transaction");
		for (int i = 0; i < trans.getLength(); i++) {
			Element eleTrans = (Element) trans.item(i);
			if (!eleTrans.hasChildNodes()) {
				System.out.println("Inside Transaction no Children");
			} else {
				String transactionID = xmlParser.getValue(eleTrans, "trans_id");
				System.out.println("Transaction ID: " + transactionID);
				transIDList.add(transactionID);
			}
		}
		// A new adapter is set only when something was found; with none, the list keeps the GONE
		// state set by callLocalAPI.
		if (transIDList.size() > 0) {
			lvRecord.setVisibility(View.VISIBLE);
			lvRecord.setAdapter(new RecordsListAdapter(getActivity(),
					transIDList));
		}
	}

	/**
	 * Shows each string of the given list as one row holding just the transaction number. It keeps
	 * a reference to the caller's list, and an item's ID is its position.
	 */
	class RecordsListAdapter extends BaseAdapter {
		private ArrayList<String> sItems;
		private Context context;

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
			// A row is inflated only when no recycled view is offered; a recycled row only gets
			// its text replaced.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_chitbox_record,
						null);
			}
			TextView tvTrNo = (TextView) convertView.findViewById(R.id.tv_trno);
			tvTrNo.setText(sItems.get(position));
			return convertView;
		}
	}

	/**
	 * Runs the request off the UI thread between a progress dialog shown in onPreExecute and
	 * dismissed in onPostExecute. The reply travels through the fragment's response field rather
	 * than the task's result type.
	 */
	class GetTransactions extends AsyncTask<Void, Void, Void> {
		private Context context;
		private ProgressDialog pDialog;

		public GetTransactions(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Loading...");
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
			System.out.println("Result postexecute :" + response);
			String response_status;
			// A null or empty reply means the request threw or returned nothing, and it is
			// reported with a generic toast.
			if (response != null && response.length() > 0) {
				System.out.println("Result postexecute :" + response);
				XMLParser xmlParser = XMLParser.getInstance();
				Document doc = xmlParser.getDomElement(response);
				NodeList node = doc.getElementsByTagName("response");
				Element ele = (Element) node.item(0);
				response_status = xmlParser.getValue(ele, "status");
				// Only the first response element's status is read; a status other than SUCCESSFUL
				// or FAILED shows nothing and leaves the list hidden.
				if (response_status.equalsIgnoreCase("SUCCESSFUL")) {
					parseResponse(response);
				} else if (response_status.equalsIgnoreCase("FAILED")) {
					description = xmlParser.getValue(ele, "errors");
					Toast.makeText(getActivity(), description,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "Something went wrong!",
						Toast.LENGTH_SHORT).show();
			}
			// Reached on every branch above, so the progress dialog closes after any toast.
			pDialog.dismiss();
		}
	}

	/**
	 * Reads the stored terminal, retailer, password and secure code, using empty strings for keys
	 * never saved, and adds mDate from the date dialog. This gives five form fields.
	 */
	private List<NameValuePair> getNameValuePair() {
		SharedPreferences userDetails = getActivity().getSharedPreferences(
				"SETTINGS", Context.MODE_PRIVATE);
		String retailerID = userDetails.getString("chitbox_retailerid", "");
		String terminalID = userDetails.getString("chitbox_terminalid", "");
		String password = userDetails.getString("chitbox_password", "");
		String secureCode = userDetails.getString("chitbox_securecode", "");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("terminal_id", terminalID));
		nameValuePairs.add(new BasicNameValuePair("retailer_id", retailerID));
		nameValuePairs.add(new BasicNameValuePair("date", mDate));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("code", secureCode));
		return nameValuePairs;
	}

	/**
	 * Runs on the background thread. The terminal ID and password go both as headers and, through
	 * getNameValuePair, as form fields. Any of the caught exceptions is printed and leaves
	 * xmlString null, which onPostExecute reports as a generic failure.
	 */
	private void getResponse() {
		SharedPreferences userDetails = getActivity().getSharedPreferences(
				"SETTINGS", Context.MODE_PRIVATE);
		String terminalID = userDetails.getString("chitbox_terminalid", "");
		String password = userDetails.getString("chitbox_password", "");
		String xmlString = null;
		HttpClient httpclient = createHttpClient();
		HttpPost httppost = new HttpPost(
				XMLParser.serverUrl("https://service.example/pos/index.php/api/gettransactions"));
		httppost.setHeader("X_ASCCPE_USERNAME", terminalID);
		httppost.setHeader("X_ASCCPE_PASSWORD", password);
		try {

			List<NameValuePair> valuePairs = getNameValuePair();
			System.out.println("size of namevalue pair post :"
					+ valuePairs.size());
			for (NameValuePair nameValuePair : valuePairs) {
				// password and secure code are masked in the log
				String name = nameValuePair.getName();
				Log.i(name, "password".equals(name) || "code".equals(name)
						? "***" : nameValuePair.getValue());
			}
			httppost.setEntity(new UrlEncodedFormEntity(valuePairs));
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
		// A new client is built on every call, so its connection manager is shut down after each
		// attempt, whether it succeeded or failed.
		httpclient.getConnectionManager().shutdown();
		System.out.println("Response trans: " + xmlString);
		response = xmlString;
	}

	/**
	 * Builds a fresh HTTP/1.1 client with the default content charset and Expect: 100-continue
	 * enabled. Plain sockets are registered on port 80 and the default SSL socket factory on 443,
	 * behind a thread-safe connection manager.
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
}
