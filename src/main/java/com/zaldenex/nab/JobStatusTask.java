package com.zaldenex.nab;

import com.fenbetec.CustomAsyncTask;
import com.fenbetec.util.SBCLog;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Asks the status of an upload job, waiting while the server still works on it. Gives the last
 * status ("JobCompleted", "JobFailed", ...) or "" when it could not be read.
 */
public class JobStatusTask extends CustomAsyncTask<String, Integer, String> {

    private static final int MAX_POLLS = 10;
    private static final long POLL_INTERVAL_MS = 2000;

    @Override
    protected String doInBackground(String... jobId) {
        String status = "";
        try {
            for (int poll = 0; poll < MAX_POLLS; poll++) {
                HttpGet get = new HttpGet(CircleBackTasks.BASE_PATH + "jobs/contactupload/" + jobId[0]);
                SyncServiceClient.authorize(get);
                status = new JSONObject(SyncServiceClient.execute(get)).getJSONObject("job").getString("status");
                if (status.equals(CircleBackTasks.STATUS_SUCCESS) || status.equals(CircleBackTasks.STATUS_FAILED)) {
                    break;
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (Exception exception) {
            SBCLog.e("Job status failed for " + jobId[0], exception);
        }
        return status;
    }
}
