/*
 * Stand-in for the old GCM client library: GCMRegistrar. Here the device and manifest checks
 * pass; register() makes a registration id ("reg-" + a random UUID) and delivers it the way the
 * service does on a device: it starts the app's <package>.GCMIntentService with a REGISTRATION
 * intent carrying the id, whose onHandleIntent stores it and calls onRegistered. The
 * registration id and the registered-on-server flag live in the app's SharedPreferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {}

    public static void checkDevice(Context context) {}

    public static void checkManifest(Context context) {}

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("no sender id");
        }
        String pkg = context.getPackageName();
        Intent intent = new Intent(ACTION_REGISTRATION)
                .setClassName(pkg, pkg + ".GCMIntentService")
                .putExtra(EXTRA_REGISTRATION_ID, "reg-" + UUID.randomUUID());
        context.startService(intent);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void onDestroy(Context context) {}

    /** Called by GCMBaseIntentService when a registration (or unregistration) arrives. */
    static void storeRegistrationId(Context context, String regId) {
        // a new (or no) id is not yet known to the app's server
        prefs(context).edit().putString(KEY_REG_ID, regId).putBoolean(KEY_ON_SERVER, false).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
