// Stand-in for the Twitter sign-in service, which is not available here.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

	public TwitterException(String message) {
		super(message);
	}
}
