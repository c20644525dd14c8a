package com.zaldenex.nab;

import com.fenbetec.CustomAsyncTask;
import com.fenbetec.util.SBCLog;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Opens a contact upload job for one source ("Android" for the address book,
 * "SBCScanDeviceStored" for scanned cards) with the number of blocks to come. Gives the response
 * body, {"job":{"jobId"}}, or null when the request failed.
 */
public class JobRequestTask extends CustomAsyncTask<Integer, Integer, String> {

    private final String mContextType;

    JobRequestTask(String contextType) {
        mContextType = contextType;
    }

    @Override
    protected String doInBackground(Integer... numBlocks) {
        try {
            JSONObject job = new JSONObject();
            job.put("contextType", mContextType);
            job.put("numBlocks", numBlocks[0]);
            HttpPost post = new HttpPost(CircleBackTasks.BASE_PATH + "jobs/contactupload");
            SyncServiceClient.authorize(post);
            SyncServiceClient.setJson(post, new JSONObject().put("job", job));
            return SyncServiceClient.execute(post);
        } catch (Exception exception) {
            SBCLog.e("Job request failed for " + mContextType, exception);
            return null;
        }
    }
}
