package com.fenbetec.version;

import android.os.AsyncTask;
import android.util.Log;

import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.VersionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The version check: fetches the app info (the latest Android version with its release notes, and
 * the messages of Home's bell), keeps it as appInfo.json in the files directory, and gives
 * {"true" or "false" (the latest version is newer than the running one), release notes, latest
 * version}. When the check fails the result is {"false", null, null} and appInfo.json is kept.
 */
public class AppStoreVersionTask extends AsyncTask<Void, Void, String[]> {

    private static final String TAG = "AppStoreVersionTask";

    /** The system property bizcard.appstore.url points the check elsewhere (the replacement server). */
    static final String APP_INFO_URL = System.getProperty("bizcard.appstore.url", "https://www.app-vendor.example/apps") + "/appInfo.json";

    @Override
    protected String[] doInBackground(Void... params) {
        String[] result = {"false", null, null};
        try {
            String json = fetch(APP_INFO_URL);
            VersionCheckBean bean = new Gson().fromJson(json, VersionCheckBean.class);
            if (bean == null) {
                return result;
            }
            File file = new File(ScanBizCardApplication.getInstance().getFilesDir(), "appInfo.json");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (bean.latest != null && bean.latest.android != null && bean.latest.android.version != null) {
                result[1] = bean.latest.android.releaseNotes;
                result[2] = bean.latest.android.version;
                result[0] = String.valueOf(isNewer(result[2], VersionUtils.getVersion()));
            }
        } catch (IOException | JsonParseException e) {
            Log.w(TAG, "Version check failed", e);
        }
        return result;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"); a missing part is 0. */
    static boolean isNewer(String latest, String current) {
        String[] l = latest.split("\\.");
        String[] c = current == null ? new String[0] : current.split("\\.");
        for (int i = 0; i < Math.max(l.length, c.length); i++) {
            int a = i < l.length ? number(l[i]) : 0;
            int b = i < c.length ? number(c[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    /** The leading digits of a version part ("3b" gives 3), 0 when there are none. */
    private static int number(String part) {
        int end = 0;
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
