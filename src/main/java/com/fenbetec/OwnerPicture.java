/*
 * Lets the user set or remove the owner picture stored at MyCardActivity.OWNER_PIC_FILE. Import
 * and camera both return through onActivityResult, which decodes and scales the chosen image,
 * writes it over that file as JPEG and calls refresh; removing deletes the file. refresh reads the
 * file back each time, so the shown picture, and which buttons and labels appear, follow what is
 * on disk.
 */
package com.fenbetec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.fenbetec.databinding.OwnerPictureBinding;
import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The owner's own card picture (the file My Card uses): shows it, imports one from the gallery,
 * takes one with the camera, or removes it.
 */
public class OwnerPicture extends ParentActionBarActivity {

	private static final int REQUEST_CAMERA = 1001;
	private static final int REQUEST_GALLERY_CODE = 1002;
	private OwnerPictureBinding binding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getString(R.string.pref_owner_photo_title));
		binding = OwnerPictureBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		binding.importCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(GeneralUtils.createChoosePhotoIntent(), REQUEST_GALLERY_CODE);
			}
		});
		binding.takeCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File shot = cameraFile();
				// The old capture is deleted first, so a photo left from an earlier capture is not
				// read as the new one.
				shot.delete();
				// The camera writes to a file provider URI of the cache file and is granted write
				// access to it; onActivityResult then reads the photo from that file rather than
				// from the returned intent.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
						.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(OwnerPicture.this, "com.fenbetec.provider", shot))
						.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA);
			}
		});
		binding.myPhotoActions.setText("Remove Photo");
		binding.myPhotoActions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyCardActivity.OWNER_PIC_FILE.delete();
				refresh();
			}
		});
		refresh();
	}

	/** Where the camera writes the full-size photo before it becomes the owner picture. */
	private File cameraFile() {
		return new File(getCacheDir(), "owner_camera.jpg");
	}

	private void refresh() {
		Bitmap picture = BitmapFactory.decodeFile(MyCardActivity.OWNER_PIC_FILE.getPath());
		boolean hasPicture = picture != null;
		binding.cardView.setImageBitmap(picture);
		binding.cardView.setVisibility(hasPicture ? View.VISIBLE : View.GONE);
		binding.noCardView.setVisibility(hasPicture ? View.GONE : View.VISIBLE);
		binding.myPhotoActions.setVisibility(hasPicture ? View.VISIBLE : View.GONE);
		binding.importCard.setText(hasPicture ? getString(R.string.import_another_photo) : "Import Photo");
		binding.takeCard.setText(hasPicture ? getString(R.string.snap_another_photo) : "Take Photo");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera result may carry no intent because the photo is in cameraFile(); only a gallery
		// result needs data for its URI.
		if (resultCode != RESULT_OK || (data == null && requestCode == REQUEST_GALLERY_CODE)) return;
		try {
			Bitmap picture = requestCode == REQUEST_GALLERY_CODE
					? ImageUtils.decodeAndScaleUri(this, data.getData())
					: ImageUtils.decodeAndScaleUri(this, Uri.fromFile(cameraFile()));
			if (picture == null) return;
			File file = MyCardActivity.OWNER_PIC_FILE;
			// Creates the folder for the file in case it does not exist yet.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
		} catch (IOException e) {
			// Failure is only logged; refresh below still runs and shows whatever the file now
			// holds.
			SBCLog.e("Could not save the owner picture", e);
		}
		refresh();
	}
}
