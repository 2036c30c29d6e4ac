// Stand-in for the Facebook sign-in service, which is not available here.
// No login succeeds here, so no result is ever made.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	private AccessToken accessToken;

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
