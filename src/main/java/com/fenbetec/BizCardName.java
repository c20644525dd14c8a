package com.fenbetec;

import java.util.List;

/**
 * A card holder's name split into first and last name. "First Last" items take the last word as
 * the last name; "Last First" items take the first word (or the part before a comma).
 */
public class BizCardName {
	public String firstName = "";
	public String lastName = "";
	public String displayName = "";

	/** From the card's name items on both sides; separate first/last name items win. */
	public BizCardName(BizCard card) {
		String first = null, last = null;
		ScanItem nameItem = null;
		List<ScanItem> items = card.getScannedItemsFromBothSides();
		for (ScanItem item : items) {
			ScanItem.Type t = item.getType();
			if (t == ScanItem.Type.OCRElementTypeFirstName && first == null)
				first = item.getData();
			else if (t == ScanItem.Type.OCRElementTypeLastName && last == null)
				last = item.getData();
			else if (nameItem == null && (t == ScanItem.Type.OCRElementTypeFirstNameLastName
					|| t == ScanItem.Type.OCRElementTypeLastNameFirstName))
				nameItem = item;
		}
		if (first != null || last != null) {
			set(first, last);
		} else if (nameItem != null) {
			parse(nameItem.getData(), nameItem.getType() == ScanItem.Type.OCRElementTypeFirstNameLastName);
		}
	}

	public BizCardName(ScanItem item) {
		parse(item.getData(), item.getType() != ScanItem.Type.OCRElementTypeLastNameFirstName);
	}

	public BizCardName(String fullName, boolean firstNameFirst, long cardId) {
		parse(fullName, firstNameFirst);
	}

	private void parse(String fullName, boolean firstNameFirst) {
		String name = fullName == null ? "" : fullName.trim();
		if (name.length() == 0)
			return;
		displayName = name;
		if (!firstNameFirst && name.contains(",")) {
			int comma = name.indexOf(',');
			lastName = name.substring(0, comma).trim();
			firstName = name.substring(comma + 1).trim();
			return;
		}
		String[] words = name.split("\\s+");
		if (words.length == 1) {
			firstName = words[0];
		} else if (firstNameFirst) {
			lastName = words[words.length - 1];
			firstName = name.substring(0, name.lastIndexOf(lastName)).trim();
		} else {
			lastName = words[0];
			firstName = name.substring(lastName.length()).trim();
		}
	}

	private void set(String first, String last) {
		firstName = first == null ? "" : first.trim();
		lastName = last == null ? "" : last.trim();
		displayName = (firstName + " " + lastName).trim();
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
