package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialogs several screens share.
 */
public class DialogUtils {
	/** Dismisses a progress dialog if there is one and it is showing. */
	public static void dismissProgressDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** A message with an OK button that just closes it. */
	public static AlertDialog.Builder makeDialog(Context context, String title, String message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null);
	}

	/** Tells that an export is not allowed; closing it, however, ends the screen. */
	public static AlertDialog exportRestrictedDialog(final Activity activity, int titleId, int messageId) {
		return new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						activity.finish();
					}
				}).create();
	}

	/** Tells that card cardId cannot be exported; OK runs onOk, and it cannot be cancelled. */
	public static AlertDialog exportUnableDialog(Activity activity, int titleId, int messageId, long cardId,
			DialogInterface.OnClickListener onOk) {
		return new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(R.string.ok, onOk).setCancelable(false).create();
	}
}
