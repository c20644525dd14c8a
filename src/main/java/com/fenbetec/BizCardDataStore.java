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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
	private static final int DATABASE_VERSION = 1;

	/** The folder WebSync parks downloaded cards in until their image is stored. */
	public static final long UNFILED_FOLDER_ID = -2L;
	public static final long EMAIL_CAPTURE_FOLDER_ID = 997L;

	/** Stored by ordinal in web_ids.objectType: add new kinds at the end only. */
	public enum WebIdObjectType {
		CARD, FOLDER
	}

	/** Cards shown in lists: first sides that are not parked in a negative folder. */
	private static final String VISIBLE = "is_first_side = 1 AND (folder_id IS NULL OR folder_id >= 0)";

	private final DbHelper helper;

	public BizCardDataStore(Context context) {
		helper = new DbHelper(context);
	}

	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, modtimestamp INTEGER,"
					+ " photo_timestamp INTEGER, is_first_side INTEGER DEFAULT 1, id_of_other_side INTEGER, folder_id INTEGER,"
					+ " dirty INTEGER DEFAULT 0, notes TEXT, manual_status INTEGER DEFAULT 0, manual_note TEXT,"
					+ " status INTEGER DEFAULT 1, esid TEXT, cb_id TEXT, contact_uri TEXT, voted INTEGER DEFAULT 0,"
					+ " upload_status INTEGER DEFAULT 0, linkedin_status INTEGER DEFAULT 0, calendar_uri TEXT)");
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id INTEGER, data TEXT, custom_label TEXT,"
					+ " type INTEGER, rects TEXT, user_saved INTEGER, confidence REAL, block INTEGER, line INTEGER,"
					+ " col INTEGER, position INTEGER)");
			db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, modtimestamp INTEGER, dirty INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE card_to_folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id INTEGER, folderId INTEGER)");
			db.execSQL("CREATE TABLE web_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, objectType INTEGER, localid INTEGER,"
					+ " webid INTEGER, deleted INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE sync_status (webid INTEGER PRIMARY KEY, flags INTEGER)");
			db.execSQL("CREATE TABLE cb_temp (card_id INTEGER, esid TEXT)");
			db.execSQL("CREATE TABLE cb_deleted (esid TEXT, cb_id TEXT)");
			db.execSQL("CREATE TABLE sugar_export (card_id INTEGER PRIMARY KEY, sugar_id TEXT, type TEXT)");
			db.execSQL("CREATE TABLE sugar_web (webid INTEGER PRIMARY KEY, sugar_id TEXT, type TEXT)");
			db.execSQL("CREATE TABLE zoho_export (card_id INTEGER PRIMARY KEY, zoho_id INTEGER, type TEXT)");
			db.execSQL("CREATE TABLE zoho_web (webid INTEGER PRIMARY KEY, zoho_id INTEGER, type TEXT)");
			db.execSQL("CREATE TABLE salesforce_export (card_id INTEGER PRIMARY KEY, sf_id TEXT, type TEXT)");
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
		Cursor c = db().rawQuery(sql, strings(args));
		try {
			return c.moveToFirst() && !c.isNull(0) ? Long.valueOf(c.getLong(0)) : null;
		} finally {
			c.close();
		}
	}

	private String stringQuery(String sql, Object... args) {
		Cursor c = db().rawQuery(sql, strings(args));
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private List<Long> idList(String sql, Object... args) {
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
		String[] s = new String[args.length];
		for (int i = 0; i < args.length; i++)
			s[i] = String.valueOf(args[i]);
		return s;
	}

	private void updateCard(long cardId, ContentValues cv) {
		db().update("cards", cv, "_id = ?", strings(cardId));
	}

	private Date cardDate(long cardId, String column) {
		Long ms = nullableLong("SELECT " + column + " FROM cards WHERE _id = ?", cardId);
		return ms == null ? null : new Date(ms);
	}

	// ---------------------------------------------------------------- cards

	public long createNewBizcard() {
		return createNewBizcard(true, false);
	}

	public long createNewBizcard(boolean firstSide, boolean markDirty) {
		return createNewBizcard(new Date(), firstSide, markDirty);
	}

	public long createNewBizcard(Date created, boolean firstSide, boolean markDirty) {
		ContentValues cv = new ContentValues();
		cv.put("timestamp", created.getTime());
		cv.put("modtimestamp", new Date().getTime());
		cv.put("is_first_side", firstSide ? 1 : 0);
		cv.put("dirty", markDirty ? 1 : 0);
		return db().insert("cards", null, cv);
	}

	public void createBizCardFromBackup(long id, long created, boolean firstSide, long modified, long otherSideId,
			int manualStatus, String notes) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("timestamp", created);
		cv.put("modtimestamp", modified);
		cv.put("is_first_side", firstSide ? 1 : 0);
		if (otherSideId > 0)
			cv.put("id_of_other_side", otherSideId);
		cv.put("manual_status", manualStatus);
		cv.put("notes", notes);
		db().insertWithOnConflict("cards", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Empties the card part of the store before a restore. */
	public void clearPreviousUserCards() {
		for (String table : new String[] { "cards", "items", "folders", "card_to_folder", "web_ids", "sync_status" })
			db().delete(table, null, null);
	}

	/** The id the next new card will get. */
	public long getNextCardId() {
		long seq = longQuery("SELECT seq FROM sqlite_sequence WHERE name = 'cards'", 0);
		return Math.max(seq, longQuery("SELECT MAX(_id) FROM cards", 0)) + 1;
	}

	/** Removes the card row with its items, folder links and image; a synced card is queued for deletion on the server. */
	public void deleteCard(long cardId) {
		SQLiteDatabase db = db();
		db.delete("items", "card_id = ?", strings(cardId));
		db.delete("card_to_folder", "card_id = ?", strings(cardId));
		db.delete("cards", "_id = ?", strings(cardId));
		markWebIdDeleted(WebIdObjectType.CARD, cardId);
		deleteCardImages(cardId);
	}

	public void deleteCards(ArrayList<Long> cardIds) {
		for (Long id : cardIds)
			deleteCard(id);
	}

	/** Every card row (both sides, parked ones too). */
	public Cursor getAllItems() {
		return db().rawQuery("SELECT * FROM cards ORDER BY _id", null);
	}

	/** The cards the lists show. */
	public Cursor getAllCards() {
		return db().rawQuery("SELECT * FROM cards WHERE " + VISIBLE + " ORDER BY timestamp DESC", null);
	}

	public int getNumberOfCards() {
		return (int) longQuery("SELECT COUNT(*) FROM cards WHERE " + VISIBLE, 0);
	}

	public long getNumberOfDirtyItems() {
		return longQuery("SELECT COUNT(*) FROM cards WHERE dirty = 1", 0);
	}

	public List<Long> getAllCardsIdExceptHT() {
		return idList("SELECT _id FROM cards WHERE manual_status = 0 ORDER BY _id");
	}

	public Date getCardCreationDate(long cardId) {
		return cardDate(cardId, "timestamp");
	}

	public void updateCardTime(long cardId, Date created) {
		ContentValues cv = new ContentValues();
		cv.put("timestamp", created.getTime());
		updateCard(cardId, cv);
	}

	public Date getCardModificationDate(long cardId) {
		return cardDate(cardId, "modtimestamp");
	}

	/** Milliseconds, 0 for an unknown card. */
	public long getModifiedDate(long cardId) {
		return longQuery("SELECT modtimestamp FROM cards WHERE _id = ?", 0, cardId);
	}

	public void setCardModificationDate(long cardId, Date date) {
		ContentValues cv = new ContentValues();
		cv.put("modtimestamp", date.getTime());
		updateCard(cardId, cv);
	}

	public Date getPhotoModificationDate(long cardId) {
		Date d = cardDate(cardId, "photo_timestamp");
		return d == null ? new Date(0) : d;
	}

	/** Marking dirty also stamps the card as modified now. */
	public void setCardDirty(long cardId, boolean dirty) {
		ContentValues cv = new ContentValues();
		cv.put("dirty", dirty ? 1 : 0);
		if (dirty)
			cv.put("modtimestamp", new Date().getTime());
		updateCard(cardId, cv);
	}

	public boolean isFirstSide(long cardId) {
		return longQuery("SELECT is_first_side FROM cards WHERE _id = ?", 1, cardId) == 1;
	}

	public Long getOtherSideId(long cardId) {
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
		setNotes(cardId, notes, true);
	}

	public void setNotes(long cardId, String notes, boolean markDirty) {
		ContentValues cv = new ContentValues();
		cv.put("notes", notes);
		updateCard(cardId, cv);
		if (markDirty)
			setCardDirty(cardId, true);
	}

	public Uri getContactId(long cardId) {
		String uri = stringQuery("SELECT contact_uri FROM cards WHERE _id = ?", cardId);
		return uri == null ? null : Uri.parse(uri);
	}

	public void addContactId(long cardId, Uri uri) {
		ContentValues cv = new ContentValues();
		cv.put("contact_uri", uri == null ? null : uri.toString());
		updateCard(cardId, cv);
	}

	public void updatecalenderUri(long cardId, String uri) {
		ContentValues cv = new ContentValues();
		cv.put("calendar_uri", uri);
		updateCard(cardId, cv);
	}

	public boolean getCardVoted(long cardId) {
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
		return longQuery("SELECT upload_status FROM cards WHERE _id = ?", 0, cardId) != 0;
	}

	public boolean isESCCard(long cardId) {
		Long folderId = getFolderId(cardId);
		return folderId != null && folderId.longValue() == EMAIL_CAPTURE_FOLDER_ID && !isCardImageExists(cardId);
	}

	// ---------------------------------------------------------------- scan items

	public List<ScanItem> getCardScanItems(long cardId) {
		List<ScanItem> items = new ArrayList<ScanItem>();
		Cursor c = db().rawQuery("SELECT _id, data, custom_label, type, rects, user_saved, confidence, block, line, col, position"
				+ " FROM items WHERE card_id = ? ORDER BY _id", strings(cardId));
		try {
			while (c.moveToNext()) {
				items.add(new ScanItem(c.getString(1), c.getString(2), c.getInt(3), ScanItem.deserializeRects(c.getString(4)),
						c.getInt(5) != 0, c.getFloat(6), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getLong(0)));
			}
		} finally {
			c.close();
		}
		return items;
	}

	public void addCardScanItem(long cardId, ScanItem item) {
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
		for (Long id : itemIds)
			db().delete("items", "_id = ?", strings(id));
	}

	public List<String> getCardData_(long cardId, ScanItem.Type type) {
		List<String> result = new ArrayList<String>();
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
		return new File(ScanBizCardApplication.getSDFilesDirectory(), cardId + ".jpg");
	}

	public File getCardImageFile(long cardId) throws IOException {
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
		if (image == null)
			return;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getImagePath(cardId));
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (FileNotFoundException e) {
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
		cv.put("photo_timestamp", scannedOn.getTime());
		updateCard(cardId, cv);
		setCardDirty(cardId, true);
	}

	public Bitmap getImage(long cardId) {
		File file = getImagePath(cardId);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void deleteCardImages(long cardId) {
		getImagePath(cardId).delete();
	}

	// ---------------------------------------------------------------- folders

	public long createNewFolder(String name, boolean markDirty) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("modtimestamp", new Date().getTime());
		cv.put("dirty", markDirty ? 1 : 0);
		return db().insert("folders", null, cv);
	}

	/** Restores a folder under its old id. */
	public long createNewFolder(int id, String name, boolean markDirty) {
		ContentValues cv = new ContentValues();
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
		return nullableLong("SELECT _id FROM folders WHERE name = ? COLLATE NOCASE", folderName);
	}

	public String getFolderName(long folderId) {
		return stringQuery("SELECT name FROM folders WHERE _id = ?", folderId);
	}

	public void updateFolderName(long folderId, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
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
		return longQuery("SELECT dirty FROM folders WHERE _id = ?", 0, folderId) != 0;
	}

	public void setFolderDirty(long folderId, boolean dirty) {
		ContentValues cv = new ContentValues();
		cv.put("dirty", dirty ? 1 : 0);
		if (dirty)
			cv.put("modtimestamp", new Date().getTime());
		db().update("folders", cv, "_id = ?", strings(folderId));
	}

	/** Removes the folder and its card links, not its cards. */
	public void deleteJustTheFolder(long folderId) {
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
		if (parked != null && parked < 0)
			return parked;
		Long linked = nullableLong("SELECT folderId FROM card_to_folder WHERE card_id = ? ORDER BY _id LIMIT 1", cardId);
		return linked != null ? linked : parked;
	}

	/** Column folderId: every folder the card is filed in. */
	public Cursor getFoldersByCard(long cardId) {
		return db().rawQuery("SELECT folderId FROM card_to_folder WHERE card_id = ? ORDER BY _id", strings(cardId));
	}

	public Cursor getCardsInFolder(long folderId) {
		return db().rawQuery("SELECT * FROM cards WHERE " + VISIBLE
				+ " AND _id IN (SELECT card_id FROM card_to_folder WHERE folderId = ?)", strings(folderId));
	}

	public int getNumberOfCardsInFolder(Long folderId) {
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
		cv.put("folder_id", folderId);
		if (modDate != null)
			cv.put("modtimestamp", modDate.getTime());
		updateCard(cardId, cv);
		if (folderId != null && folderId > 0)
			addFolderLink(cardId, folderId);
	}

	public void moveToFolder(long cardId, Long folderId) {
		moveToFolder(cardId, folderId, new Date());
	}

	/** Files the card in the folder too; a null folder (the default folder) takes it out of every folder. */
	public void moveCardToFolder(long cardId, Long folderId) {
		if (folderId == null)
			deleteCardToFolderLinks(cardId);
		else
			addFolderLink(cardId, folderId);
	}

	public void moveCardToFolders(long cardId, List<Long> folderIds) {
		for (Long folderId : folderIds)
			addFolderLink(cardId, folderId);
		setCardDirty(cardId, true);
	}

	/** Files the card in the local folders of these web folder ids; unknown ones are skipped. */
	public void moveCardToFoldersWithWebIds(long cardId, List<Long> folderWebIds) {
		if (folderWebIds == null)
			return;
		for (Long webId : folderWebIds) {
			long localId = getLocalId(WebIdObjectType.FOLDER, webId);
			if (localId >= 0)
				addFolderLink(cardId, localId);
		}
	}

	public List<Long> getFolderWebIds(long cardId) {
		return idList("SELECT w.webid FROM card_to_folder l JOIN web_ids w ON w.localid = l.folderId AND w.objectType = ?"
				+ " WHERE l.card_id = ? ORDER BY l._id", WebIdObjectType.FOLDER.ordinal(), cardId);
	}

	private void addFolderLink(long cardId, long folderId) {
		if (longQuery("SELECT COUNT(*) FROM card_to_folder WHERE card_id = ? AND folderId = ?", 0, cardId, folderId) > 0)
			return;
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("folderId", folderId);
		db().insert("card_to_folder", null, cv);
	}

	public void deleteCardToFolder(long cardId, long folderId) {
		db().delete("card_to_folder", "card_id = ? AND folderId = ?", strings(cardId, folderId));
		setCardDirty(cardId, true);
	}

	public void deleteCardToFolderLinks(long cardId) {
		db().delete("card_to_folder", "card_id = ?", strings(cardId));
	}

	/** Turns the one-folder-per-card column of older versions into card_to_folder links. */
	public void convertOldLinksToC2F() {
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
		StringBuilder where = new StringBuilder(VISIBLE);
		List<Object> args = new ArrayList<Object>();
		if (search != null) {
			// a match on either side lists the first side
			where.append(" AND (notes LIKE ? OR EXISTS (SELECT 1 FROM items i WHERE (i.card_id = cards._id OR i.card_id = cards.id_of_other_side) AND i.data LIKE ?))");
			args.add("%" + search + "%");
			args.add("%" + search + "%");
		} else if (folderId != null) {
			where.append(" AND _id IN (SELECT card_id FROM card_to_folder WHERE folderId = ?)");
			args.add(folderId);
		} else if (Folder.SPECIAL_TYPE_EMAIL_CAPTURE.equalsIgnoreCase(specialType)) {
			where.append(" AND _id IN (SELECT card_id FROM card_to_folder WHERE folderId = ?)");
			args.add(EMAIL_CAPTURE_FOLDER_ID);
		} else if (Folder.SPECIAL_TYPE_RECENT.equalsIgnoreCase(specialType)) {
			where.append(" AND timestamp >= ?");
			args.add(new Date().getTime() - Folder.RECENT_DAYS * 24L * 3600 * 1000);
		} else if (Folder.SPECIAL_TYPE_TRANSCRIPTIONS.equalsIgnoreCase(specialType)) {
			where.append(" AND manual_status NOT IN (0, 7, 8, 9, 14)");
		} else if (Folder.SPECIAL_TYPE_CONFERENCE_BADGES.equalsIgnoreCase(specialType)) {
			where.append(" AND manual_status IN (9, 14)");
		} else if (!Folder.SPECIAL_TYPE_ALL.equalsIgnoreCase(specialType)) {
			where.append(" AND _id NOT IN (SELECT card_id FROM card_to_folder)");
		}
		switch (filter) {
		case 8: where.append(" AND contact_uri IS NOT NULL"); break;
		case 9: where.append(" AND contact_uri IS NULL"); break;
		case 10: where.append(" AND _id IN (SELECT card_id FROM salesforce_export)"); break;
		case 14: where.append(" AND _id NOT IN (SELECT card_id FROM salesforce_export)"); break;
		case 12: where.append(" AND linkedin_status != 0"); break;
		case 15: where.append(" AND linkedin_status = 0"); break;
		case 13: where.append(" AND calendar_uri IS NOT NULL"); break;
		default: break;
		}
		return idList("SELECT _id FROM cards WHERE " + where + " ORDER BY timestamp DESC, _id DESC", args.toArray());
	}

	// ---------------------------------------------------------------- WebSync id map

	public void insertLocalId(WebIdObjectType type, long webId, long localId) {
		db().delete("web_ids", "objectType = ? AND localid = ?", strings(type.ordinal(), localId));
		ContentValues cv = new ContentValues();
		cv.put("objectType", type.ordinal());
		cv.put("localid", localId);
		cv.put("webid", webId);
		db().insert("web_ids", null, cv);
	}

	/** The web id, or -1 when the object was never synced. */
	public long getWebId(WebIdObjectType type, long localId) {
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
		return longQuery("SELECT deleted FROM web_ids WHERE objectType = ? AND localid = ?", 0, type.ordinal(), localId) != 0;
	}

	public void removeLocalId(WebIdObjectType type, long localId) {
		db().delete("web_ids", "objectType = ? AND localid = ?", strings(type.ordinal(), localId));
	}

	/** Columns localid, objectType (WebIdObjectType ordinal), webid of local deletions still to send. */
	public Cursor getDeletedItems() {
		return db().rawQuery("SELECT localid, objectType, webid FROM web_ids WHERE deleted = 1", null);
	}

	private void markWebIdDeleted(WebIdObjectType type, long localId) {
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);
		db().update("web_ids", cv, "objectType = ? AND localid = ?", strings(type.ordinal(), localId));
	}

	/** Pending download bits of a web card: 1 items, 2 image. */
	public long getSyncStatus(long webId) {
		return longQuery("SELECT flags FROM sync_status WHERE webid = ?", 0, webId);
	}

	public void setSyncStatus(long webId, long flags) {
		ContentValues cv = new ContentValues();
		cv.put("webid", webId);
		cv.put("flags", flags);
		db().insertWithOnConflict("sync_status", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Column _id: local cards whose items still have to be downloaded. */
	public Cursor getAllCardsThatNeedSync() {
		return db().rawQuery("SELECT w.localid AS _id FROM web_ids w JOIN sync_status s ON s.webid = w.webid"
				+ " WHERE w.objectType = ? AND (s.flags & 1) != 0", strings(WebIdObjectType.CARD.ordinal()));
	}

	// ---------------------------------------------------------------- manual transcription

	public int getManualTranscriptionStatus(long cardId) {
		return (int) longQuery("SELECT manual_status FROM cards WHERE _id = ?", 0, cardId);
	}

	public void setManualTranscriptionStatus(long cardId, int status, boolean markDirty, boolean touch) {
		ContentValues cv = new ContentValues();
		cv.put("manual_status", status);
		if (markDirty)
			cv.put("dirty", 1);
		if (touch)
			cv.put("modtimestamp", new Date().getTime());
		updateCard(cardId, cv);
	}

	public void setBadgeStatus(long cardId, int status) {
		setManualTranscriptionStatus(cardId, status, false, false);
	}

	public String getManualNote(long cardId) {
		return stringQuery("SELECT manual_note FROM cards WHERE _id = ?", cardId);
	}

	public void setManualNote(long cardId, String note, boolean markDirty) {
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
		return getNumberOfTranscriptionCards(status) > 0;
	}

	/** Cards sent for, or waiting to be sent for, transcription. */
	public boolean isCardInTranscriptionStatus() {
		return longQuery("SELECT COUNT(*) FROM cards WHERE manual_status IN (1, 2, 9, 15)", 0) > 0;
	}

	public long getNumberOfTranscriptionPendingCards() {
		return longQuery("SELECT COUNT(*) FROM cards WHERE manual_status IN (1, 2, 15)", 0);
	}

	/** Credits used on this device for cards not yet sent. */
	public int getManualTranscriptionsPendingDirty() {
		return (int) longQuery("SELECT COUNT(*) FROM cards WHERE manual_status IN (9, 15)", 0);
	}

	/** Transcribed cards not yet reviewed. */
	public Cursor getTranscribedCards() {
		return db().rawQuery("SELECT * FROM cards WHERE manual_status IN (3, 4)", null);
	}

	public Cursor getBadges() {
		return db().rawQuery("SELECT * FROM cards WHERE manual_status IN (9, 14)", null);
	}

	/** The transcription list's bulk actions: 0 or 1 cancels pending requests, any other hides transcribed and reviewed cards. */
	public void modifyTranscriptionFromScreen(int action) {
		ContentValues cv = new ContentValues();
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
		cv.put("status", status);
		updateCard(cardId, cv);
	}

	public void setCardStatus(String esid, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		db().update("cards", cv, "esid = ?", strings(esid));
	}

	public void setAllCardStatusToUnSync() {
		ContentValues cv = new ContentValues();
		cv.put("status", 1);
		db().update("cards", cv, null, null);
	}

	public ArrayList<Long> getAllCardsThatNeedSyncToCB() {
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
		db().insert("cb_temp", null, cv);
	}

	/** Column 0 the card id, column 1 its external source id. */
	public Cursor getContactsFromTemp() {
		return db().rawQuery("SELECT card_id, esid FROM cb_temp", null);
	}

	public void clearTempTable() {
		db().delete("cb_temp", null, null);
	}

	public void sendContactToDb(long cardId, String esid) {
		ContentValues cv = new ContentValues();
		cv.put("esid", esid);
		updateCard(cardId, cv);
	}

	public void markForDeletionForCBServer(String esid, String cbId) {
		ContentValues cv = new ContentValues();
		cv.put("esid", esid);
		cv.put("cb_id", cbId);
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
		return stringQuery("SELECT cb_id FROM cb_deleted WHERE esid = ?", esid);
	}

	public void removeDeletedSBCContacts() {
		db().delete("cb_deleted", null, null);
	}

	// ---------------------------------------------------------------- CRM export ids

	public void insertSugarExport(long cardId, String sugarId, String type) {
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("sugar_id", sugarId);
		cv.put("type", type);
		db().insertWithOnConflict("sugar_export", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getSugarId(long cardId) {
		return stringQuery("SELECT sugar_id FROM sugar_export WHERE card_id = ?", cardId);
	}

	public String getSugarType(long cardId) {
		return stringQuery("SELECT type FROM sugar_export WHERE card_id = ?", cardId);
	}

	public boolean isSugarExported(long cardId) {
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
		db().insertWithOnConflict("salesforce_export", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getSalesforceLeadId(long cardId) {
		return stringQuery("SELECT sf_id FROM salesforce_export WHERE card_id = ?", cardId);
	}

	public void deleteSalesforceLead(long cardId) {
		db().delete("salesforce_export", "card_id = ?", strings(cardId));
	}

	// ---------------------------------------------------------------- smart OCR domain votes

	public class DomainToCompany {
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
			if (id < 0) {
				Cursor c = db().rawQuery("SELECT _id, votes, send_count FROM domain_to_address WHERE domain IS ? AND address IS ?"
						+ " AND city IS ? AND state IS ? AND zip IS ? AND country IS ?", new String[] { domain, address, city, state, zip, country });
				try {
					if (c.moveToFirst()) {
						id = c.getLong(0);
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
		ArrayList<DomainToCompany> rows = domainToCompanies("domain = ? AND company = ?", domain, company);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Most votes first. */
	public ArrayList<DomainToCompany> getDomainToCompanies(String domain) {
		return domainToCompanies("domain = ?", domain);
	}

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

	/** The database file, for sending it to support. */
	public InputStream getDBfile() throws FileNotFoundException {
		return new FileInputStream(helper.getReadableDatabase().getPath());
	}

	/** Row counts of the main tables. */
	public String debugViaConfig() {
		StringBuilder sb = new StringBuilder();
		for (String table : new String[] { "cards", "items", "folders", "card_to_folder", "web_ids" })
			sb.append(table).append(": ").append(DatabaseUtils.queryNumEntries(db(), table)).append('\n');
		return sb.toString();
	}
}
