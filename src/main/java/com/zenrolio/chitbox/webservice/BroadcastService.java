/*
 * A started service that polls an account balance in the background and broadcasts it to receivers
 * inside the app. After each start, a handler runs a one-second first poll and then repeats every
 * 30 seconds until the service is destroyed. Each poll runs a task off the main thread that reads
 * a service count from the database and posts an XML balance request. On success it stores the
 * returned balance in the "SETTINGS" preferences. The task then broadcasts the stored balance and
 * a flag from the count through one reused intent. That intent is created in onCreate, so it
 * exists before any poll can use it.
 */
package com.zenrolio.chitbox.webservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.utils.Utilities;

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

public class BroadcastService extends Service {

	public static final String BROADCAST_ACTION = "com.websmithing.broadcasttest.displayevent";
	private static final String TAG = "BroadcastService";

	/**
	 * Created on the thread that builds the service, so the poll runnable and the toast both run
	 * on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * The single broadcast intent; each broadcast overwrites its extras in place.
	 */
	Intent intent;

	/**
	 * Written by the background task and read by DisplayLoggingInfo to set the hasValue extra.
	 */
	int counter = 0;

	String response_code;
	String description;

	@Override
	public void onCreate() {
		super.onCreate();

		System.out.println("service started");

		intent = new Intent(BROADCAST_ACTION);
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Removing pending callbacks first means a repeated start restarts the one-second delay.
		// Without it, a second chain of polls would stack on the first.
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 1000); // 1 second

	}

	private Runnable sendUpdatesToUI = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			// The serial executor queues a poll behind a slow one, so two polls never write the
			// counter and response_code at the same time. DisplayLoggingInfo is synchronized, as
			// a poll's broadcast can meet the one from the previous poll's onPostExecute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new NotifyAsync().executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR);
			} else {
				new NotifyAsync().execute();
			}

			// The next poll is scheduled 30 seconds after this run starts, not after the task
			// finishes, so the loop keeps going until onDestroy removes it.
			handler.postDelayed(this, 30 * 1000); // 30 seconds
		}
	};

	// broadcast the stored balance and whether any services exist
	private synchronized void DisplayLoggingInfo() {
		Log.d(TAG, "entered DisplayLoggingInfo");

		SharedPreferences userDetails = getSharedPreferences("SETTINGS",
				MODE_PRIVATE);
		String balance = userDetails.getString("balance", "");
		// Only a positive count gives hasValue true; zero gives false. The balance is an empty
		// string if none was ever stored.
		if (counter > 0) {
			intent.putExtra("hasValue", true);
		} else {
			intent.putExtra("hasValue", false);
		}
		intent.putExtra("balance", balance);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// This only stops future polls; a task already running still finishes and broadcasts.
		handler.removeCallbacks(sendUpdatesToUI);
		super.onDestroy();
	}

	/**
	 * Sends the stored credentials both as form fields and as two headers. It reads the "balance"
	 * child of the first "response" element and stores it without checking any response code.
	 */
	private void callAPI() {
		SharedPreferences userDetails = getSharedPreferences("SETTINGS",
				MODE_PRIVATE);

		String retailerID = userDetails.getString("chitbox_retailerid", "");
		String terminalID = userDetails.getString("chitbox_terminalid", "");
		String password = userDetails.getString("chitbox_password", "");
		String secure_code = userDetails.getString("chitbox_securecode", "");
		XMLParser xmlParser;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String PHP_URL_TEMP = "https://pos-service.example/pos/index.php/api/balance";
		HttpEntity entity;
		HttpClient httpclient;
		String result = null;
		nameValuePairs.add(new BasicNameValuePair("terminal_id", terminalID));
		nameValuePairs.add(new BasicNameValuePair("retailer_id", retailerID));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("code", secure_code));
		XMLParser parser = XMLParser.getInstance();

		httpclient = createHttpClient();
		HttpPost httppost = new HttpPost(PHP_URL_TEMP);
		httppost.setHeader("X_ASCCPE_USERNAME", terminalID);
		httppost.setHeader("X_ASCCPE_PASSWORD", password);
		try {
			System.out
					.println("size of namevalue pair post :"
							+ nameValuePairs.size());
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			entity = response.getEntity();
			// If any of the caught exceptions is thrown, result stays null and the store step
			// below is skipped.
			result = EntityUtils.toString(entity);
		} catch (UnsupportedEncodingException error) {
			error.printStackTrace();
		} catch (ClientProtocolException error) {
			error.printStackTrace();
		} catch (IOException error) {
			error.printStackTrace();
		}

		if (result != null && result.length() > 0) {
			xmlParser = XMLParser.getInstance();
			Document doc = xmlParser.getDomElement(result);
			NodeList node = doc.getElementsByTagName("response");
			Element ele = (Element) node.item(0);

			System.out.println("Balance service:"
					+ parser.getValue(ele, "balance"));
			Editor editor = userDetails.edit();
			editor.putString("balance", parser.getValue(ele, "balance"));
			editor.commit();

		}

	}

	/**
	 * Builds a new client on every call: HTTP/1.1 with an ISO-8859-1 content charset and
	 * expect-continue enabled. It uses a thread-safe connection manager over plain sockets on port
	 * 80 and SSL sockets on port 443.
	 */
	private HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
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

	// escapes XML special characters so values cannot alter the request structure
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Ampersands are replaced first so the entities added by the later replacements are not
		// escaped again; for example a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private void callApi() {

		SharedPreferences settings = getSharedPreferences("SETTINGS",
				MODE_PRIVATE);
		Editor edit = settings.edit();
		String request = "";

		String password = settings.getString("chitbox_password", "");
		String username = settings.getString("chitbox_username", "");
		String account_number = settings.getString("chitbox_accountid", "");
		// Each stored value is escaped before being placed between tags. A missing setting is sent
		// as an empty string, since the preferences default is "".
		request = "<request method=\"account.getBalance\"> <credentials><username>"
				+ escapeXml(username)
				+ "</username><password>"
				+ escapeXml(password)
				+ "</password></credentials><account><account_no>"
				+ escapeXml(account_number) + "</account_no></account></request>";

		System.out.print("REQ account.getBalance");

		// The connectivity check comes first; without a connection no request is sent and the
		// stored balance stays as it was.
		if (Utilities.getInstance().isConnectingToInternet(
				getApplicationContext())) {
			XMLParser xmlParser = XMLParser.getInstance();
			String response = xmlParser.postXMLResponse(
					"https://pos-service.example/pos/index.php/apiv2", request);
			if (response != null && response.length() > 0) {
				Document doc = xmlParser.getDomElement(response); // gets the
																	// response
				NodeList nl = doc.getElementsByTagName("response");
				Element ele = (Element) nl.item(0);
				response_code = xmlParser.getValue(ele, "response_code");
				// Only code "100" stores the new balance and broadcasts at once. Any other code
				// leaves the stored balance unchanged and is kept only in response_code.
				if (response_code.equals("100")) {
					SharedPreferences userDetails = getSharedPreferences(
							"SETTINGS", MODE_PRIVATE);
					Editor e = userDetails.edit();
					e.putString("balance", xmlParser.getValue(ele, "balance"));
					e.commit();

					DisplayLoggingInfo();

				}

			} else {
				// A null or empty reply is recorded as code "10000" with a description, and
				// nothing is stored.
				description = "Network issues";
				response_code = "10000";
			}
		} else {
			// toasts must be shown from the main thread
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),
							"No internet connection", Toast.LENGTH_SHORT)
							.show();
				}
			});
		}

	}

	private class NotifyAsync extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs off the main thread. If counting services throws, counter keeps its previous value
		 * and callApi is skipped for this poll.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				counter = DatabaseConfig.dbManager.getCountServices();
				callApi();
			} catch (NullPointerException e) {
			}
			return null;
		}

		/**
		 * Runs on the main thread after every poll, so a poll that got code "100" broadcasts
		 * twice. The first broadcast comes from callApi and the second from here, both carrying
		 * the same stored balance.
		 */
		protected void onPostExecute(Void result) {
			DisplayLoggingInfo();
			super.onPostExecute(result);
		}
	};

}
