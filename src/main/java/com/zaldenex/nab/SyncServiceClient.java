/*
 * Static helpers shared by the upload tasks: authorize sets the Basic header, setJson sets a UTF-8
 * JSON body, and execute sends the request through the shared client of CircleBackTasks, logs the
 * exchange and turns a non-2xx status into an IOException.
 */
package com.zaldenex.nab;

import android.util.Base64;

import com.fenbetec.HttpLogHelper;
import com.fenbetec.RequestLog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends the tasks' requests to the sync service (CircleBackTasks.BASE_PATH) as the registered
 * user, with Basic credentials userId:accessId.
 */
final class SyncServiceClient {

    private SyncServiceClient() {
    }

    static void authorize(HttpRequestBase request) {
        // NO_WRAP keeps the Base64 text on one line, as a header value can't hold a line break.
        request.setHeader("Authorization", "Basic " + Base64.encodeToString((CircleBackPreferences.getUserId()
                + ":" + CircleBackPreferences.getAccessId()).getBytes(), Base64.NO_WRAP));
    }

    static void setJson(HttpEntityEnclosingRequestBase request, JSONObject body) throws IOException {
        request.setHeader("Content-Type", "application/json");
        request.setEntity(new StringEntity(body.toString(), "UTF-8"));
    }

    /** The response body; throws when the request fails or the status is not 2xx. */
    static String execute(HttpRequestBase request) throws IOException {
        HttpResponse response = CircleBackTasks.getInstance().getClient().execute(request,
                CircleBackTasks.getPreemptAuthContext());
        // An answer with no entity reads as an empty body.
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        // Every response is logged, failed ones included, before the status is checked.
        RequestLog logEntry = new RequestLog();
        logEntry.setmUrl(request.getMethod() + " " + request.getURI());
        logEntry.setResponse(body);
        HttpLogHelper.getInstance().writeLogs(logEntry);
        int status = response.getStatusLine().getStatusCode();
        // The thrown message carries the status, the URI and the body, which the calling tasks
        // write to their log.
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status + " from " + request.getURI() + ": " + body);
        }
        return body;
    }
}
