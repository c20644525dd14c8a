/*
 * Pulls card changes from the web server into the local data store and pushes local deletions and
 * edits back, one pass per call to iterateOnce. A pass runs four phases in a fixed order: finish
 * cards whose sync bits are still set, query the server for cards changed since a checkpoint kept
 * in shared preferences, delete on the server what was deleted locally, and upload dirty cards.
 * Per-card sync flags are kept in the data store by web id and are read and written under the
 * syncStatusBits lock. Bit 1 means items are pending and bit 2 means the image is pending. The
 * download queue and the other-side map are instance state carried between phases, while the pause
 * flag is static and shared by every instance.
 */
package com.fenbetec.websync;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenbetec.BizCard;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.Folder;
import com.fenbetec.GeneralUtils;
import com.fenbetec.ImageUtils;
import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.StreamUtils;
import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class WebSyncLogic {
	/**
	 * This key and PREF_LAST_WEBID together form the card checkpoint (server time plus last web
	 * id) passed to getAllCards; setCardsTimeAndWebId writes both.
	 */
	private static final String PREF_CARD_TIME = "getAllCardsTime";
	private static final String PREF_LAST_WEBID = "lastWebId";
	/**
	 * Folder checkpoint, read by getLastQueryAllFoldersDate and advanced per folder in
	 * queryFolders.
	 */
	private static final String FOLDER_TIME = "folderTimeStamp";
	/**
	 * Static, so it is shared by all instances; it is true from the start of iterateOnce until its
	 * final status update.
	 */
	static boolean iteratorInProcess = false;
	/**
	 * While true, the download, upload and folder loops sleep in 3-second steps after finishing
	 * their current card or folder; because it is static, pause() on any instance stops all of
	 * them.
	 */
	private static boolean mPaused = false;
	/**
	 * Guards each read-modify-write of a card's sync flags so that clearing one bit keeps the
	 * other; for example, with flags 3, clearing the items bit gives 2, not 0.
	 */
	private final Object syncStatusBits = new Object();
	/**
	 * Server card id of a back or front side that has no local card yet, mapped to the local id of
	 * the card that named it; the entry is consumed when that server card is later created in
	 * emptyCardsToDownload, even in a later pass.
	 */
	private Map<Long, Long> otherSideIdMap = new HashMap<Long, Long>();
	/**
	 * Filled by queryOneCard and drained by emptyCardsToDownload; while it holds anything, skipped
	 * cards may not advance the checkpoint.
	 */
	private Queue<WebSyncRPC.CardInfo> cardsToDownload = new LinkedList<WebSyncRPC.CardInfo>();
	private WebsyncStatusManager statusUpdate;

	private BizCardDataStore dataStore;
	public WebSyncRPCWrap webSyncRpcWrap;
	/**
	 * Data store and status manager come from application singletons; any failure constructing the
	 * RPC wrapper propagates to the caller.
	 */
	WebSyncLogic() throws Exception {
		super();
		dataStore = ScanBizCardApplication.getInstance().getDataStore();
		webSyncRpcWrap = new WebSyncRPCWrap();
		statusUpdate = WebSyncManager.getInstance().getStatusMgr();

	}
	/**
	 * Logs in right after setup; a failed login throws, so no instance is returned.
	 */
	WebSyncLogic(String username,String password) throws Exception {
		this();
		webSyncRpcWrap.loginUser(username, password);

	}

	/**
	 * Each phase has its own try, so a failure in one still lets the later phases run. The result
	 * is true only if a half-synced card was found or the server query queued a card; deletions
	 * and uploads never change it. The last status update with an empty string clears the status
	 * text.
	 */
	boolean iterateOnce() {
		boolean changes = false;
		iteratorInProcess = true;
		try {
			if (downloadHalfCards())
				changes = true;
		} catch (Exception e) {
			SBCLog.e("Exception in downloadHalfCards", e);
		}

		try {
			if (queryForChanges())
				changes = true;
		} catch (Exception e) {
			SBCLog.e("Exception in updating", e);
		}


		try {
			deleteLocalsOnServer();
		} catch (Exception e) {
			SBCLog.e(
					"Exception in delete locals on server", e);
		}

		try {
			uploadNewCards();
		} catch (Exception e) {
			SBCLog.e("Exception in uploade new cards", e);
		}
		statusUpdate.fireStatusUpdate("");
		iteratorInProcess = false;
		return changes;

	}
	/**
	 * Works through cards whose sync flags are still set from an earlier pass, such as an image
	 * that failed to download. The result is true as soon as the cursor has a row, even if every
	 * download then fails. The cursor is closed in finally, on every path.
	 */
	private boolean downloadHalfCards() {
		// download all cards with Bit #0 on
		Cursor c = dataStore.getAllCardsThatNeedSync();

		boolean changes = false;
		try {
			if (c.moveToFirst()) {
				int cardIdCol = c.getColumnIndex("_id");
				do {
					changes = true;
					long cardId = c.getLong(cardIdCol);
					try {
						// Errors are caught per card, so one bad card does not stop the rest of
						// the cursor.
						downloadOneHalfCard(cardId);
					} catch (InvalidCardIdException e) {
						SBCLog
								.e(
										"Invalid card id while, download one half card. probably a deleted card.",
										e);
					} catch (Exception e) {
						SBCLog.e(
								"Exception download one half card", e);
					}
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return changes;
	}

	/**
	 * Fetches the card's current server data and reruns the normal download with a null image
	 * date; which of items or image is fetched depends on the flags left set for this web id.
	 */
	private void downloadOneHalfCard(long cardId) {
		long webId = dataStore.getWebId(BizCardDataStore.WebIdObjectType.CARD, cardId);

		WebSyncRPC.CardItemsInfo res = webSyncRpcWrap.getCard(webId, true);
		Long folderId = getFolderId(res.folderName);

		// download the card
		BizCard card = BizCard.instance(cardId);
		downLoadOneCard(card, folderId, webId, res.imageUrl, res.lastMod,
				null);

	}
	/**
	 * A "no changes" answer from the server becomes false; any other exception propagates to
	 * iterateOnce.
	 */
	private boolean queryForChanges() {
		boolean queryCardsOK = true;
		try {
			queryCardsOK = queryCards();
		} catch (NoChangesInServerException e) {
			queryCardsOK = false;
			SBCLog.i("No changes in getAllCards");
		}

		return queryCardsOK;

	}
	/**
	 * Sends the stored checkpoint to the server and classifies each returned card, then downloads
	 * the queued ones. Transcription counts for statuses 3 and 4 are summed before and after; if
	 * the sum grows, the transcription manager is told there are new transcriptions.
	 */
	private boolean queryCards() {
		statusUpdate.fireStatusUpdate("Querying server for changes");
		long beforeCount = dataStore.getNumberOfTranscriptionCards(3)
				+ dataStore.getNumberOfTranscriptionCards(4);
		List<WebSyncRPC.CardInfo> cards = webSyncRpcWrap.getAllCards(new Date(
				getCardsTime()), getLastWebId());

		boolean changes = false;
		// The queue is emptied first, so cards left over from a pass that ended in an exception
		// are only downloaded again if the server returns them again.
		cardsToDownload.clear();
		// An exception here stops classifying the remaining cards, but cards already queued are
		// still downloaded below.
		try {
			for (WebSyncRPC.CardInfo card : cards) {
				changes |= queryOneCard(card);
			}
		} catch (Exception ex) {
			SBCLog.e("Error while querying cards!", ex);
		}

		statusUpdate.fireStatusUpdate();
		// Queued cards are downloaded only after the whole list has been classified; any exception
		// from the downloads propagates out of this method.
		emptyCardsToDownload();
		long newCount = dataStore
				.getNumberOfTranscriptionCards(3)
				+ dataStore
						.getNumberOfTranscriptionCards(4);
		if (newCount > beforeCount) {
			ManualTranscriptionManager.getInstance().setNewTranscriptions(true);
		}

		return changes;
	}

	/**
	 * Decides what to do with one server card. It is either deleted locally, marked and queued for
	 * download, or skipped. The skip paths advance the checkpoint at once, but only while no
	 * earlier card is queued. Queued cards advance it
	 * only after their download in emptyCardsToDownload.
	 */
	private boolean queryOneCard(WebSyncRPC.CardInfo cardInfo)
	{
		long cardId = cardInfo.cardId;

		// A negative local id means no local card is mapped to this server id yet.
		long localCardId = dataStore.getLocalId(
				BizCardDataStore.WebIdObjectType.CARD, cardId);
		boolean wasDeleted = dataStore.IsLocalIdDeleted(
				BizCardDataStore.WebIdObjectType.CARD, localCardId);
		// A card deleted locally ignores the server copy, so the server cannot bring it back.
		if (wasDeleted) {
			if (cardsToDownload.isEmpty())
				setCardsTimeAndWebId(cardInfo.serverTimestamp,
						cardInfo.cardId);
			return false;
		}
		Date localCardDate = dataStore.getCardModificationDate(localCardId);
		// A mapped card with no modification date cannot be compared, so it is skipped and logged.
		if (localCardId >= 0 && localCardDate == null) {
			SBCLog
					.wtf("Inconsistent card state - a local card with now modeDate! webid = "
							+ cardId + "localId = " + localCardId);
			if (cardsToDownload.isEmpty())
				setCardsTimeAndWebId(cardInfo.serverTimestamp,
						cardInfo.cardId);
			return false;
		}
		// A card removed on the server is removed locally together with its id mapping, and the
		// method then falls through to the checkpoint step at its end.
		if (!cardInfo.alive) {
			dataStore.deleteCard(localCardId);
			dataStore.removeLocalId(
					BizCardDataStore.WebIdObjectType.CARD, localCardId);
		} else if ((localCardId < 0)
				|| cardInfo.localTimestamp.after(localCardDate)) {
			long syncStatusFlags = 0;
			// An existing card starts from its stored flags, so an image bit left by an earlier
			// failed download is kept.
			if (localCardId >= 0) {
				synchronized (syncStatusBits) {
					syncStatusFlags = dataStore
							.getSyncStatus(cardInfo.cardId);
				}
			}

			// If the item wasn't deleted, we ALWAYS SET THE ITEMS BIT
			// because we must get the items from the server if the item
			// was modified
			syncStatusFlags |= 1;

			if (localCardId == -1)
				// If this is a new item, we will also get the image
				syncStatusFlags |= 2;
			else if (cardInfo.imageTimestamp.getTime() > 0
					&& localCardId >= 0) {
				// If the photo changed on the server, we will get the new photo
				Date localPhotoDate = dataStore
						.getPhotoModificationDate(localCardId);
				if (cardInfo.imageTimestamp.after(localPhotoDate))
					syncStatusFlags |= 2;
			}

			synchronized (syncStatusBits) {
				dataStore.setSyncStatus(cardInfo.cardId,
						syncStatusFlags);
			}

			// Sugar type 0 maps to Contacts and any other value to Leads. Cards with a positive
			// local id get the export recorded against the local card; others get it recorded by
			// web id, to be converted once the card exists.
			if ((cardInfo.sugarType != null)
					&& (cardInfo.sugarId != null)
					&& (cardInfo.sugarId.length() != 0)) {
				String type;
				if (cardInfo.sugarType.equals(0)) {
					type = "Contacts";
				} else {
					type = "Leads";
				}
				if (localCardId > 0) {
					dataStore.insertSugarExport(localCardId,
							cardInfo.sugarId, type);
				} else {
					dataStore.insertSugarWeb(cardId, cardInfo.sugarId,
							type);
				}
			}

			// A Zoho id of 0 counts as no export; the type mapping and the local/web split are the
			// same as for Sugar.
			if ((cardInfo.zohoId != null)
					&& (!cardInfo.zohoId.equals(0L))
					&& (cardInfo.zohoType != null)) {
				String type;
				if (cardInfo.zohoType.equals(0)) {
					type = "Contacts";
				} else {
					type = "Leads";
				}
				if (localCardId > 0) {
					dataStore.insertZohoExport(localCardId,
							cardInfo.zohoId, type);
				} else {
					dataStore.insertZohoWeb(cardId, cardInfo.zohoId,
							type);
				}
			}
			// A queued card does not move the checkpoint here; that happens only after its
			// download.
			cardsToDownload.add(cardInfo);
			return true;
		}
		// The checkpoint moves past an unchanged card only when nothing earlier is waiting. For
		// example, if card A is unchanged and then B is queued, A advances the checkpoint and B
		// waits for its download.
		if (cardsToDownload.isEmpty())
			setCardsTimeAndWebId(cardInfo.serverTimestamp,
					cardInfo.cardId);
		return false;
	}

	/**
	 * Creates any missing local card, copies folders, notes and transcription state from the
	 * server, links the two sides, and downloads items and image. The checkpoint is saved after
	 * each card, so an interrupted pass resumes after the last finished card. An exception other
	 * than an invalid card id leaves that card's checkpoint unsaved and ends the loop.
	 */
	private void emptyCardsToDownload() {
		int total = cardsToDownload.size();
		int current = 0;

		while (!cardsToDownload.isEmpty()) {
			current++;
			statusUpdate.fireStatusUpdate(String.format(
					"Downloading %d of %d cards", current, total));
			WebSyncRPC.CardInfo cardInfo = cardsToDownload.poll();

			long localCardId = dataStore.getLocalId(
					BizCardDataStore.WebIdObjectType.CARD,
					cardInfo.cardId);
			// A new card is created without the dirty flag, cleared of images and mapped to its
			// web id. Both flags are set (3 means items plus image), and the card is parked in
			// folder -2, the same placeholder getFolderId uses.
			if (localCardId < 0) {
				localCardId = dataStore.createNewBizcard(
						cardInfo.creationTimestamp, cardInfo.isFirstSide,
						false); // note: do not mark as dirty

				// make sure we have no images
				dataStore.deleteCardImages(localCardId);
				dataStore.insertLocalId(
						BizCardDataStore.WebIdObjectType.CARD,
						cardInfo.cardId, localCardId);
				synchronized (syncStatusBits) {
					// Set both bits
					dataStore.setSyncStatus(cardInfo.cardId, 3);
				}

				dataStore
						.moveToFolder(localCardId, Long.valueOf(-2L), null);
				dataStore.setCardDirty(localCardId, false);
			}

			// set the card's folders, notes and manual transcription status
			dataStore.deleteCardToFolderLinks(localCardId);
			dataStore.moveCardToFoldersWithWebIds(localCardId,
					cardInfo.allFolderIds);
			dataStore.setNotes(localCardId, cardInfo.notes, false);
			dataStore.setManualTranscriptionStatus(localCardId,
					cardInfo.manualStatus, false, false);
			dataStore.setManualNote(localCardId,
					cardInfo.manualNote, false);

			// Retrieve the card's other side Id from the server and set
			// it if the other card is already in our local db. If not,
			// save the pending other side id in the otherSideIdMap.
			// When we create a card that is in otherSideIdMap (because
			// it was already queried while we were handling its reverse
			// side), we'll see the otherSideId in the map and connect
			// the two sides there.
			BizCard card = BizCard.instance(localCardId);
			long otherSideWebId = cardInfo.otherSideId.intValue();
			// An other-side id of zero or less means the card has no other side.
			if (otherSideWebId > 0) {
				long otherSideLocalId = dataStore.getLocalId(
						BizCardDataStore.WebIdObjectType.CARD,
						otherSideWebId);
				if (otherSideLocalId >= 0)
					card.setOtherSideId(otherSideLocalId);
				else
					otherSideIdMap.put(otherSideWebId, card.getId());
			}
			Long cardIdW = Long.valueOf(cardInfo.cardId);
			// Another card queued earlier named this one as its other side, so the link is made
			// now and the entry is removed.
			if (otherSideIdMap.containsKey(cardIdW)) {
				card.setOtherSideId(otherSideIdMap.get(cardIdW));
				otherSideIdMap.remove(cardIdW);
			}

			long cardId = cardInfo.cardId;
			String imageUrl = cardInfo.cardUrl;
			Long localfolderId = getFolderId(cardInfo.folderName);
			// A back side follows its front side's folder when that link is known, overriding the
			// server folder name.
			if (!card.isFirstSide()) {
				Long firstId = card.getOtherSideId();
				if (firstId != null)
					localfolderId = dataStore.getFolderId(firstId.longValue());
			}
			try {
				downLoadOneCard(card, localfolderId, cardId, imageUrl,
						cardInfo.localTimestamp, cardInfo.imageTimestamp);
			} catch (InvalidCardIdException e) {
				SBCLog.i(String.format("websync: Download card %d, webId=%d: INVALID CARD ID Exception", localCardId, cardId));
			}
			// Saved after each card, even when its download hit an invalid card id.
			setCardsTimeAndWebId(cardInfo.serverTimestamp,
					cardInfo.cardId);
			// This loop waits between cards; the message depends on the application's logout
			// status flag.
			while (mPaused) {
				try {
					Thread.sleep(3000);
					statusUpdate
							.fireStatusUpdate(ScanBizCardApplication.webSyncLogoutStatus ? "Logged in"
									: "WebSync is Paused");
				} catch (InterruptedException e) {
					SBCLog.wtf("Thread sleep error", e);
					e.printStackTrace();
				}

			}
		}
		statusUpdate.fireStatusUpdate();

		// Card import from web is done, add the exports that were
		// marked pending and clean-up the web exports.
		dataStore.convertSugarWebToLocal();
		dataStore.clearSugarWeb();
		dataStore.convertZohoWebToLocal();
		dataStore.clearZohoWeb();
	}

	/**
	 * Returns null for a null or empty name. A name with no local folder gets the -2 placeholder,
	 * so the card is parked there instead of being dropped.
	 */
	private Long getFolderId(String folderName) {
		if (folderName == null) {
			return null;
		}
		if (folderName.length() == 0) {
			return null;
		}
		Long localFolderId = dataStore.getFolderId(folderName);
		if (localFolderId == null) {
			localFolderId = Long.valueOf(-2L); // note: enter to the unfiled
												// folder until we're done
		}
		return localFolderId;
	}

	/**
	 * If no image is pending and a local image exists, the card goes straight to its target
	 * folder. Otherwise it is parked in -2 and the image is fetched, and a successful fetch moves
	 * it to the target folder. Items are fetched only when bit 1 is set. The dirty flag is cleared
	 * last because saving the image or items may set it.
	 */
	private void downLoadOneCard(BizCard card, Long localfolderId, long webId,
			String imageUrl, Date cardDate, Date imageDate) {
		long localCardId = card.getId();

		boolean pendingImage = false;
		synchronized (syncStatusBits) {
			pendingImage = (dataStore.getSyncStatus(webId) & 2) != 0;
		}

		if (!pendingImage && dataStore.isCardImageExists(localCardId)) {
			dataStore.moveToFolder(localCardId, localfolderId, null);
		} else {
			dataStore.moveToFolder(localCardId, Long.valueOf(-2L), null);
			SBCLog.i(String.format("websync: Adding card %d, webId=%d image to download: %s", localCardId, webId, imageUrl));
			addImageToDownload(localCardId, webId, localfolderId, imageUrl,
					imageDate);
		}

		boolean pendingItems = false;
		synchronized (syncStatusBits) {
			pendingItems = (dataStore.getSyncStatus(webId) & 1) != 0;
		}
		if (pendingItems) {

			// Get the card's items
			WebSyncRPC.CardItemsInfo res = webSyncRpcWrap.getAllItems(webId);
			// Only bit 1 is masked off, so a still-pending image bit survives.
			synchronized (syncStatusBits) {
				// Clear the bit that was set
				dataStore.setSyncStatus(webId, dataStore
						.getSyncStatus(webId)
						& ~1);
			}
			// Save the items we got from the server
			card.setScannedItems(res.items, false);
		}

		// A null date leaves the stored modification date unchanged.
		if (cardDate != null) {
			dataStore.setCardModificationDate(card.getId(), cardDate);
		}

		// Since we just downloaded from the server, and before we downloaded
		// it is clear that we do not have to download the card again,
		// we clear the dirty flag in case it was set by the adding the card's
		// image.
		dataStore.setCardDirty(localCardId, false);
	}

	/**
	 * Calls run() directly, so the download happens on the caller's thread and finishes before
	 * downLoadOneCard goes on to the items. Success clears bit 2. Any Exception, or
	 * OutOfMemoryError, sets bit 2 so that downloadHalfCards retries the image next pass.
	 */
	private void addImageToDownload(final long bizcardId, final long webId,
			final Long localfolderId, final String imageUrl,
			final Date photoDate) {
		(new Runnable() {
			public void run() {
				File tmpFile = null;
				try {
					SBCLog.i("websync: Downloading card image " + imageUrl);
					URL url = new URL(imageUrl);
					URLConnection urlConnection = url.openConnection();
					urlConnection.connect();

					// A length of -1 means the server sent no length, and the size check below is
					// skipped.
					int contentLen = urlConnection.getContentLength();
					FileOutputStream tmpFileStream = null;
					tmpFile = File.createTempFile("tmpWebSyncCard", "DL",
							ScanBizCardApplication.getExternalCacheDirectory());
					tmpFile.deleteOnExit();
					tmpFileStream = new FileOutputStream(tmpFile);

					// Copy the downloaded image into the temp file.
					StreamUtils.pump(url.openStream(), tmpFileStream);
					GeneralUtils.closeOstream(tmpFileStream);

					// A short file counts as a failed download; for example, a declared 50000
					// bytes with 30000 received sets the image bit again.
					if (contentLen != -1 && tmpFile.length() < contentLen)
					{
						SBCLog.e("websync: Connection problem, image didnt download");
						tmpFile.delete();
						throw new Exception("debugging image");
					}

					Bitmap bitmap = ImageUtils.decodeAndScaleUri(ScanBizCardApplication
							.getInstance().getApplicationContext(), Uri
							.fromFile(tmpFile));
					// If decoding gives null, the bits are left unchanged and the card stays in
					// the placeholder folder.
					if (bitmap != null) {
						BizCard card = BizCard.instance(bizcardId);
						card.setCardImage(bitmap, false, photoDate);
						synchronized (syncStatusBits) {
							// Clear the bit that was set
							dataStore.setSyncStatus(webId, dataStore.getSyncStatus(webId) & ~2);
						}
						dataStore.moveToFolder(bizcardId, localfolderId, null);
					}
					tmpFile.delete();
				} catch (OutOfMemoryError o) {
					SBCLog
							.e(
									"Websync, Out of mem error when downloading image",
									o);
					synchronized (syncStatusBits) {
						dataStore.setSyncStatus(webId,
								dataStore.getSyncStatus(webId) | 2);
					}
				} catch (Exception e) {
					SBCLog
							.e(
									"Websync, error when downloading image", e);
					synchronized (syncStatusBits) {
						dataStore.setSyncStatus(webId,
								dataStore.getSyncStatus(webId) | 2);
					}
				} finally {
					// The temp file is removed on every path, including failures.
					if (tmpFile != null)
						tmpFile.delete();
				}
			}
		}).run();
	}

	@SuppressWarnings("unused")
	private boolean queryFolders() {
		boolean result = false;
		Date lastQueryAllFolderDate = getLastQueryAllFoldersDate();
		List<WebSyncRPC.FolderInfo> folders = webSyncRpcWrap.getAllFolders(lastQueryAllFolderDate);
		for (WebSyncRPC.FolderInfo folderInfo : folders) {
			long folderId = folderInfo.folderId;
			long localId = dataStore.getLocalId(
					BizCardDataStore.WebIdObjectType.FOLDER, folderId);
			if (!folderInfo.alive) {
				if (localId >= 0) {
					Folder folder = new Folder();
					Folder oldFolder = new Folder(localId);
					for (BizCard bc : oldFolder.getItemsList())
						bc.moveToFolder(folder);
					dataStore.deleteJustTheFolder(localId);
					dataStore
							.removeLocalId(
									BizCardDataStore.WebIdObjectType.FOLDER,
									localId);
				}
			} else if (localId == -1) {
				long newFolderId = dataStore.createNewFolder(folderInfo.name, false);
				dataStore.insertLocalId(
						BizCardDataStore.WebIdObjectType.FOLDER, folderId,
						newFolderId);
			} else {
				Date localFolderDate = dataStore.getFolderModificationDate(localId);
				if (folderInfo.localTimestamp.after(localFolderDate)) {
					// This folder was modified on the server, update it
					dataStore.updateFolderName(localId, folderInfo.name);
					dataStore.setFolderModificationDate(localId, folderInfo.localTimestamp);
				}
			}
			setLastFolderTimeStamp(folderInfo.serverTimestamp);
			result = true;
		}
		return result;
	}

	/**
	 * The objectType column holds the ordinal of WebIdObjectType. An invalid-id answer means the
	 * server no longer has the object, so the mapping is removed anyway. Any other exception
	 * leaves the mapping in place and ends the loop, so it is retried next pass.
	 */
	private void deleteLocalsOnServer() {

		Cursor c = dataStore.getDeletedItems();
		try {
			if (c.moveToFirst()) {
				int localIdCol = c
						.getColumnIndex("localid");
				int objectTypeCol = c
						.getColumnIndex("objectType");
				int webIdCol = c.getColumnIndex("webid");
				do {
					BizCardDataStore.WebIdObjectType objectType = BizCardDataStore.WebIdObjectType
							.values()[c.getInt(objectTypeCol)];
					long webId = c.getLong(webIdCol);
					long localId = c.getLong(localIdCol);

					if (objectType == BizCardDataStore.WebIdObjectType.FOLDER) {
						try {
							webSyncRpcWrap.deleteFolder(webId);
						} catch (InvalidFolderIdException e) {
							SBCLog
									.i("Invalid folder id exception id = "
											+ webId
											+ " localid = "
											+ localId);
						}
						dataStore.removeLocalId(objectType, localId);
					} else if (objectType == BizCardDataStore.WebIdObjectType.CARD) {
						try {
							webSyncRpcWrap.deleteCard(webId);
						} catch (InvalidCardIdException e) {
							SBCLog.i("Invalid card id exception id = "
									+ webId + " localid = " + localId);
						}
						dataStore
								.removeLocalId(
										BizCardDataStore.WebIdObjectType.CARD,
										localId);
					}

				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
	}

	private void uploadNewCards() {
		// Update existing bizcards
		updateCards();
	}

	/**
	 * Only rows that are dirty and have a nonzero manual_status are uploaded; other dirty rows are
	 * passed over. Upload errors are caught per card, and the status text is cleared in finally.
	 */
	private void updateCards() {

		Cursor c = dataStore.getAllItems();
		long updateCount = dataStore.getNumberOfDirtyItems();
		long currentUpdate = 0;
		WebsyncStatusManager status = WebSyncManager.getInstance().getStatusMgr();
		BizCard card;
		try {
			if (c.moveToFirst()) {
				int cardIdCol = c.getColumnIndex("_id");
				int isDirtyCol = c.getColumnIndex("dirty");
				int manualCol = c.getColumnIndex("manual_status");
				do {
					if (c.getInt(isDirtyCol) != 0 && c.getLong(manualCol) != 0) {
						card = BizCard.instance(c.getLong(cardIdCol));
						currentUpdate++;
						try {
							status.fireStatusUpdate(String.format(
									"Uploading %d of %d cards", currentUpdate,
									updateCount));
							updateOrCreateRemoteCard(card);
						} catch (Exception e) {
							SBCLog.e(
									"Error while updating\\creating card", e);
						}
						while (mPaused) {
							try {
								Thread.sleep(3000);
								statusUpdate
										.fireStatusUpdate("WebSync is Paused");
							} catch (InterruptedException e) {
								SBCLog.wtf(
										"Thread sleep error", e);
								e.printStackTrace();
							}

						}
					}
				} while (c.moveToNext());
			}
		} finally {
			c.close();
			status.fireStatusUpdate("");
		}
	}

	/**
	 * Cards in a negative folder id are skipped and stay dirty. The modification date is taken
	 * before upload, so edits made during the upload can be detected at the end.
	 */
	private void updateOrCreateRemoteCard(BizCard card) {
		// Folder info
		Long folderId = dataStore.getFolderId(card.getId());
		String folderName = "";
		long folderWebId = 0;

		if (folderId != null) {
			if (folderId < 0) // folder was deleted
				return; // just don't update the card

			folderName = dataStore.getFolderName(folderId);
		}

		long webId = dataStore.getWebId(BizCardDataStore.WebIdObjectType.CARD, card.getId());

		Date modDate = dataStore.getCardModificationDate(card.getId());

		if (folderId == null)
			folderWebId = 0;
		else
			folderWebId = dataStore.getWebId(
					BizCardDataStore.WebIdObjectType.FOLDER, folderId.longValue());

		// get the ExportId & Type from the data store
		String sugarId = dataStore.getSugarId(card.getId());
		int sugarKind = -1;
		String sugarType = dataStore.getSugarType(card.getId());
		// An export is sent only when both id and type are known: kind 0 for Contacts, 1
		// otherwise, and -1 with a null id when either is missing.
		if ((sugarId != null) && (sugarType != null)) {
			sugarKind = sugarType.equalsIgnoreCase("Contacts") ? 0 : 1;
		} else {
			sugarId = null;
		}

		// get the ExportId & Type from the data store
		long zohoId = dataStore.getZohoId(card.getId());
		int zohoKind = -1;
		String zohoType = dataStore.getZohoType(card.getId());
		// A missing Zoho export is sent as id -1 with kind -1.
		if ((zohoId >= 0) && (zohoType != null)) {
			zohoKind = zohoType.equalsIgnoreCase("Contacts") ? 0 : 1;
		} else {
			zohoId = -1;
		}

		long otherSideCardWebId = 0;
		if (card.getOtherSideId() != null)
			otherSideCardWebId = dataStore.getWebId(
					BizCardDataStore.WebIdObjectType.CARD, card
							.getOtherSideId().longValue());

		List<Long> folderWebIds = ScanBizCardApplication.getInstance()
				.getDataStore().getFolderWebIds(card.getId());
		// The primary folder is sent on its own, so it is removed from the extra folder list.
		folderWebIds.remove(Long.valueOf(folderWebId));

		// A card with no web id is created only if it has a photo. If the server reports the card
		// already existed, its old items are deleted, and the returned id is then mapped locally.
		if (webId < 0) {
			InputStream image = getCardPhotoAsInputStream(card);
			if (image == null) {
				SBCLog.e("No photo -- not creating card on the web!!");
				return;
			}
			WebSyncRPC.CreateCardData createCardData = webSyncRpcWrap.createCard(card
					.getId(), folderWebId, folderName, dataStore
					.getCardModificationDate(card.getId()), "",
					0,
					card.getCreationDate(), 0,
					card.getNotes(), // Notes
					card.isFirstSide(), otherSideCardWebId, image, dataStore
							.getManualTranscriptionStatus(card.getId()),
					sugarId, sugarKind, zohoId, zohoKind, folderWebIds);
			webId = createCardData.cardId;
			if (!createCardData.cardIsNew) { // Card was already on server, so we
												// need to remove the old items
												// when we upload the new ones
				webSyncRpcWrap.deleteAllItems(webId); // so we don't end up with
														// two sets of items
			}
			dataStore.insertLocalId(BizCardDataStore.WebIdObjectType.CARD,
					webId, card.getId());
		} else {
			// Updates send the photo stream too, which is null when the card has no stored photo.
			InputStream image = getCardPhotoAsInputStream(card);
			webSyncRpcWrap.updateCard(webId, folderWebId, folderName,
				dataStore.getCardModificationDate(card.getId()), "",
				0,
				card.getCreationDate(), 0,
				card.getNotes(), // Notes
				card.isFirstSide(), otherSideCardWebId, image, card
						.getManualTranscriptionStatus(), sugarId, sugarKind,
				zohoId, zohoKind, folderWebIds);
		}
		// Items are always replaced as a whole; the last argument is true only for the final item,
		// so with 3 items only the third call passes true.
		webSyncRpcWrap.deleteAllItems(webId); // make sure we don't end up with more
												// OCR-items then we should by
												// deleting the old ones
		// Add the card's items to the server
		List<ScanItem> items = card.getScannedItems();
		int idx = 0;
		for (ScanItem item : items) {
			idx++;
			ScanItem.Type type = item.getType();
			String data = type != null ? type.name() : "";
	      
	    String rects=ScanItem.serializeRects(item.getRects());
	    webSyncRpcWrap.createItem(webId, item.getData(), item.getRawType(), data,
					rects, item.getRects().size(), item.getConfidence(),
					item.isUserValidated(), item.getPosition(),
					item.getBlock(), item.getLine(), item.getColumn(),
					(idx == items.size()));			}

		// If the card was edited during the upload its date differs, so it stays dirty and is
		// uploaded again next pass.
		Date localModDate = dataStore.getCardModificationDate(card.getId());

		// Only clear the dirty flag if the card was not modified during the upload
		if (localModDate != null && localModDate.equals(modDate))
			dataStore.setCardDirty(card.getId(), false);
	}

	/**
	 * The photo is written as JPEG at quality 90 to a temp file and the bitmap is recycled. The
	 * file is deleted in finally after the stream is opened, and on Android's Linux file system
	 * the open stream can still read the data. Returns null if there is no photo or on any
	 * exception.
	 */
	private InputStream getCardPhotoAsInputStream(BizCard card) {
		InputStream s = null;
		File tmpFile = null;
		try {
			Bitmap photo = dataStore.getImage(card.getId());
			if (photo == null) {
				SBCLog.e("getCardPhotoAsBA - photo is NULL!");
				return null;
			}

			tmpFile = File
					.createTempFile("tmpWebSyncCard", "UL",
							ScanBizCardApplication.getExternalCacheDirectory());
			tmpFile.deleteOnExit();
			FileOutputStream out = new FileOutputStream(tmpFile);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			GeneralUtils.closeOstream(out);

			photo.recycle();
			s = new FileInputStream(tmpFile);
		} catch (Exception e) {
			SBCLog.e(
					"Exception while preparing photo for websync", e);
			s = null;
		} finally {
			if (tmpFile != null)
				tmpFile.delete();
		}
		return s;
	}

	/**
	 * Only dirty folders with an id are sent: created on the server when unmapped, otherwise
	 * updated. The dirty flag is cleared only if the folder's date did not change meanwhile.
	 */
	private void updateFolders() {
		List<Folder> folders = Folder.getFolders();
		for (Folder f : folders) {
			if (f.getId() == null)
				continue;
			if (!dataStore.isFolderDirty(f.getId()))
				continue;

			Date oldModDate = dataStore.getFolderModificationDate(f.getId());

			long webId = dataStore.getWebId(BizCardDataStore.WebIdObjectType.FOLDER, f.getId().longValue());

			if (webId < 0) {
				long newFolderId = webSyncRpcWrap.createFolder(f.getName(),
						f.getId());
				dataStore.insertLocalId(BizCardDataStore.WebIdObjectType.FOLDER,
						newFolderId, f.getId());
			} else {
				webSyncRpcWrap.updateFolder(webId, f.getName(), dataStore
						.getFolderModificationDate(f.getId()));
			}

			// Only clear the dirty bit if no one changed the modDate sinve the
			// beginning of this function
			Date curModDate = dataStore.getFolderModificationDate(f.getId());
			if (curModDate.equals(oldModDate))
				dataStore.setFolderDirty(f.getId(), false);
			while (mPaused) {
				try {
					Thread.sleep(3000);
					statusUpdate.fireStatusUpdate("WebSync is Paused");
				} catch (InterruptedException e) {
					SBCLog.wtf("Thread sleep error", e);
					e.printStackTrace();
				}

			}

		}
	}

	private Date getLastQueryAllFoldersDate() {
		// With no stored value this is time zero, so the first query covers every folder.
		return new Date(ScanBizCardApplication.getInstance()
				.getSharedPreferences().getLong(FOLDER_TIME, 0));
	}

	private long getCardsTime() {
		// Defaults to zero, so the first card query asks for every card.
		return ScanBizCardApplication.getInstance().getSharedPreferences()
				.getLong(PREF_CARD_TIME, 0);
	}

	private void setCardsTime(long lastQueryCardStamp) {
		ScanBizCardApplication.getInstance().getSharedPreferences().edit()
				.putLong(PREF_CARD_TIME, lastQueryCardStamp).commit();
	}

	private void setLastFolderTimeStamp(java.util.Date lastFolderTimeStamp) {
		SharedPreferences.Editor editor = ScanBizCardApplication.getInstance()
				.getSharedPreferences().edit();
		editor.putLong(FOLDER_TIME, lastFolderTimeStamp.getTime());
		editor.commit();
	}
	/**
	 * Sets the static flag, so the loops in every instance stop after their current item.
	 */
	void pause() {
	
		mPaused = true;		
	}
	public void resume() 
	
	{
			mPaused = false;					
	
	}

	private long getLastWebId() {
		// Defaults to zero when no card has been recorded yet.
		return ScanBizCardApplication.getInstance().getSharedPreferences()
				.getLong(PREF_LAST_WEBID, 0);
	}
	
	private void setLastWebId(long lastQueryWebId) {
		ScanBizCardApplication.getInstance().getSharedPreferences().edit()
				.putLong(PREF_LAST_WEBID, lastQueryWebId).commit();
	}
	/**
	 * Writes the time and the web id as two separate commits.
	 */
	private void setCardsTimeAndWebId(Date serverTimeStamp,
			long cardWebId) {
		setCardsTime(serverTimeStamp.getTime());
		setLastWebId(cardWebId);
	}
}
