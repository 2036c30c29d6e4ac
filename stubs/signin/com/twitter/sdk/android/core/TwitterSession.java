// Stand-in for the Twitter sign-in service, which is not available here.
package com.twitter.sdk.android.core;

public class TwitterSession {
	private long userId;

	public long getUserId() {
		return userId;
	}
}
