package com.sytalia.android.service;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.sytalia.android.R;
import com.sytalia.android.util.mzLog;

/**
 * Manages Google Cloud Messaging 
 *
 */
public class GCMManager {
	/**
	 * Log tag for every message written by this class.
	 */
	private static final String TAG = "GCM_MANAGER";

	/**
     * Maximum number of times to retry the registration
     */
    public static final int MAX_ATTEMPTS = 5;

    /**
     * Number of milliseconds to wait in between attempts
     */
    public static final int BACKOFF_MILI_SECONDS = 2000;
    
    public String regId; // regId used while sending messages to device
    public boolean gcmSupport = false;
    
    private Context context;
    private static GCMManager instance; // singleton
    
    
    private GCMManager(Context c) {
    	this.context = c;
    }
    
    /**
     * GCM init 
     */
    private void init() {
    	mzLog.i(TAG, "Start GCM init");
    	// checkDevice and checkManifest throw when the device or manifest does not support GCM.
    	// getInstance catches that, so gcmSupport stays false.
    	GCMRegistrar.checkDevice(this.context);    // detect if GCM available on device
    	GCMRegistrar.checkManifest(this.context);
        
        this.regId = GCMRegistrar.getRegistrationId(this.context); // check if app is already registered for GCM
        
        // An empty string means the app is not registered yet. register works asynchronously, so
        // regId is still empty when this call returns.
        if ("".equals(this.regId)) { // no registrationId -> register 
        	mzLog.d(TAG, "Null regId ... register on server");
        	GCMRegistrar.register(context, context.getString(R.string.GCM_SENDER_ID));
        }
        else {
        	mzLog.d(TAG, "Done GCM init");
        } 	
    }
    
    /**
     * Returns instance
     * @param c
     * @return GCMManager
     */
    public static GCMManager getInstance(Context c) {
    	return getInstance(c, false);
    }
    
    /**
     * Returns instance
     * @param c
     * @param force Build instance even if it already exists
     * @return GCMManager
     */
    public static GCMManager getInstance(Context c, boolean force) {
    	// force rebuilds the instance and runs init again, even when one already exists.
    	if (GCMManager.instance == null || force) {
    		GCMManager.instance = new GCMManager(c);
    		try {
    			GCMManager.instance.init();
    			// Set only after init finishes without throwing.
    			GCMManager.instance.gcmSupport = true;
    		}
    		catch (Exception e) {
    			mzLog.e(TAG, e.getMessage());
    			// The static field already holds the new instance with gcmSupport false. A later
    			// call without force returns that instance instead of null.
    			return null;
    		}
    	}
    	
    	mzLog.d(TAG, "RegisterId: "+GCMManager.instance.regId);
    	return GCMManager.instance;
    }
    
    /**
     * Destroys the static instance.
     */
    public static void destroy() {
    	mzLog.d(TAG, "GCMManager instance destroyed "+GCMManager.instance.regId);
    	// Expects a prior getInstance to have set the instance. The field is cleared last, so the
    	// next getInstance builds a fresh one.
    	GCMRegistrar.onDestroy(GCMManager.instance.context);
    	GCMManager.instance = null;
    }
}
