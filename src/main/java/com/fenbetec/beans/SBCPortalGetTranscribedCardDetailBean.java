/*
 * Plain data holders whose public field names match the keys of the JSON answer. Nothing is
 * computed here; any field or list can be null when the answer leaves it out.
 */
package com.fenbetec.beans;

import java.util.List;

/** Transcribed cards in full: POST /transcriptions/details. */
public class SBCPortalGetTranscribedCardDetailBean {
	public List<Card> cards;

	public static class Card {
		public long cardId;
		public String state;
		public String folderName;
		/** Epoch milliseconds, or null. */
		public Long uploadDate;
		/** Absolute image URLs, null when the card has no such side. */
		public String s3ImageUrl;
		public String backSideImages3ImageUrl;
		/**
		 * The card's contact fields, each kept in the shape the portal sends.
		 */
		public ContactJson contactJson;
	}

	public static class ContactJson {
		public String firstName;
		public String lastName;
		public String note;
		/**
		 * Single-text entries, with one Value for each title the contact has.
		 */
		public List<Value> titles;
		public List<Value> companyNames;
		public List<Value> departments;
		public List<Value> urls;
		/**
		 * Entries that carry a type label along with their value.
		 */
		public List<TypedValue> emails;
		public List<TypedValue> phones;
		public List<Address> addresses;
		public List<TypedValue> socialMedias;
	}

	public static class Value {
		public String value;
	}

	public static class TypedValue {
		public String type;
		public String value;
	}

	public static class Address {
		public String addressType;
		public String streetOne;
		public String streetTwo;
		public String streetThree;
		public String city;
		public String state;
		public String country;
		public String zipCode;
	}
}
