/*
 * Presents a search term as a folder whose name is the term. Each call to getFilteredCards asks
 * the data store afresh for the matching ids and loads each card through BizCard.instance, so no
 * list is kept between calls. The term and the special type are written to a parcel in that order,
 * and CREATOR reads them back in the same order.
 */
package com.fenbetec;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The search results as a folder: the visible cards with the search term in any item on either
 * side or in their notes, case ignored.
 */
public class SearchFolder implements IFolder {
	private final String searchTerm;
	private String specialType = "";

	public SearchFolder(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	@Override
	public String getName() {
		return searchTerm;
	}

	@Override
	public void setSpecialType(String specialType) {
		// Null is stored as the empty string.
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

	@Override
	public List<BizCard> getFilteredCards(int filter) {
		List<BizCard> cards = new ArrayList<BizCard>();
		// Only the search term and filter are passed; the two leading arguments stay null.
		for (Long id : ScanBizCardApplication.getInstance().getDataStore().getFolderCardIds(null, null, searchTerm, filter))
			cards.add(BizCard.instance(id));
		return cards;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(searchTerm);
		dest.writeString(specialType);
	}

	public static final Parcelable.Creator<SearchFolder> CREATOR = new Parcelable.Creator<SearchFolder>() {
		@Override
		public SearchFolder createFromParcel(Parcel in) {
			SearchFolder f = new SearchFolder(in.readString());
			f.specialType = in.readString();
			return f;
		}

		@Override
		public SearchFolder[] newArray(int size) {
			return new SearchFolder[size];
		}
	};
}
