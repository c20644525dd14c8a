/*
 * Wraps a WebSyncRPC client so that requests run for the signed-in user and the service's error
 * codes reach callers as this package's exceptions. Each request to webSync is made inside call()
 * as a lambda. Requests that need a user read userId() first, which signs in from the saved
 * preferences while userData is null. userData is shared by every call and is replaced by
 * loginUser and createUser.
 */
package com.fenbetec.websync;

import android.content.SharedPreferences;

import com.elrito.util.CBCryptoUtils;
import com.fenbetec.GeneralUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * The front the app uses to reach the WebSync service: it keeps the signed-in user and turns the
 * service's error codes into the exceptions callers catch (1 IncorrectPasswordException,
 * 2 WebSyncUserExistsException, 3 PasswordTooShortException, 4 InvalidCardIdException,
 * 5 InvalidFolderIdException, 6 NoChangesInServerException, any other WebSyncException).
 */
public class WebSyncRPCWrap {
	/**
	 * Request skeleton, passed to WebSyncRPC as a UTF-8 byte stream by the constructor.
	 */
	private static final String TEMPLATE = "<request><action/><authKey/><queryData/></request>";

	public WebSyncRPC webSync;
	/**
	 * The current user, null until a sign-in or sign-up returns; userId() reads its userId for
	 * each request that is tied to a user.
	 */
	public WebSyncRPC.UserData userData;

	/**
	 * Lets call() run one request and catch its WebSyncRPC.WebSyncException; requests with no
	 * result return null.
	 */
	private interface Call<T> {
		T run() throws WebSyncRPC.WebSyncException;
	}

	/**
	 * Builds the client from the template, the device id and the install date; any failure there
	 * reaches the caller unchanged.
	 */
	public WebSyncRPCWrap() throws Exception {
		InputStream template = new ByteArrayInputStream(TEMPLATE.getBytes(StandardCharsets.UTF_8));
		webSync = new WebSyncRPC(template, GeneralUtils.getDeviceId(), ScanBizCardApplication.getInstance().getInstallDate());
	}

	/**
	 * Runs one request and turns its error code into one of this package's exceptions; call
	 * declares no throws clause, so these must be unchecked. A missing message is replaced by the
	 * code: code 9 without a message becomes a WebSyncException with "WebSync error 9".
	 */
	private static <T> T call(Call<T> call) {
		try {
			return call.run();
		}
		catch (WebSyncRPC.WebSyncException e) {
			String msg = e.getMessage() != null ? e.getMessage() : "WebSync error " + e.errorCode;
			switch (e.errorCode) {
			case 1:
				throw new IncorrectPasswordException(msg);
			case 2:
				throw new WebSyncUserExistsException(msg);
			case 3:
				throw new PasswordTooShortException(msg);
			case 4:
				throw new InvalidCardIdException(msg);
			case 5:
				throw new InvalidFolderIdException(msg);
			case 6:
				throw new NoChangesInServerException(msg);
			default:
				throw new WebSyncException(msg);
			}
		}
	}

	/** The signed-in user's id; signs in with the saved credentials first when nobody is. */
	private int userId() {
		// Signs in with the email and the decrypted password saved in preferences; if that fails,
		// loginUser throws, so the line below runs only after loginUser has returned.
		if (userData == null) {
			SharedPreferences sp = ScanBizCardApplication.getInstance().getSharedPreferences();
			loginUser(sp.getString("websync_email", null), CBCryptoUtils.decrypt(sp.getString("websync_password", null)));
		}
		return userData.userId;
	}

	public void loginUser(final String email, final String password) {
		// userData changes only when the request returns; a thrown error keeps the previous user.
		userData = call(() -> webSync.getUserId(email, password));
	}

	public void createUser(final String email, final String password, final int subscriptionLength, final int creditLength) {
		// Signing up also makes the new user the current one; the app's version and edition are
		// sent with the account.
		userData = call(() -> webSync.createUser(email, password, subscriptionLength, creditLength, VersionUtils.getVersion(),
				VersionUtils.getEdition()));
	}

	public void changePassword(final String email, final String password) {
		// The user id is read before the request, so any needed sign-in is made, and can fail,
		// before updateUser is sent.
		final int userId = userId();
		call(() -> webSync.updateUser(userId, email, password, null));
	}

	public void forgotPassword(final String email) {
		// Needs only the email, so no sign-in comes first.
		call(() -> {
			webSync.forgotPassword(email);
			return null;
		});
	}

	/**
	 * Also asked by email alone, without a signed-in user.
	 */
	public boolean hasCredit(final String email) {
		return call(() -> webSync.hasCredit(email));
	}

	/** Sets the user's transcription credits on the server to this total. */
	public void addCredits(final int credits) {
		final int userId = userId();
		call(() -> {
			webSync.addCredits(userId, credits);
			return null;
		});
	}

	public List<WebSyncRPC.CardInfo> getAllCards(final Date since, final long lastWebId) {
		final int userId = userId();
		return call(() -> webSync.getAllCards(userId, since, false, lastWebId));
	}

	public WebSyncRPC.CardItemsInfo getCard(final long webId, final boolean withImageData) {
		final int userId = userId();
		return call(() -> webSync.getCard(webId, userId, withImageData));
	}

	/**
	 * The card's items without image data, fetched by the same request as getCard.
	 */
	public WebSyncRPC.CardItemsInfo getAllItems(long webId) {
		return getCard(webId, false);
	}

	public List<WebSyncRPC.FolderInfo> getAllFolders(final Date since) {
		final int userId = userId();
		return call(() -> webSync.getAllFolders(userId, since, false));
	}

	public long createFolder(final String name, final long localId) {
		final int userId = userId();
		return call(() -> webSync.createFolder(userId, name, localId));
	}

	public void updateFolder(final long webId, final String name, final Date timestamp) {
		final int userId = userId();
		call(() -> {
			webSync.updateFolder(userId, webId, name, timestamp);
			return null;
		});
	}

	public void deleteFolder(final long webId) {
		final int userId = userId();
		call(() -> {
			webSync.deleteFolder(webId, userId);
			return null;
		});
	}

	public void deleteCard(final long webId) {
		final int userId = userId();
		call(() -> {
			webSync.deleteCard(webId, userId);
			return null;
		});
	}

	/**
	 * Package-private entry for new cards; version and edition are filled in here, and the photo
	 * stream is handed on to WebSyncRPC without being read here.
	 */
	WebSyncRPC.CreateCardData createCard(final long localId, final long webFolderId, final String folderName, final Date timestamp,
			final String info, final int rotation, final Date creationTimestamp, final int linkedinStatus, final String notes,
			final boolean firstSide, final long otherSideId, final InputStream photo, final int manualStatus, final String sugarId,
			final int sugarType, final long zohoId, final int zohoType, final List<Long> otherFolderIds) {
		final int userId = userId();
		return call(() -> webSync.createCard(userId, localId, webFolderId, folderName, timestamp, info, VersionUtils.getVersion(),
				VersionUtils.getEdition(), "", rotation, creationTimestamp, linkedinStatus, notes, firstSide, otherSideId, photo,
				manualStatus, sugarId, sugarType, zohoId, zohoType, otherFolderIds));
	}

	/**
	 * Takes the same fields as createCard, addressed by webId instead of localId, and returns the
	 * int the service answers.
	 */
	public int updateCard(final long webId, final long webFolderId, final String folderName, final Date timestamp, final String info,
			final int rotation, final Date creationTimestamp, final int linkedinStatus, final String notes, final boolean firstSide,
			final long otherSideId, final InputStream photo, final int manualStatus, final String sugarId, final int sugarType,
			final long zohoId, final int zohoType, final List<Long> otherFolderIds) {
		final int userId = userId();
		return call(() -> webSync.updateCard(userId, webId, webFolderId, folderName, timestamp, info, VersionUtils.getVersion(),
				VersionUtils.getEdition(), "", rotation, creationTimestamp, linkedinStatus, notes, firstSide, otherSideId, photo,
				manualStatus, sugarId, sugarType, zohoId, zohoType, otherFolderIds));
	}

	public void deleteAllItems(final long webId) {
		final int userId = userId();
		call(() -> {
			webSync.deleteAllItems(userId, webId);
			return null;
		});
	}

	public int createItem(final long webId, final String value, final int type, final String label, final String rects, final int count,
			final float confidence, final boolean userSaved, final int position, final int block, final int line, final int column,
			final boolean lastItem) {
		final int userId = userId();
		return call(() -> webSync.createItem(userId, webId, value, type, label, rects, count, confidence, userSaved, position, block,
				line, column, lastItem));
	}
}
