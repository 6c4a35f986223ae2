/*
 * Lets the user pick the app language from a spinner, after showing the current one highlighted in
 * the app's green. A real pick sends the new language to the server, applies it to the app and
 * restarts from HomeActivity with the other activities closed, so every screen is built again in
 * the new language.
 */
package com.sytalia.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.adapter.DrawerSpinnerAdapter;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.util.mzLog;

import java.util.Arrays;

public class ChangeLanguageActivity extends BaseActivity 
{
	private static String TAG = "CHANGE_LANGUAGE_ACTIVITY";
	
	private MyApp myApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_change_language);
        setPageTitle(getResources().getString(R.string.change_language_activity));
        
        myApp = (MyApp)getApplication();
        
        String colors = Integer.toHexString(getResources().getColor(R.color.green));
        // getColor returns ARGB, so for an opaque color the eight hex digits lose the alpha pair,
        // e.g. ff00aa00 becomes #00aa00 for the font tag.
        String colorString = "#" + colors.substring(2);
        
        // The language code itself names a string resource holding that language's display name.
        int resId = getResources().getIdentifier(getLanguage(), "string", getPackageName());
        TextView currentLanguage = (TextView)findViewById(R.id.currentApplicationLanguage);
        currentLanguage.setText(Html.fromHtml(getString(R.string.current_application_language) + ": <font color='" + colorString + "'><b>" + 
        getString(resId) + "</b></font>"));
        
        Spinner languageSpinner = (Spinner)findViewById(R.id.changeLanguageSpinner);
        languageSpinner.setAdapter(new DrawerSpinnerAdapter(this, getLanguages()));
        // Spinner positions follow the order of getLanguagesShort, and the same index picks the
        // code in onItemSelected, so getLanguages must list names in that order.
        languageSpinner.setSelection(Arrays.asList(getLanguagesShort()).indexOf(getLanguage()));
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
        	// the first call comes from the initial setSelection, not from the user
        	int checkSelection = 0;

        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        	{
        		checkSelection++;
        		if (checkSelection > 1)
        		{
	        		String newLanguage = getLanguagesShort()[position];
	        		mzLog.d(TAG, "changing app language to : " + newLanguage);
	        		
	        		myApp.updateLanguageOnServer(newLanguage);
	        		// The server is told about the new language first, then the app switches to it
	        		// locally.
	        		myApp.changeApplicationLanguage(newLanguage);
	        		
	        		// clear all activities from the application
	    			ActivityCompat.finishAffinity(ChangeLanguageActivity.this);
	    			
	    			// start home activity
	    			Intent i = new Intent(ChangeLanguageActivity.this, HomeActivity.class);
	    			// This screen is finished and HomeActivity started fresh, so the app comes
	    			// back only through a newly built home screen.
	    			finish();
	    			startActivity(i);
        		}
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> parent) 
 	        {
 	        }
        });
	}
}
