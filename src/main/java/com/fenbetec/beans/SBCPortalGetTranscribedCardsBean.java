package com.fenbetec.beans;

import java.util.List;

/** The account's transcribed cards changed since a time, newest first: GET /transcriptions. */
public class SBCPortalGetTranscribedCardsBean {
	public List<Item> items;
	public int totalCredit;

	public static class Item {
		public long cardId;
		/** When the card was transcribed, epoch milliseconds. */
		public long timestamp;
	}
}
