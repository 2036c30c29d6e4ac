/*
 * Text field that hands its current text to a registered listener when the Back key reaches it
 * before the input method. It then lets default handling continue, so Back still acts as usual.
 */
package com.zenrolio.chitbox.mobile.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextWithBackCatch extends EditText {

	private EditTextImeBackListener mOnImeBack;

	public EditTextWithBackCatch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// This runs for both the down and the up event of one Back press, so the listener can be
		// called twice per press.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			if (mOnImeBack != null)
				mOnImeBack.onImeBack(getText().toString());

		}

		return super.onKeyPreIme(keyCode, event);

	}
	
	

	public void registerOnImeBackListener(EditTextImeBackListener listener) {
		mOnImeBack = listener;
	}
	
	/**
	 * After this call, Back presses are no longer reported.
	 */
	public void unregisterOnImeBack(){
		mOnImeBack=null;
	}

	public interface EditTextImeBackListener {
		public void onImeBack(String text);
	}

}
