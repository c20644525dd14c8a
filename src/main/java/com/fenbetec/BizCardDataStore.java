/*
 * Keeps everything the app stores about cards in one SQLite database opened through a nested
 * SQLiteOpenHelper, with a group of small methods per table. Every method goes through db(), the
 * helper's cached writable database, and many reads go through longQuery, nullableLong,
 * stringQuery and idList, which bind their arguments as text and close their cursors. Card rows
 * are the hub: items, folder links, the web id map, export tables and batch export rows all refer
 * to a card _id, and deleteCard removes its items, folder links and image. Inner classes write
 * themselves back through commit, some inserting until they hold a row id and then updating,
 * others replacing by key. The Salesforce part keeps fields, their picklist values and the managed
 * package settings, which are both applied to the fields and kept as separate rows so they can be
 * applied again after the fields are reloaded.
 */
package com.fenbetec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.sforce.android.soap.partner.sobject.SObject;

import org.codehaus.jackson.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The card store: cards and their scan items, folders and card-to-folder links, the WebSync id
 * map, address book links, export ids and the smart-OCR domain votes, in one SQLite database. Card
 * images are files named &lt;card id&gt;.jpg in ScanBizCardApplication.getSDFilesDirectory().
 *
 * Folder ids: a card row's folder_id is NULL for a normal card and -2 while WebSync parks it
 * ("unfiled") until its image has arrived; a negative folder id hides the card from every list.
 * The folders a visible card is filed in are its card_to_folder links (folder 997 is the email
 * capture folder); a card without links is in the default folder.
 */
public class BizCardDataStore {
	public static final String DATABASE_NAME = "bizcards.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file: onCreate runs for a new
	 * file, onUpgrade when this number is higher.
	 */
	private static final int DATABASE_VERSION = 1;

	/** The folder WebSync parks downloaded cards in until their image is stored. */
	public static final long UNFILED_FOLDER_ID = -2L;
	/**
	 * A card in this folder without an image file counts as an email capture card (see isESCCard),
	 * and the email capture folder view lists the cards linked to it.
	 */
	public static final long EMAIL_CAPTURE_FOLDER_ID = 997L;

	/** Stored by ordinal in web_ids.objectType: add new kinds at the end only. */
	public enum WebIdObjectType {
		CARD, FOLDER
	}

	/** Cards shown in lists: first sides that are not parked in a negative folder. */
	private static final String VISIBLE = "is_first_side = 1 AND (folder_id IS NULL OR folder_id >= 0)";

	/**
	 * One helper for the store's lifetime; it opens the file lazily on the first db() call.
	 */
	private final DbHelper helper;

	public BizCardDataStore(Context context) {
		helper = new DbHelper(context);
	}

	/**
	 * getWritableDatabase creates or opens the file on first use and then returns the same open
	 * instance, so calls made between beginTransaction and endTransaction on it join that
	 * transaction.
	 */
	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			// No cursor factory, so the default one is used.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the database file does not exist yet; all tables below, the
			// Salesforce ones included, are made here, and this schema is what a new install gets.
			db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, modtimestamp INTEGER,"
					+ " photo_timestamp INTEGER, is_first_side INTEGER DEFAULT 1, id_of_other_side INTEGER, folder_id INTEGER,"
					+ " dirty INTEGER DEFAULT 0, notes TEXT, manual_status INTEGER DEFAULT 0, manual_note TEXT,"
					+ " status INTEGER DEFAULT 1, esid TEXT, cb_id TEXT, contact_uri TEXT, voted INTEGER DEFAULT 0,"
					+ " upload_status INTEGER DEFAULT 0, linkedin_status INTEGER DEFAULT 0, calendar_uri TEXT)");
			// One row per scan item of a card, with type holding the raw ScanItem type and rects
			// the serialized rectangles.
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id INTEGER, data TEXT, custom_label TEXT,"
					+ " type INTEGER, rects TEXT, user_saved INTEGER, confidence REAL, block INTEGER, line INTEGER,"
					+ " col INTEGER, position INTEGER)");
			db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, modtimestamp INTEGER, dirty INTEGER DEFAULT 0)");
			// The many-to-many link between cards and folders; addFolderLink keeps one row per
			// pair.
			db.execSQL("CREATE TABLE card_to_folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id INTEGER, folderId INTEGER)");
			// Maps local ids to server ids per object kind; deleted 1 marks a local deletion still
			// to be sent.
			db.execSQL("CREATE TABLE web_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, objectType INTEGER, localid INTEGER,"
					+ " webid INTEGER, deleted INTEGER DEFAULT 0)");
			// One row per web card with its pending download bits, replaced as a whole by
			// setSyncStatus.
			db.execSQL("CREATE TABLE sync_status (webid INTEGER PRIMARY KEY, flags INTEGER)");
			db.execSQL("CREATE TABLE cb_temp (card_id INTEGER, esid TEXT)");
			db.execSQL("CREATE TABLE cb_deleted (esid TEXT, cb_id TEXT)");
			// Export tables keyed by card_id keep one export per card; the matching _web tables
			// key the same data by server card id.
			db.execSQL("CREATE TABLE sugar_export (card_id INTEGER PRIMARY KEY, sugar_id TEXT, type TEXT)");
			db.execSQL("CREATE TABLE sugar_web (webid INTEGER PRIMARY KEY, sugar_id TEXT, type TEXT)");
			db.execSQL("CREATE TABLE sugar_fields (module TEXT, name TEXT, type TEXT, label TEXT, required INTEGER)");
			db.execSQL("CREATE TABLE sugar_field_values (module TEXT, field TEXT, key TEXT, value TEXT)");
			db.execSQL("CREATE TABLE sugar_users (id TEXT PRIMARY KEY, user_name TEXT, first_name TEXT, last_name TEXT)");
			db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_uri TEXT, alert_uri TEXT,"
					+ " second_alert_uri TEXT, title TEXT, location TEXT, description TEXT, from_date INTEGER, to_date INTEGER,"
					+ " alert_time INTEGER, second_alert_time INTEGER, account INTEGER, is_completed INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE reminder_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT, contact_id TEXT,"
					+ " name TEXT, from_native INTEGER)");
			db.execSQL("CREATE TABLE zoho_export (card_id INTEGER PRIMARY KEY, zoho_id INTEGER, type TEXT)");
			db.execSQL("CREATE TABLE zoho_web (webid INTEGER PRIMARY KEY, zoho_id INTEGER, type TEXT)");
			// custom_exports has no key, so one card may have several rows.
			db.execSQL("CREATE TABLE custom_exports (card_id INTEGER, record_id TEXT, icon_url TEXT, icon_index INTEGER)");
			db.execSQL("CREATE TABLE salesforce_export (card_id INTEGER PRIMARY KEY, sf_id TEXT, type TEXT)");
			createSalesforceTables(db);
			// Domain vote tables for smart OCR; each row counts votes for one domain pairing.
			db.execSQL("CREATE TABLE domain_to_company (_id INTEGER PRIMARY KEY AUTOINCREMENT, domain TEXT, company TEXT,"
					+ " votes INTEGER, send_count INTEGER)");
			db.execSQL("CREATE TABLE domain_to_address (_id INTEGER PRIMARY KEY AUTOINCREMENT, domain TEXT, address TEXT,"
					+ " city TEXT, state TEXT, zip TEXT, country TEXT, votes INTEGER, send_count INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	// ---------------------------------------------------------------- small query helpers

	private long longQuery(String sql, long dflt, Object... args) {
		// Reads the first column of the first row; dflt covers both no row and a NULL value.
		// Example: MAX(_id) on an empty table yields one NULL row, so getNextCardId gets 0.
		Cursor c = db().rawQuery(sql, strings(args));
		try {
			if (c.moveToFirst() && !c.isNull(0))
				return c.getLong(0);
			return dflt;
		} finally {
			c.close();
		}
	}

	private Long nullableLong(String sql, Object... args) {
		// Unlike longQuery, null stands for both a missing row and a NULL value, so callers can
		// tell an unset value from 0.
		Cursor c = db().rawQuery(sql, strings(args));
		try {
			return c.moveToFirst() && !c.isNull(0) ? Long.valueOf(c.getLong(0)) : null;
		} finally {
			c.close();
		}
	}

	private String stringQuery(String sql, Object... args) {
		// null both when there is no row and when the value is NULL.
		Cursor c = db().rawQuery(sql, strings(args));
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private List<Long> idList(String sql, Object... args) {
		// Collects the first column of every row as longs, in query order; the list is empty when
		// nothing matches.
		List<Long> ids = new ArrayList<Long>();
		Cursor c = db().rawQuery(sql, strings(args));
		try {
			while (c.moveToNext())
				ids.add(c.getLong(0));
		} finally {
			c.close();
		}
		return ids;
	}

	private static String[] strings(Object... args) {
		// Each argument is bound as text through String.valueOf (card id 42 binds as "42"); SQLite
		// converts such text to a number when it is compared with an INTEGER-affinity column, so
		// numeric lookups still match.
		String[] s = new String[args.length];
		for (int i = 0; i < args.length; i++)
			s[i] = String.valueOf(args[i]);
		return s;
	}

	private void updateCard(long cardId, ContentValues cv) {
		// Updates only that card's row; an unknown id changes nothing.
		db().update("cards", cv, "_id = ?", strings(cardId));
	}

	private Date cardDate(long cardId, String column) {
		// null when the card is missing or the column was never set.
		Long ms = nullableLong("SELECT " + column + " FROM cards WHERE _id = ?", cardId);
		return ms == null ? null : new Date(ms);
	}

	// ---------------------------------------------------------------- cards

	public long createNewBizcard() {
		// A first side, not dirty, created now.
		return createNewBizcard(true, false);
	}

	public long createNewBizcard(boolean firstSide, boolean markDirty) {
		return createNewBizcard(new Date(), firstSide, markDirty);
	}

	public long createNewBizcard(Date created, boolean firstSide, boolean markDirty) {
		ContentValues cv = new ContentValues();
		// timestamp keeps the given creation time, while modtimestamp is always now.
		cv.put("timestamp", created.getTime());
		cv.put("modtimestamp", new Date().getTime());
		cv.put("is_first_side", firstSide ? 1 : 0);
		cv.put("dirty", markDirty ? 1 : 0);
		// Returns the new row id, which AUTOINCREMENT keeps above every id handed out before; -1
		// when the insert fails.
		return db().insert("cards", null, cv);
	}

	public void createBizCardFromBackup(long id, long created, boolean firstSide, long modified, long otherSideId,
			int manualStatus, String notes) {
		// Restores the card under the backup's own id; REPLACE overwrites a row already holding
		// that id.
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("timestamp", created);
		cv.put("modtimestamp", modified);
		cv.put("is_first_side", firstSide ? 1 : 0);
		// Zero or less means no other side, leaving id_of_other_side NULL.
		if (otherSideId > 0)
			cv.put("id_of_other_side", otherSideId);
		cv.put("manual_status", manualStatus);
		cv.put("notes", notes);
		db().insertWithOnConflict("cards", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Empties the card part of the store before a restore. */
	public void clearPreviousUserCards() {
		// Folders, links, web ids and sync bits are emptied too, so a restore starts from empty
		// tables; image files and export tables are left as they are.
		for (String table : new String[] { "cards", "items", "folders", "card_to_folder", "web_ids", "sync_status" })
			db().delete(table, null, null);
	}

	/** The id the next new card will get. */
	public long getNextCardId() {
		// sqlite_sequence keeps the highest id AUTOINCREMENT ever gave, even after deletes.
		// Example: ids up to 10 given and card 10 deleted: seq 10, MAX(_id) 9, answer 11; on a new
		// database both queries give 0 and the answer is 1.
		long seq = longQuery("SELECT seq FROM sqlite_sequence WHERE name = 'cards'", 0);
		return Math.max(seq, longQuery("SELECT MAX(_id) FROM cards", 0)) + 1;
	}

	/** Removes the card row with its items, folder links and image; a synced card is queued for deletion on the server. */
	public void deleteCard(long cardId) {
		// Items and links go before the card row; the web id row is only flagged, so the next sync
		// can still send the deletion under the card's web id.
		SQLiteDatabase db = db();
		db.delete("items", "card_id = ?", strings(cardId));
		db.delete("card_to_folder", "card_id = ?", strings(cardId));
		db.delete("cards", "_id = ?", strings(cardId));
		markWebIdDeleted(WebIdObjectType.CARD, cardId);
		deleteCardImages(cardId);
	}

	public void deleteCards(ArrayList<Long> cardIds) {
		// Each id is deleted on its own, with no shared transaction.
		for (Long id : cardIds)
			deleteCard(id);
	}

	/** Every card row (both sides, parked ones too). */
	public Cursor getAllItems() {
		// Includes hidden back sides and parked cards, in id order.
		return db().rawQuery("SELECT * FROM cards ORDER BY _id", null);
	}

	/** The cards the lists show. */
	public Cursor getAllCards() {
		// Newest created first.
		return db().rawQuery("SELECT * FROM cards WHERE " + VISIBLE + " ORDER BY timestamp DESC", null);
	}

	public int getNumberOfCards() {
		// Counts exactly what getAllCards lists.
		return (int) longQuery("SELECT COUNT(*) FROM cards WHERE " + VISIBLE, 0);
	}

	public long getNumberOfDirtyItems() {
		// Counts cards of every kind, hidden ones included.
		return longQuery("SELECT COUNT(*) FROM cards WHERE dirty = 1", 0);
	}

	public List<Long> getAllCardsIdExceptHT() {
		// Only cards whose manual_status is 0.
		return idList("SELECT _id FROM cards WHERE manual_status = 0 ORDER BY _id");
	}

	public Date getCardCreationDate(long cardId) {
		return cardDate(cardId, "timestamp");
	}

	public void updateCardTime(long cardId, Date created) {
		ContentValues cv = new ContentValues();
		// Only the creation time changes; modtimestamp and dirty stay as they are.
		cv.put("timestamp", created.getTime());
		updateCard(cardId, cv);
	}

	public Date getCardModificationDate(long cardId) {
		return cardDate(cardId, "modtimestamp");
	}

	/** Milliseconds, 0 for an unknown card. */
	public long getModifiedDate(long cardId) {
		// Raw milliseconds of modtimestamp.
		return longQuery("SELECT modtimestamp FROM cards WHERE _id = ?", 0, cardId);
	}

	public void setCardModificationDate(long cardId, Date date) {
		ContentValues cv = new ContentValues();
		cv.put("modtimestamp", date.getTime());
		updateCard(cardId, cv);
	}

	public Date getPhotoModificationDate(long cardId) {
		Date d = cardDate(cardId, "photo_timestamp");
		// A card without a photo date answers the epoch, never null.
		return d == null ? new Date(0) : d;
	}

	/** Marking dirty also stamps the card as modified now. */
	public void setCardDirty(long cardId, boolean dirty) {
		ContentValues cv = new ContentValues();
		// Clearing the flag leaves modtimestamp alone, so clearing it does not count as a new
		// change.
		cv.put("dirty", dirty ? 1 : 0);
		if (dirty)
			cv.put("modtimestamp", new Date().getTime());
		updateCard(cardId, cv);
	}

	public boolean isFirstSide(long cardId) {
		// An unknown card reads the default 1, so it counts as a first side.
		return longQuery("SELECT is_first_side FROM cards WHERE _id = ?", 1, cardId) == 1;
	}

	public Long getOtherSideId(long cardId) {
		// null when the card has no linked other side.
		return nullableLong("SELECT id_of_other_side FROM cards WHERE _id = ?", cardId);
	}

	public void setOtherSideId(long cardId, long otherSideId) {
		ContentValues cv = new ContentValues();
		cv.put("id_of_other_side", otherSideId);
		updateCard(cardId, cv);
	}

	public String getNotes(long cardId) {
		return stringQuery("SELECT notes FROM cards WHERE _id = ?", cardId);
	}

	public void setNotes(long cardId, String notes) {
		// This form always marks the card dirty.
		setNotes(cardId, notes, true);
	}

	public void setNotes(long cardId, String notes, boolean markDirty) {
		ContentValues cv = new ContentValues();
		cv.put("notes", notes);
		// The notes update comes first; markDirty then stamps the card through setCardDirty in a
		// second update.
		updateCard(cardId, cv);
		if (markDirty)
			setCardDirty(cardId, true);
	}

	public Uri getContactId(long cardId) {
		String uri = stringQuery("SELECT contact_uri FROM cards WHERE _id = ?", cardId);
		// The stored text is parsed back as addContactId saved it.
		return uri == null ? null : Uri.parse(uri);
	}

	public void addContactId(long cardId, Uri uri) {
		ContentValues cv = new ContentValues();
		// A null uri clears the link.
		cv.put("contact_uri", uri == null ? null : uri.toString());
		updateCard(cardId, cv);
	}

	public void updatecalenderUri(long cardId, String uri) {
		ContentValues cv = new ContentValues();
		cv.put("calendar_uri", uri);
		updateCard(cardId, cv);
	}

	public boolean getCardVoted(long cardId) {
		// Any non-zero value counts as voted; an unknown card reads as not voted.
		return longQuery("SELECT voted FROM cards WHERE _id = ?", 0, cardId) != 0;
	}

	public void setCardVoted(long cardId) {
		ContentValues cv = new ContentValues();
		cv.put("voted", 1);
		updateCard(cardId, cv);
	}

	public void setBusinessCardUploadStatus(long cardId, int status) {
		ContentValues cv = new ContentValues();
		cv.put("upload_status", status);
		updateCard(cardId, cv);
	}

	public boolean isBusinessCardImageUploaded(long cardId) {
		// Any non-zero upload_status counts as uploaded.
		return longQuery("SELECT upload_status FROM cards WHERE _id = ?", 0, cardId) != 0;
	}

	public boolean isESCCard(long cardId) {
		Long folderId = getFolderId(cardId);
		// Example: a card filed in folder 997 that has an image file is not an email capture card,
		// one without the file is; since getFolderId answers the first folder the card was filed
		// in, a card whose first link is another folder fails the test.
		return folderId != null && folderId.longValue() == EMAIL_CAPTURE_FOLDER_ID && !isCardImageExists(cardId);
	}

	// ---------------------------------------------------------------- scan items

	public List<ScanItem> getCardScanItems(long cardId) {
		List<ScanItem> items = new ArrayList<ScanItem>();
		// Rows come in insert order by _id, so the order setCardScanItems wrote is kept.
		Cursor c = db().rawQuery("SELECT _id, data, custom_label, type, rects, user_saved, confidence, block, line, col, position"
				+ " FROM items WHERE card_id = ? ORDER BY _id", strings(cardId));
		try {
			while (c.moveToNext()) {
				// Constructor arguments follow the select list, with the row _id passed last as
				// the item's id.
				items.add(new ScanItem(c.getString(1), c.getString(2), c.getInt(3), ScanItem.deserializeRects(c.getString(4)),
						c.getInt(5) != 0, c.getFloat(6), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getLong(0)));
			}
		} finally {
			c.close();
		}
		return items;
	}

	public void addCardScanItem(long cardId, ScanItem item) {
		// Stores the item under the card and writes the new row id back into the item, -1 when the
		// insert fails.
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("data", item.getData());
		cv.put("custom_label", item.getCustomLabel());
		cv.put("type", item.getRawType());
		cv.put("rects", ScanItem.serializeRects(item.getRects()));
		cv.put("user_saved", item.isUserValidated() ? 1 : 0);
		cv.put("confidence", item.getConfidence());
		cv.put("block", item.getBlock());
		cv.put("line", item.getLine());
		cv.put("col", item.getColumn());
		cv.put("position", item.getPosition());
		item.setId(db().insert("items", null, cv));
	}

	/** Replaces the card's items with these, in this order. */
	public void setCardScanItems(long cardId, List<ScanItem> items) {
		SQLiteDatabase db = db();
		// Deleting and re-adding inside one transaction means a failure midway keeps the old
		// items; addCardScanItem gets the same cached database and so runs inside the transaction.
		db.beginTransaction();
		try {
			db.delete("items", "card_id = ?", strings(cardId));
			for (ScanItem item : items)
				addCardScanItem(cardId, item);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void removeScanItems(ArrayList<Long> itemIds) {
		// Each item id is deleted on its own; unknown ids change nothing.
		for (Long id : itemIds)
			db().delete("items", "_id = ?", strings(id));
	}

	public List<String> getCardData_(long cardId, ScanItem.Type type) {
		List<String> result = new ArrayList<String>();
		// The type is matched by its raw stored value.
		Cursor c = db().rawQuery("SELECT data FROM items WHERE card_id = ? AND type = ? ORDER BY _id",
				strings(cardId, type.getRawType()));
		try {
			while (c.moveToNext())
				result.add(c.getString(0));
		} finally {
			c.close();
		}
		return result;
	}

	// ---------------------------------------------------------------- images

	public File getImagePath(long cardId) {
		// One file per card id, so each side of a card has its own file.
		return new File(ScanBizCardApplication.getSDFilesDirectory(), cardId + ".jpg");
	}

	public File getCardImageFile(long cardId) throws IOException {
		// Only builds the path; the file may not exist.
		return getImagePath(cardId);
	}

	public boolean isCardImageExists(long cardId) {
		return getImagePath(cardId).exists();
	}

	public void setImage(long cardId, Bitmap image) {
		setImage(cardId, image, new Date());
	}

	/** Writes the image file, stamps the photo date and marks the card dirty. */
	public void setImage(long cardId, Bitmap image, Date scannedOn) {
		// A null bitmap writes nothing and leaves dates and the dirty flag unchanged.
		if (image == null)
			return;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getImagePath(cardId));
			// JPEG at quality 90 of 100, overwriting any earlier image of the card.
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (FileNotFoundException e) {
			// A file that cannot be opened surfaces as an unchecked exception, and the dates below
			// are not touched.
			throw new RuntimeException(e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ContentValues cv = new ContentValues();
		// photo_timestamp takes the scan date, while setCardDirty then stamps modtimestamp with
		// the current time.
		cv.put("photo_timestamp", scannedOn.getTime());
		updateCard(cardId, cv);
		setCardDirty(cardId, true);
	}

	public Bitmap getImage(long cardId) {
		File file = getImagePath(cardId);
		// null when no file exists; BitmapFactory also answers null for a file it cannot decode.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void deleteCardImages(long cardId) {
		// File.delete's result is ignored, so a missing file is no problem.
		getImagePath(cardId).delete();
	}

	// ---------------------------------------------------------------- folders

	public long createNewFolder(String name, boolean markDirty) {
		// Returns the new folder id, -1 on failure.
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("modtimestamp", new Date().getTime());
		cv.put("dirty", markDirty ? 1 : 0);
		return db().insert("folders", null, cv);
	}

	/** Restores a folder under its old id. */
	public long createNewFolder(int id, String name, boolean markDirty) {
		ContentValues cv = new ContentValues();
		// REPLACE overwrites a folder already holding this id.
		cv.put("_id", id);
		cv.put("name", name);
		cv.put("modtimestamp", new Date().getTime());
		cv.put("dirty", markDirty ? 1 : 0);
		return db().insertWithOnConflict("folders", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Columns _id and name, by name. */
	public Cursor getFolders() {
		return db().rawQuery("SELECT _id, name FROM folders ORDER BY name COLLATE NOCASE", null);
	}

	/** The folder with this name (case ignored), or null. */
	public Long getFolderId(String folderName) {
		// COLLATE NOCASE makes "Clients" find "clients"; with several such names one of them
		// answers.
		return nullableLong("SELECT _id FROM folders WHERE name = ? COLLATE NOCASE", folderName);
	}

	public String getFolderName(long folderId) {
		// null for an unknown folder.
		return stringQuery("SELECT name FROM folders WHERE _id = ?", folderId);
	}

	public void updateFolderName(long folderId, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		// A rename neither stamps the folder nor marks it dirty.
		db().update("folders", cv, "_id = ?", strings(folderId));
	}

	public Date getFolderModificationDate(long folderId) {
		Long ms = nullableLong("SELECT modtimestamp FROM folders WHERE _id = ?", folderId);
		return ms == null ? null : new Date(ms);
	}

	public void setFolderModificationDate(long folderId, Date date) {
		ContentValues cv = new ContentValues();
		cv.put("modtimestamp", date.getTime());
		db().update("folders", cv, "_id = ?", strings(folderId));
	}

	public boolean isFolderDirty(long folderId) {
		// Unknown folders read as clean.
		return longQuery("SELECT dirty FROM folders WHERE _id = ?", 0, folderId) != 0;
	}

	public void setFolderDirty(long folderId, boolean dirty) {
		ContentValues cv = new ContentValues();
		cv.put("dirty", dirty ? 1 : 0);
		// As with cards, only setting the flag stamps the modification time.
		if (dirty)
			cv.put("modtimestamp", new Date().getTime());
		db().update("folders", cv, "_id = ?", strings(folderId));
	}

	/** Removes the folder and its card links, not its cards. */
	public void deleteJustTheFolder(long folderId) {
		// Links go first, then the folder row; the web id row is flagged so the deletion reaches
		// the server, and visible cards linked nowhere else fall into the default folder view.
		db().delete("card_to_folder", "folderId = ?", strings(folderId));
		db().delete("folders", "_id = ?", strings(folderId));
		markWebIdDeleted(WebIdObjectType.FOLDER, folderId);
	}

	/**
	 * A parked card (negative folder_id) answers its parking folder; otherwise the first folder
	 * the card was filed in, or null for the default folder.
	 */
	public Long getFolderId(long cardId) {
		Long parked = nullableLong("SELECT folder_id FROM cards WHERE _id = ?", cardId);
		// Parking wins over links, so a card parked at -2 answers -2 even when it has links.
		if (parked != null && parked < 0)
			return parked;
		Long linked = nullableLong("SELECT folderId FROM card_to_folder WHERE card_id = ? ORDER BY _id LIMIT 1", cardId);
		// Example: folder_id NULL with links to 5 then 8 gives 5; with no links the folder_id
		// value itself comes back, NULL for a normal card.
		return linked != null ? linked : parked;
	}

	/** Column folderId: every folder the card is filed in. */
	public Cursor getFoldersByCard(long cardId) {
		return db().rawQuery("SELECT folderId FROM card_to_folder WHERE card_id = ? ORDER BY _id", strings(cardId));
	}

	public Cursor getCardsInFolder(long folderId) {
		// Only visible cards count, so parked cards and back sides are not listed.
		return db().rawQuery("SELECT * FROM cards WHERE " + VISIBLE
				+ " AND _id IN (SELECT card_id FROM card_to_folder WHERE folderId = ?)", strings(folderId));
	}

	public int getNumberOfCardsInFolder(Long folderId) {
		// Counts by opening a full cursor of the folder's card rows.
		Cursor c = getCardsInFolder(folderId);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Sets the card's folder_id: null for a normal card, -2 to park it unfiled. A positive id also
	 * files the card in that folder. A date also stamps the card as modified then.
	 */
	public void moveToFolder(long cardId, Long folderId, Date modDate) {
		ContentValues cv = new ContentValues();
		// A null folderId clears folder_id; 0 is stored as is and creates no link.
		cv.put("folder_id", folderId);
		if (modDate != null)
			cv.put("modtimestamp", modDate.getTime());
		updateCard(cardId, cv);
		// Parking at -2 touches no links, so the card keeps its folders.
		if (folderId != null && folderId > 0)
			addFolderLink(cardId, folderId);
	}

	public void moveToFolder(long cardId, Long folderId) {
		moveToFolder(cardId, folderId, new Date());
	}

	/** Files the card in the folder too; a null folder (the default folder) takes it out of every folder. */
	public void moveCardToFolder(long cardId, Long folderId) {
		// Unlike moveToFolder, this leaves folder_id and the dirty flag alone.
		if (folderId == null)
			deleteCardToFolderLinks(cardId);
		else
			addFolderLink(cardId, folderId);
	}

	public void moveCardToFolders(long cardId, List<Long> folderIds) {
		// Existing links are kept and only missing pairs are added, then the card is stamped dirty
		// once.
		for (Long folderId : folderIds)
			addFolderLink(cardId, folderId);
		setCardDirty(cardId, true);
	}

	/** Files the card in the local folders of these web folder ids; unknown ones are skipped. */
	public void moveCardToFoldersWithWebIds(long cardId, List<Long> folderWebIds) {
		if (folderWebIds == null)
			return;
		for (Long webId : folderWebIds) {
			// getLocalId answers -1 for a folder not present locally, and such ids are dropped.
			long localId = getLocalId(WebIdObjectType.FOLDER, webId);
			if (localId >= 0)
				addFolderLink(cardId, localId);
		}
	}

	public List<Long> getFolderWebIds(long cardId) {
		// Folders never synced have no web_ids row and so drop out of the join; the list follows
		// the order the card was filed.
		return idList("SELECT w.webid FROM card_to_folder l JOIN web_ids w ON w.localid = l.folderId AND w.objectType = ?"
				+ " WHERE l.card_id = ? ORDER BY l._id", WebIdObjectType.FOLDER.ordinal(), cardId);
	}

	private void addFolderLink(long cardId, long folderId) {
		// Keeps at most one link per card and folder pair.
		if (longQuery("SELECT COUNT(*) FROM card_to_folder WHERE card_id = ? AND folderId = ?", 0, cardId, folderId) > 0)
			return;
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("folderId", folderId);
		db().insert("card_to_folder", null, cv);
	}

	public void deleteCardToFolder(long cardId, long folderId) {
		// Stamps the card dirty even when no link was removed.
		db().delete("card_to_folder", "card_id = ? AND folderId = ?", strings(cardId, folderId));
		setCardDirty(cardId, true);
	}

	public void deleteCardToFolderLinks(long cardId) {
		// Leaves the card's folder_id and dirty flag unchanged.
		db().delete("card_to_folder", "card_id = ?", strings(cardId));
	}

	/** Turns the one-folder-per-card column of older versions into card_to_folder links. */
	public void convertOldLinksToC2F() {
		// Only positive folder_id values become links; NULL and parking values are skipped, and
		// addFolderLink makes a second run add nothing.
		Cursor c = db().rawQuery("SELECT _id, folder_id FROM cards WHERE folder_id > 0", null);
		try {
			while (c.moveToNext())
				addFolderLink(c.getLong(0), c.getLong(1));
		} finally {
			c.close();
		}
	}

	/**
	 * The ids of the visible cards a folder view lists, newest first. folderId null with no
	 * special type is the default folder (cards filed nowhere). Filters: 7 none, 8 in the address
	 * book, 9 not in it, 10 exported to Salesforce, 14 not exported, 12 LinkedIn connected, 15 not,
	 * 13 with a reminder.
	 */
	List<Long> getFolderCardIds(Long folderId, String specialType, String search, int filter) {
		// VISIBLE comes first, so every branch below only narrows the visible first sides.
		StringBuilder where = new StringBuilder(VISIBLE);
		List<Object> args = new ArrayList<Object>();
		// The branches are exclusive in this order: a search ignores folder and special type;
		// otherwise a folder id, then email capture, recent, transcriptions and badges; an
		// unrecognised special type gets the default folder, and only ALL adds no condition.
		if (search != null) {
			// a match on either side lists the first side
			where.append(" AND (notes LIKE ? OR EXISTS (SELECT 1 FROM items i WHERE (i.card_id = cards._id OR i.card_id = cards.id_of_other_side) AND i.data LIKE ?))");
			// The text is wrapped in % so it matches anywhere in the notes or in the item data of
			// either side.
			args.add("%" + search + "%");
			args.add("%" + search + "%");
		} else if (folderId != null) {
			where.append(" AND _id IN (SELECT card_id FROM card_to_folder WHERE folderId = ?)");
			// A real folder lists the cards linked to it.
			args.add(folderId);
		} else if (Folder.SPECIAL_TYPE_EMAIL_CAPTURE.equalsIgnoreCase(specialType)) {
			where.append(" AND _id IN (SELECT card_id FROM card_to_folder WHERE folderId = ?)");
			// Email capture lists the cards linked to folder 997, the same as passing that folder
			// id.
			args.add(EMAIL_CAPTURE_FOLDER_ID);
		} else if (Folder.SPECIAL_TYPE_RECENT.equalsIgnoreCase(specialType)) {
			where.append(" AND timestamp >= ?");
			// Example: were RECENT_DAYS 30, the cutoff would be now minus 30*24*3600*1000 =
			// 2,592,000,000 ms.
			args.add(new Date().getTime() - Folder.RECENT_DAYS * 24L * 3600 * 1000);
		} else if (Folder.SPECIAL_TYPE_TRANSCRIPTIONS.equalsIgnoreCase(specialType)) {
			where.append(" AND manual_status NOT IN (0, 7, 8, 9, 14)");
		} else if (Folder.SPECIAL_TYPE_CONFERENCE_BADGES.equalsIgnoreCase(specialType)) {
			where.append(" AND manual_status IN (9, 14)");
		} else if (!Folder.SPECIAL_TYPE_ALL.equalsIgnoreCase(specialType)) {
			where.append(" AND _id NOT IN (SELECT card_id FROM card_to_folder)");
		}
		// Filters add to whatever the branch chose; 7 and any unlisted number add nothing.
		switch (filter) {
		case 8: where.append(" AND contact_uri IS NOT NULL"); break;
		case 9: where.append(" AND contact_uri IS NULL"); break;
		// Any salesforce_export row counts, lead or contact alike.
		case 10: where.append(" AND _id IN (SELECT card_id FROM salesforce_export)"); break;
		case 14: where.append(" AND _id NOT IN (SELECT card_id FROM salesforce_export)"); break;
		case 12: where.append(" AND linkedin_status != 0"); break;
		case 15: where.append(" AND linkedin_status = 0"); break;
		case 13: where.append(" AND calendar_uri IS NOT NULL"); break;
		default: break;
		}
		// Ties on timestamp go to the higher id first.
		return idList("SELECT _id FROM cards WHERE " + where + " ORDER BY timestamp DESC, _id DESC", args.toArray());
	}

	// ---------------------------------------------------------------- WebSync id map

	public void insertLocalId(WebIdObjectType type, long webId, long localId) {
		// Dropping the old row first keeps one mapping per local object and clears a pending
		// deletion, since the new row takes deleted's default 0.
		db().delete("web_ids", "objectType = ? AND localid = ?", strings(type.ordinal(), localId));
		ContentValues cv = new ContentValues();
		cv.put("objectType", type.ordinal());
		cv.put("localid", localId);
		cv.put("webid", webId);
		db().insert("web_ids", null, cv);
	}

	/** The web id, or -1 when the object was never synced. */
	public long getWebId(WebIdObjectType type, long localId) {
		// A row flagged deleted still answers its web id.
		return longQuery("SELECT webid FROM web_ids WHERE objectType = ? AND localid = ?", -1, type.ordinal(), localId);
	}

	public long getWebId(long cardId) {
		return getWebId(WebIdObjectType.CARD, cardId);
	}

	/** The local id, or -1 when the web object is not here. A locally deleted object still answers its old id. */
	public long getLocalId(WebIdObjectType type, long webId) {
		return longQuery("SELECT localid FROM web_ids WHERE objectType = ? AND webid = ?", -1, type.ordinal(), webId);
	}

	/** True while a local deletion has not reached the server. */
	public boolean IsLocalIdDeleted(WebIdObjectType type, long localId) {
		// Unknown objects read as not deleted.
		return longQuery("SELECT deleted FROM web_ids WHERE objectType = ? AND localid = ?", 0, type.ordinal(), localId) != 0;
	}

	public void removeLocalId(WebIdObjectType type, long localId) {
		// Removes the row entirely, so later getWebId and getLocalId calls answer -1.
		db().delete("web_ids", "objectType = ? AND localid = ?", strings(type.ordinal(), localId));
	}

	/** Columns localid, objectType (WebIdObjectType ordinal), webid of local deletions still to send. */
	public Cursor getDeletedItems() {
		// Each row names one object whose deletion the server still has to get.
		return db().rawQuery("SELECT localid, objectType, webid FROM web_ids WHERE deleted = 1", null);
	}

	private void markWebIdDeleted(WebIdObjectType type, long localId) {
		// Only existing rows change: an object never synced has no row, so its deletion queues
		// nothing.
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);
		db().update("web_ids", cv, "objectType = ? AND localid = ?", strings(type.ordinal(), localId));
	}

	/** Pending download bits of a web card: 1 items, 2 image. */
	public long getSyncStatus(long webId) {
		// An unknown web id reads 0, nothing pending; flags 3 means both items and image are
		// pending.
		return longQuery("SELECT flags FROM sync_status WHERE webid = ?", 0, webId);
	}

	public void setSyncStatus(long webId, long flags) {
		ContentValues cv = new ContentValues();
		cv.put("webid", webId);
		cv.put("flags", flags);
		// REPLACE keys on webid, so the new flags overwrite the old ones rather than adding to
		// them.
		db().insertWithOnConflict("sync_status", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Column _id: local cards whose items still have to be downloaded. */
	public Cursor getAllCardsThatNeedSync() {
		// Joins through web_ids to turn web ids into local card ids; only bit 1 counts, so a card
		// waiting for its image alone (flags 2) is not listed.
		return db().rawQuery("SELECT w.localid AS _id FROM web_ids w JOIN sync_status s ON s.webid = w.webid"
				+ " WHERE w.objectType = ? AND (s.flags & 1) != 0", strings(WebIdObjectType.CARD.ordinal()));
	}

	// ---------------------------------------------------------------- manual transcription

	public int getManualTranscriptionStatus(long cardId) {
		// 0 both for unknown cards and for untouched ones.
		return (int) longQuery("SELECT manual_status FROM cards WHERE _id = ?", 0, cardId);
	}

	public void setManualTranscriptionStatus(long cardId, int status, boolean markDirty, boolean touch) {
		// markDirty sets dirty without stamping, touch stamps modtimestamp without dirtying; both
		// go in one update.
		ContentValues cv = new ContentValues();
		cv.put("manual_status", status);
		if (markDirty)
			cv.put("dirty", 1);
		if (touch)
			cv.put("modtimestamp", new Date().getTime());
		updateCard(cardId, cv);
	}

	public void setBadgeStatus(long cardId, int status) {
		// Neither dirties nor stamps the card.
		setManualTranscriptionStatus(cardId, status, false, false);
	}

	public String getManualNote(long cardId) {
		return stringQuery("SELECT manual_note FROM cards WHERE _id = ?", cardId);
	}

	public void setManualNote(long cardId, String note, boolean markDirty) {
		// The same two-step pattern as setNotes.
		ContentValues cv = new ContentValues();
		cv.put("manual_note", note);
		updateCard(cardId, cv);
		if (markDirty)
			setCardDirty(cardId, true);
	}

	public long getNumberOfTranscriptionCards(int status) {
		return longQuery("SELECT COUNT(*) FROM cards WHERE manual_status = ?", 0, status);
	}

	public boolean transcriptionStatusCount(int status) {
		// True when at least one card has that status.
		return getNumberOfTranscriptionCards(status) > 0;
	}

	/** Cards sent for, or waiting to be sent for, transcription. */
	public boolean isCardInTranscriptionStatus() {
		return longQuery("SELECT COUNT(*) FROM cards WHERE manual_status IN (1, 2, 9, 15)", 0) > 0;
	}

	public long getNumberOfTranscriptionPendingCards() {
		// Unlike isCardInTranscriptionStatus, status 9 is left out here.
		return longQuery("SELECT COUNT(*) FROM cards WHERE manual_status IN (1, 2, 15)", 0);
	}

	/** Credits used on this device for cards not yet sent. */
	public int getManualTranscriptionsPendingDirty() {
		return (int) longQuery("SELECT COUNT(*) FROM cards WHERE manual_status IN (9, 15)", 0);
	}

	/** Cards queued here for transcription (9 a badge, 15 a card) and not sent yet. */
	public List<Long> getCardsQueuedForTranscription() {
		// 9 and 15 are bound as text and matched numerically against the INTEGER column.
		return idList("SELECT _id FROM cards WHERE manual_status IN (?, ?) ORDER BY _id", 9, 15);
	}

	/** Transcribed cards not yet reviewed. */
	public Cursor getTranscribedCards() {
		return db().rawQuery("SELECT * FROM cards WHERE manual_status IN (3, 4)", null);
	}

	public Cursor getBadges() {
		// The same pair of statuses the conference badge folder view uses.
		return db().rawQuery("SELECT * FROM cards WHERE manual_status IN (9, 14)", null);
	}

	/** The transcription list's bulk actions: 0 or 1 cancels pending requests, any other hides transcribed and reviewed cards. */
	public void modifyTranscriptionFromScreen(int action) {
		ContentValues cv = new ContentValues();
		// Cancelling moves 1 and 15 to 6 and leaves 2 alone; hiding moves 3, 4 and 5 to 7, which
		// the transcriptions folder view excludes.
		if (action == 0 || action == 1) {
			cv.put("manual_status", 6);
			db().update("cards", cv, "manual_status IN (1, 15)", null);
		} else {
			cv.put("manual_status", 7);
			db().update("cards", cv, "manual_status IN (3, 4, 5)", null);
		}
	}

	// ---------------------------------------------------------------- address book sync (CircleBack)

	public void setCardStatus(long cardId, int status) {
		ContentValues cv = new ContentValues();
		// Any non-zero status keeps the card in getAllCardsThatNeedSyncToCB; 0 takes it out.
		cv.put("status", status);
		updateCard(cardId, cv);
	}

	public void setCardStatus(String esid, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		// Changes every card carrying this esid.
		db().update("cards", cv, "esid = ?", strings(esid));
	}

	public void setAllCardStatusToUnSync() {
		ContentValues cv = new ContentValues();
		cv.put("status", 1);
		// Every card, hidden ones too, goes back to status 1.
		db().update("cards", cv, null, null);
	}

	public ArrayList<Long> getAllCardsThatNeedSyncToCB() {
		// Copied into an ArrayList for callers that need that type.
		return new ArrayList<Long>(idList("SELECT _id FROM cards WHERE status != 0 AND " + VISIBLE + " ORDER BY _id"));
	}

	public String getCardEsid(long cardId) {
		return stringQuery("SELECT esid FROM cards WHERE _id = ?", cardId);
	}

	public String getCardCBId(long cardId) {
		return stringQuery("SELECT cb_id FROM cards WHERE _id = ?", cardId);
	}

	public void setCardCBId(String esid, String cbId) {
		ContentValues cv = new ContentValues();
		cv.put("cb_id", cbId);
		db().update("cards", cv, "esid = ?", strings(esid));
	}

	public void addContactToTempTable(long cardId, String esid) {
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("esid", esid);
		// cb_temp has no key, so adding the same card twice stores two rows.
		db().insert("cb_temp", null, cv);
	}

	/** Column 0 the card id, column 1 its external source id. */
	public Cursor getContactsFromTemp() {
		return db().rawQuery("SELECT card_id, esid FROM cb_temp", null);
	}

	public void clearTempTable() {
		// Empties the whole table.
		db().delete("cb_temp", null, null);
	}

	public void sendContactToDb(long cardId, String esid) {
		ContentValues cv = new ContentValues();
		cv.put("esid", esid);
		// Writes the esid onto the card row; an unknown card changes nothing.
		updateCard(cardId, cv);
	}

	public void markForDeletionForCBServer(String esid, String cbId) {
		ContentValues cv = new ContentValues();
		cv.put("esid", esid);
		cv.put("cb_id", cbId);
		// Kept apart from the cards table, so the deletion can still be sent after the card row is
		// gone.
		db().insert("cb_deleted", null, cv);
	}

	public List<String> getSBCDeletedContacts() {
		List<String> result = new ArrayList<String>();
		Cursor c = db().rawQuery("SELECT esid FROM cb_deleted", null);
		try {
			while (c.moveToNext())
				result.add(c.getString(0));
		} finally {
			c.close();
		}
		return result;
	}

	public String getDeletedCardCBId(String esid) {
		// With several rows for one esid, one of them answers.
		return stringQuery("SELECT cb_id FROM cb_deleted WHERE esid = ?", esid);
	}

	public void removeDeletedSBCContacts() {
		// Clears every pending deletion at once.
		db().delete("cb_deleted", null, null);
	}

	// ---------------------------------------------------------------- CRM export ids

	public void insertSugarExport(long cardId, String sugarId, String type) {
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("sugar_id", sugarId);
		cv.put("type", type);
		// REPLACE on card_id keeps only the latest export.
		db().insertWithOnConflict("sugar_export", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getSugarId(long cardId) {
		return stringQuery("SELECT sugar_id FROM sugar_export WHERE card_id = ?", cardId);
	}

	public String getSugarType(long cardId) {
		return stringQuery("SELECT type FROM sugar_export WHERE card_id = ?", cardId);
	}

	public boolean isSugarExported(long cardId) {
		// A row with a NULL sugar_id counts as not exported.
		return getSugarId(cardId) != null;
	}

	/** Keeps a server card's Sugar export until the card has a local id (see convertSugarWebToLocal). */
	public void insertSugarWeb(long webId, String sugarId, String type) {
		ContentValues cv = new ContentValues();
		cv.put("webid", webId);
		cv.put("sugar_id", sugarId);
		cv.put("type", type);
		db().insertWithOnConflict("sugar_web", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void convertSugarWebToLocal() {
		Cursor c = db().rawQuery("SELECT webid, sugar_id, type FROM sugar_web", null);
		try {
			while (c.moveToNext()) {
				// Server cards with no local id yet (-1) are skipped and stay in sugar_web until
				// clearSugarWeb.
				long localId = getLocalId(WebIdObjectType.CARD, c.getLong(0));
				if (localId >= 0)
					insertSugarExport(localId, c.getString(1), c.getString(2));
			}
		} finally {
			c.close();
		}
	}

	public void clearSugarWeb() {
		db().delete("sugar_web", null, null);
	}

	/** Caches a module's fields (get_module_fields) with the options of its enums. */
	public void insertSugarFields(String module, List<com.fenbetec.sugar.ModuleField> fields) {
		// Rows are only inserted, so caching a module twice duplicates its fields unless
		// clearSugarFields and clearSugarFieldValues run first.
		for (com.fenbetec.sugar.ModuleField field : fields) {
			ContentValues cv = new ContentValues();
			cv.put("module", module);
			cv.put("name", field.getName());
			cv.put("type", field.getType());
			cv.put("label", field.getLabel());
			cv.put("required", field.isRequired() ? 1 : 0);
			db().insert("sugar_fields", null, cv);
			// Each option is stored under module and field name, which is how getSugarActiveFields
			// finds it again.
			for (com.fenbetec.sugar.ModuleFieldValues value : field.getValues()) {
				ContentValues v = new ContentValues();
				v.put("module", module);
				v.put("field", field.getName());
				v.put("key", value.getKey());
				v.put("value", value.getValue());
				db().insert("sugar_field_values", null, v);
			}
		}
	}

	/** The cached fields a new record of the module needs (its required ones), as the create form shows them. */
	public com.fenbetec.sugar.Module getSugarActiveFields(String module) {
		List<com.fenbetec.sugar.ModuleField> fields = new ArrayList<com.fenbetec.sugar.ModuleField>();
		// rowid order returns fields in the order they were cached.
		Cursor c = db().rawQuery("SELECT name, type, label FROM sugar_fields WHERE module = ? AND required = 1 ORDER BY rowid",
				new String[] { module });
		try {
			while (c.moveToNext()) {
				List<com.fenbetec.sugar.ModuleFieldValues> values = new ArrayList<com.fenbetec.sugar.ModuleFieldValues>();
				Cursor v = db().rawQuery("SELECT key, value FROM sugar_field_values WHERE module = ? AND field = ? ORDER BY rowid",
						new String[] { module, c.getString(0) });
				try {
					while (v.moveToNext())
						values.add(new com.fenbetec.sugar.ModuleFieldValues(v.getString(0), v.getString(1)));
				} finally {
					v.close();
				}
				// required is passed as true because the query only reads required rows.
				fields.add(new com.fenbetec.sugar.ModuleField(c.getString(0), c.getString(1), c.getString(2), true, values));
			}
		} finally {
			c.close();
		}
		// The module carries no link fields.
		return new com.fenbetec.sugar.Module(module, fields, new ArrayList<com.fenbetec.sugar.LinkField>());
	}

	public void clearSugarFields() {
		db().delete("sugar_fields", null, null);
	}

	public void clearSugarFieldValues() {
		db().delete("sugar_field_values", null, null);
	}

	/** Keeps one page of Sugar users (get_entry_list of Users). */
	public void insertSugarUsers(com.fenbetec.sugar.SugarInfo[] users) {
		for (com.fenbetec.sugar.SugarInfo user : users) {
			ContentValues cv = new ContentValues();
			cv.put("id", user.getId());
			cv.put("user_name", user.getValue("user_name"));
			cv.put("first_name", user.getValue("first_name"));
			cv.put("last_name", user.getValue("last_name"));
			// REPLACE on id, so a user already cached is overwritten with the new page's values.
			db().insertWithOnConflict("sugar_users", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public void clearSugarUsers() {
		db().delete("sugar_users", null, null);
	}

	public void insertZohoExport(long cardId, long zohoId, String type) {
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("zoho_id", zohoId);
		cv.put("type", type);
		db().insertWithOnConflict("zoho_export", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** -1 when the card was never exported to Zoho. */
	public long getZohoId(long cardId) {
		return longQuery("SELECT zoho_id FROM zoho_export WHERE card_id = ?", -1, cardId);
	}

	public String getZohoType(long cardId) {
		return stringQuery("SELECT type FROM zoho_export WHERE card_id = ?", cardId);
	}

	public void insertZohoWeb(long webId, long zohoId, String type) {
		ContentValues cv = new ContentValues();
		cv.put("webid", webId);
		cv.put("zoho_id", zohoId);
		cv.put("type", type);
		db().insertWithOnConflict("zoho_web", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void convertZohoWebToLocal() {
		Cursor c = db().rawQuery("SELECT webid, zoho_id, type FROM zoho_web", null);
		try {
			while (c.moveToNext()) {
				// Same as convertSugarWebToLocal: unknown cards are skipped and stay until
				// clearZohoWeb.
				long localId = getLocalId(WebIdObjectType.CARD, c.getLong(0));
				if (localId >= 0)
					insertZohoExport(localId, c.getLong(1), c.getString(2));
			}
		} finally {
			c.close();
		}
	}

	public void clearZohoWeb() {
		db().delete("zoho_web", null, null);
	}

	public void insertSalesforceLead(long cardId, String leadId) {
		// Lead and Contact are the type strings getSalesforceExportType reads back.
		insertSalesforceExport(cardId, leadId, "Lead");
	}

	public void insertSalesforceContact(long cardId, String contactId) {
		insertSalesforceExport(cardId, contactId, "Contact");
	}

	private void insertSalesforceExport(long cardId, String sfId, String type) {
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("sf_id", sfId);
		cv.put("type", type);
		// One export per card: a later lead or contact replaces the earlier one.
		db().insertWithOnConflict("salesforce_export", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getSalesforceLeadId(long cardId) {
		// Answers the stored id whether the export was a lead or a contact.
		return stringQuery("SELECT sf_id FROM salesforce_export WHERE card_id = ?", cardId);
	}

	public void deleteSalesforceLead(long cardId) {
		db().delete("salesforce_export", "card_id = ?", strings(cardId));
	}

	// ---------------------------------------------------------------- reminders

	private static ContentValues reminderValues(Reminder r) {
		// Every column of the reminder except _id.
		ContentValues cv = new ContentValues();
		cv.put("calendar_uri", r.getCalenderUri());
		cv.put("alert_uri", r.getAlertUri());
		cv.put("second_alert_uri", r.getSecondAlertUri());
		cv.put("title", r.getTitle());
		cv.put("location", r.getLocation());
		cv.put("description", r.getDescription());
		cv.put("from_date", r.getFromDate());
		cv.put("to_date", r.getToDate());
		cv.put("alert_time", r.getAlertTime());
		cv.put("second_alert_time", r.getSecondAlertTime());
		cv.put("account", r.getAccount());
		cv.put("is_completed", r.getIsCompleted());
		return cv;
	}

	/** Stores a new reminder and gives it its id. */
	public void addReminder(Reminder reminder) {
		// The row id is narrowed to int; -1 on failure.
		reminder.set_id((int) db().insert("reminders", null, reminderValues(reminder)));
	}

	public void updateReminder(Reminder reminder) {
		// Matched on the reminder's own id; a reminder whose id is not stored changes nothing.
		db().update("reminders", reminderValues(reminder), "_id = ?", strings(reminder.get_id()));
	}

	/** Removes the reminder and the contacts of its calendar event. */
	public void deleteReminder(int id) {
		// The event id is the last path segment of the calendar uri, so a uri ending in /events/57
		// gives 57, the key its reminder_contacts rows carry.
		String calendarUri = stringQuery("SELECT calendar_uri FROM reminders WHERE _id = ?", id);
		if (calendarUri != null)
			deleteContacts(Uri.parse(calendarUri).getLastPathSegment());
		db().delete("reminders", "_id = ?", strings(id));
	}

	private ArrayList<Reminder> reminders(String where, String... args) {
		ArrayList<Reminder> list = new ArrayList<Reminder>();
		// where is empty or starts with a space, and args bind its placeholders.
		Cursor c = db().rawQuery("SELECT _id, calendar_uri, alert_uri, second_alert_uri, title, location, description,"
				+ " from_date, to_date, alert_time, second_alert_time, account, is_completed FROM reminders" + where
				+ " ORDER BY from_date", args);
		try {
			while (c.moveToNext()) {
				Reminder r = new Reminder();
				r.set_id(c.getInt(0));
				r.setCalenderUri(c.getString(1));
				r.setAlertUri(c.getString(2));
				r.setSecondAlertUri(c.getString(3));
				r.setTitle(c.getString(4));
				r.setLocation(c.getString(5));
				r.setDescription(c.getString(6));
				r.setFromDate(c.getLong(7));
				r.setToDate(c.getLong(8));
				r.setAlertTime(c.getInt(9));
				r.setSecondAlertTime(c.getInt(10));
				r.setAccount(c.getInt(11));
				r.setIsCompleted(c.getInt(12));
				list.add(r);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Every reminder, earliest first. */
	public ArrayList<Reminder> getReminders() {
		return reminders("");
	}

	/** The reminder with its contacts, or null. */
	public Reminder getReminderByID(int id) {
		// The id is bound as text.
		ArrayList<Reminder> list = reminders(" WHERE _id = ?", String.valueOf(id));
		if (list.isEmpty())
			return null;
		Reminder r = list.get(0);
		// Contacts are loaded only for reminders that have a calendar event.
		if (r.getCalenderUri() != null)
			r.setContacts();
		return r;
	}

	public void addReminderContact(Reminder.ReminderConatct contact) {
		ContentValues cv = new ContentValues();
		cv.put("event_id", contact.getEventID());
		cv.put("contact_id", contact.getContact_id());
		cv.put("name", contact.getName());
		cv.put("from_native", contact.getFromNative());
		// The new row id is narrowed to int and set on the contact.
		contact.setId((int) db().insert("reminder_contacts", null, cv));
	}

	/** The contacts of a calendar event, keyed by the event id that ends its uri. */
	public ArrayList<Reminder.ReminderConatct> getReminderContact(Uri calendarUri) {
		Reminder holder = new Reminder();
		Cursor c = db().rawQuery("SELECT _id, event_id, contact_id, name, from_native FROM reminder_contacts WHERE event_id = ?"
				+ " ORDER BY _id", new String[] { calendarUri.getLastPathSegment() });
		try {
			while (c.moveToNext()) {
				// The code takes the list's last element as the contact just added, then fills in
				// its row id and event id.
				holder.addContact(c.getString(3), c.getString(2), c.getInt(4));
				Reminder.ReminderConatct contact = holder.getContact().get(holder.getContact().size() - 1);
				contact.setId(c.getInt(0));
				contact.setEventID(c.getString(1));
			}
		} finally {
			c.close();
		}
		return holder.getContact();
	}

	public void deleteContacts(String eventId) {
		// Removes every contact of that event at once.
		db().delete("reminder_contacts", "event_id = ?", new String[] { eventId });
	}

	// ---------------------------------------------------------------- smart OCR domain votes

	public class DomainToCompany {
		/**
		 * -1 until the row is inserted or read back.
		 */
		long id = -1;
		public String domain;
		public String company;
		public int votes;
		public int sendCount;

		public DomainToCompany(String domain, String company, int votes, int sendCount) {
			this.domain = domain;
			this.company = company;
			this.votes = votes;
			this.sendCount = sendCount;
		}

		/** Inserts a new row or updates this one. */
		public void commit() {
			ContentValues cv = new ContentValues();
			cv.put("domain", domain);
			cv.put("company", company);
			cv.put("votes", votes);
			cv.put("send_count", sendCount);
			// No lookup by domain and company is made here; only an object read from the table,
			// which has its id, updates in place. Example: getDomainToCompany returns the row with
			// its id, so a raised vote count is written back to that row.
			if (id < 0)
				id = db().insert("domain_to_company", null, cv);
			else
				db().update("domain_to_company", cv, "_id = ?", strings(id));
		}

		@Override
		public String toString() {
			return domain + " -> " + company + " (" + votes + ")";
		}
	}

	public class DomainToAddress {
		long id = -1;
		public String domain, address, city, state, zip, country;
		public int votes;
		public int sendCount;

		public DomainToAddress(String domain, String address, String city, String state, String zip, String country,
				int votes, int sendCount) {
			this.domain = domain;
			this.address = address;
			this.city = city;
			this.state = state;
			this.zip = zip;
			this.country = country;
			this.votes = votes;
			this.sendCount = sendCount;
		}

		/** Adds to the row with the same domain and address, or inserts one. */
		public void commit() {
			// Only an object without id looks for a matching row; after the first commit it holds
			// the id, and later commits write its values as they are.
			if (id < 0) {
				// SQLite binds no null: a missing part is matched with IS NULL
				String[] columns = { "domain", "address", "city", "state", "zip", "country" };
				String[] values = { domain, address, city, state, zip, country };
				StringBuilder where = new StringBuilder();
				ArrayList<String> args = new ArrayList<String>();
				// Example: city and zip null gives "domain = ? AND address = ? AND city IS NULL
				// AND state = ? AND zip IS NULL AND country = ?" with four arguments.
				for (int i = 0; i < columns.length; i++) {
					where.append(i == 0 ? "" : " AND ").append(columns[i]).append(values[i] == null ? " IS NULL" : " = ?");
					if (values[i] != null)
						args.add(values[i]);
				}
				Cursor c = db().rawQuery("SELECT _id, votes, send_count FROM domain_to_address WHERE " + where,
						args.toArray(new String[0]));
				try {
					if (c.moveToFirst()) {
						id = c.getLong(0);
						// The stored counts are added to this object's: a stored row with 3 votes
						// and 1 send plus an object with 1 vote and 0 sends writes 4 and 1.
						votes += c.getInt(1);
						sendCount += c.getInt(2);
					}
				} finally {
					c.close();
				}
			}
			ContentValues cv = new ContentValues();
			cv.put("domain", domain);
			cv.put("address", address);
			cv.put("city", city);
			cv.put("state", state);
			cv.put("zip", zip);
			cv.put("country", country);
			cv.put("votes", votes);
			cv.put("send_count", sendCount);
			if (id < 0)
				id = db().insert("domain_to_address", null, cv);
			else
				db().update("domain_to_address", cv, "_id = ?", strings(id));
		}

		@Override
		public String toString() {
			return domain + " -> " + address + ", " + city + ", " + state + " " + zip + ", " + country + " (" + votes + ")";
		}
	}

	public DomainToCompany getDomainToCompany(String domain, String company) {
		// Exact match on both domain and company; among several such rows the one with most votes
		// answers.
		ArrayList<DomainToCompany> rows = domainToCompanies("domain = ? AND company = ?", domain, company);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Most votes first. */
	public ArrayList<DomainToCompany> getDomainToCompanies(String domain) {
		return domainToCompanies("domain = ?", domain);
	}

	/**
	 * where and args must agree in the number of placeholders.
	 */
	private ArrayList<DomainToCompany> domainToCompanies(String where, String... args) {
		ArrayList<DomainToCompany> rows = new ArrayList<DomainToCompany>();
		Cursor c = db().rawQuery("SELECT _id, domain, company, votes, send_count FROM domain_to_company WHERE " + where
				+ " ORDER BY votes DESC", args);
		try {
			while (c.moveToNext()) {
				DomainToCompany d = new DomainToCompany(c.getString(1), c.getString(2), c.getInt(3), c.getInt(4));
				d.id = c.getLong(0);
				rows.add(d);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	/** Most votes first. */
	public List<DomainToAddress> getDomainToAddresses(String domain) {
		List<DomainToAddress> rows = new ArrayList<DomainToAddress>();
		// Exact domain match only.
		Cursor c = db().rawQuery("SELECT _id, domain, address, city, state, zip, country, votes, send_count FROM domain_to_address"
				+ " WHERE domain = ? ORDER BY votes DESC", new String[] { domain });
		try {
			while (c.moveToNext()) {
				DomainToAddress d = new DomainToAddress(c.getString(1), c.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6), c.getInt(7), c.getInt(8));
				d.id = c.getLong(0);
				rows.add(d);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	// ---------------------------------------------------------------- misc

	/** The database file, for sending it to support; null when it can't be opened. */
	public InputStream getDBfile() {
		try {
			// Opens the file under the database while the helper keeps it open; a missing file
			// yields null.
			return new FileInputStream(helper.getReadableDatabase().getPath());
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** Row counts of the main tables. */
	public String debugViaConfig() {
		StringBuilder sb = new StringBuilder();
		// queryNumEntries counts all rows of each table.
		for (String table : new String[] { "cards", "items", "folders", "card_to_folder", "web_ids" })
			sb.append(table).append(": ").append(DatabaseUtils.queryNumEntries(db(), table)).append('\n');
		return sb.toString();
	}

	/** Cards linked to LinkedIn, counted against the free edition's limit. */
	public int getLinkedinCount() {
		// Any non-zero linkedin_status counts.
		return (int) DatabaseUtils.queryNumEntries(db(), "cards", "linkedin_status != 0");
	}

	/** Records a custom export of a card and the icon the export target sent back for it. */
	public void insertCustomExport(long cardId, String recordId, String iconUrl) {
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("record_id", recordId);
		cv.put("icon_url", iconUrl);
		// icon_index starts NULL and is given later by getNextCustomIconIndex.
		db().insert("custom_exports", null, cv);
	}

	/** Gives the card's newest export without an icon file the next free icon index, or -1 when there is none. */
	public long getNextCustomIconIndex(long cardId) {
		// Indexes are shared by all cards: used 0, 1 and 2 give 3; an empty table gives 0.
		long index = DatabaseUtils.longForQuery(db(), "SELECT IFNULL(MAX(icon_index), -1) + 1 FROM custom_exports", null);
		ContentValues cv = new ContentValues();
		cv.put("icon_index", index);
		// Only the card's newest row still without an index gets it; when there is none the
		// computed index is not stored and -1 comes back.
		int updated = db().update("custom_exports", cv, "rowid = (SELECT MAX(rowid) FROM custom_exports WHERE card_id = ?"
				+ " AND icon_index IS NULL)", new String[] { String.valueOf(cardId) });
		return updated > 0 ? index : -1;
	}

	/** Forgets the exports whose icon could not be fetched. */
	public void removeCustomIcon(String iconUrl) {
		// Removes every row with that icon url, whichever card it belongs to.
		db().delete("custom_exports", "icon_url = ?", new String[] { iconUrl });
	}

	// ---------------------------------------------------------------- Salesforce

	/*
	 * The Salesforce data: sf_fields holds each object's fields as described by Salesforce (export_type
	 * Lead, Contact or Account; a row with a record_type_id is a record type's copy of the field, whose
	 * values in sf_field_values are the picklist values that record type allows), sf_field_settings the
	 * managed package's field settings (sobject_type PersonAccount: the person account settings of the
	 * Account fields), then campaigns, lead owners, accounts, record types, the exports stored for later,
	 * the card-field mapping and the batch export results.
	 */

	/** Fields an export fills in: enabled (or required while never set) and not set from the card. */
	private static final String EXPORTED = " AND set_by_sbc = 0 AND (enabled > 0 OR (enabled < 0 AND required = 1))";
	/**
	 * Fourteen columns that sfFields reads by position 0 to 13; it appends the fifteenth itself.
	 */
	private static final String FIELD_COLUMNS = "_id, label, api_name, required, prompt, default_value, type, custom, export_type,"
			+ " set_by_sbc, controller, is_person_type, enabled, mapping_apiname";
	/** The Account fields with their person account settings (which replace the field's own). */
	private static final String PERSON_FIELDS = "(SELECT f._id, f.label, f.api_name, f.required, s.prompt, s.default_value, f.type,"
			+ " f.custom, f.export_type, f.set_by_sbc, f.controller, f.is_person_type, s.enabled, s.mapping_apiname, s._id AS setting_id,"
			+ " f.sort_order, f.record_type_id FROM sf_fields f JOIN sf_field_settings s ON s.api_name = f.api_name"
			+ " AND s.sobject_type = 'PersonAccount' WHERE f.export_type = 'Account')";

	/**
	 * Called from onCreate, so these tables exist as soon as the file is made.
	 */
	private static void createSalesforceTables(SQLiteDatabase db) {
		// enabled defaults to -1 for a field no setting or user has touched.
		db.execSQL("CREATE TABLE sf_fields (_id INTEGER PRIMARY KEY AUTOINCREMENT, export_type TEXT, record_type_id TEXT, api_name TEXT,"
				+ " label TEXT, type TEXT, required INTEGER, prompt INTEGER, default_value TEXT, custom INTEGER, set_by_sbc INTEGER,"
				+ " controller TEXT, is_person_type INTEGER, enabled INTEGER DEFAULT -1, mapping_apiname TEXT, sort_order INTEGER DEFAULT 0)");
		// valid_for holds a dependent picklist's bit set as text.
		db.execSQL("CREATE TABLE sf_field_values (_id INTEGER PRIMARY KEY AUTOINCREMENT, field_id INTEGER, value TEXT, valid_for TEXT,"
				+ " enabled INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE sf_field_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, api_name TEXT, sobject_type TEXT,"
				+ " default_value TEXT, prompt INTEGER, enabled INTEGER, sort_order INTEGER, mapping_apiname TEXT)");
		db.execSQL("CREATE TABLE sf_campaigns (campaign_id TEXT PRIMARY KEY, name TEXT, question TEXT, enabled INTEGER DEFAULT 0,"
				+ " auto_assign INTEGER DEFAULT 0, last_modified TEXT)");
		db.execSQL("CREATE TABLE sf_campaign_settings (campaign_id TEXT, opt_in TEXT, enabled INTEGER, auto_set INTEGER, last_modified TEXT)");
		db.execSQL("CREATE TABLE sf_users (user_id TEXT PRIMARY KEY, name TEXT, email TEXT, type TEXT)");
		db.execSQL("CREATE TABLE sf_lead_owner_settings (owner_id TEXT, enabled INTEGER, type TEXT)");
		// extra marks the two rows addExtraClientSfAccounts adds; disabled mirrors
		// sf_disabled_accounts.
		db.execSQL("CREATE TABLE sf_accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, name TEXT, billing_city TEXT,"
				+ " billing_state TEXT, billing_country TEXT, isPersonAcc INTEGER DEFAULT 0, disabled INTEGER DEFAULT 0, extra INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE sf_disabled_accounts (account_id TEXT PRIMARY KEY)");
		db.execSQL("CREATE TABLE sf_record_types (sobject_type TEXT, record_type_id TEXT, name TEXT, is_default INTEGER, is_person INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE sf_setting_record_types (sobject_type TEXT, record_type_id TEXT, name TEXT)");
		db.execSQL("CREATE TABLE sf_export_values (card_id INTEGER, key TEXT, value TEXT)");
		db.execSQL("CREATE TABLE sf_mapping (label TEXT, value TEXT)");
		// result starts at -1 until updateSfBatchExportResult writes the outcome.
		db.execSQL("CREATE TABLE sf_batch_export (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id INTEGER, result INTEGER DEFAULT -1, message TEXT)");
	}

	/** A field of a Salesforce object; enabled is -1 until a setting or the user chose. */
	public class SalesforceField {
		/**
		 * -1 until commit or a read from sf_fields gives the row id.
		 */
		long id = -1;
		/**
		 * Stays -1 for fields read from sf_fields; fields read through PERSON_FIELDS carry their
		 * person account setting row id, the key updateSfSetting takes.
		 */
		public long setting_id = -1;
		public String label;
		public String apiName;
		public boolean required;
		public boolean prompt;
		public String defaultValue;
		public String type;
		public boolean customField;
		public String exportType;
		public boolean setBySBC;
		public String controller;
		public boolean isPersonType;
		public int enabled = -1;
		public String mappingApiName;
		public ArrayList<SalesforceFieldValue> picklistValues = new ArrayList<SalesforceFieldValue>();

		public SalesforceField(String label, String apiName, boolean required, boolean prompt, String defaultValue) {
			this.label = label;
			this.apiName = apiName;
			this.required = required;
			this.prompt = prompt;
			this.defaultValue = defaultValue;
		}

		public void addPicklistValue(String value) {
			// The value is tied to this field so its commit can use the field's id.
			picklistValues.add(new SalesforceFieldValue(this, value));
		}

		public void addPicklistValue(String value, String validFor) {
			SalesforceFieldValue v = new SalesforceFieldValue(this, value);
			v.validFor = validFor;
			picklistValues.add(v);
		}

		/**
		 * Writes every column but record_type_id and sort_order, so a commit keeps those as
		 * stored.
		 */
		ContentValues values() {
			ContentValues cv = new ContentValues();
			cv.put("export_type", exportType);
			cv.put("api_name", apiName);
			cv.put("label", label);
			cv.put("type", type);
			cv.put("required", required ? 1 : 0);
			cv.put("prompt", prompt ? 1 : 0);
			cv.put("default_value", defaultValue);
			cv.put("custom", customField ? 1 : 0);
			cv.put("set_by_sbc", setBySBC ? 1 : 0);
			cv.put("controller", controller);
			cv.put("is_person_type", isPersonType ? 1 : 0);
			cv.put("enabled", enabled);
			cv.put("mapping_apiname", mappingApiName);
			return cv;
		}

		/** Stores the field (replacing the stored one of the same object and name) and its picklist values. */
		public void commit() {
			// An unstored field first looks for its base row (record_type_id NULL); IFNULL lets a
			// null exportType match a row stored with NULL.
			if (id < 0)
				id = longQuery("SELECT _id FROM sf_fields WHERE api_name = ? AND IFNULL(export_type, '') = ? AND record_type_id IS NULL",
						-1, apiName, exportType == null ? "" : exportType);
			if (id < 0)
				id = db().insert("sf_fields", null, values());
			else
				db().update("sf_fields", values(), "_id = ?", strings(id));
			// Values are committed after the field so they can take its id.
			for (SalesforceFieldValue value : picklistValues)
				value.commit();
		}

		private void commitColumn(String column, Object value) {
			// A field never stored is committed in full instead, which also writes the changed
			// column.
			if (id < 0) {
				commit();
				return;
			}
			ContentValues cv = new ContentValues();
			// The value is written as text, e.g. enabled 1 as "1"; the INTEGER column affinity
			// stores it back as a number.
			cv.put(column, value == null ? null : value.toString());
			db().update("sf_fields", cv, "_id = ?", strings(id));
		}

		public void commitDefault() {
			commitColumn("default_value", defaultValue);
		}

		public void commitEnabled() {
			commitColumn("enabled", enabled);
		}

		public void commitMapping() {
			commitColumn("mapping_apiname", mappingApiName);
		}

		public void commitPrompt() {
			commitColumn("prompt", prompt ? 1 : 0);
		}
	}

	/** A record type's copy of a field: its values are the picklist values the record type allows. */
	public class SalesforceFieldRecordType extends SalesforceField {
		public String recordTypeId;
		public String recordTypeSObject;

		public SalesforceFieldRecordType(String label, String apiName, boolean required, boolean prompt, String defaultValue) {
			super(label, apiName, required, prompt, defaultValue);
		}

		@Override
		public void commit() {
			// The copy is stored under the record type's object name.
			exportType = recordTypeSObject;
			// Any earlier copy for this record type is deleted with its values before the new one
			// is inserted, so each commit writes a fresh row; with no earlier copy old is -1 and
			// the deletes match nothing.
			long old = longQuery("SELECT _id FROM sf_fields WHERE api_name = ? AND export_type = ? AND record_type_id = ?", -1,
					apiName, recordTypeSObject, recordTypeId);
			db().delete("sf_field_values", "field_id = ?", strings(old));
			db().delete("sf_fields", "_id = ?", strings(old));
			ContentValues cv = values();
			cv.put("record_type_id", recordTypeId);
			id = db().insert("sf_fields", null, cv);
			for (SalesforceFieldValue value : picklistValues)
				value.commit();
		}
	}

	/** A picklist value of a field; validFor is the dependent picklist's base64 bit set. */
	public class SalesforceFieldValue {
		long id = -1;
		/**
		 * The field whose stored id the value is written under.
		 */
		final SalesforceField field;
		public String value;
		public String validFor;
		/**
		 * Lets a value be switched off without removing it.
		 */
		public boolean enabled = true;

		public SalesforceFieldValue(SalesforceField field, String value) {
			this.field = field;
			this.value = value;
		}

		/** Stores the value under its field; a field not stored yet stores its values itself. */
		public void commit() {
			if (field.id < 0)
				return;
			ContentValues cv = new ContentValues();
			cv.put("field_id", field.id);
			cv.put("value", value);
			cv.put("valid_for", validFor);
			cv.put("enabled", enabled ? 1 : 0);
			if (id < 0)
				id = longQuery("SELECT _id FROM sf_field_values WHERE field_id = ? AND value = ?", -1, field.id, value);
			if (id < 0)
				id = db().insert("sf_field_values", null, cv);
			else
				db().update("sf_field_values", cv, "_id = ?", strings(id));
		}
	}

	public class SalesforceCampaign {
		public String campaignId;
		public String name;
		public String question;
		public boolean enabled;
		public boolean autoAssign;
		public String lastModifiedDate;

		public SalesforceCampaign(String campaignId, String name) {
			this.campaignId = campaignId;
			this.name = name;
		}

		public void commit() {
			ContentValues cv = new ContentValues();
			cv.put("campaign_id", campaignId);
			cv.put("name", name);
			cv.put("question", question);
			cv.put("enabled", enabled ? 1 : 0);
			cv.put("auto_assign", autoAssign ? 1 : 0);
			cv.put("last_modified", lastModifiedDate);
			// REPLACE on campaign_id overwrites the whole row, settings included.
			db().insertWithOnConflict("sf_campaigns", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/** A user or queue that can own exported records; type is "User" or "Queue". */
	public class SalesforceUser {
		public String userId;
		public String name;
		public String email;
		public String type;

		public SalesforceUser(String userId, String name, String email) {
			this.userId = userId;
			this.name = name;
			this.email = email;
		}

		public void commit() {
			ContentValues cv = new ContentValues();
			cv.put("user_id", userId);
			cv.put("name", name);
			cv.put("email", email);
			cv.put("type", type);
			// REPLACE keyed on user_id.
			db().insertWithOnConflict("sf_users", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}

		public void drop() {
			db().delete("sf_users", "user_id = ?", new String[] { userId });
		}
	}

	/** mSObjectType is "PersonAccount" for an Account record type of person accounts. */
	public class SalesforceRecordType {
		public String mRecordTypeId;
		public String mRecordTypeName;
		public String mSObjectType;
	}

	// --------------------------------------------- Salesforce fields

	/** Fields of sf_fields (or of PERSON_FIELDS) matching where; a record type narrows their picklists. */
	private ArrayList<SalesforceField> sfFields(String from, String where, String recordTypeId, Object... args) {
		ArrayList<SalesforceField> fields = new ArrayList<SalesforceField>();
		// The fifteenth column is -1 for plain fields and the setting row id for PERSON_FIELDS;
		// record_type_id IS NULL keeps record type copies out, and rows sort by sort_order, then
		// id.
		Cursor c = db().rawQuery("SELECT " + FIELD_COLUMNS + ", " + (from.equals("sf_fields") ? "-1" : "setting_id") + " FROM " + from
				+ " WHERE record_type_id IS NULL AND " + where + " ORDER BY sort_order, _id", strings(args));
		try {
			while (c.moveToNext()) {
				SalesforceField f = new SalesforceField(c.getString(1), c.getString(2), c.getInt(3) != 0, c.getInt(4) != 0, c.getString(5));
				f.id = c.getLong(0);
				f.type = c.getString(6);
				f.customField = c.getInt(7) != 0;
				f.exportType = c.getString(8);
				f.setBySBC = c.getInt(9) != 0;
				f.controller = c.getString(10);
				f.isPersonType = c.getInt(11) != 0;
				f.enabled = c.getInt(12);
				f.mappingApiName = c.getString(13);
				f.setting_id = c.getLong(14);
				fields.add(f);
			}
		} finally {
			c.close();
		}
		// Picklists are read after the cursor is closed, one query per field, narrowed to the
		// record type when one is given.
		for (SalesforceField f : fields)
			f.picklistValues = getSalesforceFieldsValues2(f, recordTypeId, null);
		return fields;
	}

	private ArrayList<SalesforceField> personFields(String where, String recordTypeId) {
		// Creating missing person account settings first lets the join in PERSON_FIELDS find every
		// Account field.
		batchCreateSalesforceFieldSettingsForPersonAccount();
		return sfFields(PERSON_FIELDS, where, recordTypeId);
	}

	/** "1" selects custom fields, "0" standard ones, anything else all. */
	private static String customFilter(String fieldType) {
		return "1".equals(fieldType) ? " AND custom = 1" : "0".equals(fieldType) ? " AND custom = 0" : "";
	}

	public void clearSalesforceFields() {
		// Values go first, then the fields, record type copies included.
		db().delete("sf_field_values", null, null);
		db().delete("sf_fields", null, null);
	}

	public SalesforceField getSalesforceField(String apiName, String exportType) {
		return getSalesforceField(apiName, exportType, true);
	}

	/** Without checkExportType the field is looked up by name in any object. */
	public SalesforceField getSalesforceField(String apiName, String exportType, boolean checkExportType) {
		// Only base rows are read; with several matches the lowest sort_order wins.
		ArrayList<SalesforceField> fields = checkExportType ? sfFields("sf_fields", "api_name = ? AND export_type = ?", null, apiName, exportType)
				: sfFields("sf_fields", "api_name = ?", null, apiName);
		return fields.isEmpty() ? null : fields.get(0);
	}

	/** The field's picklist values, in Salesforce's order. */
	public ArrayList<SalesforceFieldValue> getSalesforceFieldsValues(SalesforceField field) {
		return getSalesforceFieldsValues2(field, null, null);
	}

	/**
	 * The field's picklist values that the record type allows (all of them when it has no copy of the
	 * field), only the given value when one is given.
	 */
	public ArrayList<SalesforceFieldValue> getSalesforceFieldsValues2(SalesforceField field, String recordTypeId, String value) {
		ArrayList<SalesforceFieldValue> values = new ArrayList<SalesforceFieldValue>();
		ArrayList<Object> args = new ArrayList<Object>();
		String sql = "SELECT _id, value, valid_for, enabled FROM sf_field_values WHERE field_id = ?";
		args.add(field.id);
		// A null or empty record type id skips the copy lookup.
		long copy = recordTypeId == null || recordTypeId.length() == 0 ? -1
				: longQuery("SELECT _id FROM sf_fields WHERE api_name = ? AND export_type = ? AND record_type_id = ?", -1,
						field.apiName, field.exportType, recordTypeId);
		// With a copy, a value is kept only if the copy holds the same text. Example: base A, B, C
		// and copy A, C gives A and C.
		if (copy >= 0) {
			sql += " AND value IN (SELECT value FROM sf_field_values WHERE field_id = ?)";
			args.add(copy);
		}
		if (value != null) {
			sql += " AND value = ?";
			args.add(value);
		}
		// Values come in stored order.
		Cursor c = db().rawQuery(sql + " ORDER BY _id", strings(args.toArray()));
		try {
			while (c.moveToNext()) {
				SalesforceFieldValue v = new SalesforceFieldValue(field, c.getString(1));
				v.id = c.getLong(0);
				v.validFor = c.getString(2);
				v.enabled = c.getInt(3) != 0;
				values.add(v);
			}
		} finally {
			c.close();
		}
		return values;
	}

	/** The object's standard (fieldType 0) or custom (1) fields, for the settings screens. */
	public ArrayList<SalesforceField> getSfCustomFields2(String type, int fieldType) {
		return getSfCustomFields2(type, null, fieldType);
	}

	public ArrayList<SalesforceField> getSfCustomFields2(String type, String recordType, int fieldType) {
		// fieldType is bound as text and matched against custom's 0 or 1.
		return sfFields("sf_fields", "export_type = ? AND custom = ?", recordType, type, fieldType);
	}

	public boolean hasCustomFields(String type) {
		// Counts record type copies as well.
		return longQuery("SELECT COUNT(*) FROM sf_fields WHERE export_type = ? AND custom = 1", 0, type) > 0;
	}

	/** The fields an export of the object fills in (from defaults, mappings or the user). */
	public ArrayList<SalesforceField> getSalesforceFields2(String type) {
		return getSalesforceFields2(type, null);
	}

	public ArrayList<SalesforceField> getSalesforceFields2(String type, String recordTypeId) {
		// By EXPORTED, a field with enabled -1 and required 1 is included, one with enabled 0 is
		// left out even when required, and one set from the card is always left out.
		return sfFields("sf_fields", "export_type = ?" + EXPORTED, recordTypeId, type);
	}

	public ArrayList<SalesforceField> getSalesforceFieldsToCheck(String type) {
		return getSalesforceFields2(type, null);
	}

	/** The Account fields of business accounts. */
	public ArrayList<SalesforceField> getSalesforceFieldsForBusinessAccount() {
		return getSalesforceFieldsForBusinessAccount(null);
	}

	public ArrayList<SalesforceField> getSalesforceFieldsForBusinessAccount(String recordTypeId) {
		// is_person_type 0 leaves out the person-only Account fields.
		return sfFields("sf_fields", "export_type = 'Account' AND is_person_type = 0", recordTypeId);
	}

	/** The Account fields a new business account is created with. */
	public ArrayList<SalesforceField> getSalesforceFieldsForBusinessAccount2() {
		return getSalesforceFieldsForBusinessAccount2(null);
	}

	public ArrayList<SalesforceField> getSalesforceFieldsForBusinessAccount2(String recordTypeId) {
		return sfFields("sf_fields", "export_type = 'Account' AND is_person_type = 0" + EXPORTED, recordTypeId);
	}

	/** The Account fields of person (isPersonType) or business accounts, standard ("0") or custom ("1"). */
	public ArrayList<SalesforceField> getSalesforceFieldsForAccount2(String fieldType, boolean isPersonType) {
		return getSalesforceFieldsForAccount2(null, fieldType, isPersonType);
	}

	public ArrayList<SalesforceField> getSalesforceFieldsForAccount2(String recordType, String fieldType, boolean isPersonType) {
		// isPersonType is bound as 1 or 0.
		return sfFields("sf_fields", "export_type = 'Account' AND is_person_type = ?" + customFilter(fieldType), recordType,
				isPersonType ? 1 : 0);
	}

	/** The Account fields an export fills in. */
	public ArrayList<SalesforceField> getSalesforceFieldsForAccount2(String recordTypeId) {
		return sfFields("sf_fields", "export_type = 'Account'" + EXPORTED, recordTypeId);
	}

	public ArrayList<SalesforceField> getSalesforceStandardFieldsForAccount2() {
		return getSalesforceStandardFieldsForAccount2(null);
	}

	public ArrayList<SalesforceField> getSalesforceStandardFieldsForAccount2(String recordTypeId) {
		return sfFields("sf_fields", "export_type = 'Account' AND custom = 0", recordTypeId);
	}

	public ArrayList<SalesforceField> getSalesforceCustomFieldsForAccount2() {
		return getSalesforceCustomFieldsForAccount2(null);
	}

	public ArrayList<SalesforceField> getSalesforceCustomFieldsForAccount2(String recordTypeId) {
		return sfFields("sf_fields", "export_type = 'Account' AND custom = 1", recordTypeId);
	}

	public ArrayList<SalesforceField> getCustomFieldsForAccountWithoutPickList() {
		// A NULL type counts as not a picklist.
		return sfFields("sf_fields", "export_type = 'Account' AND custom = 1 AND IFNULL(type, '') NOT IN ('picklist', 'multipicklist')", null);
	}

	/** The Account fields with their person account settings, standard ("0"), custom ("1") or all. */
	public ArrayList<SalesforceField> getSalesforceFieldsForPersonAccount() {
		return getSalesforceFieldsForPersonAccount(null, null);
	}

	public ArrayList<SalesforceField> getSalesforceFieldsForPersonAccount(String recordTypeId) {
		return getSalesforceFieldsForPersonAccount(recordTypeId, null);
	}

	public ArrayList<SalesforceField> getSalesforceFieldsForPersonAccount(String recordTypeId, String fieldType) {
		// "1 = 1" gives customFilter's leading AND a condition to follow.
		return personFields("1 = 1" + customFilter(fieldType), recordTypeId);
	}

	/** The fields a person account export fills in, by the person account settings. */
	public ArrayList<SalesforceField> getSalesforceFieldsForPersonAccountToPrompt() {
		return getSalesforceFieldsForPersonAccountToPrompt(null);
	}

	public ArrayList<SalesforceField> getSalesforceFieldsForPersonAccountToPrompt(String recordTypeId) {
		// Here EXPORTED reads enabled from the person account setting, while required and
		// set_by_sbc come from the field.
		return personFields("1 = 1" + EXPORTED, recordTypeId);
	}

	public ArrayList<SalesforceField> getSalesforceFieldsForAccountToCheck() {
		// The same list as getSalesforceFieldsForPersonAccountToPrompt.
		return getSalesforceFieldsForPersonAccountToPrompt(null);
	}

	/** Stores a default the user chose during an export ("store as default"). */
	public void updateSalesforceFieldDefaultValue(String apiName, String value, String exportType) {
		ContentValues cv = new ContentValues();
		cv.put("default_value", value);
		// Record type copies stored under the same object name take the default too.
		db().update("sf_fields", cv, "api_name = ? AND export_type = ?", new String[] { apiName, exportType });
	}

	// --------------------------------------------- field settings of the managed package

	/** Applies a field setting to the object's field (and its record type copies). */
	public void updateSalesforceField(String apiName, String defaultValue, int prompt, int enabled, int sortOrder, String type,
			String mapping) {
		ContentValues cv = new ContentValues();
		cv.put("default_value", defaultValue);
		cv.put("prompt", prompt);
		cv.put("enabled", enabled);
		cv.put("sort_order", sortOrder);
		cv.put("mapping_apiname", mapping);
		// Matches by api_name and export_type, so record type copies stored under the same object
		// take the setting as well.
		db().update("sf_fields", cv, "api_name = ? AND export_type = ?", new String[] { apiName, type });
	}

	public void addSalesforceFieldSettings(String apiName, String defaultValue, boolean prompt, boolean enabled, int sortOrder,
			String type, String mapping) {
		ContentValues cv = new ContentValues();
		cv.put("api_name", apiName);
		cv.put("sobject_type", type);
		cv.put("default_value", defaultValue);
		cv.put("prompt", prompt ? 1 : 0);
		cv.put("enabled", enabled ? 1 : 0);
		cv.put("sort_order", sortOrder);
		cv.put("mapping_apiname", mapping);
		// Rows are only inserted; clearOldSfCustomFieldSettings empties them.
		db().insert("sf_field_settings", null, cv);
	}

	/** Applies and keeps the package's fenbetec__Custom_Fields__r records. */
	public void batchUpdateAndStoreSalesforceFieldSettings(JsonNode records) {
		SQLiteDatabase db = db();
		// One transaction around all records: a record that throws rolls back every update and
		// setting row of the batch.
		db.beginTransaction();
		try {
			for (JsonNode r : records) {
				String type = r.get("fenbetec__SObjectType__c").getTextValue();
				String apiName = r.get("Name").getTextValue();
				boolean enabled = r.get("fenbetec__Include__c").getBooleanValue();
				boolean prompt = r.get("fenbetec__Prompt_for_Value__c").getBooleanValue();
				int sortOrder = r.get("fenbetec__Sort_Order__c").getIntValue();
				// The field type decides how the default is turned into text.
				String defaultValue = settingDefaultValue(r.get("fenbetec__Default_Value__c"), r.get("fenbetec__FieldType__c").getTextValue());
				JsonNode mapNode = r.get("fenbetec__Set_from_Scan__c");
				// fenbetec__Set_from_Scan__c may be missing, giving no mapping.
				String mapping = mapNode != null ? mapNode.getTextValue() : null;
				// Each record is applied to the current fields and also kept, so
				// applyOldSfCustomFieldSettings can apply it again after the fields are reloaded.
				updateSalesforceField(apiName, defaultValue, prompt ? 1 : 0, enabled ? 1 : 0, sortOrder, type, mapping);
				addSalesforceFieldSettings(apiName, defaultValue, prompt, enabled, sortOrder, type, mapping);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** A setting's default as the export sends it: multi-select values joined by "; ", checkboxes "true"/"false". */
	private static String settingDefaultValue(JsonNode node, String type) {
		String value = node == null ? null : node.getTextValue();
		// null and empty defaults pass through unchanged.
		if (value == null || value.length() == 0)
			return value;
		// Example: "Red\r\nBlue" becomes "Red; Blue".
		if (type.equalsIgnoreCase("multipicklist"))
			return value.replace("\r\n", "; ");
		// Only "1" gives "true"; any other text gives "false".
		if (type.equalsIgnoreCase("checkbox"))
			return value.equals("1") ? "true" : "false";
		return value;
	}

	/** Gives every Account field without one a person account setting, copied from the field. */
	public void batchCreateSalesforceFieldSettingsForPersonAccount() {
		// NOT EXISTS makes the statement add only missing settings, so calling it again adds
		// nothing; record type copies are skipped.
		db().execSQL("INSERT INTO sf_field_settings (api_name, sobject_type, default_value, prompt, enabled, sort_order, mapping_apiname)"
				+ " SELECT api_name, 'PersonAccount', default_value, prompt, enabled, sort_order, mapping_apiname FROM sf_fields f"
				+ " WHERE export_type = 'Account' AND record_type_id IS NULL AND NOT EXISTS (SELECT 1 FROM sf_field_settings s"
				+ " WHERE s.sobject_type = 'PersonAccount' AND s.api_name = f.api_name)");
	}

	/** Changes a field setting (a person account field's), found by its setting_id. */
	public void updateSfSetting(ContentValues cv, long settingId) {
		// The ContentValues keys must be sf_field_settings columns.
		db().update("sf_field_settings", cv, "_id = ?", strings(settingId));
	}

	public void clearOldSfCustomFieldSettings() {
		db().delete("sf_field_settings", null, null);
	}

	/** Applies the kept field settings again (to fields described anew). */
	public void applyOldSfCustomFieldSettings() {
		// Person account settings are skipped because PERSON_FIELDS reads them from the table
		// directly.
		Cursor c = db().rawQuery("SELECT api_name, default_value, prompt, enabled, sort_order, sobject_type, mapping_apiname"
				+ " FROM sf_field_settings WHERE sobject_type <> 'PersonAccount'", null);
		try {
			while (c.moveToNext())
				updateSalesforceField(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getString(5), c.getString(6));
		} finally {
			c.close();
		}
	}

	// --------------------------------------------- record types

	/** Stores an object's record types from its describe (recordTypeInfos); only available ones. */
	public void addRecordTypes(List<SObject> recordTypeInfos, String objectName) {
		if (recordTypeInfos == null)
			return;
		for (SObject info : recordTypeInfos) {
			// The available flag comes as the text "true".
			if (!"true".equalsIgnoreCase(info.getField("available")))
				continue;
			ContentValues cv = new ContentValues();
			cv.put("sobject_type", objectName);
			cv.put("record_type_id", info.getField("recordtypeid"));
			cv.put("name", info.getField("name"));
			// defaultrecordtypemapping "true" marks the default record type.
			cv.put("is_default", "true".equalsIgnoreCase(info.getField("defaultrecordtypemapping")) ? 1 : 0);
			// Rows are only inserted, so storing the same object twice lists its types twice
			// unless cleared first.
			db().insert("sf_record_types", null, cv);
		}
	}

	public void clearRecordTypes() {
		db().delete("sf_record_types", null, null);
	}

	public void clearRecordTypes(String objectName) {
		db().delete("sf_record_types", "sobject_type = ?", new String[] { objectName });
	}

	private List<SalesforceRecordType> recordTypes(String objectName) {
		List<SalesforceRecordType> types = new ArrayList<SalesforceRecordType>();
		Cursor c = db().rawQuery("SELECT record_type_id, name, is_person FROM sf_record_types WHERE sobject_type = ? ORDER BY rowid",
				new String[] { objectName });
		try {
			while (c.moveToNext()) {
				SalesforceRecordType t = new SalesforceRecordType();
				t.mRecordTypeId = c.getString(0);
				t.mRecordTypeName = c.getString(1);
				// The is_person flag, set by updatePersonAccountRecordType, relabels an Account
				// record type.
				t.mSObjectType = c.getInt(2) != 0 ? "PersonAccount" : objectName;
				types.add(t);
			}
		} finally {
			c.close();
		}
		return types;
	}

	public List<SalesforceRecordType> getRecordTypes(String objectName) {
		return recordTypes(objectName);
	}

	public List<SalesforceRecordType> getAccountRecordTypes() {
		return recordTypes("Account");
	}

	public List<String> getRecordTypeIds(String objectName) {
		List<String> ids = new ArrayList<String>();
		// Same order as getRecordTypes.
		for (SalesforceRecordType t : recordTypes(objectName))
			ids.add(t.mRecordTypeId);
		return ids;
	}

	public List<String> getRecordTypeNames(String objectName) {
		List<String> names = new ArrayList<String>();
		for (SalesforceRecordType t : recordTypes(objectName))
			names.add(t.mRecordTypeName);
		return names;
	}

	public String getRecordTypeName(String objectName, String recordTypeId) {
		// null when no record type of that object has the id.
		return stringQuery("SELECT name FROM sf_record_types WHERE sobject_type = ? AND record_type_id = ?", objectName, recordTypeId);
	}

	public String getRecordTypeId(String objectName, String recordTypeName) {
		return stringQuery("SELECT record_type_id FROM sf_record_types WHERE sobject_type = ? AND name = ?", objectName, recordTypeName);
	}

	public boolean isRecordTypeAvailable(String objectName) {
		// True when the object has any stored record type.
		return longQuery("SELECT COUNT(*) FROM sf_record_types WHERE sobject_type = ?", 0, objectName) > 0;
	}

	/** Marks the Account record types that are person account ones (rows of RecordType with Id). */
	public void updatePersonAccountRecordType(List<SObject> personAccountRecordTypes) {
		for (SObject rt : personAccountRecordTypes) {
			ContentValues cv = new ContentValues();
			cv.put("is_person", 1);
			// Only Account rows are marked; ids of other objects change nothing.
			db().update("sf_record_types", cv, "sobject_type = 'Account' AND record_type_id = ?", new String[] { rt.getField("Id") });
		}
	}

	public boolean isPersonAccoutRecordTypeAvailable() {
		return longQuery("SELECT COUNT(*) FROM sf_record_types WHERE sobject_type = 'Account' AND is_person = 1", 0) > 0;
	}

	/**
	 * Keeps the package's fenbetec__Record_Types__r records (fenbetec__SObjectType__c, fenbetec__RecordTypeId__c,
	 * Name): the record type the admin set for each object, which becomes its default record type.
	 */
	public void batchStoreRecordTypes(JsonNode records) {
		// The table is replaced as a whole.
		db().delete("sf_setting_record_types", null, null);
		for (JsonNode r : records) {
			ContentValues cv = new ContentValues();
			cv.put("sobject_type", r.get("fenbetec__SObjectType__c").getTextValue());
			cv.put("record_type_id", r.get("fenbetec__RecordTypeId__c").getTextValue());
			// path gives a missing node instead of null, so a record without Name stores null.
			cv.put("name", r.path("Name").getTextValue());
			db().insert("sf_setting_record_types", null, cv);
			// One default record type is kept per object, so when several records name the same
			// object the last one wins.
			SharePrefsDataProvider.getInstance().setDefRecordTypeID(cv.getAsString("sobject_type"), cv.getAsString("record_type_id"));
		}
	}

	public boolean isRecordTypeDataExists() {
		return longQuery("SELECT COUNT(*) FROM sf_setting_record_types", 0) > 0;
	}

	/** Brings the record type copies of the fields in line with the fields' settings. */
	public void batchUpdateSfRecordTypePickLists() {
		// A correlated subquery reading one column from the base row with the same api_name and
		// export_type.
		String base = "(SELECT b.%s FROM sf_fields b WHERE b.api_name = sf_fields.api_name AND b.export_type = sf_fields.export_type"
				+ " AND b.record_type_id IS NULL)";
		StringBuilder sql = new StringBuilder("UPDATE sf_fields SET ");
		for (String column : new String[] { "enabled", "prompt", "default_value", "mapping_apiname", "sort_order" })
			sql.append(column).append(" = ").append(String.format(base, column)).append(column.equals("sort_order") ? "" : ", ");
		db().execSQL(sql + " WHERE record_type_id IS NOT NULL");
	}

	public void clearRecordTypePickListData() {
		// Values of the copies go first, while their field rows still identify them.
		db().execSQL("DELETE FROM sf_field_values WHERE field_id IN (SELECT _id FROM sf_fields WHERE record_type_id IS NOT NULL)");
		db().delete("sf_fields", "record_type_id IS NOT NULL", null);
	}

	// --------------------------------------------- campaigns

	private ArrayList<SalesforceCampaign> campaigns(String where) {
		ArrayList<SalesforceCampaign> campaigns = new ArrayList<SalesforceCampaign>();
		// where is empty or starts with a space.
		Cursor c = db().rawQuery("SELECT campaign_id, name, question, enabled, auto_assign, last_modified FROM sf_campaigns" + where
				+ " ORDER BY name COLLATE NOCASE", null);
		try {
			while (c.moveToNext()) {
				SalesforceCampaign campaign = new SalesforceCampaign(c.getString(0), c.getString(1));
				campaign.question = c.getString(2);
				campaign.enabled = c.getInt(3) != 0;
				campaign.autoAssign = c.getInt(4) != 0;
				campaign.lastModifiedDate = c.getString(5);
				campaigns.add(campaign);
			}
		} finally {
			c.close();
		}
		return campaigns;
	}

	public ArrayList<SalesforceCampaign> getSalesforceCampaigns() {
		return campaigns("");
	}

	/** The campaigns an export may add its record to. */
	public ArrayList<SalesforceCampaign> getSalesforceCampaignsToCheck() {
		// Only campaigns whose settings enable them.
		return campaigns(" WHERE enabled = 1");
	}

	public void clearSalesforceCampaigns() {
		db().delete("sf_campaigns", null, null);
	}

	/** Stores a page of the org's campaigns (Id, Name); campaigns already stored keep their settings. */
	public void batchCommitOfCampaigns(List<SObject> campaigns) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (SObject campaign : campaigns) {
				ContentValues cv = new ContentValues();
				cv.put("name", campaign.getField("Name"));
				// An update that changes no row means a new campaign; existing rows keep question,
				// enabled and auto_assign.
				if (db.update("sf_campaigns", cv, "campaign_id = ?", new String[] { campaign.getField("Id") }) == 0) {
					cv.put("campaign_id", campaign.getField("Id"));
					db.insert("sf_campaigns", null, cv);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateSalesforceCampaigns(String campaignId, String optInText, int enabled, int autoSet, String lastModifiedDate) {
		ContentValues cv = new ContentValues();
		cv.put("question", optInText);
		cv.put("enabled", enabled);
		cv.put("auto_assign", autoSet);
		cv.put("last_modified", lastModifiedDate);
		// An unknown campaign id changes nothing.
		db().update("sf_campaigns", cv, "campaign_id = ?", new String[] { campaignId });
	}

	public void addSalesforceCampaignsSettings(String campaignId, String optInText, boolean enabled, boolean autoSet,
			String lastModifiedDate) {
		ContentValues cv = new ContentValues();
		cv.put("campaign_id", campaignId);
		cv.put("opt_in", optInText);
		cv.put("enabled", enabled ? 1 : 0);
		cv.put("auto_set", autoSet ? 1 : 0);
		cv.put("last_modified", lastModifiedDate);
		// Kept so applyOldSfCampaignsSettings can apply it again after the campaign list is
		// reloaded.
		db().insert("sf_campaign_settings", null, cv);
	}

	/** Applies and keeps the package's fenbetec__Campaigns__r records. */
	public void batchUpdateAndStoreSalesforceCampaignsSettings(JsonNode records) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (JsonNode r : records) {
				String id = r.get("fenbetec__ParentCampaign__c").getTextValue();
				JsonNode optInNode = r.get("fenbetec__Opt_in_Text__c");
				// A missing opt-in text is stored as empty text.
				String optInText = optInNode != null ? optInNode.getTextValue() : "";
				boolean enabled = r.get("fenbetec__Enabled__c").getBooleanValue();
				boolean autoSet = r.get("fenbetec__Auto_set__c").getBooleanValue();
				// The parent campaign's LastModifiedDate is rewritten in the dd-MMM-yyyy pattern.
				String lastModified = CommonUtils.formatDate("dd-MMM-yyyy",
						CommonUtils.parseDateString(r.get("fenbetec__ParentCampaign__r").get("LastModifiedDate").getTextValue()));
				// Applied to the stored campaign and kept as a setting row, as with the field
				// settings.
				updateSalesforceCampaigns(id, optInText, enabled ? 1 : 0, autoSet ? 1 : 0, lastModified);
				addSalesforceCampaignsSettings(id, optInText, enabled, autoSet, lastModified);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void clearOldSfCampaignsSettings() {
		db().delete("sf_campaign_settings", null, null);
	}

	public void applyOldSfCampaignsSettings() {
		Cursor c = db().rawQuery("SELECT campaign_id, opt_in, enabled, auto_set, last_modified FROM sf_campaign_settings", null);
		try {
			while (c.moveToNext())
				updateSalesforceCampaigns(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getString(4));
		} finally {
			c.close();
		}
	}

	// --------------------------------------------- lead owners

	private ArrayList<SalesforceUser> users(String sql, String... args) {
		ArrayList<SalesforceUser> users = new ArrayList<SalesforceUser>();
		// Column order must be id, name, email, type.
		Cursor c = db().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				SalesforceUser user = new SalesforceUser(c.getString(0), c.getString(1), c.getString(2));
				user.type = c.getString(3);
				users.add(user);
			}
		} finally {
			c.close();
		}
		return users;
	}

	public ArrayList<SalesforceUser> getSalesforceUsers() {
		return users("SELECT user_id, name, email, type FROM sf_users ORDER BY name COLLATE NOCASE");
	}

	/** The users and queues an export may give the record to: all but those the settings disable. */
	public ArrayList<SalesforceUser> getSalesforceUsersWhileExport() {
		// Users without a settings row are kept; only an explicit enabled 0 removes one.
		return users("SELECT user_id, name, email, type FROM sf_users WHERE user_id NOT IN"
				+ " (SELECT owner_id FROM sf_lead_owner_settings WHERE enabled = 0) ORDER BY name COLLATE NOCASE");
	}

	public ArrayList<SalesforceUser> getSalesforceUserWithoutQueuesWhileExport() {
		// A NULL type is kept and counts as a user.
		return users("SELECT user_id, name, email, type FROM sf_users WHERE user_id NOT IN"
				+ " (SELECT owner_id FROM sf_lead_owner_settings WHERE enabled = 0) AND IFNULL(type, '') <> 'Queue' ORDER BY name COLLATE NOCASE");
	}

	/** The enabled owners of the settings whose details are not stored yet (name and email unknown). */
	public ArrayList<SalesforceUser> getLeadOwnersToDownload() {
		// The NULL name and email columns keep the four-column shape users expects.
		return users("SELECT owner_id, NULL, NULL, type FROM sf_lead_owner_settings WHERE enabled = 1"
				+ " AND owner_id NOT IN (SELECT user_id FROM sf_users)");
	}

	public void deleteSalesforceUsers() {
		db().delete("sf_users", null, null);
	}

	public void clearSalesforceLeadOwners() {
		// Only sf_users is emptied; the owner settings stay.
		deleteSalesforceUsers();
	}

	public void addLeadOwnerSettings(String ownerId, boolean enabled, String type) {
		ContentValues cv = new ContentValues();
		cv.put("owner_id", ownerId);
		cv.put("enabled", enabled ? 1 : 0);
		cv.put("type", type);
		// Rows are only inserted.
		db().insert("sf_lead_owner_settings", null, cv);
	}

	/** Keeps the package's fenbetec__LeadOwners__r records. */
	public void batchStoreSalesforceLeadOwnerSettings(JsonNode records) {
		// Records are stored one by one, without a transaction.
		for (JsonNode r : records)
			addLeadOwnerSettings(r.get("OwnerId").getTextValue(), r.get("fenbetec__Enabled__c").getBooleanValue(),
					r.get("fenbetec__OwnerType__c").getTextValue());
	}

	public void clearOldLeadOwnersSettings() {
		db().delete("sf_lead_owner_settings", null, null);
	}

	// --------------------------------------------- accounts

	private static final String ACCOUNT_COLUMNS = "SELECT _id, account_id, name, billing_city, billing_state, isPersonAcc FROM sf_accounts";

	/** Stores queried accounts (Id, Name, BillingCity, BillingState, BillingCountry). */
	public void addSalesforceAccounts(List<SObject> accounts, boolean isPersonAccount) {
		addSalesforceAccounts(accounts, null, isPersonAccount);
	}

	/** Also stores accounts found by a name search, skipping those already stored. */
	public void addSalesforceAccounts(List<SObject> accounts, String searchedName, boolean isPersonAccount) {
		// The two extra rows are recreated first, outside the transaction below.
		addExtraClientSfAccounts();
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (SObject account : accounts) {
				String id = account.getField("Id");
				// Only a name search skips ids already stored; a plain load inserts every account,
				// so loading twice duplicates rows unless cleared.
				if (searchedName != null && longQuery("SELECT COUNT(*) FROM sf_accounts WHERE account_id = ?", 0, id) > 0)
					continue;
				ContentValues cv = new ContentValues();
				cv.put("account_id", id);
				cv.put("name", account.getField("Name"));
				cv.put("billing_city", account.getField("BillingCity"));
				cv.put("billing_state", account.getField("BillingState"));
				cv.put("billing_country", account.getField("BillingCountry"));
				cv.put("isPersonAcc", isPersonAccount ? 1 : 0);
				// disabled is taken from the settings at insert time; refreshDisabledList
				// recomputes it later.
				cv.put("disabled", longQuery("SELECT COUNT(*) FROM sf_disabled_accounts WHERE account_id = ?", 0, id) > 0 ? 1 : 0);
				db.insert("sf_accounts", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The list's own rows: a new account ("new_account") and no account ("empty_account"). */
	public void addExtraClientSfAccounts() {
		// Removing the old extra rows first keeps exactly one of each.
		db().delete("sf_accounts", "extra = 1", null);
		for (String[] row : new String[][] { { "new_account", "Create New Account" }, { "empty_account", "No Account" } }) {
			ContentValues cv = new ContentValues();
			cv.put("account_id", row[0]);
			cv.put("name", row[1]);
			cv.put("extra", 1);
			db().insert("sf_accounts", null, cv);
		}
	}

	public void clearSalesforceAccounts() {
		db().delete("sf_accounts", null, null);
	}

	public boolean isSfAccountExists() {
		return longQuery("SELECT COUNT(*) FROM sf_accounts", 0) > 0;
	}

	public boolean onlyExtraAccountExists() {
		return longQuery("SELECT COUNT(*) FROM sf_accounts WHERE extra = 0", 0) == 0 && isSfAccountExists();
	}

	/**
	 * The accounts to choose from (not disabled by the settings), then "no account" and, when a person
	 * or business account may be created, "new account".
	 */
	public Cursor getSfAccounts(boolean showPersonAccount, boolean showBusinessAccount) {
		return getSfAccounts(null, showPersonAccount, showBusinessAccount);
	}

	public Cursor getSfAccounts(String name, boolean showPersonAccount, boolean showBusinessAccount) {
		// With neither account kind allowed, the "new_account" row is dropped.
		String newAccount = showPersonAccount || showBusinessAccount ? "" : " AND account_id <> 'new_account'";
		// A name filter keeps the extra rows and matches the name anywhere.
		String match = name == null ? "" : " AND (extra = 1 OR name LIKE ?)";
		// extra 0 sorts before 1, so real accounts come first, and each group is ordered by name,
		// case ignored.
		return db().rawQuery(ACCOUNT_COLUMNS + " WHERE disabled = 0" + newAccount + match + " ORDER BY extra, name COLLATE NOCASE",
				name == null ? null : new String[] { "%" + name + "%" });
	}

	/** The accounts named exactly so (in any case). */
	public Cursor searchSfAccount(String name) {
		// Both extra rows and disabled accounts are left out.
		return db().rawQuery(ACCOUNT_COLUMNS + " WHERE extra = 0 AND disabled = 0 AND name = ? COLLATE NOCASE", new String[] { name });
	}

	public Cursor searchSfAccount(String name, String city) {
		return db().rawQuery(ACCOUNT_COLUMNS + " WHERE extra = 0 AND disabled = 0 AND name = ? COLLATE NOCASE AND billing_city = ? COLLATE NOCASE",
				new String[] { name, city });
	}

	public Cursor searchSfAccountWithState(String name, String state) {
		return db().rawQuery(ACCOUNT_COLUMNS + " WHERE extra = 0 AND disabled = 0 AND name = ? COLLATE NOCASE AND billing_state = ? COLLATE NOCASE",
				new String[] { name, state });
	}

	/** The account's row in the full account list, -1 when it is not there. */
	public int getSfAccountPosition(String name) {
		// Positions are those of the list with both account kinds allowed, so the new account row
		// is present; column 2 is the name, case ignored, and the first match wins.
		Cursor c = getSfAccounts(true, true);
		try {
			while (c.moveToNext()) {
				if (name.equalsIgnoreCase(c.getString(2)))
					return c.getPosition();
			}
			return -1;
		} finally {
			c.close();
		}
	}

	public void addDisabledAccounts(String accountId) {
		ContentValues cv = new ContentValues();
		cv.put("account_id", accountId);
		// IGNORE keeps a single row per account id.
		db().insertWithOnConflict("sf_disabled_accounts", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** Keeps a page of the package's fenbetec__Accounts__r records: the accounts the user may not use. */
	public void batchStoreSalesforceDisabledAccounts(JsonNode records) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (JsonNode r : records)
				addDisabledAccounts(r.get("fenbetec__ParentAccount__c").getTextValue());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void clearOldSfAccountsSettings() {
		db().delete("sf_disabled_accounts", null, null);
	}

	/** Marks the stored accounts the settings disable. */
	public void refreshDisabledList() {
		// The IN test yields 1 or 0, so every stored account is marked afresh.
		db().execSQL("UPDATE sf_accounts SET disabled = (account_id IN (SELECT account_id FROM sf_disabled_accounts))");
	}

	// --------------------------------------------- exports stored for later

	public void storeSalesforceExportValues(long cardId, HashMap<String, String> values) {
		// Answers are appended; earlier rows of the card stay until deleted.
		for (Map.Entry<String, String> value : values.entrySet()) {
			ContentValues cv = new ContentValues();
			cv.put("card_id", cardId);
			cv.put("key", value.getKey());
			cv.put("value", value.getValue());
			db().insert("sf_export_values", null, cv);
		}
	}

	/** The card's stored export answers, null when none are stored. */
	public HashMap<String, String> getSalesforceExportValues(long cardId) {
		HashMap<String, String> values = new HashMap<String, String>();
		Cursor c = db().rawQuery("SELECT key, value FROM sf_export_values WHERE card_id = ?", strings(cardId));
		try {
			while (c.moveToNext())
				values.put(c.getString(0), c.getString(1));
		} finally {
			c.close();
		}
		// Duplicate keys collapse to the last row read.
		return values.isEmpty() ? null : values;
	}

	/** The number of cards with a stored export. */
	public int countSalesforceExportValues() {
		// Counts cards, not answers.
		return (int) longQuery("SELECT COUNT(DISTINCT card_id) FROM sf_export_values", 0);
	}

	public int countSalesforceExportValues(long cardId) {
		return (int) longQuery("SELECT COUNT(*) FROM sf_export_values WHERE card_id = ?", 0, cardId);
	}

	public void deleteSalesforceExportValues() {
		db().delete("sf_export_values", null, null);
	}

	public void deleteSalesforceExportValues(long cardId) {
		db().delete("sf_export_values", "card_id = ?", strings(cardId));
	}

	/** Drops the card's stored answers equal to response (one Salesforce refused). */
	public void deleteSalesforceExportValues(long cardId, String response) {
		// Only rows whose value equals response exactly.
		db().delete("sf_export_values", "card_id = ? AND value = ?", strings(cardId, response));
	}

	/** The ordinal of the card's export type (0 Lead, 1 Contact), null when not exported. */
	public Long getSalesforceExportType(long cardId) {
		// Any type other than Lead reads as 1.
		return nullableLong("SELECT CASE type WHEN 'Lead' THEN 0 ELSE 1 END FROM salesforce_export WHERE card_id = ?", cardId);
	}

	// --------------------------------------------- card-field mapping and batch export

	public void insertMappingFields(ArrayList<ContentValues> mappings) {
		// Each mapping must hold label and value keys.
		for (ContentValues mapping : mappings)
			db().insert("sf_mapping", null, mapping);
	}

	/** The card fields a Salesforce field can be filled from: rows with label and value. */
	public ArrayList<ContentValues> getMappingFields() {
		ArrayList<ContentValues> mappings = new ArrayList<ContentValues>();
		// Insert order is kept.
		Cursor c = db().rawQuery("SELECT label, value FROM sf_mapping ORDER BY rowid", null);
		try {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("label", c.getString(0));
				cv.put("value", c.getString(1));
				mappings.add(cv);
			}
		} finally {
			c.close();
		}
		return mappings;
	}

	public void clearSalesforceMapping() {
		db().delete("sf_mapping", null, null);
	}

	public void addSfBatchExportDetails(ArrayList<Long> cardIds) {
		// One row per card, result starting at -1.
		for (Long cardId : cardIds) {
			ContentValues cv = new ContentValues();
			cv.put("card_id", cardId);
			db().insert("sf_batch_export", null, cv);
		}
	}

	/** The batch's cards with their result (1 exported, 0 failed) and message, in export order. */
	public Cursor getSfBatchExportCards() {
		return db().rawQuery("SELECT _id, card_id, result, message FROM sf_batch_export ORDER BY _id", null);
	}

	/** Those of the batch's cards with a field containing the text. */
	public Cursor getSfBatchExportCards(String search) {
		// Matches text in a card's items only, not its notes.
		return db().rawQuery("SELECT _id, card_id, result, message FROM sf_batch_export WHERE card_id IN"
				+ " (SELECT card_id FROM items WHERE data LIKE ?) ORDER BY _id", new String[] { "%" + search + "%" });
	}

	public void updateSfBatchExportResult(int result, String message, long cardId) {
		ContentValues cv = new ContentValues();
		cv.put("result", result);
		cv.put("message", message);
		// Every batch row of that card gets the result.
		db().update("sf_batch_export", cv, "card_id = ?", strings(cardId));
	}

	public void clearSfBatchExportCards() {
		// Empties the whole batch list.
		db().delete("sf_batch_export", null, null);
	}

	/** Row counts of the Salesforce tables. */
	public String debugSfViaConfig() {
		StringBuilder sb = new StringBuilder();
		for (String table : new String[] { "sf_fields", "sf_field_values", "sf_field_settings", "sf_campaigns", "sf_users", "sf_accounts",
				"sf_record_types", "sf_export_values", "salesforce_export" })
			sb.append(table).append(": ").append(DatabaseUtils.queryNumEntries(db(), table)).append('\n');
		return sb.toString();
	}
}
