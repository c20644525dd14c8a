package com.fenbetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.util.SBCLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Small helpers shared by many screens and tasks.
 */
public class GeneralUtils {
	/** Closes the stream if there is one; a failure to close is only logged. */
	public static void closeOstream(OutputStream out) {
		if (out == null) return;
		try {
			out.close();
		} catch (IOException e) {
			SBCLog.w("Could not close a stream", e);
		}
	}

	/** Reads the stream to its end as UTF-8 text. */
	public static String convertIStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.pump(in, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Picks an image from the gallery or files. */
	public static Intent createChoosePhotoIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/** The device's ANDROID_ID; null where the device has none. */
	public static String getDeviceId() {
		return Settings.Secure.getString(ScanBizCardApplication.getInstance().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	/** Logs the error and tells the user the image was too big for the memory left. */
	public static void handleOutOfMemory(Activity activity, OutOfMemoryError e) {
		SBCLog.e("Out of memory", e);
		System.gc();
		Toast.makeText(activity, "Not enough memory to open this image.", Toast.LENGTH_LONG).show();
	}

	/** No device known here has a camera whose pictures need a warning. */
	public static boolean isDeviceBadCamera() {
		return false;
	}

	/** No device known here needs its raw camera data kept for checking. */
	public static boolean isDeviceProbelamatic() {
		return false;
	}

	/** Opens an e-mail to us with the given text and files attached. */
	public static void sendEmailToUs(Context context, String to, String subject, String body, File... attachments) {
		Intent intent = new Intent(attachments.length > 0 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachments.length > 0) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (File f : attachments) {
				if (f != null) uris.add(FileProvider.getUriForFile(context, "com.fenbetec.provider", f));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Shares a card's details as text with its vCard attached, chosen from the apps that can send it. */
	public static void sendToFriend(Activity activity, BizCard card, int subjectId, String text, int chooserTitleId) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectId));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		File vcf = new File(activity.getCacheDir(), "BizCard.vcf");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(vcf), StandardCharsets.UTF_8)) {
			out.write(new VCard(card).toVCF());
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.fenbetec.provider", vcf));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (IOException e) {
			SBCLog.e("Could not write the card's vCard", e);
		}
		activity.startActivity(Intent.createChooser(intent, activity.getString(chooserTitleId)));
	}

	/** Counts a card image imported from the gallery. */
	public static void trackScan() {
		SBCAnalytics.getInstance().addMixpanelEvent("scan_import");
	}
}
