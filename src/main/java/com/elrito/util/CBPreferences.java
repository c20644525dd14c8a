/*
 * Stores the app's settings and session data in one private SharedPreferences file and exposes a
 * typed getter or setter for each fixed key, so callers never handle key strings. The file is
 * opened lazily through the application instance and cached in a static field that every accessor
 * shares. Every put is written with commit, which blocks until the value is on disk, while both
 * removal methods use apply, which writes in the background. The device id is derived once and
 * read back from storage afterwards, and CBLog reads the HTTP logging flag from here on every log
 * call.
 */
package com.elrito.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.fenbetec.ScanBizCardApplication;

import java.util.HashSet;
import java.util.Set;

public class CBPreferences {
    /**
     * File name passed to getSharedPreferences; changing it points every accessor at a new, empty
     * file.
     */
    private static final String APP_PREFERENCE_NAME = "app_preference";
    /**
     * The key strings below are what is stored on disk, so editing a string orphans values already
     * saved under the old one. Several strings do not match their constant names, for example
     * KEY_EXPORT_LIMIT is stored as "unlimitedSfExport_limit".
     */
    private static final String KEY_UNIQUE_ID = "key_unique_id";
    private static final String KEY_CALENDAR_PERMISSION = "key_calendar_permission";
    private static final String KEY_CAMERA_PERMISSION = "key_camera_permission";
    private static final String KEY_CONTACTS_PERMISSION = "key_contacts_permission";
    /**
     * Cached handle, filled on first use by getAppPreference and shared by every method in this
     * class.
     */
    private static SharedPreferences preferences;
    private static final String KEY_LOG_REQUEST = "key_log_request";
    private static final String KEY_MOVE_FILES_TO_INTERNAL = "key_move_files_to_internal";
    private static final String KEY_LOGIN_TOKEN = "key_login_token";
    private static final String KEY_LOGIN_TRACKING_ID = "key_tracking_id";
    private static final String KEY_LOGIN_USER = "key_login_user";
    private static final String KEY_LOGIN_PASS = "key_login_pass";
    private static final String KEY_CB_CORE_VERSION = "cb_core_version";
    private static final String KEY_ACCOUNT_CREATED_1 = "key_account_created_1";
    private static final String KEY_BENEFITS_REMIND_LATER = "key_benefits_remind_later";
    private static final String KEY_SIGCAP_SELECTED_ACCOUNT = "key_sigcap_selected_account";
    private static final String KEY_SIGNEDIN_SSO = "key_signedin_sso";
    private static final String KEY_EXPORT_RESET = "export_reset";
    private static final String KEY_CONTACT_SAVER_STATE = "key_contact_saver_state";
    private static final String KEY_SIGCAP_SELECTED_EMAIL = "key_sigcap_selected_email";
    private static final String KEY_SIGCAP_SELECTED_CONTEXT = "key_sigcap_selected_context";
    private static final String KEY_SIGCAP_SAVED_CONTACTS_COUNT = "key_sigcap_saved_contacts_count";
    private static final String KEY_EXPORT_LIMIT = "unlimitedSfExport_limit";
    private static final String KEY_CONTACT_SORT_ORDER = "contact_sort_order";
    private static final String KEY_MIGRATION_LOGOUT = "migrationLogout";
    private static final String KEY_SIGCAP_EXPORTED_COUNT = "key_sigcap_exported_count";
    private static final String KEY_IS_UNLIMITED_EXPORT = "unlimitedSfExport";
    private static final String KEY_ESC_HELP_SEEN = "key_esc_help_seen";
    private static final String KEY_ESC_INITIAL_SEEN = "key_esc_initial_seen";
    private static final String KEY_SIGCAP_SELECTED_PRINCIPAL_ID = "key_sigcap_selected_account_principal";

    private static final String KEY_SIGCAP_MASTER_EMAIL = "sigcap_master_email";
    private static final String KEY_ESC_THANK_YOU = "key_esc_thank_you";
    private static final String KEY_SSO_CONTEXT_TYPE = "key_sso_context_type";

    /**
     * All accessors go through here, so none of them may run before the application instance
     * exists.
     */
    private static SharedPreferences getAppPreference() {
        if (preferences == null)
            resetInstance();
        return preferences;
    }

    /**
     * getSharedPreferences returns the same instance for the same name within a process, so
     * running this more than once still yields one shared object.
     */
    private static void resetInstance() {
        preferences = ScanBizCardApplication.getInstance().getSharedPreferences(APP_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Returns a stable per-install id: computed on the first call, saved, and returned from
     * storage on every later call.
     */
    public static String getUniqueId() {
        String uniqueId = getAppPreference().getString(KEY_UNIQUE_ID, null);
        if (uniqueId == null) {
            String serial = Build.SERIAL;
            // When the hardware serial reads as Build.UNKNOWN, the secure Android id is used as
            // the source instead.
            if (serial.equals(Build.UNKNOWN)) {
                serial = Settings.Secure.getString(
                        ScanBizCardApplication.getInstance().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            // The stored id is the hash output rather than the raw serial or Android id.
            uniqueId = CBCryptoUtils.sha1Hash(serial);
            // commit makes the value durable before returning, so a second call reads it back
            // instead of deriving it again.
            getAppPreference().edit().putString(KEY_UNIQUE_ID, uniqueId).commit();
        }
        return uniqueId;
    }

    public static void saveLogHttpRequest(boolean log) {
        getAppPreference().edit().putBoolean(KEY_LOG_REQUEST, log).commit();
    }

    /**
     * Defaults to false, so request logging stays off until saveLogHttpRequest(true) is called.
     */
    public static boolean isLogHttpRequest() {
        return getAppPreference().getBoolean(KEY_LOG_REQUEST, false);

    }

    public static void saveLoginToken(String token) {
        getAppPreference().edit().putString(KEY_LOGIN_TOKEN, token).commit();
    }

    /**
     * Returns null until saveLoginToken or saveNewLogin has stored a token.
     */
    public static String getLoginToken() {
        return getAppPreference().getString(KEY_LOGIN_TOKEN, null);
    }

    public static String getLoginUser() {
        return getAppPreference().getString(KEY_LOGIN_USER, null);
    }

    /**
     * Only the user name is removed; the token and password keys written by saveNewLogin are left
     * in place.
     */
    public static void removeLoginUser() {
        getAppPreference().edit().remove(KEY_LOGIN_USER).apply();
    }

    /**
     * The password is stored encrypted by saveNewLogin or savePassword and decrypted here on each
     * read; when nothing is stored, null is what gets passed to decrypt.
     */
    public static String getLoginPass() {
        return CBCryptoUtils.decrypt(getAppPreference().getString(KEY_LOGIN_PASS, null));
    }

    public static void saveTrackingID(String trackingID) {
        getAppPreference().edit().putString(KEY_LOGIN_TRACKING_ID, trackingID).commit();
    }

    public static String getTrackingID() {
        return getAppPreference().getString(KEY_LOGIN_TRACKING_ID, null);
    }

    /**
     * Token, user and encrypted password go into one editor, so the single commit writes all three
     * together.
     */
    public static void saveNewLogin(String token, String user, String pass) {
        getAppPreference().edit().putString(KEY_LOGIN_TOKEN, token)
                .putString(KEY_LOGIN_USER, user)
                .putString(KEY_LOGIN_PASS, CBCryptoUtils.encrypt(pass))
                .commit();
    }

    public static void savePassword(String pass) {
        getAppPreference().edit().putString(KEY_LOGIN_PASS, CBCryptoUtils.encrypt(pass))
                .commit();
    }

    public static void saveCBCoreVersion(String version) {
        getAppPreference().edit().putString(KEY_CB_CORE_VERSION, version)
                .commit();
    }

    /**
     * Returns an empty string rather than null when no version has been saved.
     */
    public static String getCBCoreVersion() {
        return getAppPreference().getString(KEY_CB_CORE_VERSION, "");
    }

    public static boolean isCBAccountCreated() {
        return getAppPreference().getBoolean(KEY_ACCOUNT_CREATED_1, false);
    }

    public static void saveCBAccountCreated(boolean created) {
        getAppPreference().edit().putBoolean(KEY_ACCOUNT_CREATED_1, created).commit();
    }

    /**
     * Stores an absolute time one week ahead: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which fits
     * in an int, so the product does not overflow before it is added to the long current time.
     */
    public static void saveBenefitsRemindLater() {
        long millisInFuture = System.currentTimeMillis() + 1000 /* milliseconds */ * 60 /* seconds */ * 60 /* minutes */ * 24 /* hours */ * 7 /* days */;
        getAppPreference().edit().putLong(KEY_BENEFITS_REMIND_LATER, millisInFuture).commit();
    }

    /**
     * Removing the key leaves no reminder time stored; there is no getter for it in this class.
     */
    public static void removeBenefitsRemindLater() {
        getAppPreference().edit().remove(KEY_BENEFITS_REMIND_LATER).apply();
    }

    public static void saveSigCapSelectedAccount(int accountType) {
        getAppPreference().edit().putInt(KEY_SIGCAP_SELECTED_ACCOUNT, accountType).commit();
    }

    /**
     * Returns 0 when no account type has been saved.
     */
    public static int getSigCapSelectedAccount() {
        return getAppPreference().getInt(KEY_SIGCAP_SELECTED_ACCOUNT, 0);
    }

    public static void saveEscHelpSeen(boolean seen) {
        getAppPreference().edit().putBoolean(KEY_ESC_HELP_SEEN, seen).commit();
    }

    public static boolean isEscHelpSeen() {
        return getAppPreference().getBoolean(KEY_ESC_HELP_SEEN, false);
    }

    public static void saveEscInitialSeen(boolean seen) {
        getAppPreference().edit().putBoolean(KEY_ESC_INITIAL_SEEN, seen).commit();
    }

    public static boolean isEscInitialSeen() {
        return getAppPreference().getBoolean(KEY_ESC_INITIAL_SEEN, false);
    }

    public static boolean isSignedInWithSSO() {
        return getAppPreference().getBoolean(KEY_SIGNEDIN_SSO, false);
    }

    public static void saveSignedInWithSSO(boolean signedIn) {
        getAppPreference().edit().putBoolean(KEY_SIGNEDIN_SSO, signedIn).commit();
    }

    public static boolean isUnlimitedExportSF() {
        return getAppPreference().getBoolean(KEY_IS_UNLIMITED_EXPORT, false);
    }

    public static void saveIsUnlimitedExportSF(boolean isUnlimited) {
        getAppPreference().edit().putBoolean(KEY_IS_UNLIMITED_EXPORT, isUnlimited).commit();
    }

    public static boolean isExportsReset() {
        return getAppPreference().getBoolean(KEY_EXPORT_RESET, false);
    }

    /**
     * Only ever sets the flag to true; nothing in this class clears it.
     */
    public static void saveExportReset() {
        getAppPreference().edit().putBoolean(KEY_EXPORT_RESET, true).commit();
    }

    public static boolean isMigrationLogout() {
        return getAppPreference().getBoolean(KEY_MIGRATION_LOGOUT, false);
    }

    public static void saveMigrationLogout(boolean logout) {
        getAppPreference().edit().putBoolean(KEY_MIGRATION_LOGOUT, logout).commit();
    }

    /**
     * Stores a raw int state; getContactSaverStatus returns 0 when nothing has been saved.
     */
    public static void saveContactSaverStatus(int contactSaverStatus) {
        getAppPreference().edit().putInt(KEY_CONTACT_SAVER_STATE, contactSaverStatus).commit();
    }
    public static void saveSigCapMasterEmail(String masterEmail) {
        getAppPreference().edit().putString(KEY_SIGCAP_MASTER_EMAIL, masterEmail).commit();
    }
    public static String getSigCapMasterEmail() {
        return getAppPreference().getString(KEY_SIGCAP_MASTER_EMAIL, "");
    }

    public static int getContactSaverStatus() {
        return getAppPreference().getInt(KEY_CONTACT_SAVER_STATE, 0);
    }

    public static void saveSigCapSelectedEmail(String email) {
        getAppPreference().edit().putString(KEY_SIGCAP_SELECTED_EMAIL, email).commit();
    }

    /**
     * This and the other sig-cap string getters default to an empty string, not null.
     */
    public static String getSigCapSelectedEmail() {
        return getAppPreference().getString(KEY_SIGCAP_SELECTED_EMAIL, "");
    }

    public static void saveSigCapSelectedContext(String context) {
        getAppPreference().edit().putString(KEY_SIGCAP_SELECTED_CONTEXT, context).commit();
    }

    public static String getSigCapSelectedContext() {
        return getAppPreference().getString(KEY_SIGCAP_SELECTED_CONTEXT, "");
    }

    public static void saveSigCapSavedContactsCount(int count) {
        getAppPreference().edit().putInt(KEY_SIGCAP_SAVED_CONTACTS_COUNT, count).commit();
    }

    public static int getSigCapSavedContactsCount() {
        return getAppPreference().getInt(KEY_SIGCAP_SAVED_CONTACTS_COUNT, 0);
    }

    /**
     * Limit and exported count are separate keys; this class does not compare them.
     */
    public static void saveSFExportLimitCount(int count) {
        getAppPreference().edit().putInt(KEY_EXPORT_LIMIT, count).commit();
    }

    public static int getSFExportLimitCount() {
        return getAppPreference().getInt(KEY_EXPORT_LIMIT, 0);
    }

    public static void saveSigCapExportedCount(int count) {
        getAppPreference().edit().putInt(KEY_SIGCAP_EXPORTED_COUNT, count).commit();
    }

    public static int getSigCapExportedCount() {
        return getAppPreference().getInt(KEY_SIGCAP_EXPORTED_COUNT, 0);
    }

    public static void saveSigCapSelectedPrincipalId(String principalId) {
        getAppPreference().edit().putString(KEY_SIGCAP_SELECTED_PRINCIPAL_ID, principalId).commit();
    }

    public static String getSigCapSelectedPrincipalId() {
        return getAppPreference().getString(KEY_SIGCAP_SELECTED_PRINCIPAL_ID, "");
    }

    public static void saveContactSortOrder(int order) {
        getAppPreference().edit().putInt(KEY_CONTACT_SORT_ORDER, order).commit();
    }

    /**
     * Defaults to 1, unlike the other int getters here, which default to 0.
     */
    public static int getContactSortOrder() {
        return getAppPreference().getInt(KEY_CONTACT_SORT_ORDER, 1);
    }

    /**
     * Defaults to true, so the thank-you screen shows until it is explicitly turned off.
     */
    public static boolean getEscShowThankYou() {
        return getAppPreference().getBoolean(KEY_ESC_THANK_YOU, true);
    }

    public static void setEscShowThankYou(boolean show) {
        getAppPreference().edit().putBoolean(KEY_ESC_THANK_YOU, show).commit();
    }

    /**
     * A new empty HashSet is the default, so callers get an empty set rather than null when
     * nothing is stored. Android requires that a set returned from a stored value is not modified
     * in place; save a new set instead.
     */
    public static Set<String> getSsoContextTypes() {
        Set<String> defaultSet = new HashSet<>();
        return getAppPreference().getStringSet(KEY_SSO_CONTEXT_TYPE, defaultSet);
    }

    /**
     * Replaces the whole stored set under one key; there is no per-item add or remove.
     */
    public static void saveSsoContextTypes(Set<String> ssoContextType) {
        getAppPreference().edit().putStringSet(KEY_SSO_CONTEXT_TYPE, ssoContextType).commit();
    }

    public static boolean isCameraPermission() {
        return getAppPreference().getBoolean(KEY_CAMERA_PERMISSION, false);
    }

    public static void saveCameraPermission(boolean ok) {
        getAppPreference().edit().putBoolean(KEY_CAMERA_PERMISSION, ok).commit();
    }

    public static boolean isCalendarPermission() {
        return getAppPreference().getBoolean(KEY_CALENDAR_PERMISSION, false);
    }

    public static void saveCalendarPermission(boolean ok) {
        getAppPreference().edit().putBoolean(KEY_CALENDAR_PERMISSION, ok).commit();
    }

    public static boolean isContactsPermission() {
        return getAppPreference().getBoolean(KEY_CONTACTS_PERMISSION, false);
    }

    public static void saveContactsPermission(boolean ok) {
        getAppPreference().edit().putBoolean(KEY_CONTACTS_PERMISSION, ok).commit();
    }

    /**
     * One-way marker: saveFilesMovedToInternal only ever writes true.
     */
    public static boolean isFilesMovedToInternal() {
        return getAppPreference().getBoolean(KEY_MOVE_FILES_TO_INTERNAL, false);
    }

    public static void saveFilesMovedToInternal() {
        getAppPreference().edit().putBoolean(KEY_MOVE_FILES_TO_INTERNAL, true).commit();
    }
}
