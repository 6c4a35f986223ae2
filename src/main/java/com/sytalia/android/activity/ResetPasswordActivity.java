/*
 * Lets a user request a password reset for an email address. Pressing Enter or the keyboard's Done
 * action, or tapping the reset button, calls resetPassword, which shows a full-screen loading
 * dialog and posts the trimmed email together with the app's default parameters through the shared
 * async HTTP client. A successful JSON reply shows its "message" as a toast and closes the screen;
 * otherwise "errMsg", if not empty, is shown in an error dialog. The loader built in onCreate is
 * hidden again in both callbacks and in onDestroy.
 */
package com.sytalia.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

public class ResetPasswordActivity extends BaseActivity {
    private static String TAG = "RESET_PASSWORD_ACTIVITY";
    private EditText emailInput;
    /**
     * Built once in onCreate; showProgressBar and hideProgressBar check it for null.
     */
    private Dialog dLoader;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mzLog.i(TAG,"onCreate");
        setContentView(R.layout.activity_reset_password);
        setPageTitle(getResources().getString(R.string.reset_password));
        
        emailInput = (EditText) findViewById(R.id.resetPasswordEmail);
		emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// && binds tighter than ||, so IME_ACTION_DONE triggers a reset even when event is
		    	// null; of a hardware Enter key only the key down counts.
		    	if ( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE ) {
		    		resetPassword();
		    	}
		    	
		        // Returning false leaves the action unconsumed, so the system's default handling
		        // of it still runs.
		        return false;
		    }
		});
		
		findViewById(R.id.resetPassword).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetPassword();
			}
		});
		
		// Keeps the soft keyboard from opening on its own when the window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Borderless, full-screen loader with a transparent background and its text view hidden.
		dLoader = new Dialog(this);
		dLoader.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dLoader.setContentView(R.layout.loading);
		dLoader.findViewById(R.id.loadingText).setVisibility(View.GONE);
		dLoader.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dLoader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
    
    private void resetPassword() {
    	showProgressBar();
    	RequestParams p = getApp().getDefaultParams();
    	p.put("email", emailInput.getText().toString().trim());
    	getAsyncHttpClient().post("https://api.food-orders.example/auth/resetpass", p, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Decoded with the platform default charset.
				String response = new String(responseBody);
				
				try {
					JSONObject json = new JSONObject(response);
					
					if ( Utils.isSuccess(json) ) {
						Toast.makeText(ResetPasswordActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
						finish();
					}
					else {
						String errorMessage = json.getString("errMsg");
						
						if ( !Utils.isEmpty(errorMessage) ) {
							DialogUtils.buildErrorDialog(ResetPasswordActivity.this, errorMessage).show();
						}
					}
				}catch(Exception e) {
		    		// Bad JSON or a missing key is only logged; the loader is still hidden below.
		    		mzLog.e(TAG,"Invalid JSON: " + e.getMessage());
				}
				
				hideProgressBar();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mzLog.d(TAG,"onFailure [resetPassword]");
				hideProgressBar();
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Dismisses a loader still showing if the screen is destroyed while a request is in
    	// flight.
    	hideProgressBar();
    }
    
	private void showProgressBar() {
		if ( dLoader != null )
			dLoader.show();
	}
	
	private void hideProgressBar() {
		// Dismisses only when showing, so the repeated calls from the callbacks and onDestroy do
		// nothing extra.
		if ( dLoader != null && dLoader.isShowing() )
			dLoader.dismiss();
	}
}
