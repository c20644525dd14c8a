/*
 * Exercises the card store under Robolectric with the ScanBizCardApplication, through BizCard,
 * Folder and SearchFolder and through BizCardDataStore directly. The first test follows a
 * two-sided card through creation, filing, search, a read back from storage, an edit and deletion.
 * The others cover the special folders, an invisible card, and the mapping between local ids and
 * web ids together with the record a local deletion leaves.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.fenbetec.BizCardDataStore.WebIdObjectType;
import com.fenbetec.ScanItem.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ScanBizCardApplication.class)
public class CardStoreTest {

	/**
	 * Taken at construction; JUnit makes a new test instance for each test method, so this is the
	 * store of the application set up for that test.
	 */
	private final BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();

	/**
	 * Copied into an ArrayList because Arrays.asList gives a fixed-size view; the copy can grow or
	 * shrink.
	 */
	private static List<ScanItem> items(ScanItem... items) {
		return new ArrayList<ScanItem>(Arrays.asList(items));
	}

	/**
	 * Ids in the order the folder lists them, so asserts check order as well as membership.
	 */
	private static List<Long> ids(IFolder folder) {
		List<Long> ids = new ArrayList<Long>();
		for (BizCard c : folder.getItemsList())
			ids.add(c.getId());
		return ids;
	}

	@Test
	public void cardIsCreatedFiledFoundEditedAndDeleted() {
		BizCard front = new BizCard(true, false);
		front.setScannedItems(items(new ScanItem("Jane Roe", Type.OCRElementTypeFirstNameLastName),
				new ScanItem("Acme", Type.OCRElementTypeCompany)));
		// The back side points at the front and holds only a phone; searching that phone below
		// returns the front card's id, so search reports a two-sided card by its front.
		BizCard back = new BizCard(false, false);
		back.setOtherSideId(front.getId());
		back.setScannedItems(items(new ScanItem("555-0101", Type.OCRElementTypePhoneWork)));

		// Created as Clients but checked under the lower-case name, so the existence check ignores
		// letter case.
		Folder clients = Folder.createNew("Clients");
		front.moveToFolder(clients);
		assertTrue(Folder.isFolderExists("clients"));
		assertEquals(Collections.singletonList(front.getId()), ids(new Folder(clients.getId())));
		assertEquals(Collections.singletonList(front.getId()), ids(new SearchFolder("555-0101")));
		// Search also matches the front's company given in lower case; each result holds just the
		// front.
		assertEquals(Collections.singletonList(front.getId()), ids(new SearchFolder("acme")));
		// The no-argument Folder lists cards filed nowhere, as specialFoldersAndUnfiledCards
		// shows, so the filed front no longer appears there.
		assertTrue(ids(new Folder()).isEmpty());

		// read back from the store, not from the cached object
		ScanBizCardApplication.getInstance().deleteCachedBizCard();
		BizCard stored = BizCard.instance(front.getId());
		// The last name is split out of the name item, and the front's first phone is the back's
		// phone, so getPhones draws on both sides.
		assertEquals("Roe", stored.getBizCardName().getLastName());
		assertEquals("555-0101", stored.getPhones().get(0).getData());

		// Replacing the items writes through: the new company is readable from the store at once,
		// and two items are then counted dirty.
		stored.setScannedItems(items(new ScanItem("Jane Roe", Type.OCRElementTypeFirstNameLastName),
				new ScanItem("Acme Ltd", Type.OCRElementTypeCompany)));
		assertEquals("Acme Ltd", store.getCardData_(front.getId(), Type.OCRElementTypeCompany).get(0));
		assertEquals(2, store.getNumberOfDirtyItems());

		// Deleting the front leaves no rows at all in getAllItems, so the back side is removed
		// with it; search and Clients are empty afterwards.
		stored.delete();
		assertEquals(0, store.getAllItems().getCount());
		assertTrue(ids(new SearchFolder("Jane")).isEmpty());
		assertEquals(0, new Folder(clients.getId()).getSize());
	}

	@Test
	public void specialFoldersAndUnfiledCards() {
		BizCard card = new BizCard(true, false);
		Folder all = new Folder();
		all.setSpecialType(Folder.SPECIAL_TYPE_ALL);

		// WebSync parks a downloading card in the unfiled folder -2: listed nowhere
		store.moveToFolder(card.getId(), BizCardDataStore.UNFILED_FOLDER_ID, null);
		assertFalse(card.isVisible());
		assertTrue(ids(all).isEmpty());
		// A null folder unfiles the card: it shows again in the ALL folder and in the no-argument
		// Folder.
		store.moveToFolder(card.getId(), null, null);
		assertEquals(Collections.singletonList(card.getId()), ids(all));
		assertEquals(Collections.singletonList(card.getId()), ids(new Folder()));

		Folder transcriptions = new Folder();
		transcriptions.setSpecialType(Folder.SPECIAL_TYPE_TRANSCRIPTIONS);
		// Status 15 is the value that places the card in the transcriptions folder here; no other
		// status is checked.
		card.setManualTranscriptionStatus(15);
		assertEquals(1, transcriptions.getSize());
		assertTrue(store.isCardInTranscriptionStatus());

		Folder capture = new Folder();
		capture.setSpecialType(Folder.SPECIAL_TYPE_EMAIL_CAPTURE);
		// The move into the e-mail capture folder marks the card as ESC and takes it out of the
		// unfiled list.
		store.moveCardToFolder(card.getId(), BizCardDataStore.EMAIL_CAPTURE_FOLDER_ID);
		assertEquals(1, capture.getSize());
		assertTrue(card.isESCCard());
		assertTrue(ids(new Folder()).isEmpty());
	}

	@Test
	public void anInvisibleCardIsListedNowhere() {
		BizCard card = new BizCard(true, false);
		// Hidden without any folder move, and then listed in no folder.
		card.makeInvisible();
		assertFalse(card.isVisible());
		assertTrue(ids(new Folder()).isEmpty());
	}

	@Test
	public void webIdsMapBothWaysAndRememberLocalDeletions() {
		// Both objects come straight from the store, with no BizCard or Folder wrapper.
		long cardId = store.createNewBizcard();
		long folderId = store.createNewFolder("Web", false);
		store.insertLocalId(WebIdObjectType.CARD, 500, cardId);
		store.insertLocalId(WebIdObjectType.FOLDER, 70, folderId);
		assertEquals(500, store.getWebId(WebIdObjectType.CARD, cardId));
		assertEquals(cardId, store.getLocalId(WebIdObjectType.CARD, 500));
		// Lookups by web id are per object type, so web id 500 as a folder finds nothing and
		// returns -1.
		assertEquals(-1, store.getLocalId(WebIdObjectType.FOLDER, 500));

		// Web folder 71 has no local id; only 70 maps, so the card lands in that one folder and
		// reports only 70.
		store.moveCardToFoldersWithWebIds(cardId, Arrays.asList(70L, 71L));
		assertEquals(Long.valueOf(folderId), store.getFolderId(cardId));
		assertEquals(Collections.singletonList(70L), store.getFolderWebIds(cardId));

		// Deletion leaves a row in getDeletedItems holding the object type and the card's web id.
		store.deleteCard(cardId);
		assertTrue(store.IsLocalIdDeleted(WebIdObjectType.CARD, cardId));
		Cursor deleted = store.getDeletedItems();
		assertTrue(deleted.moveToFirst());
		// objectType stores the enum ordinal, turned back through values().
		assertEquals(WebIdObjectType.CARD, WebIdObjectType.values()[deleted.getInt(deleted.getColumnIndex("objectType"))]);
		assertEquals(500, deleted.getLong(deleted.getColumnIndex("webid")));
		deleted.close();
		// Dropping the mapping makes web id 500 unresolvable; the deleted card has no other side
		// id either.
		store.removeLocalId(WebIdObjectType.CARD, cardId);
		assertEquals(-1, store.getLocalId(WebIdObjectType.CARD, 500));
		assertNull(store.getOtherSideId(cardId));
	}
}
