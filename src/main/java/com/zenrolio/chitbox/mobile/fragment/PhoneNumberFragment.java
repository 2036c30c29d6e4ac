/*
 * Collects a phone number with a country code, checks it with the server, and on Register requests
 * a one-time code before opening the verification screen. Pressing an editor action with text, or
 * closing the keyboard with back, runs an availability check whose success enables Register, and
 * any edit disables it again, so Register only sends a number that passed its latest check.
 * Register stores the code and number in DataHolder and posts the joined number. The fragment
 * itself listens to that request, saving the returned code in DataHolder and starting
 * VerificationActivity. One progressDialog field is shared by both requests: each onTaskStarted
 * creates it before the matching success or failure dismisses it.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.activity.VerificationActivity;
import com.zenrolio.chitbox.mobile.customview.EditTextWithBackCatch;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.utils.ToastUtils;
import com.zenrolio.chitbox.webservice.AsyncForAPICall;
import com.zenrolio.chitbox.webservice.AsyncNameValueAPI;
import com.zenrolio.chitbox.webservice.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhoneNumberFragment extends Fragment implements AsyncCompleteListener {


    EditTextWithBackCatch editPhoneNumber;
    Button btnRegister;

    ProgressDialog progressDialog;
    boolean isChecking;
    /**
     * Starts true so the first back press that hides the keyboard runs a check; each back press
     * then flips it, so presses alternate between checking and only hiding the keyboard.
     */
    boolean isVerified = true;

    private Spinner spCcode;

    /**
     * Filled by the Register click just before callAPI and paired by position with name, so the
     * request sends the single field phone.
     */
    private String[] values = null;
    private String[] name = {"phone"};


    /**
     * Kept public and empty because the framework re-creates fragments through a no-argument
     * constructor.
     */
    public PhoneNumberFragment() {
    }

    public static PhoneNumberFragment newInstance() {
        PhoneNumberFragment fragment = new PhoneNumberFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_phone_number, container, false);

        getActivity().setTitle("Register Phone Number");

        editPhoneNumber = (EditTextWithBackCatch) rootView.findViewById(R.id.edit_phone_number);
        editPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action with non-empty text starts a check, while an empty field only
                // gets an error on Done; returning false leaves the action unconsumed, so the
                // system's default handling still runs.
                if (!TextUtils.isEmpty(editPhoneNumber.getText().toString())) {

                    validatePhoneNumber();
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editPhoneNumber.setError("Field cannot be empty!");
                }
                return false;
            }
        });

        editPhoneNumber.registerOnImeBackListener(new EditTextWithBackCatch.EditTextImeBackListener() {
            @Override
            public void onImeBack(String text) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editPhoneNumber.getWindowToken(), 0);

                if (isVerified) {
                    isVerified = false;
                    validatePhoneNumber();
                } else {
                    isVerified = true;
                }
            }
        });


        spCcode = (Spinner) rootView.findViewById(R.id.sp_ccode);


        btnRegister = (Button) rootView.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(editPhoneNumber.getText().toString())) {
                    editPhoneNumber.setError("Field cannot be empty!");
                } else {


                    DataHolder.getInstance().setPhoneNumber(editPhoneNumber.getText().toString());
                    DataHolder.getInstance().setPhoneCode(String.valueOf(spCcode.getSelectedItem()));
                    // The request sends the spinner item's text joined straight to the number, for
                    // example an item "+1" and number "5550100" give "+15550100", while DataHolder
                    // keeps the two parts separately.
                    values = new String[]{spCcode.getSelectedItem() + editPhoneNumber.getText().toString()};

                    callAPI();
                }


            }
        });

        // Disabled from the start, so even the first number must pass a check before it can be
        // sent.
        btnRegister.setEnabled(false);
        // A number edited after its check must be checked again before Register.
        editPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnRegister.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return rootView;
    }


    private void validatePhoneNumber() {


        // The typed number is HTML-escaped so characters such as < or & keep the XML well formed;
        // the email element is sent empty.
        final String inputxml = "<request method=\"user.checkAvailability\"><user><phone>" + spCcode.getSelectedItem() + TextUtils.htmlEncode(editPhoneNumber.getText().toString()) + "</phone><email></email></user></request>";
        if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
            // From API level 11 on, plain execute() runs AsyncTasks one at a time, so the thread
            // pool executor keeps this check from waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AsyncForAPICall(new AsyncCompleteListener() {
                    @Override
                    public void onTaskStarted() {

                        btnRegister.setEnabled(false);
                        // A non-cancelable dialog blocks input until the check reports success or
                        // failure.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Checking Phone number...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                    }

                    @Override
                    public void onTaskSuccess(String response_code, String result) {

                        isChecking = false;

                        // Success is the only place Register becomes enabled.
                        btnRegister.setEnabled(true);
                        progressDialog.dismiss();
                        btnRegister.requestFocus();

                        // Reads the description child of the first response element and shows it
                        // as a toast.
                        XMLParser parser = XMLParser.getInstance();
                        Document doc = parser.getDomElement(result); // getting
                        // DOM element
                        NodeList nl = doc.getElementsByTagName("response");
                        Element e = (Element) nl.item(0);
                        String description = parser.getValue(e, "description");
                        Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onTaskFailure(String response_code, String description) {
                        isChecking = false;
                        btnRegister.setEnabled(false);
                        progressDialog.dismiss();
                        // Clearing the field fires the text watcher, which keeps Register
                        // disabled, and focus returns to the field so the number can be typed
                        // again.
                        editPhoneNumber.setText("");
                        editPhoneNumber.requestFocus();
                        Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                    }
                }, "https://posapi.example/pos/index.php/apiv2_1", inputxml, "POST").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Same check for older API levels; this branch sets isChecking to true on success
                // and does not move focus to Register.
                new AsyncForAPICall(new AsyncCompleteListener() {
                    @Override
                    public void onTaskStarted() {

                        btnRegister.setEnabled(false);
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Checking Phone number...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                    }

                    @Override
                    public void onTaskSuccess(String response_code, String result) {

                        isChecking = true;
                        btnRegister.setEnabled(true);
                        progressDialog.dismiss();

                        XMLParser parser = XMLParser.getInstance();
                        Document doc = parser.getDomElement(result); // getting
                        // DOM element
                        NodeList nl = doc.getElementsByTagName("response");
                        Element e = (Element) nl.item(0);
                        String description = parser.getValue(e, "description");
                        Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onTaskFailure(String response_code, String description) {

                        btnRegister.setEnabled(false);
                        progressDialog.dismiss();
                        editPhoneNumber.setText("");
                        editPhoneNumber.requestFocus();
                        Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                    }

                }, "https://posapi.example/pos/index.php/apiv2_1", inputxml, "POST").execute();
            }
        } else {
            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * Posts the number built on Register; its start, success and failure come back to this
     * fragment's own onTaskStarted, onTaskSuccess and onTaskFailure.
     */
    private void callAPI() {

        if (Utilities.getInstance().isConnectingToInternet(getActivity())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                new AsyncNameValueAPI(this, "https://posapi.example/pos/index.php/api/verifyphone", name, values, "POST").executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new AsyncNameValueAPI(this, "https://posapi.example/pos/index.php/api/verifyphone", name, values, "POST").execute();
            }
        } else {
            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTaskStarted() {
        // Creates a fresh dialog for each request, replacing whatever an earlier check left in the
        // shared field.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Getting OTP...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onTaskSuccess(String response_code, String result) {
        progressDialog.dismiss();


        XMLParser parser = XMLParser.getInstance();
        Document doc = parser.getDomElement(result); // getting
        // DOM element
        NodeList nl = doc.getElementsByTagName("response");
        Element ele = (Element) nl.item(0);
        // The validate_code value is stored in DataHolder before VerificationActivity starts, so
        // it is already saved when that screen opens.
        String otp = parser.getValue(ele, "validate_code");

        DataHolder.getInstance().setOtp(otp);
        ToastUtils.showShortToast(getActivity(), "Sent verification code to your number");

        Intent i = new Intent(getActivity(), VerificationActivity.class);
        startActivity(i);


    }

    @Override
    public void onTaskFailure(String response_code, String description) {
        // Only the dialog is closed; the number and Register's state stay as they were, so the
        // request can be sent again.
        progressDialog.dismiss();
        ToastUtils.showShortToast(getActivity(), description);
    }

}
