package com.zaldenex.nab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What was uploaded of the address book: one row per raw contact with the fingerprint sent, its
 * CircleBack id and the photo uploaded for it. A run first collects its rows in a temp table and
 * moves them in once the server completed the job.
 */
public class CircleBackDB extends SQLiteOpenHelper {

    /** Source of rows read from the device's address book. */
    static final int SOURCE_ANDROID = 1;

    private static final String DATABASE_NAME = "circleback.db";
    private static final int DATABASE_VERSION = 1;

    private static CircleBackDB _instance = null;

    private final Context mContext;

    private CircleBackDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /** One instance per application (a new application, as in each test, gets its own). */
    public static synchronized CircleBackDB getInstance(Context context) {
        if (_instance == null || _instance.mContext != context.getApplicationContext()) {
            _instance = new CircleBackDB(context.getApplicationContext());
        }
        return _instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (raw_id INTEGER PRIMARY KEY, data TEXT, source INTEGER,"
                + " cb_id TEXT, photo_id INTEGER, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE temp_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_id INTEGER,"
                + " data TEXT, source INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addContactToTempTable(long rawId, String data, int source) {
        ContentValues cv = new ContentValues();
        cv.put("raw_id", rawId);
        cv.put("data", data);
        cv.put("source", source);
        getWritableDatabase().insert("temp_contacts", null, cv);
    }

    /** Columns: 0 _id, 1 raw contact id, 2 data, 3 source. */
    public Cursor getContactsFromTemp() {
        return getWritableDatabase().rawQuery("SELECT _id, raw_id, data, source FROM temp_contacts", null);
    }

    public void clearTempTable() {
        getWritableDatabase().delete("temp_contacts", null, null);
    }

    /** Stores what was uploaded for a raw contact, keeping its CircleBack id and photo. */
    public void sendContactToDb(long rawId, String data, int source) {
        ContentValues cv = new ContentValues();
        cv.put("data", data);
        cv.put("source", source);
        cv.put("deleted", 0);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update("contacts", cv, "raw_id = ?", new String[] {String.valueOf(rawId)}) == 0) {
            cv.put("raw_id", rawId);
            db.insert("contacts", null, cv);
        }
    }

    /** The data last uploaded for a raw contact, or null. */
    public String getContactData(long rawId) {
        return stringQuery("SELECT data FROM contacts WHERE raw_id = ?", String.valueOf(rawId));
    }

    public void setCirclebackId(String rawId, String cbId) {
        ContentValues cv = new ContentValues();
        cv.put("cb_id", cbId);
        getWritableDatabase().update("contacts", cv, "raw_id = ?", new String[] {rawId});
    }

    public String getCirclebackId(long rawId) {
        return stringQuery("SELECT cb_id FROM contacts WHERE raw_id = ?", String.valueOf(rawId));
    }

    /** The photo last uploaded for a raw contact, or null. */
    public Long getUploadedPhotoId(long rawId) {
        String photoId = stringQuery("SELECT photo_id FROM contacts WHERE raw_id = ?", String.valueOf(rawId));
        return photoId == null ? null : Long.valueOf(photoId);
    }

    public void setUploadedPhotoId(long cbId, long photoId) {
        ContentValues cv = new ContentValues();
        cv.put("photo_id", photoId);
        getWritableDatabase().update("contacts", cv, "cb_id = ?", new String[] {String.valueOf(cbId)});
    }

    /**
     * Marks deleted every stored contact whose raw id is not among the present ones, and returns
     * them: raw id to CircleBack id (null when it never got one).
     */
    public Map<Long, String> markDeletedContacts(Collection<Long> presentRawIds) {
        Map<Long, String> deleted = new LinkedHashMap<>();
        Cursor c = getWritableDatabase().rawQuery("SELECT raw_id, cb_id FROM contacts", null);
        try {
            while (c.moveToNext()) {
                if (!presentRawIds.contains(c.getLong(0))) {
                    deleted.put(c.getLong(0), c.getString(1));
                }
            }
        } finally {
            c.close();
        }
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        for (Long rawId : deleted.keySet()) {
            getWritableDatabase().update("contacts", cv, "raw_id = ?", new String[] {String.valueOf(rawId)});
        }
        return deleted;
    }

    /** Drops the contacts whose deletion was sent. */
    public void finishDelete() {
        getWritableDatabase().delete("contacts", "deleted = 1", null);
    }

    private String stringQuery(String sql, String arg) {
        Cursor c = getWritableDatabase().rawQuery(sql, new String[] {arg});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
