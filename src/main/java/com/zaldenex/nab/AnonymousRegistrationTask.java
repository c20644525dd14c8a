package com.zaldenex.nab;

import android.os.Build;

import com.fenbetec.CustomAsyncTask;
import com.fenbetec.GeneralUtils;
import com.fenbetec.util.SBCLog;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Registers this device with the sync service as an anonymous user. Gives the response body,
 * {"user":{"id"},"token":{"accessId"}}, or null when the request failed.
 */
public class AnonymousRegistrationTask extends CustomAsyncTask<Void, Integer, String> {

    @Override
    protected String doInBackground(Void... params) {
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", GeneralUtils.getDeviceId());
            body.put("deviceModel", Build.MODEL);
            body.put("osName", "Android");
            body.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            HttpPost post = new HttpPost(CircleBackTasks.BASE_PATH + "users/anonymous");
            SyncServiceClient.setJson(post, body);
            return SyncServiceClient.execute(post);
        } catch (Exception exception) {
            SBCLog.e("Anonymous registration failed", exception);
            return null;
        }
    }
}
