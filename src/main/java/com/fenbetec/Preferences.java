/*
 * Hosts the app's settings screen. It loads a preference tree from XML and attaches click and
 * change listeners to it. Once the user is logged in to Salesforce, it also builds per-field,
 * campaign and lead-owner rows at run time from rows returned by SalesForceManager. Background
 * work reports back through broadcasts sent only to this package. mIntentReceiver reacts to them
 * by rebuilding parts of the screen, or by relaunching the activity on a given sub-screen through
 * restartActivity. Boolean flags in default SharedPreferences, such as userChangedExportType and
 * UserResetCampaigns, carry multi-step work across several broadcasts and restarts, and
 * refreshAllSalesForce adds a second, short-lived receiver that waits for four loads before
 * fetching settings on a worker thread.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.preference.SettingActivityBusinessAccount;
import com.fenbetec.preference.SettingActivityPersonAccount;
import com.fenbetec.salesforce.SalesForceError;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.sugar.SugarSettings;
import com.fenbetec.tasks.LoadRecordTypes;
import com.fenbetec.util.SBCLog;
import com.fenbetec.widgets.DatePreference;
import com.fenbetec.widgets.DateTimePreference;
import com.sforce.android.soap.partner.Salesforce;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Overrides the filter hook of SummaryPreference to turn language keys into display names, and
 * handles taps on the layout's help and reset buttons through onClick.
 */
public class Preferences extends SummaryPreference implements View.OnClickListener  {
	/**
	 * Request codes used to tell the login screens' results apart in onActivityResult;
	 * SALESFORCE_LOGIN is the one passed to startActivityForResult in this class.
	 */
	private static final int SALESFORCE_LOGIN = 1;
	private static final int SUGAR_LOGIN = 2;
	/**
	 * Key of the language row. resetUserSettings reads and rewrites the same key by its literal
	 * value, so the chosen language survives a reset.
	 */
	public final static String LANGUAGE_KEY = "defaultLanguage";

	/**
	 * Activity reference for the anonymous listeners below, where a bare this would mean the
	 * listener object and not a Context.
	 */
	private Context context = this;
	/**
	 * Created once in onCreate from the shared data provider and used for lookups, resets and
	 * field queries; refreshAllSalesForce builds its own separate manager instead of using this
	 * one.
	 */
	private SalesForceManager salesforceManager;
	/**
	 * Cached progress row. It is kept in a field because once it is removed from the tree,
	 * findPreference can no longer reach it to add it back.
	 */
	private Preference salesforce_preferences_prog;
	/**
	 * Cached campaigns progress row, captured for the same reason as the main one and toggled by
	 * showSfCamProgress.
	 */
	private Preference salesforceCampaignsPage_prog;
	/**
	 * Holds whichever of the two general Salesforce rows is currently detached;
	 * toggleSalesforceLoginLogoutPreference swaps it with the first child of the Salesforce
	 * screen.
	 */
	private Preference salesforceLoginOrLogoutPreference;
	private Preference sfAccountCustomFieldScreen_prog;
	private Preference sfStandardFieldScreen_prog;
	private Preference sfCustomFieldScreen_prog;
	private Preference sfAccountStandardFieldScreen_prog;
	private Preference sfAdvSecOffStandardFieldScreen_prog;

	private Preference sfAccountCustFieldPref;
	private Preference sfAccountStanFieldPref;

	private Preference salesforceAdvancedFeaturesHolder;
	private PreferenceCategory salesforceAdvancedLinkHolder;
	/**
	 * Maps Salesforce field type names to the switch cases used when building default-value
	 * editors; filled by initTypeIndexMap before any field list is built.
	 */
	private HashMap<String, Integer> typeIndexMap = new HashMap<String, Integer>();
	/**
	 * Long-lived receiver for every Salesforce load result, registered at the end of onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mIntentReceiver;
	/**
	 * Receiver for one refresh-all cycle. It is null when no refresh is pending, and it is
	 * replaced when a new refresh starts.
	 */
	private BroadcastReceiver mRefreshReceiver;

	/**
	 * Sets up the screen in a fixed order: layout and XML rows first, then the manager, then a
	 * jump to any requested sub-screen, then listeners on the static rows, then the Salesforce
	 * rows built by initDefaults, and last the receiver. Listeners reach rows by key, so each key
	 * used here must exist in the XML; otherwise findPreference returns null and the call on it
	 * throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference_layout);
		addPreferencesFromResource(R.xml.preference);
		// With readAgain set to false, XML defaults are written only for keys that were never set,
		// so earlier user choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preference, false);
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		SharePrefsDataProvider sharePrefsDataProvider =SharePrefsDataProvider.getInstance();
		salesforceManager = new SalesForceManager(sharePrefsDataProvider);
		// If the enterprise trial has expired, update the managed package license.
		if (sharePrefsDataProvider.hasEntTrialExpired()) {
			salesforceManager.updateManagedPackageLicense(this);
		}

		// Wire up home and reset buttons.
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.reset).setOnClickListener(this);

		// Initialised with the application context before any listener is attached; notifyCaller
		// below sends its broadcasts through Salesforce.getContext().
		Salesforce.init(this.getApplicationContext());

		// Check if our parent has told us to land on a specific screen
		String targetScreenKey = this.getIntent().getStringExtra("targetPreferenceScreen");
		// The extra is put there by restartActivity. Removing it right after reading means later
		// reads of this same intent no longer see it.
		if(targetScreenKey != null){
			// Remove it
			this.getIntent().removeExtra("targetPreferenceScreen");
			// Got a key, so find the Preference screen and click on it
			PreferenceScreen pref = (PreferenceScreen) this.getPreferenceScreen().findPreference(targetScreenKey);

			// Finds the target's position in the root adapter and simulates a tap on it, which
			// opens that nested screen as if the user had chosen it. For example,
			// restartActivity("salesforce_preferences") lands back on the Salesforce page. If the
			// key is missing, pref is null, nothing matches, and the root screen stays.
			int len = preferenceScreen.getRootAdapter().getCount();
			for(int j = 0; j < len; j++){
				if(this.getPreferenceScreen().getRootAdapter().getItem(j).equals(pref)){
					this.getPreferenceScreen().onItemClick(null, null, j, 0);
				}
			}
		}


		// Custom listener for our language preference to open our custom screen instead of the bare pref
		this.getPreferenceScreen().findPreference(LANGUAGE_KEY).setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openScreen(LanguageManagerActivity.class, null);
				// Returning true marks the click as handled, so the row's own editor does not open
				// and only the language activity is shown.
				return true;
			}
		});

		// Custom listener for 'salesforce_preferences' to warn about an unsupported export type
		this.getPreferenceScreen().findPreference("salesforce_preferences").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showInvalidTypeMsg();
				// Returning false lets the nested Salesforce screen still open after any warning
				// from showInvalidTypeMsg.
				return false;
			}
		});

		// An intent attached to a row makes a tap launch that activity with no click listener
		// needed; the no-animation flag matches the other sub-screens opened here.
		Intent sugarLaunch = new Intent(this, SugarSettings.class);
		sugarLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.getPreferenceScreen().findPreference("sugar_preferences").setIntent(sugarLaunch);
		// Show the QuickIntro message as the title
		this.findPreference("introMsg").setTitle(PreferenceManager.getDefaultSharedPreferences(this).getString("introMsg", this.getString(R.string.quickintro_default_message)));
		// The title mirrors the stored message. The listener updates it as soon as a new message
		// is saved, and returning true lets the new value be persisted.
		this.findPreference("introMsg").setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				findPreference("introMsg").setTitle((String) newValue);
				return true;
			}
		});

		// Custom listener for QuickIntro message reset, restores the default message
		((CustomDialogPreference)this.getPreferenceScreen().findPreference("resetQuickIntro")).setOnPreferenceConfirmListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes and then writes the default under the same key. The title is set by hand
				// because a direct editor write does not fire the row's change listener.
				SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("introMsg");
				editor.putString("introMsg", getString(R.string.quickintro_default_message));
				editor.commit();
				findPreference("introMsg").setTitle(getString(R.string.quickintro_default_message));
			}
		});

		this.findPreference("myContactInfo").setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openScreen(MyCardActivity.class, null);
				return true;
			}
		});

		// Add transcription credits to the title
		Preference transcribeHelp = getPreferenceScreen().findPreference("transcribeHelp");
		// The title resource is used as a format string with the credit count as its one argument.
		// The count is read only here, so the title does not change while this screen stays open.
		transcribeHelp.setTitle(String.format(transcribeHelp.getTitle().toString(), Integer.toString(ManualTranscriptionManager.getInstance().getCredits())));

		// Custom listener for SalesForce login, opens our login screen
		getPreferenceScreen().findPreference("salesforceLogin").setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The result comes back through onActivityResult with SALESFORCE_LOGIN, which
				// swaps the general login and logout rows.
				Intent loginIntent = new Intent();
				loginIntent.setClass(context, SalesforceLoginActivity.class);
				startActivityForResult(loginIntent, SALESFORCE_LOGIN);
				return true;
			}
		});

		((CustomDialogPreference)this.getPreferenceScreen().findPreference("salesforceLogout")).setOnPreferenceConfirmListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Logout clears web cookies and stored field exclusions before the manager logs
				// out. It then drops the package license flag and moves the login row and the
				// advanced section to their logged-out state.
				clearCookies();
				clearSfExclusions();
				salesforceManager.logout();
				SharePrefsDataProvider sharePrefsDataProvider = SharePrefsDataProvider.getInstance();
				sharePrefsDataProvider.setManagedPackageLicense(false);
				toggleSalesforceLoginLogoutPreference();
				toggleSalesforceAdvancedPreferences();
			}
		});

		// The export type defaults to Lead when nothing is stored; the value is pushed into the
		// list and also shown as its summary.
		Preference exportType = preferenceScreen.findPreference("fenbetec__Export_as__c");
		SharedPreferences prefs = exportType.getSharedPreferences();
		final String defaultValue = prefs.getString("fenbetec__Export_as__c", "Lead");
		final String status = defaultValue;

		exportType.setDefaultValue(defaultValue);
		((ListPreference)exportType).setValue(status);
		exportType.setSummary(status);
		exportType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				String value = (String) newValue;

				SharePrefsDataProvider sharePrefsDataProvider = SharePrefsDataProvider.getInstance();

				// With no refresh token, the change is still accepted (the method returns true),
				// but the login screen opens. With a token, the flag is set and a fields-loaded
				// broadcast for the new type goes to mIntentReceiver; Lead picks the lead action,
				// and any other value picks the contact action.
				if (sharePrefsDataProvider.getRefreshToken() == null) {
					Intent loginIntent = new Intent();
					loginIntent.setClass(context, SalesforceLoginActivity.class);
					startActivityForResult(loginIntent, SALESFORCE_LOGIN);	

				} else {

					setPrefValue("userChangedExportType", true);
					// Example: picking Contact sends the contact-fields action. mIntentReceiver
					// then sees userChangedExportType set and chains into the account-fields
					// action, which clears the flag and relaunches on the Salesforce page.
					notifyCaller(("Lead".equals(value)) ? SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADED_INTENT : SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADED_INTENT);
				}

				preference.setSummary(value);
				return true;
			}
		});

		// Custom listener to reset Salesforce Campaigns data
		((CustomDialogPreference)getPreferenceScreen().findPreference("salesforceResetCampaigns")).setOnPreferenceConfirmListener(new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				SharePrefsDataProvider sharePrefsDataProvider = SharePrefsDataProvider.getInstance();

				// A reset needs a session; without one, the login screen opens and nothing is
				// cleared. With a session, the flag tells mIntentReceiver to reload campaign
				// settings once campaigns load, and the progress row is shown and old campaign
				// rows removed before the manager resets them.
				if(sharePrefsDataProvider.getRefreshToken() == null) {
					Intent loginIntent = new Intent();
					loginIntent.setClass(context, SalesforceLoginActivity.class);
					startActivityForResult(loginIntent, SALESFORCE_LOGIN);					
				} else {
					setPrefValue("UserResetCampaigns", true);
					showSfCamProgress(true);
					clearSalesforceCampaignsOnScreen();
					salesforceManager.resetCampaigns();
				}	
			}
		});

		// Custom listener to filter displayed campaigns by name
		getPreferenceScreen().findPreference("salesforceFilterCampaigns").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Rebuilds the full campaign list first, then removes groups whose title does not
				// contain the filter, ignoring case. For example, the filter "expo" keeps "Spring
				// Expo" and drops "Webinar"; an empty filter keeps every group.
				String filter = (String) newValue;
				refreshSalesforceCampaigns();
				PreferenceScreen salesforceCampaignsPage = (PreferenceScreen)getPreferenceScreen().findPreference("salesforceCampaignsPage");
				if (filter.equals("")) {
					preference.setSummary(R.string.now_showing_all);
				} else {
					preference.setSummary(String.format(getString(R.string.now_showing_filter), filter));
					// Rows to drop are gathered first and removed afterwards, so the index loop
					// does not skip children that shift after a removal.
					ArrayList<Preference> filteredPrefs = new ArrayList<Preference>();
					for (int i = 0; i < salesforceCampaignsPage.getPreferenceCount(); i++) {
						Preference pref = salesforceCampaignsPage.getPreference(i);
						// Only groups tagged with the campaign_group summary are campaign rows;
						// other children of the page, such as the progress row, are never filtered
						// out.
						if (pref.getSummary() != null && pref.getSummary().equals("campaign_group")) {
							if (!pref.getTitle().toString().toLowerCase().contains(filter.toLowerCase())) {
								filteredPrefs.add(pref);
							}
						}
					}
					for (Preference pref : filteredPrefs) {
						salesforceCampaignsPage.removePreference(pref);
					}
				}
				// Returning false leaves the filter text unsaved, so the row keeps no value
				// between visits.
				return false;
			}
		});

		// Custom listener for adding Salesforce users
		getPreferenceScreen().findPreference("salesforceAddUser").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A lookup needs a session and at least three characters; for example, "ab" is
				// refused and "abc" is sent. Results arrive as the users-loaded broadcast, and
				// returning false keeps the query text from being saved.
				if (SharePrefsDataProvider.getInstance().getRefreshToken() == null) {
					new AlertDialog.Builder(context).setMessage(R.string.salesforce_not_logged_in).setPositiveButton(R.string.ok, null).create().show();
				} else {
					String query = (String) newValue;
					if (query.length() < 3) {
						new AlertDialog.Builder(context).setMessage(R.string.search_string_too_short).setPositiveButton(R.string.ok, null).create().show();
					} else {
						salesforceManager.lookupUser(query);
					}
				}
				return false;
			}
		});

		// Custom listener for adding Salesforce queues
		getPreferenceScreen().findPreference("salesforceAddQueue").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same rules as the user lookup above: a session and three or more characters are
				// needed, and the query is never stored.
				if (SharePrefsDataProvider.getInstance().getRefreshToken() == null) {
					new AlertDialog.Builder(context).setMessage(R.string.salesforce_not_logged_in).setPositiveButton(R.string.ok, null).create().show();
				} else {
					String query = (String) newValue;
					if (query.length() < 3) {
						new AlertDialog.Builder(context).setMessage(R.string.search_string_too_short).setPositiveButton(R.string.ok, null).create().show();
					} else {
						salesforceManager.lookupQueue(query);
					}
				}
				return false;
			}
		});

		// Custom listener to delete Salesforce users data
		((CustomDialogPreference)getPreferenceScreen().findPreference("salesforceRemoveLeadOwners")).setOnPreferenceConfirmListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes every stored user row, then rebuilds the group so it shows the empty
				// list at once.
				ScanBizCardApplication.getInstance().getDataStore().deleteSalesforceUsers();
				refreshSalesforceUsers();
			}
		});

		//Custom listener to validate the custom domain url and store the validated value
		final Preference sfCustomDomain = preferenceScreen.findPreference("sf_custom_domain");
		sfCustomDomain.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The entered domain is normalised by UriUtils, shown in the text box, and written
				// to the application's SharedPreferences by hand. The listener returns true only
				// when the normalised value is empty.
				String v = UriUtils.getUrlValid(newValue.toString());
				boolean isEmptyUrl = CommonUtils.isEmpty(v);
				((EditTextPreference) preference).setText(v);

				SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("sf_custom_domain");
				editor.putString("sf_custom_domain", v);
				editor.commit();

				return isEmptyUrl;
			}});

		// These four listeners accept every change unchanged; returning true lets the framework
		// persist the new value as usual.
		final Preference sfAttachImageToExport = preferenceScreen.findPreference("fenbetec__Attach_image_to_export__c");
		sfAttachImageToExport.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;

			}});

		final Preference sfExportAfterScan = preferenceScreen.findPreference("fenbetec__Export_after_scan__c");
		sfExportAfterScan.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {			
				return true;

			}});

		final Preference sfUpdateDuplicates = preferenceScreen.findPreference("fenbetec__Update_duplicates__c");
		sfUpdateDuplicates.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;		
			}});

		final Preference sfSanbox = preferenceScreen.findPreference("sf_sandbox");
		sfSanbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;

			}});


		final Preference sfRefreshSettings = preferenceScreen.findPreference("refreshSfSettings" );
		sfRefreshSettings.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A modal progress dialog with no fixed end; refreshAllSalesForce dismisses it
				// once settings load or fail, or once campaigns fail.
				ProgressDialog loadingDialog = ProgressDialog.show(Preferences.this, "Please wait...",
						"Refreshing settings...", true);
				refreshAllSalesForce(loadingDialog);				
				return true;
			}
		});
		// Builds the rows that depend on login state only after every static listener above is
		// attached.
		initDefaults(false);
		addPref(this.getPreferenceScreen().findPreference( LANGUAGE_KEY ));	
		// Handle the websync preference category
		Preference category_websync = preferenceScreen.findPreference("category_websync");
		category_websync.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the management screen when a sync registration exists, otherwise the
				// registration screen.
				openScreen(ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered() ? WebSyncManagementActivity.class : WebsyncRegisterActivity.class, null);
				return true;
			}			
		});

		// The log viewer is wired only in non-production builds; production builds remove the row
		// from the root entirely.
		if(!CommonUtils.isProdBuild()){
			findPreference("logs").setOnPreferenceClickListener(new OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Preferences.this,HttpLogViewActivity.class);
					Preferences.this.startActivity(intent);
					return true;
				}});
		}else{
			getPreferenceScreen().removePreference(findPreference("logs"));
		}
		// Each broadcast first re-evaluates the advanced section and then dispatches by action.
		// Lead or contact fields loaded rebuild the field lists and then act on any pending flag.
		// Settings loaded from the server show a closing dialog, while settings loaded from local
		// storage, or a settings error, relaunch on the Salesforce page. Field and campaign errors
		// show the optional error text and hide a progress row.
		mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				toggleSalesforceAdvancedPreferences();
				String action = intent.getAction();
				// Read again on every broadcast, because the export type may have changed since
				// the screen opened.
				String exportAs = getPrefValue("fenbetec__Export_as__c", "Lead");
				if (action.equals(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADED_INTENT) || action.equals(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADED_INTENT)) {
					//refresh standard fields, and custom fields when advanced features are available
					refreshSalesforceStandardFields();
					if (SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures()) {
						// When advanced features are on but the export type has no custom fields,
						// the user is told so instead of an empty list being built.
						if (!salesforceManager.hasCustomFields(exportAs)) {
							alertUser(R.string.salesforce_no_custom_fields, -1, false, true, null, null);
						}else{
							refreshSalesforceCustomFields();
						}
					}
					// A pending custom-field reset is handled before a pending type change, and
					// this flag is cleared whichever branch runs.
					if (getPrefValue("UserResetCustomFields", false)) {
						if (exportAs.equalsIgnoreCase("Contact")) {
							setPrefValue("UserResetAccountCustomFields", true);
							salesforceManager.resetSfFieldsForAccounts();
						} else {
							salesforceManager.loadSfCustomFieldSettings();
						}
						setPrefValue("UserResetCustomFields", false);

					} else if (getPrefValue("userChangedExportType", false)) {
						// For Contact, the type-change flag is kept so the account-fields branch
						// below can clear it and relaunch. For Lead, it is cleared and the page
						// relaunches now.
						if(exportAs.equals("Contact")){
							notifyCaller(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT);
						}else{
							setPrefValue("userChangedExportType", false);
							restartActivity("salesforce_preferences");
							finish();						
						}
					}
				} else if (action.equals(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADED_INTENT)) {
					if (SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures()) {
						refreshSalesforceCampaigns();
					}
					// Campaign settings are reloaded only after a reset the user asked for, and
					// the flag is cleared so later campaign loads skip this step.
					if (ScanBizCardApplication.getInstance().getSharedPreferences()
							.getBoolean("UserResetCampaigns", false)) {
						salesforceManager.loadSfCampaignsSettings();
						setPrefValue("UserResetCampaigns", false);
					}
				} else if (action.equals(SalesForceManager.SALESFORCE_USERS_LOADED_INTENT)) {
					// numFound comes from the lookup. Zero means no match, so the user list is
					// left as it is.
					if(intent.getExtras().getInt("numFound") != 0){
						if (SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures()) {
							refreshSalesforceUsers();
						}
					}					
				} else if (action.equals(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT)) {
					// A missing showDialog extra counts as true. Either message is shown with no
					// way to cancel, and OK closes this activity.
					boolean isDiaLogNeedToShow = intent.getBooleanExtra("showDialog", true);
					if (isDiaLogNeedToShow) {
						if (!SharePrefsDataProvider.getInstance().isLoginWithNonEnterpriseUser()) {
							alertUser(R.string.msg_sf_settings_loaded, -1, false, true, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Preferences.this.finish();
								}

							});
						} else {
							alertUser(R.string.msg_sf_settings_loaded_non_enterprise_user, -1, false, true, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Preferences.this.finish();
								}
							});
						}
					}
				} else if (action.equals(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_LOCAL_INTENT)) {
					// Relaunching on the Salesforce page rebuilds every row from the newly loaded
					// values; this instance then finishes.
					restartActivity("salesforce_preferences");
					finish();
				} else if (action.equals(SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT)) {
					// The error text goes to a toast, which stays on screen after the finish that
					// follows.
					String errmsg = intent.getStringExtra("error_des");
					promptUser(errmsg);
					restartActivity("salesforce_preferences");
					finish();

				} else if (action.equals(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT)) {
					String errmsg = intent.getStringExtra("error_des");
					// The error text is optional. The campaigns progress row is hidden either way.
					if (errmsg != null) {
						promptUser(errmsg);
					}
					showSfCamProgress(false);

				} else if (action.equals(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT)) {
					if(SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures()){
						// Account field screens are enabled only when exporting as Contact; any
						// other type passes 4, which disables them.
						showAccountFieldPreference((exportAs.equalsIgnoreCase("Contact")) ? 0 : 4);	
					}
					// A field reset for Contact ends here by loading custom field settings.
					// Otherwise, a pending type change is cleared and the page relaunches.
					if(getPrefValue("UserResetAccountCustomFields", false)){
						salesforceManager.loadSfCustomFieldSettings();
						setPrefValue("UserResetAccountCustomFields", false);
					}else if(getPrefValue("userChangedExportType", false)) {	
						setPrefValue("userChangedExportType", false);
						restartActivity("salesforce_preferences");
						finish();
					}
				} else if (action.equals(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT)) {
					// Even when account fields fail to load, custom field settings are still
					// loaded.
					salesforceManager.loadSfCustomFieldSettings();

				} else if (action.equals(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT)) {
					String errmsg = intent.getStringExtra("error_des");
					if (errmsg != null) {
						promptUser(errmsg);
					}
					showMainSfPrefProgress(false);

				} else if (action.equals(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT)) {
					String errmsg = intent.getStringExtra("error_des");
					if (errmsg != null) {
						promptUser(errmsg);
					}
					showMainSfPrefProgress(false);

				}
			}
		};

		// Only these twelve actions reach the receiver. RECEIVER_NOT_EXPORTED keeps out broadcasts
		// from other apps, and notifyCaller sets this package on its intents so they still arrive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADED_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADED_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADED_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_USERS_LOADED_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_LOCAL_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT);
		intentFilter.addAction(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT);
		registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

		// Both progress rows start hidden; showSfCamProgress(true) is called when a campaign reset
		// starts.
		showMainSfPrefProgress(false);
		showSfCamProgress(false);	

		//Display logged in users email when in advanced or when logged in
		displayLoggedInUserEmail();


	}

	/**
	 * The refresh receiver is unregistered only if it is still pending, because it unregisters
	 * itself when a refresh ends.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(mIntentReceiver);
		unregisterRefreshReceiver(mRefreshReceiver);
		super.onDestroy();
	}

	/**
	 * Acts only on the receiver currently held in mRefreshReceiver and then clears the field, so a
	 * second call for the same receiver, or a call with null, does nothing and a receiver is never
	 * unregistered twice.
	 */
	private void unregisterRefreshReceiver(BroadcastReceiver receiver) {
		if (receiver != null && receiver == mRefreshReceiver) {
			unregisterReceiver(receiver);
			mRefreshReceiver = null;
		}
	}

	/**
	 * Turns a stored language key into its display name through LanguageManager.
	 */
	@Override
	protected String filter(String key) {
		return LanguageManager.getInstance().getPrettyName(key);
	}

	/**
	 * Builds the Salesforce parts in a fixed order: the type map first, because the field builders
	 * look types up in it, then the login row, the advanced section and the standard fields.
	 * Custom fields, campaigns, users, locked settings, account screens and their click listeners
	 * are built only when the user is logged in with advanced features.
	 */
	private void initDefaults(boolean isAdvancedScreenLoaded) {

		// Must run before refreshSalesforceStandardFields and refreshSalesforceCustomFields, both
		// of which call getTypeIndex.
		initTypeIndexMap();
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		String exportAs = preferenceScreen.getSharedPreferences()
				.getString("fenbetec__Export_as__c", "Lead");

		toggleSalesforceLoginLogoutPreference();
		toggleSalesforceAdvancedPreferences();
		refreshSalesforceStandardFields();
		if (SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures() &&SharePrefsDataProvider.getInstance().isSalesforceLoggedIn()){

			Preference sfFieldBusinessAccountScreen = findPreference("sfFieldBusinessAccountScreen");
			sfFieldBusinessAccountScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Preferences.this, SettingActivityBusinessAccount.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					return true;
				}
			});

			Preference sfFieldPersonAccountScreen = findPreference("sfFieldPersonAccountScreen");
			sfFieldPersonAccountScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Preferences.this, SettingActivityPersonAccount.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					return true;
				}
			});

			refreshSalesforceCustomFields();

			refreshSalesforceCampaigns();
			refreshSalesforceUsers();

			refreshSfSettingsUI();

			// The account screens are enabled only for Contact exports, matched without regard to
			// case.
			if (exportAs.equalsIgnoreCase("Contact")) {
				showAccountFieldPreference(0);			
			} else {
				showAccountFieldPreference(4);
			}
		}
	}

	/**
	 * Resets four text settings to their defaults and keeps the chosen language; every other key
	 * is left as it is. It then relaunches with no target, so the root screen shows the new
	 * values.
	 */
	private void resetUserSettings() {

		// Capture language settings to restore
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read before editing so the language, "eng" when unset, is written back unchanged.
		String lang = preferences.getString("defaultLanguage", "eng");

		SharedPreferences.Editor editor = preferences.edit();

		// Set defaults for user pref settings
		editor.putString("defaultLanguage", lang);
		editor.putString("linkedInInvitationText", getString(R.string.linkedin_default_message));
		editor.putString("introMsg", getString(R.string.quickintro_default_message));
		editor.putString("my_contact_info", "");

		editor.commit();

		restartActivity(null);
	}

	/**
	 * Rows added by refreshSalesforceCustomFields carry the custom_field_group summary as a tag.
	 * Only those are removed, leaving the page's static children. The rows stay in the data store.
	 */
	private void clearSalesforceCustomFieldsOnScreen() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// clear previous screen onscreen fields, we are not prune them from db.
		// just clear them from the screen.
		PreferenceGroup salesforceCustomFieldsPage = (PreferenceGroup) preferenceScreen
				.findPreference("sfCustomFieldScreen");

		if (salesforceCustomFieldsPage != null) {
			for (int i = 0; i < salesforceCustomFieldsPage.getPreferenceCount(); i++) {
				Preference pref = salesforceCustomFieldsPage.getPreference(i);
				if (pref.getSummary() != null
						&& pref.getSummary().equals("custom_field_group")) {
					salesforceCustomFieldsPage.removePreference(pref);
					// Stepping back one index after a removal keeps the next child, which moves
					// into slot i, from being skipped.
					i--;
				}
			}
		}
	}

	/**
	 * Same tag-based removal as for custom fields, applied to the given standard field group; a
	 * null group is allowed and does nothing.
	 */
	private void clearSfStandardFieldsOnScreen(
			PreferenceGroup salesforceStandardFieldsPage) {
		if (salesforceStandardFieldsPage != null) {
			for (int i = 0; i < salesforceStandardFieldsPage
					.getPreferenceCount(); i++) {
				Preference pref = salesforceStandardFieldsPage.getPreference(i);
				if (pref.getSummary() != null
						&& pref.getSummary().equals("standard_field_group")) {
					salesforceStandardFieldsPage.removePreference(pref);
					i--;
				}
			}
		}

	}


	/**
	 * Deletes each key that starts with either exported-field prefix from the application's
	 * SharedPreferences. This drops the stored per-field on/off state on logout and before a full
	 * refresh.
	 */
	private void clearSfExclusions() {

		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		Map<String, ?> allPrefs = prefs.getAll();
		Set<String> keys = allPrefs.keySet();
		String KEY_SF_EXPORTED_CF = getString(R.string.key_sf_exported_custom_field);
		String KEY_SF_ACC_EXPORTED_FIELD = getString(R.string.key_sf_acc_exported_field);
		for (String key : keys) {
			int len = key.length();
			// Keys shorter than eighteen characters are skipped before the prefix test is applied.
			if (!(len < 18)) {
				if (key.startsWith(KEY_SF_EXPORTED_CF) || key.startsWith(KEY_SF_ACC_EXPORTED_FIELD)) {
					// Each removal is committed on its own, as soon as its key matches.
					editor.remove(key).commit();
				}

			}
		}
	}

	/**
	 * Rebuilds the custom field editors for the current export type. Rows come from
	 * getCustomFields2 with flag 1, narrowed to the default record type when one is stored. Each
	 * field gets a group holding an exported box, a prompt box, a default editor chosen by type
	 * and, for picklists, a sub-screen for the visible values. Each change is written straight to
	 * the field object through commit, commitEnabled or commitPrompt.
	 */
	private void refreshSalesforceCustomFields() {

		clearSalesforceCustomFieldsOnScreen();

		SharePrefsDataProvider sessionProvider = SharePrefsDataProvider.getInstance();
		if (sessionProvider.isSalesforceLoggedIn()) {
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			PreferenceGroup category = (PreferenceGroup) preferenceScreen
					.findPreference("sfCustomFieldScreen");
			SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();

			String KEY_SF_EXPORTED_CF = ScanBizCardApplication.getInstance()
					.getApplicationContext()
					.getString(R.string.key_sf_exported_custom_field);
			// The group title reads as the export type followed by the custom label, for example
			// "Lead" and then that label.
			String exportAs = prefs.getString("fenbetec__Export_as__c", "Lead");
			category.setTitle(exportAs + " "
					+ getString(R.string.pref_sf_custom));
			String rtId = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportAs); // get id for record type name
			ArrayList<BizCardDataStore.SalesforceField> customFields;
			// A stored default record type narrows the fields to that type; otherwise every custom
			// field of the export type is listed.
			if (!CommonUtils.isEmpty(rtId)) {
				customFields = salesforceManager.getCustomFields2(exportAs, rtId, 1); // 1- cf											
			} else {
				customFields = salesforceManager.getCustomFields2(exportAs, 1); // 1- cf													
			}
			// One builder is reused for every title, and it is cleared at the top of each pass.
			final StringBuilder builder = new StringBuilder();
			final Context context = this;

			for (final BizCardDataStore.SalesforceField cf : customFields) {//go through fields

				builder.setLength(0);//this clears the string builder
				String key = KEY_SF_EXPORTED_CF + cf.apiName;
				// enabled has three states: below zero means never chosen, so the field's required
				// flag decides; above zero means on; zero means off. For example, a required field
				// that was never chosen starts checked.
				boolean prevIsExported = false;
				// Check if it is recorded in prefs
				if (cf.enabled<0) {
					prevIsExported = cf.required; // default values from db defs
				} else if (cf.enabled>0){
					prevIsExported = true;
				}
				// Each field gets its own group keyed by API name; the summary tag marks it for
				// clearSalesforceCustomFieldsOnScreen.
				PreferenceCategory dynCategory = new PreferenceCategory(context);
				// A null type becomes empty, which getTypeIndex maps to -1, the text editor case.
				if(cf.type==null){
					cf.type = "";
				}
				dynCategory.setKey("category_" + cf.apiName);
				dynCategory.setSummary("custom_field_group");
				category.addPreference(dynCategory);

				CheckBoxPreference prompt = new CheckBoxPreference(context);

				final CheckBoxPreference exported= new CheckBoxPreference(context);

				exported.setKey(key);
				exported.setTitle(R.string.prefs_sf_enabled);

				// store the runtime value under the field key
				PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(key, prevIsExported).commit();

				exported.setChecked(prevIsExported);
				exported.setDefaultValue(prevIsExported);
				dynCategory.addPreference(exported);

				exported.setOnPreferenceChangeListener(

						new OnPreferenceChangeListener() {

							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue) {

								//update the enabled value
								cf.enabled = ((Boolean) newValue).booleanValue() ? 1 : 0;


								// Turning off a required field is refused when it has neither a
								// default nor a mapping; returning false keeps the box checked,
								// and nothing is committed.
								if(cf.enabled==0 && cf.required){
									if(CommonUtils.isEmpty(cf.defaultValue) && CommonUtils.isEmpty(cf.mappingApiName))
									{
										alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning, false, true, null, null);
										return false;
									}
								}

								cf.commitEnabled();//put it in the db

								// Child 0 is this exported box, so the loops start at 1 and switch
								// only the rows below it, including the picklist sub-screen when
								// there is one.
								int count = dynCategory.getPreferenceCount();

								if(cf.enabled==0){
									for (int i = 1; i < count; i++) {//note start at 1
										Preference pref = dynCategory.getPreference(i);
										if (pref != null) {
											pref.setEnabled(false);
										}
									}
								}
								else{
									// enable all
									for (int i = 1; i < count; i++) {
										Preference pref = dynCategory.getPreference(i);
										if (pref != null) {
											pref.setEnabled(true);
										}
									}
									// check prompt
									if(CommonUtils.isEmpty(cf.defaultValue) && CommonUtils.isEmpty(cf.mappingApiName))
									{
										// Re-enabling a field that has no default and no mapping
										// forces prompting on, so an export still gets a value
										// from the user.
										prompt.setChecked(true);
										cf.prompt=true;
										cf.commitPrompt();
									}
								}

								return true;																							
							}	});
				//prompt
				prompt.setTitle(R.string.prefs_sf_prompt);
				// The prompt box shows checked only for fields the app does not set itself.
				prompt.setChecked(!cf.setBySBC && cf.prompt);
				prompt.setOnPreferenceChangeListener(

						new OnPreferenceChangeListener() {

							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue) {

								// a prompt is needed when there is neither a default nor a mapping
								if(CommonUtils.isEmpty(cf.defaultValue) && CommonUtils.isEmpty(cf.mappingApiName)
										&& newValue.equals(false))
								{
									// Unchecking is refused while there is no default and no
									// mapping, so at least one source of a value remains.
									alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning, false, true, null, null);
									return false;
								}
								cf.prompt = (Boolean) newValue;
								cf.commitPrompt();
								return true;																							
							}	});

				// For fields the app sets, the prompt box is never editable; for other fields it
				// follows the exported box.
				if(cf.setBySBC){
					prompt.setEnabled(false);
				}else{
					prompt.setEnabled(exported.isChecked());
				}

				dynCategory.addPreference(prompt);

				String typeTitle = "";
				ListPreference defValuePref;

				
				
				// Unknown types map to -1, the text editor with a mapping selector. For example,
				// "boolean" gives 3, a checkbox, and "string" gives -1.
				final int idxForType = getTypeIndex(cf.type);				
				
				// Determine which type of pref we need
			
				switch (idxForType) {
				case 1:// picklist

					typeTitle = getString(R.string.picklist);
					defValuePref = new ListPreference(context);

					defValuePref.setTitle("Set default");

					if (CommonUtils.isEmpty(cf.defaultValue)) {
						defValuePref.setSummary("Currently: (none)");
					} else{
						defValuePref.setSummary("Currently: (" + cf.defaultValue+ ")");
						defValuePref.setDefaultValue(cf.defaultValue);
					}
		
					// Entries and entry values are the same strings, so the chosen label itself is
					// stored as the default.
					String[] picklistEntries = new String[cf.picklistValues.size()];
					for(int i=0;i<cf.picklistValues.size();i++){
						picklistEntries[i]=cf.picklistValues.get(i).value;
					}
					
					defValuePref.setEntries(picklistEntries);
					defValuePref.setEntryValues(picklistEntries);

					defValuePref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							// cf.commit stores the new default, and the summary and the row's
							// default then follow it.
							cf.defaultValue = (String) newValue;
							cf.commit();
							defValuePref
							.setSummary("Currently: ("
									+ ((String) newValue)
									+ ")");
							defValuePref
							.setDefaultValue((String) newValue);
							return true;
						}
					});
					defValuePref.setEnabled(exported
							.isChecked());
					dynCategory.addPreference(defValuePref);

					break;
				case 2:// multipicklist

					typeTitle = getString(R.string.multipicklist);
					// The selection arrives as one string and is stored as it is; an empty
					// selection shows "(none)".
					MultiSelectListPreference multiPref = new MultiSelectListPreference(
							context);

					multiPref.setTitle("Set default");
					
					if (CommonUtils.isEmpty(cf.defaultValue)) {
						multiPref.setSummary("Currently: (none)");
					} else {
						multiPref.setSummary("Currently: ("
								+ cf.defaultValue + ")");
						multiPref.setDefaultValue(cf.defaultValue);
					}

					String[] multiPicklistEntries = new String[cf.picklistValues.size()];
					for(int i=0;i<cf.picklistValues.size();i++){
						multiPicklistEntries[i]=cf.picklistValues.get(i).value;
					}
					multiPref.setEntryValues(multiPicklistEntries);
					multiPref.setEntries(multiPicklistEntries);

					multiPref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {
							String value = (String) newValue;
							//update local obj and commit
							cf.defaultValue =value;
							cf.commit();

							if (CommonUtils.isEmpty(cf.defaultValue)) {
								multiPref.setSummary("Currently: (none)");
							} else {
								multiPref.setSummary("Currently: ("
										+ cf.defaultValue + ")");
							}
							multiPref.setDefaultValue(cf.defaultValue);

							return true;
						}
					});
					multiPref.setEnabled(exported.isChecked());
					dynCategory.addPreference(multiPref);

					break;
				case 3:// checkbox
					typeTitle = getString(R.string.checkbox);
					// An empty default reads as false. Otherwise the stored text is parsed, so any
					// value other than "true", in any case, counts as false.
					CheckBoxPreference checkPref = new CheckBoxPreference(
							context);

					checkPref.setTitle("Set default");

					if (CommonUtils.isEmpty(cf.defaultValue)) {
						checkPref.setSummary("Currently: (false)");
						checkPref.setDefaultValue(false);
					} else {
						checkPref.setSummary("Currently: ("
								+ cf.defaultValue+ ")");
						checkPref.setDefaultValue(Boolean
								.valueOf(cf.defaultValue));
					}

					checkPref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							cf.defaultValue = String.valueOf(newValue);
							cf.commit();
							checkPref
							.setSummary("Currently: ("
									+ cf.defaultValue
									+ ")");
							checkPref
							.setDefaultValue(Boolean
									.valueOf(cf.defaultValue));
							return true;
						}
					});
					checkPref.setEnabled(exported.isChecked());
					dynCategory.addPreference(checkPref);

					break;

				case 4:// date
					typeTitle = getString(R.string.date);
					// The value is saved exactly as picked. The picker's own default gets dots in
					// place of every dash, while the summary keeps the stored form.
					DatePreference dPref = new DatePreference(
							context, null);
					dPref.setTitle("Set default");

					if (CommonUtils.isEmpty(cf.defaultValue)) {
						dPref.setSummary("Currently: (none)");
					} else {
						dPref.setSummary("Currently: ("
								+ cf.defaultValue + ")");
						dPref.setDefaultValue(cf.defaultValue);
					}
					dPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {
							cf.defaultValue = String.valueOf(newValue);
							cf.commit();
							
							dPref.setSummary("Currently: ("
									+ cf.defaultValue + ")");
							dPref.setDefaultValue(cf.defaultValue.replace("-", "."));

							return true;
						}
					});
					dPref.setEnabled(exported.isChecked());
					dynCategory.addPreference(dPref);
					break;
				case 5:// datetime
					typeTitle = getString(R.string.datetime);
					DateTimePreference dtPref = new DateTimePreference(
							context, null);
					dtPref.setTitle("Set default");

					if (CommonUtils.isEmpty(cf.defaultValue)) {
						dtPref.setSummary("Currently: (none)");
					} else {
						// ISO date-time value
						boolean notDate = cf.defaultValue.indexOf("T") > 0;
						// A value with a T after its first character is treated as an ISO
						// date-time, parsed and reformatted for display. If parsing returns 0,
						// neither the summary nor the default is set. A plain value is shown as
						// stored.
						if (notDate) {
							long date = CommonUtils.parseDateString(cf.defaultValue);
							if (date != 0) {

								// Built without a time zone or locale, so the shown time uses the
								// device defaults.
								SimpleDateFormat fmt = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								String sdate = fmt.format(new Date(date));
								dtPref.setSummary("Currently: (" + sdate
										+ ")");
								dtPref.setDefaultValue(sdate);
							}
						} else {
							dtPref.setSummary("Currently: ("
									+ cf.defaultValue + ")");
							dtPref.setDefaultValue(cf.defaultValue);

						}

					}
					dtPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {
							cf.defaultValue= String.valueOf(newValue);
							cf.commit();

							dtPref.setSummary("Currently: ("
									+ cf.defaultValue + ")");
							dtPref.setDefaultValue(cf.defaultValue.replace("-", "."));

							return true;
						}
					});
					dtPref.setEnabled(exported.isChecked());
					dynCategory.addPreference(dtPref);
					break;
				// Any type not listed above uses a text box plus a selector that maps the value
				// from a scanned field.
				case -1:// any other type is edited as text
					typeTitle = getString(R.string.text); // default
					EditTextPreference defValuePref2 = new EditTextPreference(
							context);

					defValuePref2.setTitle("Set default");

					if (CommonUtils.isEmpty(cf.defaultValue)) {
						defValuePref2.setSummary("Currently: (none)");
					} else {
						defValuePref2.setSummary("Currently: ("
								+ cf.defaultValue + ")");
					}
					defValuePref2.setText(cf.defaultValue);

					defValuePref2
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {


							// Both branches store an empty value as null. The first branch also
							// warns and turns prompting on, because the field would otherwise have
							// no source for a value.
							if (CommonUtils.isEmpty(newValue.toString()) && !cf.prompt) //new value empty and prompt is false
							{// can't be empty if they want to export
								alertUser(R.string.salesforce_field_required_with_no_default,
										R.string.alert_title_warning, false, true, null, null);
								prompt.setChecked(true);
								cf.prompt = true;
								cf.defaultValue =  (String) newValue;
								if(CommonUtils.isEmpty(cf.defaultValue)){
									cf.defaultValue=null;
								}
								cf.commit();

							} else {
								cf.defaultValue = (String) newValue;
								if(CommonUtils.isEmpty(cf.defaultValue)){
									cf.defaultValue=null;
								}
								cf.commit();
							}
							// Summary and text are set again from the stored value, so an empty
							// entry shows "(none)".
							if (cf.defaultValue==null) {
								defValuePref2
								.setSummary("Currently: (none)");
							} else {
								defValuePref2
								.setSummary("Currently: ("
										+ cf.defaultValue + ")");
							}
							defValuePref2
							.setText(cf.defaultValue);

							return true;
						}
					});
					defValuePref2.setEnabled(exported
							.isChecked());
					dynCategory.addPreference(defValuePref2);

					// Now the mapping selector
					final ListPreference mappingValuePref = new ListPreference(
							context);
					mappingValuePref.setTitle("Map from standard field");

					if(CommonUtils.isEmpty(cf.mappingApiName))
					{
						mappingValuePref.setSummary("Currently: (none)");
					}
					else
					{
						mappingValuePref.setSummary("Currently: ("	+ cf.mappingApiName + ")");
						mappingValuePref.setValue(cf.mappingApiName);
					}

					ArrayList<String> entries = new ArrayList<String>();
					ArrayList<String> ids = new ArrayList<String>();
					// Mapping choices come from the data store when it has any, with the label
					// shown and the value stored. Otherwise a built-in list is used: first name,
					// last name and each visible scan type, with label and value the same.
					ArrayList<ContentValues> mappings =  ScanBizCardApplication.getInstance().getDataStore().getMappingFields();
					if (!mappings.isEmpty()) {
						for (ContentValues cv : mappings) {
							entries.add(cv.getAsString("label"));
							ids.add(cv.getAsString("value"));
						}
					}else{

						entries.add(getString(R.string.firstname));
						entries.add(getString(R.string.lastname));

						ids.add(getString(R.string.firstname));
						ids.add(getString(R.string.lastname));

						// Build up mapping list
						for (ScanItem.Type type : ScanItem.Type.visibleValues()) {
							  // The combined name types and the unknown type are left out; first
							  // and last name already have their own entries above.
							  if(!type.equals(ScanItem.Type.OCRElementTypeFirstNameLastName) && !type.equals(ScanItem.Type.OCRElementTypeLastNameFirstName) && !type.equals(ScanItem.Type.OCRElementTypeUnknown)){
							    Integer stringId = type.getStringId();
							    String text;
							    // A type with no string resource falls back to its enum name.
							    if (stringId == null)
							    	text = type.toString();
							    else {
							    	text = getResources().getString(stringId);						  
							    }

							    entries.add(text);
							    ids.add(text);
							}
						}

					}
					mappingValuePref.setEntries(entries
							.toArray(new String[0]));
					mappingValuePref
					.setEntryValues(ids
							.toArray(new String[0]));

					mappingValuePref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							// Stores the chosen entry value, which for data-store mappings is the
							// value column and not the label shown.
							cf.mappingApiName=String.valueOf(newValue);
							cf.commit();

							mappingValuePref
							.setSummary("Currently: ("
									+ newValue + ")");
							return true;
						}
					});
					mappingValuePref.setEnabled(exported
							.isChecked());
					dynCategory.addPreference(mappingValuePref);

					break;

				}

				// The title is the label, then the optional required and person-account markers,
				// then the type on a new line; for example "Region (Required) " followed by
				// "Picklist" on the next line.
				builder.append(cf.label);
				if (cf.required)
					builder.append(" (").append(getString(R.string.required)).append(
							") ");
				if (cf.isPersonType)
					builder.append(" (").append(getString(R.string.personAcc))
					.append(")");
				builder.append("\n");
				builder.append(typeTitle);

				dynCategory.setTitle(builder.toString());

				// Only fields with picklist values get this sub-screen. It starts enabled with the
				// exported box, and the exported box's toggle loops also reach it because it sits
				// after child 0.
				if(cf.picklistValues.size()>0){

						PreferenceScreen noNameScreen = getPreferenceManager()
								.createPreferenceScreen(context);

						noNameScreen.setTitle(R.string.configure_picklist);

						noNameScreen.setEnabled(exported.isChecked());

						dynCategory.addPreference(noNameScreen);

						Preference selectAllPref = new Preference(context);
						selectAllPref.setTitle(R.string.select_all);
						noNameScreen.addPreference(selectAllPref);

						Preference selectNonePref = new Preference(context);
						selectNonePref.setTitle(R.string.select_none);
						noNameScreen.addPreference(selectNonePref);

						PreferenceCategory noNameCategory = new PreferenceCategory(
								context);
						noNameCategory
								.setTitle(R.string.show_the_following_picklist_items);
						noNameScreen.addPreference(noNameCategory);

						// One checkbox per picklist value, reflecting its current selection
						for (final BizCardDataStore.SalesforceFieldValue value : cf.picklistValues) {
							// Clicks fire after the box has toggled, so isChecked already holds
							// the new state when it is copied into the value and committed.
							CheckBoxPreference pref = new CheckBoxPreference(
									context);
							pref.setTitle(value.value);
							pref.setChecked(value.enabled);
							noNameCategory.addPreference(pref);
							pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(
										Preference preference) {
									CheckBoxPreference cbp = (CheckBoxPreference) preference;									
									
									value.enabled = cbp.isChecked();
									value.commit();
									return true;
								}
							});
						}

						// Checks every box and marks and commits each value as enabled; returning
						// false lets normal click handling go on.
						selectAllPref
								.setOnPreferenceClickListener(new OnPreferenceClickListener() {
									@Override
									public boolean onPreferenceClick(
											Preference preference) {
										for (int i = 0; i < noNameCategory
												.getPreferenceCount(); i++) {
											((CheckBoxPreference) noNameCategory
													.getPreference(i))
													.setChecked(true);
										}										
										for (BizCardDataStore.SalesforceFieldValue val :  cf.picklistValues) {//enable all picklist
											val.enabled=true;
											val.commit();
										}
										return false;
									}
								});
						// Unchecks every box and clears each value's flag in memory, then stores
						// through the field's commit.
						selectNonePref
								.setOnPreferenceClickListener(new OnPreferenceClickListener() {
									@Override
									public boolean onPreferenceClick(
											Preference preference) {
										for (int i = 0; i < noNameCategory
												.getPreferenceCount(); i++) {
											((CheckBoxPreference) noNameCategory
													.getPreference(i))
													.setChecked(false);
										}										
										for (BizCardDataStore.SalesforceFieldValue val :  cf.picklistValues) {
											val.enabled=false;
										}
										cf.commit();									
										return false;
									}
								});
					}
				}
			}
	}
	/**
	 * Same structure as the custom field builder, but for standard fields (flag 0), placed in one
	 * of two groups depending on advanced features. Fields the app sets start exported, show a
	 * fixed note instead of their type, and can be turned off after a warning. The picklist,
	 * multipicklist, checkbox and date editors store through commitDefault.
	 */
	private void refreshSalesforceStandardFields() {
		final SharePrefsDataProvider sp = SharePrefsDataProvider.getInstance();
		if (sp.isSalesforceLoggedIn()) {		

			PreferenceGroup category;
			// With advanced features the list goes into the advanced group, otherwise into the
			// basic one; the other group is left as it was.
			if (sp.getCanUseAdvancedFeatures()) {
				category = (PreferenceGroup) getPreferenceScreen().findPreference("sfAdvSecOnStandardFieldScreen");
			} else {
				category = (PreferenceGroup) getPreferenceScreen().findPreference("sfAdvSecOffStandardFieldScreen");
			}
			clearSfStandardFieldsOnScreen(category);
			// Standard fields use the same key prefix as custom fields, so clearSfExclusions
			// removes their stored state too.
			String keyPrefix = ScanBizCardApplication.getInstance()
					.getApplicationContext()
					.getString(R.string.key_sf_exported_custom_field);

			String exportAs = ScanBizCardApplication.getInstance().getSharedPreferences()
					.getString("fenbetec__Export_as__c", "Lead");
			category.setTitle(exportAs + " " + getString(R.string.prefs_sf_exclusions_standard));


			String rtId = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportAs); // get id for record type name

			ArrayList<BizCardDataStore.SalesforceField> standardFields;

			if (!CommonUtils.isEmpty(rtId)) {
				standardFields = salesforceManager.getCustomFields2(exportAs, rtId, 0); // 0- sf											
			} else {
				standardFields = salesforceManager.getCustomFields2(exportAs, 0); // 0- sf													
			}
			final StringBuilder builder = new StringBuilder();
			final Context context = this;
			for (final BizCardDataStore.SalesforceField sf : standardFields) {
				builder.setLength(0);
				final String key = keyPrefix + sf.apiName;
				// enabled below zero means never chosen, and then the field counts as exported
				// when the app sets it or it is required; above zero means on, zero means off. For
				// example, an optional field that was never chosen starts unchecked.
				boolean prevIsExported = false;
				// Check if it is recorded in prefs
								
                   prevIsExported = (sf.enabled<0) ? ((sf.setBySBC || sf.required) ? true : false) : ((sf.enabled>0) ? true: false); // default values from db defs
                			                   
				PreferenceCategory dynCategory = new PreferenceCategory(
						context);

				if(sf.type==null){
					sf.type = "";
				}
				dynCategory.setKey("category_" + sf.apiName);
				dynCategory.setSummary("standard_field_group");
				category.addPreference(dynCategory);

				final CheckBoxPreference prompt = new CheckBoxPreference(context);
				final CheckBoxPreference exported = new CheckBoxPreference(context);
				exported.setKey(key);
				exported.setTitle(R.string.prefs_sf_enabled);

				// store the runtime value under the field key
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, prevIsExported).commit();

				exported.setChecked(prevIsExported);
				exported.setDefaultValue(prevIsExported);
				dynCategory.addPreference(exported);


				exported.setOnPreferenceChangeListener(

						new OnPreferenceChangeListener() {

							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue) {


								sf.enabled=((Boolean)newValue).booleanValue() ? 1 : 0;

								
								//if a field set by the app was deselected
		
								if(sf.enabled==0 && sf.setBySBC){
									//warning msg
									alertUser(R.string.salesforce_field_setBySBC_waring, R.string.alert_title_warning, false, true, null,  null);
									// Fields the app sets may be turned off once the warning is
									// shown. The change is committed and the rows below are
									// disabled, without the required-field check that follows.
									sf.commitEnabled();

									int count2 = dynCategory.getPreferenceCount();
									for (int i = 1; i < count2; i++) {//note start at 1
										Preference pref = dynCategory.getPreference(i);
										if (pref != null) {
											pref.setEnabled(false);
										}
									}
									return true;
								}
								if(sf.enabled==0 && sf.required){
									if(CommonUtils.isEmpty(sf.defaultValue) && CommonUtils.isEmpty(sf.mappingApiName))
									{
										alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning, false, true, null, null);
										return false;
									}
								}

								//update the enabled value
								sf.commitEnabled();
								//enable or disable other fields
								int count = dynCategory.getPreferenceCount();
								boolean enabled ;
								if(sf.enabled==0){
									enabled = false;
									for (int i = 1; i < count; i++) {//note start at 1
										Preference pref = dynCategory.getPreference(i);
										if (pref != null) {
											pref.setEnabled(enabled);
										}
									}
								}else{// enable
									enabled = true;

									// Rows have no keys, so the prompt row is found by its title;
									// it stays disabled for fields the app sets.
									String promptString = getString(R.string.prefs_sf_prompt);
									for (int i = 1; i < count; i++) {
										Preference pref = dynCategory.getPreference(i);
										if (pref != null) {																						
											if(pref.getTitle().toString().equals(promptString)){
												pref.setEnabled(!sf.setBySBC); 																										
											}else{
												pref.setEnabled(true);																							
											}
										}

									}

									// Prompting is forced on only for fields the user sets that
									// have neither a default nor a mapping.
									if(!sf.setBySBC && CommonUtils.isEmpty(sf.defaultValue) && CommonUtils.isEmpty(sf.mappingApiName))
									{
										prompt.setChecked(true);
										sf.prompt=true;
										sf.commitPrompt();
									}
								}

								return true;																							

							}	});

				// prompt 

				prompt.setTitle(R.string.prefs_sf_prompt);
				prompt.setChecked(!sf.setBySBC && sf.prompt);
				prompt.setOnPreferenceChangeListener(

						new OnPreferenceChangeListener() {

							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue) {

								// a prompt is needed when there is neither a default nor a mapping
								if(CommonUtils.isEmpty(sf.defaultValue) && CommonUtils.isEmpty(sf.mappingApiName)
										&& newValue.equals(false))
								{
									alertUser(R.string.salesforce_field_required_with_no_default,
											R.string.alert_title_warning, false, true, null, null);
									return false;
								}
								sf.prompt = (Boolean) newValue;									
								sf.commitPrompt();								
								return true;																							
							}	});


				if(sf.setBySBC){
					prompt.setEnabled(false);
				}else{
					prompt.setEnabled(exported.isChecked());
				}


				dynCategory.addPreference(prompt);

				String typeTitle = "";
				ListPreference defValuePref;

				
				final int idxForType = getTypeIndex(sf.type);		
								
				// Determine which type of pref we need
			
				switch (idxForType) {
				case 1:// picklist

					typeTitle = getString(R.string.picklist);
					defValuePref = new ListPreference(context);

					defValuePref.setTitle("Set default");


					if (CommonUtils.isEmpty(sf.defaultValue)) {
						defValuePref.setSummary("Currently: (none)");
					} else {
						defValuePref.setSummary("Currently: ("
								+ sf.defaultValue + ")");
						defValuePref.setDefaultValue(sf.defaultValue);
					}

					
					String[] picklistEntries = new String[sf.picklistValues.size()];
					for(int i=0;i<sf.picklistValues.size();i++){
						picklistEntries[i]=sf.picklistValues.get(i).value;
					}
					
					defValuePref.setEntries(picklistEntries);
					defValuePref.setEntryValues(picklistEntries);

					defValuePref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							sf.defaultValue = (String) newValue;
							sf.commitDefault();

							defValuePref
							.setSummary("Currently: ("
									+ sf.defaultValue
									+ ")");
							defValuePref
							.setDefaultValue(sf.defaultValue);
							return true;
						}
					});
					defValuePref
					.setEnabled(exported.isChecked());
					dynCategory.addPreference(defValuePref);

					break;

				case 2:// multipicklist

					typeTitle = getString(R.string.multipicklist);
					MultiSelectListPreference multiPref = new MultiSelectListPreference(
							context);
					multiPref.setTitle("Set default");

					if (CommonUtils.isEmpty(sf.defaultValue)) {
						multiPref.setSummary("Currently: (none)");
					} else {
						multiPref.setSummary("Currently: ("
								+ sf.defaultValue + ")");
						multiPref.setDefaultValue(sf.defaultValue);
					}

					String[] multiPicklistEntries = new String[sf.picklistValues.size()];
					for(int i=0;i<sf.picklistValues.size();i++){
						multiPicklistEntries[i]=sf.picklistValues.get(i).value;
					}

					
					multiPref.setEntryValues(multiPicklistEntries);
					multiPref.setEntries(multiPicklistEntries);

					multiPref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {
							String value = (String) newValue;

							//update local obj and commit
							sf.defaultValue = value;
							sf.commitDefault();

							if (CommonUtils.isEmpty(sf.defaultValue)) {
								multiPref.setSummary("Currently: (none)");
							} else {
								multiPref
								.setSummary("Currently: ("
										+ sf.defaultValue
										+ ")");
							}

							multiPref.setDefaultValue(sf.defaultValue);
							return true;
						}
					});
					multiPref.setEnabled(exported.isChecked());
					dynCategory.addPreference(multiPref);

					break;
				case 3:// checkbox
					typeTitle = getString(R.string.checkbox);
					CheckBoxPreference checkPref = new CheckBoxPreference(
							context);

					checkPref.setTitle("Set default");

					if(CommonUtils.isEmpty(sf.defaultValue)){
						checkPref.setSummary("Currently: (false)");
						checkPref.setDefaultValue(false);
					}else{
						checkPref.setSummary("Currently: ("
								+ sf.defaultValue
								+ ")");

						checkPref.setDefaultValue(Boolean
								.valueOf(sf.defaultValue));
					}

					checkPref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							sf.defaultValue = String.valueOf(newValue);
							sf.commitDefault();
							checkPref
							.setSummary("Currently: ("
									+ sf.defaultValue
									+ ")");
							checkPref
							.setDefaultValue(Boolean
									.valueOf(sf.defaultValue));
							return true;
						}
					});
					checkPref.setEnabled(exported.isChecked());
					dynCategory.addPreference(checkPref);

					break;

				case 4:// date
					typeTitle = getString(R.string.date);
					DatePreference dPref = new DatePreference(
							context, null);
					dPref.setTitle("Set default");

					if (CommonUtils.isEmpty(sf.defaultValue)) {
						dPref.setSummary("Currently: (none)");
					} else {
						dPref.setSummary("Currently: ("
								+ sf.defaultValue + ")");

						// The picker's default gets dots in place of dashes, while the summary
						// keeps the stored form.
						dPref.setDefaultValue(sf.defaultValue.replace("-", "."));
					}
					dPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							sf.defaultValue = String.valueOf(newValue);
							sf.commitDefault();
							dPref.setSummary("Currently: ("
									+ sf.defaultValue + ")");

							dPref.setDefaultValue(sf.defaultValue.replace("-", "."));

							return true;
						}
					});
					dPref.setEnabled(exported.isChecked());
					dynCategory.addPreference(dPref);
					break;
				case 5:// datetime
					typeTitle = getString(R.string.datetime);
					DateTimePreference dtPref = new DateTimePreference(
							context, null);
					dtPref.setTitle("Set default");

					if (CommonUtils.isEmpty(sf.defaultValue)) {
						dtPref.setSummary("Currently: (none)");
					} else {
						// ISO date-time value
						boolean notDate = sf.defaultValue.indexOf("T") > 0;
						if (notDate) {
							long date = CommonUtils.parseDateString(sf.defaultValue);
							if (date != 0) {

								SimpleDateFormat fmt = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								String sdate = fmt.format(new Date(date));
								dtPref.setSummary("Currently: (" + sdate
										+ ")");
								dtPref.setDefaultValue(sdate);
							}
						} else {
							dtPref.setSummary("Currently: ("
									+ sf.defaultValue + ")");
							dtPref.setDefaultValue(sf.defaultValue);

						}

					}
					dtPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {
							sf.defaultValue = String.valueOf(newValue);
							sf.commit();

							dtPref.setSummary("Currently: ("
									+ sf.defaultValue + ")");
							dtPref.setDefaultValue(sf.defaultValue.replace("-", "."));

							return true;
						}
					});
					dtPref.setEnabled(exported.isChecked());
					dynCategory.addPreference(dtPref);
					break;

				case -1:// any other type is edited as text
					typeTitle = getString(R.string.text); // default
					EditTextPreference defValuePref2 = new EditTextPreference(
							context);

					defValuePref2.setTitle("Set default");

					if (CommonUtils.isEmpty(sf.defaultValue)) {
						defValuePref2.setSummary("Currently: (none)");
					} else {
						defValuePref2.setSummary("Currently: ("
								+ sf.defaultValue + ")");

					}
					defValuePref2.setText(sf.defaultValue);

					defValuePref2
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							if (CommonUtils.isEmpty(newValue.toString()) && !sf.prompt) //new value empty and prompt is false
							{// can't be empty if they want to export
								alertUser(R.string.salesforce_field_required_with_no_default,
										R.string.alert_title_warning, false, true, null, null);
								prompt.setChecked(true);
								sf.prompt = true;
								sf.defaultValue = (String)newValue;
								if(CommonUtils.isEmpty(sf.defaultValue)){
									sf.defaultValue=null;
								}
								sf.commit();

							} else {
								sf.defaultValue = (String)newValue;
								if(CommonUtils.isEmpty(sf.defaultValue)){
									sf.defaultValue=null;
								}
								sf.commit();
							}

							if (sf.defaultValue==null){
								defValuePref2
								.setSummary("Currently: (none)");
							} else {
								defValuePref2
								.setSummary("Currently: ("
										+ sf.defaultValue + ")");
							}
							defValuePref2
							.setText(sf.defaultValue);

							return true;
						}
					});
					defValuePref2.setEnabled(exported.isChecked());
					dynCategory.addPreference(defValuePref2);

					// Now the mapping selector
					final ListPreference mappingValuePref = new ListPreference(
							context);
					mappingValuePref.setTitle("Map from standard field");

					if(CommonUtils.isEmpty(sf.mappingApiName))
					{
						mappingValuePref.setSummary("Currently: (none)");
					}
					else
					{
						mappingValuePref.setSummary("Currently: ("	+ sf.mappingApiName+ ")");
						mappingValuePref.setValue(sf.mappingApiName);
					}


					ArrayList<String> entries = new ArrayList<String>();
					ArrayList<String> ids = new ArrayList<String>();
					ArrayList<ContentValues> mappings =  ScanBizCardApplication.getInstance().getDataStore().getMappingFields();
					if (!mappings.isEmpty()) {
						for (ContentValues cv : mappings) {
							entries.add(cv.getAsString("label"));
							ids.add(cv.getAsString("value")); // id value
						}
					}else{
						// Add 'first name' and 'last name'
						entries.add(getString(R.string.firstname));
						entries.add(getString(R.string.lastname));

						ids.add(getString(R.string.firstname));
						ids.add(getString(R.string.lastname));


						// Build up mapping list
						for (ScanItem.Type type : ScanItem.Type.visibleValues()) {
							  if(!type.equals(ScanItem.Type.OCRElementTypeFirstNameLastName) && !type.equals(ScanItem.Type.OCRElementTypeLastNameFirstName) && !type.equals(ScanItem.Type.OCRElementTypeUnknown)){
							    Integer stringId = type.getStringId();
							    String text;
							    if (stringId == null)
							    	text = type.toString();
							    else {
							    	text = getResources().getString(stringId);						  
							    }

							    entries.add(text);
							    ids.add(text);
							}
						}

					}
					mappingValuePref.setEntries(entries
							.toArray(new String[0]));
					mappingValuePref
					.setEntryValues(ids
							.toArray(new String[0]));

					mappingValuePref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							sf.mappingApiName=String.valueOf(newValue);
							sf.commit();

							mappingValuePref
							.setSummary("Currently: ("
									+ sf.mappingApiName + ")");
							return true;
						}
					});


					mappingValuePref.setEnabled(exported
							.isChecked());
					dynCategory.addPreference(mappingValuePref);

					break;

				}
				builder.append(sf.label);
				if (sf.required)
					builder.append(" (").append(
							getString(R.string.required))
							.append(") ");
				if (sf.isPersonType)
					builder.append(" (")
					.append(getString(R.string.personAcc))
					.append(")");
				builder.append("\n");
				// Fields the app sets show a fixed note instead of the type name. Otherwise the
				// type is lower-cased with US rules, so the result does not depend on the device
				// locale.
				if(Boolean.valueOf(sf.setBySBC))
				{
					builder.append("Set By Exampleware");
				} else {
					builder.append(typeTitle.toLowerCase(Locale.US));
				}
				dynCategory.setTitle(builder.toString());



				// Only add this screen if there are picklist values
				if(sf.picklistValues.size()>0){					

						PreferenceScreen noNameScreen = getPreferenceManager()
								.createPreferenceScreen(context);

						noNameScreen.setTitle(R.string.configure_picklist);

						noNameScreen.setEnabled(exported.isChecked());

						dynCategory.addPreference(noNameScreen);

						Preference selectAllPref = new Preference(context);
						selectAllPref.setTitle(R.string.select_all);
						noNameScreen.addPreference(selectAllPref);

						Preference selectNonePref = new Preference(context);
						selectNonePref.setTitle(R.string.select_none);
						noNameScreen.addPreference(selectNonePref);

						PreferenceCategory noNameCategory = new PreferenceCategory(
								context);
						noNameCategory
								.setTitle(R.string.show_the_following_picklist_items);
						noNameScreen.addPreference(noNameCategory);

						// One checkbox per picklist value, reflecting its current selection
						for (final BizCardDataStore.SalesforceFieldValue value : sf.picklistValues) {
							CheckBoxPreference pref = new CheckBoxPreference(
									context);
							pref.setTitle(value.value);
							pref.setChecked(value.enabled);
							noNameCategory.addPreference(pref);
							
							pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(
										Preference preference) {
									CheckBoxPreference cbp = (CheckBoxPreference) preference;									
									
									value.enabled = cbp.isChecked();
									value.commit();
									return true;
								}
							});
						}


						selectAllPref
								.setOnPreferenceClickListener(new OnPreferenceClickListener() {
									@Override
									public boolean onPreferenceClick(
											Preference preference) {
										for (int i = 0; i < noNameCategory
												.getPreferenceCount(); i++) {
											((CheckBoxPreference) noNameCategory
													.getPreference(i))
													.setChecked(true);
										}										
										for (BizCardDataStore.SalesforceFieldValue val :  sf.picklistValues) {//enable all picklist
											val.enabled=true;
											val.commit();
										}
										return false;
									}
								});
						selectNonePref
								.setOnPreferenceClickListener(new OnPreferenceClickListener() {
									@Override
									public boolean onPreferenceClick(
											Preference preference) {
										for (int i = 0; i < noNameCategory
												.getPreferenceCount(); i++) {
											((CheckBoxPreference) noNameCategory
													.getPreference(i))
													.setChecked(false);
										}										
										for (BizCardDataStore.SalesforceFieldValue val :  sf.picklistValues) {
											val.enabled=false;
										}
										sf.commit();									
										return false;
									}
								});

					}
				}
			}
	}
	/**
	 * Removes only the campaign-tagged groups, stepping back after each removal; the campaigns
	 * page is expected to be in the tree.
	 */
	private void clearSalesforceCampaignsOnScreen() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		PreferenceGroup salesforceCampaignsPage = (PreferenceGroup) preferenceScreen
				.findPreference("salesforceCampaignsPage");
		for (int i = 0; i < salesforceCampaignsPage.getPreferenceCount(); i++) {
			Preference pref = salesforceCampaignsPage.getPreference(i);
			if (pref.getSummary() != null
					&& pref.getSummary().equals("campaign_group")) {
				salesforceCampaignsPage.removePreference(pref);
				i--;
			}
		}
	}

	/**
	 * Clears the page and, when logged in, rebuilds one group per stored campaign with a
	 * last-modified date, an opt-in question, an enabled box and an auto-assign box. Edits are
	 * written straight to the campaign through commit.
	 */
	private void refreshSalesforceCampaigns() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		PreferenceGroup salesforceCampaignsPage = (PreferenceGroup) preferenceScreen
				.findPreference("salesforceCampaignsPage");
		clearSalesforceCampaignsOnScreen();
		SharePrefsDataProvider sp = SharePrefsDataProvider.getInstance();
		if (sp.isSalesforceLoggedIn()) {
			final ArrayList<BizCardDataStore.SalesforceCampaign> campaigns = salesforceManager.getCampaigns();

			for (final BizCardDataStore.SalesforceCampaign campaign : campaigns) {
				PreferenceCategory category = new PreferenceCategory(
						context);
				category.setTitle(campaign.name);
				category.setSummary("campaign_group");
				salesforceCampaignsPage.addPreference(category);
				// The date row appears only when a date is stored.
				if (!CommonUtils.isEmpty(campaign.lastModifiedDate)) {
					Preference datePref = new Preference(context);

					datePref.setSummary("Last Modified: "
							+ campaign.lastModifiedDate);
					category.addPreference(datePref);
				}

				final EditTextPreference question = new EditTextPreference(
						context);
				question.setTitle("Set opt-in question");
				if (campaign.question == null) {
					question.setSummary("Currently: (default)");
				} else {
					question.setSummary("Currently: " + campaign.question);
				}
				question.setText(campaign.question);
				question.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(
							Preference preference, Object newValue) {
						// An empty question is stored as null, which the summary shows as the
						// default.
						campaign.question = (String)newValue;
						if (campaign.question.equals("")) {
							campaign.question = null;
						}
						campaign.commit();

						if (campaign.question == null) {
							question.setSummary("Currently: (default)");
						} else {
							question.setSummary("Currently: "
									+ campaign.question);
						}
						question.setText(campaign.question);
						return true;
					}
				});
				category.addPreference(question);

				final CheckBoxPreference enabled = new CheckBoxPreference(
						context);
				final CheckBoxPreference autoOptArg = new CheckBoxPreference(
						context);
				enabled.setTitle("Enabled");
				
				enabled.setChecked(campaign.enabled);
				enabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(
							Preference preference, Object newValue) {
						// Disabling a campaign also unchecks, disables and clears auto-assign, so
						// auto-assign is never on for a disabled campaign; re-enabling only makes
						// the box editable again.
						campaign.enabled = (Boolean)newValue;
						
						if (campaign.enabled) {
							autoOptArg.setEnabled(true);
						} else {
							autoOptArg.setChecked(false);
							autoOptArg.setEnabled(false);
							campaign.autoAssign = false;
						}
						campaign.commit();
						return true;
					}
				});
				category.addPreference(enabled);

				autoOptArg.setTitle("Automatically assign");
				autoOptArg.setChecked(campaign.autoAssign);
				autoOptArg.setEnabled(campaign.enabled);
				autoOptArg.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(
							Preference preference, Object newValue) {
						campaign.autoAssign = (Boolean)newValue;
						campaign.commit();
						return true;
					}
				});
				category.addPreference(autoOptArg);
			}
		}
	}

	/**
	 * Empties the lead-owner group and refills it with one removable row per stored user.
	 * Confirming a row drops that user and rebuilds the list. The summary is the email, followed
	 * by the type in brackets when one is set, such as the email plus "(Queue)".
	 */
	private void refreshSalesforceUsers() {
		PreferenceGroup usersContainer = (PreferenceGroup) getPreferenceScreen().findPreference("salesforceLeadOwnersPage");
		PreferenceCategory usersGroup = (PreferenceCategory) usersContainer.findPreference("salesforceLeadOwners");
		// Always removing child 0 until none remain avoids the index shifting that a forward loop
		// would hit.
		while (usersGroup.getPreferenceCount() > 0) {
			Preference pref = usersGroup.getPreference(0);
			usersGroup.removePreference(pref);
		}
		ArrayList<BizCardDataStore.SalesforceUser> users = salesforceManager.getUsers();
		for (final BizCardDataStore.SalesforceUser user : users) {
			CustomDialogPreference removeUserPref = new CustomDialogPreference(this, null);
			removeUserPref.setTitle(user.name);
			removeUserPref.setSummary(user.email);
			if (user.type != null) {
				removeUserPref.setSummary(String.format("%s (%s)", user.email, user.type));
			}
			removeUserPref.setDialogMessage(getString(R.string.salesforce_remove_lead_owner_message));
			removeUserPref.setPositiveButtonText(getString(R.string.ok));
			removeUserPref.setNegativeButtonText(getString(R.string.cancel));
			removeUserPref.setOnPreferenceConfirmListener(new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					user.drop();
					refreshSalesforceUsers();
				}
			});
			usersGroup.addPreference(removeUserPref);
		}
	}

	/**
	 * The first call detaches salesforceGeneralOff when logged in, or salesforceGeneralOn when
	 * not, and keeps the detached row in the field. Later calls swap: child 0 of the Salesforce
	 * screen is removed, the held row is added, and the removed row is held instead. Each later
	 * call flips what is shown, so calls must match real login changes.
	 */
	private void toggleSalesforceLoginLogoutPreference() {
		PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference("salesforce_preferences");

		if (salesforceLoginOrLogoutPreference == null) {
			if (isSalesforceLoggedIn()) {
				salesforceLoginOrLogoutPreference = getPreferenceScreen()
						.findPreference("salesforceGeneralOff");
			} else {
				salesforceLoginOrLogoutPreference = getPreferenceScreen()
						.findPreference("salesforceGeneralOn");
			}
			preferenceScreen.removePreference(salesforceLoginOrLogoutPreference);
		} else {
			// Expects the visible general row to be child 0 of the Salesforce screen.
			Preference temp = preferenceScreen.getPreference(0);
			preferenceScreen.removePreference(temp);
			preferenceScreen.addPreference(salesforceLoginOrLogoutPreference);
			salesforceLoginOrLogoutPreference = temp;
		}
	}

	/**
	 * Shows the full advanced section when logged in with advanced features, only the link section
	 * when logged in without them, and neither when logged out. Removing a row that is not
	 * attached does nothing, so the method can run any number of times.
	 */
	private void toggleSalesforceAdvancedPreferences() {
		PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference("salesforce_preferences");

		if (salesforceAdvancedFeaturesHolder == null
				&& salesforceAdvancedLinkHolder == null) {
			salesforceAdvancedFeaturesHolder = preferenceScreen
					.findPreference("sfAdvancedSection");
			salesforceAdvancedLinkHolder = (PreferenceCategory) preferenceScreen
					.findPreference("sfAdvancedSectionOff");
		}

		// Show the full feature list if logged in and advanced features are available
		if (SharePrefsDataProvider.getInstance().isSalesforceLoggedIn() && SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures())  {
			preferenceScreen.removePreference(salesforceAdvancedLinkHolder);
			preferenceScreen.addPreference(salesforceAdvancedFeaturesHolder);
		} else { // not logged in or no advanced features
			preferenceScreen.removePreference(salesforceAdvancedFeaturesHolder);

			// Logged-in users still see the advanced section link
			if (SharePrefsDataProvider.getInstance().isSalesforceLoggedIn()) {
				preferenceScreen.addPreference(salesforceAdvancedLinkHolder);
			} else {
				preferenceScreen.removePreference(salesforceAdvancedLinkHolder);
			}
		}
	}

	/**
	 * Here, logged in means an access token is stored; other checks in this class use the
	 * provider's isSalesforceLoggedIn or the refresh token instead.
	 */
	private boolean isSalesforceLoggedIn() {
		return SharePrefsDataProvider.getInstance().getAccessToken() != null;
	}

	/**
	 * Removes every cookie in the app's WebView cookie store. The sync manager is created first,
	 * before the cookie manager is used.
	 */
	private void clearCookies() {
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}

	/**
	 * Only successful results act. A Salesforce login swaps the general row; a Sugar login with a
	 * sessionId extra relaunches on the Sugar page and closes this instance. Cancelled results
	 * change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The login activity has completed.
		if (requestCode == SALESFORCE_LOGIN) {
			if (resultCode == RESULT_OK) {
				continueRequest(requestCode);
			}
		}else if (requestCode == SUGAR_LOGIN) {
			if (resultCode == RESULT_OK) {
				if(data != null && data.hasExtra("sessionId")){
					restartActivity("sugar_preferences");
					finish();
				}
			}
		}
	}

	private void continueRequest(int objectType) {
		if (objectType == SALESFORCE_LOGIN) {
			toggleSalesforceLoginLogoutPreference();
		}
	}

	/**
	 * Dialog that cannot be cancelled. A message or title of -1 is left out. The neutral button
	 * reads No and the positive one OK, each added only when its flag is set, and a null listener
	 * just closes the dialog.
	 */
	private void alertUser(int msgId, int titleId, boolean showNeutral,
			boolean showPositive, final DialogInterface.OnClickListener neutralListener,
			final DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (msgId != -1)
			builder.setMessage(msgId);
		if (titleId != -1)
			builder.setTitle(titleId);

		if (showNeutral)
			builder.setNeutralButton(R.string.no, neutralListener);

		if (showPositive)
			builder.setPositiveButton(R.string.ok, positiveListener);

		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * Overload for text built at run time: the message is always set, and a null title leaves the
	 * title out.
	 */
	private void alertUser(String msgId, String titleId, boolean showNeutral,
			boolean showPositive, final DialogInterface.OnClickListener neutralListener,
			final DialogInterface.OnClickListener positiveListener) {


		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msgId);
		if (titleId != null)
			builder.setTitle(titleId);

		if (showNeutral)
			builder.setNeutralButton(R.string.no, neutralListener);
		if (showPositive)
			builder.setPositiveButton(R.string.ok, positiveListener);
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * Long toast used for error text that arrives with broadcasts.
	 */
	private void promptUser(String msgId) {
		Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Applies server-side values and locks from default SharedPreferences. Six boolean settings go
	 * through updateUIOfSFBooleanSettings, and each user-modify flag that is false disables its
	 * row or group; a missing flag counts as editable.
	 */
	private void refreshSfSettingsUI() {
		SharedPreferences defLocalSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		updateUIOfSFBooleanSettings("fenbetec__Use_2_letter_state_code",
				defLocalSharedPrefs);
		updateUIOfSFBooleanSettings("fenbetec__Use_2_letter_country_code",
				defLocalSharedPrefs);
		updateUIOfSFBooleanSettings("fenbetec__Update_duplicates",
				defLocalSharedPrefs);
		updateUIOfSFBooleanSettings("fenbetec__Prompt_to_export_later",
				defLocalSharedPrefs);
		updateUIOfSFBooleanSettings("fenbetec__Attach_image_to_export",
				defLocalSharedPrefs);
		updateUIOfSFBooleanSettings("fenbetec__Export_after_scan",
				defLocalSharedPrefs);
		if (!defLocalSharedPrefs.getBoolean(
				"fenbetec__Export_as_user_mod__c", true)) {
			Preference exportAs = getPreferenceScreen().findPreference(
					"fenbetec__Export_as__c");
			if (exportAs != null)
				exportAs.setEnabled(false);
		}
		if (!defLocalSharedPrefs.getBoolean(
				"fenbetec__User_can_modify_lead_owners__c", true)) {
			Preference eleads = getPreferenceScreen().findPreference(
					"salesforceLeadOwnersPage");
			eleads.setEnabled(false);
		}
		if (!defLocalSharedPrefs.getBoolean(
				"fenbetec__User_can_modify_campaigns__c", true)) {
			Preference ecamp = getPreferenceScreen().findPreference(
					"salesforceCampaignsPage");
			ecamp.setEnabled(false);
		}
		if (!defLocalSharedPrefs.getBoolean(
				"fenbetec__User_can_modify_fields__c", true)) {
			// Disables each direct child of the custom field group, and then of the advanced
			// standard group. initDefaults calls this after both lists are built, so the per-field
			// groups exist by then.
			PreferenceGroup eCustomfields = (PreferenceGroup) getPreferenceScreen()
					.findPreference("sfCustomFieldScreen");
			int len = eCustomfields.getPreferenceCount();
			for (int i = 0; i < len; i++) {
				eCustomfields.getPreference(i).setEnabled(false);
			}
		}
		if (!defLocalSharedPrefs.getBoolean(
				"fenbetec__User_can_modify_fields__c", true)) {
			PreferenceGroup eStandardFields = (PreferenceGroup) getPreferenceScreen()
					.findPreference("sfAdvSecOnStandardFieldScreen");
			int len = eStandardFields.getPreferenceCount();
			for (int i = 0; i < len; i++) {
				eStandardFields.getPreference(i).setEnabled(false);
			}
		}
	}

	/**
	 * For a key like "fenbetec__Update_duplicates", the checkbox is
	 * "fenbetec__Update_duplicates__c". Its lock flag is
	 * "fenbetec__Update_duplicates_user_mod__c". A missing lock flag means editable. The box
	 * is only ever checked here, never unchecked.
	 */
	private void updateUIOfSFBooleanSettings(String key,
			SharedPreferences defLocalSharedPrefs) {
		CheckBoxPreference sfPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(key + "__c");
		if (sfPref != null) {
			boolean isUserModifiable = defLocalSharedPrefs.getBoolean(key
					+ "_user_mod__c", true);
			if (!isUserModifiable) {
				sfPref.setEnabled(false);
			}
			boolean isOn = defLocalSharedPrefs.getBoolean(key + "__c", false);
			if (isOn) {
				sfPref.setChecked(true);
			}
		}
	}

	/**
	 * Captures the row on the first call, while it is still attached, so it can be added back or
	 * removed from the Salesforce screen later.
	 */
	private void showMainSfPrefProgress(boolean visible) {
		if (salesforce_preferences_prog == null) {
			salesforce_preferences_prog = getPreferenceScreen()
					.findPreference("salesforce_preferences_prog");
		}
		if (visible) {
			((PreferenceScreen) getPreferenceScreen().findPreference(
					"salesforce_preferences")).addPreference(salesforce_preferences_prog);
		} else {
			((PreferenceScreen) getPreferenceScreen().findPreference(
					"salesforce_preferences"))
					.removePreference(salesforce_preferences_prog);
		}
	}

	/**
	 * Does nothing when the campaigns page is not in the tree; otherwise it adds or removes the
	 * cached progress row.
	 */
	private void showSfCamProgress(boolean visible) {
		if (getPreferenceScreen().findPreference("salesforceCampaignsPage") != null) {
			if (salesforceCampaignsPage_prog == null) {
				salesforceCampaignsPage_prog = getPreferenceScreen()
						.findPreference("salesforceCampaignsPage_prog");
			}
			if (visible) {
				((PreferenceScreen) getPreferenceScreen().findPreference(
						"salesforceCampaignsPage"))
						.addPreference(salesforceCampaignsPage_prog);
			} else {
				((PreferenceScreen) getPreferenceScreen().findPreference(
						"salesforceCampaignsPage"))
						.removePreference(salesforceCampaignsPage_prog);
			}
		}
	}

	/**
	 * Relaunches this screen with CLEAR_TOP and no animation. A non-null target is passed as the
	 * extra that onCreate reads to open that sub-screen.
	 */
	private void restartActivity(String targetPreferenceScreen) {
		Intent restartIntent = new Intent(this, Preferences.class);
		if (targetPreferenceScreen != null) {
			restartIntent.putExtra("targetPreferenceScreen",
					targetPreferenceScreen);
		}
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(restartIntent);
	}

	/**
	 * Help opens its own activity; reset first asks for confirmation through
	 * resetConfirmationDialog.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.help) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (view.getId() == R.id.reset) {
			resetConfirmationDialog();
		}
	}

	/**
	 * Starts the given activity with no animation, copying extras only when a bundle is given.
	 */
	private void openScreen(Class dest, Bundle extras){

		Intent myCardIntent = new Intent(Preferences.this, dest);
		myCardIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if(extras != null){
			myCardIntent.putExtras(extras);
		}
		startActivity(myCardIntent);
	}

	/**
	 * Flags are committed synchronously, so a broadcast handled right after sees the new value.
	 */
	private void setPrefValue(String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private boolean getPrefValue(String key, boolean defaultValue) { 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean(key, defaultValue);
	}

	private String getPrefValue(String key, String defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * The broadcast is limited to this app's package, so it reaches the receivers registered here
	 * as not exported.
	 */
	public void notifyCaller(String message) {
		Intent i = new Intent();
		i.setAction(message);
		i.setPackage(Salesforce.getContext().getPackageName());
		Salesforce.getContext().sendBroadcast(i);
	}

	/**
	 * A value of 4 disables both account field screens, and any other value enables them; callers
	 * pass 0 for Contact exports.
	 */
	private void showAccountFieldPreference(int disp) {// 0 - contact, 4 - otherwise
		PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference("salesforce_preferences");
		if (disp == 4) {
			preferenceScreen.findPreference("sfFieldBusinessAccountScreen").setEnabled(false);
			preferenceScreen.findPreference("sfFieldPersonAccountScreen").setEnabled(false);

		} else {
			preferenceScreen.findPreference("sfFieldBusinessAccountScreen").setEnabled(true);
			preferenceScreen.findPreference("sfFieldPersonAccountScreen").setEnabled(true);
		}
	}

	/**
	 * The reset runs only on Yes; No just closes the dialog.
	 */
	private void resetConfirmationDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.msg_reset_settings)
		.setMessage(R.string.msg_reset_settings_confirmation)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetUserSettings();
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}

	/**
	 * Sets the logged-in title on whichever email row is in the tree, trying the advanced row
	 * first.
	 */
	private void displayLoggedInUserEmail() {
		//Display logged in users email when in advanced or when logged in
		if (getPreferenceScreen().findPreference("sfAdvOnLoggedInUserEmail") != null) {
			Preference sfAdvOnLoggedInUserEmail = getPreferenceScreen().findPreference("sfAdvOnLoggedInUserEmail");
			sfAdvOnLoggedInUserEmail.setTitle("Logged in as "+SharePrefsDataProvider.getInstance().getUserEmail());
		}else if (getPreferenceScreen().findPreference("sfAdvOffLoggedInUserEmail") != null) {
			Preference sfAdvOffLoggedInUserEmail = getPreferenceScreen().findPreference("sfAdvOffLoggedInUserEmail");
			sfAdvOffLoggedInUserEmail.setTitle("Logged in as "+SharePrefsDataProvider.getInstance().getUserEmail());
		}
	}

	/**
	 * Warns only when the stored type is unsupported. {0} becomes the quoted type and {1} the
	 * other one; for example, an unsupported Contact gives 'Contact' and 'Lead'.
	 */
	public void showInvalidTypeMsg() {
		String type = getPrefValue("fenbetec__Export_as__c", "Lead");
		if (!SharePrefsDataProvider.getInstance().isObjectSupported(type)) {
			String msg = getString(R.string.sf_invalid_type_msg);
			String alt = type.equals("Lead") ? "Contact" : "Lead";
			msg = msg.replace("{0}", "'" + type + "'").replace("{1}", "'"
					+ alt + "'");
			alertUser(msg, null, false, true, null, null);
		}
	}

	/**
	 * Wipes local Salesforce data and field exclusions, calls the manager's reset for lead,
	 * contact and account fields and for campaigns, then waits on a dedicated receiver. Settings
	 * load only after all four report, with failure counted the same as success, except that a
	 * campaign error ends the refresh at once. The receiver and dialog are released when settings
	 * succeed or fail.
	 */
	private void refreshAllSalesForce(final ProgressDialog loadingDialog) {
		final SalesForceManager mgr = new SalesForceManager(SharePrefsDataProvider.getInstance());

		/*****************************************************************
		 * 
		 * Clear sf data before reloading it from server
		 * 
		 *****************************************************************/
		mgr.clearSalesforceData();

		// clear the stored field exclusions
		clearSfExclusions();

		SharedPreferences prefs = ScanBizCardApplication.getInstance()
				.getSharedPreferences();
		// One stored settings key is removed before the reload, in addition to the manager's
		// clear.
		prefs.edit().remove("fenbetec__FenbeTec__c")
		.commit();

		mgr.resetFields(SalesForceManager.ExportType.LEAD);
		mgr.resetFields(SalesForceManager.ExportType.CONTACT);
		mgr.resetSfFieldsForAccounts();
		mgr.resetCampaigns();


		// Loads the settings once lead, contact, account fields and campaigns are all done
		BroadcastReceiver leadFieldsLoadedReceiver = new BroadcastReceiver() {
			// The flags live in this receiver instance, so each refresh starts with all four
			// false.
			boolean isLeadFieldsLoaded = false;
			boolean isContactFieldsLoaded = false;
			boolean isAccountFieldsLoaded = false;
			boolean isCampaignLoaded = false;

			@Override
			public void onReceive(Context context,Intent intent) {
				String action = intent.getAction();
				if (action.equals(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADED_INTENT) || action.equals(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT)) {						
					isLeadFieldsLoaded = true;
					// Whichever of the four reports last triggers loadSettings. For example, if
					// lead, account and campaigns arrive and then a contact error, the contact
					// branch sees the other three set and starts the load.
					if(isContactFieldsLoaded && isAccountFieldsLoaded && isCampaignLoaded){
						loadSettings(mgr);
					}
				}else if(action.equals(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADED_INTENT)  || action.equals(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT)){
					isContactFieldsLoaded = true;
					if(isLeadFieldsLoaded && isAccountFieldsLoaded && isCampaignLoaded){
						loadSettings(mgr);
					}

				}else if(action.equals(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT) || action.equals(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT)){
					isAccountFieldsLoaded = true;
					if(isLeadFieldsLoaded && isContactFieldsLoaded && isCampaignLoaded){
						loadSettings(mgr);
					}
				}else if (action.equals(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT)) {

					// A campaign error ends the refresh without loading settings.
					dismissProgressDialog(loadingDialog);
					unregisterRefreshReceiver(this);

				} else if (action.equals(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADED_INTENT)) {
					isCampaignLoaded = true;
					if(isLeadFieldsLoaded && isContactFieldsLoaded && isAccountFieldsLoaded){
						loadSettings(mgr);
					}

				} else if (action.equals(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT)) {
					// On success, record types are reloaded in the background before the dialog
					// closes.
					new LoadRecordTypes().execute(new Void[]{});

					dismissProgressDialog(loadingDialog);
					unregisterRefreshReceiver(this);
				} else if (action.equals(SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT)) {

					dismissProgressDialog(loadingDialog);
					unregisterRefreshReceiver(this);
				}
			}	

		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADED_INTENT);
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADED_INTENT);
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADED_INTENT);
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT);
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT);
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT);
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT);
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT);
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT);
		intentFilter
		.addAction(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT);

		// Any earlier pending refresh receiver is unregistered first, so at most one refresh
		// receiver is registered at a time.
		unregisterRefreshReceiver(mRefreshReceiver);
		mRefreshReceiver = leadFieldsLoadedReceiver;
		registerReceiver(leadFieldsLoadedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

	}
	/**
	 * Fetches settings on a new thread, because the call can throw IOException. The result or the
	 * error goes out as a broadcast, which both receivers handle on the main thread.
	 */
	private void loadSettings(final SalesForceManager mgr){
		Thread trd = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					/*****************************************************************
					 * 
					 * Load salesforce logged in user's SFA Settings
					 * 
					 *****************************************************************/
					mgr.retrieveSalesForceSettings2();

					notifyCaller(
							SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT,
							null);
				} catch (SalesForceError e) {
					notifyCaller(
							SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT,
							e.getMessage());
					SBCLog.e(e.getMessage(), e);
				} catch (IOException e) {
					notifyCaller(
							SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT,
							e.getMessage());
					SBCLog.e(
							"Error in downloading sf dashboard settings...",
							e);
				}
			}
		});
		trd.start();
	}
	/**
	 * Logs and ignores the IllegalArgumentException that dismiss can throw when the dialog's
	 * window is no longer attached.
	 */
	public void dismissProgressDialog(ProgressDialog dialog) {
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			SBCLog.e("Exception dismissing ProgressDialog",
					e);
		}
	}
	/**
	 * Sends a broadcast limited to this package like the public overload, and adds the error text
	 * under error_des only when it is not null.
	 */
	private void notifyCaller(String message, String errmsg) {
		Intent i = new Intent();
		if (errmsg != null) {
			i.putExtra("error_des", errmsg);
		}
		i.setAction(message);
		i.setPackage(Salesforce.getContext().getPackageName());
		Salesforce.getContext().sendBroadcast(i);
	}
	/**
	 * Type names that are not in this map fall to -1 in getTypeIndex; repeated calls just rewrite
	 * the same five entries.
	 */
	private void initTypeIndexMap(){
		typeIndexMap.put("picklist", 1);
		typeIndexMap.put("multipicklist", 2);
		typeIndexMap.put("boolean", 3);
		typeIndexMap.put("date", 4);
		typeIndexMap.put("datetime", 5);
	}
	/**
	 * For example, "date" gives 4, while "string" or an empty type gives -1.
	 */
	private int getTypeIndex(String type){
		Integer index = typeIndexMap.get(type);
		return (index != null) ? index.intValue() : -1;
	}
}
