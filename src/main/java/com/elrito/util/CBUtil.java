/*
 * Holds shared helpers for the app: one lazily created network request queue, app and OS version
 * strings, dp-to-pixel conversion, phone and email string cleanup, timestamp parsing, picking the
 * primary job from a list, and two Gson exclusion strategies for serializing contacts. The queue
 * and the version lookups go through the application instance, so those calls must come after it
 * exists. The other helpers are independent of each other and keep no state.
 */
package com.elrito.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.elrito.bean.CBContactJobBean;
import com.elrito.bean.SignatureBean;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CBUtil {
    public static final String BROADCAST_CS_FETCH_CONTACTS_COMPLETE = "broadcast_cs_fetch_complete";
    public static final String BROADCAST_CS_FETCH_CONTACTS_FAIL = "broadcast_cs_fetch_fail";
    public static final String BROADCAST_MT_CONTACT_DOWNLOAD_COMPLETE = "broadcast_mt_contact_download_complete";
    public static final String BROADCAST_NOTIFICATION_READ = "broadcast_notification_read";
    private static RequestQueue mRequestQueue;

    /**
     * Creates the queue on first use and returns the same instance afterwards; it is built from
     * the application context so it does not hold on to an activity.
     */
    public static RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            resetRequestQueue();
        }
        return mRequestQueue;
    }

    private static void resetRequestQueue() {
        mRequestQueue = Volley.newRequestQueue(ScanBizCardApplication.getInstance().getApplicationContext());
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Combines versionName with versionCode in parentheses; if the package lookup fails, both
     * parts fall back to zero and the result is "0 (0)".
     */
    public static String getApplicationVersion() {
        return getVersion() + " (" + getVersionCode() + ")";
    }

    /**
     * Despite the local variable name, this returns versionName, and "0" when the package info
     * cannot be found.
     */
    public static String getVersion() {
        String versionCode;
        try {
            PackageManager manager = ScanBizCardApplication.getInstance().getPackageManager();
            PackageInfo info = manager.getPackageInfo(ScanBizCardApplication.getInstance().getPackageName(), 0);
            versionCode = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("log.circleback", e.toString());
            versionCode = "0";
        }
        return versionCode;
    }

    private static int getVersionCode() {
        int intVersionCode;
        try {
            PackageManager manager = ScanBizCardApplication.getInstance().getPackageManager();
            PackageInfo info = manager.getPackageInfo(ScanBizCardApplication.getInstance().getPackageName(), 0);
            intVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            intVersionCode = 0;
            Log.e("log.circleback", e.toString());
        }
        return intVersionCode;
    }

    /**
     * Multiplies dp by the display density and truncates toward zero: 5 dp at density 2.625 is
     * 13.125 and becomes 13.
     */
    public static int convertDpToPixels(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp, metrics);
    }

    /**
     * Keeps only digits and '+': "(123) 456-7890" becomes "1234567890".
     */
    private static String stripPhoneNumber(String phoneNumber) {
        String plusChar = "0123456789+";
        StringBuilder retval = new StringBuilder(phoneNumber);

        // Walking from the end means deleting a character never shifts the positions that are
        // still to be checked.
        for (int i = retval.length() - 1; i >= 0; i--) {
            if (plusChar.contains(retval.substring(i, i + 1)) == false) {
                retval.deleteCharAt(i);
            }
        }

        return retval.toString();
    }

    /**
     * Returns the input unchanged, not stripped, unless the stripped form is exactly 10 characters
     * and does not start with '+'.
     */
    public static String format(String number) {
        String retval = number;
        if (!CommonUtils.isEmpty(number)) {
            String strippedNum = stripPhoneNumber(number);
            // Formats "1234567890" as "(123) 456-7890"; "+123456789" is 10 characters but starts
            // with '+', so it is left as is.
            if (strippedNum.length() == 10 && strippedNum.indexOf("+") != 0) {
                retval = "(" + strippedNum.substring(0, 3) + ") " + strippedNum.substring(3, 6) + "-" + strippedNum.substring(6, 10);
            }
        }

        return retval;
    }


    /**
     * Whitespace-only strings count as empty, as does null.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Returns 0 for null or unparseable input, which callers cannot tell apart from the epoch
     * itself.
     */
    public static long getMilliFromDate(String dateString) {
        if (dateString == null) return 0;
        Date date = new Date();
        try {
            // The Z field expects a numeric offset such as +0000 after the seconds, and fractional
            // seconds are not in the pattern. A new formatter is built per call because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            date = df.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        return date.getTime();
    }

    /**
     * Epoch milliseconds do not depend on time zone, so the UTC calendar gives the same value as
     * the system clock.
     */
    public static long getCurrentUTCMilli() {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return date.getTimeInMillis();
    }

    /**
     * Returns the index of the first primary job. If none is primary it returns 0 for a non-empty
     * list, because the fallback is the first index seen, and -1 for a null or empty list.
     * Example: [not, primary, not] gives 1; [not, not] gives 0.
     */
    public static int getPrimaryJobIndex(ArrayList<CBContactJobBean> jobs) {
        int i = 0;
        int defaultIndex = -1;
        if (null != jobs) {
            for (CBContactJobBean job : jobs) {
                if (job.isPrimary) {
                    return i;
                }
                if (-1 == defaultIndex) {
                    defaultIndex = i;
                }
                i++;
            }
        }
        return defaultIndex;
    }

    /**
     * Same rule as getPrimaryJobIndex, reading the flag through each entry's value.
     */
    public static int getPrimaryJobIndexForSignature(ArrayList<SignatureBean.JobValue> jobs) {
        int i = 0;
        int defaultIndex = -1;
        if (null != jobs) {
            for (SignatureBean.JobValue job : jobs) {
                if (job.value.isPrimary) {
                    return i;
                }
                if (-1 == defaultIndex) {
                    defaultIndex = i;
                }
                i++;
            }
        }
        return defaultIndex;
    }

    /**
     * Gson uses this to leave out the listed server and merge bookkeeping fields. No class is
     * skipped, so matching is purely by field name, exact and case-sensitive, in every class being
     * serialized.
     */
    public static class ContactSaverExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipClass(Class<?> arg0) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            return field.getName().equals("isblocked") || field.getName().equals("externalSources")
                    || field.getName().equals("createdOn") || field.getName().equals("updatedOn")
                    || field.getName().equals("isConsolidated") || field.getName().equals("isDuplicateInSource")
                    || field.getName().equals("isManuallyMerged") || field.getName().equals("isUnmergeable")
                    || field.getName().equals("externalSourceInfo");
        }
    }

    /**
     * Skips the nine fields that ContactSaverExclusionStrategy skips plus four more:
     * syncStagingId, ignoredFields, myContactId and isFromContactAndNotStored.
     */
    public static class ContactExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipClass(Class<?> arg0) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            return field.getName().equals("isblocked") || field.getName().equals("externalSources")
                    || field.getName().equals("createdOn") || field.getName().equals("updatedOn")
                    || field.getName().equals("isConsolidated") || field.getName().equals("isDuplicateInSource")
                    || field.getName().equals("isManuallyMerged") || field.getName().equals("isUnmergeable")
                    || field.getName().equals("syncStagingId") || field.getName().equals("externalSourceInfo")
                    || field.getName().equals("ignoredFields") || field.getName().equals("myContactId")
                    || field.getName().equals("isFromContactAndNotStored");
        }
    }

    public static String getDomainFromEmail(String email) {
        return email.substring(email.indexOf("@") + 1).toLowerCase();
    }
    public static String emailWithStrippedPlusExtension(String email) {
        if (!email.contains("+")) {
            return email;
        }

        String localPart = email.substring(0, email.indexOf("+"));
        String domain = getDomainFromEmail(email);

        return (localPart + "@" + domain).toLowerCase();
    }
}
