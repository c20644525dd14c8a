package com.fenbetec.sugar;

import java.util.Map;

/**
 * One record of a get_entry_list page: its id and field values, with the page's result count and
 * the offset of the next page (the same on every record of a page).
 */
public class SugarInfo {
	private String mId;
	private Map<String, String> mValues;
	private int mResultCount;
	private String mNextOffset;

	SugarInfo(String id, Map<String, String> values, int resultCount, String nextOffset) {
		mId = id;
		mValues = values;
		mResultCount = resultCount;
		mNextOffset = nextOffset;
	}

	public String getId() {
		return mId;
	}

	/** The value of a field of the record, or null when the page did not bring it. */
	public String getValue(String field) {
		return mValues.get(field);
	}

	public int getResultCount() {
		return mResultCount;
	}

	public String getNextOffset() {
		return mNextOffset;
	}
}
