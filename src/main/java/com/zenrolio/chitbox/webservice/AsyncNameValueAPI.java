/*
 * Turns two parallel arrays into form pairs and passes them to AsyncForAPICall's pair-list
 * constructor. The credentials are null, so no X_ASCCPE headers are sent.
 */
package com.zenrolio.chitbox.webservice;

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form-POSTs names[i]=values[i] to url, without credentials. The listener is called as in
 * AsyncForAPICall.
 */
public class AsyncNameValueAPI extends AsyncForAPICall {

	public AsyncNameValueAPI(AsyncCompleteListener listener, String url, String[] names,
			String[] values, String method) {
		super(listener, url, pairs(names, values), null, null);
	}

	private static List<NameValuePair> pairs(String[] names, String[] values) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// names sets the count. A shorter values array throws ArrayIndexOutOfBoundsException, and
		// extra values are ignored. For example, names {a, b} with values {1, 2} gives a=1 and
		// b=2.
		for (int i = 0; i < names.length; i++) {
			nameValuePairs.add(new BasicNameValuePair(names[i], values[i]));
		}
		return nameValuePairs;
	}
}
