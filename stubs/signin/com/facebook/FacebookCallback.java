// Stand-in for the Facebook sign-in service, which is not available here.
package com.facebook;

public interface FacebookCallback<RESULT> {
	public void onSuccess(RESULT result);

	public void onCancel();

	public void onError(FacebookException error);
}
