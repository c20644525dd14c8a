/*
 * Static helpers shared across the app's screens: confirmation and notice dialogs, date parsing
 * and formatting, region name and code tables, grouping of reminders and cards for sectioned
 * lists, calendar-provider inserts, network checks, a hashed device id, and country lookups from a
 * bundled JSON asset. Most methods are independent and get what they need from their arguments or
 * from ScanBizCardApplication.getInstance(), which supplies the shared preferences and content
 * resolver. Two pieces of static state are shared. currentDialog lets a new rotate dialog replace
 * one that is still open. dateFormatters is built lazily and reused, so it is reached only through
 * the synchronized parseDateString.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.fenbelix.imageProcessor.results.wrapper.Country;
import com.fenbelix.imageProcessor.results.wrapper.LocationWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtils {
    /**
     * A compile-time constant that isProdBuild returns; being static final, its value is inlined
     * into any caller that reads it directly.
     */
    public static final boolean isProd = false;

    /**
     * Sort codes that convertCardsIntoGroup reads only to choose a grouping key; this class does
     * no sorting itself. The name codes (0 and 1) group by person name, the company codes (4 and
     * 5) group by company, and the date codes (2 and 3) put every card under "#".
     */
    public static final int SORT_NAME_ASC = 0;
    public static final int SORT_NAME_DESC = 1;
    public static final int SORT_DATE_OLD = 2;
    public static final int SORT_DATE_NEW = 3;
    public static final int SORT_COMPANY_ASC = 4;
    public static final int SORT_COMPANY_DESC = 5;

    /**
     * Maps a nibble value 0–15 to its uppercase hex digit; bytesToHex indexes it with the high and
     * low halves of each byte.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Preference key under which getUniqueId caches its hashed id, so the hash is computed only
     * once per install.
     */
    private static final String KEY_UNIQUE_ID = "key_unique_id";

    /**
     * The rotate dialog most recently shown, held so the next showRotateDialog can dismiss it
     * first and at most one stays on screen.
     */
    private static Dialog currentDialog;

    /**
     * Built lazily by parseUnknownDateString, one formatter per dateFormats entry at the same
     * index. They are reused across calls and SimpleDateFormat is not thread-safe, so they are
     * reached only from the synchronized parseDateString.
     */
    private static SimpleDateFormat[] dateFormatters;
    /**
     * Order matters: the first pattern that parses wins, and SimpleDateFormat.parse need not
     * consume the whole string, so longer patterns must precede shorter ones that match their
     * prefix, such as "yyyy-MM-dd". In the first two patterns the offset is quoted literal text,
     * so it only has to match and the time is read in the default zone.
     */
    private static String[] dateFormats =
            {"yyyy-MM-dd'T'HH:mm:ss.SSS'-04:00'", "yyyy-MM-dd'T'HH:mm:ss.SSS'-05:00'", "yyyy-MM-dd'T'HH:mm:ss.SSS", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss Z",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMdd'T'HH:mm:ss", "MMMMM dd, yyyy", "yyyy-MM-dd", "EEE, MMM dd, yyyy", "MM/dd/yyyy HH:mm:ss aa","MM/dd/yy hh:mm a"};

   /**
    * Rotates the caller's bitmap by 90 degrees before the question appears, so the user judges the
    * already-rotated image. Yes only closes the dialog. No calls this method again, which
    * dismisses the dialog, rotates a further 90 degrees and asks again, so four No answers in a
    * row complete a full turn.
    */
   public static void showRotateDialog (final Activity activity, final RotationState rotationState) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE : {
                        dialog.dismiss();
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE : {
                        CommonUtils.showRotateDialog(activity, rotationState);
                    }
                    break;
                }
            }
        };

        // Without this, a repeated call would stack a second dialog over the first and lose the
        // reference to the old one.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.rotate_confirmation)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no_rotate_again, dialogClickListener);

        currentDialog = builder.create();
        // Ties the dialog to the activity it was built with.
        currentDialog.setOwnerActivity(activity);

        // The rotation runs synchronously on the calling thread before show(), so rotationComplete
        // has already received the new bitmap when the question appears.
        rotateBitmap(rotationState, 1);  // rotate the bitmap by 90 degrees

        currentDialog.show();
    }

    /**
     * A null state makes this a no-op. The rotated copy goes back through rotationComplete.
     * Rotations add up across repeated No answers only if the state stores that copy, so that
     * getBitmap returns it on the next call.
     */
    private static void rotateBitmap (RotationState rotationState, int n) {
        if (rotationState != null) {
            final Bitmap bm = rotationState.getBitmap();
            final Bitmap result = rotateBitmap(bm, n);

            rotationState.rotationComplete(result);
        }
    }

    /**
     * Builds a new bitmap turned by 90*n degrees, with filtering on for smoother resampling. For
     * odd n the dimensions swap: a 400×300 source gives a 300×400 result. n = 0 gives an unrotated
     * copy built through the same call.
     */
    static Bitmap rotateBitmap(Bitmap bm, int n) {
        Matrix matrix = new Matrix();
        matrix.setRotate(90*n);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }


    /**
     * Joins a list of strings together seperated by a delimiter character (such as comma)
     */
    public static <T> String join(final Iterable<T> list, final String glue) {
        // An empty iterable returns "" at once; a null iterable throws on iterator().
        Iterator<T> i = list.iterator();
        if (!i.hasNext()) return "";
        // The first element is written without glue, so there is no leading delimiter.
        // String.valueOf and append(Object) both write a null element as "null". For [1, 2, 3]
        // with ", " the result is "1, 2, 3"; a single element gives just that element.
        final StringBuffer s = new StringBuffer(String.valueOf(i.next()));
        while (i.hasNext()) {
            s.append(glue).append(i.next());
        }
        return s.toString();
    }

    /**
     * Same as the four-argument version, with no action after OK.
     */
    static Dialog createOkDialog(Context context, int msgId, int titleId) {
        return createOkDialog(context, msgId, titleId, null);
    }

    /**
     * Builds an OK-only dialog with resource-id title and message and does not show it; the caller
     * calls show(). onOk may be null, and when it is set it runs after the dialog is dismissed.
     */
    static Dialog createOkDialog(Context context, int msgId, int titleId, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId)
                .setMessage(msgId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int id) {
                        alertDialog.dismiss();
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Cancel only closes the dialog and OK runs onOk. AlertDialog also closes itself after either
     * button, so the dialog is gone in both cases. onOk may be null.
     */
    public static Dialog createOkCancelDialog(Context context, int msgId, int titleId, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId)
                .setMessage(msgId)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int id) {
                        alertDialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int id) {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Same shape as createOkCancelDialog, but takes the title and message as plain strings rather
     * than resource ids, and labels the buttons Yes and No.
     */
    public static Dialog createYesNoDialog(Context context, String msg, String title, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(msg)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int id) {
                        alertDialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int id) {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Shows a message with a "don't show again" checkbox as the dialog's custom view. When the
     * dialog closes with the box ticked, true is stored under key in the app's shared preferences.
     * Either way, onDissmiss (which may be null) runs afterwards.
     */
    public static AlertDialog createDontShowAgainDialog(Context context, final String key, int msgId, final Runnable onDissmiss) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null listener means OK just closes the dialog; the saving happens in the dismiss
        // listener below, not in a button handler.
        builder.setPositiveButton(R.string.ok, null);

        SpannableString msg = new SpannableString(context.getString(msgId));
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses found
        // in the message text into link spans.
        Linkify.addLinks(msg, Linkify.ALL);

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dont_show_again);
        // A fixed id lets callers find the checkbox through findViewById on the dialog.
        checkBox.setId(R.id.input);
        checkBox.setChecked(false);
        builder.setView(checkBox);

        builder.setMessage(msg);

        AlertDialog dialog = builder.create();

        // onDismiss fires however the dialog closes (OK, back key, touch outside or a programmatic
        // dismiss), so a ticked box is saved even when OK is never pressed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only true is ever written here, so unticking the box on a later showing never
                // clears a flag saved earlier.
                if (checkBox.isChecked()) {
                    final SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
                    editor.putBoolean(key, true);
                    // commit writes synchronously before onDissmiss runs, so a callback that reads
                    // the preference already sees the new value.
                    editor.commit();
                }
                if (onDissmiss != null) {
                    onDissmiss.run();
                }
            }
        });

        return dialog;
    }

    /**
     * Works like createDontShowAgainDialog, but the message is built as HTML with a FAQ anchor
     * appended instead of being run through Linkify. The saving of key on dismiss is the same.
     */
    static AlertDialog createDontShowAgainFAQDialog(Context context, final String key, int msgId, final Runnable onDissmiss) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.ok, null);

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dont_show_again);
        checkBox.setId(R.id.input);
        checkBox.setChecked(false);
        builder.setView(checkBox);

        // key must be non-null because equals is called on it. One specific key value selects one
        // anchor; any other key gets the general one.
        String faqLink;

        //FAQ link selection depends on the key name
        if (key.equals("device_with_badCamera"))
            faqLink = "<a href=\"https://help.example/hc/en-us/articles/215926583-Photo-Taking-Tips\">FAQ</a>";
        else
            faqLink = "<a href=\"https://support.example/\">FAQ</a>";
        // The message string from resources is parsed as HTML together with the anchor, so any <,
        // > or & in that string are read as markup, not literal text.
        builder.setMessage(Html.fromHtml(context.getString(msgId) + " " + faqLink));
        AlertDialog dialog = builder.create();

        // Same rule as the plain variant: the key is set to true only when the box is ticked at
        // close, then onDissmiss (if not null) runs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (checkBox.isChecked()) {
                    final SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
                    editor.putBoolean(key, true);
                    editor.commit();
                }
                if (onDissmiss != null) {
                    onDissmiss.run();
                }
            }
        });
        return dialog;
    }



    /**
     * Treats null, "" and whitespace-only text as empty. trim removes every character at or below
     * U+0020, so "  \t" counts as empty.
     */
    public static boolean isEmpty(String str) {
        return (str == null || str.trim().length() == 0);
    }

    /**
     * Current local time as year-month-day and 12-hour clock time: hh runs 1–12 and the pattern
     * has no AM/PM field. A new formatter is built on each call, in the default locale and zone.
     */
    public static String getFormattedDateForAppBoy() {
        return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(System.currentTimeMillis()));
    }

    /** Parses a date string of unknown format by trying the known formats in turn and returns the time in milliseconds,
     *  or 0 if the string is empty or no format matches.
     */
    public static synchronized long parseDateString(String dateString) {


        // The method is synchronized because the shared formatters keep mutable state during parse
        // and are created lazily; two threads could otherwise build the array twice or corrupt a
        // parse. Null or blank input returns 0 without touching them.
        long time =  0;

        if (!isEmpty(dateString)) {

            time =  parseUnknownDateString(dateString);
            return time;
        }
        return time;
    }


    /**
     * Tries each pattern in dateFormats order and returns the first success in epoch milliseconds.
     * It is private and reached only through the synchronized parseDateString, which is what makes
     * the shared formatters usable here.
     */
    private static long parseUnknownDateString(String dateString) {
        // Lazy one-time setup. The array's length is taken from dateFormats at that moment, so
        // index i of each array always refers to the same pattern.
        if (dateFormatters == null) {
            dateFormatters = new SimpleDateFormat[dateFormats.length];
            for (int i = 0; i < dateFormats.length; i++) {
                dateFormatters[i] = new SimpleDateFormat(dateFormats[i]);
            }
        }
        long time = 0;
        for (int i = 0; i < dateFormatters.length; i++) {
            try {
                // With leniency off, out-of-range fields such as month 13 or day 32 throw instead
                // of rolling into the next month, so the loop moves on to the next pattern.
                // Setting it on every attempt repeats the same value.
                dateFormatters[i].setLenient(false);
                // Example: a value shaped like year-month-dayThh:mm:ss with no fraction fails the
                // three .SSS patterns at indexes 0–2, the two weekday-name patterns at 3–4 and the
                // .SSSZ pattern at 5, then parses at index 6, "yyyy-MM-dd'T'HH:mm:ss", as local
                // time.
                time = dateFormatters[i].parse(dateString).getTime();
                return time;
            }
            catch (ParseException pe) {
                //Try the next format
            }
        }
        // Reached only when every pattern failed; it returns 0, the same value the caller gives
        // for empty input.
        return time;
    }



    /**
     * Formats epoch milliseconds with any SimpleDateFormat pattern in the default locale and time
     * zone. An invalid pattern throws IllegalArgumentException from the constructor.
     */
    public static String formatDate(String format, long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(new Date(time));
    }


    /** Returns the state name for a given state code */
    public static String getStateNameForStateCode(String stateCode, String country) {
        // Both arguments must be non-null, since both are lowercased; the lowercasing is what
        // makes matching case-insensitive. The result is "" when the country is not one of the
        // tables below or the code is not in that country's table. The same code can mean
        // different regions: ("WA", "us") gives Washington and ("WA", "au") gives Western
        // Australia. The country "ca" selects Canada's table, while "ca" as a state code under
        // "us" gives California.
        String state = "";
        stateCode = stateCode.toLowerCase();
        country = country.toLowerCase();

        if (country.equals("us")) {
            if (stateCode.equals("al")) {
                state = "Alabama";
            } else if (stateCode.equals("ak")) {
                state = "Alaska";
            } else if (stateCode.equals("az")) {
                state = "Arizona";
            } else if (stateCode.equals("ar")) {
                state = "Arkansas";
            } else if (stateCode.equals("ca")) {
                state = "California";
            } else if (stateCode.equals("co")) {
                state = "Colorado";
            } else if (stateCode.equals("ct")) {
                state = "Connecticut";
            } else if (stateCode.equals("de")) {
                state = "Delaware";
            } else if (stateCode.equals("dc")) {
                state = "District of Columbia";
            } else if (stateCode.equals("fl")) {
                state = "Florida";
            } else if (stateCode.equals("ga")) {
                state = "Georgia";
            } else if (stateCode.equals("hi")) {
                state = "Hawaii";
            } else if (stateCode.equals("id")) {
                state = "Idaho";
            } else if (stateCode.equals("il")) {
                state = "Illinois";
            } else if (stateCode.equals("in")) {
                state = "Indiana";
            } else if (stateCode.equals("ia")) {
                state = "Iowa";
            } else if (stateCode.equals("ks")) {
                state = "Kansas";
            } else if (stateCode.equals("ky")) {
                state = "Kentucky";
            } else if (stateCode.equals("la")) {
                state = "Louisiana";
            } else if (stateCode.equals("me")) {
                state = "Maine";
            } else if (stateCode.equals("md")) {
                state = "Maryland";
            } else if (stateCode.equals("ma")) {
                state = "Massachusetts";
            } else if (stateCode.equals("mi")) {
                state = "Michigan";
            } else if (stateCode.equals("mn")) {
                state = "Minnesota";
            } else if (stateCode.equals("ms")) {
                state = "Mississippi";
            } else if (stateCode.equals("mo")) {
                state = "Missouri";
            } else if (stateCode.equals("mt")) {
                state = "Montana";
            } else if (stateCode.equals("ne")) {
                state = "Nebraska";
            } else if (stateCode.equals("nv")) {
                state = "Nevada";
            } else if (stateCode.equals("nh")) {
                state = "New Hampshire";
            } else if (stateCode.equals("nj")) {
                state = "New Jersey";
            } else if (stateCode.equals("nm")) {
                state = "New Mexico";
            } else if (stateCode.equals("ny")) {
                state = "New York";
            } else if (stateCode.equals("nc")) {
                state = "North Carolina";
            } else if (stateCode.equals("nd")) {
                state = "North Dakota";
            } else if (stateCode.equals("oh")) {
                state = "Ohio";
            } else if (stateCode.equals("ok")) {
                state = "Oklahoma";
            } else if (stateCode.equals("or")) {
                state = "Oregon";
            } else if (stateCode.equals("pa")) {
                state = "Pennsylvania";
            } else if (stateCode.equals("ri")) {
                state = "Rhode Island";
            } else if (stateCode.equals("sc")) {
                state = "South Carolina";
            } else if (stateCode.equals("sd")) {
                state = "South Dakota";
            } else if (stateCode.equals("tn")) {
                state = "Tennessee";
            } else if (stateCode.equals("tx")) {
                state = "Texas";
            } else if (stateCode.equals("ut")) {
                state = "Utah";
            } else if (stateCode.equals("vt")) {
                state = "Vermont";
            } else if (stateCode.equals("va")) {
                state = "Virginia";
            } else if (stateCode.equals("wa")) {
                state = "Washington";
            } else if (stateCode.equals("wv")) {
                state = "West Virginia";
            } else if (stateCode.equals("wi")) {
                state = "Wisconsin";
            } else if (stateCode.equals("wy")) {
                state = "Wyoming";
            }

        } else if (country.equals("ca")) {
            // Canadian provinces and territories, keyed by their two-letter codes.
            if (stateCode.equals("ab")) {
                state = "Alberta";
            } else if (stateCode.equals("bc")) {
                state = "British Columbia";
            } else if (stateCode.equals("mb")) {
                state = "Manitoba";
            } else if (stateCode.equals("nb")) {
                state = "New Brunswick";
            } else if (stateCode.equals("nl")) {
                state = "Newfoundland and Labrador";
            } else if (stateCode.equals("nt")) {
                state = "Northwest Territories";
            } else if (stateCode.equals("ns")) {
                state = "Nova Scotia";
            } else if (stateCode.equals("nu")) {
                state = "Nunavut";
            } else if (stateCode.equals("on")) {
                state = "Ontario";
            } else if (stateCode.equals("pe")) {
                state = "Prince Edward Island";
            } else if (stateCode.equals("qc")) {
                state = "Quebec";
            } else if (stateCode.equals("sk")) {
                state = "Saskatchewan";
            } else if (stateCode.equals("yt")) {
                state = "Yukon Territories";
            }

        } else if (country.equals("in")) {
            // Indian states and union territories. Several codes here, such as "ar", "ct" and
            // "ga", also appear in the US table with other meanings, which is why the country
            // argument is required.
            if (stateCode.equals("an")) {
                state = "Andaman and Nicobar Islands";
            } else if (stateCode.equals("ap")) {
                state = "Andhra Pradesh";
            } else if (stateCode.equals("ar")) {
                state = "Arunachal Pradesh";
            } else if (stateCode.equals("as")) {
                state = "Assam";
            } else if (stateCode.equals("br")) {
                state = "Bihar";
            } else if (stateCode.equals("ch")) {
                state = "Chandigarh";
            } else if (stateCode.equals("ct")) {
                state = "Chhattisgarh";
            } else if (stateCode.equals("dn")) {
                state = "Dadra and Nagar Haveli";
            } else if (stateCode.equals("dd")) {
                state = "Daman and Diu";
            } else if (stateCode.equals("dl")) {
                state = "Delhi";
            } else if (stateCode.equals("ga")) {
                state = "Goa";
            } else if (stateCode.equals("gj")) {
                state = "Gujarat";
            } else if (stateCode.equals("hr")) {
                state = "Haryana";
            } else if (stateCode.equals("hp")) {
                state = "Himachal Pradesh";
            } else if (stateCode.equals("jk")) {
                state = "Jammu and Kashmir";
            } else if (stateCode.equals("jh")) {
                state = "Jharkhand";
            } else if (stateCode.equals("ka")) {
                state = "Karnataka";
            } else if (stateCode.equals("kl")) {
                state = "Kerala";
            } else if (stateCode.equals("ld")) {
                state = "Lakshadweep";
            } else if (stateCode.equals("mp")) {
                state = "Madhya Pradesh";
            } else if (stateCode.equals("mh")) {
                state = "Maharashtra";
            } else if (stateCode.equals("mn")) {
                state = "Manipur";
            } else if (stateCode.equals("ml")) {
                state = "Meghalaya";
            } else if (stateCode.equals("mz")) {
                state = "Mizoram";
            } else if (stateCode.equals("nl")) {
                state = "Nagaland";
            } else if (stateCode.equals("or")) {
                state = "Odisha";
            } else if (stateCode.equals("py")) {
                state = "Puducherry";
            } else if (stateCode.equals("pb")) {
                state = "Punjab";
            } else if (stateCode.equals("rj")) {
                state = "Rajasthan";
            } else if (stateCode.equals("sk")) {
                state = "Sikkim";
            } else if (stateCode.equals("tn")) {
                state = "Tamil Nadu";
            } else if (stateCode.equals("tr")) {
                state = "Tripura";
            } else if (stateCode.equals("ut")) {
                state = "Uttarakhand";
            } else if (stateCode.equals("up")) {
                state = "Uttar Pradesh";
            } else if (stateCode.equals("wb")) {
                state = "West Bengal";
            }

        } else if (country.equals("au")) {
            // Australian codes are two or three letters ("nt", "act", "nsw"), so callers must not
            // assume a two-character code.
            if (stateCode.equals("act")) {
                state = "Australian Capital Territory";
            } else if (stateCode.equals("nsw")) {
                state = "New South Wales";
            } else if (stateCode.equals("nt")) {
                state = "Northern Territory";
            } else if (stateCode.equals("qld")) {
                state = "Queensland";
            } else if (stateCode.equals("sa")) {
                state = "South Australia";
            } else if (stateCode.equals("tas")) {
                state = "Tasmania";
            } else if (stateCode.equals("vic")) {
                state = "Victoria";
            } else if (stateCode.equals("wa")) {
                state = "Western Australia";
            }

        } else if (country.equals("br")) {
            // Brazilian states. Codes such as "al", "ma" and "pa" repeat US codes, so the country
            // decides which name comes back.
            if (stateCode.equals("ac")) {
                state = "Acre";
            } else if (stateCode.equals("al")) {
                state = "Alagoas";
            } else if (stateCode.equals("ap")) {
                state = "Amap\ufffd";
            } else if (stateCode.equals("am")) {
                state = "Amazonas";
            } else if (stateCode.equals("ba")) {
                state = "Bahia";
            } else if (stateCode.equals("ce")) {
                state = "Cear\ufffd";
            } else if (stateCode.equals("df")) {
                state = "Distrito Federal";
            } else if (stateCode.equals("es")) {
                state = "Esp\ufffdrito Santo";
            } else if (stateCode.equals("go")) {
                state = "Goi\ufffds";
            } else if (stateCode.equals("ma")) {
                state = "Maranh\ufffdo";
            } else if (stateCode.equals("mt")) {
                state = "Mato Grosso";
            } else if (stateCode.equals("ms")) {
                state = "Mato Grosso do Sul";
            } else if (stateCode.equals("mg")) {
                state = "Minas Gerais";
            } else if (stateCode.equals("pa")) {
                state = "Par\ufffd";
            } else if (stateCode.equals("pb")) {
                state = "Para\ufffdba";
            } else if (stateCode.equals("pr")) {
                state = "Paran\ufffd";
            } else if (stateCode.equals("pe")) {
                state = "Pernambuco";
            } else if (stateCode.equals("pi")) {
                state = "Piau\ufffd";
            } else if (stateCode.equals("rj")) {
                state = "Rio de Janeiro";
            } else if (stateCode.equals("rn")) {
                state = "Rio Grande do Norte";
            } else if (stateCode.equals("rs")) {
                state = "Rio Grande do Sul";
            } else if (stateCode.equals("ro")) {
                state = "Rond\ufffdnia";
            } else if (stateCode.equals("rr")) {
                state = "Roraima";
            } else if (stateCode.equals("sc")) {
                state = "Santa Catarina";
            } else if (stateCode.equals("sp")) {
                state = "Sao Paulo";
            } else if (stateCode.equals("se")) {
                state = "Sergipe";
            } else if (stateCode.equals("to")) {
                state = "Tocantins";
            }

        } else if (country.equals("mx")) {
            // Mexican states. "df" maps to Federal District here and to Distrito Federal in the
            // Brazil table.
            if (stateCode.equals("ag")) {
                state = "Aguascalientes";
            } else if (stateCode.equals("bc")) {
                state = "Baja California";
            } else if (stateCode.equals("bs")) {
                state = "Baja California Sur";
            } else if (stateCode.equals("cm")) {
                state = "Campeche";
            } else if (stateCode.equals("cs")) {
                state = "Chiapas";
            } else if (stateCode.equals("ch")) {
                state = "Chihuahua";
            } else if (stateCode.equals("co")) {
                state = "Coahuila";
            } else if (stateCode.equals("cl")) {
                state = "Colima";
            } else if (stateCode.equals("dg")) {
                state = "Durango";
            } else if (stateCode.equals("df")) {
                state = "Federal District";
            } else if (stateCode.equals("gt")) {
                state = "Guanajuato";
            } else if (stateCode.equals("gr")) {
                state = "Guerrero";
            } else if (stateCode.equals("hg")) {
                state = "Hidalgo";
            } else if (stateCode.equals("ja")) {
                state = "Jalisco";
            } else if (stateCode.equals("me")) {
                state = "Mexico State";
            } else if (stateCode.equals("mi")) {
                state = "Michoac\ufffdn";
            } else if (stateCode.equals("mo")) {
                state = "Morelos";
            } else if (stateCode.equals("na")) {
                state = "Nayarit";
            } else if (stateCode.equals("nl")) {
                state = "Nuevo Le\ufffdn";
            } else if (stateCode.equals("oa")) {
                state = "Oaxaca";
            } else if (stateCode.equals("pb")) {
                state = "Puebla";
            } else if (stateCode.equals("qe")) {
                state = "Quer\ufffdtaro";
            } else if (stateCode.equals("qr")) {
                state = "Quintana Roo";
            } else if (stateCode.equals("sl")) {
                state = "San Luis Potos\ufffd";
            } else if (stateCode.equals("si")) {
                state = "Sinaloa";
            } else if (stateCode.equals("so")) {
                state = "Sonora";
            } else if (stateCode.equals("tb")) {
                state = "Tabasco";
            } else if (stateCode.equals("tm")) {
                state = "Tamaulipas";
            } else if (stateCode.equals("tl")) {
                state = "Tlaxcala";
            } else if (stateCode.equals("ve")) {
                state = "Veracruz";
            } else if (stateCode.equals("yu")) {
                state = "Yucat\ufffdn";
            } else if (stateCode.equals("za")) {
                state = "Zacatecas";
            }

        } else if (country.equals("it")) {
            // Italian provinces, the largest table. It shares many codes with other countries'
            // tables (for example "mi", "ca" under other lookups, "to"), and only the country
            // argument chooses between them.
            if (stateCode.equals("ag")) {
                state = "Agrigento";
            } else if (stateCode.equals("al")) {
                state = "Alessandria";
            } else if (stateCode.equals("an")) {
                state = "Ancona";
            } else if (stateCode.equals("ao")) {
                state = "Aosta";
            } else if (stateCode.equals("ar")) {
                state = "Arezzo";
            } else if (stateCode.equals("ap")) {
                state = "Ascoli Piceno";
            } else if (stateCode.equals("at")) {
                state = "Asti";
            } else if (stateCode.equals("av")) {
                state = "Avellino";
            } else if (stateCode.equals("ba")) {
                state = "Bari";
            } else if (stateCode.equals("bt")) {
                state = "Barletta-Andria-Trani";
            } else if (stateCode.equals("bl")) {
                state = "Belluno";
            } else if (stateCode.equals("bn")) {
                state = "Benevento";
            } else if (stateCode.equals("bg")) {
                state = "Bergamo";
            } else if (stateCode.equals("bi")) {
                state = "Biella";
            } else if (stateCode.equals("bo")) {
                state = "Bologna";
            } else if (stateCode.equals("bz")) {
                state = "Bolzano";
            } else if (stateCode.equals("bs")) {
                state = "Brescia";
            } else if (stateCode.equals("br")) {
                state = "Brindisi";
            } else if (stateCode.equals("cl")) {
                state = "Caltanissetta";
            } else if (stateCode.equals("cb")) {
                state = "Campobasso";
            } else if (stateCode.equals("ci")) {
                state = "Carbonia-Iglesias";
            } else if (stateCode.equals("ce")) {
                state = "Caserta";
            } else if (stateCode.equals("ct")) {
                state = "Catania";
            } else if (stateCode.equals("cz")) {
                state = "Catanzaro";
            } else if (stateCode.equals("ch")) {
                state = "Chieti";
            } else if (stateCode.equals("co")) {
                state = "Como";
            } else if (stateCode.equals("cs")) {
                state = "Cosenza";
            } else if (stateCode.equals("cr")) {
                state = "Cremona";
            } else if (stateCode.equals("kr")) {
                state = "Crotone";
            } else if (stateCode.equals("cn")) {
                state = "Cuneo";
            } else if (stateCode.equals("en")) {
                state = "Enna";
            } else if (stateCode.equals("fm")) {
                state = "Fermo";
            } else if (stateCode.equals("fe")) {
                state = "Ferrara";
            } else if (stateCode.equals("fi")) {
                state = "Florence";
            } else if (stateCode.equals("fg")) {
                state = "Foggia";
            } else if (stateCode.equals("fc")) {
                state = "Forl\ufffd-Cesena";
            } else if (stateCode.equals("fr")) {
                state = "Frosinone";
            } else if (stateCode.equals("ge")) {
                state = "Genoa";
            } else if (stateCode.equals("go")) {
                state = "Gorizia";
            } else if (stateCode.equals("gr")) {
                state = "Grosseto";
            } else if (stateCode.equals("im")) {
                state = "Imperia";
            } else if (stateCode.equals("is")) {
                state = "Isernia";
            } else if (stateCode.equals("aq")) {
                state = "L'Aquila";
            } else if (stateCode.equals("sp")) {
                state = "La Spezia";
            } else if (stateCode.equals("lt")) {
                state = "Latina";
            } else if (stateCode.equals("le")) {
                state = "Lecce";
            } else if (stateCode.equals("lc")) {
                state = "Lecco";
            } else if (stateCode.equals("li")) {
                state = "Livorno";
            } else if (stateCode.equals("lo")) {
                state = "Lodi";
            } else if (stateCode.equals("lu")) {
                state = "Lucca";
            } else if (stateCode.equals("mc")) {
                state = "Macerata";
            } else if (stateCode.equals("mn")) {
                state = "Mantua";
            } else if (stateCode.equals("ms")) {
                state = "Massa and Carrara";
            } else if (stateCode.equals("mt")) {
                state = "Matera";
            } else if (stateCode.equals("vs")) {
                state = "Medio Campidano";
            } else if (stateCode.equals("me")) {
                state = "Messina";
            } else if (stateCode.equals("mi")) {
                state = "Milan";
            } else if (stateCode.equals("mo")) {
                state = "Modena";
            } else if (stateCode.equals("mb")) {
                state = "Monza and Brianza";
            } else if (stateCode.equals("na")) {
                state = "Naples";
            } else if (stateCode.equals("no")) {
                state = "Novara";
            } else if (stateCode.equals("nu")) {
                state = "Nuoro";
            } else if (stateCode.equals("og")) {
                state = "Ogliastra";
            } else if (stateCode.equals("ot")) {
                state = "Olbia-Tempio";
            } else if (stateCode.equals("or")) {
                state = "Oristano";
            } else if (stateCode.equals("pd")) {
                state = "Padua";
            } else if (stateCode.equals("pa")) {
                state = "Palermo";
            } else if (stateCode.equals("pr")) {
                state = "Parma";
            } else if (stateCode.equals("pv")) {
                state = "Pavia";
            } else if (stateCode.equals("pg")) {
                state = "Perugia";
            } else if (stateCode.equals("pu")) {
                state = "Pesaro and Urbino";
            } else if (stateCode.equals("pe")) {
                state = "Pescara";
            } else if (stateCode.equals("pc")) {
                state = "Piacenza";
            } else if (stateCode.equals("pi")) {
                state = "Pisa";
            } else if (stateCode.equals("pt")) {
                state = "Pistoia";
            } else if (stateCode.equals("pn")) {
                state = "Pordenone";
            } else if (stateCode.equals("pz")) {
                state = "Potenza";
            } else if (stateCode.equals("po")) {
                state = "Prato";
            } else if (stateCode.equals("rg")) {
                state = "Ragusa";
            } else if (stateCode.equals("ra")) {
                state = "Ravenna";
            } else if (stateCode.equals("rc")) {
                state = "Reggio Calabria";
            } else if (stateCode.equals("re")) {
                state = "Reggio Emilia";
            } else if (stateCode.equals("ri")) {
                state = "Rieti";
            } else if (stateCode.equals("rn")) {
                state = "Rimini";
            } else if (stateCode.equals("rm")) {
                state = "Rome";
            } else if (stateCode.equals("ro")) {
                state = "Rovigo";
            } else if (stateCode.equals("sa")) {
                state = "Salerno";
            } else if (stateCode.equals("ss")) {
                state = "Sassari";
            } else if (stateCode.equals("sv")) {
                state = "Savona";
            } else if (stateCode.equals("si")) {
                state = "Siena";
            } else if (stateCode.equals("so")) {
                state = "Sondrio";
            } else if (stateCode.equals("sr")) {
                state = "Syracuse";
            } else if (stateCode.equals("ta")) {
                state = "Taranto";
            } else if (stateCode.equals("te")) {
                state = "Teramo";
            } else if (stateCode.equals("tr")) {
                state = "Terni";
            } else if (stateCode.equals("tp")) {
                state = "Trapani";
            } else if (stateCode.equals("tn")) {
                state = "Trento";
            } else if (stateCode.equals("tv")) {
                state = "Treviso";
            } else if (stateCode.equals("ts")) {
                state = "Trieste";
            } else if (stateCode.equals("to")) {
                state = "Turin";
            } else if (stateCode.equals("ud")) {
                state = "Udine";
            } else if (stateCode.equals("va")) {
                state = "Varese";
            } else if (stateCode.equals("ve")) {
                state = "Venice";
            } else if (stateCode.equals("vb")) {
                state = "Verbano-Cusio-Ossola";
            } else if (stateCode.equals("vc")) {
                state = "Vercelli";
            } else if (stateCode.equals("vr")) {
                state = "Verona";
            } else if (stateCode.equals("vv")) {
                state = "Vibo Valentia";
            } else if (stateCode.equals("vi")) {
                state = "Vicenza";
            } else if (stateCode.equals("vt")) {
                state = "Viterbo";
            }

        } else if (country.equals("ie")) {
            // Irish counties. Dublin and Galway use the single-letter codes "d" and "g".
            if (stateCode.equals("cw")) {
                state = "Carlow";
            } else if (stateCode.equals("cn")) {
                state = "Cavan";
            } else if (stateCode.equals("ce")) {
                state = "Clare";
            } else if (stateCode.equals("co")) {
                state = "Cork";
            } else if (stateCode.equals("dl")) {
                state = "Donegal";
            } else if (stateCode.equals("d")) {
                state = "Dublin";
            } else if (stateCode.equals("g")) {
                state = "Galway";
            } else if (stateCode.equals("ky")) {
                state = "Kerry";
            } else if (stateCode.equals("ke")) {
                state = "Kildare";
            } else if (stateCode.equals("kk")) {
                state = "Kilkenny";
            } else if (stateCode.equals("ls")) {
                state = "Laois";
            } else if (stateCode.equals("lm")) {
                state = "Leitrim";
            } else if (stateCode.equals("lk")) {
                state = "Limerick";
            } else if (stateCode.equals("ld")) {
                state = "Longford";
            } else if (stateCode.equals("lh")) {
                state = "Louth";
            } else if (stateCode.equals("mo")) {
                state = "Mayo";
            } else if (stateCode.equals("mh")) {
                state = "Meath";
            } else if (stateCode.equals("mn")) {
                state = "Monaghan";
            } else if (stateCode.equals("oy")) {
                state = "Offaly";
            } else if (stateCode.equals("rn")) {
                state = "Roscommon";
            } else if (stateCode.equals("so")) {
                state = "Sligo";
            } else if (stateCode.equals("ta")) {
                state = "Tipperary";
            } else if (stateCode.equals("wd")) {
                state = "Waterford";
            } else if (stateCode.equals("wh")) {
                state = "Westmeath";
            } else if (stateCode.equals("wx")) {
                state = "Wexford";
            } else if (stateCode.equals("ww")) {
                state = "Wicklow";
            }
        }

        // Still "" if no branch matched.
        return state;
    }

    /** Returns the state code for a given state name */
    public static String getStateCodeForStateName(String state) {
        // The reverse lookup takes no country. Each name appears in one branch only, so every name
        // maps to exactly one code, but codes repeat across countries: "alabama" and "alagoas"
        // both give "AL". A round trip through getStateNameForStateCode therefore needs the
        // country from elsewhere.
        String code = "";

        // Null or blank input becomes "", which matches no branch and yields "". The value is
        // never trimmed, so " texas" with a leading space also yields "".
        if (isEmpty(state)) {
            state = "";
        }

        state = state.toLowerCase();

        // Matching is on the lowercased full name, so "New York" and "NEW YORK" both give "NY".
        // Codes are returned in uppercase.
        if (state.equals("alabama")) {
            code = "AL";
        } else if (state.equals("alaska")) {
            code = "AK";
        } else if (state.equals("arizona")) {
            code = "AZ";
        } else if (state.equals("arkansas")) {
            code = "AR";
        } else if (state.equals("california")) {
            code = "CA";
        } else if (state.equals("colorado")) {
            code = "CO";
        } else if (state.equals("connecticut")) {
            code = "CT";
        } else if (state.equals("delaware")) {
            code = "DE";
        } else if (state.equals("district of columbia")) {
            code = "DC";
        } else if (state.equals("florida")) {
            code = "FL";
        } else if (state.equals("georgia")) {
            code = "GA";
        } else if (state.equals("hawaii")) {
            code = "HI";
        } else if (state.equals("idaho")) {
            code = "ID";
        } else if (state.equals("illinois")) {
            code = "IL";
        } else if (state.equals("indiana")) {
            code = "IN";
        } else if (state.equals("iowa")) {
            code = "IA";
        } else if (state.equals("kansas")) {
            code = "KS";
        } else if (state.equals("kentucky")) {
            code = "KY";
        } else if (state.equals("louisiana")) {
            code = "LA";
        } else if (state.equals("maine")) {
            code = "ME";
        } else if (state.equals("maryland")) {
            code = "MD";
        } else if (state.equals("massachusetts")) {
            code = "MA";
        } else if (state.equals("michigan")) {
            code = "MI";
        } else if (state.equals("minnesota")) {
            code = "MN";
        } else if (state.equals("mississippi")) {
            code = "MS";
        } else if (state.equals("missouri")) {
            code = "MO";
        } else if (state.equals("montana")) {
            code = "MT";
        } else if (state.equals("nebraska")) {
            code = "NE";
        } else if (state.equals("nevada")) {
            code = "NV";
        } else if (state.equals("new hampshire")) {
            code = "NH";
        } else if (state.equals("new jersey")) {
            code = "NJ";
        } else if (state.equals("new mexico")) {
            code = "NM";
        } else if (state.equals("new york")) {
            code = "NY";
        } else if (state.equals("north carolina")) {
            code = "NC";
        } else if (state.equals("north dakota")) {
            code = "ND";
        } else if (state.equals("ohio")) {
            code = "OH";
        } else if (state.equals("oklahoma")) {
            code = "OK";
        } else if (state.equals("oregon")) {
            code = "OR";
        } else if (state.equals("pennsylvania")) {
            code = "PA";
        } else if (state.equals("rhode island")) {
            code = "RI";
        } else if (state.equals("south carolina")) {
            code = "SC";
        } else if (state.equals("south dakota")) {
            code = "SD";
        } else if (state.equals("tennessee")) {
            code = "TN";
        } else if (state.equals("texas")) {
            code = "TX";
        } else if (state.equals("utah")) {
            code = "UT";
        } else if (state.equals("vermont")) {
            code = "VT";
        } else if (state.equals("virginia")) {
            code = "VA";
        } else if (state.equals("washington")) {
            code = "WA";
        } else if (state.equals("west virginia")) {
            code = "WV";
        } else if (state.equals("wisconsin")) {
            code = "WI";
        } else if (state.equals("wyoming")) {
            code = "WY";

        } else if (state.equals("alberta")) {
            // Canadian province and territory names.
            code = "AB";
        } else if (state.equals("british columbia")) {
            code = "BC";
        } else if (state.equals("manitoba")) {
            code = "MB";
        } else if (state.equals("new brunswick")) {
            code = "NB";
        } else if (state.equals("newfoundland and labrador")) {
            code = "NL";
        } else if (state.equals("northwest territories")) {
            code = "NT";
        } else if (state.equals("nova scotia")) {
            code = "NS";
        } else if (state.equals("nunavut")) {
            code = "NU";
        } else if (state.equals("ontario")) {
            code = "ON";
        } else if (state.equals("prince edward island")) {
            code = "PE";
        } else if (state.equals("quebec")) {
            code = "QC";
        } else if (state.equals("saskatchewan")) {
            code = "SK";
        } else if (state.equals("yukon territories")) {
            code = "YT";

        } else if (state.equals("andaman and nicobar islands")) {
            // Indian state and territory names. Codes such as "AR", "CT" and "GA" collide with US
            // codes.
            code = "AN";
        } else if (state.equals("andhra pradesh")) {
            code = "AP";
        } else if (state.equals("arunachal pradesh")) {
            code = "AR";
        } else if (state.equals("assam")) {
            code = "AS";
        } else if (state.equals("bihar")) {
            code = "BR";
        } else if (state.equals("chandigarh")) {
            code = "CH";
        } else if (state.equals("chhattisgarh")) {
            code = "CT";
        } else if (state.equals("dadra and nagar haveli")) {
            code = "DN";
        } else if (state.equals("daman and diu")) {
            code = "DD";
        } else if (state.equals("delhi")) {
            code = "DL";
        } else if (state.equals("goa")) {
            code = "GA";
        } else if (state.equals("gujarat")) {
            code = "GJ";
        } else if (state.equals("haryana")) {
            code = "HR";
        } else if (state.equals("himachal pradesh")) {
            code = "HP";
        } else if (state.equals("jammu and kashmir")) {
            code = "JK";
        } else if (state.equals("jharkhand")) {
            code = "JH";
        } else if (state.equals("karnataka")) {
            code = "KA";
        } else if (state.equals("kerala")) {
            code = "KL";
        } else if (state.equals("lakshadweep")) {
            code = "LD";
        } else if (state.equals("madhya pradesh")) {
            code = "MP";
        } else if (state.equals("maharashtra")) {
            code = "MH";
        } else if (state.equals("manipur")) {
            code = "MN";
        } else if (state.equals("meghalaya")) {
            code = "ML";
        } else if (state.equals("mizoram")) {
            code = "MZ";
        } else if (state.equals("nagaland")) {
            code = "NL";
        } else if (state.equals("odisha")) {
            code = "OR";
        } else if (state.equals("puducherry")) {
            code = "PY";
        } else if (state.equals("punjab")) {
            code = "PB";
        } else if (state.equals("rajasthan")) {
            code = "RJ";
        } else if (state.equals("sikkim")) {
            code = "SK";
        } else if (state.equals("tamil nadu")) {
            code = "TN";
        } else if (state.equals("tripura")) {
            code = "TR";
        } else if (state.equals("uttarakhand")) {
            code = "UT";
        } else if (state.equals("uttar pradesh")) {
            code = "UP";
        } else if (state.equals("west bengal")) {
            code = "WB";

        } else if (state.equals("australian capital territory")) {
            // Australian names, some of which map to three-letter codes like "NSW" and "QLD".
            code = "ACT";
        } else if (state.equals("new south wales")) {
            code = "NSW";
        } else if (state.equals("northern territory")) {
            code = "NT";
        } else if (state.equals("queensland")) {
            code = "QLD";
        } else if (state.equals("south australia")) {
            code = "SA";
        } else if (state.equals("tasmania")) {
            code = "TAS";
        } else if (state.equals("victoria")) {
            code = "VIC";
        } else if (state.equals("western australia")) {
            code = "WA";

        } else if (state.equals("acre")) {
            // Brazilian state names.
            code = "AC";
        } else if (state.equals("alagoas")) {
            code = "AL";
        } else if (state.equals("amap\ufffd")) {
            code = "AP";
        } else if (state.equals("amazonas")) {
            code = "AM";
        } else if (state.equals("bahia")) {
            code = "BA";
        } else if (state.equals("cear\ufffd")) {
            code = "CE";
        } else if (state.equals("distrito federal")) {
            code = "DF";
        } else if (state.equals("esp\ufffdrito santo")) {
            code = "ES";
        } else if (state.equals("goi\ufffds")) {
            code = "GO";
        } else if (state.equals("maranh\ufffdo")) {
            code = "MA";
        } else if (state.equals("mato grosso")) {
            code = "MT";
        } else if (state.equals("mato grosso do sul")) {
            code = "MS";
        } else if (state.equals("minas gerais")) {
            code = "MG";
        } else if (state.equals("par\ufffd")) {
            code = "PA";
        } else if (state.equals("para\ufffdba")) {
            code = "PB";
        } else if (state.equals("paran\ufffd")) {
            code = "PR";
        } else if (state.equals("pernambuco")) {
            code = "PE";
        } else if (state.equals("piau\ufffd")) {
            code = "PI";
        } else if (state.equals("rio de janeiro")) {
            code = "RJ";
        } else if (state.equals("rio grande do norte")) {
            code = "RN";
        } else if (state.equals("rio grande do sul")) {
            code = "RS";
        } else if (state.equals("rond\ufffdnia")) {
            code = "RO";
        } else if (state.equals("roraima")) {
            code = "RR";
        } else if (state.equals("santa catarina")) {
            code = "SC";
        } else if (state.equals("sao paulo")) {
            code = "SP";
        } else if (state.equals("sergipe")) {
            code = "SE";
        } else if (state.equals("tocantins")) {
            code = "TO";

        } else if (state.equals("aguascalientes")) {
            // Mexican state names.
            code = "AG";
        } else if (state.equals("baja california")) {
            code = "BC";
        } else if (state.equals("baja california sur")) {
            code = "BS";
        } else if (state.equals("campeche")) {
            code = "CM";
        } else if (state.equals("chiapas")) {
            code = "CS";
        } else if (state.equals("chihuahua")) {
            code = "CH";
        } else if (state.equals("coahuila")) {
            code = "CO";
        } else if (state.equals("colima")) {
            code = "CL";
        } else if (state.equals("durango")) {
            code = "DG";
        } else if (state.equals("federal district")) {
            code = "DF";
        } else if (state.equals("guanajuato")) {
            code = "GT";
        } else if (state.equals("guerrero")) {
            code = "GR";
        } else if (state.equals("hidalgo")) {
            code = "HG";
        } else if (state.equals("jalisco")) {
            code = "JA";
        } else if (state.equals("mexico state")) {
            code = "ME";
        } else if (state.equals("michoac\ufffdn")) {
            code = "MI";
        } else if (state.equals("morelos")) {
            code = "MO";
        } else if (state.equals("nayarit")) {
            code = "NA";
        } else if (state.equals("nuevo le\ufffdn")) {
            code = "NL";
        } else if (state.equals("oaxaca")) {
            code = "OA";
        } else if (state.equals("puebla")) {
            code = "PB";
        } else if (state.equals("quer\ufffdtaro")) {
            code = "QE";
        } else if (state.equals("quintana roo")) {
            code = "QR";
        } else if (state.equals("san luis potos\ufffd")) {
            code = "SL";
        } else if (state.equals("sinaloa")) {
            code = "SI";
        } else if (state.equals("sonora")) {
            code = "SO";
        } else if (state.equals("tabasco")) {
            code = "TB";
        } else if (state.equals("tamaulipas")) {
            code = "TM";
        } else if (state.equals("tlaxcala")) {
            code = "TL";
        } else if (state.equals("veracruz")) {
            code = "VE";
        } else if (state.equals("yucat\ufffdn")) {
            code = "YU";
        } else if (state.equals("zacatecas")) {
            code = "ZA";

        } else if (state.equals("agrigento")) {
            // Italian province names.
            code = "AG";
        } else if (state.equals("alessandria")) {
            code = "AL";
        } else if (state.equals("ancona")) {
            code = "AN";
        } else if (state.equals("aosta")) {
            code = "AO";
        } else if (state.equals("arezzo")) {
            code = "AR";
        } else if (state.equals("ascoli piceno")) {
            code = "AP";
        } else if (state.equals("asti")) {
            code = "AT";
        } else if (state.equals("avellino")) {
            code = "AV";
        } else if (state.equals("bari")) {
            code = "BA";
        } else if (state.equals("barletta-andria-trani")) {
            code = "BT";
        } else if (state.equals("belluno")) {
            code = "BL";
        } else if (state.equals("benevento")) {
            code = "BN";
        } else if (state.equals("bergamo")) {
            code = "BG";
        } else if (state.equals("biella")) {
            code = "BI";
        } else if (state.equals("bologna")) {
            code = "BO";
        } else if (state.equals("bolzano")) {
            code = "BZ";
        } else if (state.equals("brescia")) {
            code = "BS";
        } else if (state.equals("brindisi")) {
            code = "BR";
        } else if (state.equals("caltanissetta")) {
            code = "CL";
        } else if (state.equals("campobasso")) {
            code = "CB";
        } else if (state.equals("carbonia-iglesias")) {
            code = "CI";
        } else if (state.equals("caserta")) {
            code = "CE";
        } else if (state.equals("catania")) {
            code = "CT";
        } else if (state.equals("catanzaro")) {
            code = "CZ";
        } else if (state.equals("chieti")) {
            code = "CH";
        } else if (state.equals("como")) {
            code = "CO";
        } else if (state.equals("cosenza")) {
            code = "CS";
        } else if (state.equals("cremona")) {
            code = "CR";
        } else if (state.equals("crotone")) {
            code = "KR";
        } else if (state.equals("cuneo")) {
            code = "CN";
        } else if (state.equals("enna")) {
            code = "EN";
        } else if (state.equals("fermo")) {
            code = "FM";
        } else if (state.equals("ferrara")) {
            code = "FE";
        } else if (state.equals("florence")) {
            code = "FI";
        } else if (state.equals("foggia")) {
            code = "FG";
        } else if (state.equals("forl\ufffd-cesena")) {
            code = "FC";
        } else if (state.equals("frosinone")) {
            code = "FR";
        } else if (state.equals("genoa")) {
            code = "GE";
        } else if (state.equals("gorizia")) {
            code = "GO";
        } else if (state.equals("grosseto")) {
            code = "GR";
        } else if (state.equals("imperia")) {
            code = "IM";
        } else if (state.equals("isernia")) {
            code = "IS";
        } else if (state.equals("l'aquila")) {
            code = "AQ";
        } else if (state.equals("la spezia")) {
            code = "SP";
        } else if (state.equals("latina")) {
            code = "LT";
        } else if (state.equals("lecce")) {
            code = "LE";
        } else if (state.equals("lecco")) {
            code = "LC";
        } else if (state.equals("livorno")) {
            code = "LI";
        } else if (state.equals("lodi")) {
            code = "LO";
        } else if (state.equals("lucca")) {
            code = "LU";
        } else if (state.equals("macerata")) {
            code = "MC";
        } else if (state.equals("mantua")) {
            code = "MN";
        } else if (state.equals("massa and carrara")) {
            code = "MS";
        } else if (state.equals("matera")) {
            code = "MT";
        } else if (state.equals("medio campidano")) {
            code = "VS";
        } else if (state.equals("messina")) {
            code = "ME";
        } else if (state.equals("milan")) {
            code = "MI";
        } else if (state.equals("modena")) {
            code = "MO";
        } else if (state.equals("monza and brianza")) {
            code = "MB";
        } else if (state.equals("naples")) {
            code = "NA";
        } else if (state.equals("novara")) {
            code = "NO";
        } else if (state.equals("nuoro")) {
            code = "NU";
        } else if (state.equals("ogliastra")) {
            code = "OG";
        } else if (state.equals("olbia-tempio")) {
            code = "OT";
        } else if (state.equals("oristano")) {
            code = "OR";
        } else if (state.equals("padua")) {
            code = "PD";
        } else if (state.equals("palermo")) {
            code = "PA";
        } else if (state.equals("parma")) {
            code = "PR";
        } else if (state.equals("pavia")) {
            code = "PV";
        } else if (state.equals("perugia")) {
            code = "PG";
        } else if (state.equals("pesaro and urbino")) {
            code = "PU";
        } else if (state.equals("pescara")) {
            code = "PE";
        } else if (state.equals("piacenza")) {
            code = "PC";
        } else if (state.equals("pisa")) {
            code = "PI";
        } else if (state.equals("pistoia")) {
            code = "PT";
        } else if (state.equals("pordenone")) {
            code = "PN";
        } else if (state.equals("potenza")) {
            code = "PZ";
        } else if (state.equals("prato")) {
            code = "PO";
        } else if (state.equals("ragusa")) {
            code = "RG";
        } else if (state.equals("ravenna")) {
            code = "RA";
        } else if (state.equals("reggio calabria")) {
            code = "RC";
        } else if (state.equals("reggio emilia")) {
            code = "RE";
        } else if (state.equals("rieti")) {
            code = "RI";
        } else if (state.equals("rimini")) {
            code = "RN";
        } else if (state.equals("rome")) {
            code = "RM";
        } else if (state.equals("rovigo")) {
            code = "RO";
        } else if (state.equals("salerno")) {
            code = "SA";
        } else if (state.equals("sassari")) {
            code = "SS";
        } else if (state.equals("savona")) {
            code = "SV";
        } else if (state.equals("siena")) {
            code = "SI";
        } else if (state.equals("sondrio")) {
            code = "SO";
        } else if (state.equals("syracuse")) {
            code = "SR";
        } else if (state.equals("taranto")) {
            code = "TA";
        } else if (state.equals("teramo")) {
            code = "TE";
        } else if (state.equals("terni")) {
            code = "TR";
        } else if (state.equals("trapani")) {
            code = "TP";
        } else if (state.equals("trento")) {
            code = "TN";
        } else if (state.equals("treviso")) {
            code = "TV";
        } else if (state.equals("trieste")) {
            code = "TS";
        } else if (state.equals("turin")) {
            code = "TO";
        } else if (state.equals("udine")) {
            code = "UD";
        } else if (state.equals("varese")) {
            code = "VA";
        } else if (state.equals("venice")) {
            code = "VE";
        } else if (state.equals("verbano-cusio-ossola")) {
            code = "VB";
        } else if (state.equals("vercelli")) {
            code = "VC";
        } else if (state.equals("verona")) {
            code = "VR";
        } else if (state.equals("vibo valentia")) {
            code = "VV";
        } else if (state.equals("vicenza")) {
            code = "VI";
        } else if (state.equals("viterbo")) {
            code = "VT";

        } else if (state.equals("carlow")) {
            // Irish county names; Dublin and Galway return the one-letter codes "D" and "G".
            code = "CW";
        } else if (state.equals("cavan")) {
            code = "CN";
        } else if (state.equals("clare")) {
            code = "CE";
        } else if (state.equals("cork")) {
            code = "CO";
        } else if (state.equals("donegal")) {
            code = "DL";
        } else if (state.equals("dublin")) {
            code = "D";
        } else if (state.equals("galway")) {
            code = "G";
        } else if (state.equals("kerry")) {
            code = "KY";
        } else if (state.equals("kildare")) {
            code = "KE";
        } else if (state.equals("kilkenny")) {
            code = "KK";
        } else if (state.equals("laois")) {
            code = "LS";
        } else if (state.equals("leitrim")) {
            code = "LM";
        } else if (state.equals("limerick")) {
            code = "LK";
        } else if (state.equals("longford")) {
            code = "LD";
        } else if (state.equals("louth")) {
            code = "LH";
        } else if (state.equals("mayo")) {
            code = "MO";
        } else if (state.equals("meath")) {
            code = "MH";
        } else if (state.equals("monaghan")) {
            code = "MN";
        } else if (state.equals("offaly")) {
            code = "OY";
        } else if (state.equals("roscommon")) {
            code = "RN";
        } else if (state.equals("sligo")) {
            code = "SO";
        } else if (state.equals("tipperary")) {
            code = "TA";
        } else if (state.equals("waterford")) {
            code = "WD";
        } else if (state.equals("westmeath")) {
            code = "WH";
        } else if (state.equals("wexford")) {
            code = "WX";
        } else if (state.equals("wicklow")) {
            code = "WW";
        }

        // "" when the name matched nothing.
        return code;
    }

    /**
     * Returns "United States" when the input is a US state or territory name or its two-letter
     * postal code, and "" for anything else.
     */
    public static String getCountryForState(String state) {
        String country = "";

        // A null argument throws here; the lowercasing makes the switch case-insensitive.
        state = state.toLowerCase();

        // Every two-letter case is treated as US even when another table uses the same code: "WA"
        // or "CA" always gives "United States". Codes found only in other countries' tables, such
        // as "ON" or "NSW", give "".
        switch (state) {
            case "american samoa":
            case "guam":
            case "northern mariana islands":
            case "palau":
            case "puerto rico":
            case "virgin islands":
            case "federated states of micronesia":
            case "marshall islands":
            case "alabama":
            case "alaska":
            case "arizona":
            case "arkansas":
            case "california":
            case "colorado":
            case "connecticut":
            case "delaware":
            case "district of columbia":
            case "florida":
            case "georgia":
            case "hawaii":
            case "idaho":
            case "illinois":
            case "indiana":
            case "iowa":
            case "kansas":
            case "kentucky":
            case "louisiana":
            case "maine":
            case "maryland":
            case "massachusetts":
            case "michigan":
            case "minnesota":
            case "mississippi":
            case "missouri":
            case "montana":
            case "nebraska":
            case "nevada":
            case "new hampshire":
            case "new jersey":
            case "new mexico":
            case "new york":
            case "north carolina":
            case "north dakota":
            case "ohio":
            case "oklahoma":
            case "oregon":
            case "pennsylvania":
            case "rhode island":
            case "south carolina":
            case "south dakota":
            case "tennessee":
            case "texas":
            case "utah":
            case "vermont":
            case "virginia":
            case "washington":
            case "west virginia":
            case "wisconsin":
            case "wyoming":
            case "as":
            case "gu":
            case "mp":
            case "pr":
            case "vi":
            case "pw":
            case "fm":
            case "mh":
            case "al":
            case "ak":
            case "az":
            case "ar":
            case "ca":
            case "co":
            case "ct":
            case "de":
            case "dc":
            case "fl":
            case "ga":
            case "hi":
            case "id":
            case "il":
            case "in":
            case "ia":
            case "ks":
            case "ky":
            case "la":
            case "me":
            case "md":
            case "ma":
            case "mi":
            case "mn":
            case "ms":
            case "mo":
            case "mt":
            case "ne":
            case "nv":
            case "nh":
            case "nj":
            case "nm":
            case "ny":
            case "nc":
            case "nd":
            case "oh":
            case "ok":
            case "or":
            case "pa":
            case "ri":
            case "sc":
            case "sd":
            case "tn":
            case "tx":
            case "ut":
            case "vt":
            case "va":
            case "wa":
            case "wv":
            case "wi":
            case "wy":
                country = "United States";
                break;
            default:
        }

        return country;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns all bytes read. The stream is
     * left open, so closing it is the caller's job. On an IOException the bytes read so far are
     * returned, so a short array can mean either a short stream or a failed read.
     */
    public static byte[] getBytesFormInputStream(InputStream is) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        try {
            while ((len = is.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Epoch milliseconds for tomorrow in the default zone at 10 in the morning, with the minute
     * set to min. HOUR is the 12-hour field, and AM_PM set to AM keeps it in the morning.
     * add(DATE, 1) carries over month and year ends, so the last day of a month moves to the first
     * of the next.
     */
    public static long getNextDayDate(int min) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.DATE, 1);
        cal.set(Calendar.HOUR, 10);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, min);
        cal.set(Calendar.MILLISECOND, min);
        cal.set(Calendar.AM_PM,Calendar.AM);
        return cal.getTimeInMillis();
    }

    /**
     * The position of a reminder setting ("None", "15 minutes before", ...) in R.array.reminder_interval,
     * the index the alert spinners and Reminder use; 0 ("None") for a value not in the list.
     */
    public static int getReminderInterval(Context context, String setting) {
        String[] intervals = context.getResources().getStringArray(R.array.reminder_interval);
        for (int i = 0; i < intervals.length; i++) {
            // The comparison is exact and case-sensitive. A null setting never matches, so it
            // falls through to 0.
            if (intervals[i].equals(setting)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The calendar provider's base uri: "content://calendar/" on old devices that answer there,
     * otherwise "content://com.android.calendar/".
     */
    public static String getCalendarUriBase() {
        Cursor cursor = null;
        try {
            // Any exception from the probe, such as a missing authority or a security error, is
            // swallowed and the newer authority is chosen.
            cursor = ScanBizCardApplication.getInstance().getContentResolver()
                    .query(Uri.parse("content://calendar/calendars"), null, null, null, null);
        } catch (Exception e) {
        }
        // The cursor is used only to see whether the old authority answered, so it is closed at
        // once.
        if (cursor != null) {
            cursor.close();
            return "content://calendar/";
        }
        return "content://com.android.calendar/";
    }

    /**
     * Adds an event to the calendar calendarId through the provider at getCalendarUriBase(); returns
     * the new event's uri, or null when the provider refused it.
     */
    public static Uri AddtoCalendar(int calendarId, String title, String location, String description, int allDay,
            long startTime, long endTime, int hasAlarm) {
        ContentValues values = new ContentValues();
        // Column names of the calendar provider's events table, given as literal strings.
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("eventLocation", location);
        values.put("description", description);
        values.put("allDay", allDay);
        values.put("hasAlarm", hasAlarm);
        values.put("dtstart", startTime);
        values.put("dtend", endTime);
        // The event's time zone is the device's default zone ID, so startTime and endTime are read
        // as instants shown in that zone.
        values.put("eventTimezone", TimeZone.getDefault().getID());
        // getCalendarUriBase queries the provider again on each insert. The returned uri is
        // whatever insert gives back, and the Javadoc above says null means the provider refused
        // the event.
        return ScanBizCardApplication.getInstance().getContentResolver()
                .insert(Uri.parse(getCalendarUriBase() + "events"), values);
    }

    /**
     * Groups reminders by the day they start, one group per day titled "<weekday>:<date>" (e.g.
     * "Monday:Jan 06, 2025"), the form ReminderActivity splits and sorts on; days and reminders keep
     * the order given.
     */
    public static ArrayList<ReminderGroup> convertReminderIntoGroup(List<Reminder> reminders) {
        ArrayList<ReminderGroup> groups = new ArrayList<>();
        // Formatted in the default locale and zone, so weekday and month names follow the device
        // language, and two reminders fall in the same group only if they share a local calendar
        // day.
        SimpleDateFormat format = new SimpleDateFormat("EEEE:MMM dd, yyyy");
        for (Reminder reminder : reminders) {
            String title = format.format(new Date(reminder.getFromDate()));
            ReminderGroup group = null;
            // A linear search. At most one group can match, because a group is created only when
            // none has the title.
            for (ReminderGroup g : groups) {
                if (g.getReminder_title().equals(title)) {
                    group = g;
                }
            }
            if (group == null) {
                group = new ReminderGroup();
                group.setReminder_title(title);
                groups.add(group);
            }
            // Adds the reminder to the group, either one found above or one just created.
            group.setItem(reminder);
        }
        return groups;
    }

    /**
     * Milliseconds elapsed since local midnight at the start of the given yyyy-MM-dd date. For
     * yesterday's date, called at 15:00, it returns 39 hours = 140,400,000. A future date gives a
     * negative value, and an unparseable string gives -1. The formatter is lenient by default, so
     * an out-of-range month or day rolls over rather than failing.
     */
    public static long timeDifference(String time) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date firstApiCall = sdf.parse(time);
            Date secondApiCall = new Date();
            return (secondApiCall.getTime() - firstApiCall.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Splits cards into sections headed by one uppercase letter, or "#", taken from the key that
     * sortOrder selects. Sections appear in the order their first card appears, and cards keep the
     * list's order within each section, so the caller's sorting decides the final layout. Name
     * sorts call methods on getBizCardName(), so it must be non-null for them.
     */
    public static ArrayList<GroupCards> convertCardsIntoGroup(List<BizCard> cardsList, int sortOrder) {
        ArrayList<GroupCards> data = new ArrayList<>();

        int size = cardsList.size();
        for (int i = 0; i < size; i++) {
            BizCard itemScanCard = cardsList.get(i);
            BizCardName cardName = itemScanCard.getBizCardName();

            String groupName = null;
            switch (sortOrder) {
                case CommonUtils.SORT_NAME_ASC:
                case CommonUtils.SORT_NAME_DESC:
                    // Name sorts use the last name, then the first name, then the company,
                    // whichever is first non-blank.
                    groupName = cardName.getLastName();
                    if (isEmpty(groupName)) {
                        groupName = cardName.getFirstName();
                        if (isEmpty(groupName)) {
                            groupName = itemScanCard.getCompany();
                        }
                    }
                    break;

                case CommonUtils.SORT_COMPANY_ASC:
                case CommonUtils.SORT_COMPANY_DESC:
                    groupName = itemScanCard.getCompany();
                    break;

                // Date sorts leave groupName null. It becomes "#" below, so every card lands in a
                // single "#" section.
                case CommonUtils.SORT_DATE_OLD:
                case CommonUtils.SORT_DATE_NEW:
            }

            // Blank keys fall back to "#", which also guarantees substring(0, 1) below has a
            // character to take.
            if (isEmpty(groupName)) {
                groupName = "#";
            }
            // Only the first character counts: "Smith" gives "S". A key with a leading space gives
            // " ", which is not a letter and so becomes "#".
            String firstChar = groupName.substring(0, 1);
            firstChar = firstChar.toUpperCase();
            // Digits, punctuation and non-ASCII letters such as "É" all fail the ASCII-only check
            // and share the "#" section.
            if (!isAlphabet(firstChar)) {
                firstChar = "#"; //Skipping numbers and special character and clubbing them in #
            }

            GroupCards group = null;
            // Titles are single characters, so the startsWith test here amounts to an equality
            // check that ignores case. The loop has no break, but titles are unique, so at most
            // one group matches.
            for (int j = 0; j < data.size(); j++) {
                String groupTitle = data.get(j).getGroupTitle();
                if (firstChar.toLowerCase().startsWith(groupTitle.toLowerCase())) {
                    group = data.get(j);
                }
            }
            // A new section is appended when its letter first appears. With input sorted by last
            // name, the sections come out A, B, C…, and "#" sits wherever its first card appeared.
            if (group == null) {
                group = new GroupCards();
                group.setGroupTitle(firstChar);
                group.setItem(itemScanCard);
                data.add(group);
            } else {
                group.setItem(itemScanCard);
            }
        }
        return data;
    }

    /**
     * True only if the whole string is ASCII letters. The pattern uses *, so "" also returns true,
     * and a null argument throws. convertCardsIntoGroup passes exactly one character.
     */
    public static boolean isAlphabet(String stringToValidate){
        return stringToValidate.matches("^[a-zA-Z]*$");
    }

    /**
     * Writes the string to the named file in the debug folder using the platform default charset,
     * replacing any existing content because FileWriter is opened without append. IOExceptions are
     * printed, never thrown, so callers get no signal that the write failed.
     */
    public static void writeToFile(String writeString, String fileName) {
        BufferedWriter writer = null;
        try {
            File outFile  = new File(getDebugOutputPath(), fileName);
            writer = new BufferedWriter(new FileWriter(outFile));
            writer.write(writeString);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the "DebugOutput" folder inside the app's external files directory, creating it on
     * first use.
     */
    public static File getDebugOutputPath() {
        File debugFolder = new File(ScanBizCardApplication.getInstance().getApplicationContext().getExternalFilesDir(null),"DebugOutput");
        // mkdir creates only this last level, and its result is not checked, so the File is
        // returned whether or not creation succeeded. A later write would then fail inside
        // writeToFile's catch.
        if (!debugFolder.exists()) {
            debugFolder.mkdir();
        }
        return debugFolder;
    }

    /**
     * Returns true if the mobile network (type 0, TYPE_MOBILE) or Wi-Fi (type 1, TYPE_WIFI)
     * reports CONNECTED. Mobile is checked first, and Wi-Fi only if mobile is absent or not
     * connected. Any exception, including one from a missing permission, gives false.
     */
    public static boolean isNetworkOnline(Context con) {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(0);
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                networkInfo = cm.getNetworkInfo(1);
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status;

    }

    /**
     * True when at least one activity can handle the intent. MATCH_DEFAULT_ONLY limits the check
     * to activities that declare the default category, which are the ones startActivity can reach.
     * Checking this first avoids ActivityNotFoundException.
     */
    public static boolean isAvailable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Checks Wi-Fi alone: false when no Wi-Fi NetworkInfo exists, otherwise its isConnected state.
     */
    public static boolean isWifiConAvailable(Context con) {
        boolean conResult =false;
        ConnectivityManager connManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null) {
            conResult =mWifi.isConnected();
        }
        return conResult;
    }

    /** Formats phone numbers so that they can be easily read.
     *  CAVEAT: Only works with US digits formatted as a string of 10 contiguous digits.
     */
    public static String formatPhone(String phone) {
        // Only the trimmed length is checked, not whether the characters are digits. "0123456789"
        // becomes "(012) 345-6789". Anything of another length is returned unchanged, surrounding
        // whitespace included, and a null argument throws.
        if (phone.trim().length() == 10) {
            return "(" + phone.trim().substring(0,3) + ") " + phone.trim().substring(3,6) + "-" + phone.trim().substring(6,10);
        }
        return phone;
    }

    /**
     * Returns the data of the first item typed as a country name or a country code, in list order,
     * or null if no item has either type. The value is returned as scanned, without normalising
     * name against code.
     */
    public static String getCountry(List<ScanItem> scanItems) {
        for (ScanItem item:scanItems) {
            ScanItem.Type type = item.getType();
            if (type == ScanItem.Type.OCRElementTypeCountry || type == ScanItem.Type.OCRElementTypeCountryCodeString) {
                return item.getData();
            }
        }
        return null;
    }

    /**
     * Returns a stable per-install id. On first use it hashes a device identifier with SHA-1 and
     * stores the 40-character hex result in preferences, so the raw identifier is never stored.
     * Every later call returns the cached value, even if the underlying identifier changes.
     */
    public static String getUniqueId() {
        final SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
        String id = prefs.getString(KEY_UNIQUE_ID, null);
        if (id == null) {
            // Uses Build.SERIAL unless it reads "unknown", in which case it falls back to the
            // secure ANDROID_ID setting.
            String androidId =
                    !Build.SERIAL.equals("unknown")
                            ? Build.SERIAL
                            : Settings.Secure.getString(ScanBizCardApplication.getInstance().getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
            id = sha1Hash(androidId);
            // commit writes synchronously, so a second call right after this one finds the stored
            // id instead of hashing again.
            prefs.edit().putString(KEY_UNIQUE_ID, id).commit();
        }
        return id;
    }

    /**
     * Returns the SHA-1 digest of the text's UTF-8 bytes as 40 uppercase hex characters. It
     * returns null only if the SHA-1 algorithm is unavailable. text must be non-null, because
     * getBytes is called on it and only NoSuchAlgorithmException is caught.
     */
    public static String sha1Hash(String text)  {
        MessageDigest md;
        String sha1 = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte bytes[] = text.getBytes( StandardCharsets.UTF_8);
            md.update(bytes, 0, bytes.length);
            byte msgDigest[] = md.digest();
            sha1 = bytesToHex(msgDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    /**
     * Writes each byte as two uppercase hex digits in array order, so {0x0A, 0xFF} gives "0AFF",
     * and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns negative Java bytes into 0–255: byte -1 becomes 255, then v
            // >>> 4 = 15 and v & 0x0F = 15, which gives "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Callback used by showRotateDialog. getBitmap supplies the image to turn, and
     * rotationComplete receives the new rotated bitmap.
     */
    public interface RotationState {
        void rotationComplete(Bitmap rotatedBitmap);
        Bitmap getBitmap();
    }

    /**
     * Converts density-independent pixels to pixels using the display density, then truncates. At
     * density 1.5, 10 dp gives 15, and 3 dp gives 4.5, which truncates to 4.
     */
    public static int convertDpToPixels(float dip, Context context) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return (int) px;
    }

    /**
     * Reads the whole stream as UTF-8 text. A null stream returns null, and so does an
     * IOException, so null does not tell those two cases apart. On success the reader is closed,
     * which closes the stream too.
     */
    public static String getStreamContents(InputStream stream){
        if (stream == null) return null;

        char[] buffer = new char[65536];
        StringBuilder out = new StringBuilder();
        try {
            Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8);
            int read;
            do {
                // Reads in blocks of up to 65536 characters. A return of 0 appends nothing but
                // keeps the loop going, and only -1 (end of stream) stops it.
                read = in.read(buffer, 0, buffer.length);
                if (read>0) {
                    out.append(buffer, 0, read);
                }
            } while (read>=0);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return out.toString();
    }

    /**
     * Formats the current time in UTC and parses it back in the default time zone; returns 0 on failure.
     */
    public static long currentUTCTime(){
        // The result is not the current instant. The UTC wall-clock text is parsed as local time,
        // so the result is shifted by the zone offset: at 10:00 UTC on a device at UTC+2, the text
        // says 10:00, which is read as 10:00 local (08:00 UTC), giving now minus two hours.
        // Milliseconds are dropped. Both formatters use the default locale, so the month name
        // round-trips.
        String current = null;
        Date date = null;
        try {
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            current = dateFormatGmt.format(new Date());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
            date =  format.parse(current);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return date != null ? date.getTime() : 0;
    }

    /**
     * Reports the isProd constant.
     */
    public static boolean isProdBuild(){
        return isProd;
    }

    /**
     * Returns an InputFilter that rejects an entire insertion if any character in it is an
     * OTHER_SYMBOL, such as many single-char emoji, or a SURROGATE, such as the halves of emoji
     * outside the Basic Multilingual Plane. Pasting "hi" followed by an emoji therefore inserts
     * nothing at all.
     */
    public static InputFilter getFilterSmileys() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence src, int start, int end,
                                       Spanned dst, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    int type = Character.getType(src.charAt(i));
                    if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                        // By the InputFilter contract, returning "" replaces the whole inserted
                        // range with nothing.
                        return "";
                    }
                }
                // Returning null keeps the inserted text exactly as typed.
                return null;
            }
        };
    }

    /**
     * Returns the abbreviation of the country whose name in the bundled location_codes.json
     * matches countryName ignoring case, or "" if none matches. Any exception also gives "": a
     * missing asset, malformed JSON or a null countryName.
     */
    public static String getCountryCode(Context context,String countryName){
        BufferedReader reader =null;
        try{
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("location_codes.json"), StandardCharsets.UTF_8));
            // The asset is read and parsed again on every call, so repeated lookups in a loop
            // repeat the full file parse.
            LocationWrapper wrapper = new Gson().fromJson(reader, LocationWrapper.class);
            for(int i =0;i<wrapper.getCountries().size();i++){
                // equalsIgnoreCase already ignores case, so the two lowercase calls do not change
                // the result.
                if(countryName.toLowerCase().equalsIgnoreCase(wrapper.getCountries().get(i).getName().toLowerCase())){
                    return wrapper.getCountries().get(i).getAbbreviation();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // "" covers both "no such country" and "lookup failed".
        return "";
    }

    /**
     * Checks whether countryCode is a known abbreviation, ignoring case, and returns it as spelled
     * in the asset, or "" if unknown or if reading fails. The asset is reparsed on each call, and
     * a null code ends up in the catch, giving "".
     */
    public static String checkCountryCode(Context context,String countryCode){
        BufferedReader reader =null;
        try{
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("location_codes.json"), StandardCharsets.UTF_8));
            LocationWrapper wrapper = new Gson().fromJson(reader, LocationWrapper.class);
            for(int i =0;i<wrapper.getCountries().size();i++){
                // The returned value comes from the asset, not from the argument, so the caller
                // gets the asset's casing whatever casing it passed in.
                if(countryCode.toLowerCase().equalsIgnoreCase(wrapper.getCountries().get(i).getAbbreviation().toLowerCase())){
                    return wrapper.getCountries().get(i).getAbbreviation();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // "" for an unknown code or any failure.
        return "";
    }
}
