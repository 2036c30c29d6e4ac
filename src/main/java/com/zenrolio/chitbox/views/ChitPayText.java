package com.zenrolio.chitbox.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, declared by class name in the layouts.
 */
public class ChitPayText extends TextView {

	public ChitPayText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
