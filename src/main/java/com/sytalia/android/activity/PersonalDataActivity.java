/*
 * Shows the current user's profile from the application object in four text inputs, and a save
 * button posts the trimmed values to the server on a background task. Only after the server
 * reports success are the same values written into the current user and stored back with setUser;
 * then a toast is shown and the screen closes. If the server reports failure, its message is shown
 * in an error dialog, and an empty response is only logged. The current user must be non-null on
 * the application object before onCreate runs, since every field is read from it.
 */
package com.sytalia.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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

/**
 * PersonalDataActivity
 * Shows and edits the details of the logged user.
 *
 */
public class PersonalDataActivity extends BaseActivity {

    //LogCat tag
    private static String TAG = "PERSONAL_DATA_ACTIVITY";

    //application object is used to store the user object
    private MyApp myApp;

    //View elements
    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText addressInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_personal_data);
        setPageTitle(getResources().getString(R.string.personal_data_activity));
        myApp = ((MyApp) getApplication());

        nameInput = (EditText)findViewById(R.id.personalDataName);
        // A field is filled only when its stored value is non-empty by Utils.isEmpty; otherwise
        // the input keeps whatever the layout gives it.
        if(!Utils.isEmpty((myApp.getCurrentUser().getName()))){
            nameInput.setText(myApp.getCurrentUser().getName());
        }

        emailInput = (EditText)findViewById(R.id.personalDataEmail);
        if(!Utils.isEmpty((myApp.getCurrentUser().getEmail()))){
            emailInput.setText(myApp.getCurrentUser().getEmail());
        }

        phoneInput = (EditText)findViewById(R.id.personalDataPhone);
        if(!Utils.isEmpty((myApp.getCurrentUser().getPhone()))){
            phoneInput.setText(myApp.getCurrentUser().getPhone());
        }

        addressInput = (EditText)findViewById(R.id.personalDataAddress);
        if(!Utils.isEmpty((myApp.getCurrentUser().getAddress()))){
            addressInput.setText(myApp.getCurrentUser().getAddress());
        }

        // Keeps the keyboard closed when the screen opens, even though the inputs are editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Each tap starts its own task.
        findViewById(R.id.personalDataSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save personal user data
                new SavePersonalDataTask().execute();//will call API
            }
        });
    }

    /**
     * send the personal data to the server to be stored
     *
     */
    private class SavePersonalDataTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {}

        /**
         * Returns the raw response body, or null when building or sending the request throws; the
         * exception is only printed.
         */
        protected String doInBackground(String... arg0) {

            MyHttpClient http = MyHttpClient.newInstance(PersonalDataActivity.this);

            String result = null;
            try {
                // Values are trimmed, so an input of spaces is sent as an empty string.
                http.addPostParam("name", nameInput.getText().toString().trim());
                http.addPostParam("email", emailInput.getText().toString().trim());
                http.addPostParam("phone", phoneInput.getText().toString().trim());
                http.addPostParam("address", addressInput.getText().toString().trim());

                result = http.doPost("https://api.foodlist.example/account/saveprofile");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }


        /**
         * Runs on the UI thread with the value returned by doInBackground.
         */
        protected void onPostExecute(String result) {

            if (!Utils.isEmpty(result)) {

                try {
                    JSONObject resultObj = new JSONObject(result);
                    // IF DATA SAVED SUCCESSFULLY CONTINUE ELSE SHOW MESSAGE
                    if (Utils.isSuccess(resultObj)){

                        // populate the user object
                        User user = myApp.getCurrentUser();
                        // Values are read again from the inputs rather than taken from the
                        // request, so the user object gets whatever the inputs hold when the
                        // response arrives.
                        user.setName(nameInput.getText().toString().trim());
                        user.setEmail(emailInput.getText().toString().trim());
                        user.setPhone(phoneInput.getText().toString().trim());
                        user.setAddress(addressInput.getText().toString().trim());
                        myApp.setUser(user);

                        Toast.makeText(PersonalDataActivity.this, getString(R.string.personal_data_changed), Toast.LENGTH_LONG).show();
                        PersonalDataActivity.this.finish();

                    } else {
                        // getString throws JSONException when the key is absent, which lands in
                        // the catch below and shows nothing.
                        String message = resultObj.getString("message");
                        if(!Utils.isEmpty(message)) {
                            DialogUtils.buildErrorDialog(PersonalDataActivity.this, message).show();
                        }
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON also ends here: it is printed, the screen
                    // stays open and no message appears.
                    e.printStackTrace();
                }
            } else {
                // Reached when the request threw and doInBackground returned null, or when the
                // body was empty.
                mzLog.e(TAG, "NULL RESULT");
            }

        }
    }
}
