/*
 * Decides which edition the app runs as and gates features on it, keeping its state in the
 * application's SharedPreferences plus a cached _isPremium flag. isPremium combines several
 * sources: a forever upgrade flag, the package name, a dated temporary upgrade, a managed-package
 * license, a content provider of a separate key app, and new-upgrade flags. Most feature checks
 * (contacts, folders, LinkedIn count, export quotas) ask it first. Usage counters are raised by
 * callers after each export and compared against fixed or configured limits. The upgrade dialogs
 * lead either to an in-app purchase through BillingManager or, when the market has no paid apps,
 * to websync signup or extension.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.fenbetec.billing.BillingManager;
import com.fenbetec.billing.BillingProvider;
import com.fenbetec.billing.InAppViewController;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class VersionUtils {
	/**
	 * Number of exports in the current month; setSalesforcePremiumUsageMonth resets it to 0
	 * whenever it stores a new month.
	 */
	public static final String SALESFORCE_PREMIUM_USAGE = "salesforce_premium_usage";

	/**
	 * Month index stored as year * 12 + month, used to detect that a new month has begun.
	 */
	private static final String SALESFORCE_PREMIUM_USAGE_MONTH = "salesforce_premium_usage_month";

	/**
	 * Preference holding either "forever" or a yyyy.MM.dd date until which a temporary upgrade
	 * lasts.
	 */
	private static final String UPGRADE_DATE = "upgradedUntil";

	private static final String SUGAR_USAGE = "sugar_usage";

	/**
	 * Free users may export while the usage is 0 to 4; the fifth export makes isSugarRestricted
	 * true.
	 */
	private static final int SUGAR_RESTRICTION = 5;

	private static final String SALESFORCE_USAGE_RESET = "salesforce_usage_reset";

	private static final String SALESFORCE_USAGE = "salesforce_usage";

	/**
	 * Queried through a ContentProviderClient in isPremium; a null client means no installed app
	 * serves this authority.
	 */
	private static final Uri premiumUri = Uri.parse("content://com.fenbetec.key/version");

	/**
	 * Format of the stored UPGRADE_DATE value: four-digit year, month and day separated by dots.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");

	/**
	 * Cache for isPremium: once it is true, isPremium returns at once; null means undecided, and a
	 * false value is discarded and rechecked on the next call.
	 */
	private static Boolean _isPremium = null;

	/**
	 * Read once when the class is initialised, so the application instance must exist before
	 * VersionUtils is first used.
	 */
	private static boolean DEBUG = ScanBizCardApplication.getInstance()
			.getResources().getBoolean(R.bool.is_debug_version);

	/**
	 * The index in this array is the zero-based Calendar month that getMonth returns.
	 */
	private static String[] months = { "JAN", "FEB", "MAR", "APR", "MAY",
			"JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

	public static boolean debug() {
		return DEBUG;
	}

	/**
	 * A temporary upgrade and the forever flag exclude each other, because isOnlyTempUpgraded
	 * returns false for forever. Other premium sources report Premium, and everything else gets
	 * the localised lite edition name.
	 */
	public static String getEdition() {
		if (isOnlyTempUpgraded())
			return "TempUpgrade";
		if (isPermUpgraded())
			return "Upgraded";
		if (isPremium())
			return "Premium";
		return ScanBizCardApplication.getInstance().getString(
				R.string.lite_edition);
	}

	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String getVersion() {
		String version = "";
		try {
			PackageInfo pi = ScanBizCardApplication
					.getInstance()
					.getPackageManager()
					.getPackageInfo(
							ScanBizCardApplication.getInstance()
									.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Sources are tried in order, and the first one that says yes returns true: the cached true,
	 * the forever flag, a package name containing "key", a temporary upgrade, a managed-package
	 * license, the key app's provider, and finally the new-upgrade rule. Only the forever flag,
	 * the package name, the provider and the new-upgrade rule set the cache; temporary upgrades
	 * and licenses are rechecked on every call.
	 */
	public static boolean isPremium() {
		if (_isPremium != null && _isPremium.booleanValue() == true)
			return true;
		// Resets the cache to true or null, so a false left by an earlier call is dropped before
		// the other checks run.
		_isPremium = testPremiumString();
		if (ScanBizCardApplication.getInstance().getPackageName().contains("key")) {
			_isPremium = true;
			return true;
		}
		if (isOnlyTempUpgraded())
			return true;
		if (SharePrefsDataProvider.getInstance().getManagedPackageLicense()) {
			return true;
		}
		// Reached only when the forever flag is absent. The provider must return a first row whose
		// version_key equals the expected constant, and even then premium is granted only to old
		// upgraded users or under the new-upgrade rule.
		if (_isPremium == null) {
			// ask the premium key app's provider whether it is installed
			ContentResolver contentResolver = ScanBizCardApplication
					.getInstance().getContentResolver();
			ContentProviderClient client = contentResolver
					.acquireContentProviderClient(premiumUri);
			if (client != null) {
				try {
					Cursor cursor = client.query(premiumUri, null, null, null,
							null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							int version_key = cursor.getInt(cursor
									.getColumnIndex("version_key"));
							if (version_key == 1329265700) {
								weSawTheKey();
								if (ScanBizCardApplication.getInstance()
										.isOldUpgraded()
										|| shouldNewUpgradedBePremium())
									_isPremium = true;
							}
						}
						cursor.close();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Released after the query, including when the query failed with RemoteException.
				client.release();
			}
		}

		// Keeps premium for an existing user already marked as a new upgrade after the key package
		// is gone.
		if ((_isPremium == null || _isPremium.booleanValue() == false)) {
			if (shouldNewUpgradedBePremium()) {
				_isPremium = true;
				return true;
			}
		}

		if (_isPremium == null)
			return false;
		return _isPremium.booleanValue();
	}

	/**
	 * True for a user who is not new, has been marked as a new upgrade and no longer has the key
	 * package installed.
	 */
	private static boolean shouldNewUpgradedBePremium() {
		return !ScanBizCardApplication.getInstance().isNew()
				&& ScanBizCardApplication.getInstance().isNewUpgrade()
				&& !isPremiumPresentOnDevice();
	}

	/**
	 * Old upgraded users are left alone. A stored value of 0 means the key was never seen, so the
	 * current time is stored; a later sighting more than two hours after that marks a new upgrade.
	 * For example, first seen at 10:00, a check at 11:59 does nothing and one at 12:01 marks.
	 */
	private static void weSawTheKey() {
		ScanBizCardApplication app = ScanBizCardApplication.getInstance();
		if (app.isOldUpgraded()) {
			return;
		}
		SharedPreferences sharedPreferences = app.getSharedPreferences();
		long firstSeen = sharedPreferences.getLong("firstDateOfKeySeen", 0);

		if (firstSeen == 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("firstDateOfKeySeen", new Date().getTime());
			editor.commit();
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(firstSeen));
			cal.add(Calendar.HOUR, 2);
			Date twoHoursFromFirstSeen = cal.getTime();
			if (twoHoursFromFirstSeen.before(new Date()))
				ScanBizCardApplication.getInstance().markAsNewUpgrade();
		}
	}

	/**
	 * True only while a dated upgrade lies in the future; forever, no date or an unparsable date
	 * all give false.
	 */
	private static boolean isOnlyTempUpgraded() {
		String string = ScanBizCardApplication
				.getInstance()
				.getSharedPreferences()
				.getString(UPGRADE_DATE, "");
		if (string.equals("forever"))
			return false;
		Date upgradeDate = getUpgradeDate();
		if (upgradeDate == null)
			return false;
		Date now = new Date();
		if (now.before(upgradeDate))
			return true;
		return false;
	}

	private static boolean isPermUpgraded() {
		String string = ScanBizCardApplication
				.getInstance()
				.getSharedPreferences()
				.getString(UPGRADE_DATE, "");
		if (string.equals("forever"))
			return true;
		return false;
	}

	/**
	 * Unlike isPremium, this looks only at the package name.
	 */
	public static boolean isPremiumVersion() {
		return ScanBizCardApplication.getInstance().getPackageName()
				.contains("key");
	}

	/**
	 * Any installed package with that name counts; its version is not checked.
	 */
	private static boolean isPkgInstalled(String pkg) {
		try {
			ScanBizCardApplication
					.getInstance()
					.getPackageManager()
					.getPackageInfo(pkg, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	static boolean isPremiumPresentOnDevice() {
		return isPkgInstalled("com.fenbetec.key");
	}

	static boolean isLitePresentOnDevice() {
		return isPkgInstalled("com.fenbetec");
	}

	/**
	 * True when the key package is installed with versionCode 30 or higher; false when it is
	 * absent.
	 */
	static boolean isNewPremiumInstalled() {
		boolean result = false;
		try {
			PackageInfo info = ScanBizCardApplication
					.getInstance()
					.getPackageManager()
					.getPackageInfo("com.fenbetec.key", 0);
			if (info.versionCode >= 30)
				result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public static boolean isCircleBackInstalled() {

		return isPkgInstalled("com.circleback.circleback") || isPkgInstalled("com.circleback.circleback.qa");
	}

	/**
	 * True when the lite package is installed with versionCode below 30; false when it is not
	 * installed.
	 */
	static boolean isOldLiteInstalled() {
		boolean result = false;
		try {
			PackageInfo info = ScanBizCardApplication
					.getInstance()
					.getPackageManager()
					.getPackageInfo("com.fenbetec", 0);
			if (info.versionCode < 30)
				result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * Returns true for the forever flag and null otherwise, never false, so isPremium can tell
	 * "undecided" apart from a cached answer.
	 */
	private static Boolean testPremiumString() {

		String string = ScanBizCardApplication
				.getInstance()
				.getSharedPreferences()
				.getString(UPGRADE_DATE, "");
		if (string.equals("forever"))
			return true;
		return null;
	}

	/**
	 * Any one condition is enough: premium, quota not exceeded, trial still running, or manual
	 * transcription sync registered.
	 */
	static boolean mayUserAddToContacts() {
		return isPremium()
				|| !hasUserAddToContactsQuotaExceeded()
				|| !SharePrefsDataProvider.getInstance()
						.hasPremiumTrialExpired()
				|| ManualTranscriptionSyncManager
						.isManualTranscriptionSyncRegistered();
	}

	static boolean mayUserAddToContacts(int contactQuota) {
		return isPremium()
				|| !hasUserAddToContactsQuotaExceeded(contactQuota)
				|| !SharePrefsDataProvider.getInstance()
						.hasPremiumTrialExpired()
				|| ManualTranscriptionSyncManager
						.isManualTranscriptionSyncRegistered();
	}

	/**
	 * Only free users whose trial has expired are limited, to one folder: creation is allowed
	 * while the folder count is 0. The finally block closes the cursor even though the result is
	 * returned from inside the try.
	 */
	public static boolean mayUserCreateFolder() {
		if (!isPremium()
				&& SharePrefsDataProvider.getInstance()
						.hasPremiumTrialExpired()) {
			Cursor folders = ScanBizCardApplication.getInstance()
					.getDataStore().getFolders();
			try {
				return folders.getCount() < 1;
			} finally {
				folders.close();
			}
		}
		return true;
	}

	private static boolean hasUserAddToContactsQuotaExceeded() {
		return false;
	}

	private static boolean hasUserAddToContactsQuotaExceeded(int contactQuota) {
		return false;
	}

	/**
	 * After the trial, free users pass while getLinkedinCount is 0 or 1.
	 */
	static boolean mayUserUseLinkedIn() {
		return isPremium()
				|| ScanBizCardApplication.getInstance().getDataStore()
						.getLinkedinCount() < 2
				|| !SharePrefsDataProvider.getInstance()
						.hasPremiumTrialExpired();
	}

	/**
	 * A missing market_has_paid_apps resource counts as a market that supports paid apps.
	 */
	private static boolean isMarketSupportPaidApps(Activity cont) {
		try {
			return cont.getResources().getBoolean(R.bool.market_has_paid_apps);
		} catch (Resources.NotFoundException e) {
			return true;
		}
	}

	/**
	 * Paid-app markets log the tap and go straight to the purchase flow; other markets get the
	 * websync dialog.
	 */
	static void upgradeButtonClicked(final Activity activity) {
		if (VersionUtils.isMarketSupportPaidApps(activity)) {
			SBCAnalytics.getInstance().addMixpanelEvent("upgradetopremium_tapped");
			onManagerReady(activity);
		} else {
			VersionUtils.showUpgradeUsingWebsync(activity);
		}

	}

	private static void showUpgradeUsingWebsync(final Activity activity) {
		showUpgradeUsingWebsync(activity, null);
	}

	/**
	 * A null title shows the default message resource; the positive button leads to
	 * extendForPremium and cancel only closes the dialog.
	 */
	private static void showUpgradeUsingWebsync(final Activity activity,
			String title) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
		if (title != null)
			dlgAlert.setMessage(title);
		else
			dlgAlert.setMessage(R.string.unknown_market_upgrade_dialog_button);
		dlgAlert.setPositiveButton(R.string.sign_up_for_websync,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						extendForPremium(activity);
					}
				}).setNegativeButton(R.string.cancel, null);
		AlertDialog create = dlgAlert.create();
		create.setOwnerActivity(activity);
		create.show();
	}

	/**
	 * Shows the upgrade dialog.
	 */
	public static void showUpgradeDialog(final Activity activity) {
		showUpgradeDialog(activity, (Integer) null);
	}

	/**
	 * Shows the upgrade dialog, prefixed by the given string resource when
	 * present.
	 */
	public static void showUpgradeDialog(final Activity activity,
			Integer statDescription) {
		// The body is the optional stat text, a space, then the market-specific upgrade text;
		// without a stat description it starts with that space.
		StringBuilder body = new StringBuilder();
		boolean marketSupportPaidApps = isMarketSupportPaidApps(activity);
	    int upgradeBody = marketSupportPaidApps ?
	    		R.string.upgrade_dialog_body :
	    		R.string.unknown_market_upgrade_dialog_body;
		if (statDescription != null) {
			body.append(activity.getResources().getString(statDescription));
		}
		body.append(" ").append(
				activity.getResources().getString(upgradeBody));
		// Markets without paid apps reuse this body as the websync dialog message.
		if (!marketSupportPaidApps) {
			showUpgradeUsingWebsync(activity, body.toString());
		} else
			showUpgradeDialog(activity, body.toString());
	}

	/**
	 * Views are looked up after show, once the inflated layout is attached. The dialog cannot be
	 * cancelled, so only the yes or no buttons close it.
	 */
	private static void showUpgradeDialog(final Activity activity, String body) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View view = layoutInflater.inflate(R.layout.upgrade_dialog, null);
		final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity)
				.setTitle(R.string.upgrade_dialog_title).setView(view)
				.setCancelable(false);
		final AlertDialog dialog = dlgAlert.create();
		dialog.show();
		if (body != null) {
			TextView tv = (TextView) dialog.findViewById(R.id.body);
			tv.setText(body);
		}
		Button yes = (Button) dialog.findViewById(R.id.yes);
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SBCAnalytics.getInstance().addMixpanelEvent("upgradetopremium_tapped");
				dialog.dismiss();
				onManagerReady(activity);
			}

		});
		Button no = (Button) dialog.findViewById(R.id.no);
		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private static void onManagerReady(Activity activity)  {
		if (!(activity instanceof BillingProvider)) {
			// a screen without billing of its own (e.g. the reminders) starts the purchase through a new manager
			new BillingManager(activity, new InAppViewController().getUpdateListener()).initiatePurchaseFlow("premium", "inapp");
			return;
		}
		BillingProvider provider = (BillingProvider)activity;
		// An activity that already owns premium gets the forever flag instead of a second
		// purchase; otherwise the "premium" in-app product is bought through the activity's own
		// billing manager.
		if (provider.isPremiumPurchased()) {
			VersionUtils.setUpgradeForever();
			Toast.makeText(activity,CBFont.getMuseo300Font("You are already premium user."), Toast.LENGTH_LONG).show();
		} else {
			provider.getBillingManager().initiatePurchaseFlow("premium", "inapp");
		}
	}

	/**
	 * With no stored websync_email the user has never synced, so registration opens with
	 * forceOneYear; otherwise the subscription for that e-mail is extended.
	 */
	private static void extendForPremium(Activity activity) {
		String lastSync = ScanBizCardApplication.getInstance()
				.getSharedPreferences().getString("websync_email", "");
		if (lastSync.length() == 0) {
			// we'll sign up
			Intent registerIntent = new Intent(activity,
					WebsyncRegisterActivity.class);
			registerIntent.putExtra("forceOneYear", true);
			activity.startActivity(registerIntent);
		} else {
			WebSyncManagementActivity.doExtendSubscription(activity, lastSync,
					true);
		}

	}

	/**
	 * Opens the store URL held in a string resource with the standard VIEW action.
	 */
	static Intent getPaidAppMarketInent(Context cont) {
		return new Intent("android.intent.action.VIEW",
				Uri.parse(cont.getResources().getString(R.string.paid_app_url)));
	}

	static Intent getFreeAppMarketInent(Context cont) {
		return new Intent("android.intent.action.VIEW",
				Uri.parse(cont.getResources().getString(R.string.free_app_url)));
	}

	/**
	 * Makes isPermUpgraded true and isOnlyTempUpgraded false for all later checks; commit writes
	 * synchronously.
	 */
	public static void setUpgradeForever() {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(UPGRADE_DATE, "forever");
		editor.commit();
	}

	/**
	 * Returns null when no value is stored, for forever, and for text that does not parse.
	 */
	private static Date getUpgradeDate() {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		String string = sharedPreferences.getString(UPGRADE_DATE, null);
		if (string == null)
			return null;
		if ("forever".equals(string))
			return null;
		try {
			return format.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites a forever flag too, replacing it with a dated upgrade.
	 */
	static void setUpgradeDate(Date date) {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(UPGRADE_DATE, format.format(date));
		editor.commit();
	}

	/**
	 * Decodes a registration code of the form "SBC" + month + day + year
	 * into a GMT date, or returns null when the code is invalid.
	 */
	static Date dechiperRegCode(String mode) {
		Date date = null;
		try {
			StringBuilder regCode = new StringBuilder();
			char[] charArray = mode.toCharArray();
			// Uppercase letters are shifted down by 17 and lowercase letters are subtracted from
			// 187; any other character rejects the whole code with null.
			for (char c : charArray)
				if (Character.isUpperCase(c))
					regCode.append((char) (c - 17));
				else if (Character.isLowerCase(c))
					regCode.append((char) (176 - c + 11));
				else
					return null;
			String s = regCode.toString();
			// Twelve mapped characters: a three-letter prefix, a three-letter month, two day
			// digits and four year digits.
			if (s.length() != 12)
				return null;
			if (!"SBC".equals(s.substring(0, 3)))
				return null;
			// A non-numeric day or year throws; the exception is caught and date stays null.
			int month = getMonth(s.substring(3, 6));
			int day = Integer.parseInt(s.substring(6, 8));
			int year = Integer.parseInt(s.substring(8, 12));
			// Midnight GMT of that day; fields that are not set, such as milliseconds, keep the
			// values the calendar was created with.
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			cal.set(year, month, day, 0, 0, 0);
			date = cal.getTime();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return date;
	}

	/**
	 * Matches the month table ignoring case; returns -1 when nothing matches.
	 */
	private static int getMonth(String month) {
		for (int i = 0; i < months.length; ++i)
			if (month.equalsIgnoreCase(months[i]))
				return i;
		return -1;
	}

	/**
	 * Free users are restricted once SALESFORCE_USAGE reaches getSalesforceRestriction, which is
	 * 2, so they get exports at usage 0 and 1.
	 */
	static boolean isSalesforceRestricted() {
		return !(isPremium() || getSalesforceUsage() < getSalesforceRestriction());
	}

	private static int getSalesforceUsage() {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		return sharedPreferences.getInt(SALESFORCE_USAGE, 0);
	}

	/**
	 * Starts from 0 when the key is absent; nothing in this class resets this counter.
	 */
	public static void incSalesforceUsage() {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		int usage = sharedPreferences.getInt(SALESFORCE_USAGE, 0);
		++usage;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(SALESFORCE_USAGE, usage);
		editor.commit();
	}

	/**
	 * Runs a monthly reset first: month 11 of year Y gives 12Y + 11 and month 0 of the next year
	 * gives 12Y + 12, so any larger value than the stored one zeroes the premium counter.
	 */
	static boolean isSalesforceRestrictedPremium() {

		Calendar instance = Calendar.getInstance();
		long nowMonth = instance.get(Calendar.YEAR) * 12
				+ instance.get(Calendar.MONTH);
		long previousMonth = getSalesforcePremiumUsageMonth();
		if (nowMonth > previousMonth) {
			setSalesforcePremiumUsageMonth(nowMonth);
		}

		// Equivalent to premium, not enterprise, and usage at or above the configured limit; free
		// and enterprise users are never restricted here.
		return !(!isPremium() || isEnterpriseUser() || getSalesforcePremiumUsage() < getSalesforcePremiumRestriction());
	}

	public static int getSalesforcePremiumUsage() {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		return sharedPreferences.getInt(SALESFORCE_PREMIUM_USAGE, 0);
	}

	private static long getSalesforcePremiumUsageMonth() {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		return sharedPreferences.getLong(SALESFORCE_PREMIUM_USAGE_MONTH, 0);
	}

	private static void setSalesforcePremiumUsageMonth(long month) {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The zero count and the new month are written in one commit so they change together.
		editor.putInt(SALESFORCE_PREMIUM_USAGE, 0);
		editor.putLong(SALESFORCE_PREMIUM_USAGE_MONTH, month);
		editor.commit();
	}

	public static void incSalesforcePremiumUsage() {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		int usage = sharedPreferences.getInt(SALESFORCE_PREMIUM_USAGE, 0);
		++usage;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(SALESFORCE_PREMIUM_USAGE, usage);
		editor.commit();
	}

	static int getSalesforcePremiumRestriction() {
		// The limit comes from CBPreferences rather than from a constant.
		return CBPreferences.getSFExportLimitCount();
	}

	static boolean isSugarRestricted() {
		// True only for free users who have made SUGAR_RESTRICTION exports or more.
		return !(isPremium() || getSugarUsage() < SUGAR_RESTRICTION);
	}

	private static int getSugarUsage() {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		return sharedPreferences.getInt(SUGAR_USAGE, 0);
	}

	static void incSugarUsage() {
		SharedPreferences sharedPreferences = ScanBizCardApplication
				.getInstance().getSharedPreferences();
		int usage = getSugarUsage();
		++usage;
		sharedPreferences.edit().putInt(SUGAR_USAGE, usage).commit();
	}

	public static boolean isEnterpriseUser() {
		// Requires a stored access token and a login not flagged as non-enterprise.
		return SharePrefsDataProvider
				.getInstance().getAccessToken() != null
				&& !SharePrefsDataProvider.getInstance()
						.isLoginWithNonEnterpriseUser();
	}

	private static int getSalesforceRestriction() {
		return 2;
	}

}
