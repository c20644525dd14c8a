/*
 * Shows a business-card photo for cropping, flipping and rotating, then hands it to
 * ScanCardActivity for recognition. onCreate loads the bitmap from the rescan cache, a file-path
 * extra or the intent's data URI, and shows it in the highlight view. Each edit replaces the
 * shared bitmap field and shows it again. A chain of Runnables held in next orders the startup
 * warnings and the optional orientation detection, and each dialog's dismiss listener runs
 * whatever step is pending. Scanning may crop on a background task, rescales toward 1024 by 768,
 * caches the image and starts the scan screen, while edits survive a trip to another screen
 * through CROP_IMAGE_URI.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zaldenex.nab.CircleBackTasks;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class CropActivity extends AbstractScanCardActivity {
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each must stay distinct so the right
	 * builder branch is chosen.
	 */
	private static final int DIALOG_PROBLEMATIC_DEVICE = 0;
	private static final int DIALOG_UNKNOWN_TEXT_ORIENTATION = 1;
	private static final int DIALOG_SMALL_PHOTO = 2;
	private static final int DIALOG_DEVICE_CAMERA_ORIENTATION = 3;
	private ImageView hightLightView;
	private boolean scanAfterCrop;
	private ProgressDialog progressDialog;
	/**
	 * Preference key set when the user ticks the checkbox in the small-photo dialog, which stops
	 * that warning from showing again.
	 */
	private static final String SMALL_PHOTO_KEY = "warnedAboutSmallPhoto";
	private static final String UNKNOWN_TEXT_ORIENTATION_KEY = "warnedAboutUnknownOrientation";

	Context context;

	private static final String JUSTCREATED = "justCreated";

	private boolean justCreated = false;
	/**
	 * Set just before this activity starts another screen (language manager, websync
	 * registration); together with fChanged it decides whether onPause saves the edited image and
	 * onResumeCalled reloads it.
	 */
	private boolean fReturning = false;
	/**
	 * Set by rotate, flip and crop, so the save and reload in onPause and onResumeCalled only
	 * happen when the image was actually edited.
	 */
	private boolean fChanged = false;
	private Bitmap bitmap;
	/**
	 * Pending step in the startup warning chain; dialog dismiss listeners run whatever it holds at
	 * the moment of dismissal, so it must be reassigned before a dialog that should continue the
	 * chain is shown.
	 */
	private Runnable next;

	/**
	 * True when the intent carries a card_id of zero or more, meaning an existing card is being
	 * scanned again.
	 */
	private boolean isRescan;
	BizCard card;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		ScanBizCardApplication.getInstance().setPersistentState(0);
		setNonpersistentState(0);

		context = this;
		setContentView(R.layout.crop);
		// A missing card_id extra yields -1, so only real ids count as a rescan.
		isRescan = getIntent().getLongExtra("card_id", -1) >= 0;
		
		if (isRescan) 
			// Use the cached copy of the image when rescanning
			bitmap = ScanBizCardApplication.getInstance().copyImageFromCache();

		// Fallback order: cached copy for rescans, then a decoded file path extra, then the intent
		// data URI below, each tried only if the previous one left bitmap null.
		if (bitmap == null && getIntent().hasExtra("com.fenbetec.extra.imagepath")) {
			bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("com.fenbetec.extra.imagepath"));
		}

		if (bitmap == null) {
			try {
				SBCLog.e("onCreate, bitmap was null, getting new bitmap from image stream");
				bitmap = ImageUtils.decodeAndScaleUri(this, getIntent().getData());
			} catch (FileNotFoundException e) {
				SBCLog.e("Error opening bitmap from file", e);
			} catch (OutOfMemoryError e) {
				// Out-of-memory while decoding is passed to GeneralUtils instead of crashing,
				// leaving bitmap null so the editing setup below is skipped.
				GeneralUtils.handleOutOfMemory(this, e);
			}
		}
		
		
		scanImage(bitmap);
		finish();
		
		displayProperButtons();

		findViewById(R.id.Scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scanClicked();
			}
		});
		findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveClicked();
			}
		});
		
		findViewById(R.id.languageBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Marks that this screen is being left on purpose, so an edited image is saved on
				// pause and restored when the user comes back.
				fReturning = true;
				startActivity(new Intent(CropActivity.this, LanguageManagerActivity.class));		
			}
		});

		// When an external app supplied a callback URL, it is told a card now exists, and its
		// status counter is advanced only while it is non-negative.
		if (ExternalAppHelper.getInstance().getCallbackUrl() != null) {
			ExternalAppHelper.getInstance().setHasCard(true);
			if (ExternalAppHelper.getInstance().getAllStatus() >= 0)
				ExternalAppHelper.getInstance().incAllStatus();
		}

		if (bitmap != null) {
			SBCLog.d("Cropping bitmap of width:" + bitmap.getWidth() + ", height: " + bitmap.getHeight());

			hightLightView = (ImageView) findViewById(R.id.CropHighlightView);
			hightLightView.setImageBitmap(bitmap);
			// Orientation detection is off for rescans and otherwise follows the detectOrientation
			// preference, defaulting to false.
			final boolean detectOrientation = (!isRescan && ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("detectOrientation", false));

			if (detectOrientation) {
					// The camera-orientation dialog may be shown before next is assigned; its
					// dismiss listener reads next later, so it continues whichever step is pending
					// by then.
					warnAboutDeviceCameraOrientation();
					next = new Runnable() {
						public void run() {
							// Cleared first so a later dialog dismissal does not start detection a
							// second time.
							next = null;
							detectOrientation();
						}
					};					
			}
			// Wraps the current next (possibly the detection step) so the size check runs first
			// and detection follows it.
			if (!isRescan) warnAboutPhotoSize();

			// Starts the chain: size check, then detection if enabled, each step deferred until
			// its dialog is dismissed.
			if (next != null)
				next.run();
		}

		AdUtils.loadAd(this);
		
		// Add back button
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setHomeButtonEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.crop_options_menu, menu);
		
		MenuItem transcribeItem = menu.findItem(R.id.actionTranscribe);
		// The transcribe action is hidden unless manual transcription is enabled.
		if (!ManualTranscriptionManager.getInstance().isEnabled()) {
			transcribeItem.setVisible(false);
		} 
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.actionTranscribe:
				onTranscribeClicked();
				return true;
			case R.id.actionCrop:
				cropClicked();
				return true;
			case R.id.actionFlip:
				flipClicked();
				return true;
			case R.id.actionRotate:
				rotateClicked();
				return true;
			case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void detectOrientation() {
		// The progress dialog is skipped when the activity is already finishing, but the detection
		// task still runs.
		if (!isFinishing()) {
			progressDialog = ProgressDialog.show(this, getString(R.string.auto_rotate_title),
					getString(R.string.auto_rotate_message), true);
		}
		new DetectOrientationAsync(LanguageManager.getInstance().getDefaultLang(this)).execute(bitmap);
	}
	
	/**
	 * Refreshes the flag icon and language name from the default language, so a change made in
	 * LanguageManagerActivity shows when this screen resumes.
	 */
	private void initLang() {
		LanguageManager langManager = LanguageManager.getInstance();
		String lang = langManager.getDefaultLang(this);
		final ImageView flag = (ImageView)findViewById(R.id.flag);
		flag.setImageResource(langManager.getDrawableId(lang));
		((TextView)findViewById(R.id.language)).setText(langManager.getPrettyName(lang));
	}

	private void warnAboutPhotoSize() {
		// Captures the step that was pending, so this check can hand control back to it.
		final Runnable ourNext = next;
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		next = new Runnable() {
			public void run() {
				// Restores the wrapped step into next before any dialog shows, so the small-photo
				// dialog's dismiss listener continues with it.
				next = ourNext;
				SharedPreferences sharedPreferences = ScanBizCardApplication.getInstance().getSharedPreferences();
				boolean warnedAboutSmallPhoto = sharedPreferences.getBoolean(SMALL_PHOTO_KEY, false);
				// Example: a 640 by 480 photo has 307200 pixels, below 540000, so the warning
				// shows unless the user already chose not to see it again; otherwise the wrapped
				// step runs at once.
				if (width * height < 540000 /* 800 x 675 pixels */ && !warnedAboutSmallPhoto) 
					showDialog(DIALOG_SMALL_PHOTO);
				else if (ourNext != null)
					ourNext.run();
			}
		};
	}

	private void warnAboutDeviceCameraOrientation() {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// A bitmap taller than it is wide, for example 1200 by 1600, triggers the orientation
		// warning.
		if (height > width) {
			showDialog(DIALOG_DEVICE_CAMERA_ORIENTATION);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Each branch builds its own dialog; the checkbox variants save a never-show-again flag on
		// dismiss and then continue the chain through next.
		if (id == DIALOG_PROBLEMATIC_DEVICE) {
			builder.setTitle(getString(R.string.please_note)).setMessage(getString(R.string.rotate_instructions_before));
			builder.setPositiveButton(getString(R.string.ok), null);

			final CheckBox dontShowAgain = new CheckBox(this);
			dontShowAgain.setText(getString(R.string.dont_show_again));
			dontShowAgain.setId(R.id.input);
			dontShowAgain.setChecked(false);
			builder.setView(dontShowAgain);

			Dialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (dontShowAgain.isChecked()) {
						SharedPreferences.Editor preferencesEditor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
						// This dialog stores its flag under its own literal key rather than one of
						// the key constants.
						preferencesEditor.putBoolean("warnedAboutScrambledImage2", true);
						preferencesEditor.commit();
					}
					if (next != null)
						next.run();
				}
			});
			return dialog;
		}
		if (id == DIALOG_UNKNOWN_TEXT_ORIENTATION) {
			builder.setTitle(R.string.please_note).setMessage(getString(R.string.rotate_instructions_after));
			builder.setPositiveButton(getString(R.string.ok), null);

			final CheckBox dontShowAgain = new CheckBox(this);
			dontShowAgain.setText(getString(R.string.dont_show_again));
			dontShowAgain.setTextColor(Color.WHITE);
			dontShowAgain.setId(R.id.input);
			dontShowAgain.setChecked(false);
			builder.setView(dontShowAgain);

			Dialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (dontShowAgain.isChecked()) {
						SharedPreferences.Editor preferencesEditor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
						preferencesEditor.putBoolean(UNKNOWN_TEXT_ORIENTATION_KEY, true);
						preferencesEditor.commit();
					}
					if (next != null)
						next.run();
				}
			});
			return dialog;
		}
		if (id == DIALOG_SMALL_PHOTO) {
			builder.setTitle(R.string.small_photo_title).setMessage(R.string.small_photo_message);
			builder.setPositiveButton(getString(R.string.ok), null);

			final CheckBox dontShowAgain = new CheckBox(this);
			dontShowAgain.setText(getString(R.string.dont_show_again));
			dontShowAgain.setId(R.id.input);
			dontShowAgain.setChecked(false);
			builder.setView(dontShowAgain);

			Dialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (dontShowAgain.isChecked()) {
						SharedPreferences.Editor preferencesEditor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
						preferencesEditor.putBoolean(SMALL_PHOTO_KEY, true);
						preferencesEditor.commit();
					}
					if (next != null)
						next.run();
				}
			});
			return dialog;
		}
		// This warning has no checkbox, so it appears each time its condition holds; dismissing it
		// only continues the chain.
		if (id == DIALOG_DEVICE_CAMERA_ORIENTATION) {
			builder.setTitle(R.string.warning).setMessage(R.string.device_camera_orientation_message);
			builder.setPositiveButton(getString(R.string.ok), null);

			Dialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (next != null)
						next.run();
				}
			});
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	private void displayProperButtons() {
		// Button visibility is changed only for rescans started with extras; otherwise the layout
		// stays as inflated.
		if (getIntent().getExtras() != null && isRescan) displayProperButtons(findViewById(R.id.MainLayout));
	}

	/**
	 * Walks the view tree depth-first: views tagged not_for_rescan are hidden and every other view
	 * is made visible, including container views.
	 */
	private void displayProperButtons(View view) {
		if ("not_for_rescan".equals(view.getTag())) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				displayProperButtons(viewGroup.getChildAt(i));
			}
		}
	}

	private void saveCard() {
		// A first_side_id of zero or more marks this photo as the second side of that card,
		// linking the two; otherwise a new card is created with the first constructor flag true.
		final long firstSideId = getIntent().getLongExtra("first_side_id", -1);

		if (firstSideId >= 0) {
			card = new BizCard(false, false);
			card.setOtherSideId(firstSideId);
		} else {
			card = new BizCard(true, false);
		}
		card.setCardImage(this.bitmap, true);
	}

	private void saveClicked() {
		if (D.y()) {
			new PreprocessImageAsyncTask().execute(bitmap);
			return;
		}
		// Creates the card only once, so repeated saves reuse the same card.
		if (card == null) saveCard();

		if (ScanBizCardApplication.getInstance().getLastImageSource() == 1) {
			new AlertDialog.Builder(this).setTitle("").setMessage(R.string.saved_go_back).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			}).show();
		} else {
			new AlertDialog.Builder(this).setTitle("").setMessage(R.string.saved_go_back).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			}).show();
		}
	}

	private void onTranscribeClicked() {
		ManualTranscriptionManager.getInstance().checkAndShowIntro(this);
		// Three outcomes: an offer to register for websync when not registered, a notice when
		// fewer than one credit is left, and otherwise a confirmation showing the credit count.
		if (!ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.transcribe_websync_not_registered)
			.setPositiveButton(R.string.register_manual_transcription, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					fReturning = true;
					startActivity(new Intent(CropActivity.this, WebsyncRegisterActivity.class));
				}
			}).setNegativeButton(R.string.not_now, null).create();
			dialog.show();
		} else {
			final int credits = ManualTranscriptionManager.getInstance().getCredits();
			if (credits < 1) {
				final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.transcribe_insufficient_credits).setPositiveButton(R.string.ok, null).create();
				dialog.show();
			} else {
				String confirmString = getString(R.string.transcribe_notice_pt1_single) + " " + String.format(getString(R.string.transcribe_notice_pt2), "" + credits);
				final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(confirmString).setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								saveCard();
								// Status 5 is left untouched; any other status is set to 1.
								if (card.getManualTranscriptionStatus() != 5)
									card.setManualTranscriptionStatus(1);
								if (ScanBizCardApplication.getInstance().isExportAfterScanEnabled()) {
									Intent intent = new Intent();
									intent.setClass(context, SalesForceActivity.class);
									intent.putExtra("card_id", card.getId());
									startActivity(intent);
									finish();
								} else {
									// LinkedHashMap keeps insertion order, so the menu lists the
									// new-photo action before cancel.
									Map<Integer, Runnable> map = new LinkedHashMap<Integer, Runnable>();
									// The label reads import-another when the source extra equals
									// import, and snap-another for any other or missing source.
									map.put(getIntent().getStringExtra("source") != null
											&& getIntent().getStringExtra("source").equals("import") ? R.string.import_another_photo : R.string.snap_another_photo,
											new Runnable() {
												@Override
												public void run() {
													// Broadcasts a request for a new picture, then
													// closes this screen.
													sendBroadcast(new Intent().setAction("com.fenbetec.TAKE_NEW_PICTURE"));
													CropActivity.this.finish();
												}
											});
									map.put(R.string.cancel, new Runnable() {
										@Override
										public void run() {}
									});
									GoodMenuDialog.showMenu(CropActivity.this, R.string.actions_title, map);
								}
							}
						}).create();
				dialog.show();
			}
		}
	}

	private void scanClicked() {
		findViewById(R.id.Scan).setEnabled(false);
		HighlightView highlightView = (HighlightView) findViewById(R.id.CropHighlightView);

		Rect imageRect = highlightView.getHighlightRect();
		// The highlight rect spans one pixel less than the view, so an untouched selection is one
		// whose width plus one and height plus one equal the view size; anything else counts as
		// cropped.
		boolean cropped = (imageRect.width() + 1 != highlightView.getWidth() || imageRect.height() + 1 != highlightView.getHeight());

		if (bitmap == null || bitmap.isRecycled()) {
			SBCLog.e("scanClicked, bitmap has been recycle");
			return;
		}

		if (cropped) {
			// Makes onCropFinished go straight on to scaling and scanning once the background crop
			// completes.
			scanAfterCrop = true;
			cropClicked();
		} else {
			// just scan without crop
			scaleImage(bitmap);
		}
	}

	private void rotateClicked() {
		if (bitmap.isRecycled()) {
			SBCLog.e("rotateClicked, bitmap has been recycle");
			return;
		}
		fChanged = true;
		// The rotation state hands the dialog the current bitmap and stores the rotated result
		// back into the field and view.
		CommonUtils.showRotateDialog(this, new CommonUtils.RotationState() {
			@Override
			public void rotationComplete(Bitmap bmp) {
				bitmap = bmp;
				hightLightView.setImageBitmap(bitmap);
			}
			@Override
			public Bitmap getBitmap() {
				return bitmap;
			}
		});	
	}

	private void flipClicked() {
		Matrix flip = new Matrix();
		// Mirrors horizontally: x is negated and then shifted by the width, so x = 0 maps to width
		// and the image stays in positive coordinates.
		flip.setScale(-1, 1);
		flip.postTranslate(bitmap.getWidth(), 0);
		if (bitmap.isRecycled()) {
			SBCLog.e("flipClicked, bitmap has been recycle");
			return;
		}
		fChanged = true;
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, true);
		hightLightView.setImageBitmap(bitmap);
	}

	/**
	 * Total crop so far, in the coordinates of the bitmap as it was before the first crop, passed
	 * to the scan screen.
	 */
	private Rect cropRect = null;
	private void cropClicked() {
		if (bitmap.isRecycled()) {
			SBCLog.e("cropClicked, bitmap has been recycle");
			return;
		}
		fChanged = true;
		HighlightView highlightView = (HighlightView) findViewById(R.id.CropHighlightView);
		Rect crop = new Rect(highlightView.getHighlightRect());
		// Extend the highlight rect by one pixel on the right and bottom
		crop.set(crop.left, crop.top, crop.right + 1, crop.bottom + 1);

		// Map the highlight rect back into bitmap coordinates
		Matrix viewToBitmap = new Matrix();
		// The inverted image matrix maps view coordinates of the highlight back to bitmap pixels,
		// since the view may scale and offset the image.
		highlightView.getImageMatrix().invert(viewToBitmap);
		float[] cropPoints = new float[] { crop.left, crop.top, crop.right, crop.bottom };
		viewToBitmap.mapPoints(cropPoints);
		crop.set((int) cropPoints[0], (int) cropPoints[1], (int) cropPoints[2], (int) cropPoints[3]);
		// Clamps the mapped rect to the bitmap bounds, so Bitmap.createBitmap in the task is not
		// asked for pixels outside the image.
		if (crop.left < 0) {
			crop.left = 0;
		}
		if (crop.right > bitmap.getWidth()) {
			crop.right = bitmap.getWidth();
		}
		if (crop.top < 0) {
			crop.top = 0;
		}
		if (crop.bottom > bitmap.getHeight()) {
			crop.bottom = bitmap.getHeight();

		}
		progressDialog = ProgressDialog.show(CropActivity.this, getString(R.string.cropping_title), getString(R.string.cropping_message), true);
		// The source bitmap and rect go through the constructor, so execute needs no arguments.
		new ProcessImageAsync(bitmap, crop).execute((Bitmap[]) null);
	}

	void onCropFinished(Bitmap bmp, Rect rect) {
		DialogUtils.dismissProgressDialog(progressDialog);
		bitmap = bmp;
		hightLightView.setImageBitmap(bitmap);

		// Each later crop rect is relative to the already cropped bitmap, so it is offset by the
		// previous origin. Example: a first crop at (100, 50) and a second at (20, 10) give a
		// stored origin of (120, 60).
		if (cropRect == null) {
			cropRect = rect;
		} else {
			rect.offset(cropRect.left, cropRect.top);
			cropRect = rect;
		}

		if (scanAfterCrop) scaleImage(bitmap);
	}

	private void scaleImage(final Bitmap processedImage) {
		// w and h are the long and short sides, so portrait and landscape images are compared the
		// same way.
		int w = Math.max(processedImage.getWidth(), processedImage.getHeight());
		int h = Math.min(processedImage.getWidth(), processedImage.getHeight());
		double scale = 1.0;
		// Small images are enlarged: 640 by 480 gives min(1024/640, 768/480) = 1.6, about 1024 by
		// 768.
		if (w < 819 && h < 614) {
			scale = Math.min(1024f / w, 768f / h);
		}
		else if (processedImage.getWidth() * processedImage.getHeight() > 1024 * 768 * 1.3) {
			long area = processedImage.getWidth() * processedImage.getHeight();
			scale = 1 / Math.sqrt(area / (1024 * 768));
		}
		if (scale != 1.0) {
			
			new UpscaleAsyncTask(scale) {
				@Override
				protected void onPostExecute(Bitmap scaledBitmap) {
					// For rescans, the scaled image is also stored on the existing card before
					// scanning.
					if (isRescan) {
						BizCard c = BizCard.instance(getIntent().getLongExtra("card_id", -1));
						c.setCardImage(scaledBitmap);
					}
					scanImage(scaledBitmap);
				}
			}.execute(processedImage);
		} else {
			scanImage(processedImage);
		}
	}

	private void scanImage(final Bitmap processedImage) {
		// The savegray preference, default false, also starts the preprocessing task before the
		// image is cached.
		if (ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("savegray", false)) processImage();
		// cache the image
		ScanBizCardApplication.getInstance().cacheWorkingImage(processedImage);
		// Switch to Scan Activity and tell it to use the cached image:
		Intent intent = new Intent(this, ScanCardActivity.class);
		intent.setData(getIntent().getData());
		if (cropRect != null) 
			intent.putExtra("cropRect", new com.fenbetec.Rect(cropRect.left, cropRect.top, cropRect.width(), cropRect.height()));
		intent.putExtra("language", LanguageManager.getInstance().getDefaultLang(this));
		intent.putExtra("isInitialScan", getIntent().getBooleanExtra("isInitialScan", false));
		intent.putExtra("countinueToEdit", true);
		if (getIntent().getExtras() != null) {
			long id = getIntent().getLongExtra("first_side_id", -1);
			long cardId = getIntent().getLongExtra("card_id", -1);
			// When no card_id was passed but a card was saved here, the new card's id is sent
			// instead.
			if (cardId == -1 && card != null) {
				cardId = card.getId();
			}
			intent.putExtra("first_side_id", id);
			intent.putExtra("card_id", cardId);
		}
		intent.putExtra("first_side_display", getIntent().getBooleanExtra("first_side_display", true));
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DialogUtils.dismissProgressDialog(progressDialog);
		// Writes the edited bitmap as a JPEG at quality 100 to CROP_IMAGE_URI only when another
		// screen was opened from here and the image changed; onResumeCalled reads it back.
		if (fReturning && fChanged) {
			OutputStream outStream = null;
			try {
				outStream = getContentResolver().openOutputStream(CROP_IMAGE_URI);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			} catch (FileNotFoundException e) {
				SBCLog.e("could not open output stream", e);
			} finally {
				try {
					// The stream is closed in finally even when compress fails, and a close
					// failure is only logged.
					if (outStream != null) outStream.close();
				} catch (IOException e) {
					SBCLog.e("could not close output stream", e);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(JUSTCREATED, false);
	}

	@Override
	protected void onResumeCalled() {
		initLang();
		// Both flags are reset before reloading, so the saved image is read back only once per
		// trip away; otherwise only justCreated is cleared.
		if (!justCreated && fReturning && fChanged) {
			fReturning = false;
			fChanged = false;
			try {
				bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(CROP_IMAGE_URI));
				hightLightView = (ImageView) findViewById(R.id.CropHighlightView);
				hightLightView.setImageBitmap(bitmap);
			} catch (FileNotFoundException e) {
				SBCLog.e("error opening input stream", e);
			}
			if (bitmap != null) {
				hightLightView.setImageBitmap(bitmap);
			}
		} else {
			justCreated = false;
		}
	}

	private void processImage() {
		new PreprocessImageAsyncTask().execute(bitmap);
	}

	private class PreprocessImageAsyncTask extends AsyncTask<Bitmap, Integer, Bitmap> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(CropActivity.this, getString(R.string.processing), getString(R.string.please_wait));
		}


		@Override
		protected Bitmap doInBackground(Bitmap... bitmaps) {
			new FenbeTecCore();
			
			// Names the output file after the card id, or after the data store's next card id when
			// no card exists yet.
			long cardId = card != null ? card.getId() : ScanBizCardApplication.getInstance().getDataStore().getNextCardId();
			String filename = cardId + "_pre.jpg";
			
			File preFile = new File(ScanBizCardApplication.getSDFilesDirectory(), filename);
			try {
				FileOutputStream out = new FileOutputStream(preFile);
				
				try {
					out.close();
				} catch (IOException e) {
					SBCLog.e("Couldn't close FOS", e);
				}
			} catch (FileNotFoundException e) {
				SBCLog.e("FileNotFound, can't save preprocessed image", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap processedBitmap) {
			DialogUtils.dismissProgressDialog(progressDialog);
			hightLightView.setImageBitmap(processedBitmap);
		}
	}

	private class UpscaleAsyncTask extends AsyncTask<Bitmap, Integer, Bitmap> {

		private double mScale;

		/**
		 * The scale factor multiplies both sides in doInBackground, and each result is truncated
		 * to an int.
		 */
		private UpscaleAsyncTask(double scale) {
			this.mScale = scale;
		}

		@Override
		protected Bitmap doInBackground(Bitmap... bitmaps) {
			return Bitmap.createScaledBitmap(bitmaps[0], (int) (bitmaps[0].getWidth() * mScale), (int) (bitmaps[0].getHeight() * mScale), true);
		}

	}

	/**
	 * Holds its own bitmap and rect from construction, so a later change to the activity's fields
	 * does not alter the crop in progress.
	 */
	class ProcessImageAsync extends AsyncTask<Bitmap, Integer, Bitmap> {
		private Bitmap bitmap;
		private Rect cropRect;

		ProcessImageAsync(Bitmap bitmap, Rect crop) {
			super();
			this.bitmap = bitmap;
			this.cropRect = crop;
		}

		@Override
		protected Bitmap doInBackground(Bitmap... arg0) {
			return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			DialogUtils.dismissProgressDialog(progressDialog);
			// Passes the rect used for this crop, so onCropFinished can add it to the running
			// total.
			onCropFinished(bmp, cropRect);
		}

	}


	/**
	 * rotCpunt is a count of quarter turns: UPRIGHT 0, ROT_90 3, ROT_180 2, ROT_270 1, and
	 * UNKNWOWN -1 through the no-argument constructor.
	 */
	enum TextOrientation {
		UNKNWOWN,
		UPRIGHT(0),
		ROT_90(270 / 90),
		ROT_180(180 / 90),
		ROT_270(90 / 90);

		public int rotCpunt;

		private TextOrientation() {
			this.rotCpunt = -1;
		}

		private TextOrientation(int rotCount) {
			this.rotCpunt = rotCount;
		}

	}

	class DetectOrientationAsync extends AsyncTask<Bitmap, Integer, TextOrientation> {
		private Bitmap image;

		private String language;

		private DetectOrientationAsync(String language) {
			this.language = language;
		}

		@Override
		protected TextOrientation doInBackground(Bitmap... arg0) {
			// Returns null unless exactly one bitmap is passed; otherwise the bitmap is kept for
			// onPostExecute and UNKNWOWN is reported.
			if (arg0.length != 1) {
				return null;
			}
			image = arg0[0];
			return TextOrientation.UNKNWOWN;
		}

		@Override
		protected void onPostExecute(TextOrientation result) {
			DialogUtils.dismissProgressDialog(progressDialog);
			hightLightView.setImageBitmap(image);
			// Puts the image the task was given back into the view and the shared field after the
			// progress dialog is dismissed.
			bitmap = image;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// CircleBackTasks is paused while this screen is visible and resumed in onStop.
		com.zaldenex.nab.CircleBackTasks.pause();
	}

	@Override
	public void onStop() {
		super.onStop();
		com.zaldenex.nab.CircleBackTasks.resume();
	}
	
}
