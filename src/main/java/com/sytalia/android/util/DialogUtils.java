package com.sytalia.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sytalia.android.R;

/**
 * Construct different dialogs
 *
 */
public class DialogUtils {

	public final static String TAG = "DIALOG_UTILS";

	/**
	 * Simple Ok dialog for error
	 * @param context Context
	 * @param message Message for dialog
	 * @return Dialog
	 */
	public static Dialog buildErrorDialog(Context context, String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(context.getString(R.string.error))
		.setCancelable(false)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // on click on OK simply dismiss
			// This empty handler is enough, because AlertDialog dismisses itself after any button
			// click.
			public void onClick(DialogInterface dialog, int id) {}
		});
		return dialogBuilder.create();
	}

	/**
	 * Simple ok dialog for an error dialog with callback
	 * @param context Context
	 * @param message Message for dialog
	 * @param r Callback
	 * @return Dialog
	 */
	public static Dialog buildErrorDialog(Context context, String message, final Runnable r) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(context.getString(R.string.error))
		.setCancelable(false)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // on click on OK call callback and dismiss
			public void onClick(DialogInterface dialog, int id) {
				// r must be non-null. It runs on the UI thread when OK is tapped.
				r.run();
			}
		});
		return dialogBuilder.create();
	}

	/**
	 * More customizable dialog: any ok and cancel texts, title is optional, message is required
	 * @param context
	 * @param title
	 * @param message
	 * @param ok
	 * @param cancel
	 * @param r Callback
	 * @return Dialog
	 */
	public static Dialog buildCustomDialog(Context context, String title, String message, String ok, String cancel, final Runnable r) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		// A null or empty title is skipped, so the dialog shows no title area.
		if(!Utils.isEmpty(title)) {
			dialogBuilder.setTitle(title);
		}
		dialogBuilder.setMessage(message)
		.setNegativeButton(cancel, new DialogInterface.OnClickListener() { // on click on cancel simply dismiss
			public void onClick(DialogInterface dialog, int id) {
				mzLog.d(TAG, "clicked on cancel");
				dialog.dismiss();
			}
		})
		.setPositiveButton(ok, new DialogInterface.OnClickListener() { // on click on OK call callback and dismiss
			public void onClick(DialogInterface dialog, int id) {
				mzLog.d(TAG, "clicked on ok");
				// r must be non-null. It runs only on OK, never on cancel.
				r.run();
			}
		});
		return dialogBuilder.create();
	}

	/**
	 * Simple dialog for success with callback
	 * @param context
	 * @param message
	 * @param r Callback
	 * @return Dialog
	 */
	public static Dialog buildSuccessDialog(Context context, String message, final Runnable r) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		// This dialog has no title. The back key cannot close it, so OK is the only way out and r
		// always runs.
		dialogBuilder.setCancelable(false)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // on OK click call callback
			public void onClick(DialogInterface dialog, int id) {
				r.run();
			}
		});
		return dialogBuilder.create();
	}

	/**
	 * Simple dialog with callback, can specify title and message
	 * @param context
	 * @param title
	 * @param message
	 * @param r Callback
	 * @return Dialog
	 */
	public static Dialog buildSystemDialog(Context context, String title, String message, final Runnable r) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title)
		.setCancelable(false)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The back key is disabled, so r runs whenever this dialog is closed.
				r.run();
			}
		});
		return dialogBuilder.create();
	}
}
