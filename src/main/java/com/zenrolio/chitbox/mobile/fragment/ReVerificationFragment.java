/*
 * Shows the re-verification screen by inflating its layout, with no listeners, state or data of
 * its own.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrolio.chitbox.mobile.R;

public class ReVerificationFragment extends Fragment {

    /**
     * Public because the framework re-creates fragments through a no-argument constructor.
     */
    public ReVerificationFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_re_verification, container, false);

        return rootView;
    }


}
