/*
 * Registers a new account from a form of name, email, password and secure code, which can be
 * prefilled from a Facebook or Twitter login. The send button starts disabled and is enabled only
 * after an email availability check, posted as XML, ends in success or failure. That check runs
 * when the email editor reports an action, when the password field gains focus, or after a
 * Facebook prefill. Sending posts the form values plus the phone code and number from DataHolder
 * as keyed fields. The activity itself receives that result, saves the returned account ids to
 * shared preferences and moves on to StartupInstructionActivity. One progress dialog field is
 * shared by the email check and the registration call.
 */
package com.zenrolio.chitbox.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.webservice.AsyncForAPICall;
import com.zenrolio.chitbox.webservice.AsyncNameValueAPI;
import com.zenrolio.chitbox.webservice.XMLParser;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.User;

import java.util.Arrays;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Acts as the listener only for the registration call made in callAPI; the email check passes its
 * own anonymous listener instead.
 */
public class RegisterActivity extends Activity implements AsyncCompleteListener {
    private Button btnSend;

    /**
     * Shared by the email check and the registration call; validateEmail reads isShowing on it to
     * skip a new check while either dialog is up.
     */
    private ProgressDialog pDialog;
    private String[] values = null;
    /**
     * Keys sent with the registration post; values is built on send in this same order, so each
     * key lines up with its value by position.
     */
    private String[] name = {"fullname", "email", "password", "code", "c_code", "phone"};

    private Spinner spCcode;
    private EditText etName, etEmail, etPassword, etPhone, etSecureCode;
    private String mName, mEmail, mPassword, mPhone, mSecureCode, mCcode;
    private Button btnFillTwitter, btnFillFb;

    TwitterLoginButton mTwitterLoginButton;
    CallbackManager callbackManager;

    /**
     * Wires the form, the two social fill buttons and their SDK callbacks; the send button is left
     * disabled until an email check has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Initializes the Facebook SDK before the CallbackManager and LoginManager below are used.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        etName = (EditText) findViewById(R.id.et_name);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        etSecureCode = (EditText) findViewById(R.id.et_pin);

        // Countries spinner
        spCcode = (Spinner) findViewById(R.id.sp_ccode);

        // Phone number
        etPhone = (EditText) findViewById(R.id.et_phone);

        mTwitterLoginButton = (TwitterLoginButton) findViewById(R.id.btn_twitter);

        btnSend = (Button) findViewById(R.id.btn_send);
        btnFillTwitter = (Button) findViewById(R.id.btn_fill_twitter);
        btnFillFb = (Button) findViewById(R.id.btn_fill_fb);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are read at click time, so the latest typed text is validated and sent;
                // the phone values come from DataHolder, not from this screen.
                mName = etName.getText().toString();
                mEmail = etEmail.getText().toString();
                mPassword = etPassword.getText().toString();
                mSecureCode = etSecureCode.getText().toString();

                if (validateForm()) {
                    // Must match the name array: index 0 name, 1 email, 2 password, 3 secure code,
                    // 4 phone code, 5 phone number.
                    String[] value = {
                            mName,
                            mEmail,
                            mPassword,
                            mSecureCode,
                            DataHolder.getInstance().getPhoneCode(),
                            DataHolder.getInstance().getPhoneNumber()
                    };

                    values = value;
                    callAPI();
                }
            }
        });

        btnFillFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the Facebook login; the result returns through onActivityResult to
                // callbackManager, then to the callback registered below, which calls getUserData.
                LoginManager.getInstance().logInWithReadPermissions(
                        RegisterActivity.this,
                        Arrays.asList("email", "user_photos", "public_profile"));
            }
        });

        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Any of these editor actions or key codes triggers the check; an empty email
                // field sends no request.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_PREVIOUS
                        || event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        || event.getKeyCode() == KeyEvent.KEYCODE_SOFT_LEFT
                        || event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN
                        ) {
                    if (!TextUtils.isEmpty(etEmail.getText().toString())) {
                        validateEmail();
                    }
                    // Returning false keeps the editor's default handling, so an action such as
                    // next still moves focus.
                    handled = false;
                }
                return handled;
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks only when focus arrives at the password field, not when it leaves.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(etEmail.getText().toString())) {
                        validateEmail();
                    }
                }
            }
        });

        // Stays disabled until an email check reaches onTaskSuccess or onTaskFailure, both of
        // which re-enable it.
        btnSend.setEnabled(false);

        mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                MyTwitterApiClient myTwitterApiClient = new MyTwitterApiClient(result.data);
                // Looks up the signed-in user by id through CustomService and copies name and
                // email into the form; unlike the Facebook path no email check follows, so the
                // send button keeps its current state.
                myTwitterApiClient.getCustomService().show(result.data.getUserId(), new Callback<User>() {
                    @Override
                    public void success(Result<User> result) {
                        etName.setText(result.data.name);
                        etEmail.setText(result.data.email);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Toast.makeText(RegisterActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {
                Toast.makeText(RegisterActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }

        });
        btnFillTwitter = (Button) findViewById(R.id.btn_fill_twitter);
        // Delegates to the Twitter login button, so its own flow and the callback set above handle
        // the sign-in.
        btnFillTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTwitterLoginButton.performClick();
            }
        });
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getUserData(loginResult.getAccessToken());
                    }

                    // Cancel and error leave the form unchanged and show nothing.
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException e) {

                    }
                });
    }

    /**
     * Asks the server whether the typed email is free and shows the server's description; a
     * failure clears the field and shows the error on it.
     */
    private void validateEmail() {
        // Next on the email starts a check and moves the focus to the password, which starts
        // one too; the second is skipped while the first runs.
        if (pDialog != null && pDialog.isShowing())
            return;
        String url = "https://service.example/pos/index.php/apiv2_1";
        String params = "<request method=\"user.checkAvailability\"><user><phone></phone><email>" + TextUtils.htmlEncode(etEmail.getText().toString()) + "</email></user></request>";

        if (Utilities.getInstance().isConnectingToInternet(RegisterActivity.this)) {
            // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
            // the check run beside other tasks; older releases use plain execute.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                new AsyncForAPICall(new AsyncCompleteListener() {
                    @Override
                    public void onTaskStarted() {
                        btnSend.setEnabled(false);
                        pDialog = new ProgressDialog(RegisterActivity.this);
                        pDialog.setMessage("Checking Email...");
                        pDialog.show();
                    }

                    @Override
                    public void onTaskSuccess(String response_code, String result) {
                        // Both outcomes re-enable send; a success is only reported with a toast
                        // and does not block sending.
                        btnSend.setEnabled(true);
                        pDialog.dismiss();
                        XMLParser xmlParser = XMLParser.getInstance();
                        Document document = xmlParser.getDomElement(result);
                        NodeList nl = document.getElementsByTagName("response");
                        // Only the first response element is read, and its description text is
                        // what the toast shows.
                        Element e = (Element) nl.item(0);
                        Toast.makeText(RegisterActivity.this, xmlParser.getValue(e, "description"), Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onTaskFailure(String response_code, String description) {
                        btnSend.setEnabled(true);
                        pDialog.dismiss();
                        // Clearing the field makes the user enter another address; if send is
                        // pressed first, validateForm rejects the empty email.
                        etEmail.setText("");
                        etEmail.requestFocus();
                        etEmail.setError(description);
                    }
                }, url, params, "POST").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new AsyncForAPICall(new AsyncCompleteListener() {
                    @Override
                    public void onTaskStarted() {
                        btnSend.setEnabled(false);
                        pDialog = new ProgressDialog(RegisterActivity.this);
                        pDialog.setMessage("Checking Email...");
                        // Unlike the branch above, this dialog cannot be dismissed with back.
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }

                    @Override
                    public void onTaskSuccess(String response_code, String result) {
                        btnSend.setEnabled(true);
                        pDialog.dismiss();
                        XMLParser xmlParser = XMLParser.getInstance();
                        Document document = xmlParser.getDomElement(result);
                        NodeList nl = document.getElementsByTagName("response");
                        Element e = (Element) nl.item(0);
                        Toast.makeText(RegisterActivity.this, xmlParser.getValue(e, "description"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onTaskFailure(String response_code, String description) {
                        btnSend.setEnabled(true);
                        pDialog.dismiss();
                        etEmail.setText("");
                        etEmail.requestFocus();
                        etEmail.setError(description);
                    }
                }, url, params, "POST").execute();
            }
        } else {
            Toast.makeText(RegisterActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the profile for the Facebook token; onCompleted runs when the request finishes and
     * fills the form.
     */
    private void getUserData(final AccessToken accessToken) {
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // optString gives an empty string when a field is missing, so a profile
                        // without email leaves the field empty and skips the check.
                        etName.setText(object.optString("name"));
                        etEmail.setText(object.optString("email"));
                        if (!TextUtils.isEmpty(object.optString("email"))) {
                            validateEmail();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,email,bio,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Both login flows return through this callback, so the result is handed to each SDK and
     * whichever started the login can finish it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Twitter API client for the given session that also exposes the custom user lookup service.
     */
    class MyTwitterApiClient extends TwitterApiClient {
        public MyTwitterApiClient(TwitterSession session) {
            super(session);
        }

        public CustomService getCustomService() {
            return getService(CustomService.class);
        }
    }

    /**
     * Retrofit maps show to a GET of users/show.json with user_id as a query parameter; the result
     * arrives through the callback instead of a return value.
     */
    interface CustomService {
        @GET("/1.1/users/show.json")
        void show(@Query("user_id") long id, Callback<User> cb);
    }

    /**
     * Posts the form to the create account endpoint with this activity as listener, so
     * onTaskStarted, onTaskSuccess and onTaskFailure below handle the outcome.
     */
    private void callAPI() {
        if (Utilities.getInstance().isConnectingToInternet(RegisterActivity.this)) {
            String url = "https://service.example/pos/index.php/api/createaccount";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // Same executor choice as in validateEmail: the thread pool from Honeycomb on,
                // plain execute before it.
                new AsyncNameValueAPI(this, url, name, values, "POST").
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new AsyncNameValueAPI(this, url, name, values, "POST").execute();
            }
        } else {
            Toast.makeText(RegisterActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks fields in order and stops at the first problem, so only one error shows; e.g. name
     * Ann with an empty email marks email and never looks at the password.
     */
    private boolean validateForm() {
        boolean valid = false;

        if (TextUtils.isEmpty(mName)) {
            etName.setError("Invalid data");
        } else if (TextUtils.isEmpty(mEmail)) {
            etEmail.setError("Invalid data");
        } else if (!Utilities.getInstance().isEmailValid(mEmail)) {
            // A badly formed email is also cleared, so the user must retype it.
            etEmail.setError("Invalid email");
            etEmail.setText("");
        } else if (TextUtils.isEmpty(mPassword)) {
            etPassword.setError("Invalid data");
        } else if (TextUtils.isEmpty(mSecureCode)) {
            etSecureCode.setError("Invalid data");
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Dialog for the registration call; it cannot be closed by touching outside, and validateEmail
     * starts no check while it is showing.
     */
    @Override
    public void onTaskStarted() {
        pDialog = new ProgressDialog(RegisterActivity.this);
        pDialog.setMessage("Please wait...");
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }

    /**
     * Reads the ids from the first response element and saves them with the form values, so the
     * next screen starts with a registered, verified account.
     */
    @Override
    public void onTaskSuccess(String responseStatus, String result) {
        XMLParser xmlParser = XMLParser.getInstance();
        Document doc = xmlParser.getDomElement(result);
        Element ele = (Element) doc.getElementsByTagName("response").item(0);

        String terminalID = xmlParser.getValue(ele, "terminal_id");
        String retailerID = xmlParser.getValue(ele, "retailer_id");
        String accountNo = xmlParser.getValue(ele, "account_no");
        String userID = xmlParser.getValue(ele, "user_id");

        // Save settings
        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Username comes from the field's current text, while password and secure code come from
        // the values captured at click time.
        editor.putString("chitbox_username", etName.getText().toString());
        editor.putString("chitbox_retailerid", retailerID);
        editor.putString("chitbox_accountid", accountNo);
        editor.putString("chitbox_terminalid", terminalID);
        editor.putString("chitbox_userid", userID);
        editor.putString("chitbox_password", mPassword);
        // Phone is stored as code followed by number with nothing between, e.g. code 91 and number
        // 12345 give 9112345.
        editor.putString("chitbox_phone", DataHolder.getInstance().getPhoneCode() + DataHolder.getInstance().getPhoneNumber());
        editor.putString("chitbox_securecode", mSecureCode);
        editor.putBoolean("chitbox_settings", true);
        editor.putBoolean("chitbox_verified", true);
        // The account is saved as verified but not enabled.
        editor.putBoolean("chitbox_enabled", false);
        editor.putBoolean("settings", true);
        // commit writes synchronously, so the values are stored before the next activity starts.
        editor.commit();

        Utilities.getInstance().showToastMessage(RegisterActivity.this, "Registered");
        pDialog.dismiss();

        // finish removes this screen, so back from the next one does not return to the form.
        startActivity(new Intent(RegisterActivity.this, StartupInstructionActivity.class));
        finish();
    }

    /**
     * Shows the server's description and closes the dialog; the form keeps its values, so the user
     * can send again.
     */
    @Override
    public void onTaskFailure(String responseStatus, String description) {
        Utilities.getInstance().showToastMessage(RegisterActivity.this, description);
        pDialog.dismiss();
    }
}
