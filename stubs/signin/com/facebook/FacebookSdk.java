// Stand-in for the Facebook sign-in service, which is not available here.
// There is nothing to set up or log, so both calls do nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
