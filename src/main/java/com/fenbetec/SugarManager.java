/*
 * Exports a stored business card to a Sugar server over its REST interface. Each request is a form
 * post carrying input_type, response_type, method and a JSON rest_data field. login hashes the
 * password with MD5, normalizes the endpoint URL, stores URL, user and hash in shared preferences,
 * and then checks them by opening a session. The setEntry variants read those preferences, obtain
 * a session id and send set_entry with the module held in mExportType and the field map built by
 * getValues. Credentials must be stored before any entry call, and clearLoginInfo removes them
 * when login fails.
 */
package com.fenbetec;

import android.content.SharedPreferences;

import com.fenbetec.ScanItem.Type;
import com.fenbetec.util.SBCLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SugarManager {

	/**
	 * Shared-preference keys. isLoginInfoSaved requires all three, login writes all three in one
	 * commit and clearLoginInfo removes all three.
	 */
	private static final String PREF_URL = "sugar_url";
	private static final String PREF_PWD = "sugar_password";
	private static final String PREF_USER = "sugar_username";


	/**
	 * Sugar module name sent as the second set_entry argument. It is static, so every instance
	 * shares it: each constructor call resets it from the sugarExportType preference (default
	 * Leads), and setExportType changes it for all instances.
	 */
	private static String mExportType;

	public SugarManager(){
		mExportType = ScanBizCardApplication.getInstance().getSharedPreferences().getString("sugarExportType", "Leads");
	}

	/**
	 * True only when URL, user name and password hash are all stored; a partial set counts as not
	 * logged in.
	 */
	public static boolean isLoginInfoSaved() {
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		return prefs.contains(PREF_URL) && prefs.contains(PREF_USER) && prefs.contains(PREF_PWD);
	}

	public void setExportType(String ex){
		mExportType = ex;
	}
	/**
	 * Logs in and creates one record using a single HttpClient for both posts. Returns the new
	 * record id, or null when login gives no id or set_entry gives no id. It also returns null
	 * when a JSON, encoding, protocol or entity-state error is caught; any other IOException, such
	 * as a failed connection, propagates to the caller.
	 */
	public String setEntry(long id) throws IOException{
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();

		String receipt = "";
		// Null when no URL is stored, so isLoginInfoSaved should hold before this is called.
		String url = prefs.getString(PREF_URL, null);

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		// This one client carries both the login and the set_entry posts below.
		HttpClient client = new DefaultHttpClient(httpParams);

		HttpPost request;
		HttpResponse response;

		try {

			// Set Session id
			String sessionId = null;
			{
                String user = prefs.getString(PREF_USER, null);
                String pwd = prefs.getString(PREF_PWD, null);

                // The password preference holds the MD5 hex digest written by login, so the digest
                // is what goes to the server here.
                JSONObject jsonObj = new JSONObject()
                .put("user_name", user)
                .put("password", pwd);

                // Login rest_data has the shape {"user_auth":{"user_name":...,"password":...}}.
                JSONObject loginParams = new JSONObject().put("user_auth", jsonObj);
                request = makeSugarPost("login", loginParams.toString(), url);

                response = client.execute(request);
                // The whole reply body is parsed as one JSON object; a non-JSON reply such as an
                // HTML error page ends in the JSONException catch and yields null.
                JSONObject serverResp = new JSONObject(GeneralUtils.convertIStream(response.getEntity().getContent()));
                // A successful login reply carries the session id under id. Any other reply is
                // logged and returns null before set_entry is tried.
                if (serverResp.has("id")) {
                    sessionId = serverResp.getString("id");
                } else {
                    SBCLog.e("Sugar Error: " + serverResp.toString());
                    return null;
                }
			}

			// Set entry - get Id
			if (sessionId != null) {
                JSONObject nameVal = new JSONObject();
                Map<String, String> values = getValues(id);
                // org.json drops a key whose value is null, so map entries with null values, such
                // as a missing last name, are simply left out of the request.
                for (String key : values.keySet()) nameVal.put(key, values.get(key));

                // set_entry takes positional arguments: session id, module name, then the field
                // object, e.g. [session, "Leads", {"first_name":"...","title":"..."}].
                JSONArray setEntryParams = new JSONArray()
                        .put(0, sessionId)
                        .put(1, mExportType)
                        .put(2, nameVal);

                request = makeSugarPost("set_entry", setEntryParams.toString(), url);
                response = client.execute(request);
    			JSONObject serverResp = new JSONObject(GeneralUtils.convertIStream(response.getEntity().getContent()));
    			if (serverResp.has("id")) {
    				receipt = serverResp.getString("id");
    			} else {
    			    SBCLog.e("Sugar Error: " + serverResp.toString());
                    receipt = null;
    			}
			}

		} catch (JSONException jsonExeption) {
			receipt = null;
			SBCLog.e("SugarManager.setEntry/JSONObject/JSONException", jsonExeption);
		} catch (UnsupportedEncodingException e) {
			receipt = null;
            SBCLog.e("SugarManager.setEntry/UrlEncodedFormEntity/UnsupportedEncodingException", e);
		} catch (ClientProtocolException e) {
			receipt = null;
            SBCLog.e("SugarManager.setEntry/HttpClient.execute/ClientProtocolException", e);
		} catch (IllegalStateException e) {
			receipt = null;
            SBCLog.e("SugarManager.setEntry/Entity.getContent/IllegalStateException", e);
		}
		return receipt;
	}

	/**
	 * Diagnostic variant of setEntry that logs each stage. It returns either the raw set_entry
	 * reply as text or "Exception caught:" plus the exception, so the result is never null. Any
	 * exception, including a failed connection, is turned into that text instead of being thrown.
	 */
	public String debugSetEntry(long id){
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		String user = prefs.getString(PREF_USER, null);
		String pwd = prefs.getString(PREF_PWD, null);

		String returnStatus = null;


		try {
			JSONObject data = new JSONObject();
			JSONObject userAuth = new JSONObject()
			.put("user_name", user)
			.put("password", pwd);
			data.put("user_auth", userAuth);
			String url = prefs.getString(PREF_URL, null);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("input_type", "json"));
			nameValuePairs.add(new BasicNameValuePair("response_type", "json"));
			nameValuePairs.add(new BasicNameValuePair("method", "login"));
			nameValuePairs.add(new BasicNameValuePair("rest_data", data.toString()));

			HttpPost request = new HttpPost(url);
			request.setHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
			request.setHeader(new BasicHeader("Connection", "Keep-Alive"));
			UrlEncodedFormEntity entity;

			entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			request.setEntity(entity);

			// Create a new HttpClient and Post Header
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			// Expect: 100-continue is enabled for this client, unlike the client in setEntry.
			HttpProtocolParams.setUseExpectContinue(httpParams, true);
			HttpClient client = new DefaultHttpClient(httpParams);

			HttpResponse response = client.execute(request);
			HttpEntity response1 = response.getEntity();

			JSONObject response2 = new JSONObject(GeneralUtils.convertIStream(response1.getContent()));
			SBCLog.p("sugar response: " + response2.toString());
			JSONObject obj = new JSONObject(response2.toString());


			// When login failed and the reply has no id, this throws JSONException, and the catch
			// below turns it into the "Exception caught:" result.
			String sessionID = obj.getString("id");
			SBCLog.p(sessionID);

			JSONArray root = new JSONArray();

            // Adding values
			JSONObject nameVal = new JSONObject();
			Map<String, String> values = getValues(id);
			Set<String> keys = values.keySet();
			Iterator<String> keyIterator = keys.iterator();
			JSONArray vals_q = new JSONArray();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				nameVal.put(key, values.get(key));
				vals_q.put(key);
			}

			root.put(0, sessionID)
			.put(1, mExportType)
			.put(2, nameVal);

			obj = new JSONObject();
			obj.put("session", sessionID)
			.put("module_name", mExportType)
			.put("name_value_list", nameVal.toString());

			SBCLog.p(root.toString());


			List<NameValuePair> nameValuePair1s = new ArrayList<NameValuePair>(4);
			nameValuePair1s.add(new BasicNameValuePair("input_type", "json"));
			nameValuePair1s.add(new BasicNameValuePair("response_type", "json"));
			nameValuePair1s.add(new BasicNameValuePair("method", "set_entry"));
			nameValuePair1s.add(new BasicNameValuePair("rest_data", root.toString()));

			HttpPost postReq = new HttpPost(url);
			postReq.setHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));

			UrlEncodedFormEntity req_entity;
			req_entity = new UrlEncodedFormEntity(nameValuePair1s, HTTP.UTF_8);
			// UrlEncodedFormEntity is repeatable, so reading its content for the log does not
			// consume the body that is sent next.
			SBCLog.p(GeneralUtils.convertIStream(req_entity.getContent()).toString());
			postReq.setEntity(req_entity);

			response = client.execute(postReq);
			response1 = response.getEntity();


			// The reply text passes through SBCLog.p, and its return value is what gets parsed.
			JSONObject jsonObj = new JSONObject(SBCLog.p(GeneralUtils.convertIStream(response1.getContent())));
			obj = new JSONObject(jsonObj.toString());
			returnStatus = obj.toString();


		} catch (Exception e) {
			returnStatus = "Exception caught:"  + e.toString();
		}

		return returnStatus;
	}

	/**
	 * Builds a form-encoded POST to url with the four fields the REST endpoint reads. method names
	 * the service call and rest_data is its JSON argument string. It throws only when UTF-8
	 * encoding is unsupported.
	 */
	public HttpPost makeSugarPost(String method, String rest_data, String url) throws UnsupportedEncodingException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("input_type", "json"));
		nameValuePairs.add(new BasicNameValuePair("response_type", "json"));
		nameValuePairs.add(new BasicNameValuePair("method", method));
		nameValuePairs.add(new BasicNameValuePair("rest_data", rest_data));

		HttpPost request = new HttpPost(url);
		request.setHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
		UrlEncodedFormEntity e;
		e = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		request.setEntity(e);

		return request;
	}

	/**
	 * Logs in through postSugarCon with the stored user name and password hash and returns the
	 * session id. It returns null when there is no parsed reply, the reply lacks id, or building
	 * the JSON fails. Connection failures raise IOException, which login uses to clear the stored
	 * credentials.
	 */
	public String getSessionId() throws IOException {
	    String sessionID = null;
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
        String user = prefs.getString(PREF_USER, null);
        String pwd = prefs.getString(PREF_PWD, null);

        try {
            JSONObject data = new JSONObject();
            JSONObject userAuth = new JSONObject()
            .put("user_name", user)
            .put("password", pwd);
            data.put("user_auth", userAuth);

            JSONObject resp = postSugarCon("login", data.toString());
            if (resp != null && resp.has("id")) {
                sessionID = resp.getString("id");
            }
        } catch (JSONException e) {
            SBCLog.e("JSONException", e);
        }
        return sessionID;
	}

	/* Requests the fields of the Leads module
	 * (web service method get_module_fields)
	 * and returns the raw response.
	 * */
	public String getUserId(String sessionId) throws IOException{
		// rest_data is the positional pair [sessionId, "Leads"], sent through postSugar rather
		// than postSugarCon; a null reply yields null.
		JSONObject data = new JSONObject();
		String method = "get_module_fields";
		JSONArray root = new JSONArray();
		String response = "";
		try {
		    // The module is fixed to Leads here, regardless of mExportType.
		    root.put(0,sessionId).put(1, "Leads");
		    response = root.toString();
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		SBCLog.p(method + " root: " + response);
		JSONObject resp = postSugar(method, response);
		return resp == null ? null : resp.toString();
	}


	/**
	 * Creates one record with an existing session id through postSugarCon. Returns the new id, or
	 * null when there is no reply, the reply has no id, or a JSON error is caught. When
	 * Debug.yes() returns true, the full reply text is returned instead of the id, so in that mode
	 * the result is not an id.
	 */
	public String setEntry(String sessionId, long id) throws IOException{
		String receipt = null;

		try {


			JSONArray root = new JSONArray();
            JSONObject nameVal = new JSONObject();
            Map<String, String> values = getValues(id);
            Set<String> keys = values.keySet();
            Iterator<String> keyIterator = keys.iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                nameVal.put(key, values.get(key));
            }

            root.put(0, sessionId)
            .put(1, mExportType)
            .put(2, nameVal);
            SBCLog.p("sugarcrm root: " + root.toString());

            JSONObject resp = postSugarCon("set_entry", root.toString());
            // postSugarCon returns null when reading or parsing the reply failed; that is reported
            // as no response.
            if (resp == null) {
                SBCLog.d("No response from set_entry");
                return null;
            }
            if(Debug.yes())
                return resp.toString();
            else if (resp.has("id")) {
                receipt = resp.getString("id");
            } else {
                receipt = null;
                SBCLog.d("No ID in response:  " + resp.toString());
            }

		}
		catch (JSONException jsonExeption) {
			SBCLog.e("JSONException", jsonExeption);
		}
		return receipt;
	}


    /**
     * Stores the endpoint and credentials, then checks them by requesting a session, and returns
     * the session id. When login gives no id, the stored values are cleared and null is returned.
     * An IOException also clears them before it is rethrown, so a failed login never leaves a set
     * that isLoginInfoSaved accepts. Hashing errors return null before anything is stored.
     */
    public String login(String url, String user, String password) throws IOException {
        try {
            byte[] bytesOfMsg = password.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytesOfMsg);
            // BigInteger drops leading zeros: a digest whose first byte is 0x0a gives a hex string
            // starting with "a" and only 31 digits long, so the loop below pads it back to 32.
            String hashedPassword = (new BigInteger(1, digest)).toString(16);
            // keep the leading zeros of the 32-digit MD5 hex string
            while (hashedPassword.length() < 32) {
                hashedPassword = "0" + hashedPassword;
            }

            // A URL that lacks /service/, lacks /rest.php, or contains none of the listed version
            // segments gets /service/v4/rest.php appended. For example, a bare host URL "base"
            // becomes "base/service/v4/rest.php", while a URL that already has all three parts is
            // kept as given.
            if (!url.contains("/service/") || !url.contains("/rest.php") || (!url.contains("/v2/")
                    && !url.contains("/v2_1") && !url.contains("/v3/") && !url.contains("/v3_1/")
                    && !url.contains("/v4/"))) {
                url += "/service/v4/rest.php";
            }

            // These values must be stored before getSessionId runs, because it reads URL, user and
            // hash from preferences rather than from this method's arguments.
            ScanBizCardApplication.getInstance().getSharedPreferences().edit()
                    .putString(PREF_URL, url).putString(PREF_USER, user)
                    .putString(PREF_PWD, hashedPassword).commit();


            String sessionId;
            try {
                sessionId = getSessionId();
            } catch (IOException e) {
                clearLoginInfo();
                throw e;
            }
            if (sessionId == null) {
                clearLoginInfo();
            }
            return sessionId;

        } catch (NoSuchAlgorithmException e) {
            SBCLog.e("NoSuchAlgorithException (MD5)", e);
        } catch (UnsupportedEncodingException e) {
            SBCLog.e("UnsupportedEncodingException (UTF-8)", e);
        }
        return null;
    }


    /**
     * Removes all three keys in one commit, after which isLoginInfoSaved returns false.
     */
    public static void clearLoginInfo() {
        ScanBizCardApplication.getInstance().getSharedPreferences().edit()
            .remove(PREF_URL)
            .remove(PREF_USER)
            .remove(PREF_PWD)
            .commit();
    }


	//post string to sugar
	//method
	//rest_data string
	private  JSONObject postSugar(String method, String rest_data) throws IOException {
		// Posts method and rest_data to the stored URL with a new Apache client on each call and
		// returns the parsed JSON reply. It returns null on a protocol or JSON error; other
		// IOExceptions, including a failed connection, propagate to the caller.
		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		String url = prefs.getString(PREF_URL, null);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("input_type", "json"));
		nameValuePairs.add(new BasicNameValuePair("response_type", "json"));
		nameValuePairs.add(new BasicNameValuePair("method", method));
		nameValuePairs.add(new BasicNameValuePair("rest_data", rest_data));

		HttpPost request = new HttpPost(url);
		request.setHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
		request.setHeader(new BasicHeader("Connection", "Keep-Alive"));
		UrlEncodedFormEntity entity;

		entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		request.setEntity(entity);

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		HttpClient client = new DefaultHttpClient(httpParams);

		try {
			HttpResponse response = client.execute(request);
			HttpEntity response1 = response.getEntity();
			JSONObject response2 = new JSONObject(GeneralUtils.convertIStream(response1.getContent()));
			SBCLog.p("sugar response: " + response2.toString());
			return response2;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	//post to sugar using HttpURLCOnnection
	private JSONObject postSugarCon(String method, String rest_data) throws IOException{
		// Sends the same request as postSugar through HttpURLConnection, with the form body built
		// by hand. Only rest_data is URL-encoded, since method is one of the fixed call names used
		// in this class. Errors from opening the connection, writing the body or requesting the
		// response reach the caller as IOException. Errors while reading lines or parsing JSON are
		// logged and give null.
		String urlString = ScanBizCardApplication.getInstance().getSharedPreferences().getString(PREF_URL, null);
		String urlParameters = "";
		String encodedStringRestData = "";
		try {
			encodedStringRestData = URLEncoder.encode(rest_data, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e1) {
            SBCLog.e("UnsupportedEncodingException", e1);
		}
		// For example, method login with rest_data {"a":1} gives
		// input_type=json&response_type=json&method=login&rest_data=%7B%22a%22%3A1%7D.
		urlParameters = String.format("input_type=json&response_type=json&method=%1$s&rest_data=%2$s", method, encodedStringRestData);
		// the rest data may carry credentials, so it is sent in the request body and left out of the log
		SBCLog.p(method + " - url string: " + urlString);
		JSONObject jsonResponse;
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		try {
			out.write(urlParameters.getBytes(HTTP.UTF_8));
			out.flush();
		} finally {
			out.close();
		}
		// HttpURLConnection.getInputStream throws IOException for an error status such as 500.
		// Because this line is outside the try below, that exception reaches the caller rather
		// than giving null.
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String line;
		StringBuilder response = new StringBuilder();

		try {
			// readLine strips line breaks, so a multi-line reply is joined into one string. This
			// still parses, because line breaks in JSON only occur as whitespace between tokens.
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
			rd.close();
			conn.disconnect();
			if (response.toString() != null) {
				SBCLog.p("sugarcrm response: " + response.toString());
				jsonResponse = new JSONObject(response.toString());
			} else {
				throw new JSONException("response was null");
			}
		} catch (IOException e) {
            SBCLog.e("IOException-postSugar", e);
			jsonResponse = null;
		} catch (JSONException e) {
            SBCLog.e("JSONException", e);
			jsonResponse = null;
		}

		return jsonResponse;
	}

	/**
	 * Builds the Sugar field map for card id: names, an optional note, company details, phones,
	 * emails and up to two addresses. Three passes fill the addresses. Unlabeled address parts go
	 * to primary fields. Work parts go to alt fields if any primary field was set, else to
	 * primary. Home parts are used only when no work part reached an alt field. Later items of the
	 * same type overwrite earlier ones.
	 */
	private Map<String, String> getValues(long id) {

		Map<String, String> values = new HashMap<String, String>();
		BizCard biz = BizCard.instance(id);

		values.put("first_name", biz.getBizCardName().firstName);
		values.put("last_name", biz.getBizCardName().lastName);
		String description = biz.getManualNote();
		// A null or empty note is left out rather than sent as an empty description.
		if (description != null && !description.equals("")) values.put("description", description);

		// Set by any of the five unlabeled address parts, so even a lone city sends later work or
		// home parts to alt fields.
		boolean hasPrimaryAddress = false;
		List<ScanItem> items = biz.getScannedItems();

		//Get Phone, Email, Company, Title, Department and primary address
		for(ScanItem item : items){
			Type type = item.getType();
			switch (type) {
			case OCRElementTypeCompany:
				values.put("account_name", item.getData());
				break;
			case OCRElementTypeTitle:
				values.put("title", item.getData());
				break;
			case OCRElementTypeDepartment:
				values.put("department", item.getData());
				break;
			case OCRElementTypePhoneCell:
				values.put("phone_mobile", item.getData());
				break;
			case OCRElementTypePhoneFax:
				values.put("phone_fax", item.getData());
				break;
			case OCRElementTypePhoneWork:
				values.put("phone_work", item.getData());
				break;
			case OCRElementTypeEmailAddress:
				values.put("email", item.getData());
				break;
			case OCRElementTypeEmailWork:
				values.put("email2", item.getData());
				break;
			case OCRElementTypeEmailHome:
				values.put("email3", item.getData());
				break;
			case OCRElementTypeAddress:
				hasPrimaryAddress = true;;
				values.put("primary_address_street", item.getData());
				break;
			case OCRElementTypeCity:
				hasPrimaryAddress = true;;
				values.put("primary_address_city", item.getData());
				break;
			case OCRElementTypeZipCode:
				hasPrimaryAddress = true;;
				values.put("primary_address_postalcode", item.getData());
				break;
			case OCRElementTypeState:
				hasPrimaryAddress = true;;
				values.put("primary_address_state", item.getData());
				break;
			case OCRElementTypeCountry:
				hasPrimaryAddress = true;;
				values.put("primary_address_country", item.getData());
				break;
			}
		}

		//Get Address info
		boolean addressAdded = false;
		// addressAdded records that a work part filled a primary field. hasAltAddress records that
		// a work part filled an alt field, which later stops home parts from overwriting those alt
		// fields.
		boolean hasAltAddress = false;
		for(ScanItem item : items){
			Type type = item.getType();
			switch (type) {
			case OCRElementTypeAddressWork:
				if(hasPrimaryAddress){
					hasAltAddress = true;;
					values.put("alt_address_street", item.getData());
				}else{
					addressAdded = true;;
					values.put("primary_address_street", item.getData());
				}
				break;
			case OCRElementTypeCityWork:
				if(hasPrimaryAddress){
					hasAltAddress = true;;
					values.put("alt_address_city", item.getData());
				}else{
					values.put("primary_address_city", item.getData());
					addressAdded = true;;
				}
				break;
			case OCRElementTypeZipCodeWork:
				if(hasPrimaryAddress){
					hasAltAddress = true;;
					values.put("alt_address_postalcode", item.getData());
				}else{
					values.put("primary_address_postalcode", item.getData());
					addressAdded = true;;
				}
				break;
			case OCRElementTypeStateWork:
				if(hasPrimaryAddress){
					hasAltAddress = true;;
					values.put("alt_address_state", item.getData());
				}else{
					values.put("primary_address_state", item.getData());
					addressAdded = true;;
				}
				break;
			case OCRElementTypeCountryWork:
				if(hasPrimaryAddress){
					hasAltAddress = true;;
					values.put("alt_address_country", item.getData());
				}else{
					values.put("primary_address_country", item.getData());
					addressAdded = true;;
				}
				break;
			}
		}
		// Work parts that landed in primary fields count as the primary address, so home parts
		// then go to alt fields. For example, a card with only a work city and a home street
		// yields primary_address_city from work and alt_address_street from home.
		if(addressAdded)
			hasPrimaryAddress = true;;
		// This pass is skipped entirely once work parts filled alt fields, so home parts are
		// dropped in that case. For example, a street plus a work city plus a home city gives a
		// primary street and an alt city from the work part only.
		if(!hasAltAddress){
			for(ScanItem item : items){
				Type type = item.getType();
				switch (type) {
				case OCRElementTypeAddressHome:
					if(hasPrimaryAddress){
						values.put("alt_address_street", item.getData());
					}else{
						values.put("primary_address_street", item.getData());
					}
					break;
				case OCRElementTypeCityHome:
					if(hasPrimaryAddress){
						values.put("alt_address_city", item.getData());
					}
					else{
						values.put("primary_address_city", item.getData());
					}
					break;
				case OCRElementTypeZipCodeHome:
					if(hasPrimaryAddress){
						values.put("alt_address_postalcode", item.getData());
					}
					else{
						values.put("primary_address_postalcode", item.getData());
					}
					break;
				case OCRElementTypeStateHome:
					if(hasPrimaryAddress)
						values.put("alt_address_state", item.getData());
					else
						values.put("primary_address_state", item.getData());
					break;
				case OCRElementTypeCountryHome:
					if(hasPrimaryAddress)
						values.put("alt_address_country", item.getData());
					else
						values.put("primary_address_country", item.getData());
					break;
				}
			}
		}
		// Fallback for phone_work when no work phone was scanned: home, other and generic numbers
		// from getPhones fill it. Each match overwrites the last, so the final matching phone in
		// list order wins.
		if(!values.containsKey("phone_work")){
			List<ScanItem> phones = biz.getPhones();
			for(ScanItem item : phones){
				if(item.getType() == ScanItem.Type.OCRElementTypePhoneHome || item.getType() == ScanItem.Type.OCRElementTypePhoneOther || item.getType() == ScanItem.Type.OCRElementTypePhoneNumber){
					values.put("phone_work", item.getData());
				}
			}
		}

		return values;

	}
}
