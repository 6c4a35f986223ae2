/*
 * Receives GCM push events for the app. New registration IDs are handed to the application object,
 * and errors and unregistration are only logged. An incoming message becomes a notification only
 * when a user is logged in and the message's "idp" extra equals that user's ID. The "msgType"
 * extra then chooses the activity the notification opens. A missing or unrecognised type leaves
 * resultIntent null, so nothing is shown.
 */
package com.sytalia.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.sytalia.android.activity.BizOrdersActivity;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.activity.MyOrdersActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "SYTALIA_NOTIFICATION_SERVICE";

	public GCMIntentService() {
		super("sytalia-gcm");
	}

	@Override
	protected void onError(Context context, String errorId) {
		mzLog.d(TAG, "onError");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		mzLog.d(TAG, "onMessage");
		mzLog.d(TAG, "notification extras: " + intent.getExtras().toString());

		MyApp mApp = (MyApp) getApplication();

		// With no auth token there is no user to compare against, so every message is dropped.
		if (Utils.isEmpty(mApp.getAuthToken())) {
			mzLog.d(TAG, "user not logged in");
		} else {
			String idp = intent.getExtras().getString("idp");

			// A message addressed to a different user ID, or carrying none, is ignored and not
			// shown.
			if (Utils.isEmpty(idp) || !idp.equals(mApp.getCurrentUser().getUserId())) {
				mzLog.d(TAG, "notification is not for this user");
			} else {
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

				mBuilder.setAutoCancel(true);
				mBuilder.setSmallIcon(R.drawable.ic_launcher);

				// Falls back to the default ringtone when no notification sound is set. If neither
				// exists, the notification is built without a sound.
				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (alarmSound == null) {
					alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
				if (alarmSound != null) {
					mBuilder.setSound(alarmSound);
				}
				// The pattern waits 0 ms, then vibrates once for 500 ms.
				mBuilder.setVibrate(new long[] { 0, 500 });

				// Only the ticker falls back to the app name. The content title below still uses
				// the raw extra.
				String ticker = intent.getExtras().getString("contentTitle");
				if (Utils.isEmpty(ticker)) {
					ticker = context.getString(R.string.app_name);
				}
				mBuilder.setTicker(ticker);
				mBuilder.setContentTitle(intent.getExtras().getString("contentTitle"));
				mBuilder.setContentText(intent.getExtras().getString("contentText"));

				Intent resultIntent = null;
				// The stack builder adds each target's declared parent activities, so Back from
				// the opened screen walks up through them instead of leaving the app.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				String msgType = intent.getExtras().getString("msgType");
				if (!TextUtils.isEmpty(msgType)) {
					if (msgType.equals("incoming-order")) {
						resultIntent = new Intent(context, BizOrdersActivity.class);
						resultIntent.putExtra("INTENT_EXTRA_FROM_NOTIFICATION", true);
						resultIntent.putExtra("INTENT_EXTRA_COMPANY_ID", intent.getExtras().getString("idcmp"));
						resultIntent.putExtra("INTENT_EXTRA_ORDER_ID", intent.getExtras().getString("id"));
						stackBuilder.addParentStack(BizOrdersActivity.class);
					} else if (msgType.equals("confirmed-order") || msgType.equals("joined_to_order")) {
						resultIntent = new Intent(context, MyOrdersActivity.class);
						resultIntent.putExtra("INTENT_EXTRA_FROM_NOTIFICATION", true);
						resultIntent.putExtra("INTENT_EXTRA_ORDER_ID", intent.getExtras().getString("id"));
						stackBuilder.addParentStack(MyOrdersActivity.class);
					} else if (msgType.equals("cmp_profile")) {
						resultIntent = new Intent(context, CompanyActivity.class);
						resultIntent.putExtra("INTENT_EXTRA_COMPANY_ID", intent.getExtras().getString("idcmp"));
						resultIntent.putExtra("INTENT_EXTRA_COMPANY_NAME", intent.getExtras().getString("idcmp"));
						resultIntent.putExtra("INTENT_EXTRA_POSITION", 0);
						stackBuilder.addParentStack(CompanyActivity.class);
					}
				}

				// Only the three handled msgType values reach this point.
				if (resultIntent != null) {
					mzLog.d(TAG, "showing notification");

					stackBuilder.addNextIntent(resultIntent);
					// Request code 0 is shared by every notification, so FLAG_UPDATE_CURRENT
					// replaces the extras of any pending intent still outstanding. FLAG_ONE_SHOT
					// lets it fire once.
					PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The fixed ID 0 means each new notification replaces the previous one, so
					// only the latest message is visible.
					mNotificationManager.notify(0, mBuilder.build());
				}
			}
		}
	}

	@Override
	protected void onRegistered(Context context, String registration) {
		// The new registration ID is passed to MyApp.updateRegId each time GCM reports one.
		mzLog.d(TAG, "onRegistered");
		((MyApp) getApplication()).updateRegId(registration);
	}

	@Override
	protected void onUnregistered(Context context, String registration) {
		mzLog.d(TAG, "onUnregistered");
	}

}
