/*
 * Goes through every card except those getAllCardsIdExceptHT leaves out. For each card that has a
 * CircleBack id, an existing image file and no uploaded mark, it PUTs the JPEG bytes to that
 * contact's business-card path. After a successful PUT it marks the card as uploaded. A failed
 * card is logged and the loop moves on.
 */
package com.zaldenex.nab;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.CustomAsyncTask;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileInputStream;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Uploads the image of every card side that has a CircleBack id and was not uploaded since it was
 * last photographed, to that CircleBack contact. Any failed upload makes the result false.
 */
public class BusinessCardUploadTask extends CustomAsyncTask<Void, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = true;
        BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
        for (long cardId : store.getAllCardsIdExceptHT()) {
            String cbId = store.getCardCBId(cardId);
            File image = store.getImagePath(cardId);
            // A card with no CircleBack id yet is skipped until a later run finds one.
            if (cbId == null || !image.exists() || store.isBusinessCardImageUploaded(cardId)) {
                continue;
            }
            try {
                HttpPut put = new HttpPut(CircleBackTasks.BASE_PATH + "contacts/" + cbId + "/businesscard/" + cardId);
                SyncServiceClient.authorize(put);
                put.setHeader("Content-Type", "image/jpeg");
                // The whole image is read into memory before it is sent.
                put.setEntity(new ByteArrayEntity(PhotoUploadTask.readAll(new FileInputStream(image))));
                SyncServiceClient.execute(put);
                // The card is marked only after execute returns without throwing. A failed card
                // stays unmarked and is tried again on the next run.
                store.setBusinessCardUploadStatus(cardId, 1);
            } catch (Exception exception) {
                SBCLog.e("Business card upload failed for card " + cardId, exception);
                success = false;
            }
        }
        // Returns true when every card was skipped or uploaded, including when there are no cards.
        return success;
    }
}
