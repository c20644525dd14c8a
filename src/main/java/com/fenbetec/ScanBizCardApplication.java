package com.fenbetec;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.fenbetec.salesforce.SalesForceManager;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * The application: holds the card store, the default shared preferences, the card cache, the
 * working image between the capture and crop screens, and the app's directories.
 */
public class ScanBizCardApplication extends Application {
	public static ScanBizCardApplication instance;
	/** The Salesforce instance URL of the signed-in org, kept while the app runs. */
	public static String sfInstanceUrl;
	public static boolean webSyncLogoutStatus = false;

	private static final String PREF_INSTALL_DATE = "install_date";
	private static final String PREF_IS_NEW = "install_is_new";
	private static final String PREF_NEW_UPGRADE = "new_upgrade";
	private static final String PREF_OLD_UPGRADED = "old_upgraded";
	private static final String PREF_PERSISTENT_STATE = "persistent_state";
	private static final String PREF_LAST_ACTION = "last_action";

	private BizCardDataStore dataStore;
	private final HashMap<Long, BizCard> cardCache = new HashMap<Long, BizCard>();
	private Bitmap workingImage;
	private int lastImageSource;
	private Typeface robotoTypeFace;
	private GoogleAnalyticsTracker tracker;

	public static ScanBizCardApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		SharedPreferences prefs = getSharedPreferences();
		if (!prefs.contains(PREF_INSTALL_DATE)) {
			// The first start of this install: it is new unless an older version left cards behind.
			boolean hadData = getDatabasePath(BizCardDataStore.DATABASE_NAME).exists();
			prefs.edit().putLong(PREF_INSTALL_DATE, new Date().getTime()).putBoolean(PREF_IS_NEW, !hadData).commit();
		}
		// The Salesforce loads broadcast implicitly, which reach only receivers registered at run time.
		IntentFilter salesforceLoads = new IntentFilter();
		for (String action : new String[] {SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADED_INTENT, SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT,
				SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADED_INTENT, SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT,
				SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT, SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT,
				SalesForceManager.SALESFORCE_CAMPAIGNS_LOADED_INTENT, SalesForceManager.SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT,
				SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT})
			salesforceLoads.addAction(action);
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(new SettingRefreshReciever(), salesforceLoads, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(new SettingRefreshReciever(), salesforceLoads);
	}

	public synchronized BizCardDataStore getDataStore() {
		if (dataStore == null)
			dataStore = new BizCardDataStore(this);
		return dataStore;
	}

	/** The default shared preferences, the same ones PreferenceManager hands out. */
	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public Date getInstallDate() {
		long date = getSharedPreferences().getLong(PREF_INSTALL_DATE, 0);
		return date == 0 ? null : new Date(date);
	}

	/** The tracker of AnalyticsUtils' page views and events. */
	public synchronized GoogleAnalyticsTracker getTracker() {
		if (tracker == null)
			tracker = new GoogleAnalyticsTracker();
		return tracker;
	}

	public boolean isNew() {
		return getSharedPreferences().getBoolean(PREF_IS_NEW, false);
	}

	public boolean isNewUpgrade() {
		return getSharedPreferences().getBoolean(PREF_NEW_UPGRADE, false);
	}

	public void markAsNewUpgrade() {
		getSharedPreferences().edit().putBoolean(PREF_NEW_UPGRADE, true).commit();
	}

	public boolean isOldUpgraded() {
		return getSharedPreferences().getBoolean(PREF_OLD_UPGRADED, false);
	}

	public boolean isExportAfterScanEnabled() {
		return getSharedPreferences().getBoolean("fenbetec__Export_after_scan__c", false);
	}

	public boolean isTradeshowModeEnabled() {
		return getSharedPreferences().getBoolean("tradeshowPrefsEnabled", false);
	}

	public boolean isTabletModeEnabled() {
		return getSharedPreferences().getBoolean("tabletMode", false);
	}

	public boolean isSalesforceOfflineModeEnabled() {
		return getSharedPreferences().getBoolean("fenbetec__Prompt_to_export_later__c", false);
	}

	// ---- card cache

	public void cacheBizCard(BizCard card) {
		synchronized (cardCache) {
			cardCache.put(card.getId(), card);
		}
	}

	public BizCard getCachedBizCard(long id) {
		synchronized (cardCache) {
			return cardCache.get(id);
		}
	}

	public void deleteCachedBizCard(long id) {
		synchronized (cardCache) {
			cardCache.remove(id);
		}
	}

	public void deleteCachedBizCard() {
		synchronized (cardCache) {
			cardCache.clear();
		}
	}

	// ---- working image and screen state

	public synchronized void cacheWorkingImage(Bitmap image) {
		workingImage = image;
	}

	/** Hands the cached image over and empties the cache. */
	public synchronized Bitmap takeImageFromCache() {
		Bitmap image = workingImage;
		workingImage = null;
		return image;
	}

	/** A copy of the cached image; the cache keeps its own. */
	public synchronized Bitmap copyImageFromCache() {
		if (workingImage == null)
			return null;
		return workingImage.copy(workingImage.getConfig() != null ? workingImage.getConfig() : Bitmap.Config.ARGB_8888, true);
	}

	public int getLastImageSource() {
		return lastImageSource;
	}

	public void setLastImageSource(int lastImageSource) {
		this.lastImageSource = lastImageSource;
	}

	/** Kept in the preferences, so it outlives the process while a capture screen is away. */
	public int getPersistentState() {
		return getSharedPreferences().getInt(PREF_PERSISTENT_STATE, 0);
	}

	public void setPersistentState(int state) {
		getSharedPreferences().edit().putInt(PREF_PERSISTENT_STATE, state).commit();
	}

	public void setLastAction(int action) {
		getSharedPreferences().edit().putInt(PREF_LAST_ACTION, action).commit();
	}

	public Typeface getRobotoTypeFace() {
		if (robotoTypeFace == null) {
			try {
				robotoTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
			} catch (RuntimeException e) {
				robotoTypeFace = Typeface.DEFAULT;
			}
		}
		return robotoTypeFace;
	}

	// ---- directories

	/** The app's own files: files/<package> inside the app's private storage. */
	public static File getExternalStorageDirectory() {
		return dir(new File(instance.getFilesDir(), instance.getPackageName()));
	}

	/** Card images, <card id>.jpg. */
	public static File getSDFilesDirectory() {
		return dir(new File(getExternalStorageDirectory(), "files"));
	}

	public static File getExternalCacheDirectory() {
		return dir(new File(getExternalStorageDirectory(), "cache"));
	}

	public static File getExternalIconsDirectory() {
		return dir(new File(getExternalStorageDirectory(), "icons"));
	}

	/** Kept across reinstalls on the shared storage (logs, control files). */
	public static File getPersistentSDFilesDirectory() {
		return dir(new File(Environment.getExternalStorageDirectory(), instance.getPackageName() + "/persistent"));
	}

	/** Where versions before the move to private storage kept their files. */
	public static File getOldSDFilesDirectory() {
		return new File(Environment.getExternalStorageDirectory(), instance.getPackageName() + "/files");
	}

	public static File getBackupDirectory() {
		return dir(new File(getExternalStorageDirectory(), "backup"));
	}

	public static File getRestoreDirectory() {
		return dir(new File(getExternalStorageDirectory(), "restore"));
	}

	/** Keeps the gallery from listing the card images. */
	public static void initNoMedia() {
		try {
			new File(getSDFilesDirectory(), ".nomedia").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static File dir(File dir) {
		if (!dir.isDirectory())
			dir.mkdirs();
		return dir;
	}
}
