/*
 * Stands in for the device's calendar provider (CalendarContract, authority com.android.calendar),
 * which the JVM host lacks: the calendars, events and reminders (alerts) tables in an in-memory
 * SQLite database, starting with the device's local calendar "My Calendar".
 */
package replacement;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Tests register it with {@code Robolectric.setupContentProvider(CalendarProvider.class,
 * CalendarContract.AUTHORITY)} and read what the app wrote through the content resolver:
 * content://com.android.calendar/calendars, /events and /reminders, each also with /id. Deleting an
 * event deletes its reminders.
 */
public final class CalendarProvider extends ContentProvider {

    private static final String[] TABLES = {"calendars", "events", "reminders"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                        + " account_name TEXT, account_type TEXT, visible INTEGER DEFAULT 1, selected INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0,"
                        + " hasAlarm INTEGER DEFAULT 0, eventTimezone TEXT)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER,"
                        + " minutes INTEGER)");
                ContentValues local = new ContentValues();
                local.put("name", "My Calendar");
                local.put("calendar_displayName", "My Calendar");
                local.put("account_name", "My Calendar");
                local.put("account_type", "LOCAL");
                db.insert("calendars", null, local);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a uri names (its first path segment), or an IllegalArgumentException. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!segments.isEmpty()) {
            for (String table : TABLES) {
                if (table.equals(segments.get(0))) return table;
            }
        }
        throw new IllegalArgumentException("Unknown calendar uri " + uri);
    }

    /** The selection, narrowed to the row a uri ending in an id names. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(Uri.withAppendedPath(Uri.parse("content://" + uri.getAuthority()), table(uri)), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        if (table.equals("events")) {
            Cursor events = db.query("events", new String[] {"_id"}, where(uri, selection), selectionArgs, null, null, null);
            try {
                while (events.moveToNext()) db.delete("reminders", "event_id = ?", new String[] {events.getString(0)});
            } finally {
                events.close();
            }
        }
        return db.delete(table, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
