/*
 * Lets the user change their account password by reading the current and new password fields,
 * trimming them and posting them with the app's default request parameters. The button and the
 * Done or Enter action on the new-password field both go through changePassword. The JSON reply
 * decides the outcome: success shows its message as a toast and closes the screen, and failure
 * shows the message in an error dialog and keeps the screen open for another try.
 */
package com.sytalia.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {

    private static String TAG = "CHANGE_PASSWORD_ACTIVITY";

    private EditText currentPasswordInput;
    private EditText newPasswordInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mzLog.i(TAG, "onCreate");

        setContentView(R.layout.activity_change_password);
        setPageTitle(getResources().getString(R.string.change_password));

        currentPasswordInput = (EditText) findViewById(R.id.currentPassword);
        newPasswordInput     = (EditText) findViewById(R.id.newPassword);

        newPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The condition groups as (Enter key pressed down) OR the IME Done action, so a
                // hardware Enter fires only on key-down and not again on key-up. Returning false
                // lets the system carry on with its default handling of the action.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    changePassword();
                }
                return false;
            }
        });

        findViewById(R.id.changePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        // Keeps the soft keyboard hidden when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * The fields are read when this is called, and trimming drops spaces around the typed
     * passwords before they are sent.
     */
    private void changePassword() {
        RequestParams params = getApp().getDefaultParams();
        params.put("password", currentPasswordInput.getText().toString().trim());
        params.put("new_password", newPasswordInput.getText().toString().trim());

        String postUrl = "https://api.foodapp.example/account/changepassword";

        mzLog.d(TAG, "changePassword url: " + postUrl);

        AsyncHttpClient client = getAsyncHttpClient();
        client.post(postUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    // getString throws if the reply has no message key, which skips both branches
                    // and only logs. An empty message suppresses the toast or dialog but still
                    // finishes on success.
                    String message = json.getString("message");

                    if (Utils.isSuccess(json)) {
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                        ChangePasswordActivity.this.finish();
                    } else {
                        if (!TextUtils.isEmpty(message)) {
                            DialogUtils.buildErrorDialog(ChangePasswordActivity.this, message).show();
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are only logged, so the user gets no feedback on screen.
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
            }

            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP errors are only logged, and the screen stays open with the
                // entered values.
                mzLog.d(TAG, "onFailure [changePassword]");
            }
        });
    }
}
