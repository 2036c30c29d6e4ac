/*
 * Shows the account balance once the user enters a six-character secure code. The confirm button
 * checks the length, then callAPI reads the retailer id, terminal id and password from the
 * SETTINGS preferences and starts an AsyncForAPICall that reports to this fragment, or shows a
 * toast when offline. onTaskStarted shows the progress dialog. onTaskSuccess parses the XML reply,
 * swaps the code panel for the balance panel, saves the balance to the same preferences and
 * refreshes the options menu. retailerID and terminalID are kept as fields so the success callback
 * can display the same values that were sent.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.AsyncForAPICall;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BalanceFragment extends Fragment implements AsyncCompleteListener{
	private ProgressDialog pDialog;
	/**
	 * onTaskSuccess hides ll_secure, the code entry panel, and shows ll_balance in its place.
	 */
	private LinearLayout ll_secure,ll_balance;
	private TextView tvTerminal,tvRetailer,tvBalance;
	/**
	 * secureCode is set by the click handler and the two ids by callAPI; onTaskSuccess later shows
	 * the ids it finds here.
	 */
	private String retailerID,terminalID,secureCode;
	/**
	 * Returns a new instance each time, so none outlives the activity that showed it.
	 */
	public static BalanceFragment newInstance(int sectionNumber) {
		BalanceFragment fragment = new BalanceFragment();
		Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_balance, container,false);
		ll_secure = (LinearLayout)rootView.findViewById(R.id.ll_securecode);
		ll_balance = (LinearLayout)rootView.findViewById(R.id.ll_balance);
		tvTerminal = (TextView)rootView.findViewById(R.id.tv_terminalid);
		tvRetailer = (TextView)rootView.findViewById(R.id.tv_retailerid);
		tvBalance = (TextView)rootView.findViewById(R.id.tv_balance);
		Button btn_accept = (Button)rootView.findViewById(R.id.btn_accept);
		final EditText et_pin = (EditText) rootView.findViewById(R.id.et_pin);
		TextView tv_message = (TextView)rootView.findViewById(R.id.tv_message);
		btn_accept.setText("Confirm");
		tv_message.setText("Enter you six digit secure code to view your Account Balance");
		btn_accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				secureCode = et_pin.getText().toString();
				// Only the length is checked: "12345" gets the error on the field, while "123456"
				// goes on to callAPI.
				if(secureCode.length()==6){
					callAPI();
				}else {
		             et_pin.setError("Invalid pin");
		        }
			}
		});
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onTaskStarted() {
		// The dialog is created here and dismissed in onTaskSuccess or onTaskFailure, so one of
		// those must follow this call, or in onDestroyView if the fragment leaves first.
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage("Please wait...");
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	@Override
	public void onTaskSuccess(String response_code, String result) {
		// A reply that comes after the fragment left its activity has no screen to update.
		if (getActivity() == null)
			return;
		System.out.println("Response:"+result);
		final XMLParser xmlParser = XMLParser.getInstance();
		// Takes the first response element; its balance child is read three times below, for the
		// log, the screen and the saved preference.
		NodeList node = xmlParser.getDomElement(result).getElementsByTagName("response");
		ll_secure.setVisibility(View.GONE);
		ll_balance.setVisibility(View.VISIBLE);
		Element ele = (Element)node.item(0);
		System.out.println("Balance:"+xmlParser.getValue(ele, "balance"));
		tvTerminal.setText(terminalID);
		tvRetailer.setText(retailerID);
		tvBalance.setText(xmlParser.getValue(ele, "balance"));
		// The balance is saved under "balance" in SETTINGS, the same file callAPI reads the
		// credentials from; commit writes it synchronously before the menu is rebuilt.
		final SharedPreferences userDetails = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = userDetails.edit();
		editor.putString("balance", xmlParser.getValue(ele, "balance"));
		editor.commit();
		// Asks the activity to rebuild its options menu now that the new balance is saved.
		getActivity().invalidateOptionsMenu();
		// Dismissed last, so the dialog stays up until the views and preferences are updated.
		pDialog.dismiss();
	}

	
	@Override
	public void onTaskFailure(String response_code, String description) {
		// The dialog is dismissed even when the activity is gone; only the toast needs an
		// activity, so it is skipped in that case.
		pDialog.dismiss();
		if (getActivity() != null)
			Utilities.getInstance().showToastMessage(getActivity(), description);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closed while its window is still there; a reply after this finds no activity.
		if (pDialog != null)
			pDialog.dismiss();
	}
	private void callAPI(){
		// A preference that was never saved reads as an empty string, and that empty value is
		// still sent as a parameter.
		final SharedPreferences userDetails = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		retailerID = userDetails.getString("chitbox_retailerid", "");
		terminalID = userDetails.getString("chitbox_terminalid", "");
		final String password = userDetails.getString("chitbox_password", "");
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("terminal_id", terminalID));
		nameValuePairs.add(new BasicNameValuePair("retailer_id",retailerID));
		nameValuePairs.add(new BasicNameValuePair("password",password));
		nameValuePairs.add(new BasicNameValuePair("code", secureCode));
		if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
			// executeOnExecutor exists only from Honeycomb on, and on those versions plain execute
			// runs tasks one after another on a single serial thread; the thread pool lets this
			// request run beside other tasks, and older versions fall back to execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AsyncForAPICall(this, 
						"https://pos-api.example/pos/index.php/api/balance",
						nameValuePairs,
						terminalID,password).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new AsyncForAPICall(this,
						"https://pos-api.example/pos/index.php/api/balance",
						nameValuePairs,
						terminalID,password).execute();
			}
		} else {
			Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
		}
	}
	
}
