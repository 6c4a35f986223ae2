/*
 * Account menu screen that loads the user's profile and links to language, personal data, orders
 * and password screens. onCreate starts LoadProfileTask and then wires the four navigation rows.
 * LoadProfileTask posts in the background and, back on the UI thread, stores the parsed user in
 * the application. For an unconfirmed user it reveals a notice whose button runs
 * ResendConfirmationEmailTask. That task shows the server's message as a toast on success or as an
 * error dialog otherwise.
 */
package com.sytalia.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sytalia.android.R;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.User;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends BaseActivity {

	private static String TAG = "MY_ACCOUNT_ACTIVITY";
	private MyApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mzLog.i(TAG, "onCreate");

		setContentView(R.layout.activity_my_account);

		setPageTitle(getResources().getString(R.string.my_account_activity));

		myApp = ((MyApp)getApplication());

		// Runs in parallel with the listener setup below; the navigation rows work before the
		// profile arrives.
		new LoadProfileTask().execute();

		findViewById(R.id.goToChangeLanguage).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyAccountActivity.this, ChangeLanguageActivity.class);
				startActivity(i);
			}
		});

		findViewById(R.id.goToPersonalData).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyAccountActivity.this, PersonalDataActivity.class);
				startActivity(i);
			}
		});

		findViewById(R.id.goToOrders).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyAccountActivity.this, MyOrdersActivity.class);
				startActivity(i);
			}
		});

		findViewById(R.id.goToChangePassword).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyAccountActivity.this, ChangePasswordActivity.class);
				startActivity(i);
			}
		});

	}

	private class LoadProfileTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... params) {
			// Stays null if doPost throws, which onPostExecute treats as a failed load.
			String result = null;

			MyHttpClient client = MyHttpClient.newInstance(MyAccountActivity.this);
			try{
				result = client.doPost("https://api.foodorders.example/account/getprofile");
			}catch(Exception ex){
				ex.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				mzLog.d(TAG, result);

				try {
					JSONObject resultObj = new JSONObject(result);
					// A non-success reply changes nothing on screen and stores no user.
					if( Utils.isSuccess(resultObj) ){

						User u = new User().fromJSON(resultObj.getJSONObject("profile"));
						myApp.setUser(u);

						// Reads back the user just stored to decide whether the confirmation
						// notice is shown.
						if( !myApp.getCurrentUser().isConfirmed() ){
							findViewById(R.id.myAccountConfirmed).setVisibility(View.VISIBLE);
							
							// The resend button gets its listener only when the account is
							// unconfirmed.
							findViewById(R.id.goToResendConfirmationEmail).setOnClickListener(new View.OnClickListener() {	
								@Override
								public void onClick(View v) {
									new ResendConfirmationEmailTask().execute();
								}
							});
						}
							

					}
				}catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				mzLog.e(TAG, "NULL RESULT");
			}
		}
	}
	
	private class ResendConfirmationEmailTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... params) {
			// Null here means the request threw; onPostExecute then only logs.
			String result = null;

			MyHttpClient client = MyHttpClient.newInstance(MyAccountActivity.this);
			try{
				result = client.doPost("https://api.foodorders.example/account/resendconfirm");
			}catch(Exception ex){
				ex.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				mzLog.d(TAG, result);

				try {
					JSONObject resultObj = new JSONObject(result);
					
					// Read before the success check; if "message" is missing, getString throws and
					// neither the toast nor the dialog appears.
					String message = resultObj.getString("message");
					
					if( Utils.isSuccess(resultObj) ){
						Toast.makeText(MyAccountActivity.this, message, Toast.LENGTH_LONG).show();
					}else{
						DialogUtils.buildErrorDialog(MyAccountActivity.this, message).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				mzLog.e(TAG, "NULL RESULT");
			}
		}
	}

}
