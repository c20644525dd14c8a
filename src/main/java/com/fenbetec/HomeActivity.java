/*
 * Runs the home screen. It shows counters for cards, badges, signature-captured contacts and
 * transcriptions, opens a screen for each tile, and sends the scan button through camera
 * permission checks into a normal, quick-scan or batch badge capture. onCreate does the one-time
 * setup: first-run preferences, data conversion, file migration, permission prompts, billing and
 * receivers. onResumeCalled refreshes every tile and starts a five-second polling loop, which
 * onPause stops. Permission results, returns from app settings and the local take-picture
 * broadcast all lead back to takePicture through the shared isBadgeScan flag. onActivityResult
 * either retries capture, offers credits, or hands captured files to a back-stacked batch review
 * fragment.
 */
package com.fenbetec;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zaldenex.nab.CircleBackPreferences;
import com.zaldenex.nab.CircleBackTasks;
import com.elrito.ESCCardsActivity;
import com.elrito.SigCapWelcomeActivity;
import com.elrito.bean.CBUserProfilesBean;
import com.elrito.core.CBAccountManager;
import com.elrito.core.CBSigCapManager;
import com.elrito.core.SigCapManager;
import com.elrito.data.CBSigCapData;
import com.elrito.dialog.CBReAuthDialog;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.google.gson.Gson;
import com.fenbetec.batchExport.BatchReviewFragment;
import com.fenbetec.batchExport.batchList.BatchCard;
import com.fenbetec.billing.BillingManager;
import com.fenbetec.billing.BillingProvider;
import com.fenbetec.billing.InAppViewController;
import com.fenbetec.listing.CardsListingActivity;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.preference.SettingsActivity;
import com.fenbetec.request.SBCPortalRequests;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.util.SBCLog;
import com.fenbetec.version.AppStoreVersionTask;
import com.fenbetec.version.VersionCheckBean;
import com.fenbetec.websync.WebSyncManager;
import com.ui.DialogListener;
import com.ui.SBCDialogFactory;
import com.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Implements BillingProvider so billing code can reach the BillingManager built in onCreate and
 * the purchase state kept by InAppViewController.
 */
public class HomeActivity extends AbstractScanCardActivity implements View.OnClickListener, BillingProvider {

	/**
	 * Request codes for the two permission dialogs and the app-details settings screen.
	 * onRequestPermissionsResult and onActivityResult tell flows apart only by these values, so
	 * they must stay distinct from MANUAL_TRANSCRIPTION, BATCH_TRANSCRIPTION and
	 * CAPTURE_MULTIPLE_IMAGE_REQUEST_CODE.
	 */
	private static final int CAMERA_PERMISSION_CONSTANT = 100;
	private static final int CONTACTS_PERMISSION_CONSTANT = 102;
	private static final int REQUEST_PERMISSION_SETTINGS = 103;
	/**
	 * Set only when the user taps Grant in a denial dialog and is sent to app settings. On return,
	 * onPostResume checks the flag together with the live permission, continues that flow once and
	 * clears the flag.
	 */
	private boolean sentToSettingsCamera = false;
	private boolean sentToSettingsContacts = false;

	/**
	 * Counter views filled by the update*Count methods on every resume and by _broadcastReceiver
	 * when background fetches finish.
	 */
	private TextView contactCount;
	private TextView conferenceCount;
	private TextView escCount;
	private TextView escDescription;
	private TextView mtCount;
	/**
	 * Tiles whose visibility updateUI recomputes on each resume and after the rating dialogs.
	 */
	private RelativeLayout purchase;

	private RelativeLayout emailCapture;
	private RelativeLayout conferenceContacts;
	private RelativeLayout launchCircleBack;

	private View escSeparator;
	private View cbSeparator;

	private ImageView appType;
	private ImageButton notifications;

	/**
	 * Armed by the first Back press and cleared by a 2000 ms delayed runnable; only a second press
	 * inside that window reaches super.onBackPressed.
	 */
	private boolean exit = false;

	/**
	 * Dialog kinds understood by showMessage; any other value shows nothing.
	 */
	private static final int DIALOG_BAD_CAMERA = 3;
	private static final int DIALOG_MIGRATION_KEY_NOTICE = 5;

	/**
	 * Preference keys. The bad-camera and migration keys are handed to
	 * createDontShowAgainFAQDialog and read back to decide whether those notices appear again.
	 */
	public static final String SP_KEY_BAD_CAMERA = "device_with_badCamera";
    private static final String SP_KEY_NEW_UPGRADE = "shown_newUpgrade_Notice";
	private static final String SP_KEY_OLD_UPGRADE = "shown_oldUpgrade_Notice";
	private static final String SP_KEY_MIGRATION_NOTICE = "migrate_cards_notcie_shown";
	/**
	 * Set only after convertOldLinksToC2F returns without throwing, so a failed conversion is
	 * attempted again on the next onCreate.
	 */
	private static final String PREF_C2FCONVERTED = "c2fConverted";

	/**
	 * Request codes for the registration screen. onActivityResult treats both alike, except that
	 * MANUAL_TRANSCRIPTION switches quick scan on and BATCH_TRANSCRIPTION switches it off.
	 */
	public static final int MANUAL_TRANSCRIPTION = 104;
	public static final int BATCH_TRANSCRIPTION = 105;
    /**
     * Counts runs of checkForNewTranscriptionsTask and wraps at 12. At the 5000 ms interval this
     * gives one sync check about every 60 seconds.
     */
    private int checkTranscriptionCount = 0;
    /**
     * True only when the default locale is en_US (compared case-insensitively) and the stored
     * isUSAStore preference is true. It decides whether the conference badge tile shows and
     * whether moveFilesToInternalDirectory refreshes signature data.
     */
    private boolean isUSAStore = false;

    /**
     * A single fragment instance reused for every batch capture result. onActivityResult updates
     * it in place when it is already added instead of adding a second copy.
     */
    private BatchReviewFragment batchReviewFragment = BatchReviewFragment.Companion.getInstance();

    /**
     * Created on the thread that builds the activity, so the polling task runs there too.
     */
    private Handler mHandler = new Handler();

	/**
	 * Polling loop posted by onResumeCalled and removed by onPause. Each run shows any
	 * new-transcription alert and reschedules itself 5000 ms later. Runs 1 to 11 do only that; run
	 * 12 resets the counter and starts a transcription sync, but only when the data store reports
	 * a card still in transcription status.
	 */
	private Runnable checkForNewTranscriptionsTask = new Runnable() {
		@Override
		public void run() {
            ManualTranscriptionManager.getInstance()
                    .checkAndShowNewTranscriptionsAlert(HomeActivity.this);

			mHandler.postDelayed(this, 5000);
            checkTranscriptionCount ++;
            if (checkTranscriptionCount == 12) {
                checkTranscriptionCount = 0;
                if(ScanBizCardApplication.getInstance().getDataStore().isCardInTranscriptionStatus()) {
                    ManualTranscriptionSyncManager.getInstance().syncNow();
                }
            }
		}
	};

    /**
     * Sets up the screen in a fixed order: preferences and data fixes first, then views, notices,
     * receivers, permission prompts and billing. The launch intent is replaced at the end of
     * setup, after its extras have been read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Clears the upload-completed flag each time the home screen is created, so that state
        // starts false for this session.
        SharePrefsDataProvider.getInstance().setNabUploadCompleted(false);

        // Card fetching starts at once only when web sync is enabled and an account email is
        // stored; the empty default skips it.
        if (ManualTranscriptionSyncManager.isWebSyncEnabled()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ScanBizCardApplication.getInstance()
                    .getApplicationContext());
            String email = sharedPreferences.getString("websync_email", "");
            if (email.length() > 0) {
                Utility.INSTANCE.fetchCards();
            }
        }

        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Computed before moveFilesToInternalDirectory and updateUI read it; both would see false
        // if this line moved after them.
        isUSAStore = Locale.getDefault().toString().equalsIgnoreCase("en_US") && sharedpreferences.getBoolean("isUSAStore",false);

        // Status bar colouring exists only from Lollipop on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        CustomExceptionHandler.setUpForThisThread();

        // Runs before the rest of setup so the first-run defaults it writes are already in the
        // preferences when later code reads them.
        runFirstTime();

        // The signature-capture introduction shows only if all four checks pass. showESCPopup
        // marks it seen before building the dialog, so it appears at most once.
        if (!VersionUtils.isCircleBackInstalled() && !CBPreferences.isEscInitialSeen() && getIntent().getBooleanExtra("existing", false) && CBSigCapData.getInstance().getAccountCount() == 0) {
            showESCPopup(this);
        }

		TextView title = (TextView)findViewById(R.id.title);
        title.setText(CBFont.forActionBar(R.string.app_name));

        appType = (ImageView)findViewById(R.id.app_type);
        ImageButton settings = (ImageButton)findViewById(R.id.settings);
        notifications = (ImageButton)findViewById(R.id.notifications);

        settings.setOnClickListener(this);
        notifications.setOnClickListener(this);

        Button scan = (Button)findViewById(R.id.scan);
        scan.setBackgroundResource(R.drawable.camera_button_state_text_background);

        scan.setOnClickListener(this);

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView)findViewById(R.id.search);
        // Links the search view to this activity's searchable configuration, so a submitted query
        // goes through the system search flow.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        final EditText editText = (EditText)searchView.findViewById(R.id.search_src_text);
        editText.setTypeface(CBFont.TYPEFACE.museoSans300());
        editText.setHintTextColor(Color.WHITE);
        editText.setTextColor(Color.WHITE);
        // Replaces any existing input filters with the single filter from CommonUtils.
        editText.setFilters(new InputFilter[] {
                CommonUtils.getFilterSmileys()
        });
        float size = getResources().getDimension(R.dimen.home_search);
        // getDimension already returns pixels, so the size is applied in pixel units to avoid
        // scaling it a second time.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

				new HashMap<String, Object>().put("type", "search");

                // Tapping anywhere on the collapsed search view expands it for typing.
                searchView.setIconified(false);
            }
        });

        ((TextView)findViewById(R.id.total_contacts_title)).setTypeface(CBFont.TYPEFACE.museoSans300());
        ((TextView)findViewById(R.id.email_capture_title)).setTypeface(CBFont.TYPEFACE.museoSans300());
        ((TextView)findViewById(R.id.conference_title)).setTypeface(CBFont.TYPEFACE.museoSans300());
        ((TextView)findViewById(R.id.manual_transcription_title)).setTypeface(CBFont.TYPEFACE.museoSans300());
        ((TextView)findViewById(R.id.launch_circleback_title)).setTypeface(CBFont.TYPEFACE.museoSans300());
        final TextView purchaseTxt = (TextView)findViewById(R.id.purchase_text);
        purchaseTxt.setTypeface(CBFont.TYPEFACE.museoSans300());
        contactCount = (TextView)findViewById(R.id.total_contacts_count);
        conferenceCount = (TextView)findViewById(R.id.conference_count);
        contactCount.setTypeface(CBFont.TYPEFACE.museoSans300());
        conferenceCount.setTypeface(CBFont.TYPEFACE.museoSans300());
        escCount = (TextView)findViewById(R.id.email_capture_count);
        escCount.setTypeface(CBFont.TYPEFACE.museoSans300());
        escDescription = (TextView)findViewById(R.id.email_capture_description);
        escDescription.setTypeface(CBFont.TYPEFACE.museoSans300());
        mtCount = (TextView)findViewById(R.id.manual_transcription_count);
        mtCount.setTypeface(CBFont.TYPEFACE.museoSans300());
        RelativeLayout totalContacts = (RelativeLayout)findViewById(R.id.total_contacts);
        totalContacts.setOnClickListener(this);
        emailCapture = (RelativeLayout)findViewById(R.id.email_capture);
        conferenceContacts = (RelativeLayout)findViewById(R.id.conference_contacts);

        emailCapture.setOnClickListener(this);
        conferenceContacts.setOnClickListener(this);

        RelativeLayout manualTranscription = (RelativeLayout)findViewById(R.id.manual_transcription);
        manualTranscription.setOnClickListener(this);
        launchCircleBack = (RelativeLayout)findViewById(R.id.launch_circleback);
        launchCircleBack.setOnClickListener(this);
        escSeparator = findViewById(R.id.email_capture_separator);
        cbSeparator = findViewById(R.id.launch_circleback_separator);

        // When uninstallOldLangFiles reports that files were removed, a dialog offers the language
        // manager.
        if(FenbeTecCore.uninstallOldLangFiles()){
			showDialogOldLanguageFilesUninstalled();
		}

        ScanBizCardApplication.initNoMedia();

        // Only one of these notices can appear per launch. When a migration notice is due on a
        // premium build with the lite app present, the notice shows only if the old lite app is
        // installed, and the bad-camera check is skipped either way. Otherwise the bad-camera
        // check runs.
        if(shouldNotifyAboutMigration() && VersionUtils.isPremiumVersion() && VersionUtils.isLitePresentOnDevice()) {
        	if(VersionUtils.isOldLiteInstalled())
        		showMessage(DIALOG_MIGRATION_KEY_NOTICE);
        }
        else {
        	showProblematicDeviceDialogIfNeeded();
        }

		if(!ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean(PREF_C2FCONVERTED, false)) {
			try {
				ScanBizCardApplication.getInstance().getDataStore().convertOldLinksToC2F();
				ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean(PREF_C2FCONVERTED, true).apply();
			}catch (Exception e){
				e.printStackTrace();
			}
		}

        // Starts the asynchronous store version check; its result arrives later in
        // CheckNewVersion.onPostExecute.
        needNewVersion();

		// User profiles are requested only for a logged-in account.
		if (CBAccountManager.isLogin())
			getUserProfiles();

        // One receiver handles three actions. The single unregisterReceiver call in onDestroy
        // removes all three registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(_broadcastReceiver, new IntentFilter("broadcast_cs_fetch_complete"));
		LocalBroadcastManager.getInstance(this).registerReceiver(_broadcastReceiver, new IntentFilter("broadcast_notification_read"));
		LocalBroadcastManager.getInstance(this).registerReceiver(_broadcastReceiver, new IntentFilter("broadcast_mt_contact_download_complete"));

		// Asks only when both read and write contacts permissions are missing. If a rationale is
		// due, the request is simply repeated. If no rationale is due but an earlier request is on
		// record, a new request may be refused by the system without a dialog, so a custom dialog
		// offers the app settings screen and sets sentToSettingsContacts for onPostResume.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)
					||ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_CONTACTS)) {

				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}, CONTACTS_PERMISSION_CONSTANT);

			} else {

				// Check if we already asked for permission once. User cannot ask third time.
				if (CBPreferences.isContactsPermission()) {
					new AlertDialog.Builder(this)
							.setPositiveButton(CBFont.getMuseo300Font(R.string.grant), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									sentToSettingsContacts = true;
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.setData(Uri.fromParts("package", getPackageName(), null));
									startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
								}
							})
							.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), null)
							.setTitle(CBFont.getMuseo700Font(R.string.access_contacts))
							.setMessage(CBFont.getMuseo300Font(R.string.access_contacts_txt))
							.create().show();
				} else {
					ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS,android.Manifest.permission.WRITE_CONTACTS}, CONTACTS_PERMISSION_CONSTANT);
				}
			}
			// Recorded after whichever branch ran. A later launch without the permission and
			// without a due rationale therefore takes the settings-dialog path.
			CBPreferences.saveContactsPermission(true);
		}

        // The move runs once; moveFilesToInternalDirectory saves the done flag before copying
        // anything.
        if (!CBPreferences.isFilesMovedToInternal()) {
            moveFilesToInternalDirectory();
        }

		// Any signature-capture account in re-auth status brings up the re-authentication dialog
		// straight away.
		if (CBSigCapData.getInstance().hasAccountStatus(SigCapManager.STATUS_REAUTH)) {
		    CBReAuthDialog.show(this, "");
        }

        // A notification tap can deliver a segment name; a non-empty one opens the notification
        // dialog on that segment.
        String transcribedCard = getIntent().getStringExtra("notificationSegment");

		if (!CommonUtils.isEmpty(transcribedCard)) {
			NotificationDialog notificationDialog = new NotificationDialog();
			notificationDialog.show(this, transcribedCard);
		}

        // The view controller must exist before BillingManager gets its listener, and before
        // updateUI calls isPremiumPurchased on the first resume.
        mViewController = new InAppViewController();
        mBillingManager = new BillingManager(this, mViewController.getUpdateListener());

        //Purchase flow
		purchase = (RelativeLayout)findViewById(R.id.purchase);

		// Swaps in an empty intent once the launch extras above have been read, so later getIntent
		// calls in this activity no longer see them.
		setIntent(new Intent());

		purchase.setOnClickListener(v -> {
			SBCAnalytics.getInstance().addMixpanelEvent("upgradetopremium_tapped");
			// Starts the purchase of the "premium" in-app product; the purchase outcome reaches
			// mViewController through the update listener.
			mBillingManager.initiatePurchaseFlow("premium", "inapp");
		});

		// Called with the loaded product details. The one-time offer's formatted price is passed
		// as the format argument of home_purchase for the purchase label.
		mBillingManager.setSkuListener(skuDetails -> {
			ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();
			String price = offerDetails.getFormattedPrice();
			purchaseTxt.setText(String.format(getResources().getString(R.string.home_purchase),price));
		});

		ImageView info = findViewById(R.id.info);
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QuickScanDialog dialog = new QuickScanDialog();
				dialog.show(HomeActivity.this,"quickscan");
			}
		});

		final SwitchCompat switchCompat = findViewById(R.id.quickScanToggle);
		// The toggle starts from the stored quick-scan setting, and every change is written
		// straight back; takePicture reads that setting.
		switchCompat.setChecked(SharePrefsDataProvider.getInstance().isQuickScanEnabled());
		switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				SharePrefsDataProvider.getInstance().setQuickScanEnabled(b);
			}
		});
    }

	private InAppViewController mViewController;
	private BillingManager mBillingManager;

	/**
	 * Recomputes tile visibility from current state. The purchase tile hides when premium is
	 * bought or the build is premium, the signature tile and its separator always show, the launch
	 * tile and its separator always hide, and the conference tile shows only for the US store.
	 */
	private void updateUI() {
		purchase.setVisibility(isPremiumPurchased() || VersionUtils.isPremium() ? View.GONE : View.VISIBLE);
		emailCapture.setVisibility(View.VISIBLE);
		escSeparator.setVisibility(View.VISIBLE);
		launchCircleBack.setVisibility(View.GONE);
		cbSeparator.setVisibility(View.GONE);
		conferenceContacts.setVisibility(isUSAStore ? View.VISIBLE : View.GONE);
	}

    @Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.total_contacts:
			intent = new Intent(this, FoldersListingActivity.class);
			startActivity(intent);
			break;
		case R.id.settings:
			showSettings();
			break;
		case R.id.scan:
			// Cleared before the runnable because permission callbacks, onPostResume and the
			// capture receiver read isBadgeScan later to choose the capture mode.
			isBadgeScan = false;
			Runnable scanRunner = new Runnable() {
				@Override
				public void run() {
					// Source 0 is recorded here and in the application. The take-picture receiver
					// treats 0 as "take a new picture".
					lastCapture = 0;
					ScanBizCardApplication.getInstance().setLastImageSource(lastCapture);

					// Uses the same three-way permission pattern as the contacts prompt in
					// onCreate: repeat the request, offer settings after an earlier request, or
					// ask for the first time. With the permission already held, capture starts at
					// once.
					if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

						if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, Manifest.permission.CAMERA)) {
							ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CONSTANT);
						} else {
							// Check if we already asked for permission once. User cannot ask third time.
							if (CBPreferences.isCameraPermission()) {
								new AlertDialog.Builder(HomeActivity.this)
										.setPositiveButton(CBFont.getMuseo300Font(R.string.grant), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												sentToSettingsCamera = true;
												Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
												intent.setData(Uri.fromParts("package", getPackageName(), null));
												startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
											}
										})
										.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), null)
										.setTitle(CBFont.getMuseo700Font(R.string.access_camera))
										.setMessage(CBFont.getMuseo300Font(R.string.access_camera_txt))
										.create().show();
							} else {
								ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CONSTANT);
							}
						}

						// Recorded after any branch, so the next denied attempt without a due
						// rationale leads to the settings dialog.
						CBPreferences.saveCameraPermission(true);

					} else {
						takePicture(isBadgeScan);
					}
				}
			};
			// Runs synchronously on the UI thread; the Runnable only groups the steps.
			scanRunner.run();
			break;
		case R.id.notifications:
			NotificationDialog notificationDialog = new NotificationDialog();
			notificationDialog.show(this, "");
			break;
		case R.id.upgrade_button:
			VersionUtils.upgradeButtonClicked(this);
			break;
		case R.id.email_capture:
			SBCAnalytics.getInstance().addMixpanelEvent("sigCapture pressed");
			if (CBSigCapData.getInstance().hasAccountStatus(SigCapManager.STATUS_CONNECTED) || CBSigCapData.getInstance().hasAccountStatus(SigCapManager.STATUS_REAUTH)) {
				intent = new Intent(this,ESCCardsActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, SigCapWelcomeActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.conference_contacts:
			// Badge mode always requests the camera permission. When it is already held, the
			// system reports a grant without a dialog, and onRequestPermissionsResult then starts
			// the badge capture.
			isBadgeScan = true;
			SBCAnalytics.getInstance().addMixpanelEvent("scan conferencebadges");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CONSTANT);
			CBPreferences.saveCameraPermission(true);
			break;
		case R.id.manual_transcription:
			onWebSyncClicked();
			break;
		case R.id.launch_circleback:
			onLaunchCircleBackClicked();
			break;
		}
	}

	@Override
	protected void onResume() {
		// Each resume asks for current purchases, but only once the billing client has reported an
		// OK connection; otherwise the query is skipped.
		super.onResume();

		BillingManager billingManager = mBillingManager;

		if ((billingManager != null)
				&& (billingManager.getBillingClientResponseCode()
				== BillingClient.BillingResponseCode.OK)) {
			mBillingManager.queryPurchases();
		}

	}

	@Override
	protected void onResumeCalled() {
		processIntent();

        appType.setBackgroundResource(VersionUtils.isPremium() ? R.drawable.flag_pro : R.drawable.flag_lite);

		// finish() does not return early, so the rest of this method still runs on a finishing
		// activity.
		if (ExternalAppHelper.getInstance().shouldQuitHome()) {
			finish();
		}

		ScanBizCardApplication application = ScanBizCardApplication.getInstance();

		// Restarts the address-book task on each resume when its gates pass, because the
		// permission may have been granted elsewhere since the last launch.
		startCirclebackTask(application);

		application.setLastAction(1);
		registerReceiver();

		// Portrait is forced unless tablet mode is on; tablet mode lets the system choose.
		if (!ScanBizCardApplication.getInstance().isTabletModeEnabled()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

        // Paired with removeCallbacks in onPause; without that removal the loop would keep running
        // in the background.
        mHandler.post(checkForNewTranscriptionsTask);

		// Showing the rating dialog also resets all three RateManager triggers, so it appears once
		// per trigger.
		if (RateManager.getInstance().isShow() || RateManager.getInstance().isImmediateRate()) {
			showRateDialog();
			RateManager.getInstance().setImmidiateRate(false);
			RateManager.getInstance().setShow(false);
			RateManager.getInstance().setStatusCount(0);
		}

		showBackUpPrompt();

		// Marks the app as open; onDestroy writes false to the same key.
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("app_open", true).apply();

		updateUI();

		updateContactCount();
		updateESCCount();
		updateMTCount();
		updateNotificationUI();
		updateBadgesCount();
		updateSFExportLimits();
	}

	private void updateSFExportLimits() {
		// Export limits are requested only for premium builds.
		if (VersionUtils.isPremium()){
			SBCPortalRequests.getSFExportLimit();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Camera needs only the first result granted. Contacts needs both entries, in the
		// read-then-write order they were requested. An empty result array, as from a cancelled
		// request, starts nothing.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == CAMERA_PERMISSION_CONSTANT &&  grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			takePicture(isBadgeScan);
		} else if (requestCode == CONTACTS_PERMISSION_CONSTANT &&  grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			proceedAfterContactsPermission();
		}
	}

	@Override
	protected void onPostResume() {
		// Continues at most one flow per return from settings, checking camera first. Each flag is
		// cleared only when the permission is found granted, so a user who comes back without
		// granting keeps the flag.
		super.onPostResume();

		if (sentToSettingsCamera && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			sentToSettingsCamera = false;
			takePicture(isBadgeScan);
		} else if (sentToSettingsContacts && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			sentToSettingsContacts = false;
			proceedAfterContactsPermission();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases both receivers and marks the app closed, the counterparts of registrations made
		// in onCreate and onResumeCalled.
		super.onDestroy();

		unregisterReceiver();

		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("app_open", false).apply();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(_broadcastReceiver);
	}

	@Override
	protected void onPause() {
        // Stops the polling loop before the base pause so no alert is shown to a paused screen.
        mHandler.removeCallbacks(checkForNewTranscriptionsTask);

		super.onPause();
	}

		@Override
		public void onBackPressed() {
			if (exit) {
				super.onBackPressed();
			} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				showExitBatchDialog();
			} else {
				Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
				exit = true;
				new android.os.Handler().postDelayed(
						new Runnable() {
							@Override
							public void run() {
								exit = false;
							}
						}, 2000);
			}
		}
		public void showExitBatchDialog() {
			// On OK, pops the back stack once for each non-null fragment the manager currently
			// holds; cancel leaves everything as it is.
			SBCDialogFactory.INSTANCE.showBatchExitDialog(this,
					getResources().getString(R.string.batch_export_dismiss_message), new DialogListener() {
						@Override
						public void ok() {
							for (Fragment fragment : getSupportFragmentManager().getFragments()) {
								if (fragment != null) {
									getSupportFragmentManager().popBackStackImmediate();
								}
							}
						}

						@Override
						public void cancel() {
						}
					});
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are acted on; cancelled registration or capture screens change
		// nothing.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case BATCH_TRANSCRIPTION:
				case MANUAL_TRANSCRIPTION:
				// Both registration results share this branch. Manual registration turns quick
				// scan on, batch registration turns it off, and then capture continues only when
				// at least one credit is available.
				SharePrefsDataProvider.getInstance().setQuickScanEnabled(requestCode == MANUAL_TRANSCRIPTION);

					if (ManualTranscriptionManager.getInstance().getCredits() < 1) {
						QuickScanDialog dialog = new QuickScanDialog();
						dialog.show(this, "buy_credits");
					} else if(isBadgeScan) {
						takePictureForBadge();
					} else {
						takeNewPicture();
					}
					break;
				// Passes the captured files and the badge and gallery flags as fragment arguments.
				// An already-added fragment just gets new back-side and badge flags. Otherwise it
				// is added to the container on the back stack, which makes Back ask for
				// confirmation.
				case CAPTURE_MULTIPLE_IMAGE_REQUEST_CODE:
					Bundle bundle = new Bundle();
					bundle.putBoolean("isBadge", data.getBooleanExtra("isBadge", false));
					bundle.putBoolean("isFromGallery", data.getBooleanExtra("isFromGallery", false));
					bundle.putParcelableArray("files", data.getParcelableArrayExtra("files"));

					batchReviewFragment.setArguments(bundle);
					if (batchReviewFragment.isAdded()){
						batchReviewFragment.setBackSide(data.getBooleanExtra("isBackSide", false));
						batchReviewFragment.setBadge(data.getBooleanExtra("isBadge", false));
					}else {
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.add(R.id.container, batchReviewFragment).addToBackStack(null).commit();
					}
					break;
			}
		}
	}

	/**
	 * Capture mode of the pending scan; written by the scan and conference tiles and read by every
	 * deferred path that later calls takePicture.
	 */
	private boolean isBadgeScan;
	/**
	 * Image source of the last request. This class only ever sets it to 0; the receiver also
	 * handles 1 by choosing an existing picture and resets any other value to 0.
	 */
	private int lastCapture;

	/**
	 * Chooses the capture path: badge mode always goes to batch scanning, then quick scan if
	 * enabled, otherwise a plain capture with no registration or credit checks.
	 */
	private void takePicture(boolean isBadge) {

		if(isBadge) {
			batchScanProcess();
		} else if (SharePrefsDataProvider.getInstance().isQuickScanEnabled()){
			quickScanProcess();
		} else {
			takeNewPicture();
		}

	}

	/**
	 * Lets the batch review fragment start another capture through the base-class batch capture.
	 */
	public void takePictureFromReviewFragment(boolean isBadge, boolean isBackSide, boolean isFromGallery){
		takePictureForBatchExport(isBadge, isBackSide, isFromGallery);
	}

	/**
	 * Makes a transcription card for each batch card that has a front image, marking it with
	 * status 9 for badges or 15 otherwise and using one credit locally per card. The credit count
	 * is checked before every card; at zero or below the method returns, skipping the return
	 * dialog and the upload. With no credits at the start, the buy-credits dialog shows instead.
	 */
	public void makeBadges(List<BatchCard> batchCards, boolean isBadge){

		if(ManualTranscriptionManager.getInstance().getCredits()>0) {
			for (int i = 0; i < batchCards.size(); i++) {
				if(ManualTranscriptionManager.getInstance().getCredits()<=0) return;
				if(batchCards.get(i).getCardFront()!=null) {
					BizCard mtCard = new BizCard(true, true);
					mtCard.setCardImage(batchCards.get(i).getCardFront());

					mtCard.setManualTranscriptionStatus(isBadge ? 9 : 15);
					ManualTranscriptionManager.getInstance().useCreditLocally();
				}
			}

			showQuickScanReturnDialog(isBadge);

			Utility.INSTANCE.uploadCards();

		} else {
			QuickScanDialog dialog = new QuickScanDialog();
			dialog.show(this, "buy_credits");
		}
	}

	/**
	 * Quick scan needs a registered transcription account and at least one credit. Failing either
	 * shows a QuickScanDialog, register or buy_credits; passing both stores quick scan as enabled
	 * and starts capture.
	 */
	private void quickScanProcess(){
		if (!ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered()) {
			//registration required
			QuickScanDialog dialog = new QuickScanDialog();
			dialog.show(this, "register");

		} else {
			if (ManualTranscriptionManager.getInstance().getCredits() >= 1){
				SharePrefsDataProvider.getInstance().setQuickScanEnabled(true);
				takeNewPicture();
			} else {
				QuickScanDialog dialog = new QuickScanDialog();
				dialog.show(this, "buy_credits");
			}
		}
	}

	/**
	 * Same gates as quick scan, except an unregistered user gets the registration screen for a
	 * result. BATCH_TRANSCRIPTION then brings a successful registration back through
	 * onActivityResult to badge capture.
	 */
	private void batchScanProcess(){
		if (!ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered()) {
			//registration required
			Intent intent = new Intent(this, WebsyncRegisterActivity.class);
			startActivityForResult(intent, BATCH_TRANSCRIPTION);

		} else {
			if (ManualTranscriptionManager.getInstance().getCredits() >= 1){
				takePictureForBadge();
			} else {
				QuickScanDialog dialog = new QuickScanDialog();
				dialog.show(this, "buy_credits");
			}
		}

	}

	/**
	 * Shared by every path that finds contacts access granted: the permission callback, the return
	 * from settings and startCirclebackTask.
	 */
	private void proceedAfterContactsPermission() {

		SBCLog.i("Starting Circleback tasks");
		//Start circleback task after user has given permission
		CircleBackTasks.resume();
		CircleBackTasks.getInstance().startTasks(false);
	}

	/**
	 * Both flags default to true, so both blocks run on the first launch and each clears its own
	 * key. The secondRun block resets getAllCardsTime when the version name contains 7.1. The last
	 * block runs on every launch but acts only once, when the version contains 7.4 and the exports
	 * have not yet been reset.
	 */
	private void runFirstTime() {

		SharedPreferences sp = ScanBizCardApplication.getInstance().getSharedPreferences();

		boolean firstRun = sp.getBoolean("firstRun", true);
		boolean secondRun = sp.getBoolean("secondRun", true);

		if (secondRun) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;

				if (version.contains("7.1")) {
					ScanBizCardApplication.getInstance().getSharedPreferences().edit().putLong("getAllCardsTime", 0).apply();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("secondRun", false);
			edit.apply();
		}

		if (firstRun) {
			DefaultCountryManager.getInstance().initDefaultCountries();

			// Load default preferences.
			PreferenceManager.setDefaultValues(this, R.xml.preference, false);

			SharedPreferences.Editor editor = sp.edit();

			if (PartnerUtils.isSonyTablet()) {
				editor.putBoolean("useNativeCamera", false).putBoolean("tabletMode", true);
			}

			// Devices with broken orientation detection get detectOrientation switched off on the
			// first run only; later user changes are kept.
			if (DeviceQuirks.isOrientationDetectionBroken()) {
				editor.putBoolean("detectOrientation", false);
			}

			editor.putBoolean("firstRun", false);
			editor.apply();
		}

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;

			// A version name such as 7.4.1 matches. saveExportReset runs first, so the usage
			// counter reset and the relogin notice happen once per install.
			if (version.contains("7.4") && !CBPreferences.isExportsReset()) {
				CBPreferences.saveExportReset();
				SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
				editor.putInt("salesforce_premium_usage", 0);
				editor.apply();

				if (CBPreferences.isMigrationLogout()) {
					SBCDialogFactory.INSTANCE.showAlertDialog(this,
							getResources().getString(R.string.relogin_required), new DialogListener() {
								@Override
								public void ok() {
									CBPreferences.saveMigrationLogout(false);
								}

								@Override
								public void cancel() {
								}
							});
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	private void showRateDialog() {
		// Reuses the batch-exit dialog factory for the first rating question. OK records status 1
		// and opens the rating list; cancel records status 2, refreshes tiles and opens the
		// feedback list.
		SBCDialogFactory.INSTANCE.showBatchExitDialog(this,
			getResources().getString(R.string.rate_app_message), new DialogListener() {
				@Override
				public void ok() {
					new HashMap<String, Object>().put("LoveSBC", true);
					RateManager.getInstance().setStatus(1);

					showPositiveDialog();
				}

				@Override
				public void cancel() {
					new HashMap<String, Object>().put("LoveSBC", false);

					RateManager.getInstance().setStatus(2);

					updateUI();
					showNegDialog();
				}
			});
	}

	private void showPositiveDialog() {
		// The list supplies the dialog's choices, while the built-in buttons stay unused. Item
		// positions follow getPosAdapter's array order, so reordering those strings changes what
		// each tap does.
		final ListView listView = new ListView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(layoutParams);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(getPosAdapter());
		listView.setHeaderDividersEnabled(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CBFont.getMuseo500Font("Rate FenbeTec"));
		builder.setMessage(CBFont.getMuseo300Font("If you enjoy using FenbeTec, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!"));
		builder.setView(listView);

		final AlertDialog dialog = builder.show();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
                    case 0:
                        // Status 3 also stores rate_app as true, then opens the store page of the
                        // paid or free app depending on the build.
                        RateManager.getInstance().setStatus(3);
                        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("rate_app", true).apply();
                        if (VersionUtils.isPremium()) {
                            startActivity(VersionUtils.getPaidAppMarketInent(HomeActivity.this));
                        } else {
                            startActivity(VersionUtils.getFreeAppMarketInent(HomeActivity.this));
                        }

                        updateUI();
                        dialog.dismiss();
                        break;
                    case 1:
                        RateManager.getInstance().setStatus(4);
                        updateUI();
                        dialog.dismiss();
                        break;
                    case 2:
                        RateManager.getInstance().setStatus(5);
                        updateUI();
                        dialog.dismiss();
                        break;
                }
			}
		});
	}

	private BaseAdapter getPosAdapter() {
		// Fixed three-item list; every item id is 0, and clicks are told apart by position only.
		BaseAdapter adapter = new BaseAdapter() {

			private String [] items = {"Rate It Now", "Remind Me Later", "No, Thanks"};

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return items[position];
			}

			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Inflates a row only when no recycled view is given; text colour, font and
				// centring are reapplied each time because recycled rows keep old state.
				if (convertView == null) {
					LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null);
				}
				((TextView)convertView.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);

				((TextView) convertView.findViewById(android.R.id.text1)).setText(CBFont.getMuseo300Font(items[position]));
				((TextView) convertView.findViewById(android.R.id.text1)).setGravity(Gravity.CENTER);

				return convertView;
			}
		};

		return adapter;
	}

	private void showNegDialog() {
		// Same pattern as showPositiveDialog with two items: position 0 refreshes tiles and opens
		// the email composer, position 1 only closes.
		final ListView listView = new ListView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(layoutParams);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(getNegAdapter());
		listView.setHeaderDividersEnabled(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CBFont.getMuseo500Font("Send Us An Email"));
		builder.setMessage(CBFont.getMuseo300Font("If you don't love using FenbeTec, would you take a moment to tell us about it? Your feedback is important."));
		builder.setView(listView);

		final AlertDialog dialog = builder.show();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					updateUI();
					emailUS();
					dialog.dismiss();
					break;
				case 1:
					updateUI();
					dialog.dismiss();
					break;
				}
			}
		});
	}

	private void emailUS() {
		// The recipient address depends on whether the user is an enterprise user; a chooser lets
		// the user pick the mail app.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
				VersionUtils.isEnterpriseUser() ? "enterprise@helpdesk.example" : "support@app.example"
		});
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailText());
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_chooser_title)));
	}

	private String getEmailText() {
		// Four leading blank lines leave room for the user's message above a bracketed footer. The
		// footer holds the app version with Premium or Lite, the device model, and the
		// transcription account email only when one is stored.
		StringBuilder builder = new StringBuilder();
		builder.append("\n\n\n\n");
		builder.append("[FenbeTec Version ").append(VersionUtils.getVersion()).append((VersionUtils.isPremium()) ? " Premium" : " Lite").append("\n");
		builder.append("Android model ").append(Build.MODEL);

		String websyncAcc = ScanBizCardApplication.getInstance().getSharedPreferences().getString("websync_email", "");
		if (!CommonUtils.isEmpty(websyncAcc)) {
			builder.append("\nHuman Transcription Account: ").append(websyncAcc);
		}
		builder.append("]");
		return builder.toString();
	}

	private BaseAdapter getNegAdapter() {
		BaseAdapter adapter = new BaseAdapter() {

			private String [] items = {"Give Feedback", "No, thanks"};

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return items[position];
			}

			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null);
				}
				((TextView)convertView.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);

				((TextView) convertView.findViewById(android.R.id.text1)).setText(CBFont.getMuseo300Font(items[position]));
				((TextView) convertView.findViewById(android.R.id.text1)).setGravity(Gravity.CENTER);

				return convertView;
			}
		};

		return adapter;
	}

	private void onWebSyncClicked(){
		// Unregistered users go to registration, registered ones to the transcription detail
		// screen; no result is awaited.
		Intent intent;
		if(!ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered()){
			intent = new Intent(this,WebsyncRegisterActivity.class);
		} else {
			intent = new Intent(this,HumanTranscriptionDetailActivity.class);
		}
		startActivity(intent);
	}

	private void onLaunchCircleBackClicked() {
		// Acts only when the companion app is reported installed, and tries the main package id
		// before the fallback id.
		if (VersionUtils.isCircleBackInstalled()) {
			Intent intent = getPackageManager().getLaunchIntentForPackage("com.circleback.circleback");
			if (intent == null) {
				intent = getPackageManager().getLaunchIntentForPackage("com.circleback.circleback.qa");
			}

			startActivity(intent);
		}
	}

	private void processIntent() {
		// "type" takes priority over "action", so at most one of them is handled per intent. The
		// intent is then replaced with an empty one, so a resume does not handle the same push
		// twice.
		Bundle extras = getIntent().getExtras();

		if(extras != null) {
			if (extras.get("type") != null && !CommonUtils.isEmpty(extras.get("type").toString())) {
				processType(extras);
			} else {
				if (extras.get("action") != null && !CommonUtils.isEmpty(extras.get("action").toString())) {
					processAction(extras);
				}
			}

			setIntent(new Intent());
		}
	}

	/**
	 * Type names match case-insensitively. "transcription" offers the transcriptions list. "popUp"
	 * needs both title and message extras. "popLink" needs a url as well; any other type is
	 * ignored.
	 */
	private void processType(final Bundle extras) {
		if(extras.get("type").toString().equalsIgnoreCase("transcription")) {
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.transcribe_push).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(ScanBizCardApplication.getInstance().getApplicationContext(), CardsListingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// A new Folder with special type "Transcriptions" is passed whole and also by
					// id and type, so the listing screen can find it by any of these.
					Folder specialFolder = new Folder();
					specialFolder.setSpecialType("Transcriptions");
					intent.putExtra("folder", specialFolder);
					intent.putExtra("folderId", specialFolder.getId());

					if (!CommonUtils.isEmpty(specialFolder.getSpecialType())) {
						intent.putExtra("specialType", specialFolder.getSpecialType());
					}

					startActivity(intent);
				}
			}).create();

			dialog.show();
		} else if(extras.get("type").toString().equalsIgnoreCase("popUp")) {
			if(extras.get("alertTitle") != null && extras.get("alertMsg") != null) {
				String title = extras.get("alertTitle").toString();
				String msg = extras.get("alertMsg").toString();

				new AlertDialog.Builder(this).setTitle(CommonUtils.isEmpty(title) ? "" : title).setMessage(CommonUtils.isEmpty(msg) ? "" : msg).setPositiveButton(R.string.ok, null).create().show();
			}
		} else if(extras.get("type").toString().equalsIgnoreCase("popLink")) {
			if(extras.get("alertTitle") != null && extras.get("alertMsg") != null && extras.get("url") != null) {
				String title = extras.get("alertTitle").toString();
				String msg = extras.get("alertMsg").toString();
				final String url = extras.get("url").toString();

				new AlertDialog.Builder(this).setTitle(CommonUtils.isEmpty(title) ? "" : title).setMessage(CommonUtils.isEmpty(msg) ? "" : msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String urlToUse = CommonUtils.isEmpty(url) ? "" : url;

						if (!CommonUtils.isEmpty(urlToUse)) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse(!urlToUse.contains("http://") && !urlToUse.contains("https://") ? "http://" + urlToUse : urlToUse));
							startActivity(intent);
						} else {
							dialog.dismiss();
						}
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
			}
		}
	}

	/**
	 * OK grants the premium trial only if it has not been used before. The enterprise trial also
	 * requires that advanced features are not already available. Other action values are ignored.
	 */
	private void processAction(final Bundle extras) {
		if(extras.get("action").toString().equalsIgnoreCase("sbc_prem_trial")) {
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.sbc_prem_trial_push).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharePrefsDataProvider sharePrefsDataProvider = SharePrefsDataProvider.getInstance();
					if(!sharePrefsDataProvider.hasAlreadyAvailedPremTrialService()) sharePrefsDataProvider.grantForPremTrial();
				}
			}).create();

			dialog.show();

		} else if(extras.get("action").toString().equalsIgnoreCase("sbc_ent_trial")) {
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.sbc_ent_trial_push).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharePrefsDataProvider sharePrefsDataProvider = SharePrefsDataProvider.getInstance();
					if(!sharePrefsDataProvider.hasAlreadyAvailedEntTrialService()) {
						if (!sharePrefsDataProvider.getCanUseAdvancedFeatures())sharePrefsDataProvider.grantForEntTrial();
					}
				}
			}).create();

			dialog.show();
		}
	}

	/**
	 * Starts the address-book tasks only when every gate passes: upload enabled by the server
	 * (default on), user opt-in, incremental upload on or first upload still pending, the tasks'
	 * own enable flag, and contacts access already granted. Without access, the permission flow
	 * starts them later.
	 */
	private void startCirclebackTask(ScanBizCardApplication application) {
		if (application.getSharedPreferences().getBoolean("enable_nab_upload", true)) {
			if (CircleBackPreferences.getOptin()) {
				if (application.getSharedPreferences().getBoolean("enable_incremental_nab_upload", true) || !CircleBackPreferences.firstUploadDone()) {
					if (CircleBackTasks.getInstance().ENABLE_NAB_UPLOAD) {
						//Check permission - start circleback task if permission is already granted otherwise send ahead with other requested permission to optimize permission flow thrice happening consecutively
						if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
							proceedAfterContactsPermission();
						}
					}
				} else {
					SBCLog.i("incremental nab upload is off from server.");
				}
			}
		} else {
			SBCLog.i("Nab upload is off from server.");
		}
	}

	/**
	 * Takes the pending backup flag from RateManager at most once per trigger, storing
	 * ALERT_BACKUP_NEEDED as 1 and BACKUP_NEEDED as 0.
	 */
	private void showBackUpPrompt() {
		if (RateManager.getInstance().isBackup()) {
			RateManager.getInstance().setBackup(false);

			ScanBizCardApplication.getInstance().getSharedPreferences().edit().putInt(
					"ALERT_BACKUP_NEEDED", 1).apply();

			ScanBizCardApplication.getInstance().getSharedPreferences().edit().putInt("BACKUP_NEEDED",0).apply();

		}
	}

	private void registerReceiver() {
		// Registers at most once while receiverRegistered stays true. RECEIVER_NOT_EXPORTED keeps
		// other apps from delivering the take-picture action, and each delivery restarts capture
		// in the source given by lastCapture.
		if (!receiverRegistered || mIntentReceiver == null) {
			mIntentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (lastCapture == 0) {
						takePicture(isBadgeScan);
					} else {
						if (lastCapture == 1) {
							chooseExistingPicture();
						} else {
							lastCapture = 0;
							ScanBizCardApplication.getInstance().setLastImageSource(lastCapture);
							takePicture(isBadgeScan);
						}
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fenbetec.TAKE_NEW_PICTURE");
			registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			receiverRegistered = true;
		}
	}

	private void unregisterReceiver() {
		// Skipped when no receiver was ever created, for example when the activity is destroyed
		// before its first resume.
		if (mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
		}
	}

	public void updateContactCount() {
		// The card count is the row count of the getAllCards cursor.
		Cursor cursor = ScanBizCardApplication.getInstance().getDataStore().getAllCards();
		contactCount.setText(String.valueOf(cursor.getCount()));
	}

	/**
	 * For a connected or re-auth account the badge shows signatures plus saved contacts, for
	 * example 4 plus 6 gives 10. The description is formatted with both numbers, and the first
	 * "//" in it is coloured yellow. Without such an account the tile shows its set-up text.
	 */
	private void updateESCCount() {

		if (CBSigCapData.getInstance().hasAccountStatus(SigCapManager.STATUS_CONNECTED) || CBSigCapData.getInstance().hasAccountStatus(SigCapManager.STATUS_REAUTH)) {
			int contactCount = CBSigCapData.getInstance().getAllSignatures(0).getCount();
            int savedCount = CBPreferences.getSigCapSavedContactsCount();
			escCount.setBackgroundResource(R.drawable.drawable_circle_home_count_yellow);
			escCount.setText(String.valueOf(contactCount + savedCount));
            String desc = String.format(getString(R.string.home_esc_description_counts), contactCount, savedCount);
			escDescription.setText(desc, TextView.BufferType.SPANNABLE);
			Spannable span = (Spannable)escDescription.getText();
			span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorHomeYellow)), desc.indexOf("//"), desc.indexOf("//") + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		} else {
			escCount.setBackgroundResource(R.drawable.drawable_circle_home_count_blue);
			escCount.setText(R.string.home_set_up);
			escDescription.setText(R.string.home_esc_description);
		}
	}

	private void updateMTCount() {
		if (ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered()) {
			// The counter adds pending cards to transcribed cards, for example 3 pending and 5
			// transcribed shows 8. The transcribed cursor is closed in finally even if counting
			// throws.
			long pendingCardsCount = ScanBizCardApplication.getInstance().getDataStore().getNumberOfTranscriptionPendingCards();
			Cursor transcribedCursor = null;

			long transcribedCount = 0;

			try {
				transcribedCursor = ScanBizCardApplication.getInstance().getDataStore().getTranscribedCards();
				transcribedCount = transcribedCursor.getCount();
			} finally {
				if (transcribedCursor != null) {
					transcribedCursor.close();
				}
			}

			mtCount.setBackgroundResource(R.drawable.drawable_circle_home_count_yellow);
			mtCount.setText(String.valueOf(pendingCardsCount + transcribedCount));
		} else {
			mtCount.setBackgroundResource(R.drawable.drawable_circle_home_count_blue);
			mtCount.setText(R.string.home_set_up);
		}
	}

	public void updateBadgesCount() {
		// Conference count is the row count of the badges cursor.
		Cursor conferencesCursor = ScanBizCardApplication.getInstance().getDataStore().getBadges();
		conferenceCount.setText(String.valueOf(conferencesCursor.getCount()));
	}

	private void updateNotificationUI() {
		// The bell shows only when appInfo.json exists in internal files and parses. Message ids
		// already in the read list are removed; any left over, or a missing read list, gives the
		// unread icon. Example: messages a and b with a read leaves b, so unread.
		if (new File(getFilesDir(), "appInfo.json").exists()) {

			notifications.setVisibility(View.VISIBLE);

			VersionCheckBean checkBean = readAppInfo();
			if (checkBean == null) {
				notifications.setVisibility(View.GONE);
				return;
			}

			List<Object> allMessageIds = new ArrayList<>();

			if (checkBean.messages.size() > 0) {
				for (VersionCheckBean.Message message : checkBean.messages) {
					allMessageIds.add(message.identifier);
				}
			}

			List<String> notificationList = SharePrefsDataProvider.getInstance().getNotificationList();

			if (notificationList != null) {
				allMessageIds.removeAll(notificationList);

				notifications.setBackgroundResource(allMessageIds.size() == 0 ? R.drawable.ic_action_notification : R.drawable.ic_action_notification_unread); // unread
			} else {
				notifications.setBackgroundResource(R.drawable.ic_action_notification_unread); // unread
			}
		} else {
			notifications.setVisibility(View.GONE);
		}
	}

	private VersionCheckBean readAppInfo() {

		StringBuilder builder = new StringBuilder();
		String line;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(getFilesDir(), "appInfo.json")));
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return new Gson().fromJson(builder.toString(), VersionCheckBean.class);
	}

	/**
	 * Reads the version check result as: element 0 "true" when an update exists, element 1 the
	 * message text, element 2 the latest version. The update dialog shows only when
	 * isNewAppVersionRemindLater is true, and the bell is refreshed in every case.
	 */
	public class CheckNewVersion extends AppStoreVersionTask {

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			if (result[0].equals( "true")) {
				if (SharePrefsDataProvider.getInstance().isNewAppVersionRemindLater()) {
					showDialogYouAreNotUpdated(result[1], result[2]);
				}
			}

			updateNotificationUI();
		}
	}

	private void showESCPopup(Activity pActivity) {
		// Saved as seen before the dialog is built, so it will not show again even if the user
		// never answers. The dialog cannot be cancelled, so it closes only through its two
		// buttons.
		CBPreferences.saveEscInitialSeen(true);

		final Dialog dialog = new Dialog(pActivity, R.style.DialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.get_started_popup);
		dialog.setCancelable(false);

		ImageView icon = (ImageView)dialog.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.get_started_icon_esc);

		TextView title = (TextView)dialog.findViewById(R.id.title);
		title.setTypeface(CBFont.TYPEFACE.museoSans500());
		title.setText(R.string.esc_title);

		RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Margins of 30, 20, 30 and 30 dp converted to pixels, with the description placed below
		// the title.
		textLayout.setMargins(CBUtil.convertDpToPixels(30, this), CBUtil.convertDpToPixels(20, this), CBUtil.convertDpToPixels(30, this), CBUtil.convertDpToPixels(30, this));
		textLayout.addRule(RelativeLayout.BELOW, R.id.title);

		TextView description = (TextView)dialog.findViewById(R.id.description);
		description.setTypeface(CBFont.TYPEFACE.museoSans300());
		description.setText(R.string.esc_description);
		description.setLayoutParams(textLayout);

		Button accept = (Button)dialog.findViewById(R.id.create_account_button);
		accept.setTypeface(CBFont.TYPEFACE.museoSans300());
		accept.setText(R.string.connect_learn_more);
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent;
				// Unlike the home tile, only a connected account opens the cards screen here;
				// re-auth status goes to the welcome screen.
				if (CBSigCapData.getInstance().hasAccountStatus(SigCapManager.STATUS_CONNECTED)) {

					intent = new Intent(HomeActivity.this, ESCCardsActivity.class);
					startActivity(intent);

				} else {

					intent = new Intent(HomeActivity.this, SigCapWelcomeActivity.class);
					startActivity(intent);
				}

				dialog.dismiss();
			}
		});

		Button decline = (Button)dialog.findViewById(R.id.no_thanks_button);
		decline.setTypeface(CBFont.TYPEFACE.museoSans300());
		decline.setText(R.string.close);
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void moveFilesToInternalDirectory() {
		// The done flag is saved before any copying, so a failed or partial move is not tried
		// again. Both external locations merge into one internal package folder, and an
		// IOException stops the remaining moves.
		CBPreferences.saveFilesMovedToInternal();

		String packageName = ScanBizCardApplication.getInstance().getPackageName();
		File externalFilesDirectory = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), packageName);
		File externalFilesDataDirectory = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "/Android/data/" + packageName);
		File internalFilesDirectory = new File(ScanBizCardApplication.getInstance().getFilesDir(), packageName);

		try {
			if (externalFilesDirectory.exists()) {
				moveFiles(externalFilesDirectory, internalFilesDirectory);
			}

			if (externalFilesDataDirectory.exists()) {
				moveFiles(externalFilesDataDirectory, internalFilesDirectory);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// For US-store users with a connected account, all local signature contacts are deleted
		// and fetched again from the server.
		if (!VersionUtils.isCircleBackInstalled() && isUSAStore && CBSigCapData.getInstance().hasAccountStatus(SigCapManager.STATUS_CONNECTED)) {
			CBSigCapData.getInstance().deleteAllContacts();
			CBSigCapManager.fetchUpdatesFromServer();
		}

		SharedPreferences sharedPreferences = ScanBizCardApplication.getInstance().getSharedPreferences();

		String quickintroMessage = sharedPreferences.getString("introMsg", getString(R.string.quickintro_default_message));

		// A stored intro message containing that older default sentence is replaced with the
		// current default; custom messages without it are kept.
		if (quickintroMessage.contains("I have just added your contact infromation")) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			editor.remove("introMsg");
			editor.putString("introMsg", getString(R.string.quickintro_default_message));
			editor.apply();
		}
	}

	/**
	 * Moves a tree into toDirectory, creating it first. Existing files of the same name are
	 * replaced, each file is copied in 1024-byte chunks and its source deleted, and subfolders are
	 * handled recursively. Source folders themselves are left in place, and an empty or unreadable
	 * source only creates the target.
	 */
	private void moveFiles(File fromDirectory, File toDirectory) throws IOException {
		if (!toDirectory.exists()) {
			toDirectory.mkdirs();
		}

		if (fromDirectory != null && fromDirectory.listFiles() != null && fromDirectory.listFiles().length > 0) {
			for (File file : fromDirectory.listFiles()) {
				if (!file.isDirectory()) {
					File newFile = new File(toDirectory, file.getName());

					if (newFile.exists()) {
						newFile.delete();
					}

					FileInputStream in = new FileInputStream(file);
					FileOutputStream out = new FileOutputStream(newFile);

					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}

					in.close();
					out.close();

					if (file.exists()) {
						file.delete();
					}
				} else {
					moveFiles(file, new File(toDirectory, file.getName()));
				}
			}
		}
	}

	public void needNewVersion() {
		// Builds a new task on every call, because a task object is executed only once.
		CheckNewVersion task = new CheckNewVersion();
		task.execute();
	}

	/**
	 * Always false for the premium build. Otherwise true only when the app reports a new upgrade
	 * or a new install, the notice has not been shown, and the new premium app is installed.
	 */
	private boolean shouldNotifyAboutNewUpgraded() {
		boolean shouldNotify = false;
		if (VersionUtils.isPremiumVersion()){
			return false;
		}

		ScanBizCardApplication app = ScanBizCardApplication.getInstance();
		boolean isFirstTime = !ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean(SP_KEY_NEW_UPGRADE, false);

		if ((app.isNewUpgrade() || app.isNew()) && isFirstTime) {
			shouldNotify = VersionUtils.isNewPremiumInstalled();
		}
		return shouldNotify;
	}

	/**
	 * Always false for the premium build. Otherwise true when the app reports an old upgrade and
	 * the old-upgrade notice has not been shown.
	 */
	private boolean shouldNotifyAboutOldUpgraded() {
		boolean shouldNotify = false;
		if (VersionUtils.isPremiumVersion()){
			return false;
		}

		ScanBizCardApplication app = ScanBizCardApplication.getInstance();
		boolean isFirstTime = !ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean(SP_KEY_OLD_UPGRADE, false);

		if (app.isOldUpgraded() && isFirstTime) {
			shouldNotify = true;
		}
		return shouldNotify;
	}


    private boolean shouldNotifyAboutMigration() {
    	// Due only when web sync is available and the migration notice has not been dismissed for
    	// good.
    	if(!WebSyncManager.isWebSyncAvailable()) return false;
    	return !ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean(SP_KEY_MIGRATION_NOTICE, false);
    }

    private void showProblematicDeviceDialogIfNeeded() {
    	// Shown on devices flagged as having a bad camera until the user picks don't-show-again,
    	// which stores SP_KEY_BAD_CAMERA.
    	if(GeneralUtils.isDeviceBadCamera()){
    		if(!ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean(SP_KEY_BAD_CAMERA, false)) {
    			showMessage(DIALOG_BAD_CAMERA);
    		}
    	}
    }

	private void showDialogYouAreNotUpdated(final String isUpdate, final String latestVersion) {
		try {
			String TitleMessage = "New version available" + " " + "(" + latestVersion + ")";
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			if (CommonUtils.isEmpty(isUpdate)) {
				builder.setMessage(CBFont.getMuseo300Font("Check out the new update for FenbeTec! Available now on Google Play."));
			} else {
				builder.setMessage(CBFont.getMuseo300Font(isUpdate));
			}

			builder.setTitle(CBFont.getMuseo500Font(TitleMessage));

			builder.setCancelable(false);
			builder.setNegativeButton(CBFont.getMuseo300Font("Remind Me Later") , new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharePrefsDataProvider.getInstance().saveNewAppVersionRemindLater();
					dialog.cancel();
				}
			});

			builder.setPositiveButton(CBFont.getMuseo300Font("Download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=" + ScanBizCardApplication.getInstance().getPackageName()));
					startActivity(i);
					dialog.cancel();
				}
			});

			if(!isFinishing()) builder.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialogOldLanguageFilesUninstalled(){
		// The dialog cannot be cancelled; the negative button opens the language manager and the
		// positive one only closes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CBFont.getMuseo500Font(R.string.no_langfiles_uninstalled_title));
		builder.setMessage(CBFont.getMuseo300Font(R.string.no_langfiles_uninstalled_body));
		builder.setCancelable(false);

		builder.setNegativeButton(
				CBFont.getMuseo300Font(R.string.goto_lang_settings), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(HomeActivity.this, LanguageManagerActivity.class));
						dialog.cancel();
					}
				});

		builder.setPositiveButton(
				CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		if(!isFinishing()) builder.show();
	}

	private void showMessage (int dialogType) {
		android.app.AlertDialog dialog = null;
		switch (dialogType) {
			case DIALOG_BAD_CAMERA:

				dialog = CommonUtils.createDontShowAgainFAQDialog(this, SP_KEY_BAD_CAMERA, R.string.bad_camera, null);

				break;

	case DIALOG_MIGRATION_KEY_NOTICE:
		dialog = CommonUtils.createDontShowAgainFAQDialog(this, SP_KEY_MIGRATION_NOTICE, R.string.premium_migration_key_notice, null);
		break;

			default:
				break;
		}

		// The message view is looked up only after show(), once the dialog's views exist, so links
		// in the text become tappable.
		if( dialog != null ) {
			dialog.show();
			TextView view = dialog.findViewById(android.R.id.message);
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private void getUserProfiles() {
		// Copies the response's SSO context types into a new set before saving them; a failed
		// request is only printed and leaves the stored types unchanged.
		CBSigCapRequests.getUserProfiles(new Response.Listener<CBUserProfilesBean>() {

            @Override
            public void onResponse(CBUserProfilesBean pResponse) {
                Set<String>  ssoContextTypes = new HashSet<>();
                ssoContextTypes.addAll(pResponse.ssoContextTypes);
                CBPreferences.saveSsoContextTypes(ssoContextTypes);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError pError) {
                pError.printStackTrace();
            }
        });
	}

    /**
     * Refreshes only the tiles affected by each local broadcast: the signature fetch updates the
     * signature tile, a read notification updates the bell, and a finished transcription download
     * updates cards, transcriptions and badges.
     */
    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {

            if (Objects.equals(pIntent.getAction(), "broadcast_cs_fetch_complete")) {
                updateESCCount();
            } else if (Objects.equals(pIntent.getAction(), "broadcast_notification_read")) {
                updateNotificationUI();
            } else if (Objects.equals(pIntent.getAction(), "broadcast_mt_contact_download_complete")) {
                updateContactCount();
                updateMTCount();
                updateBadgesCount();
            }
        }
    };

	/**
	 * Returns the manager created in onCreate; it is null before onCreate runs.
	 */
	@Override
	public BillingManager getBillingManager() {
		return mBillingManager;
	}

	/**
	 * Delegates to the view controller, which gets purchase updates through the listener passed to
	 * BillingManager; updateUI uses it to hide the purchase tile.
	 */
	@Override
	public boolean isPremiumPurchased() {
		return mViewController.isPremiumPurchased();
	}
}
