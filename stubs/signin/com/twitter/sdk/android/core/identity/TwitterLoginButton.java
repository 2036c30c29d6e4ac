// Stand-in for the Twitter sign-in service, which is not available here.
// A click reports to the callback that sign-in failed.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
	private Callback<TwitterSession> callback;

	public TwitterLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.failure(new TwitterException("Sign-in is not available"));
				}
			}
		});
	}

	public void setCallback(Callback<TwitterSession> callback) {
		this.callback = callback;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
