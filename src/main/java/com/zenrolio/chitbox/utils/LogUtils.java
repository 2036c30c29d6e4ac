/*
 * Static wrapper that passes an error message and its cause straight to Log.e.
 */
package com.zenrolio.chitbox.utils;

import android.util.Log;

public class LogUtils {

	public static void LOGE(String tag, String message, Throwable cause) {
		Log.e(tag, message, cause);
	}
}
