package com.zenrolio.chitbox.webservice;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches the web service's XML replies and reads values out of them.
 */
public class XMLParser {
	private static final String TAG = "XMLParser";
	private static XMLParser parser;

	private XMLParser() {
	}

	public static XMLParser getInstance() {
		if (parser == null) {
			parser = new XMLParser();
		}
		return parser;
	}

	/**
	 * The system property chitbox.server (e.g. http://127.0.0.1:8089), when set, replaces the
	 * scheme and host of url; the path and query stay. Unset, url is returned as it is.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("chitbox.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		int host = url.indexOf("://");
		int path = url.indexOf('/', host < 0 ? 0 : host + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	/**
	 * GETs base + path and returns the body, or "" when the request fails.
	 */
	public String getXMLResponse(String base, String path) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(serverUrl(base + path)));
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "GET " + base + path + " failed", e);
			return "";
		}
	}

	/**
	 * POSTs xml as the request body (text/xml) and returns the reply, or null when the request
	 * fails.
	 */
	public String postXMLResponse(String url, String xml) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverUrl(url));
			StringEntity entity = new StringEntity(xml, "UTF-8");
			entity.setContentType("text/xml; charset=UTF-8");
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "POST " + url + " failed", e);
			return null;
		}
	}

	/**
	 * Parses xml into a Document, or returns null when it is not well-formed.
	 */
	public Document getDomElement(String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e(TAG, "Could not parse the reply", e);
			return null;
		}
	}

	/**
	 * Returns the text of the first element named tag anywhere under item, or "" when there is
	 * none.
	 */
	public String getValue(Element item, String tag) {
		if (item == null) {
			return "";
		}
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return "";
		}
		return nodes.item(0).getTextContent();
	}
}
