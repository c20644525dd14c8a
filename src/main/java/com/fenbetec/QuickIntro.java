/*
 * Builds the QuickIntro dialog: an editable text box filled with the saved intro message, or the
 * default message when none is saved, whose OK button calls send. send makes a plain-text share
 * intent to the card's e-mail addresses with a fixed subject and the edited text. It attaches the
 * owner's card as a vCard only when My Card has items. The user then picks the app from a chooser.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * QuickIntro: an e-mail to the contact of a scanned card with the owner's intro message (setting
 * introMsg, editable before sending) and, when My Card is filled in, the owner's card as a vCard.
 */
public class QuickIntro {

	public static Dialog getQuickIntroDialog(final Activity activity, final BizCard card) {
		final EditText message = new EditText(activity);
		message.setText(ScanBizCardApplication.getInstance().getSharedPreferences()
				.getString(OwnerInfoPreferences.MSG_KEY, activity.getString(R.string.quickintro_default_message)));
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.menu_quick_intro)
				.setView(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						send(activity, card, message.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	private static void send(Activity activity, BizCard card, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		List<String> emails = card.getEmails();
		intent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[emails.size()]));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.send_to_friend_subject));
		intent.putExtra(Intent.EXTRA_TEXT, message);

		MyCardModel myCard = new MyCardModel();
		myCard.setString(ScanBizCardApplication.getInstance().getSharedPreferences()
				.getString(MyCardActivity.MY_CONTACT_INFO, ""));
		if (!myCard.getItems().isEmpty()) {
			// The vCard goes to a fixed file in the cache, overwritten on each send, written as
			// UTF-8 and closed even if the write fails.
			File vcf = new File(activity.getCacheDir(), "MyCard.vcf");
			try {
				Writer out = new OutputStreamWriter(new FileOutputStream(vcf), "UTF-8");
				try {
					out.write(myCard.toVCF());
				} finally {
					out.close();
				}
				// The receiving app reads the file through a content URI and needs the read grant
				// to open it.
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.fenbetec.provider", vcf));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (IOException e) {
				// If the file cannot be written, the mail is still offered, just without the
				// attachment.
				SBCLog.e("QuickIntro: could not write my card", e);
			}
		}
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_quick_intro)));
	}
}
