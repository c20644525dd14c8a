/*
 * Keeps per-day usage counters in a local SQLite database and hands out the rows that have not
 * been uploaded yet. Each add method reads today's value and writes the new value into the single
 * row keyed by today's date, updating that row if it exists and inserting it otherwise. It then
 * clears the matching uploaded flag and asks a new SalesForceManager to run analytics. Two upload
 * streams share the table: the common counters tracked by commonUploaded, and the signatures-saved
 * count tracked by sigSavedUploaded. Each stream has one method that lists rows whose flag is 0
 * and another that sets every such flag to 1. Access goes through a lazily created singleton bound
 * to the application context.
 */
package com.fenbetec.salesforce;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.beans.SalesforceAnalyticsBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SalesforceAnalyticsData{

    private static final String DATABASE_NAME = "salesforceanalytics.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, whose body changes nothing.
     */
    private static final int DB_VERSION = 1;

    //SF analytics table and columns
    private static final String SALESFORCE_ANALYTICS_TABLE = "salesforce_analytics";
    private static final String SALESFORCE_ANALYTICS_CARDS_SCANNED = "cardsScanned";
    private static final String SALESFORCE_ANALYTICS_CARDS_EXPORTED = "cardsExported";
    private static final String SALESFORCE_ANALYTICS_SIGNATURES_SAVED = "signaturesSaved";
    private static final String SALESFORCE_ANALYTICS_SIGNATURES_EXPORTED = "signaturesExported";
    /**
     * Holds a date string in todaysDate's format and is the primary key, so the table holds at
     * most one row per calendar day.
     */
    private static final String SALESFORCE_ANALYTICS_SCANNED_DATE = "scannedDate";
    /**
     * 0 means the row has common-counter changes not yet uploaded and 1 means they were sent; each
     * add method except addSignatureSaved resets it to 0.
     */
    private static final String SALESFORCE_ANALYTICS_COMMON_UPLOADED = "commonUploaded";
    /**
     * The same kind of flag for the signatures-saved stream; only addSignatureSaved resets it to
     * 0.
     */
    private static final String SALESFORCE_ANALYTICS_SIG_SAVED_UPLOADED = "sigSavedUploaded";
    /**
     * Counters not named in an insert start at 0 through the column defaults, so a first insert
     * carrying one counter leaves the others at 0.
     */
    private static final String CREATE_TABLE_SALESFORCE_ANALYTICS = "create table if not exists " +
            SALESFORCE_ANALYTICS_TABLE + " (" + SALESFORCE_ANALYTICS_CARDS_SCANNED + " long default 0, " +
            SALESFORCE_ANALYTICS_CARDS_EXPORTED + " long default 0, " + SALESFORCE_ANALYTICS_SIGNATURES_SAVED +
            " long default 0, " + SALESFORCE_ANALYTICS_SIGNATURES_EXPORTED + " long default 0, " +
            SALESFORCE_ANALYTICS_SCANNED_DATE + " text primary key, " + SALESFORCE_ANALYTICS_COMMON_UPLOADED +
            " integer default 0, " + SALESFORCE_ANALYTICS_SIG_SAVED_UPLOADED + " integer default 0);";
    /**
     * Records each contact once, together with the date it was first added; the number of rows per
     * day feeds signaturesSaved.
     */
    private static final String SIGNATURE_FOUND_TABLE = "signature_found";
    /**
     * As the primary key, a contact id can appear only once across all dates.
     */
    private static final String SIGNATURE_FOUND_CONTACT_ID = "contactId";
    private static final String SIGNATURE_FOUND_DATE = "date";
    private static final String CREATE_TABLE_SIGNATURE_FOUND = "create table if not exists " +
            SIGNATURE_FOUND_TABLE + " (" + SIGNATURE_FOUND_CONTACT_ID + " text primary key, " +
            SIGNATURE_FOUND_DATE + " text);";

    private SFAnalyticsSQLiteOpenHelper dbHelper;
    /**
     * Created on demand by getInstance; nothing in this class clears it.
     */
    private static SalesforceAnalyticsData _instance;

    private SalesforceAnalyticsData(Context context) {
        dbHelper = new SFAnalyticsSQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION);
        // Opening a writable database here makes the helper run onCreate when the file is new, so
        // both tables exist before any query; the handle is closed straight away.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.close();
    }

    /**
     * Creates the instance on first call from the application's context, so callers never pass a
     * Context.
     */
    public static SalesforceAnalyticsData getInstance() {
        if (_instance == null) resetInstance();
        return _instance;
    }

    private static void resetInstance() { _instance = new SalesforceAnalyticsData(ScanBizCardApplication.getInstance().getApplicationContext());}

    /**
     * Stores contactId with today's date unless it is already recorded, so later calls for the
     * same contact keep the first date. It leaves the per-day counters alone; addSignatureSaved
     * derives its count from this table.
     */
    public void addContactId(String contactId)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(SIGNATURE_FOUND_CONTACT_ID, contactId);
        values.put(SIGNATURE_FOUND_DATE, todaysDate());
        if (!checkContactIdExists(contactId)) {
            db.insert(SIGNATURE_FOUND_TABLE, null, values);
        }
    }

    /**
     * True when signature_found already has a row for contactId; the id is bound as a parameter
     * rather than concatenated into the SQL.
     */
    private boolean checkContactIdExists(String contactId)
    {
        boolean contactIdExists = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(SIGNATURE_FOUND_TABLE,
                    null,
                    SIGNATURE_FOUND_CONTACT_ID + " = ?",
                    new String[]{contactId},
                    null,
                    null,
                    null
            );
            // moveToFirst is false on an empty result, which means the id is absent.
            contactIdExists = c.moveToFirst();
        }
        finally {
            if (c != null && !c.isClosed()) c.close();
        }

        return contactIdExists;
    }

    /**
     * Adds one to today's cardsScanned. Example: today's row holds 4, so 5 is written; with no row
     * yet, getCardScannedCount returns 0 and a new row is inserted with 1 and the other counters
     * at 0.
     */
    public void addCardsScanned() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(SALESFORCE_ANALYTICS_CARDS_SCANNED, getCardScannedCount() + 1);
        cv.put(SALESFORCE_ANALYTICS_SCANNED_DATE, todaysDate());
        // Resetting the flag queues the changed row for the next uploadCommonAnalytics, even if
        // that day was already sent.
        cv.put(SALESFORCE_ANALYTICS_COMMON_UPLOADED, 0);

        // An update changes only the columns in cv, so the day's other counters and
        // sigSavedUploaded keep their values.
        if (hasEntryForTodaysDate()) {
            db.update
                    (
                            SALESFORCE_ANALYTICS_TABLE,
                            cv,
                            SALESFORCE_ANALYTICS_SCANNED_DATE + " = ?",
                            new String[]{todaysDate()}
                    );
        } else {
            db.insert(SALESFORCE_ANALYTICS_TABLE, null, cv);
        }
        // Passes false, as every add method here does except addSignatureSaved, which passes true.
        SalesForceManager mgr = new SalesForceManager(SharePrefsDataProvider.getInstance());
        mgr.analytics(false);
    }

    /**
     * Returns today's cardsScanned, or 0 when no row for today exists yet.
     */
    private int getCardScannedCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        int count = 0;
        try {
            // The date is concatenated into the selection; it comes only from todaysDate, so it
            // holds just digits and dashes.
            c = db.query(
                    SALESFORCE_ANALYTICS_TABLE,
                    new String[]{SALESFORCE_ANALYTICS_CARDS_SCANNED},
                    SALESFORCE_ANALYTICS_SCANNED_DATE + " = '" + todaysDate() + "'",
                    null,
                    null,
                    null,
                    null
            );
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return count;
    }

    /**
     * Totals cardsScanned over every stored day, uploaded or not.
     */
    public int getAllCardsScannedCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        int count = 0;
        try {
            c = db.query(
                    SALESFORCE_ANALYTICS_TABLE,
                    new String[]{"SUM(" + SALESFORCE_ANALYTICS_CARDS_SCANNED + ")"},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            // An aggregate query yields one row even on an empty table, so moveToFirst succeeds;
            // the sum is then SQL NULL.
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return count;
    }

    /**
     * Same read, increment and upsert steps as addCardsScanned, applied to cardsExported; it also
     * resets commonUploaded and passes false.
     */
    public void addCardsExported() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(SALESFORCE_ANALYTICS_CARDS_EXPORTED, getCardsExportedCount() + 1);
        cv.put(SALESFORCE_ANALYTICS_SCANNED_DATE, todaysDate());
        cv.put(SALESFORCE_ANALYTICS_COMMON_UPLOADED, 0);

        if (hasEntryForTodaysDate()) {
            db.update
                    (
                            SALESFORCE_ANALYTICS_TABLE,
                            cv,
                            SALESFORCE_ANALYTICS_SCANNED_DATE + " = ?",
                            new String[]{todaysDate()}
                    );
        } else {
            db.insert(SALESFORCE_ANALYTICS_TABLE, null, cv);
        }
        SalesForceManager mgr = new SalesForceManager(SharePrefsDataProvider.getInstance());
        mgr.analytics(false);
    }

    /**
     * Today's cardsExported, or 0 without a row for today.
     */
    private int getCardsExportedCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        int count = 0;
        try {
            c = db.query(
                    SALESFORCE_ANALYTICS_TABLE,
                    new String[]{SALESFORCE_ANALYTICS_CARDS_EXPORTED},
                    SALESFORCE_ANALYTICS_SCANNED_DATE + " = '" + todaysDate() + "'",
                    null,
                    null,
                    null,
                    null
            );
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return count;
    }

    /**
     * Totals cardsExported across all stored days.
     */
    public int getAllCardsExportedCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        int count = 0;
        try {
            c = db.query(
                    SALESFORCE_ANALYTICS_TABLE,
                    new String[]{"SUM(" + SALESFORCE_ANALYTICS_CARDS_EXPORTED + ")"},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return count;
    }

    /**
     * Sets today's signaturesSaved to the number of signature_found rows dated today instead of
     * adding one, so a new contact is included only if addContactId stored it first. Example:
     * three contacts first added today give 3 whatever the column held; a second call with no new
     * contact writes 3 again.
     */
    public void addSignatureSaved()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(SALESFORCE_ANALYTICS_SIGNATURES_SAVED, getSignatureSavedCount());
        cv.put(SALESFORCE_ANALYTICS_SCANNED_DATE, todaysDate());
        // Resets only the signature-saved flag, leaving commonUploaded untouched; the manager call
        // below passes true.
        cv.put(SALESFORCE_ANALYTICS_SIG_SAVED_UPLOADED, 0);

        if (hasEntryForTodaysDate()) {
            db.update
                    (
                            SALESFORCE_ANALYTICS_TABLE,
                            cv,
                            SALESFORCE_ANALYTICS_SCANNED_DATE + " = ?",
                            new String[]{todaysDate()}
                    );
        } else {
            db.insert(SALESFORCE_ANALYTICS_TABLE, null, cv);
        }
        SalesForceManager mgr = new SalesForceManager(SharePrefsDataProvider.getInstance());
        mgr.analytics(true);
    }

    /**
     * Counts signature_found rows whose stored date is today; contacts first recorded on earlier
     * days are not counted again.
     */
    private int getSignatureSavedCount()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        int count = 0;
        try {
            c = db.query(
                    SIGNATURE_FOUND_TABLE,
                    new String[]{"COUNT(*)"},
                    SIGNATURE_FOUND_DATE + " = '" + todaysDate() + "'",
                    null,
                    null,
                    null,
                    null
            );
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return count;
    }

    /**
     * Adds one to today's signaturesExported with the same upsert steps and commonUploaded reset
     * as addCardsScanned.
     */
    public void addSignaturesExported()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(SALESFORCE_ANALYTICS_SIGNATURES_EXPORTED, getSignaturesExportedCount() + 1);
        cv.put(SALESFORCE_ANALYTICS_SCANNED_DATE, todaysDate());
        cv.put(SALESFORCE_ANALYTICS_COMMON_UPLOADED, 0);

        if (hasEntryForTodaysDate()) {
            db.update
                    (
                            SALESFORCE_ANALYTICS_TABLE,
                            cv,
                            SALESFORCE_ANALYTICS_SCANNED_DATE + " = ?",
                            new String[]{todaysDate()}
                    );
        } else {
            db.insert(SALESFORCE_ANALYTICS_TABLE, null, cv);
        }
        SalesForceManager mgr = new SalesForceManager(SharePrefsDataProvider.getInstance());
        mgr.analytics(false);
    }

    /**
     * Today's signaturesExported, or 0 without a row for today.
     */
    private int getSignaturesExportedCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        int count = 0;
        try {
            c = db.query(
                    SALESFORCE_ANALYTICS_TABLE,
                    new String[]{SALESFORCE_ANALYTICS_SIGNATURES_EXPORTED},
                    SALESFORCE_ANALYTICS_SCANNED_DATE + " = '" + todaysDate() + "'",
                    null,
                    null,
                    null,
                    null
            );
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return count;
    }

    /**
     * Lists every day whose commonUploaded is 0 as beans holding cards scanned, cards exported,
     * signatures exported and the date. It leaves the flag unchanged, so the same rows come back
     * until commonUploaded is called. Returns an empty list when nothing is pending.
     */
    public List<SalesforceAnalyticsBean> uploadCommonAnalytics()
    {
        SQLiteDatabase db = SalesforceAnalyticsData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        List<SalesforceAnalyticsBean> list = null;
        try {
            c = db.query(
                    SALESFORCE_ANALYTICS_TABLE,
                    new String[]{SALESFORCE_ANALYTICS_CARDS_SCANNED, SALESFORCE_ANALYTICS_CARDS_EXPORTED, SALESFORCE_ANALYTICS_SIGNATURES_EXPORTED, SALESFORCE_ANALYTICS_SCANNED_DATE},
                    SALESFORCE_ANALYTICS_COMMON_UPLOADED + " = ?",
                    new String[]{String.valueOf(0)},
                    null,
                    null,
                    null
            );
            long cardScanned, cardExported, sigFound, sigExported;
            String scanedDate;
            SalesforceAnalyticsBean bean;
            list = new ArrayList<SalesforceAnalyticsBean>();
            while (c.moveToNext()) {
                bean = new SalesforceAnalyticsBean();

                cardScanned = c.getLong(c.getColumnIndex(SALESFORCE_ANALYTICS_CARDS_SCANNED));
                cardExported = c.getLong(c.getColumnIndex(SALESFORCE_ANALYTICS_CARDS_EXPORTED));
                // signaturesFound is zeroed because that count travels only in the signature-saved
                // stream.
                sigFound = 0;
                sigExported = c.getLong(c.getColumnIndex(SALESFORCE_ANALYTICS_SIGNATURES_EXPORTED));
                scanedDate = c.getString(c.getColumnIndex(SALESFORCE_ANALYTICS_SCANNED_DATE));

                bean.cardsScanned = cardScanned;
                bean.cardsExported = cardExported;
                bean.signaturesFound = sigFound;
                bean.signaturesExported = sigExported;
                bean.scanedDate = scanedDate;

                list.add(bean);
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        return list;
    }

    /**
     * Lists every day whose sigSavedUploaded is 0 as beans carrying only signaturesFound, read
     * from signaturesSaved, plus the date; sigSavedUploaded then marks them sent.
     */
    public List<SalesforceAnalyticsBean> uploadSigSavedAnalytics()
    {
        SQLiteDatabase db = SalesforceAnalyticsData.getInstance().dbHelper.getWritableDatabase();
        Cursor c = null;
        List<SalesforceAnalyticsBean> list = null;
        try {
            c = db.query(
                    SALESFORCE_ANALYTICS_TABLE,
                    new String[]{SALESFORCE_ANALYTICS_SIGNATURES_SAVED, SALESFORCE_ANALYTICS_SCANNED_DATE},
                    SALESFORCE_ANALYTICS_SIG_SAVED_UPLOADED + " = ?",
                    new String[]{String.valueOf(0)},
                    null,
                    null,
                    null
            );
            long cardScanned, cardExported, sigFound, sigExported;
            String scanedDate;
            SalesforceAnalyticsBean bean;
            list = new ArrayList<SalesforceAnalyticsBean>();
            while (c.moveToNext()) {
                bean = new SalesforceAnalyticsBean();

                // The common counters are zeroed so this stream carries only the signature-saved
                // count.
                cardScanned = 0;
                cardExported = 0;
                sigFound = c.getLong(c.getColumnIndex(SALESFORCE_ANALYTICS_SIGNATURES_SAVED));
                sigExported = 0;
                scanedDate = c.getString(c.getColumnIndex(SALESFORCE_ANALYTICS_SCANNED_DATE));

                bean.cardsScanned = cardScanned;
                bean.cardsExported = cardExported;
                bean.signaturesFound = sigFound;
                bean.signaturesExported = sigExported;
                bean.scanedDate = scanedDate;

                list.add(bean);
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return list;
    }

    /**
     * Sets commonUploaded to 1 on every row currently at 0, across all dates.
     */
    public void commonUploaded()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(SALESFORCE_ANALYTICS_COMMON_UPLOADED, 1);

        db.update
                (
                        SALESFORCE_ANALYTICS_TABLE,
                        cv,
                        SALESFORCE_ANALYTICS_COMMON_UPLOADED + " = ?",
                        new String[]{String.valueOf(0)}
                );
    }

    /**
     * Sets sigSavedUploaded to 1 on every row currently at 0, across all dates.
     */
    public void sigSavedUploaded()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(SALESFORCE_ANALYTICS_SIG_SAVED_UPLOADED, 1);

        db.update
                (
                        SALESFORCE_ANALYTICS_TABLE,
                        cv,
                        SALESFORCE_ANALYTICS_SIG_SAVED_UPLOADED + " = ?",
                        new String[]{String.valueOf(0)}
                );
    }

    /**
     * True when a row keyed by today's date exists. The add methods use it to choose update over
     * insert, because inserting a second row with the same primary key would fail.
     */
    private boolean hasEntryForTodaysDate() {
        boolean entryForTodaysDateExists = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query(
                    SALESFORCE_ANALYTICS_TABLE,
                    null,
                    SALESFORCE_ANALYTICS_SCANNED_DATE + " = ?",
                    new String[]{todaysDate()},
                    null,
                    null,
                    null
            );
            entryForTodaysDateExists = c.moveToFirst();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return entryForTodaysDateExists;
    }

    /**
     * Formats the current time in the device's default time zone as a four-digit year, two-digit
     * month and two-digit day joined by dashes. Locale.US keeps the digits ASCII, so the strings
     * match the stored keys whatever the device locale.
     */
    private String todaysDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * Creates both tables when the database file is first made.
     */
    private static class SFAnalyticsSQLiteOpenHelper extends SQLiteOpenHelper {

        private SFAnalyticsSQLiteOpenHelper(Context context, String name,
                                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SALESFORCE_ANALYTICS);
            db.execSQL(CREATE_TABLE_SIGNATURE_FOUND);
        }

        /**
         * Runs when DB_VERSION rises above the stored version; the empty body leaves existing
         * tables as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
