/*
 * Shows one dialog whose content depends on type. A type of quickscan shows only the quick scan
 * block with its close button; any other type, including null, shows the manual transcription
 * block instead. Within that block, register offers registration, started for a result with
 * HomeActivity.MANUAL_TRANSCRIPTION as the request code. Every other type shows the insufficient
 * credits text with a button to the buy-credits page in HTMLActivity.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.fenbetec.databinding.FragmentQuickScanDialogBinding;

/**
 * The quick scan dialog. "quickscan" explains quick scan (cards transcribed by people, one credit
 * each); "register" asks the user to register for manual transcription, the result coming back to
 * the activity as MANUAL_TRANSCRIPTION; "buy_credits" says the credits ran out and leads to buying
 * more.
 */
public class QuickScanDialog {

	public void show(final Activity activity, String type) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		FragmentQuickScanDialogBinding binding = FragmentQuickScanDialogBinding.inflate(activity.getLayoutInflater());
		dialog.setContentView(binding.getRoot());

		// One listener serves both close buttons, since each block has its own and only one block
		// is visible.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		binding.close.setText(R.string.close);
		binding.close.setOnClickListener(close);
		binding.quickScanClose.setText(R.string.close);
		binding.quickScanClose.setOnClickListener(close);
		binding.quickScanTitle.setText(R.string.quick_scan_title);

		boolean quickScanInfo = "quickscan".equals(type);
		int quickScanVisibility = quickScanInfo ? View.VISIBLE : View.GONE;
		int transcriptionVisibility = quickScanInfo ? View.GONE : View.VISIBLE;
		binding.quickScanMessageLayout.setVisibility(quickScanVisibility);
		binding.quickScanDescription.setVisibility(quickScanVisibility);
		binding.quickScanClose.setVisibility(quickScanVisibility);
		binding.mtMessageLayout.setVisibility(transcriptionVisibility);
		binding.mtDescription.setVisibility(transcriptionVisibility);
		binding.getMoreDetails.setVisibility(transcriptionVisibility);
		binding.close.setVisibility(transcriptionVisibility);
		// mtOr is hidden for every type.
		binding.mtOr.setVisibility(View.GONE);

		if (quickScanInfo) {
			binding.quickScanDescription.setText(R.string.quick_scan_description);
		} else if ("register".equals(type)) {
			binding.mtDescription.setText(R.string.transcribe_websync_not_registered);
			binding.getMoreDetails.setText(R.string.register_manual_transcription);
			binding.getMoreDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the next screen starts, so it is not left
					// behind when the user comes back.
					dialog.dismiss();
					activity.startActivityForResult(new Intent(activity, WebsyncRegisterActivity.class), HomeActivity.MANUAL_TRANSCRIPTION);
				}
			});
		} else {
			binding.mtDescription.setText(R.string.transcribe_insufficient_credits);
			binding.getMoreDetails.setText(R.string.buy_credits);
			binding.getMoreDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The purchase page opens inside the app's HTMLActivity, with the page address
					// as the intent data.
					Intent browserIntent = new Intent(activity, HTMLActivity.class);
					browserIntent.setData(Uri.parse("https://www.vendor.example/pricing/#buy-mt"));
					activity.startActivity(browserIntent);
				}
			});
		}
		dialog.show();
	}
}
