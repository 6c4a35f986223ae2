/*
 * Signs a user in with either email and password or a Facebook access token, posting each to the
 * service's auth endpoints and passing the JSON reply to afterSignIn. afterSignIn stores the
 * profile and auth token on the app object. It then opens the business-places screen for company
 * accounts, or the home screen otherwise, clearing the task so Back cannot return here. A
 * full-screen loading dialog covers the page while a request runs, and every reply path hides it.
 * The Facebook result only arrives because onActivityResult forwards it to the CallbackManager
 * created in onCreate.
 */
package com.sytalia.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.object.BizPlace;
import com.sytalia.android.object.User;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity {

    private static String TAG = "SIGN_IN_ACTIVITY";
    /**
     * Created in onCreate before the Facebook callback is registered on it, and fed from
     * onActivityResult; without that forwarding the callback below never fires.
     */
    private CallbackManager callbackManager;
    private EditText emailInput, passwordInput;
    /**
     * Loading overlay built once in onCreate; showProgressBar and hideProgressBar check it for
     * null, so calling them before it exists does nothing.
     */
    private Dialog dLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_sign_in);
        setPageTitle(getResources().getString(R.string.sign_in_activity));

        // The SDK is initialised before CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    String accessToken = loginResult.getAccessToken().getToken();
                    mzLog.d(TAG, "onSuccess");
                    // An empty token makes no server call, so the loader is never shown and the
                    // user stays on this screen.
                    if (!Utils.isEmpty(accessToken)) {
                        connectWithFacebook(accessToken);
                    }
                }

                // Cancel and error only log; no message is shown and no loader is open at this
                // point.
                @Override
                public void onCancel() {
                    mzLog.d(TAG, "onCancel");
                }

                @Override
                public void onError(FacebookException exception) {
                    mzLog.d(TAG, "onError");
                }
            });

        emailInput = (EditText)findViewById(R.id.signInEmail);
        passwordInput = (EditText)findViewById(R.id.signInPassword);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key press (key down only) or the keyboard's Done
                // action; returning false lets the default editor handling still run.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    signIn();
                }
                return false;
            }
        });
        // The button, the hardware Enter key and the keyboard's Done action all lead into the same
        // signIn request.
        findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.goToResetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SignInActivity.this, ResetPasswordActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.goToSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SignInActivity.this, SignUpActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.signInFBConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the Facebook login flow asking for the email and public_profile
                // permissions; its outcome comes back through onActivityResult to callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(
                    SignInActivity.this,
                    Arrays.asList("email", "public_profile"));
            }
        });

        // Keeps the soft keyboard closed when the screen first opens, even though the email field
        // can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The loader has no title bar and its text is hidden. It fills the whole window with a
        // transparent background, so only the loading layout shows over the page and touches on
        // the page beneath are covered.
        dLoader = new Dialog(this);
        dLoader.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dLoader.setContentView(R.layout.loading);
        dLoader.findViewById(R.id.loadingText).setVisibility(View.GONE);

        dLoader.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);

        dLoader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mzLog.i(TAG, "onResume...");
        // if we have a user already logged in, we close this activity
        if (getApp().getAuthToken() != null) {
            // Because the app already holds an auth token, the Facebook SDK session is ended and
            // this screen closes. The check runs on every resume, including a return from the
            // sign-up or reset-password screens.
            LoginManager.getInstance().logOut();
            finish();
        }
    }

    private void signIn() {
        // The loader is shown before the request is sent; each callback below hides it again.
        showProgressBar();
        RequestParams params = getApp().getDefaultParams();
        // Both fields are trimmed, so leading or trailing spaces in the password are not sent.
        // Empty fields are not checked here; the server reply decides.
        params.put("email", emailInput.getText().toString().trim());
        params.put("password", passwordInput.getText().toString().trim());
        getAsyncHttpClient().post("https://api.appservice.example/auth/login", params,
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The body is decoded with the platform default charset. An empty body skips
                    // afterSignIn but still hides the loader.
                    String response = new String(responseBody);
                    if (!Utils.isEmpty(response)) {
                        afterSignIn(response);
                    }
                    hideProgressBar();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request only logs; the user gets no message and stays on the form.
                    mzLog.d(TAG, "onFailure [signIn]");
                    hideProgressBar();
                }
            });
    }

    /**
     * Expects a JSON object that Utils.isSuccess accepts, with profile and auth keys; a company
     * profile must also hold biz.restaurants. A parse error or missing key is caught and printed,
     * leaving the user on this screen.
     */
    public void afterSignIn(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            if (Utils.isSuccess(resultObj)) {
                JSONObject profileObj = resultObj.getJSONObject("profile");
                User user = (new User()).fromJSON(profileObj);
                getApp().setUser(user);
                // User and token are stored before navigating, so the next screen, and onResume
                // here, see a signed-in user.
                getApp().setAuthToken(resultObj.getString("auth"));
                if (user.isCompany()) {
                    // first we check if we have biz_places
                    JSONObject bizObj = profileObj.getJSONObject("biz");
                    ArrayList<BizPlace> restaurants = new ArrayList<>();
                    JSONArray restaurantsArr = bizObj.getJSONArray("restaurants");
                    if (restaurantsArr.length() > 0) {
                        for (int i = 0; i < restaurantsArr.length(); i++) {
                            restaurants.add((new BizPlace()).fromJSON(restaurantsArr.getJSONObject(i)));
                        }
                    }
                    mzLog.d(TAG, "restaurants nr: " + restaurants.size());
                    Intent bizPlacesIntent = new Intent(this, BizPlacesActivity.class);
                    // With an empty restaurants array the extra is left out entirely, rather than
                    // sent as an empty list.
                    if (restaurants.size() > 0) {
                        bizPlacesIntent.putParcelableArrayListExtra(
                            "INTENT_EXTRA_BIZ_PLACES", restaurants);
                    }
                    // NEW_TASK with CLEAR_TASK removes this screen and anything under it, so Back
                    // from the next screen leaves the app.
                    bizPlacesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(bizPlacesIntent);
                    finish();
                } else {
                    Intent homeIntent = new Intent(this, HomeActivity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(homeIntent);
                    finish();
                }
            } else {
                // On a rejected sign-in the server's message is shown in an error dialog. An empty
                // message shows nothing, and a missing message key throws and is caught below.
                String errorMessage = resultObj.getString("message");
                if (!Utils.isEmpty(errorMessage)) {
                    DialogUtils.buildErrorDialog(this, errorMessage).show();
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        hideProgressBar();
    }

    private void connectWithFacebook(String token) {
        showProgressBar();
        RequestParams params = getApp().getDefaultParams();
        // The Facebook token goes out under the key tkn; the reply is handled exactly like a
        // password sign-in through afterSignIn.
        params.put("tkn", token);
        getAsyncHttpClient().post("https://api.appservice.example/auth/fblogin", params,
            new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (!Utils.isEmpty(response)) {
                    afterSignIn(response);
                }
                hideProgressBar();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [connectWithFacebook]");
                hideProgressBar();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mzLog.d(TAG, "ACTIVITY RESULT");
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the Facebook login activity's result to the SDK, which then calls onSuccess,
        // onCancel or onError above.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a loader that is still open so the dialog is not left on a destroyed
        // activity's window.
        hideProgressBar();
    }

    private void showProgressBar() {
        if (dLoader != null) dLoader.show();
    }

    private void hideProgressBar() {
        // The isShowing check makes repeated hides harmless. Both afterSignIn and the HTTP
        // callback hide the loader on the same reply.
        if (dLoader != null && dLoader.isShowing()) dLoader.dismiss();
    }

}
