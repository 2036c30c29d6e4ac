// Stand-in for the Facebook sign-in service, which is not available here.
// No sign-in activity ever returns a result, so there is nothing to hand on.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
