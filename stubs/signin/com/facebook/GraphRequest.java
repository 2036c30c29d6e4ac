// Stand-in for the Facebook sign-in service, which is not available here.
// A request cannot reach the service, so it completes with no data.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		public void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphJSONObjectCallback callback;

	private GraphRequest(GraphJSONObjectCallback callback) {
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(callback);
	}

	public void setParameters(Bundle parameters) {
	}

	public void executeAsync() {
		callback.onCompleted(new JSONObject(), new GraphResponse());
	}
}
