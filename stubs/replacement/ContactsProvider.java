/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the JVM host
 * lacks: the raw_contacts, data and groups tables under their ContactsContract column names, in an
 * in-memory SQLite database. It inserts (also through applyBatch, with back references), queries,
 * updates and deletes; a raw contact's contact_id is its own id. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package replacement;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
        + " account_type TEXT, deleted INTEGER DEFAULT 0)");
    StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
        + " mimetype TEXT, is_primary INTEGER DEFAULT 0");
    for (int i = 1; i <= 15; i++) {
      data.append(", data").append(i);
    }
    db.execSQL(data.append(")").toString());
    db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, account_name TEXT, account_type TEXT,"
        + " deleted INTEGER DEFAULT 0)");
    return true;
  }

  /** raw_contacts, data or groups: the first path segment. */
  private static String table(Uri uri) {
    String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
    if (!table.equals("raw_contacts") && !table.equals("data") && !table.equals("groups")) {
      throw new IllegalArgumentException("Unsupported contacts URI " + uri);
    }
    return table;
  }

  /** The selection, narrowed to the row when the URI ends in an id. */
  private static String where(Uri uri, String selection) {
    if (uri.getPathSegments().size() < 2) {
      return selection;
    }
    String byId = "_id = " + ContentUris.parseId(uri);
    return selection == null ? byId : byId + " AND (" + selection + ")";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(table(uri));
    return builder.query(db, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    String table = table(uri);
    long id = db.insertOrThrow(table, "_id", values); // "_id": an empty row is a valid insert
    if (table.equals("raw_contacts")) {
      db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
    }
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return db.update(table(uri), values, where(uri, selection), selectionArgs);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return db.delete(table(uri), where(uri, selection), selectionArgs);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
