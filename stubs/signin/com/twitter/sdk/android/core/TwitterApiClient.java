// Stand-in for the Twitter sign-in service, which is not available here.
// Without a session no service can be reached.
package com.twitter.sdk.android.core;

public class TwitterApiClient {

	public TwitterApiClient(TwitterSession session) {
	}

	protected <T> T getService(Class<T> service) {
		throw new TwitterException("Sign-in is not available");
	}
}
