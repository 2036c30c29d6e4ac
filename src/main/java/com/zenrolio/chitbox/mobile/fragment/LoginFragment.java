/*
 * Login screen that checks the two fields, posts an XML "user.get2" request through
 * AsyncForAPICall and, on success, saves the returned account data before opening the terminals
 * screen. The login button calls doLogin only when both fields are filled in. The fragment is the
 * task's listener: onTaskStarted creates the progress dialog that the success and failure
 * callbacks later dismiss. parseAndStoreUserInfo reads the user, account and terminal elements,
 * puts the terminal list in DataHolder and writes the values to the "SETTINGS" preferences. It
 * then starts TerminalsActivity and finishes the hosting activity. The sign-up and forgot-password
 * buttons only start other activities.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrolio.chitbox.dto.Terminal;
import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.StartupInstructionActivity;
import com.zenrolio.chitbox.mobile.activity.ForgotPasswordActivity;
import com.zenrolio.chitbox.mobile.activity.PhoneNumberActivity;
import com.zenrolio.chitbox.mobile.activity.TerminalsActivity;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.utils.ToastUtils;
import com.zenrolio.chitbox.webservice.AsyncForAPICall;
import com.zenrolio.chitbox.webservice.XMLParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginFragment extends Fragment implements AsyncCompleteListener{

	/**
	 * Bound in onCreateView; doLogin and parseAndStoreUserInfo read these fields later.
	 */
	EditText editPassword;
	EditText edituserName;

	Button btnVerify;

	Button btnFgtpaswd;

	Button btnSignUp;


	Button btnLogin;
	
	/** The view to show the progress. */
	ProgressDialog progressDialog;

	/**
	 * No arguments bundle is set, so the fragment needs nothing from its creator.
	 */
	public static LoginFragment newInstnce(){
		LoginFragment loginFragment=new LoginFragment();
		return loginFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		
		View rootView = inflater.inflate(R.layout.fragment_login,
				container, false);
		getActivity().setTitle("Login");
		edituserName = (EditText) rootView.findViewById(R.id.edit_phone_number);
		editPassword = (EditText) rootView.findViewById(R.id.edit_password);

		btnLogin = (Button) rootView.findViewById(R.id.btn_sign_in);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The two checks run separately, so both errors can show at once. For example,
				// username "a" with an empty password marks only the password field and sends
				// nothing.
				if (TextUtils.isEmpty(edituserName.getText().toString()))
					edituserName.setError("Field cannot be empty");

				if (TextUtils.isEmpty(editPassword.getText().toString()))
					editPassword.setError("Field cannot be empty");
				

				if (!TextUtils.isEmpty(edituserName.getText().toString())
						&& !TextUtils.isEmpty(editPassword.getText()
								.toString())){
					doLogin();
				}

			}
		});
		
		btnSignUp=(Button) rootView.findViewById(R.id.btn_sign_up);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Sign-up starts with the phone number screen.
				Intent intentVerification = new Intent(getActivity(), PhoneNumberActivity.class);
				startActivity(intentVerification);
				
			}
		});
		
		btnFgtpaswd=(Button) rootView.findViewById(R.id.btn_fgt_paswd);
		btnFgtpaswd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intentSignUp = new Intent(getActivity(), ForgotPasswordActivity.class);
				startActivity(intentSignUp);
				
			}
		});
		
		

		return rootView;
	}

	/**
	 * The request XML goes in the same argument that HomePageFragment_v1 uses for its path, here
	 * with POST instead of GET.
	 */
	private void doLogin() {

		// Credentials are escaped so they cannot alter the request XML
		String input = "<request method=\"user.get2\">\n" +
				"  <user>\n" +
				"    <username>"+TextUtils.htmlEncode(edituserName.getText().toString())+"</username>\n" +
				"    <password>"+TextUtils.htmlEncode(editPassword.getText().toString())+"</password>\n" +
				"  </user>\n" +
				"</request>";
		// Check internet connection
		if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
			// From API 11 on, the thread-pool executor avoids queuing behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new AsyncForAPICall(this, "https://pos-api.example/pos/index.php/apiv2",input, "POST").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new AsyncForAPICall(this, "https://pos-api.example/pos/index.php/apiv2",input, "POST").execute();

		} else {
			// Without a connection no task starts, so no dialog is shown and the callbacks never
			// run.
			Toast.makeText(getActivity(), "No internet connection",Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onTaskStarted() {
		
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Contacting ChitBox...");
        // Not cancelable, so neither the back key nor a touch closes the dialog before a callback
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
	

	@Override
	public void onTaskSuccess(String response_code, String result) {
		
		// The dialog is dismissed before parsing, because parsing ends by starting another
		// activity and finishing this one.
		progressDialog.dismiss();
		parseAndStoreUserInfo(result);
	}
	@Override
	public void onTaskFailure(String response_code, String description) {
		
		progressDialog.dismiss();
		
		ToastUtils.showShortToast(getActivity(), description);
	}
	
	/**
	 * Parse and Store user info returned from login web service
	 * */
	private void parseAndStoreUserInfo(String response)
	{
		System.out.print("RESPONSE : "+response);
		XMLParser xmlParser= XMLParser.getInstance();
		Document doc = xmlParser.getDomElement(response);
		
		NodeList node = doc.getElementsByTagName("response");
		
		Element element = (Element) node.item(1);
		NodeList nodeUser= doc.getElementsByTagName("user");
		// Takes the first "user" element anywhere in the response; user_id is read from it.
		Element eleUser = (Element) nodeUser.item(0);
		
		NodeList nodeAccount= doc.getElementsByTagName("accounts");
		// Takes the first "accounts" element; both account_id and balance come from it.
		Element eleAccount = (Element) nodeAccount.item(0);
				
		String userID=xmlParser.getValue(eleUser, "user_id");
		String accountNo=xmlParser.getValue(eleAccount, "account_id");
		String balance=xmlParser.getValue(eleAccount, "balance");
					
		NodeList nodeTerminals = doc.getElementsByTagName("terminal");
		List<Terminal> terminals = new ArrayList<>();
		// Each terminal element becomes a Terminal that shares the same account id; if the
		// response has no terminal elements, an empty list is stored.
		for(int i=0; i<nodeTerminals.getLength(); i++) {
			Element elementTerminal = (Element) nodeTerminals.item(i);
			Terminal terminal = new Terminal();
			terminal.setTerminalId(xmlParser.getValue(elementTerminal, "terminal_id"));
			terminal.setAccountId(accountNo);
			terminal.setRetailerId(xmlParser.getValue(elementTerminal, "retailer_id"));
			terminals.add(terminal);
		}
		DataHolder.getInstance().setTerminals(terminals);
					
		String terminalID ="";
		String retailerID = "";
			
			// Save settings to preferences
		SharedPreferences settings = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("chitbox_username", edituserName.getText().toString());
		editor.putString("chitbox_retailerid", retailerID);
		editor.putString("chitbox_accountid", accountNo);
		editor.putString("chitbox_terminalid", terminalID);
		editor.putString("chitbox_userid", userID);
		editor.putString("chitbox_password", editPassword.getText().toString());
		editor.putString("chitbox_phone", "");
		editor.putString("chitbox_securecode", "");
		editor.putBoolean("chitbox_settings", true);
		editor.putBoolean("chitbox_verified", true);
		editor.putBoolean("chitbox_enabled", true);
		editor.putString("balance", balance);

				
				
		editor.putBoolean("settings", true);
		// commit writes synchronously, so the values are on disk before TerminalsActivity starts.
		editor.commit();
				
		Intent intent = new Intent(getActivity(),TerminalsActivity.class);
		startActivity(intent);
		// Finishing the host activity takes the login screen off the back stack, so pressing back
		// from the terminals screen does not return here.
		getActivity().finish();
	}

}
