/*
 * Wraps the portal's HTTP calls. Most calls build a JSON body and queue a PortalRequest on the
 * shared Volley queue. Its answer is parsed off the main thread and handed to the given listener
 * or, on a network or parse failure, to the error listener. updateCards instead sends each queued
 * card with a blocking HttpURLConnection post on the calling thread. Calls flagged authorized, and
 * every post, carry a Basic header built from the stored e-mail and the decrypted password.
 */
package com.fenbetec.request;

import android.content.SharedPreferences;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.elrito.util.CBCryptoUtils;
import com.elrito.util.CBPreferences;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.beans.SBCPortalCreateUserBean;
import com.fenbetec.beans.SBCPortalGetTranscribedCardDetailBean;
import com.fenbetec.beans.SBCPortalGetTranscribedCardsBean;
import com.fenbetec.beans.SBCPortalLoginBean;
import com.fenbetec.util.SBCLog;
import com.fenbetec.util.SBCUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manual-transcription portal: JSON over HTTP under BASE_URL, answers mapped by Gson onto the
 * SBCPortal beans (key names = field names). Account calls are open; the others sign in with
 * HTTP Basic over the saved WebSync e-mail and password. Errors carry {"response": message}.
 */
public class SBCPortalRequests {

	/**
	 * The bizcard.portal.url system property, when set, replaces the default base address; every
	 * endpoint path is appended to it.
	 */
	private static final String BASE_URL = System.getProperty("bizcard.portal.url", "https://portal.vendor.example/api");

	public static void postCreateUser(String email, String password, Listener<SBCPortalCreateUserBean> listener,
			ErrorListener errorListener) {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		body.addProperty("password", password);
		// The false flag sends no Authorization header, since the account being created has no
		// credentials yet.
		add(new PortalRequest<>(Request.Method.POST, BASE_URL + "/users", body, false,
				SBCPortalCreateUserBean.class, listener, errorListener));
	}

	public static void getUsersLogin(String email, String password, Listener<SBCPortalLoginBean> listener,
			ErrorListener errorListener) {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		body.addProperty("password", password);
		add(new PortalRequest<>(Request.Method.POST, BASE_URL + "/users/login", body, false,
				SBCPortalLoginBean.class, listener, errorListener));
	}

	public static void getVerificationCode(String email, Listener<JSONObject> listener, ErrorListener errorListener) {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		// Passing JSONObject as the type makes PortalRequest parse with org.json rather than Gson
		// and hand the raw answer to the listener.
		add(new PortalRequest<>(Request.Method.POST, BASE_URL + "/users/password/code", body, false, JSONObject.class, listener,
				errorListener));
	}

	public static void confirmResetPassword(String email, String code, String newPassword, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		body.addProperty("code", code);
		body.addProperty("password", newPassword);
		add(new PortalRequest<>(Request.Method.POST, BASE_URL + "/users/password/reset", body, false, JSONObject.class, listener,
				errorListener));
	}

	/** The account's cards transcribed after since (epoch ms), newest first. */
	public static void getTranscribedCards(long since, Listener<SBCPortalGetTranscribedCardsBean> listener,
			ErrorListener errorListener) {
		// The timestamp goes into the query string, e.g. since=1500 gives
		// /transcriptions?since=1500; a GET carries no body, so body is null.
		add(new PortalRequest<>(Request.Method.GET, BASE_URL + "/transcriptions?since=" + since, null, true,
				SBCPortalGetTranscribedCardsBean.class, listener, errorListener));
	}

	public static void getTranscribedCardsDetail(long[] cardIds, Listener<SBCPortalGetTranscribedCardDetailBean> listener,
			ErrorListener errorListener) {
		// Ids are sent as {"cardIds": [...]}, e.g. {12, 15} becomes {"cardIds":[12,15]}; an empty
		// array sends an empty list.
		JsonArray ids = new JsonArray();
		for (long id : cardIds) {
			ids.add(id);
		}
		JsonObject body = new JsonObject();
		body.add("cardIds", ids);
		add(new PortalRequest<>(Request.Method.POST, BASE_URL + "/transcriptions/details", body, true,
				SBCPortalGetTranscribedCardDetailBean.class, listener, errorListener));
	}

	/** Stores the image at this URL as the local card's image. */
	public static void fetchImage(long localCardId, String imageName) {
		Utility.INSTANCE.createImagesFromUrls(localCardId, imageName);
	}

	/** Reads the Salesforce export limit of the account into CBPreferences. */
	public static void getSFExportLimit() {
		add(new PortalRequest<>(Request.Method.GET, BASE_URL + "/limits/sf-export", null, true, JSONObject.class,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// optInt gives 0 when the answer has no count, so a missing field saves a
						// limit of 0.
						CBPreferences.saveSFExportLimitCount(response.optInt("count"));
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						SBCLog.e("Could not read the Salesforce export limit", error);
					}
				}));
	}

	/**
	 * Sends the cards queued for transcription (manual status 15, or 9 for a badge), one request
	 * each, on the calling thread. A card the portal takes is linked to its web id and marked sent
	 * (status 1); one it refuses (no credits, no image) stays queued.
	 */
	public static void updateCards() {
		BizCardDataStore dataStore = ScanBizCardApplication.getInstance().getDataStore();
		boolean sent = false;
		// Cards are sent one by one, and an I/O failure on one card is logged without stopping the
		// others.
		for (long localId : dataStore.getCardsQueuedForTranscription()) {
			JsonObject body = new JsonObject();
			body.addProperty("localId", localId);
			// A web id below 0 is sent as 0, e.g. -1 becomes 0.
			body.addProperty("cardId", Math.max(dataStore.getWebId(BizCardDataStore.WebIdObjectType.CARD, localId), 0));
			// Status 9 marks a badge; any other queued status is sent as a card.
			body.addProperty("isBadge", dataStore.getManualTranscriptionStatus(localId) == 9);
			body.addProperty("uploadDate", dataStore.getCardCreationDate(localId).getTime());
			// A missing or unreadable image gives null, and that side is then left out of the body
			// rather than sent empty.
			String front = imageAsBase64(dataStore, localId);
			if (front != null) {
				body.addProperty("front", front);
			}
			Long otherSideId = dataStore.getOtherSideId(localId);
			String back = otherSideId == null ? null : imageAsBase64(dataStore, otherSideId);
			if (back != null) {
				body.addProperty("back", back);
			}
			JsonArray items = new JsonArray();
			for (ScanItem item : dataStore.getCardScanItems(localId)) {
				JsonObject i = new JsonObject();
				i.addProperty("type", item.getRawType());
				i.addProperty("value", item.getData());
				items.add(i);
			}
			body.add("items", items);
			try {
				JsonObject answer = post(BASE_URL + "/cards", body);
				// A non-200 answer gives null: the card is skipped and keeps its status and web
				// link unchanged.
				if (answer == null) {
					continue;
				}
				// The portal's cardId is linked to the local id before the status changes, so a
				// card is marked sent only once it has its web id.
				dataStore.insertLocalId(BizCardDataStore.WebIdObjectType.CARD, answer.get("cardId").getAsLong(), localId);
				dataStore.setManualTranscriptionStatus(localId, 1, false, false);
				// The credits shown are the portal's total minus the transcriptions still pending
				// locally, e.g. totalCredit 20 with 3 pending gives 17.
				ManualTranscriptionManager.getInstance().setCredits(answer.get("totalCredit").getAsInt()
						- dataStore.getManualTranscriptionsPendingDirty());
				sent = true;
			} catch (IOException e) {
				SBCLog.e("Could not send card " + localId + " for transcription", e);
			}
		}
		// The job is scheduled once after the loop, and only when at least one card was accepted.
		if (sent) {
			Utility.INSTANCE.scheduleJob();
		}
	}

	private static String imageAsBase64(BizCardDataStore dataStore, long cardId) {
		File file = dataStore.getImagePath(cardId);
		if (!file.exists()) {
			return null;
		}
		try {
			// NO_WRAP keeps the Base64 on one line, so it fits a JSON string value without
			// embedded line breaks.
			return Base64.encodeToString(readAll(new FileInputStream(file)), Base64.NO_WRAP);
		} catch (IOException e) {
			SBCLog.e("Could not read the image of card " + cardId, e);
			return null;
		}
	}

	/** POSTs the body with the account's authorization; the answer of a 200, else null. */
	private static JsonObject post(String url, JsonObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			for (Map.Entry<String, String> header : authorization().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			int status = connection.getResponseCode();
			// Statuses from 400 up carry their text on the error stream, which may be null; in
			// that case the text is read as empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
			// Any status other than 200, other 2xx codes included, is logged with the answer text
			// and gives null.
			if (status != 200) {
				SBCLog.e("Portal " + url + " answered " + status + ": " + text);
				return null;
			}
			return JsonParser.parseString(text).getAsJsonObject();
		} finally {
			// disconnect runs whether or not writing or reading threw.
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Reads 8 KB at a time until read reports the end of the stream; the finally closes
			// the stream, because both callers open it inline.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** HTTP Basic over the saved WebSync e-mail and password. */
	private static Map<String, String> authorization() {
		SharedPreferences sp = ScanBizCardApplication.getInstance().getSharedPreferences();
		// The credentials take the form e-mail:password, with the stored password decrypted first;
		// a missing e-mail leaves the part before the colon empty.
		String credentials = sp.getString("websync_email", "") + ":" + CBCryptoUtils.decrypt(sp.getString("websync_password", ""));
		Map<String, String> headers = new HashMap<String, String>();
		// NO_WRAP keeps the encoded value free of line breaks, which a header value must not
		// contain.
		headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		return headers;
	}

	private static void add(Request<?> request) {
		// Caching is switched off for every portal request, so each answer comes from the server.
		request.setShouldCache(false);
		SBCUtil.getRequestQueue().add(request);
	}

	/** A portal call: an optional JSON body, the answer mapped onto type (or a JSONObject). */
	private static class PortalRequest<T> extends Request<T> {
		private static final Gson GSON = new Gson();
		private final JsonElement body;
		private final boolean authorized;
		private final Class<T> type;
		private final Listener<T> listener;

		PortalRequest(int method, String url, JsonElement body, boolean authorized, Class<T> type, Listener<T> listener,
				ErrorListener errorListener) {
			super(method, url, errorListener);
			this.body = body;
			this.authorized = authorized;
			this.type = type;
			this.listener = listener;
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			// Unauthorized calls fall back to Volley's default headers.
			return authorized ? authorization() : super.getHeaders();
		}

		@Override
		public String getBodyContentType() {
			return "application/json; charset=utf-8";
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			// A null body, as for the GET calls, sends no request body.
			return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
		}

		@Override
		protected Response<T> parseNetworkResponse(NetworkResponse response) {
			try {
				String json = new String(response.data, StandardCharsets.UTF_8);
				// A JSONObject is built with org.json because Gson would not fill it; any other
				// type is mapped by Gson from matching field names.
				T result = type == JSONObject.class ? type.cast(new JSONObject(json)) : GSON.fromJson(json, type);
				return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
			} catch (JSONException | RuntimeException e) {
				return Response.error(new ParseError(e));
			}
		}

		@Override
		protected void deliverResponse(T response) {
			// With a null listener the answer is dropped.
			if (listener != null) {
				listener.onResponse(response);
			}
		}
	}
}
