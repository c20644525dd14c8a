package com.fenbetec;

import java.util.ArrayList;
import java.util.Date;

/**
 * One letter section of the card list: its title and the cards under it, in the order added.
 */
public class GroupCards {
	private String groupTitle;
	private ArrayList<BizCard> items = new ArrayList<BizCard>();

	public String getGroupTitle() {
		return groupTitle;
	}

	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}

	public void setItem(BizCard card) {
		items.add(card);
	}

	public ArrayList<BizCard> getItems() {
		return items;
	}

	/** The creation date of the section's first card, or null for an empty section. */
	public Date getCreationDate() {
		return items.isEmpty() ? null : items.get(0).getCreationDate();
	}
}
