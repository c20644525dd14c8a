package com.fenbetec.sugar;

import android.content.SharedPreferences;

import com.fenbetec.GeneralUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.SBCLog;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SugarCRM REST client (rest.php, JSON in and out). The login is kept in the app preferences:
 * the address, the user and the MD5 of the password; a session is opened with them when a call needs
 * one. Reads module fields and entry lists, and creates records: a card as a Lead or Contact (the
 * export type), or a record of any module.
 */
public class SugarCore {
	private static final String PREF_URL = "sugar_url";
	private static final String PREF_USER = "sugar_username";
	private static final String PREF_PWD = "sugar_password";
	private static final String PREF_EXPORT_TYPE = "sugarExportType";
	/** Sugar's error number for a session it does not know (expired, or opened on another server). */
	private static final int INVALID_SESSION_ID = 11;

	private static SugarCore sInstance;

	private String mSessionId;

	public static synchronized SugarCore getInstance() {
		if (sInstance == null) {
			sInstance = new SugarCore();
		}
		return sInstance;
	}

	private static SharedPreferences prefs() {
		return ScanBizCardApplication.getInstance().getSharedPreferences();
	}

	public static boolean isLoginInfoSaved() {
		SharedPreferences prefs = prefs();
		return prefs.contains(PREF_URL) && prefs.contains(PREF_USER) && prefs.contains(PREF_PWD);
	}

	public static void clearLoginInfo() {
		prefs().edit().remove(PREF_URL).remove(PREF_USER).remove(PREF_PWD).commit();
		getInstance().mSessionId = null;
	}

	public String getUserName() {
		return prefs().getString(PREF_USER, "");
	}

	/** "Leads" or "Contacts": the module a card is exported to. */
	public String getExportType() {
		return prefs().getString(PREF_EXPORT_TYPE, "Leads");
	}

	/**
	 * Saves the login and opens a session with it; returns the session id, or null (and the saved
	 * login is cleared) when the server refuses it or can't be reached.
	 */
	public String login(String url, String user, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			String hashedPassword = new BigInteger(1, md.digest(password.getBytes("UTF-8"))).toString(16);
			// keep the leading zeros of the 32-digit MD5 hex string
			while (hashedPassword.length() < 32) {
				hashedPassword = "0" + hashedPassword;
			}
			prefs().edit().putString(PREF_URL, url).putString(PREF_USER, user).putString(PREF_PWD, hashedPassword).commit();
		} catch (NoSuchAlgorithmException | IOException e) {
			SBCLog.e("SugarCore.login", e);
			return null;
		}
		mSessionId = null;
		String sessionId = openSession();
		if (sessionId == null) {
			clearLoginInfo();
		}
		return sessionId;
	}

	/** Logs in with the saved login; the session id, or null. */
	private String openSession() {
		try {
			JSONObject auth = new JSONObject()
					.put("user_name", prefs().getString(PREF_USER, null))
					.put("password", prefs().getString(PREF_PWD, null));
			JSONObject resp = post("login", new JSONObject().put("user_auth", auth).toString());
			if (resp.has("id")) {
				mSessionId = resp.getString("id");
			} else {
				SBCLog.e("Sugar login refused: " + resp);
			}
		} catch (IOException | JSONException e) {
			SBCLog.e("SugarCore.openSession", e);
		}
		return mSessionId;
	}

	/**
	 * Calls a method whose rest_data is [session, args...], opening a session first if there is none
	 * and once more if the server no longer knows the one used.
	 */
	private JSONObject call(String method, Object... args) throws IOException, JSONException {
		for (int attempt = 0; ; attempt++) {
			if (mSessionId == null && openSession() == null) {
				throw new IOException("SugarCRM login failed");
			}
			JSONArray data = new JSONArray().put(mSessionId);
			for (Object arg : args) {
				data.put(arg);
			}
			JSONObject resp = post(method, data.toString());
			if (attempt == 0 && resp.optInt("number") == INVALID_SESSION_ID) {
				mSessionId = null;
				continue;
			}
			return resp;
		}
	}

	private static JSONObject post(String method, String restData) throws IOException, JSONException {
		String body = "method=" + method + "&input_type=json&response_type=json&rest_data="
				+ URLEncoder.encode(restData, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(prefs().getString(PREF_URL, null)).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return new JSONObject(GeneralUtils.convertIStream(conn.getInputStream()));
		} finally {
			conn.disconnect();
		}
	}

	private static String error(JSONObject resp) {
		return resp.optString("description", resp.optString("name", resp.toString()));
	}

	/** The fields and links of a module (get_module_fields). */
	public Module getModuleFields(String module) throws SugarCrmException {
		try {
			JSONObject resp = call("get_module_fields", module);
			if (!resp.has("module_fields")) {
				throw new SugarCrmException(error(resp));
			}
			List<ModuleField> fields = new ArrayList<ModuleField>();
			// An empty map comes as [] in Sugar's JSON, hence optJSONObject.
			JSONObject jsonFields = resp.optJSONObject("module_fields");
			if (jsonFields != null) {
				for (Iterator<String> keys = jsonFields.keys(); keys.hasNext(); ) {
					JSONObject f = jsonFields.getJSONObject(keys.next());
					List<ModuleFieldValues> values = new ArrayList<ModuleFieldValues>();
					JSONObject options = f.optJSONObject("options");
					if (options != null) {
						for (Iterator<String> o = options.keys(); o.hasNext(); ) {
							String key = o.next();
							JSONObject option = options.getJSONObject(key);
							values.add(new ModuleFieldValues(option.optString("name", key), option.optString("value")));
						}
					}
					String required = f.optString("required");
					fields.add(new ModuleField(f.getString("name"), f.optString("type"), f.optString("label"),
							required.equals("1") || required.equals("true"), values));
				}
			}
			List<LinkField> links = new ArrayList<LinkField>();
			JSONObject jsonLinks = resp.optJSONObject("link_fields");
			if (jsonLinks != null) {
				for (Iterator<String> keys = jsonLinks.keys(); keys.hasNext(); ) {
					JSONObject l = jsonLinks.getJSONObject(keys.next());
					links.add(new LinkField(l.getString("name"), l.optString("relationship"), l.optString("module")));
				}
			}
			return new Module(resp.optString("module_name", module), fields, links);
		} catch (IOException | JSONException e) {
			throw new SugarCrmException(String.valueOf(e));
		}
	}

	/**
	 * One page of a module's records (get_entry_list). Null arguments are sent empty; selectFields and
	 * linkNameToFields are comma-separated field names. Each record carries the page's result count
	 * and next offset; an empty array is a page past the end.
	 */
	public SugarInfo[] getEntryList(String module, String query, String orderBy, String offset, String selectFields,
			String linkNameToFields, String maxResults, String deleted) throws SugarCrmException {
		JSONObject resp = entryList(module, query, orderBy, offset, names(selectFields), names(linkNameToFields),
				maxResults, deleted);
		JSONArray entries = resp.optJSONArray("entry_list");
		SugarInfo[] infos = new SugarInfo[entries.length()];
		for (int i = 0; i < infos.length; i++) {
			JSONObject entry = entries.optJSONObject(i);
			Map<String, String> values = SBParseHelper.getNameValuePairs(entry.opt("name_value_list").toString());
			infos[i] = new SugarInfo(entry.optString("id"), values, resp.optInt("result_count"), resp.optString("next_offset"));
		}
		return infos;
	}

	/** Every record of Accounts or Campaigns, by name, as the beans the export pickers offer. */
	public List<SugarBean> getBeans(String module) throws SugarCrmException {
		boolean campaigns = module.equals("Campaigns");
		JSONArray select = new JSONArray().put("id").put("name");
		if (campaigns) {
			select.put("start_date").put("end_date");
		}
		List<SugarBean> beans = new ArrayList<SugarBean>();
		String offset = "0";
		while (true) {
			JSONObject resp = entryList(module, null, "name", offset, select, new JSONArray(), null, "0");
			JSONArray entries = resp.optJSONArray("entry_list");
			if (resp.optInt("result_count") == 0 || entries == null) {
				return beans;
			}
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.optJSONObject(i);
				beans.add(campaigns ? new SugarCampaign(entry) : new SugarAccount(entry));
			}
			offset = resp.optString("next_offset");
		}
	}

	private JSONObject entryList(String module, String query, String orderBy, String offset, JSONArray selectFields,
			JSONArray linkNameToFields, String maxResults, String deleted) throws SugarCrmException {
		try {
			JSONObject resp = call("get_entry_list", module, empty(query), empty(orderBy), empty(offset), selectFields,
					linkNameToFields, empty(maxResults), empty(deleted));
			if (!resp.has("entry_list")) {
				throw new SugarCrmException(error(resp));
			}
			return resp;
		} catch (IOException | JSONException e) {
			throw new SugarCrmException(String.valueOf(e));
		}
	}

	private static String empty(String s) {
		return s == null ? "" : s;
	}

	private static JSONArray names(String commaSeparated) {
		JSONArray names = new JSONArray();
		if (commaSeparated != null) {
			for (String name : commaSeparated.split(",")) {
				if (name.trim().length() > 0) {
					names.put(name.trim());
				}
			}
		}
		return names;
	}

	/**
	 * Creates a record of the export type from the card; the beans picked for it add their ids
	 * ("account_id", "campaign_id"). Returns the new record's id, or null.
	 */
	public String setEntryCard(long cardId, List<SugarBean> beans) {
		JSONObject values = new JSONObject();
		try {
			for (Map.Entry<String, String> e : SugarUtils.getValues(cardId).entrySet()) {
				values.put(e.getKey(), e.getValue());
			}
			for (SugarBean bean : beans) {
				values.put(bean.getIdKey(), bean.getId());
			}
		} catch (JSONException e) {
			SBCLog.e("SugarCore.setEntryCard", e);
			return null;
		}
		return setEntry(getExportType(), values);
	}

	/** Creates a record of the module with these field values (set_entry); its id, or null. */
	public String setEntry(String module, JSONObject values) {
		try {
			JSONObject resp = call("set_entry", module, values);
			if (resp.has("id")) {
				return resp.getString("id");
			}
			SBCLog.e("Sugar set_entry failed: " + resp);
		} catch (IOException | JSONException e) {
			SBCLog.e("SugarCore.setEntry", e);
		}
		return null;
	}
}
