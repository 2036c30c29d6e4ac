/*
 * Sends a password-reset request for a username and email and reports the server's answer as a
 * toast. The button click checks both fields, and only when both hold text does callApi build an
 * XML request and post it. The fragment is its own listener, so its task callbacks show a progress
 * dialog and dismiss it once the request ends.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.utils.ToastUtils;
import com.zenrolio.chitbox.webservice.AsyncForAPICall;

public class ResetFragment extends Fragment implements AsyncCompleteListener {

    /**
     * Public and empty because the framework re-creates fragments through a no-argument
     * constructor.
     */
    public ResetFragment() {

    }

    EditText editUserName;
    EditText editEmail;
    Button btnReset;

    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set once when the fragment is created, not each time its view is rebuilt.
        getActivity().setTitle("Reset password");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reset, container, false);

        editUserName = (EditText) rootView.findViewById(R.id.edit_user_name);
        editEmail = (EditText) rootView.findViewById(R.id.edit_email);

        btnReset = (Button) rootView.findViewById(R.id.btn_fgt_paswd);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fields are checked separately so each empty one shows its own error, and
                // the request is only sent when neither is empty.
                if (TextUtils.isEmpty(editUserName.getText().toString())) {
                    editUserName.setError("Username cannot be empty");
                }
                if (TextUtils.isEmpty(editEmail.getText().toString())) {
                    editEmail.setError("Email cannot be empty");
                }
                if (!TextUtils.isEmpty(editEmail.getText().toString()) && !TextUtils.isEmpty(editUserName.getText().toString())) {
                    callApi();
                }


            }
        });


        return rootView;
    }

    private void callApi() {


        // Both inputs are HTML-escaped so characters such as < or & keep the XML request well
        // formed.
        String inputxml = "<request method=\"user.resetPassword\"><user><username>" + TextUtils.htmlEncode(editUserName.getText().toString()) + "</username><email>" + TextUtils.htmlEncode(editEmail.getText().toString()) + "</email></user> </request>";
        if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
            // From API level 11 the task runs on the thread pool instead of the serial default of
            // execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AsyncForAPICall(this, "https://posapi.example/pos/index.php/apiv2", inputxml, "POST").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new AsyncForAPICall(this, "https://posapi.example/pos/index.php/apiv2", inputxml, "POST").execute();
            }
        } else {
            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onTaskStarted() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Resetting password...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onTaskSuccess(String response_code, String result) {

        progressDialog.dismiss();

        // The whole response text is shown as received, without parsing the XML.
        ToastUtils.showShortToast(getActivity(),result);
    }

    @Override
    public void onTaskFailure(String response_code, String description) {

        // Failure only closes the dialog and shows the description; the typed fields are kept, so
        // the request can be sent again.
        progressDialog.dismiss();
        ToastUtils.showShortToast(getActivity(),description);

    }
}
