package com.fenbetec;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of cards: a user folder stored in the card store (it has an id), or one of the special
 * folders the folder list shows on top (no id, a special type). A folder with neither is the
 * default folder, the cards filed in no folder.
 */
public class Folder implements IFolder {
	public static final String SPECIAL_TYPE_ALL = "All Cards";
	public static final String SPECIAL_TYPE_DEFAULT = "Default Folder";
	public static final String SPECIAL_TYPE_RECENT = "Recent";
	public static final String SPECIAL_TYPE_TRANSCRIPTIONS = "Transcriptions";
	public static final String SPECIAL_TYPE_CONFERENCE_BADGES = "Badges";
	public static final String SPECIAL_TYPE_EMAIL_CAPTURE = "Email Capture";
	/** The Recent folder lists the cards added in this many days. */
	static final int RECENT_DAYS = 7;

	private Long id;
	private String name;
	private String specialType = "";

	public Folder() {
	}

	public Folder(long id) {
		this.id = id;
		this.name = store().getFolderName(id);
	}

	/** From a row of getFoldersCursor. */
	public Folder(Cursor c) {
		this.id = c.getLong(c.getColumnIndex("_id"));
		this.name = c.getString(c.getColumnIndex("name"));
	}

	private static BizCardDataStore store() {
		return ScanBizCardApplication.getInstance().getDataStore();
	}

	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		if (specialType.length() > 0)
			return specialType;
		return id == null ? SPECIAL_TYPE_DEFAULT : name;
	}

	@Override
	public void setSpecialType(String specialType) {
		this.specialType = specialType == null ? "" : specialType;
	}

	@Override
	public String getSpecialType() {
		return specialType;
	}

	@Override
	public List<BizCard> getItemsList() {
		return getFilteredCards(7);
	}

	/** The folder's cards, newest first, through one of the list filters (7 = none). */
	@Override
	public List<BizCard> getFilteredCards(int filter) {
		List<BizCard> cards = new ArrayList<BizCard>();
		for (Long cardId : cardIds(filter))
			cards.add(BizCard.instance(cardId));
		return cards;
	}

	private List<Long> cardIds(int filter) {
		return store().getFolderCardIds(specialType.length() == 0 ? id : null, specialType, null, filter);
	}

	public int getSize() {
		return cardIds(7).size();
	}

	/** Deletes the folder and every card in it (both sides). */
	public void deleteFolderWithCards() {
		for (BizCard card : getItemsList())
			card.delete();
		if (id != null)
			store().deleteJustTheFolder(id);
	}

	/** Null when the store could not add it. */
	public static Folder createNew(String name) {
		long id = store().createNewFolder(name, true);
		return id < 0 ? null : new Folder(id);
	}

	/** 1, or -1 when there is no such folder. */
	public static int editName(long folderId, String name) {
		if (store().getFolderName(folderId) == null)
			return -1;
		store().updateFolderName(folderId, name);
		store().setFolderDirty(folderId, true);
		return 1;
	}

	public static Cursor getFoldersCursor() {
		return store().getFolders();
	}

	public static List<Folder> getFolders() {
		return getFolders(null);
	}

	/** The user folders, leaving out the one with this name (the open one). */
	public static List<Folder> getFolders(String exceptName) {
		List<Folder> folders = new ArrayList<Folder>();
		Cursor c = getFoldersCursor();
		try {
			while (c.moveToNext()) {
				Folder f = new Folder(c);
				if (exceptName == null || !exceptName.equals(f.name))
					folders.add(f);
			}
		} finally {
			c.close();
		}
		return folders;
	}

	/** Case is ignored. */
	public static boolean isFolderExists(String name) {
		return store().getFolderId(name) != null;
	}

	/** On rename the exact name counts, so a folder may change the case of its own name. */
	public static boolean isFolderExistsEditCase(String name) {
		for (Folder f : getFolders())
			if (f.name != null && f.name.equals(name))
				return true;
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id == null ? 0 : 1);
		dest.writeLong(id == null ? 0 : id);
		dest.writeString(name);
		dest.writeString(specialType);
	}

	public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>() {
		@Override
		public Folder createFromParcel(Parcel in) {
			Folder f = new Folder();
			boolean hasId = in.readInt() != 0;
			long id = in.readLong();
			f.id = hasId ? Long.valueOf(id) : null;
			f.name = in.readString();
			f.specialType = in.readString();
			return f;
		}

		@Override
		public Folder[] newArray(int size) {
			return new Folder[size];
		}
	};
}
