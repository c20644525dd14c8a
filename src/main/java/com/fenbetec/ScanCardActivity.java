package com.fenbetec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fenbelix.imageProcessor.ImageProcessor;
import com.fenbetec.databinding.ScanCardProgressBinding;
import com.fenbetec.util.SBCLog;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Recognises the working image CropActivity cached (else the image the intent names) with the app's
 * ImageProcessor, stores the fields on the card and opens ReviewScannedDataActivity. A card_id names
 * the card to scan again; otherwise a new card is made, the other side of first_side_id when that
 * is set.
 */
public class ScanCardActivity extends ParentActionBarActivity {
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScanCardProgressBinding binding = ScanCardProgressBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		Bitmap image = ScanBizCardApplication.getInstance().takeImageFromCache();
		if (image == null) {
			try {
				image = ImageUtils.decodeAndScaleUri(this, getIntent().getData());
			} catch (FileNotFoundException e) {
				SBCLog.e("No image to scan", e);
			}
		}
		if (image == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.file_not_found)
					.setNeutralButton(R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					})
					.show();
			return;
		}
		binding.BizCardImageView.setImageBitmap(image);
		progressDialog = ProgressDialog.show(this, getString(R.string.processing), getString(R.string.please_wait), true);
		new ScanAsyncTask().execute(image);
	}

	private class ScanAsyncTask extends AsyncTask<Bitmap, Integer, Long> {
		private final long cardId = getIntent().getLongExtra("card_id", -1);
		private final long firstSideId = getIntent().getLongExtra("first_side_id", -1);

		/** Returns the card the review opens on: the first side when a back side was scanned. */
		@Override
		protected Long doInBackground(Bitmap... images) {
			List<ScanItem> items = new ArrayList<ScanItem>(new ImageProcessor(ScanCardActivity.this, images[0]).getResults());
			BizCard card;
			if (cardId >= 0) {
				card = BizCard.instance(cardId);
			} else {
				card = new BizCard(firstSideId < 0, false);
				if (firstSideId >= 0)
					card.setOtherSideId(firstSideId);
				card.setCardImage(images[0]);
			}
			card.setScannedItems(items);
			return firstSideId >= 0 ? firstSideId : card.getId();
		}

		@Override
		protected void onPostExecute(Long reviewCardId) {
			DialogUtils.dismissProgressDialog(progressDialog);
			Intent intent = new Intent(ScanCardActivity.this, ReviewScannedDataActivity.class);
			intent.putExtra("card_id", reviewCardId.longValue());
			intent.putExtra("first_side_display", firstSideId < 0 && getIntent().getBooleanExtra("first_side_display", true));
			intent.putExtra("isInitialScan", getIntent().getBooleanExtra("isInitialScan", false));
			startActivity(intent);
			finish();
		}
	}
}
