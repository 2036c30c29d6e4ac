/*
 * Shows the full details of one transaction, whose id arrives in the fragment arguments. A
 * background task posts the id and the stored terminal credentials to the server and keeps the XML
 * reply in the shared response field. On the UI thread the reply is parsed into local invoice
 * tables, and those tables are then read back to build the service, field and pin rows. The
 * buttons save the invoice as a screenshot, email that image, or send the collected pin texts as a
 * message. The pinMessage list is filled during parsing and read when the message button is
 * pressed.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.zenrolio.chitbox.webservice.XMLParser;

import java.io.File;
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
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransactionsDetailsFragment extends Fragment {
	
	private Button btnSave;
	private Button btnEmail;
	private String responseCode;
	/**
	 * Set from the arguments in onCreateView before the load starts. It names the screenshot file,
	 * goes into the request form and keys every local table query.
	 */
	private String transactionID; 
	/**
	 * Holds the error text from a FAILED reply so it can be shown in a toast.
	 */
	private String description;
	/**
	 * Written by getResponse on the worker thread and read by onPostExecute once that thread is
	 * done. It is null when the request threw.
	 */
	private String response; 
	private ProgressDialog pDialog;
	private TextView tvTID;
	private LinearLayout llPinDetails;
	private LinearLayout rootPins;
	private LinearLayout rootServices;
	private LinearLayout rootInvoice;
	private Button btnSMS;
	private RelativeLayout rl_root_invoice;
	
	//Sms messages 
	private ArrayList<String> pinMessage = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is not attached here because the fragment returns it and the framework adds it
		// to the container.
		View rootView = inflater.inflate(R.layout.fragment_invoice, container,
				false);
		
		btnSave = (Button) rootView.findViewById(R.id.btn_save);
		btnEmail = (Button) rootView.findViewById(R.id.btn_share);
		btnSMS = (Button) rootView.findViewById(R.id.btn_sms);
		tvTID = (TextView) rootView.findViewById(R.id.tv_transno);
		rootServices = (LinearLayout) rootView.findViewById(R.id.ll_root_services);
	     llPinDetails  = (LinearLayout) rootView.findViewById(R.id.ll_tvpindetails);
	     rootPins = (LinearLayout) rootView.findViewById(R.id.ll_root_pindetails);
	     rootInvoice = (LinearLayout) rootView.findViewById(R.id.root_invoice);
	     rl_root_invoice = (RelativeLayout) rootView.findViewById(R.id.rl_root_invoice);
	     
	     // The font is applied to the whole invoice subtree once. Rows added later by createViews
	     // are created after this call.
	     Utilities.getInstance().applyFontCustom(getActivity(), rl_root_invoice, "LaoUI.ttf");
	     
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The image is taken from rootInvoice, so it only has content once createViews has
				// filled the rows. A null return is treated as failure and only a toast is shown.
				File saved_file = Utilities.getInstance().getScreenShot(rootInvoice, getActivity(), transactionID+"_Transaction.jpg");
				
				if(saved_file != null){
					Toast.makeText(getActivity(), "Saved to " + saved_file.getPath(), 
							   Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), "Something went wrong", 
							   Toast.LENGTH_SHORT).show();
				}

				
			}
		});
		
		
		
		btnSMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String message = "";
				
				// The pin texts are joined with a blank line between them. For example, ["A", "B"]
				// becomes "A\n\nB". An empty list gives an empty message.
				for(int i=0 ; i < pinMessage.size() ; i++){
					if(i == 0){
						message = message + pinMessage.get(i);
					}else{
						message = message + "\n\n" + pinMessage.get(i);
					}
				}
				
				
				Intent smsIntent = new Intent();
				smsIntent.setAction(Intent.ACTION_SEND);
				// Native messaging
				smsIntent.putExtra(Intent.EXTRA_TEXT, message);
				// This pins the intent to the stock messaging app's compose screen. The check
				// below drops that target when the app is absent.
				smsIntent.setClassName("com.android.mms",
				"com.android.mms.ui.ComposeMessageActivity");
				smsIntent.setType("text/plain");
				// Where that component is missing, the pin is dropped so the chooser lists the
				// apps that can send text.
				if (smsIntent.resolveActivityInfo(getActivity().getPackageManager(), 0) == null)
					smsIntent.setComponent(null);

				// Here you will get popup with all available SMS apps
				startActivity(Intent.createChooser(smsIntent,
				"Choose Message App to Share Pin"));
				
			}
		});
		
		

		btnEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Email needs the same screenshot as Save. Nothing is sent when the capture
				// returns null.
				File saved_file = Utilities.getInstance().getScreenShot(rootInvoice, getActivity(), transactionID+"_Transaction.jpg");
				
				if(saved_file != null){
				
				// Uri.fromFile gives a file: scheme URI, which is what the receiving mail app gets
				// in EXTRA_STREAM.
				final Uri fileUri= Uri.fromFile(saved_file);

				String subject = "ChitPay Invoice - " + transactionID;

				Intent email = new Intent(android.content.Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_SUBJECT, subject);
				email.setType("image/*");
				email.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);

				startActivity(Intent.createChooser(email, "Choose an Email client"));
				
			}else{
		    	  
		    	  Toast.makeText(getActivity(), "Something went wrong", 
						   Toast.LENGTH_SHORT).show();
		    	  
		      }

			}

		});
		
		
		
		
		// The fragment must be created with a Bundle holding "transactionID". Without arguments
		// getArguments returns null and this line throws. The listeners above read the field only
		// on click, which is after it is set here.
		transactionID = getArguments().getString("transactionID");
		
		
		
		// The views stay empty until the background task finishes. Nothing is loaded from the
		// local tables before that.
		callLocalAPI();
		
		
		return rootView;
	}

	private void callLocalAPI() {

		// Without a connection only a toast is shown. No task runs and no retry is scheduled.
		if (Utilities.getInstance().isConnectingToInternet(
				getActivity())) {
			// From Honeycomb on, AsyncTask runs tasks one at a time by default. The thread pool
			// lets this load run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetTransactions(getActivity())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetTransactions(getActivity()).execute();

			}
		} else {
			Toast.makeText(getActivity(), "No internet connection",
					Toast.LENGTH_SHORT).show();
		}
	
	}
	
	
	/**
	 * Builds the invoice from the rows parseResponse has just written. Each service row gets its
	 * field rows, plus the credit, debit and balance of the matching record. Pin rows follow after
	 * that. New views are appended to the existing children, so each call adds rows.
	 */
	private void createViews() {

		tvTID.setText(transactionID);
		
		Cursor serviceCursor = DatabaseConfig.dbManager.getTransactionServiceItems(transactionID);
		if(serviceCursor != null && serviceCursor.getCount() > 0){
			

			while(serviceCursor.moveToNext()){
				
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View vService = vi.inflate(R.layout.row_records_services, null);
				LinearLayout rootField = (LinearLayout) vService.findViewById(R.id.ll_root_fields);
				TextView tvServiceName = (TextView) vService.findViewById(R.id.tv_servicename);
				
				TextView tvServiceCredit =(TextView) vService.findViewById(R.id.tv_servicecredit);
				TextView tvServiceDebit = (TextView) vService.findViewById(R.id.tv_servicedebit);
				TextView tvServicebal = (TextView) vService.findViewById(R.id.tv_servicebal);
				
				
				
				String transService =serviceCursor.getString(serviceCursor.getColumnIndex("service_name")) ;
				
				tvServiceName.setText(transService);
				
				// This _id is the value that createTransactionService returned, which
				// parseResponse stored as uID on each field row. That link is how each service's
				// own fields are found.
				String columnService = serviceCursor.getString(serviceCursor.getColumnIndex("_id")); 
				Cursor fieldCursor = DatabaseConfig.dbManager.getTransactionFieldItems(columnService);
				
				if(fieldCursor != null && fieldCursor.getCount() > 0){
					
					while(fieldCursor.moveToNext()){
						
						LayoutInflater vli = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View vField = vli.inflate(R.layout.row_invoice_fields, null);
						TextView tvField = (TextView) vField.findViewById(R.id.tv_fieldname);
						TextView tvValue =(TextView) vField.findViewById(R.id.tv_fieldvalue);
						
						tvField.setText(fieldCursor.getString(fieldCursor.getColumnIndex("field_name")));
						tvValue.setText(fieldCursor.getString(fieldCursor.getColumnIndex("field_value")));
						rootField.addView(vField);
						
					}
				}
				if(fieldCursor != null)
					fieldCursor.close();
				
				
				// The records are queried again for every service and matched by name. If several
				// records share a service name, the last one in the cursor sets the three values.
				Cursor transCursor = DatabaseConfig.dbManager.getRecords(transactionID);
				if(transCursor != null && transCursor.getCount() > 0 ){
					
					
					while(transCursor.moveToNext()){
						
						String serName = transCursor.getString(transCursor.getColumnIndex("transaction_service"));
						
						if(serName.equals(transService)){
							tvServiceCredit.setText(transCursor.getString(transCursor.getColumnIndex("transaction_credit")));
							tvServiceDebit.setText(transCursor.getString(transCursor.getColumnIndex("transaction_debit")));
							tvServicebal.setText(transCursor.getString(transCursor.getColumnIndex("transaction_curbal")));			
						
						}
						
					}
					
					
					
				}
				if(transCursor != null)
					transCursor.close();
				
								
				rootServices.addView(vService);
				
			}	
			
		
			
		}
		if(serviceCursor != null)
			serviceCursor.close();
		
		Cursor pinCursor = DatabaseConfig.dbManager.getTransactionPinDetailItems(transactionID);
		System.out.println("Pin Count: " + pinCursor.getCount());
		
		// The pin header is made visible only when at least one pin row exists for the
		// transaction.
		if(pinCursor != null && pinCursor.getCount() > 0){
			
			llPinDetails.setVisibility(View.VISIBLE);
			
			while(pinCursor.moveToNext()){
				
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View vPins = vi.inflate(R.layout.row_table_pin, null);
		        
		        TextView tvTitle = (TextView) vPins.findViewById(R.id.tv_title);
		        TextView tvPinBatch =  (TextView) vPins.findViewById(R.id.tv_pinbatch);
		        TextView tvPinNo = (TextView) vPins.findViewById(R.id.tv_pinno);
				TextView tvPinSerial =(TextView) vPins.findViewById(R.id.tv_pinserial);
				
				tvTitle.setText(pinCursor.getString(pinCursor.getColumnIndex("service_name")));
				tvPinBatch.setText(pinCursor.getString(pinCursor.getColumnIndex("pin_batch")));
				tvPinNo.setText(pinCursor.getString(pinCursor.getColumnIndex("pin_no")));
				tvPinSerial.setText(pinCursor.getString(pinCursor.getColumnIndex("pin_serial")));
				rootPins.addView(vPins);
				
			}
		}
		if(pinCursor != null)
			pinCursor.close();
		
		
	}
	

	/**
	 * Runs the load in three steps. onPreExecute shows a progress dialog on the UI thread.
	 * doInBackground does the network call. onPostExecute parses the reply and builds views back
	 * on the UI thread.
	 */
	class GetTransactions extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		private Context context;

		public GetTransactions(Context context) {
			this.context = context;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog needs an Activity context, so the constructor receives getActivity(). A
			// touch outside does not close it, but the back key still can.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Loading...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			// The result is passed through the fragment's response field, not through the task's
			// return value.
			getResponse();
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			// A null reply (the request threw) and an empty body are both treated as failure.
			if (response != null && response.length() > 0) {
				
				System.out.println("Result postexecute :" + response); 
				
				XMLParser xmlParser = XMLParser.getInstance();

				Document doc = xmlParser.getDomElement(response);

				// The reply must have a <response> element with a <status> child. Only SUCCESSFUL
				// and FAILED are acted on. Any other status just closes the dialog.
				NodeList node = doc.getElementsByTagName("response");
				Element ele = (Element) node.item(0);

				String response_status = xmlParser.getValue(ele, "status");

				if (response_status.equalsIgnoreCase("SUCCESSFUL")) {
					
					// The same XML string is parsed again from the start inside parseResponse.
					parseResponse(response);

				} else if (response_status.equalsIgnoreCase("FAILED")) {

					description = xmlParser.getValue(ele, "errors");
					Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT)
							.show();

				}
			} else {
				Toast.makeText(getActivity(), "Something went wrong!",
						Toast.LENGTH_SHORT).show();
			}
			// Reached on every branch above, so the dialog is always closed once the task ends
			// without an exception.
			pDialog.dismiss();
		}
	}
	
	/**
	 * Clears the invoice tables and then fills them from the reply. Transaction records are
	 * written first, then each service with its fields and pins. After that the views are built
	 * from the tables. Clearing first stops rows from a previously viewed transaction from showing
	 * up.
	 */
	private void parseResponse(String xmlString) {
		
		Utilities.getInstance().deleteTablesInvoices();
		
		XMLParser xmlParser = XMLParser.getInstance();

		Document doc = xmlParser.getDomElement(xmlString);

		NodeList trans = doc.getElementsByTagName("transaction");

		for (int i = 0; i < trans.getLength(); i++) {

			Element eleTrans = (Element) trans.item(i);
			// A <transaction> element with no child nodes is only logged and creates no record.
			if(!eleTrans.hasChildNodes()){
				System.out.println("Inside Transaction no Children");
			}else{
				
				// This local variable hides the field only inside this block. The service, field
				// and pin rows below use the field, which holds the id from the arguments.
				String transactionID = xmlParser.getValue(eleTrans, "trans_id");
				String serName =  xmlParser.getValue(eleTrans, "service");
				
				System.out.println("Transaction ID: " + transactionID + " Service : " + serName);
				
				String credit = xmlParser.getValue(eleTrans, "credit");
				String debit = xmlParser.getValue(eleTrans, "debit");
				String prev_bal = xmlParser.getValue(eleTrans, "prev_bal");
				String curr_bal = xmlParser.getValue(eleTrans, "curr_bal");
				String date = xmlParser.getValue(eleTrans, "date");

				DatabaseConfig.dbManager.createRecords(transactionID, serName, credit, debit, prev_bal, curr_bal, date);
				
			}

		}

		NodeList services = doc.getElementsByTagName("services");

		System.out.println("services: " + services.getLength());

		// Only the first <services> element is read. Its <service> descendants drive the loop.
		Element servicesEle = (Element) services.item(0);

		NodeList serviceNode = servicesEle.getElementsByTagName("service");
		System.out.println("services: " + serviceNode.getLength());

		// Cleared once, so the SMS text carries the pins of every service.
		pinMessage.clear();

		for (int i = 0; i < serviceNode.getLength(); i++) {

			Element service = (Element) serviceNode.item(i);

			String serviceName = xmlParser.getValue(service, "name");
			System.out.println("service name : " + serviceName);

			// The row id returned here is kept as a string and written on each field row.
			// createViews later matches fields against it through the service's _id.
			String uID = ""+DatabaseConfig.dbManager.createTransactionService(transactionID, "", serviceName,"", "", "");


			// getElementsByTagName collects <fields> elements at any depth below this service, not
			// only direct children.
			NodeList fields = service.getElementsByTagName("fields");

			System.out.println("Fields: " + fields.getLength());

			for (int j = 0; j < fields.getLength(); j++) {

				Element field = (Element) fields.item(j);

				String fieldName = xmlParser.getValue(field, "name");
				System.out.println("Field name : " + fieldName);
				String fieldValue = xmlParser.getValue(field, "value");
				System.out.println("Field value : " + fieldValue);

				DatabaseConfig.dbManager.createTransactionField(transactionID, "", fieldName, fieldValue, uID); 

			}

			
			// Only the first <pins> element of each service is used.
			NodeList pinDetails = service.getElementsByTagName("pins");
			
			
			if(pinDetails.getLength() > 0){
				
				Element pinDetailsElement = (Element) pinDetails.item(0);

				if(!pinDetailsElement.hasChildNodes()){
					System.out.println("Inside Transaction no Children");
				}else{
					
					NodeList pinNode = pinDetailsElement.getElementsByTagName("pin");
					System.out.println("pinLength : " + pinNode.getLength());
					
					for (int k = 0; k < pinNode.getLength(); k++) {

						Element item = (Element) pinNode.item(k);

						String pinNo = xmlParser.getValue(item, "pin_no");
						String pinSerial = xmlParser.getValue(item, "pin_serial");
						String pinBatch = xmlParser.getValue(item, "pin_batch");
						// The "amount" value is stored as the pin's service and printed after
						// "Service Name:" in the message text.
						String pinService = xmlParser.getValue(item, "amount");

						// A pin whose number, serial and batch are all empty is skipped. It gets
						// no row and no message.
						if((pinNo != null || pinSerial != null || pinBatch != null) && (pinNo.length() > 0 || pinSerial.length() > 0 || pinBatch.length()>0))
						{
							System.out.println("create pin item");
							System.out.println("pinNo: "+pinNo +"pinSerial: "+pinSerial);  
							
							// For example, transaction 77 with amount 10 and pin 1234 gives
							// "Transaction No: 77\nService Name: 10\nPin No: 1234".
							String message = "Transaction No: " + transactionID +"\n" + "Service Name: " + pinService + "\n"+ "Pin No: " + pinNo;
							
							pinMessage.add(message);
							
							DatabaseConfig.dbManager.createTransactionPinDetails(transactionID,pinNo,pinBatch,pinSerial,pinService);
						}

					}
				}
			}
			
		}
		
		// This runs only after all inserts, so the cursors in createViews see every row written
		// above.
		createViews();
		
		// The message button is shown only when at least one pin text was collected.
		if(pinMessage.size() > 0){
			btnSMS.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Builds the form body from the stored settings. Any missing setting is sent as an empty
	 * string.
	 */
	private List<NameValuePair> getNameValuePair() {

		SharedPreferences userDetails = getActivity()
				.getSharedPreferences("SETTINGS",
						Context.MODE_PRIVATE);

		String retailerID = userDetails.getString("chitbox_retailerid", "");
		String terminalID = userDetails.getString("chitbox_terminalid", "");

		String password = userDetails.getString("chitbox_password", "");
		String secureCode = userDetails.getString("chitbox_securecode", "");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("terminal_id", terminalID));
		nameValuePairs.add(new BasicNameValuePair("retailer_id", retailerID));
		nameValuePairs.add(new BasicNameValuePair("trans_id", transactionID));
		nameValuePairs.add(new BasicNameValuePair("password",password));
		nameValuePairs.add(new BasicNameValuePair("code",secureCode));

		return nameValuePairs;

	}
	
	/**
	 * Runs on the worker thread. Any exception is only printed, so xmlString stays null and
	 * onPostExecute shows the generic failure toast.
	 */
	private void getResponse() {

		SharedPreferences userDetails = getActivity()
				.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

		String terminalID = userDetails.getString("chitbox_terminalid", "");
		String password = userDetails.getString("chitbox_password", "");
		String xmlString = null;

		HttpClient httpclient = createHttpClient();

		HttpPost httppost = new HttpPost(XMLParser.serverUrl("https://payments.example/pos/index.php/api/gettransdetails"));

		// The terminal id and password travel both as these headers and again as fields in the
		// form body.
		httppost.setHeader("X_ASCCPE_USERNAME", terminalID);
		httppost.setHeader("X_ASCCPE_PASSWORD", password);
		try {

			List<NameValuePair> valuePairs = getNameValuePair();
			
			System.out.println("size of namevalue pair post :" + valuePairs.size());

			// Without a charset argument, UrlEncodedFormEntity encodes the values as ISO-8859-1.
			httppost.setEntity(new UrlEncodedFormEntity(valuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();
			// The whole body is read into memory here. Its charset comes from the Content-Type
			// header, or ISO-8859-1 when none is given.
			xmlString = EntityUtils.toString(r_entity);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A new client is built on every call, so its connection manager is shut down once the
		// body has been read or the request has failed.
		httpclient.getConnectionManager().shutdown();

		System.out.println("Response trans: " + xmlString);
		response = xmlString;

	}
	
	/**
	 * Builds a client that speaks HTTP/1.1 and has plain and TLS schemes on the default ports. The
	 * connections are pooled by a thread-safe manager.
	 */
	private HttpClient createHttpClient() {

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		// With this set, the client sends "Expect: 100-continue" and waits for the server's
		// go-ahead before sending the form body.
		HttpProtocolParams.setUseExpectContinue(params, true);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params,
				schReg);

		return new DefaultHttpClient(conMgr, params);

	}

}
