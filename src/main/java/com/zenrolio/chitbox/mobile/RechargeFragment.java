package com.zenrolio.chitbox.mobile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tells the merchant how to recharge the account balance. It calls no service.
 */
public class RechargeFragment extends Fragment {

	public static RechargeFragment newInstance(int sectionNumber) {
		RechargeFragment fragment = new RechargeFragment();
		Bundle args = new Bundle();
		args.putInt("ARG_SECTION_NUMBER", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public RechargeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The text is the layout's own (string text_recharge).
		return inflater.inflate(R.layout.fragment_recharge, container, false);
	}

}
