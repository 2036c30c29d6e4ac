/*
 * Wraps a platform DatePickerDialog in a fragment. newInstance keeps the context, the title
 * resource and the start date in fields, and onCreateDialog seeds the picker from that date. The
 * picked day then goes to whatever listener was registered through setDateDialogFragmentListener.
 */
package com.zenrolio.chitbox.mobile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker dialog that opens on the given date and hands the picked date to its listener.
 */
public class DateDialogFragment extends DialogFragment {

	public interface DateDialogFragmentListener {
		public void dateDialogFragmentDateSet(Calendar date);
	}

	private Context mContext;
	private int mTitle;
	private Calendar mDate;
	private DateDialogFragmentListener mListener;

	public static DateDialogFragment newInstance(Context context, int titleResource, Calendar date) {
		DateDialogFragment dialog = new DateDialogFragment();
		dialog.mContext = context;
		dialog.mTitle = titleResource;
		dialog.mDate = date;
		return dialog;
	}

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// mDate must be set before the dialog is built. Its YEAR, MONTH and DAY_OF_MONTH fill the
		// picker, and MONTH is zero-based as Calendar keeps it.
		DatePickerDialog dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar picked = Calendar.getInstance();
				// Only the date fields are replaced, so picked keeps the current time of day. The
				// month stays zero-based, so March arrives here as 2.
				picked.set(year, month, day);
				// With no listener registered, the pick is dropped without notice.
				if (mListener != null)
					mListener.dateDialogFragmentDateSet(picked);
			}
		}, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(mTitle);
		return dialog;
	}

}
