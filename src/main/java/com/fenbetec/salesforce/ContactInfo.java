package com.fenbetec.salesforce;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A card's data as it goes to Salesforce: the card fields, the values the export steps add
 * (additionalFields, keyed by Salesforce field name), the campaigns to join and the follow-up task.
 * It travels between the export screens as an intent extra.
 */
public class ContactInfo implements Serializable {

	public String firstName;
	public String lastName;
	public String company;
	public String title;
	public String department;
	public String notes;
	public ArrayList<String> phones = new ArrayList<String>();
	public ArrayList<String> homePhones = new ArrayList<String>();
	public ArrayList<String> otherPhones = new ArrayList<String>();
	public ArrayList<String> mobiles = new ArrayList<String>();
	public ArrayList<String> faxes = new ArrayList<String>();
	public ArrayList<String> emails = new ArrayList<String>();
	public ArrayList<String> urls = new ArrayList<String>();
	public ArrayList<Address> addresses = new ArrayList<Address>();
	public HashMap<String, String> additionalFields = new HashMap<String, String>();
	public ArrayList<String> campaignIds = new ArrayList<String>();
	public HashMap<String, String> taskFields = new HashMap<String, String>();
	public boolean isPersonAccount;

	public static class Address implements Serializable {
		public String street;
		public String city;
		public String state;
		public String zipcode;
		public String country;

		/** The parts that are set, joined by ", " (shown as a choice when a card has several). */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (String part : new String[] { street, city, state, zipcode, country }) {
				if (part != null && part.length() > 0) {
					if (sb.length() > 0) sb.append(", ");
					sb.append(part);
				}
			}
			return sb.toString();
		}
	}

	/**
	 * The fields a Salesforce record holds one value of, by name, with the card's (live) lists of
	 * values.
	 */
	public Map<String, List<?>> getRequiredUniqueFields() {
		Map<String, List<?>> fields = new LinkedHashMap<String, List<?>>();
		fields.put("phones", phones);
		fields.put("homePhones", homePhones);
		fields.put("otherPhones", otherPhones);
		fields.put("mobiles", mobiles);
		fields.put("faxes", faxes);
		fields.put("emails", emails);
		fields.put("urls", urls);
		fields.put("addresses", addresses);
		return fields;
	}

	/** Those of getRequiredUniqueFields that hold more than one value. */
	public Map<String, List<?>> getConflictingFields() {
		Map<String, List<?>> conflicts = new LinkedHashMap<String, List<?>>();
		for (Map.Entry<String, List<?>> field : getRequiredUniqueFields().entrySet()) {
			if (field.getValue().size() > 1) conflicts.put(field.getKey(), field.getValue());
		}
		return conflicts;
	}

	public boolean hasConflict() {
		return !getConflictingFields().isEmpty();
	}

	/**
	 * True when a conflicting field has no choice yet among the responses ("conflict:" + its
	 * name, as a stored export keeps them).
	 */
	public boolean checkForConflict(Map<String, String> responses) {
		for (String key : getConflictingFields().keySet()) {
			if (!responses.containsKey("conflict:" + key)) return true;
		}
		return false;
	}
}
