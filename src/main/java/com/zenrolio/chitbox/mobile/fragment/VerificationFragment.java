/*
 * Shows a code-entry screen of six input fields (etVerificationCode followed by editVf1 to
 * editVf5) and moves focus from each field to the next as it is filled. Verify joins the six
 * fields and compares the result with the OTP held in DataHolder. On a match it stores a
 * "chitbox_verified" flag in the SETTINGS preferences and opens RegisterActivity. Resend clears
 * the stored OTP, posts the phone number in a background request, and on success stores the
 * returned validate_code for the next Verify. The fragment is its own AsyncCompleteListener:
 * apiType, set before a request, picks which branch of onTaskSuccess handles the reply, and the
 * progress dialog opened in onTaskStarted is closed by the success and failure handlers.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.RegisterActivity;
import com.zenrolio.chitbox.mobile.StartupInstructionActivity;
import com.zenrolio.chitbox.mobile.activity.LoginActivity;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.AsyncNameValueAPI;
import com.zenrolio.chitbox.webservice.XMLParser;

import org.w3c.dom.Element;

public class VerificationFragment extends Fragment implements
		AsyncCompleteListener {

	/**
	 * Skip leaves for login, Resend requests a new code, and Verify checks the typed code.
	 */
	private Button btnResend, btnVerify, btnSkip;
	private EditText etVerificationCode;
	/**
	 * verifyCode joins etVerificationCode and then these five fields, in this order, into one
	 * code.
	 */
	private EditText editVf1, editVf2, editVf3, editVf4, editVf5;

	/**
	 * Holds only the first field's text, read on a Verify click to block an empty submit.
	 */
	private String verificationCode;
	String response_code, description;
	String otp;
	/**
	 * Built in onTaskStarted; both result handlers dismiss it, so they rely on onTaskStarted
	 * having run first for the same request.
	 */
	private ProgressDialog pDialog;

	/**
	 * Lets the one shared onTaskSuccess tell which request a reply belongs to.
	 */
	private enum API_Requests {
		VerifyCode, ResendCode
	};

	/**
	 * Must be set before any result arrives, because a switch on a null enum throws
	 * NullPointerException.
	 */
	private API_Requests apiType;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_verification2,
				container, false);

		btnResend = (Button) rootView.findViewById(R.id.btn_resend);
		btnVerify = (Button) rootView.findViewById(R.id.btn_verify);
		btnSkip = (Button) rootView.findViewById(R.id.btn_skip);

		otp = "";

		etVerificationCode = (EditText) rootView
				.findViewById(R.id.et_verification_code);

		editVf1 = (EditText) rootView.findViewById(R.id.et_verification_code1);
		editVf2 = (EditText) rootView.findViewById(R.id.et_verification_code2);
		editVf3 = (EditText) rootView.findViewById(R.id.et_verification_code3);
		editVf4 = (EditText) rootView.findViewById(R.id.et_verification_code4);
		editVf5 = (EditText) rootView.findViewById(R.id.et_verification_code5);

		// Each digit field moves focus to the next one once it holds a character
		etVerificationCode.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Focus moves only when the field holds exactly one character, so pasting two
				// characters leaves focus where it is.
				if (etVerificationCode.getText().toString().length() == 1) {
					editVf1.requestFocus();

				}

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});
		editVf1 = (EditText) rootView.findViewById(R.id.et_verification_code1);

		editVf1.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (editVf1.getText().toString().length() == 1) {
					editVf2.requestFocus();

				}

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});

		editVf2 = (EditText) rootView.findViewById(R.id.et_verification_code2);

		editVf2.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (editVf2.getText().toString().length() == 1) {
					editVf3.requestFocus();

				}

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});

		editVf3 = (EditText) rootView.findViewById(R.id.et_verification_code3);

		editVf3.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (editVf3.getText().toString().length() == 1) {
					editVf4.requestFocus();

				}

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});

		editVf4 = (EditText) rootView.findViewById(R.id.et_verification_code4);

		editVf4.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (editVf4.getText().toString().length() == 1) {
					editVf5.requestFocus();

				}

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});

		editVf5 = (EditText) rootView.findViewById(R.id.et_verification_code5);

		// The last digit closes the keyboard
		editVf5.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (editVf5.getText().toString().length() == 1) {
					hideKeyboard();

				}

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});
		btnSkip.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				// CLEAR_TASK works only together with NEW_TASK; the pair empties the back stack so
				// Back cannot return to this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		btnResend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				apiType = API_Requests.ResendCode;
				resendCode();
			}
		});

		btnVerify.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Only the first field is checked for emptiness; empty later fields just make the
				// joined code shorter before the comparison.
				verificationCode = etVerificationCode.getText().toString();

				if (TextUtils.isEmpty(verificationCode)) {

					etVerificationCode.setError("Invalid data");
				} else {
					verifyCode();
				}

			}
		});

		return rootView;

	}

	/**
	 * Uses the last field's window token, and needs the fragment to be attached, since
	 * getActivity() is called.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(editVf5.getWindowToken(), 0);

	}

	private void verifyCode() {
		// For example, fields holding 1, 2, 3, 4, 5 and 6 give "123456".
		otp = etVerificationCode.getText().toString() + editVf1.getText().toString() + editVf2.getText().toString() + editVf3.getText().toString() + editVf4.getText().toString() + editVf5.getText().toString();
		
		// The check is done against the locally held OTP, with no network call; TextUtils.equals
		// also treats two nulls as equal.
		if(TextUtils.equals(DataHolder.getInstance().getOtp(), otp)){
			Utilities.getInstance().showToastMessage(getActivity(), "Verified");
			SharedPreferences settings = getActivity().getSharedPreferences(
					"SETTINGS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("chitbox_verified", true);
			// commit() writes synchronously, so the flag is saved before this activity finishes.
			editor.commit();
			
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			startActivity(intent);
			getActivity().finish();
		}else{
			Utilities.getInstance().showToastMessage(getActivity(), "OTP does not match");
		}
	}

	private void resendCode() {

		// Clearing the old OTP first means the previous code stops matching while the new one is
		// pending.
		DataHolder.getInstance().setOtp("");
		
		SharedPreferences settings = getActivity().getSharedPreferences(
				"SETTINGS", Context.MODE_PRIVATE);
		String existingId = settings.getString("chitbox_userid", "");

		String[] name = {"phone"};
		// The phone value is the code followed by the number, e.g. "44" and "7000000000" give
		// "447000000000".
		String[] values = {DataHolder.getInstance().getPhoneCode() + DataHolder.getInstance().getPhoneNumber()};

		// With no connection only a toast is shown, no task starts, and none of the task callbacks
		// run.
		if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
			apiType = API_Requests.ResendCode;
			// From Honeycomb on, execute() runs tasks one after another on a single serial
			// executor, so the thread pool is named explicitly to run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AsyncNameValueAPI(this,
						"https://pos-service.example/pos/index.php/api/verifyphone",
						name, values, "POST").executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new AsyncNameValueAPI(this,
						"https://pos-service.example/pos/index.php/api/verifyphone",
						name, values, "POST").execute();
			}

		} else {
			Utilities.getInstance().showToastMessage(getActivity(),
					"No internet connection");
		}

	}

	@Override
	public void onTaskStarted() {
		// A new dialog is created for each request, replacing the reference to any earlier one.
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage("Please wait...");
		// Taps outside the dialog do not close it while the request runs.
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	@Override
	public void onTaskSuccess(String response_code, String result) {
		switch (apiType) {

		// This branch saves the same flag as verifyCode but opens StartupInstructionActivity
		// instead of RegisterActivity.
		case VerifyCode:
			Utilities.getInstance().showToastMessage(getActivity(), "Verified");

			SharedPreferences settings = getActivity().getSharedPreferences(
					"SETTINGS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("chitbox_verified", true);
			editor.commit();
			
			Intent intent = new Intent(getActivity(),
					StartupInstructionActivity.class);

			startActivity(intent);
			getActivity().finish();
			break;
		case ResendCode:
			XMLParser parser = XMLParser.getInstance();
			// Takes the first response element of the parsed XML reply.
			Element ele = (Element) parser.getDomElement(result).getElementsByTagName("response").item(0);
			// The validate_code value becomes the OTP that verifyCode compares against.
			DataHolder.getInstance().setOtp(parser.getValue(ele, "validate_code"));
			Utilities.getInstance().showToastMessage(getActivity(),
					"Sent verification code to your number");
			break;

		}

		// Runs after either branch, so the dialog closes on every successful reply.
		pDialog.dismiss();
	}

	@Override
	public void onTaskFailure(String response_code, String description) {
		// Shows the description passed back by the failed task.
		Utilities.getInstance().showToastMessage(getActivity(), description);
		pDialog.dismiss();

	}

}
