/*
 * Support for syncing manually transcribed cards from the portal into the local data store.
 * queryCards asks SBCPortalRequests for transcribed cards, passing the time stored under
 * PREF_CARD_TIME. isCardExist matches an incoming card to a local one by full name and work email.
 * DownloadImages stores each card's image, fetched from a URL, under that card's id. The static
 * iteratorInProcess flag is checked by ManualTranscriptionSyncManager before it calls iterateOnce.
 */
package com.fenbetec.manualtranscription;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.GeneralUtils;
import com.fenbetec.ImageUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.StreamUtils;
import com.fenbetec.beans.SBCPortalGetTranscribedCardDetailBean;
import com.fenbetec.beans.SBCPortalGetTranscribedCardsBean;
import com.fenbetec.request.SBCPortalRequests;
import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ManualTranscriptionLogic {
	/**
	 * Static so the sync manager's thread can read it without an instance; while it is true, that
	 * thread skips iterateOnce.
	 */
	static boolean iteratorInProcess;
	private int counter = 0;
	private BizCardDataStore dataStore;
	private static final String PREF_CARD_TIME = "getAllCardsTime";

	public ManualTranscriptionLogic() {
		dataStore = ScanBizCardApplication.getInstance().getDataStore();
	}

	public void fetchCards() {
		queryCards();
	}

	private void queryCards() {
		SBCPortalRequests.getTranscribedCards(getCardsTime(), new Response.Listener<SBCPortalGetTranscribedCardsBean>() {
			@Override
			public void onResponse(SBCPortalGetTranscribedCardsBean transcribedCardsBean) {

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});

	}

	/**
	 * Builds the incoming full name as first name, a space, then last name, and takes the value of
	 * the last email whose type is "work" (ignoring case), or an empty string if there is none.
	 * Each local id is then checked in order, and the first card whose first stored name and first
	 * work email both equal these (ignoring case) is returned. Example: "Ann" and "Lee" give "Ann
	 * Lee", which matches a stored "ann lee".
	 */
	private Updater isCardExist(List<Long> cardIDs, SBCPortalGetTranscribedCardDetailBean.Card cardJSON) {
		Updater updater = new Updater();
		String fullName = cardJSON.contactJson.firstName + " " + cardJSON.contactJson.lastName;
		String email = "";
		for (int i = 0; i < cardJSON.contactJson.emails.size(); i++) {
			if (cardJSON.contactJson.emails.get(i).type.equalsIgnoreCase("work")) {
				email = cardJSON.contactJson.emails.get(i).value;
			}
		}
		for (int i = 0; i < cardIDs.size(); i++) {
			List<String> contactName = dataStore.getCardData_(cardIDs.get(i), ScanItem.Type.OCRElementTypeFirstNameLastName);
			List<String> nameEmail = dataStore.getCardData_(cardIDs.get(i), ScanItem.Type.OCRElementTypeEmailWork);

			// A card with a missing or empty name or work-email lookup cannot be compared and is
			// skipped, not treated as a mismatch.
			if (contactName == null || nameEmail == null) {
				continue;
			}
			if (email == null || contactName.isEmpty() || nameEmail.isEmpty()) {
				continue;
			}
			if (email.equalsIgnoreCase(nameEmail.get(0)) && fullName.equalsIgnoreCase(contactName.get(0))) {
				updater.setExist(true);
				updater.setId(cardIDs.get(i));
				return updater;
			}
		}
		return updater;
	}

	/**
	 * Returns 0 when the preference has never been written. setCardsTime writes with apply, so the
	 * change is visible in memory at once and saved to disk asynchronously.
	 */
	private long getCardsTime() {
		return (ScanBizCardApplication.getInstance().getSharedPreferences().getLong(PREF_CARD_TIME, 0));
	}

	private void setCardsTime(long timeStamp) {
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putLong(PREF_CARD_TIME, timeStamp).apply();
	}

	void iterateOnce() {

	}

	private class DownloadImages extends AsyncTask<Void, Void, String> {
		private ConcurrentHashMap<Long, String> result;

		DownloadImages(ConcurrentHashMap<Long, String> result) {
			this.result = result;
		}

		/**
		 * Runs off the main thread through AsyncTask. For each entry it downloads the URL into a
		 * temp file in the external cache, decodes and scales the image, and stores it under the
		 * card id. An IOException on one entry is printed and the loop moves on, so one bad URL
		 * does not stop the others.
		 */
		@Override
		protected String doInBackground(Void... voids) {
			for (Map.Entry<Long, String> entry : result.entrySet()) {
				try {
					URL url = new URL(entry.getValue());
					URLConnection conn = url.openConnection();
					conn.connect();
					int contentLength = conn.getContentLength();
					File tmpImage =
							File.createTempFile("tmpWebSyncCard", "DL", ScanBizCardApplication.getExternalCacheDirectory());
					tmpImage.deleteOnExit();
					FileOutputStream ostream = new FileOutputStream(tmpImage);

					InputStream istream = url.openStream();

					StreamUtils.pump(istream, ostream);

					GeneralUtils.closeOstream(ostream);

					// getContentLength returns -1 when the server sends no length, which skips
					// this check. A file shorter than the announced length is logged as a failed
					// download and deleted.
					if (contentLength != -1 && tmpImage.length() < contentLength) {
						SBCLog.e("websync: Connection problem, image didnt download");
						tmpImage.delete();
					}

					Bitmap bmp = ImageUtils.decodeAndScaleUri(ScanBizCardApplication.getInstance().getApplicationContext(),
							Uri.fromFile(tmpImage));
					// When decoding yields no bitmap, the stored image for that card is left
					// untouched.
					if (bmp != null) {
						dataStore.setImage(entry.getKey(), bmp);
					}
					tmpImage.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * Result holder for isCardExist; the defaults (id -1, exist false) mean no local card matched.
	 */
	private class Updater {
		private long id = -1;
		private boolean isExist = false;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public boolean isExist() {
			return isExist;
		}

		public void setExist(boolean exist) {
			isExist = exist;
		}
	}
}
