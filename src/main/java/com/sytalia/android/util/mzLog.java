/*
 * Wraps logging by level; the i, d, v and two-argument e calls go to a private log method that
 * discards them, so only the e overload taking a Throwable writes, through android.util.Log.
 */
package com.sytalia.android.util;

import android.util.Log;

public class mzLog {
	public static final String TAG = "UTILS_MZ_LOG";

	public static final void i(String Tag, String Message) {
		log("i", Tag, Message);
	}

	public static final void d(String Tag, String Message) {
		log("d", Tag, Message);
	}

	public static final void e(String Tag, String Message) {
		log("e", Tag, Message);
	}

	public static final void e(String Tag, String Message, Throwable tr) {
		Log.e(Tag, Message, tr);
	}

	public static final void v(String Tag, String Message) {
		log("v", Tag, Message);
	}

	// Logging is disabled; messages are discarded
	private static final void log(String Type, String Tag, String Message) {
	}
}
