/*
 * Serializable description of one card for backup: creation and modification times, notes, the
 * link to its other side and a web-sync id, plus nested lists of recognised text items with their
 * bounding rectangles, the ids of the folders holding the card, and export records.
 */
package com.fenbetec.googledrive.backup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardSummaryBean implements Serializable {

	public long id;
	public long createdTimestamp;
	public long modifiedTimestamp;
	public String notes;
	public boolean isFirstSide;
	public long otherSideId;
	public long webSyncId;
	public int transcriptionStatus;
	/**
	 * The lists start empty rather than null, so callers can add to them without a null check.
	 */
	public ArrayList<Items> items = new ArrayList<>();
	public List<Long> folderIds = new ArrayList<>();
	public ArrayList<Exports> exports = new ArrayList<>();

	public static class Items {
		public int block;
		public int line;
		public int column;
		public int type;
		public String customLabel;
		public boolean userSaved;
		public double confidence;
		public String text;
		public int position;
		public ArrayList<Rectangles> rectangles = new ArrayList<>();
	}

	public static class Rectangles {
		public double x;
		public double y;
		public double width;
		public double height;
	}

	public static class Exports {
		public String id;
		public String exportType;
		public String value;
	}
}
