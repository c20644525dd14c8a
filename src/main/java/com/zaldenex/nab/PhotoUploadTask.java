/*
 * Uploads each queued photo as a JPEG body in a PUT to its contact's photo path, and records the
 * photo id in CircleBackDB after each upload the server accepted.
 */
package com.zaldenex.nab;

import android.content.res.AssetFileDescriptor;

import com.fenbetec.CustomAsyncTask;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.SBCLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Uploads address-book photos to the CircleBack contacts they belong to (CircleBack id to photo
 * id). A contact whose photo can't be opened is skipped; any failed upload makes the result false.
 */
public class PhotoUploadTask extends CustomAsyncTask<Void, Integer, Boolean> {

    private final Map<Long, Long> mPhotoIds;

    PhotoUploadTask(Map<Long, Long> photoIds) {
        // a copy, as the caller clears its map when the run ends
        mPhotoIds = new HashMap<>(photoIds);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = true;
        CircleBackDB db = CircleBackDB.getInstance(ScanBizCardApplication.getInstance());
        for (Map.Entry<Long, Long> entry : mPhotoIds.entrySet()) {
            AssetFileDescriptor afd = CircleBackTasks.getPhoto(entry.getValue());
            // A photo that can't be opened is skipped without making the result false.
            if (afd == null) {
                continue;
            }
            try {
                HttpPut put = new HttpPut(CircleBackTasks.BASE_PATH + "contacts/" + entry.getKey() + "/photo");
                SyncServiceClient.authorize(put);
                put.setHeader("Content-Type", "image/jpeg");
                put.setEntity(new ByteArrayEntity(readAll(afd.createInputStream())));
                SyncServiceClient.execute(put);
                // Reached only when execute didn't throw, that is on a 2xx answer, so a failed
                // upload leaves the stored photo id as it was.
                db.setUploadedPhotoId(entry.getKey(), entry.getValue());
            } catch (Exception exception) {
                SBCLog.e("Photo upload failed for contact " + entry.getKey(), exception);
                success = false;
            } finally {
                // Closed whether or not the upload worked; a failure to close is ignored so the
                // remaining photos still go.
                try {
                    afd.close();
                } catch (Exception ignored) {
                }
            }
        }
        return success;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops at the end of the stream, where read gives -1; the stream is closed in finally
            // even when reading throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
