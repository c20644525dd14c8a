package com.zaldenex.nab;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.SBCLog;

/**
 * The Smart OCR (CircleBack) choices and account of this device, kept in the app's shared
 * preferences.
 */
public class CircleBackPreferences {

    private static final String K_OPTIN = "cb_optin";
    private static final String K_INTERNAL_OPTIN = "cb_internal_optin";
    private static final String K_PRIVACY = "cb_privacy";
    private static final String K_SHOWN = "cb_optin_shown";
    private static final String K_USER_ID = "cb_user_id";
    private static final String K_ACCESS_ID = "cb_access_id";
    private static final String K_TELSAVEX_USER_ID = "telsavex_user_id";
    private static final String K_FIRST_UPLOAD = "cb_first_upload";
    private static final String K_FIRST_UPLOAD_SBC = "cb_first_upload_sbc";
    private static final String K_FIRST_SBC_UPLOAD_NEW_PIPELINE = "cb_first_sbc_upload_new_pipeline";
    private static final String K_SBC_RAW_HASHES = "SBCRawHashesMap";
    private static final String K_NAB_RAW_HASHES = "NabRawHashesMap";
    private static final String K_LAST_DOWNLOAD = "cb_last_download_timestamp";
    private static final String K_STATS_UPLOAD = "cb_stats_upload";

    private static SharedPreferences prefs() {
        return ScanBizCardApplication.getInstance().getSharedPreferences();
    }

    public static boolean getOptin() {
        return prefs().getBoolean(K_OPTIN, false);
    }

    public static void setOptin(boolean optin) {
        prefs().edit().putBoolean(K_OPTIN, optin).commit();
    }

    /**
     * Set when the opt-in came from the user's Salesforce organisation rather than from the user.
     */
    public static void setInternalOptin(boolean internal) {
        prefs().edit().putBoolean(K_INTERNAL_OPTIN, internal).commit();
    }

    /** Whether the user opened the privacy policy from the opt-in screen. */
    public static boolean getPrivacy() {
        return prefs().getBoolean(K_PRIVACY, false);
    }

    public static void setPrivacy(boolean privacy) {
        prefs().edit().putBoolean(K_PRIVACY, privacy).commit();
    }

    /** Whether the opt-in screen was shown. */
    public static void setShown(boolean shown) {
        prefs().edit().putBoolean(K_SHOWN, shown).commit();
    }

    /** The sync-service user id from anonymous registration; null before it. */
    public static String getUserId() {
        return prefs().getString(K_USER_ID, null);
    }

    public static void setUserId(String userId) {
        prefs().edit().putString(K_USER_ID, userId).commit();
    }

    public static String getAccessId() {
        return prefs().getString(K_ACCESS_ID, null);
    }

    public static void setAccessId(String accessId) {
        prefs().edit().putString(K_ACCESS_ID, accessId).commit();
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUserId()) && !TextUtils.isEmpty(getAccessId());
    }

    /**
     * Forgets the sync-service account and what was uploaded to it, so the next run registers
     * again and uploads everything.
     */
    public static void logOut() {
        prefs().edit().remove(K_USER_ID).remove(K_ACCESS_ID).remove(K_FIRST_UPLOAD)
                .remove(K_FIRST_UPLOAD_SBC).remove(K_LAST_DOWNLOAD).commit();
    }

    /** The contacts (NAB) service user id; empty before it is fetched. */
    public static String getTelsaVexUserId() {
        return prefs().getString(K_TELSAVEX_USER_ID, "");
    }

    public static void setTelsaVexUserId(String userId) {
        prefs().edit().putString(K_TELSAVEX_USER_ID, userId).commit();
    }

    public static boolean firstUploadDone() {
        return prefs().getBoolean(K_FIRST_UPLOAD, false);
    }

    public static void setFirstUpload() {
        prefs().edit().putBoolean(K_FIRST_UPLOAD, true).commit();
    }

    public static boolean firstUploadDoneSBC() {
        return prefs().getBoolean(K_FIRST_UPLOAD_SBC, false);
    }

    public static void setFirstUploadSBC() {
        prefs().edit().putBoolean(K_FIRST_UPLOAD_SBC, true).commit();
    }

    /** True until the first SBC upload after the new pipeline has begun. */
    public static boolean getFirstSBCUploadAfterNewPipeline() {
        return prefs().getBoolean(K_FIRST_SBC_UPLOAD_NEW_PIPELINE, true);
    }

    public static void setFirstSBCUploadAfterNewPipeline() {
        prefs().edit().putBoolean(K_FIRST_SBC_UPLOAD_NEW_PIPELINE, false).commit();
    }

    /** JSON object of card id to the MD5 of the card as last queued; null before the first. */
    public static String getSBCRawHashesMap() {
        return prefs().getString(K_SBC_RAW_HASHES, null);
    }

    public static void setSBCRawHashesMap(String hashes) {
        prefs().edit().putString(K_SBC_RAW_HASHES, hashes).commit();
    }

    /** JSON object of raw contact id to the MD5 of the contact as last uploaded; null before. */
    public static String getNabRawHashesMap() {
        return prefs().getString(K_NAB_RAW_HASHES, null);
    }

    public static void setNabRawHashesMap(String hashes) {
        prefs().edit().putString(K_NAB_RAW_HASHES, hashes).commit();
    }

    public static void setLastDownloadTimestamp(long serverTime) {
        prefs().edit().putLong(K_LAST_DOWNLOAD, serverTime).commit();
    }

    public static void setStatsUpload(boolean uploaded) {
        prefs().edit().putBoolean(K_STATS_UPLOAD, uploaded).commit();
    }

    public static void trackError(String error) {
        SBCLog.e("CircleBack error: " + error);
    }
}
