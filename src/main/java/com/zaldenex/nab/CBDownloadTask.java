package com.zaldenex.nab;

import com.fenbetec.CustomAsyncTask;
import com.fenbetec.util.SBCLog;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Downloads the user's contacts from the sync service with the given query ("?maxRecords=..." or
 * "?cacheId=...&pageSize=...&page=..."). Gives the response object, or null on failure.
 */
public class CBDownloadTask extends CustomAsyncTask<String, Integer, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... query) {
        try {
            HttpGet get = new HttpGet(CircleBackTasks.BASE_PATH + "contacts" + query[0]);
            SyncServiceClient.authorize(get);
            return new JSONObject(SyncServiceClient.execute(get));
        } catch (Exception exception) {
            SBCLog.e("Contacts download failed", exception);
            return null;
        }
    }
}
