/*
 * Shows a full-screen dialog while a connectivity broadcast reports no network, and dismisses it
 * when a later broadcast reports a connection. The dialog is created on the first broadcast and
 * held in mDialog. On reconnect it is dismissed and cleared, so the next loss builds a fresh one
 * with that broadcast's context.
 */
package com.sytalia.android.util;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.sytalia.android.R;

public class NetworkStateReceiver extends BroadcastReceiver {

	public final static String TAG = "NETWORK_STATE_RECIEVER";

	private Dialog mDialog;

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (mDialog == null) {
			mDialog = new Dialog(context);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.network_connection);
			mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		if (context == null) {
			mzLog.e(TAG, "NULL CONTEXT");
		}

		// getExtras() must be non-null here. A broadcast without EXTRA_NO_CONNECTIVITY reads as
		// false, counts as connected and dismisses the dialog.
		if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
			mzLog.d(TAG, "There's no network connectivity");

			mDialog.show();

			if (context != null) {
				// The listener that opens wireless settings is attached again on every
				// no-connectivity broadcast.
				mDialog.findViewById(R.id.network_settings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						context.startActivity(i);
					}
				});
			}
		} else {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	}
}
