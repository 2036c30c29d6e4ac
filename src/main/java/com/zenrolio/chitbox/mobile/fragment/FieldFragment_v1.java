/*
 * Builds a payment form for one service, then stores the entered values in a local cart. On
 * creation it starts GetFieldsAsync, which downloads the service and its field list as XML on a
 * worker thread through getServiceFromURL. It then calls createFields on the UI thread to add one
 * EditText per field, plus either an amount field or a cost label. The submit button first runs
 * getEditTexts, which copies the inputs into editValues in field order. Only when every input has
 * text does it call submitData to compute the total, write the cart rows and open the cart screen.
 * serviceItem, serviceFieldItems, the mode, type, commission and rate fields and editValues are
 * shared state that this sequence fills in order.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.chitbox.mobile.DateDialogFragment;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.model.ServiceFieldItem;
import com.zenrolio.chitbox.mobile.model.ServiceItem;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.views.ChitPayText;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.io.IOException;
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
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FieldFragment_v1 extends Fragment{
	private RelativeLayout rl_root_field;
	/**
	 * etAmountID is the fixed view id given to the extra amount field. day, month and year hold
	 * the last date picked, with month zero-based as Calendar.MONTH returns it.
	 */
	private int etAmountID = 1234,day,month,year;
	/**
	 * response_code and description are filled by getServiceFromURL on the worker thread and read
	 * in GetFieldsAsync.onPostExecute. amount holds the text the total is parsed from.
	 */
	private String currency,fxAmount="",amount,description,id,response_code;
	private Button btnSubmit;
	private LinearLayout rootLayout;
	private CheckBox cbFav;
	private TextView tv_fxtext;
	private ChitPayText tvServicename;
	/**
	 * Index i of serviceFieldItems matches index i of editTextItems and editValues. The two input
	 * lists may hold one extra entry at the end for the amount field.
	 */
	private ArrayList<ServiceFieldItem> serviceFieldItems = new ArrayList<ServiceFieldItem>();
	private ArrayList<EditText> editTextItems = new ArrayList<EditText>();
	private ArrayList<String> editValues = new ArrayList<String>();
	private String serviceCost;
	private ServiceItem serviceItem;
	/**
	 * fieldMode and fieldType come from the service's mode and type and choose both the amount
	 * field in createFields and the total formula in submitData. quantity starts at 1 and keeps
	 * the last parsed value.
	 */
	private int fieldMode,fieldType,quantity=1;
	/**
	 * commission and fxRate stay 0 when the service sends an empty string for them.
	 */
	private double totalAmt,fxRate,commission;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_fieldform, container, false);
		rootLayout = (LinearLayout) rootView.findViewById(R.id.root_fileds);
		btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
		cbFav = (CheckBox) rootView.findViewById(R.id.cb_favs);
		tvServicename = (ChitPayText) rootView.findViewById(R.id.tv_servicename);
		cbFav.setChecked(true);
		tv_fxtext = (TextView) rootView.findViewById(R.id.tv_fxtext);
		rl_root_field = (RelativeLayout) rootView.findViewById(R.id.rl_root_field);
		Utilities
		.getInstance()
		.applyFontCustom(getActivity(), rl_root_field, "LaoUI.ttf");
		
		// The fragment must be created with an "id" argument; it becomes the service_id in the
		// getservice query.
		id = getArguments().getString("id");
		
		if(Utilities.getInstance().isConnectingToInternet(getActivity())){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On Honeycomb and later this runs on the shared thread pool rather than the
				// serial default executor.
				new GetFieldsAsync(getActivity()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetFieldsAsync(getActivity()).execute();
			}	
		}else{
			Toast.makeText(getActivity(), "No internet connection",
					Toast.LENGTH_SHORT).show();
		}
		// Creates the database manager here if it is missing, because submitData writes through
		// DatabaseConfig.dbManager without checking.
		if(DatabaseConfig.dbManager == null){
			DatabaseConfig.geInstance(getActivity());
		}
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// submitData runs only after getEditTexts has confirmed every field has text and
				// refilled editValues.
				if(getEditTexts()){
					submitData();
				}
			}
		});

		return rootView;
	}
	
	private void submitData(){
		// The quantity comes from the field named exactly "Quantity". Index i lines up because
		// editValues follows the order of serviceFieldItems.
		for(int i =0;i<serviceFieldItems.size();i++){
			if(serviceFieldItems.get(i).getFieldName().equals("Quantity")){
				quantity = Integer.parseInt(editValues.get(i));
			}
		}
		// An extra value beyond the service fields is the user-entered amount
		if(editValues.size()>serviceFieldItems.size()){
			amount = editValues.get(serviceFieldItems.size());
			totalAmt = Double.parseDouble(amount);
		}else{
			// With no amount field, the cost text is cleaned and multiplied by the quantity, e.g.
			// "N1,500" becomes "1500", and a quantity of 2 gives 3000.0.
			amount = serviceItem.getCost();
			amount = amount.replace("N", "");
			amount = amount.replaceAll(",","");
			totalAmt = quantity * Double.parseDouble(amount);
			System.out.println("Total Amount: "+totalAmt);
		}
		
		// Type 4 converts a foreign amount with a flat commission in mode 1. For amount 50, fxRate
		// 2 and commission 10: 50*2 + 10*2 = 120.
		if(fieldMode ==1 && fieldType==4){
			totalAmt = (totalAmt *fxRate)+(commission*fxRate);
		}
		else if(fieldMode ==2 && fieldType==4){
			// In mode 2 the commission is a percentage. With the same numbers, comm = 10*50/100 =
			// 5, so the total is 50*2 + 2*5 = 110.
			double comm = (commission*totalAmt)/100;
			totalAmt = (totalAmt*fxRate)+(fxRate*comm);
		}
		
		System.out.println("Mode: "+fieldMode+" Type:"+fieldType+" Total:"+totalAmt+" Commission:"+commission);
		// createCartService returns the new row id. Each field row below is linked to it by
		// passing that id as a string.
		long id = DatabaseConfig.dbManager.createCartService(serviceItem.getServiceId(), serviceItem.getServiceName(), totalAmt+"");
		System.out.println("Id: "+id);
		for(int i =0;i<serviceFieldItems.size();i++){
			DatabaseConfig.dbManager.createCartField(serviceFieldItems.get(i).getFieldID(), editValues.get(i), id +"", serviceFieldItems.get(i).getFieldName());
		}
		clearEditTexts();
		
		// Swaps the cart screen into container_field and adds it to the back stack, so Back
		// returns to this form.
		Fragment fragment = new ServiceCartFragment_v1();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.container_field, fragment, "ServiceCart");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack("ServiceCart");
		ft.commit();

		clearEditTexts();
	}

	/**
	 * Posts a fixed form to the transaction endpoint and prints the response body. Protocol and IO
	 * exceptions are printed and swallowed. The connection manager is shut down either way, since
	 * each call builds its own client.
	 */
	public void postData(){
		HttpClient httpclient = createHttpClient();

		//url with the post data
		HttpPost httppost = new HttpPost("https://pos-gateway.example/pos/index.php/api/transaction");
		httppost.setHeader("X_ASCCPE_USERNAME","YOUR_TERMINAL_ID");
		httppost.setHeader("X_ASCCPE_PASSWORD","YOUR_PASSWORD");

		try {
			// The capacity of 2 is only the starting size; the list grows to hold all seven pairs.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2); 
			nameValuePairs.add(new BasicNameValuePair("terminal_id", "YOUR_TERMINAL_ID"));
			nameValuePairs.add(new BasicNameValuePair("retailer_id", "YOUR_RETAILER_ID"));
			nameValuePairs.add(new BasicNameValuePair("password", "YOUR_PASSWORD"));
			nameValuePairs.add(new BasicNameValuePair("service_id", "390"));
			nameValuePairs.add(new BasicNameValuePair("amount", "50"));
			nameValuePairs.add(new BasicNameValuePair("field_25", "08000000000"));
			nameValuePairs.add(new BasicNameValuePair("code", "YOUR_CODE"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();

			String xmlString = EntityUtils.toString(r_entity);
			System.out.println("Response:"+xmlString);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();

	}

	/**
	 * Builds an HTTP/1.1 client with an ISO-8859-1 default content charset and Expect:
	 * 100-continue. It registers plain sockets on port 80 and SSL sockets on port 443 under a
	 * thread-safe pooled connection manager.
	 */
	private HttpClient createHttpClient()
	{
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, true);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

		return new DefaultHttpClient(conMgr, params);
	}
	
	private void clearEditTexts(){
		for(int i=0;i<editTextItems.size();i++){
			editTextItems.get(i).setText("");
		}
	}
	
	/**
	 * Rebuilds editValues from scratch. It stops at the first empty field, marks it with an error
	 * and returns false, which leaves editValues partly filled. On true, editValues has one entry
	 * per EditText.
	 */
	private boolean getEditTexts(){
		boolean result = true;
		editValues.clear();
		for(int i=0;i<editTextItems.size();i++){
			if(editTextItems.get(i).getText().toString().length()>0){
				editValues.add(editTextItems.get(i).getText().toString());
				System.out.println(editTextItems.get(i).getText().toString());
			}else{
				result = false;
				editTextItems.get(i).setError("Invalid data");
				break;
			}
		}
		
		return result;
	}


	private void createFields() {
		// The list is rebuilt to match the fields about to be added, so the indexes used in
		// getEditTexts and submitData start at 0.
		editTextItems.clear();
		tvServicename.setText(serviceItem.getServiceName());
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(0,0,0, getActivity().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
		
		// parseInt throws on an empty or non-numeric mode or type, so the service must send both
		// as integers.
		fieldType = Integer.parseInt(serviceItem.getType());
		fieldMode = Integer.parseInt(serviceItem.getMode());
		if (serviceItem.getServiceComm().length() > 0) {
			commission = Double.parseDouble(serviceItem.getServiceComm());
		}
		
		if (serviceItem.getFxRate().length() > 0) {
			fxRate = Double.parseDouble(serviceItem.getFxRate());
		}

		for (int i = 0; i < serviceFieldItems.size(); i++) {
			// char_count becomes the field's maximum length through the LengthFilter, and field_id
			// becomes the view id.
			int maxLength = Integer.parseInt(serviceFieldItems.get(i).getFieldChar());
			int fieldID = Integer.parseInt(serviceFieldItems.get(i).getFieldID());
			final EditText edit_text = new EditText(getActivity());
			edit_text.setLayoutParams(lparams);
			edit_text.setId(fieldID);
			edit_text.setMaxLines(1);
			edit_text.setHint(serviceFieldItems.get(i).getFieldName());
			edit_text.setBackgroundColor(Color.parseColor("#E7E6F6"));
			edit_text.setTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
			edit_text.setHintTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
			edit_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
			
			// Input type is chosen in this order: field_type "integer" or "character" first, then
			// field ids 25 and 13 forced numeric, then "dateTime" opening a picker. A null
			// field_type keeps the default input type.
			if(serviceFieldItems.get(i).getFieldType() != null){
				if(serviceFieldItems.get(i).getFieldType().equals("integer")){
					edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
				}else if(serviceFieldItems.get(i).getFieldType().equals("character")){
					edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
				}else if(serviceFieldItems.get(i).getFieldID().equals("25")){
					edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
				}else if(serviceFieldItems.get(i).getFieldID().equals("13")){
					edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				else if(serviceFieldItems.get(i).getFieldType().equals("dateTime")){
					final Calendar c = Calendar.getInstance();
					// Made unfocusable so a tap opens the date picker instead of the keyboard. c
					// is kept per field, so the picker reopens on that field's last choice.
					edit_text.setFocusable(false);
					edit_text.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Create the dialog  
				              DateDialogFragment ddf = DateDialogFragment.newInstance(getActivity(), R.string.title_date_picker, c);
				              final EditText et = (EditText)v;
				              // Set the dialog fragment listener  
				              ddf.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {  
				                  @Override  
				                  public void dateDialogFragmentDateSet(Calendar date) {  
				                      // Keep the chosen date, so the picker reopens on it
				                      c.setTime(date.getTime());
				                      // Save the year month and day  
				                      year = c.get(Calendar.YEAR);  
				                      month = c.get(Calendar.MONTH);  
				                      day = c.get(Calendar.DAY_OF_MONTH);  
				                      // Writes the date as dd-MM-yyyy with two-digit day and month
				                      // into the tapped field.
				                      String mDate = DateFormat.format("dd",date)+"-"+ DateFormat.format("MM",date)+"-"+DateFormat.format("yyyy",date);
				                      et.setText(mDate);
				                  }  
				              });  
				              // Show the dialog  
				              ddf.show(getFragmentManager(), "date_picker");
						}
					});
					
				}
			}
			
			editTextItems.add(edit_text);
			rootLayout.addView(edit_text);
		}
		
		// Type 2 in mode 1 or 2 adds the amount field after all service fields. submitData
		// therefore finds its value at index serviceFieldItems.size().
		if((fieldMode==1 && fieldType == 2) || (fieldMode==2 && fieldType== 2)){
			EditText edit_text = new EditText(getActivity());
			edit_text.setLayoutParams(lparams);
			edit_text.setId(etAmountID);
			edit_text.setMaxLines(1);
			edit_text.setBackgroundColor(Color.parseColor("#E7E6F6"));
			edit_text.setTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
			edit_text.setHintTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
			edit_text.setHint(R.string.text_amount_digital);
			edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
			editTextItems.add(edit_text);
			rootLayout.addView(edit_text);
		}else if(fieldType==4){
			EditText edit_text = new EditText(getActivity());
			edit_text.setLayoutParams(lparams);
			edit_text.setBackgroundColor(Color.parseColor("#E7E6F6"));
			edit_text.setTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
			edit_text.setHintTextColor(getActivity().getResources().getColor(R.color.signup_txt_color));
			edit_text.setId(etAmountID);
			edit_text.setMaxLines(1);
			edit_text.setHint(R.string.text_amount_digital);
			edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
			editTextItems.add(edit_text);
			rootLayout.addView(edit_text);
			
			if(serviceItem.getServiceName().contains("BUY")){
				// The currency label is the service name without "BUY ", e.g. "BUY USD" gives
				// "USD"; both mode branches show the same text.
				currency = serviceItem.getServiceName().replace("BUY ", "");
				if(fieldMode ==1){
					tv_fxtext.setText("Currency exchange rate "+currency+"1 = N"+serviceItem.getFxRate()+". To use this service, you need to purchase a minimum of "+currency+
							serviceItem.getFxMin()+" and upto a maximum of "+currency+serviceItem.getFxMax());
				}else{
					tv_fxtext.setText("Currency exchange rate "+currency+"1 = N"+serviceItem.getFxRate()+". To use this service, you need to purchase a minimum of "+currency+
							serviceItem.getFxMin()+" and upto a maximum of "+currency+serviceItem.getFxMax());
				}
				tv_fxtext.setVisibility(TextView.VISIBLE);
			}

		}else{
			// Other type and mode pairs get no amount input, only a cost label. submitData then
			// falls back to cost times quantity.
			TextView costText = new TextView(getActivity());
			costText.setLayoutParams(lparams);
			costText.setText("Cost "+serviceItem.getCost());
			rootLayout.addView(costText);
		}
		// The font is applied again because these views were added after the call in onCreateView.
		Utilities
		.getInstance()
		.applyFontCustom(getActivity(), rootLayout, "LaoUI.ttf");
	}

	/**
	 * Runs on the worker thread. An empty response leaves response_code unchanged. On code "100",
	 * each service element overwrites serviceItem, so the last one wins. Field elements are
	 * appended in document order, which sets the form order. Any other code stores the description
	 * instead.
	 */
	private void getServiceFromURL(){
		serviceFieldItems.clear();
		XMLParser xmlParser = XMLParser.getInstance();
		String xmlString = xmlParser.getXMLResponse("https://pos-service.example/pos/index.php/api", "/getservice?group_id=&service_id="+id);
		if(xmlString.length()>0){
			Document doc = xmlParser.getDomElement(xmlString);
			Element ele = (Element) doc.getElementsByTagName("response").item(0);
			response_code = xmlParser.getValue(ele, "response_code");
			if(response_code.equals("100")){
			NodeList nl = doc.getElementsByTagName("service");
			System.out.println("services: "+nl.getLength());
			for(int i=0;i<nl.getLength();i++){
				Element service = (Element) nl.item(i);
				serviceItem = new ServiceItem();
				serviceItem.setServiceId(xmlParser.getValue(service, "service_id"));
				serviceItem.setServiceName(xmlParser.getValue(service, "service_name"));
				serviceItem.setProName(xmlParser.getValue(service, "provider_name"));
				serviceItem.setProId(xmlParser.getValue(service, "provider_id"));
				serviceItem.setProGroup(xmlParser.getValue(service, "provider_group"));
				serviceItem.setCost(xmlParser.getValue(service, "cost"));
				serviceItem.setMode(xmlParser.getValue(service, "mode"));
				serviceItem.setType(xmlParser.getValue(service, "type"));
				serviceItem.setServiceComm(xmlParser.getValue(service, "commission"));
				serviceItem.setFxRate(xmlParser.getValue(service, "FX_rate"));
				serviceItem.setFxMin(xmlParser.getValue(service, "FX_min_amt"));
				serviceItem.setFxMax(xmlParser.getValue(service, "FX_max_amt"));
				
			}
			
			NodeList field = doc.getElementsByTagName("field");
			for(int i=0;i<field.getLength();i++){
				ServiceFieldItem sFieldItem = new ServiceFieldItem();
				Element item = (Element) field.item(i);
				sFieldItem.setFieldID(xmlParser.getValue(item, "field_id"));
				sFieldItem.setFieldName(xmlParser.getValue(item, "field_name"));
				sFieldItem.setFieldChar(xmlParser.getValue(item, "char_count"));
				sFieldItem.setFieldType(xmlParser.getValue(item, "field_type"));
				serviceFieldItems.add(sFieldItem);
			}
			}else{
				description = xmlParser.getValue(ele, "description");
				System.out.println("Desc:"+description);
			}
		}
	}

	/**
	 * Shows a modal progress dialog on the UI thread while postData runs on a worker thread, then
	 * dismisses it.
	 */
	private class SendReq extends AsyncTask<Void, Void, Void>{
		private ProgressDialog pDialog;
		private Context context;
		public SendReq(Context context) {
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
			postData();
			if(getEditTexts()){
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pDialog.dismiss();
		}
	}
	
	
	/**
	 * Fetches the service on a worker thread behind a progress dialog, then builds the form on the
	 * UI thread, where view changes are allowed.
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
			getServiceFromURL();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Comparing from the literal side also covers a null response_code when the download
			// returned nothing.
			if ("100".equals(response_code)) {
				// With no field elements no form is built, and the error branch is not logged
				// either.
				if (serviceFieldItems.size() > 0) {
					createFields();
				}
			} else {
				Log.e("FieldItem",
						"Error while fetching field items :" + description);
			}
		}
	}
}
