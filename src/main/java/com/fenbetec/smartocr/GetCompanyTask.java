/*
 * Looks up, on a background thread, the company and address behind a domain by sending an HTTP GET
 * to a lookup service. It logs the request and response, then parses the body as one JSON object.
 * The result is null on a network error, on bad JSON or on an invalid URL. Callers such as
 * SmartOcrManager override onPostExecute to use that result.
 */
package com.fenbetec.smartocr;

import android.net.Uri;
import android.os.AsyncTask;

import com.fenbetec.CommonUtils;
import com.fenbetec.GeneralUtils;
import com.fenbetec.HttpLogHelper;
import com.fenbetec.RequestLog;
import com.fenbetec.util.SBCLog;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCompanyTask extends AsyncTask<String, Integer, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		// Only params[0], the domain, is used; calling with no arguments throws here before any
		// request is made.
		SBCLog.i("Querying CardServer for domain-" + params[0]);
	      // Uri.encode escapes the domain so characters such as spaces or ampersands cannot break
	      // the query string.
	      String url = "http://www.company-lookup.example/domain2company.php?domain=" + Uri.encode(params[0]);

	      HttpClient httpClient = new DefaultHttpClient();

	      RequestLog requestLog = new RequestLog();
	      requestLog.setmUrl(url);
	      JSONObject json = null;
	      try {
	    	  HttpGet httpGet = new HttpGet(url);
	    	  HttpResponse response = httpClient.execute(httpGet);
	    	  HttpEntity entity = response.getEntity();
	    	  String jsonString = GeneralUtils.convertIStream(entity.getContent());
	    	  String responseStr = CommonUtils.isEmpty(jsonString) ? "" : jsonString;
	    	  requestLog.setResponse(responseStr);
	    	  HttpLogHelper.getInstance().writeLogs(requestLog);

	    	  // json stays null when no body string was read, so callers must handle a null
	    	  // result.
	    	  if (jsonString != null) {
	    	     SBCLog.i(jsonString);
	    	     json = new JSONObject(jsonString);
	    	  }
	      } catch (IOException e) {
	    	  SBCLog.e("Network error", e);
	      } catch (JSONException e) {
	    	  SBCLog.e("Invalid JSON response from CardServer", e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return json;
	}

}
