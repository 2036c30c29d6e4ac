/*
 * Runs one request on a background thread, then parses the reply on the main thread and picks the
 * listener callback. The xml constructor goes through XMLParser's GET and POST helpers. The
 * pair-list constructor sends a form POST, adding the credential headers when a username is given.
 * Whether nameValuePairs is null decides which path runs. A null or empty reply, unparseable XML,
 * or a reply with no response element all end as failure code 10000.
 */
package com.zenrolio.chitbox.webservice;

import android.os.AsyncTask;
import android.util.Log;

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Calls the web service off the main thread. The listener hears onTaskStarted first, then
 * onTaskSuccess with the raw reply when response/response_code is 100, or else onTaskFailure with
 * response/description.
 */
public class AsyncForAPICall extends AsyncTask<Void, Void, String> {
	private static final String TAG = "AsyncForAPICall";

	private AsyncCompleteListener listener;
	private String url, xml, method, username, password;
	/**
	 * Set only by the form constructor, and doInBackground branches on whether it is null.
	 */
	private List<NameValuePair> nameValuePairs;

	/**
	 * "POST" sends xml to url; "GET" fetches url + xml, where xml is the path.
	 */
	public AsyncForAPICall(AsyncCompleteListener listener, String url, String xml, String method) {
		this.listener = listener;
		this.url = url;
		this.xml = xml;
		this.method = method;
	}

	/**
	 * Form-POSTs the pairs to url, signed with the X_ASCCPE headers.
	 */
	public AsyncForAPICall(AsyncCompleteListener listener, String url,
			List<NameValuePair> nameValuePairs, String username, String password) {
		this.listener = listener;
		this.url = url;
		this.nameValuePairs = nameValuePairs;
		this.username = username;
		this.password = password;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.onTaskStarted();
	}

	@Override
	protected String doInBackground(Void... params) {
		XMLParser xmlParser = XMLParser.getInstance();
		if (nameValuePairs == null) {
			// Any method other than "GET", including null, is sent as a POST.
			if ("GET".equals(method)) {
				return xmlParser.getXMLResponse(url, xml);
			}
			return xmlParser.postXMLResponse(url, xml);
		}
		try {
			HttpClient httpclient = new DefaultHttpClient();
			// serverUrl may replace the host through the chitbox.server property, as the XMLParser
			// paths do.
			HttpPost httppost = new HttpPost(XMLParser.serverUrl(url));
			// AsyncNameValueAPI sends no credentials.
			if (username != null) {
				httppost.setHeader("X_ASCCPE_USERNAME", username);
				httppost.setHeader("X_ASCCPE_PASSWORD", password);
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			// The body is returned whatever the HTTP status, because success is judged only from
			// response_code in onPostExecute.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "POST " + url + " failed", e);
			// This null ends as the network-issues failure. So do postXMLResponse's null and,
			// through the length check, getXMLResponse's "".
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Document doc = null;
		if (result != null && result.length() > 0) {
			doc = XMLParser.getInstance().getDomElement(result);
		}
		// getElementsByTagName searches the whole tree, and only the first response element is
		// read.
		Element ele = doc == null ? null : (Element) doc.getElementsByTagName("response").item(0);
		if (ele == null) {
			listener.onTaskFailure("10000", "Network issues");
			return;
		}
		XMLParser xmlParser = XMLParser.getInstance();
		String response_code = xmlParser.getValue(ele, "response_code");
		// getValue returns "" rather than null for a missing code, so such a reply reaches
		// onTaskFailure with code "".
		if (response_code.equals("100")) {
			listener.onTaskSuccess(response_code, result);
		} else {
			listener.onTaskFailure(response_code, xmlParser.getValue(ele, "description"));
		}
	}
}
