/*
 * Drives the code verification screen. Verify posts the stored user ID with the typed code, and
 * Resend posts the user ID alone, each through AsyncNameValueAPI with this fragment as its
 * listener. apiType records which request went out last, and onTaskSuccess switches on it. A
 * successful verify stores chitbox_verified in SETTINGS, opens StartupInstructionActivity and
 * finishes the current activity. onTaskStarted shows a progress dialog, which the success and
 * failure callbacks and onDestroyView dismiss.
 */
package com.zenrolio.chitbox.mobile;

import android.annotation.SuppressLint;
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

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.AsyncNameValueAPI;

@SuppressLint("NewApi")
public class VerificationFragment extends Fragment implements
		AsyncCompleteListener {
	String description;
	String response_code;
	private String verificationCode;
	private EditText etVerificationCode;
	private Button btnResend;
	private Button btnVerify;
	private ProgressDialog pDialog;

	/**
	 * Lets onTaskSuccess tell which request a reply belongs to, since both requests report to the
	 * same callbacks.
	 */
	private enum API_Requests {
		VerifyCode, ResendCode
	}

	private API_Requests apiType;

	public VerificationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_verification,
				container, false);
		etVerificationCode = (EditText) rootView
				.findViewById(R.id.et_verification_code);
		btnResend = (Button) rootView.findViewById(R.id.btn_resend);
		btnVerify = (Button) rootView.findViewById(R.id.btn_verify);
		btnResend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apiType = API_Requests.ResendCode;
				resendCode();
			}
		});
		btnVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				verificationCode = etVerificationCode.getText().toString();
				// Only an empty entry is rejected here; a code of any other length is sent to the
				// server as typed.
				if (TextUtils.isEmpty(verificationCode)) {
					etVerificationCode.setError("Invalid data");
				} else {
					verifyCode();
				}
			}
		});
		return rootView;
	}

	private void verifyCode() {
		String userID = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
				.getString("chitbox_userid", "");
		String name[] = { "user_id", "code" };
		String values[] = { userID, verificationCode };
		// With no connection nothing is sent, apiType keeps its earlier value, and only a toast is
		// shown.
		if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
			apiType = API_Requests.VerifyCode;
			// From Honeycomb on, the thread pool keeps this request from queuing behind other
			// tasks on the serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AsyncNameValueAPI(
						this,
						"https://service.example/pos/index.php/api/verifycode",
						name, values, "POST").executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new AsyncNameValueAPI(
						this,
						"https://service.example/pos/index.php/api/verifycode",
						name, values, "POST").execute();
			}
		} else {
			Utilities.getInstance().showToastMessage(getActivity(),
					"No internet connection");
		}
	}

	private void resendCode() {
		String userID = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
				.getString("chitbox_userid", "");
		String name[] = { "user_id" };
		String values[] = { userID };
		if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
			apiType = API_Requests.ResendCode;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AsyncNameValueAPI(
						this,
						"https://service.example/pos/index.php/api/resendcode",
						name, values, "POST").executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new AsyncNameValueAPI(
						this,
						"https://service.example/pos/index.php/api/resendcode",
						name, values, "POST").execute();
			}
		} else {
			Utilities.getInstance().showToastMessage(getActivity(),
					"No internet connection");
		}
	}

	@Override
	public void onTaskStarted() {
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
		switch (apiType) {
		case VerifyCode:
			Utilities.getInstance().showToastMessage(getActivity(), "Verified");
			SharedPreferences settings = getActivity().getSharedPreferences(
					"SETTINGS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The flag is committed before the next activity starts, so that activity can already
			// read it.
			editor.putBoolean("chitbox_verified", true);
			editor.commit();
			Intent intent = new Intent(getActivity(),
					StartupInstructionActivity.class);
			startActivity(intent);
			// Finishing the activity removes it, so Back from the startup instructions does not
			// return to this screen.
			getActivity().finish();
			break;
		case ResendCode:
			Utilities.getInstance().showToastMessage(getActivity(),
					"Sent verification code to your number");
			break;
		default:
			break;
		}
		pDialog.dismiss();
	}

	@Override
	public void onTaskFailure(String response_code, String description) {
		// The toast is skipped once the fragment has left its activity, but the dialog is still
		// dismissed.
		if (getActivity() != null)
			Utilities.getInstance().showToastMessage(getActivity(), description);
		pDialog.dismiss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closed while its window is still there; a reply after this finds no activity.
		if (pDialog != null)
			pDialog.dismiss();
	}
}
