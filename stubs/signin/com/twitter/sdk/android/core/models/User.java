// Stand-in for the Twitter sign-in service, which is not available here.
package com.twitter.sdk.android.core.models;

public class User {
	public String name;
	public String email;
}
