/*
 * A process-wide singleton over the application's SharedPreferences that holds the Salesforce
 * session, user, org and record-type settings, plus many app flags. The constructor copies
 * selected string and boolean keys into fields. Their setters update the field and then write
 * through placeConfig or commit, so the cache and storage stay in step. Other flags are read
 * straight from preferences on every call, and some are written with asynchronous apply. Time
 * windows store an absolute epoch-millisecond deadline and compare it with
 * System.currentTimeMillis.
 */
package com.fenbetec.salesforce;

import android.content.SharedPreferences;

import com.elrito.data.CBSigCapData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.VersionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements SalesforceDataProvider, so SalesForceManager in ManagedPackageTask can be built
 * directly on getInstance().
 */
public class SharePrefsDataProvider implements SalesforceDataProvider {

    private static final String URL_KEY = "salesforce_instance_url";
    private static final String ACCESS_KEY = "salesforce_access_token";
    private static final String REFRESH_KEY = "salesforce_refresh_token";
    private static final String SALESFORCE_PREFIX = "salesforce_";
    /**
     * Keys that use the prefix resolve to strings such as "salesforce_version83Features", and
     * every stored read and write must use the same constant.
     */
    private static final String VERSION_FEATURES = SALESFORCE_PREFIX + "version83Features";
    private static final String MANAGED_PACKAGE_VALID = SALESFORCE_PREFIX + "managedPackageValid";
    private static final String USER_EMAIL = SALESFORCE_PREFIX + "user_email";
    private static final String USER_EMAIL_BCC = SALESFORCE_PREFIX + "user_email_bcc";
    private static final String USER_ORGANIZATION_ID = SALESFORCE_PREFIX + "user_organization_id";
    private static final String USER_ORGANIZATION_NAME = SALESFORCE_PREFIX + "user_organization_name";
    private static final String NUM_EXPORTS = SALESFORCE_PREFIX + "num_exports";

    private static final String LAST_USER_ID = SALESFORCE_PREFIX + "last_userid";
    private static final String SETTINGS_ID = SALESFORCE_PREFIX + "settings_id";
    private static final String SETTINGS_LAST_MODIFIED_DATE = SALESFORCE_PREFIX + "settings_LastModifiedDate";
    private static final String SETTINGS_LAST_ACCOUNT_ID = SALESFORCE_PREFIX + "last_accId";
    private String recordTypeName;
    private String recordTypeId;
    /**
     * These record-type keys have no "salesforce_" prefix, unlike the session and user keys above.
     */
    private static final String SF_RECORD_TYPE_NAME = "RecordTypeName";
    private static final String SF_RECORD_TYPE_ID = "RecordTypeId";

    private static final String SF_ACCOUNT_RECORD_TYPE_NAME = "AccountRecordTypeName";
    private static final String SF_ACCOUNT_RECORD_TYPE_ID = "AccountRecordTypeId";
    private static final String BACKUP_DATE= "backup_date";
    private static final String BACKUP_SIZE = "backup_size";
    private static final String BACKUP_EMAIL = "backup_email";
    private static final String NEW_VERSION_REMIND_LATER = "new_version_remind_later";
    private static final String ESC_AUTO_EXPORT_TO_SF = "escautoexportsf";
    private static final String ENTERPRISE_LICENSE_STATUS = "enterprise_license_status";
    private static final String ESC_FOLDER_ACTIVE = "esc_folder_active";
    private static final String ESC_SETTINGS_ACTIVE = "esc_settings_active";
    private static final String HIDE_ESC_EXPORT_SF_POPUP = "hide_esc_export_sf_popup";
    private static final String SF_SIG_CAPTURE_PRODUCT = "sf_sig_capture_product";
    private static final String SF_NON_ENTERPRISE_USER = "sf_non_enterprise_user";
    private static final String ESC_NOTIFICATION_ADDED = "esc_notification_added";
    private static final String ESC_NOTIFICATION_COUNT = "esc_notification_count";
    private static final String SBC_PREM_TRIAL_EXPIRIATION_DATE = "sbc_prem_trial_expiration_date";
    private static final String SBC_ENT_TRIAL_EXPIRIATION_DATE = "sbc_ent_trial_expiration_date";
    private static final String ALREADY_AVAILED_SBC_PREM_TRIAL = "alreadyAvailedEntTrialService" ;
    private static final String ALREADY_AVAILED_SBC_ENT_TRIAL = "alreadyAvailedPremTrialService" ;

    private static final String SBC_NOTIFICATION_LIST = "sbc_notification_list";
    private static final String SCAN_ALLOWED = "scan_allowed";
    private static final String HIDE_AUTO_EXPORT_DIALOG = "hide_auto_export_dialog";
    private static final String QUICK_SCAN_ENABLED = "quick_scan_enabled";
    private static final String AUTO_ADD_ADDRESS_BOOK_ENABLED = "add_auto_address_book_enabled";
    private static final String SAVE_LAST_UPDATE_DATE = "save_update_date";
    private static final String HIDE_FORCE_RESET_MT_DIALOG = "hide_force_reset_mt_dialog";
    private static final String IS_SALESFORCE_LOGIN = "is_login_with_salesforce_account";
    private static final String IS_UPGRADED_TO_PREMIUM = "is_upgraded_to_preminum";
    private static final String IS_NAB_UPLOAD_COMPLETED = "is_nab_upload_completed";

    /**
     * Created on the first getInstance call, and every later call returns the same object with its
     * cached fields.
     */
    private static SharePrefsDataProvider instance_ = null;
    private String instanceUrl;
    private String accessToken;
    private String refreshToken;
    private String lastUserId;
    private String email;
    private String emailBCC;
    private String organizationId;
    private String organizationName;
    private String settingsId;

    private String settingsLastModifiedDate;
    private String lastAccId;
    private SharedPreferences sp;
    private boolean alreadyAvailedPremTrialService;
    private boolean alreadyAvailedEntTrialService;

    private String accountRecordTypeId;

    private String accountRecordTypeName;

    /**
     * Starts every string field at "" and then overwrites it with the stored value. Because
     * getString falls back to "", each cached string is non-null right after construction.
     */
    private SharePrefsDataProvider() {
        instanceUrl = "";
        accessToken = "";
        refreshToken = "";
        lastUserId = "";
        email = "";
        emailBCC = "";
        organizationId = "";
        organizationName = "";
        settingsId = "";
        settingsLastModifiedDate = "";
        lastAccId = "";
        this.alreadyAvailedPremTrialService = false;
        this.accountRecordTypeId = null;
        this.accountRecordTypeName = null;

        // Needs the application instance to exist already, since it supplies the preferences that
        // every later read and write uses.
        sp = ScanBizCardApplication.getInstance().getSharedPreferences();
        instanceUrl = sp.getString(URL_KEY, "");
        accessToken = sp.getString(ACCESS_KEY, "");
        refreshToken = sp.getString(REFRESH_KEY, "");
        lastUserId = sp.getString(LAST_USER_ID, "");
        email = sp.getString(USER_EMAIL, "");
        emailBCC = sp.getString(USER_EMAIL_BCC, "");
        organizationId = sp.getString(USER_ORGANIZATION_ID, "");
        organizationName = sp.getString(USER_ORGANIZATION_NAME, "");
        settingsId = sp.getString(SETTINGS_ID, "");
        settingsLastModifiedDate = sp.getString(SETTINGS_LAST_MODIFIED_DATE, "");
        lastAccId = sp.getString(SETTINGS_LAST_ACCOUNT_ID, "");
        // Each trial flag is read from the same constant that its grant method writes, so a
        // granted trial survives a restart.
        alreadyAvailedEntTrialService = sp.getBoolean(ALREADY_AVAILED_SBC_ENT_TRIAL, false);
        alreadyAvailedPremTrialService = sp.getBoolean(ALREADY_AVAILED_SBC_PREM_TRIAL, false);
        recordTypeName = sp.getString(SF_RECORD_TYPE_NAME, "");
        recordTypeId = sp.getString(SF_RECORD_TYPE_ID, "");
        accountRecordTypeName = sp.getString(SF_ACCOUNT_RECORD_TYPE_NAME, "");
        accountRecordTypeId = sp.getString(SF_ACCOUNT_RECORD_TYPE_ID, "");

    }

    public static SharePrefsDataProvider getInstance() {
        if (instance_ == null) {
            instance_ = new SharePrefsDataProvider();
        }
        return instance_;
    }

    @Override
    public String getInstanceUrl() {
        // An empty URL, which is the default when the key is absent and what clear() stores, is
        // returned as null so callers can test for unset.
        return instanceUrl.length() == 0 ? null : instanceUrl;
    }

    @Override
    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
        // placeConfig stores "" in preferences when given null, while the field keeps the argument
        // exactly as passed.
        placeConfig(URL_KEY, instanceUrl);
    }

    @Override
    public String getAccessToken() {
        // Also checks for a null field, because setAccessToken keeps whatever it is given. Both
        // null and "" read back as null, which isSalesforceLoggedIn relies on.
        return this.accessToken == null ? null : this.accessToken.length() == 0 ? null : this.accessToken;
    }

    @Override
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        placeConfig(ACCESS_KEY, accessToken);
    }

    @Override
    public String getClientId() {
        return "YOUR_SALESFORCE_CLIENT_ID";
    }

    @Override
    public String getRefreshToken() {
        // Returned as stored, so after clear() this is "" rather than null, unlike the access
        // token.
        return refreshToken;
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        placeConfig(REFRESH_KEY, refreshToken);
    }

    public void setUserId(String userId) {
        this.lastUserId = userId;
        placeConfig(LAST_USER_ID, userId);
    }

    public String getLastUserId() {
        // An empty id maps to null, matching getInstanceUrl.
        return lastUserId.length() == 0 ? null : lastUserId;
    }

    public String getUserEmail() {
        // Both branches return the stored string, so an unset email comes back as "", never null,
        // and the analytics JSON in ManagedPackageTask always gets a string.
        return email.length() == 0 ? "" : email;
    }

    void setUserEmail(String email) {
        this.email = email;
        placeConfig(USER_EMAIL, email);
    }

    public String getUserBCCEmail() {
        return emailBCC.length() == 0 ? "" : emailBCC;
    }

    void setUserBCCEmail(String email) {
        this.emailBCC = email;
        placeConfig(USER_EMAIL_BCC, email);
    }

    public String getUserOrgId() {
        return organizationId.length() == 0 ? "" : organizationId;
    }

    void setUserOrgId(String organizationId) {
        this.organizationId = organizationId;
        placeConfig(USER_ORGANIZATION_ID, organizationId);
    }

    public String getUserOrgName() {
        return organizationName.length() == 0 ? "" : organizationName;
    }

    void setUserOrgName(String organizationName) {
        this.organizationName = organizationName;
        placeConfig(USER_ORGANIZATION_NAME, organizationName);
    }

    String getSettingsId() {
        return settingsId;
    }

    void setSettingsId(String settingsId) {
        this.settingsId = settingsId;
        placeConfig(SETTINGS_ID, settingsId);
    }

    String getSettingsLastModifiedDate() {
        return settingsLastModifiedDate;
    }

    void setSettingsLastModifiedDate(String settingsLastModifiedDate) {
        this.settingsLastModifiedDate = settingsLastModifiedDate;
        placeConfig(SETTINGS_LAST_MODIFIED_DATE, settingsLastModifiedDate);
    }

    void setLastAcctId(String lastAccId) {
        this.lastAccId = lastAccId;
        placeConfig(SETTINGS_LAST_ACCOUNT_ID, lastAccId);
    }

    /**
     * Every string setter above goes through here. Null becomes "" and commit writes synchronously
     * on the calling thread before returning.
     */
    private void placeConfig(String name, String value) {
        if (value == null) value = "";
        SharedPreferences.Editor editor = this.sp.edit();

        editor.putString(name, value);
        editor.commit();
    }

    /**
     * Boolean and long overloads, used by the trial grants and the supported-object flags.
     */
    private void placeConfig(String name, boolean value) {
        SharedPreferences.Editor editor = this.sp.edit();

        editor.putBoolean(name, value);
        editor.commit();
    }

    private void placeConfig(String name, long value) {
        SharedPreferences.Editor editor = this.sp.edit();

        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * Resets the session, settings and record types to "", then marks Lead, Contact and Account as
     * supported again. It leaves email, BCC email, org id and name, last user id and the trial
     * data untouched.
     */
    public void clear() {
        setRefreshToken("");
        setAccessToken("");
        setInstanceUrl("");
        setSettingsId("");
        setSettingsLastModifiedDate("");
        setLastAcctId("");
        setSfRecordTypeId("");
        setSfRecordTypeName("");
        setSfAccountRecordTypeId("");
        setSfAccountRecordTypeName("");
        // Supported-object flags are keyed by the bare object name. Writing true matches the
        // default that isObjectSupported returns for an absent key.
        setValueForSupportedObject("Lead", true);
        setValueForSupportedObject("Contact", true);
        setValueForSupportedObject("Account", true);
    }

    /**
     * @return true if the user should be getting the version features
     */
    private boolean getUserGetsVersionFeatures() {
        // Defaults to true, so on a fresh install getCanUseAdvancedFeatures is already true until
        // this is set to false.
        return sp.getBoolean(VERSION_FEATURES, true);
    }

    public void setUserGetsVersionFeatures(boolean eightThreeFeatures) {
        sp.edit().putBoolean(VERSION_FEATURES, eightThreeFeatures).commit();
    }


    /**
     * @return true if the user has a valid managed package license in their Salesforce org
     */
    public boolean getManagedPackageLicense() {
        return sp.getBoolean(MANAGED_PACKAGE_VALID, false);
    }

    public void setManagedPackageLicense(boolean valid) {
        sp.edit().putBoolean(MANAGED_PACKAGE_VALID, valid).commit();
    }

    /**
     * @return true if the user currently has permission to see the advanced features
     */
    public boolean getCanUseAdvancedFeatures() {
        // Any one of three sources grants access. For example, version features turned off, no
        // managed package license and tradeshow mode on still gives true.
        return getUserGetsVersionFeatures() || getManagedPackageLicense() || ScanBizCardApplication.getInstance().isTradeshowModeEnabled();
    }

    public boolean isSalesforceLoggedIn() {
        // Logged in means only a non-empty access token, so clear() logs out by storing "".
        return getAccessToken() != null;
    }

    /**
     * Reads the stored count and writes count plus one, so 4 becomes 5. It commits synchronously.
     */
    public void incNumScans(int n) {
        int numScans = getNumScans();
        sp.edit().putInt(NUM_EXPORTS, numScans + 1).commit();
    }

    public int getNumScans() {
        return sp.getInt(NUM_EXPORTS, 0);
    }

    /**
     * Sets the cached flag and persists it, stores an absolute expiry thirty days ahead, and marks
     * the managed package licensed. That last step makes getCanUseAdvancedFeatures true.
     */
    public void grantForEntTrial() {
        alreadyAvailedEntTrialService = true;
        long currentTimeStamp = System.currentTimeMillis();
        // 60*60*24*30 is 2,592,000 seconds, which fits in int. Multiplying by 1000L promotes the
        // result to long, giving 2,592,000,000 ms.
        long oneMonthFromNow = currentTimeStamp + (60 * 60 * 24 * 30) * 1000L;
        placeConfig(SBC_ENT_TRIAL_EXPIRIATION_DATE, oneMonthFromNow);
        placeConfig(ALREADY_AVAILED_SBC_ENT_TRIAL, true);
        SharePrefsDataProvider.getInstance().setManagedPackageLicense(true);
    }

    /**
     * Same thirty-day deadline as the enterprise trial, but it leaves the managed package license
     * unchanged.
     */
    public void grantForPremTrial() {
        alreadyAvailedPremTrialService = true;
        long currentTimeStamp = System.currentTimeMillis();
        long oneMonthFromNow = currentTimeStamp + (60 * 60 * 24 * 30) * 1000L;
        placeConfig(SBC_PREM_TRIAL_EXPIRIATION_DATE, oneMonthFromNow);
        placeConfig(ALREADY_AVAILED_SBC_PREM_TRIAL, true);
    }

    /**
     * With no trial ever granted, the default deadline 0 makes this true, so a never-started trial
     * counts as expired.
     */
    public boolean hasEntTrialExpired(){
        long currentTimeStamp = System.currentTimeMillis();
        long oneDay = sp.getLong(SBC_ENT_TRIAL_EXPIRIATION_DATE,0);
        return currentTimeStamp > oneDay;
    }

    public boolean hasPremiumTrialExpired(){
        long currentTimeStamp = System.currentTimeMillis();
        long oneDay = sp.getLong(SBC_PREM_TRIAL_EXPIRIATION_DATE,0);
        return currentTimeStamp > oneDay;
    }

    /**
     * Returns the cached field loaded at construction and set by grantForEntTrial, not a fresh
     * preferences read.
     */
    public boolean hasAlreadyAvailedEntTrialService() {
        return alreadyAvailedEntTrialService;
    }


    public boolean hasAlreadyAvailedPremTrialService() {
        return alreadyAvailedPremTrialService;
    }


    public String getSfRecordTypeId() {
        return recordTypeId;
    }

    public void setSfRecordTypeId(String recordTypeId) {
        this.recordTypeId = recordTypeId;
        placeConfig(SF_RECORD_TYPE_ID, recordTypeId);
    }

    public void setSfRecordTypeName(String recordTypeName) {
        this.recordTypeName = recordTypeName;
        placeConfig(SF_RECORD_TYPE_NAME, recordTypeName);

    }

    public String getSfAccountRecordTypeId() {
        return accountRecordTypeId;
    }

    public void setSfAccountRecordTypeId(String accountRecordTypeId) {
        this.accountRecordTypeId = accountRecordTypeId;
        placeConfig(SF_ACCOUNT_RECORD_TYPE_ID, accountRecordTypeId);
    }

    public void setSfAccountRecordTypeName(String accountRecordTypeName) {
        this.accountRecordTypeName = accountRecordTypeName;
        placeConfig(SF_ACCOUNT_RECORD_TYPE_NAME, accountRecordTypeName);
    }

    /**
     * An object with no stored flag counts as supported.
     */
    public boolean isObjectSupported(String sfObjectName) {
        return sp.getBoolean(sfObjectName, true);
    }

    void setValueForSupportedObject(String sfObjectName, boolean supported) {
        placeConfig(sfObjectName, supported);
    }

    /**
     * Builds a key such as "salesforce_Lead_def_record_type_id". getDefRecordTypeID must build it
     * the same way to read the value back.
     */
    public void setDefRecordTypeID(String objectName, String recordTypeID) {
        sp.edit().putString(SALESFORCE_PREFIX + objectName + "_def_record_type_id", recordTypeID).commit();
    }

    /**
     * Empties the default for four object names. Each write is committed separately, and "" is
     * also what getDefRecordTypeID returns for a missing key.
     */
    public void clearDefRecordTypes() {
        sp.edit().putString(SALESFORCE_PREFIX + "PersonAccount" + DEF_RECORD_TYPE_ID, "").commit();
        sp.edit().putString(SALESFORCE_PREFIX + "Lead" + DEF_RECORD_TYPE_ID, "").commit();
        sp.edit().putString(SALESFORCE_PREFIX + "Contact" + DEF_RECORD_TYPE_ID, "").commit();
        sp.edit().putString(SALESFORCE_PREFIX + "Account" + DEF_RECORD_TYPE_ID, "").commit();

    }

    private static final String DEF_RECORD_TYPE_ID = "_def_record_type_id";

    public String getDefRecordTypeID(String objectName) {
        return sp.getString(SALESFORCE_PREFIX + objectName + DEF_RECORD_TYPE_ID, "");
    }

    public long getBackupDate() {
        return sp.getLong(BACKUP_DATE, 0);
    }

    public void setBackupDate(long backupDate){
        sp.edit().putLong(BACKUP_DATE, backupDate).commit();
    }

    public String getBackupSize(){
        // Returns "-" when no backup size has been saved.
        return sp.getString(BACKUP_SIZE, "-");
    }

    public void setBackupSize(String  backupSize){
         sp.edit().putString(BACKUP_SIZE, backupSize).commit();
    }

    public String getBackupEmail(){
        return sp.getString(BACKUP_EMAIL, "");
    }

    public void setBackupEmail(String  backupEmail){
        sp.edit().putString(BACKUP_EMAIL, backupEmail).commit();
    }

    /**
     * True once the stored reminder time has passed. With nothing saved, the default 0 makes it
     * true at once.
     */
    public boolean isNewAppVersionRemindLater(){
        long currentTimeStamp = System.currentTimeMillis();
        long oneDay = sp.getLong(NEW_VERSION_REMIND_LATER,0);
        return currentTimeStamp> oneDay;
    }

    public void saveNewAppVersionRemindLater(){
        long currentTimeStamp = System.currentTimeMillis();
        // 60*60*24*4 seconds times 1000L is 345,600,000 ms, so the reminder is suppressed for four
        // days from now.
        long oneDay = currentTimeStamp + (60 * 60 * 24 * 4) * 1000L;
        sp.edit().putLong(NEW_VERSION_REMIND_LATER, oneDay).commit();
    }

    public boolean getESCAutoExportSF(){
        return sp.getBoolean(ESC_AUTO_EXPORT_TO_SF,false);
    }

    public void setESCAutoExportSF(boolean status){
        sp.edit().putBoolean(ESC_AUTO_EXPORT_TO_SF, status).commit();
    }

    public boolean getSFEnterpriseLicenseStatus(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        try {
            dateFormat.parse("1/5/2018");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Requires both the enterprise check in VersionUtils and the stored flag, so the flag
        // alone is not enough.
        return VersionUtils.isEnterpriseUser() && (sp.getBoolean(ENTERPRISE_LICENSE_STATUS,false));
    }

    public void setSFEnterpriseLicenseStatus(boolean status){
        sp.edit().putBoolean(ENTERPRISE_LICENSE_STATUS, status).commit();
    }

    public boolean isESCFolderActive(){
        return sp.getBoolean(ESC_FOLDER_ACTIVE,false);
    }

    /**
     * A one-way flag: this setter only writes true, and nothing in this class resets it.
     */
    public void setESCFolderActive(){
        sp.edit().putBoolean(ESC_FOLDER_ACTIVE,true).commit();
    }

    public boolean isESCSettingsActive(){
        return sp.getBoolean(ESC_SETTINGS_ACTIVE,false);
    }

    public void setESCSettingsActive(boolean status){
        sp.edit().putBoolean(ESC_SETTINGS_ACTIVE,status).commit();
    }

    public boolean isHideESCExportSFPopup(){
        return sp.getBoolean(HIDE_ESC_EXPORT_SF_POPUP, false);
    }

    public void setHideESCExportSFPopup(boolean status){
        sp.edit().putBoolean(HIDE_ESC_EXPORT_SF_POPUP, status).commit();
    }

    public boolean isSFSigCaptureProduct(){
        return sp.getBoolean(SF_SIG_CAPTURE_PRODUCT, false);
    }


    public void setSFSigCaptureProduct(boolean status){
        sp.edit().putBoolean(SF_SIG_CAPTURE_PRODUCT, status).commit();
    }

    public boolean isLoginWithNonEnterpriseUser(){
        // Defaults to true, unlike most flags here, so a user counts as non-enterprise until this
        // is set to false.
        return sp.getBoolean(SF_NON_ENTERPRISE_USER, true);
    }

    public void setLoginWithNonEnterpriseUser(boolean status){
        sp.edit().putBoolean(SF_NON_ENTERPRISE_USER, status).commit();
    }

    public boolean isESCNotificationAdded(){
        return sp.getBoolean(ESC_NOTIFICATION_ADDED, false);
    }

    public void setESCNotificationAdded(){
        sp.edit().putBoolean(ESC_NOTIFICATION_ADDED, true).commit();
    }

    public int escNotificationCount(){
        // Defaults to 1, so the first updateNotificationCount stores 2.
        return sp.getInt(ESC_NOTIFICATION_COUNT, 1);
    }

    public void updateNotificationCount(){
        int escNotificationCount = escNotificationCount();
        ++escNotificationCount;
        sp.edit().putInt(ESC_NOTIFICATION_COUNT, escNotificationCount).commit();
    }

    public void saveNotificationList(List<String> listOfMessage) {
        Gson gson = new Gson();
        String jsonText = gson.toJson(listOfMessage);
        // Stored as a Gson JSON array and written with apply, which is asynchronous, unlike the
        // commit calls in the setters above.
        sp.edit().putString(SBC_NOTIFICATION_LIST, jsonText).apply();;
    }

    public List<String> getNotificationList() {
        Gson gson = new Gson();
        String jsonText = sp.getString(SBC_NOTIFICATION_LIST, null);
        // With no saved list, getString gives null and Gson returns null for null input, so
        // callers receive null rather than an empty list.
        return gson.fromJson(jsonText, new TypeToken<ArrayList<String>>() {}.getType());
    }

    /**
     * The key is used exactly as given, with no prefix, and shares the same preferences file as
     * every key above.
     */
    public void saveStringList(String key, List<String> list) {
        Gson gson = new Gson();
        String jsonText = gson.toJson(list);
        sp.edit().putString(key, jsonText).apply();;
    }

    public List<String> getStringList(String key) {
        Gson gson = new Gson();
        String jsonText = sp.getString(key, null);
        return gson.fromJson(jsonText, new TypeToken<ArrayList<String>>() {}.getType());
    }

    public boolean isScanAllowed(){
        long currentTimeStamp = System.currentTimeMillis();
        long twentyMinuteFromNow = sp.getLong(SCAN_ALLOWED,0);
        // Scanning is allowed if any one condition holds: premium, the isUSAStore flag is not set,
        // fewer than 5 cards have been scanned, the stored deadline has passed, or a
        // signature-capture account exists. For example, a non-premium USA-store user with 5 cards
        // and no accounts stays blocked after saveScanAllowed.
        return (VersionUtils.isPremium() || !sp.getBoolean("isUSAStore", false) || SalesforceAnalyticsData.getInstance().getAllCardsScannedCount() < 5
                || currentTimeStamp> twentyMinuteFromNow || CBSigCapData.getInstance().getAccountCount()!=0);
    }

    public void saveScanAllowed(){
        long currentTimeStamp = System.currentTimeMillis();
        // 60*5 seconds times 1000L is 300,000 ms, so the block lifts five minutes after this call.
        long twentyMinuteFromNow = currentTimeStamp + (60 * 5)* 1000L;
        sp.edit().putLong(SCAN_ALLOWED, twentyMinuteFromNow).commit();
    }

    public boolean isHideAutoExportDialog(){
      return sp.getBoolean(HIDE_AUTO_EXPORT_DIALOG,false);
    }

    /**
     * Only sets true, with apply. The same one-way pattern is used for the force-reset,
     * Salesforce-login and premium-upgrade flags below.
     */
    public void setHideAutoExportDialog(){
        sp.edit().putBoolean(HIDE_AUTO_EXPORT_DIALOG,true).apply();
    }

    public boolean isQuickScanEnabled(){
        return sp.getBoolean(QUICK_SCAN_ENABLED,false);
    }

    public void setQuickScanEnabled(boolean isEnabled){
        sp.edit().putBoolean(QUICK_SCAN_ENABLED,isEnabled).apply();
    }

    public boolean isAutoAddressBookEnabled(){
        return sp.getBoolean(AUTO_ADD_ADDRESS_BOOK_ENABLED,false);
    }

    public void setAutoAddressBookEnabled(boolean isEnabled){
        sp.edit().putBoolean(AUTO_ADD_ADDRESS_BOOK_ENABLED,isEnabled).apply();
    }

    public String getLastUpdateDate(){
        return sp.getString(SAVE_LAST_UPDATE_DATE,"");
    }

    /**
     * Stored as the caller's string with no parsing, and getLastUpdateDate returns "" when nothing
     * has been saved.
     */
    public void setLastUpdateDAte(String lastUpdateDate){
        sp.edit().putString(SAVE_LAST_UPDATE_DATE,lastUpdateDate).apply();
    }

    public boolean isHideForceResetMTDialog(){
        return sp.getBoolean(HIDE_FORCE_RESET_MT_DIALOG,false);
    }

    public void setHideForceResetMTDialog(){
         sp.edit().putBoolean(HIDE_FORCE_RESET_MT_DIALOG,true).apply();
    }

    public boolean isLoginWithSalesForce(){
        return sp.getBoolean(IS_SALESFORCE_LOGIN,false);
    }

    public void setLoginWithSalesForce(){
        sp.edit().putBoolean( IS_SALESFORCE_LOGIN,true).apply();
    }

    public boolean isUpgradedToPremium(){
        return sp.getBoolean( IS_UPGRADED_TO_PREMIUM,false);
    }

    public void setUpgradedToPremium(){
        sp.edit().putBoolean( IS_UPGRADED_TO_PREMIUM,true).apply();
    }

    public boolean isNabUploadCompleted(){
        return sp.getBoolean(IS_NAB_UPLOAD_COMPLETED,false);
    }

    public void setNabUploadCompleted(boolean isCompleted){
        sp.edit().putBoolean(IS_NAB_UPLOAD_COMPLETED, isCompleted).apply();
    }

    /**
     * Returns a fixed string.
     */
    public String getClientString() {
        return "scanbiz/scanbiz/";
    }
}
