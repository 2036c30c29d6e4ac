// Stand-in for the Facebook sign-in service, which is not available here.
package com.facebook;

public class AccessToken {
}
