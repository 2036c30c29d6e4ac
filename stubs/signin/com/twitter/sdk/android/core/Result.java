// Stand-in for the Twitter sign-in service, which is not available here.
package com.twitter.sdk.android.core;

public class Result<T> {
	public T data;
}
