/*
 * Collects name, e-mail and password, posts them together with the app's default request
 * parameters, and reacts to the JSON reply. onCreate wires both the button and the password
 * field's Enter/Done action to signUp, and builds the loading dialog that signUp shows. The
 * request callbacks and afterSignUp hide that dialog again. afterSignUp is where the reply is read
 * and where the screen decides whether to close.
 */
package com.sytalia.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Sign-up screen: posts name, e-mail and password. A new account starts unconfirmed, so on
 * success it shows the server's message and closes, returning the user to signing in.
 */
public class SignUpActivity extends BaseActivity {

    private static String TAG = "SIGN_UP_ACTIVITY";
    private EditText nameInput, emailInput, passwordInput;
    /**
     * Built once in onCreate and reused for every submission; show and hide both check it for null
     * first.
     */
    private Dialog dLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_sign_up);
        setPageTitle(getResources().getString(R.string.sign_up_activity));

        nameInput = (EditText)findViewById(R.id.signUpName);
        emailInput = (EditText)findViewById(R.id.signUpEmail);
        passwordInput = (EditText)findViewById(R.id.signUpPassword);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Read as (non-null event and Enter) or Done, so a Done action with a null event
                // still submits; returning false leaves the usual handling of the action to the
                // system.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    signUp();
                }
                return false;
            }
        });
        findViewById(R.id.signUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        // Keeps the soft keyboard hidden when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Full-screen, title-less, transparent loading dialog; its text line is hidden so only the
        // spinner shows.
        dLoader = new Dialog(this);
        dLoader.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dLoader.setContentView(R.layout.loading);
        dLoader.findViewById(R.id.loadingText).setVisibility(View.GONE);

        dLoader.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);

        dLoader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Name, e-mail and password are trimmed before sending.
     */
    private void signUp() {
        showProgressBar();
        // Nothing is checked locally, so a blank field goes to the server as an empty string after
        // trimming.
        RequestParams params = getApp().getDefaultParams();
        params.put("name", nameInput.getText().toString().trim());
        params.put("email", emailInput.getText().toString().trim());
        params.put("password", passwordInput.getText().toString().trim());
        getAsyncHttpClient().post("https://api.appservice.example/auth/signup", params,
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Decodes with the platform's default charset; an empty body skips
                    // afterSignUp, so no message is shown and the screen stays open.
                    String response = new String(responseBody);
                    if (!Utils.isEmpty(response)) {
                        afterSignUp(response);
                    }
                    // afterSignUp has already hidden the dialog by this point; hideProgressBar
                    // checks isShowing, so this second call does nothing.
                    hideProgressBar();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request is only logged, with no message to the user, and the form
                    // keeps its contents for another try.
                    mzLog.d(TAG, "onFailure [signUp]");
                    hideProgressBar();
                }
            });
    }

    /**
     * On success shows the server's message, if any, and closes the screen; on failure shows the
     * server's message in an error dialog. Parse errors are only printed.
     */
    public void afterSignUp(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            // optString returns an empty string for a missing key, so a successful reply without a
            // message still closes the screen, just silently.
            String message = resultObj.optString("message");
            if (Utils.isSuccess(resultObj)) {
                if (!Utils.isEmpty(message)) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                finish();
            } else {
                if (!Utils.isEmpty(message)) {
                    DialogUtils.buildErrorDialog(this, message).show();
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Also reached after finish and after a parse error, so the spinner does not stay up over
        // a malformed reply.
        hideProgressBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing when the screen is destroyed mid-request, so its window
        // is not left attached to a destroyed activity.
        hideProgressBar();
    }

    private void showProgressBar() {
        if (dLoader != null) dLoader.show();
    }

    private void hideProgressBar() {
        if (dLoader != null && dLoader.isShowing()) dLoader.dismiss();
    }

}
