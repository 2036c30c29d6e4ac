/*
 * Hosts a fragment that shows welcome text, asks the server whether the saved user's terminal is
 * active, and lets the user continue to HomeActivity only when it is. When its view is created,
 * the fragment posts the stored chitbox_userid to the confirm-account endpoint through
 * AsyncNameValueAPI, with itself as the listener. onTaskStarted shows the title-bar spinner.
 * onTaskSuccess reads terminal_status from the XML reply, stores chitbox_enabled in the "SETTINGS"
 * preferences and restyles the button. The button reads that stored flag when it is clicked, so it
 * opens the home screen only after a reply has stored true. The fragment reaches the spinner
 * methods by casting getActivity(), so it must be attached to this activity.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.activity.HomeActivity;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.AsyncNameValueAPI;
import com.zenrolio.chitbox.webservice.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StartupInstructionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_startup_instruction);

		// The spinner starts hidden and is turned on only by the fragment's onTaskStarted.
		progressOff();

		// After recreation the fragment manager restores the existing fragment, so adding one
		// again would stack a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	public void progressOn() {
		setProgressBarIndeterminateVisibility(true);
	}

	public void progressOff() {
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements
			AsyncCompleteListener {
		Button btnCheck;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View rootView = inflater.inflate(
					R.layout.fragment_startup_instruction, container, false);
			btnCheck = (Button) rootView.findViewById(R.id.btn_check);
			// This is declared final so the click listener can use it; the flag is read when the
			// button is clicked, not when the view is created.
			final SharedPreferences settings = getActivity()
					.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

			TextView tvPrompt = (TextView) rootView
					.findViewById(R.id.tv_prompt);
			TextView tvPromptSec = (TextView) rootView
					.findViewById(R.id.tv_prompt_sec);

			tvPrompt.setText("Hello there,Thank " + "you for creating"
					+ "\nyour new ChitBox account.\n\n");
			tvPromptSec
					.setText("As a newly registered merchant, you are on the Starter plan, which means you can sell airtime pins or do a virtual top-up to anyone and earn money in return.\n\n"
							+ "For more details on how to recharge your account, please go through your mail or call 0800 000 0001, 0800 000 0002\n"
							+ "BB Pin: 12345678\n"
							+ "Skype: support_account\n"
							+ "Email: support@mail.example");

			// The check is sent each time the view is created, including after a configuration
			// change.
			callAPI();

			btnCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The default is false, so a click before any successful reply only shows the
					// toast.
					if (settings.getBoolean("chitbox_enabled", false)) {
						Intent intent = new Intent(getActivity(),
								HomeActivity.class);
						startActivity(intent);
						// Finishing removes this screen, so Back from HomeActivity does not return
						// to it.
						getActivity().finish();
					} else {
						Utilities.getInstance().showToastMessage(getActivity(),
								"Account Disabled");
					}

				}
			});

			return rootView;
		}

		@Override
		public void onTaskStarted() {
			((StartupInstructionActivity) getActivity()).progressOn();
		}

		@Override
		public void onTaskSuccess(String response_code, String result) {
			// A reply that comes after the fragment left its activity has no screen to update.
			if (getActivity() == null)
				return;
			XMLParser xmlParser = XMLParser.getInstance();
			SharedPreferences settings = getActivity().getSharedPreferences(
					"SETTINGS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Only the first "response" element is read. A terminal_status of exactly "ACTIVE"
			// stores true and shows the green "Start Here" button; any other value, including
			// "active", stores false and shows the red button.
			org.w3c.dom.Document doc = xmlParser.getDomElement(result);
			NodeList node = doc.getElementsByTagName("response");
			Element ele = (Element) node.item(0);
			String status = xmlParser.getValue(ele, "terminal_status");
			if (status.equals("ACTIVE")) {
				editor.putBoolean("chitbox_enabled", true);
				editor.commit();
				btnCheck.setText("Start Here");
				btnCheck.setBackgroundResource(R.drawable.selector_green_round_rect_button);
				btnCheck.setVisibility(View.VISIBLE);
			} else {
				editor.putBoolean("chitbox_enabled", false);
				editor.commit();
				btnCheck.setText("Account Disabled");
				btnCheck.setBackgroundResource(R.drawable.selector_red_round_rect_button);
				btnCheck.setVisibility(View.VISIBLE);
			}
			((StartupInstructionActivity) getActivity()).progressOff();

		}

		@Override
		public void onTaskFailure(String response_code, String description) {
			if (getActivity() == null)
				return;
			Utilities.getInstance().showToastMessage(getActivity(), description);
			((StartupInstructionActivity) getActivity()).progressOff();
		}

		private void callAPI() {
			SharedPreferences settings = getActivity().getSharedPreferences(
					"SETTINGS", Context.MODE_PRIVATE);
			// An empty string is sent when no user ID has been saved yet.
			String userID = settings.getString("chitbox_userid", "");
			String[] name = { "user_id" };
			String[] values = { userID };

			// Offline, no request is made, so the spinner stays off and chitbox_enabled keeps
			// whatever was stored earlier.
			if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
				// From Honeycomb on, AsyncTask runs tasks one at a time by default; the thread
				// pool executor lets this request run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new AsyncNameValueAPI(
							this,
							"https://api.example/pos/index.php/api/confirmaccount",
							name, values, "POST").executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new AsyncNameValueAPI(
							this,
							"https://api.example/pos/index.php/api/confirmaccount",
							name, values, "POST").execute();
				}
			} else {
				Utilities.getInstance().showToastMessage(getActivity(),
						"No internet connection");
			}
		}

	}
}
