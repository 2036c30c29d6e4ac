// Stand-in for the Facebook sign-in service, which is not available here.
// Every login attempt ends in the registered callback's onError.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
	private static LoginManager loginManager;
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		if (loginManager == null) {
			loginManager = new LoginManager();
		}
		return loginManager;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (callback != null) {
			callback.onError(new FacebookException("Sign-in is not available"));
		}
	}
}
