/*
 * Runs one contact-sync pass as a chain of background tasks joined through handleCode: each task
 * reports a CODE from its onPostExecute, and handleCode chooses the next step. A pass first hands
 * off to NabTaskCreator and SBCTaskCreator, then runs the older chain here: it registers if
 * needed, parses the NAB and SBC batches, requests a server job for each batch, uploads it and
 * checks the job status, then moves the uploaded rows from temporary tables into local storage.
 * After that it downloads server contact ids, directly or page by page from a server-side cache,
 * uploads photos and business cards, and ends in finishTasks. The singleton's fields hold the
 * per-pass state (batches, block counts where -1 means no batch, job ids, cache id, photo ids,
 * failure count), and the static RUNNING flag blocks overlapping automatic starts. The first five
 * failures in a pass lead to a retry or a restart; the sixth stops the pass.
 */
package com.zaldenex.nab;

import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.telsavex.NabTaskCreator;
import com.telsavex.SBCTaskCreator;
import com.fenbetec.BizCard;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.CustomAsyncTask;
import com.fenbetec.GeneralUtils;
import com.fenbetec.HttpLogHelper;
import com.fenbetec.RequestLog;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.VersionUtils;
import com.fenbetec.util.SBCLog;
import com.utility.AppExtensionKt;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleBackTasks {
    /**
     * Sets maxRecords for the first download and the page size of the first cached page. Later
     * cached pages use the page size the server reports back, not this value.
     */
    private static final int PAGE_SIZE = 500;
    /**
     * Declared as a double so the block count divides in floating point. For example, 501 contacts
     * / 250.0 = 2.004, and ceil gives 3 blocks. With integer division the result would be 2 before
     * ceil, and the last contact would fall outside every block.
     */
    static final double PER_BLOCK = 250;
    /**
     * checkStatus and checkStatusSBC compare the job-status result against this exact string. Any
     * other result, STATUS_FAILED's value included, goes down the status-failure path.
     */
    static final String STATUS_SUCCESS = "JobCompleted";
    static final String STATUS_FAILED = "JobFailed";
    /**
     * Root URL of the sync service. clearCacheOnServer uses it to build the cache DELETE request.
     * A system property can override it; otherwise the build type picks the default.
     */
    public static String BASE_PATH;

    private static CircleBackTasks _instance = null;
    /**
     * One-permit semaphore behind tryAcquire and release. pause and resume change its permit count
     * directly instead of waiting for it.
     */
    private static Semaphore _lock = new Semaphore(1);
    /**
     * Static, so it is shared no matter which instance calls. startTasks sets it, and finishTasks
     * or an exhausted retry count clears it. While it is true, startTasks turns away only starts
     * where isStartFromUser is false.
     */
    private static boolean RUNNING = false;
    /**
     * Master switch, checked together with the non-enterprise and opt-in tests. When off,
     * parseContacts skips the NAB batch, stats are not sent, and a failure does not restart the
     * pass.
     */
    public boolean ENABLE_NAB_UPLOAD = true;
    static {
        // Both this static block and the constructor read the property. A value set after the
        // class loads therefore takes effect when an instance is created.
        BASE_PATH = System.getProperty("bizcard.circleback.sync.url", CommonUtils.isProdBuild() ? "https://core-api.sync-service.example/v1_2/"
                : "https://core-api.qa.sync-service.example/v1_2/");
    }

    /**
     * Job id returned by jobRequest, later passed to NabUploadTask and JobStatusTask. When
     * executeOldFlow finds it null, the pass has to request a new job before uploading.
     */
    private String mJobId;
    private String mJobIdSBC;

    /**
     * Parsed NAB batch. uploadContacts sets it back to null after a successful upload, so a later
     * executeOldFlow parses again instead of re-sending it.
     */
    private JSONArray mContacts;
    private JSONArray mContactsSBC;

    /**
     * Number of PER_BLOCK-sized blocks in the NAB batch, passed to JobRequestTask. -1 means there
     * is no NAB batch this pass. The int default of 0 before the first parse also makes
     * executeOldFlow parse.
     */
    private int mNumBlocks;
    private int mNumBlocksSBC;

    /**
     * Server cache id, set when a download exceeds the threshold. clearCacheOnServer sets it back
     * to null after it sends the delete.
     */
    private String mCacheId;
    /**
     * Failure count shared by every failure code in a pass. Only finishTasks resets it, so retries
     * of different steps all count toward the same limit.
     */
    private int mNumFails = 0;

    /**
     * Maps ids supplied through addPhotoId to photo ids. PhotoUploadTask receives this map, and
     * finishTasks clears it.
     */
    private Map<Long, Long> mPhotoIds = new HashMap<>();
    /**
     * Raw ids collected through addRawId during a pass. The list is emptied only in finishTasks.
     */
    private List<Long> mRawIds = new ArrayList<>();
    /**
     * Statistics recorded by setStatistics and sent by uploadStatistics. They stay zero until
     * setStatistics runs.
     */
    private int mNumContacts;
    private int mNumDupes;
    private int mNumNoNames;
    private int mNumNoPhoneEmails;
    /**
     * Per-account counts keyed as "type;name". uploadStatistics adds the sources parameter only
     * when this is non-null.
     */
    private JSONObject mAccounts;

    private int mNumContactsSBC;
    private int mNumNoNamesSBC;
    private int mNumNoPhoneEmailsSBC;

    /**
     * Re-reads the sync URL property, so each new instance picks up the property's current value.
     */
    protected CircleBackTasks() {
        BASE_PATH = System.getProperty("bizcard.circleback.sync.url", CommonUtils.isProdBuild() ? "https://core-api.sync-service.example/v1_2/"
                : "https://core-api.qa.sync-service.example/v1_2/");
    }

    /**
     * Creates the single instance on first use. Every step of the chain reads and writes state on
     * this one object.
     */
    public static CircleBackTasks getInstance() {
        if (_instance == null) {
            _instance = new CircleBackTasks();
        }
        return _instance;
    }

    /**
     * Non-blocking. Returns false when another holder has the permit or after pause has drained
     * it.
     */
    static boolean tryAcquire() {
        return _lock.tryAcquire();
    }

    /**
     * Adds one permit. Each extra call raises the count above one, and more than one caller can
     * then acquire.
     */
    public static void release() {
        _lock.release();
    }

    /**
     * Removes every permit, so tryAcquire returns false until release or resume adds one back.
     */
    public static void pause() {
        _lock.drainPermits();
    }

    /**
     * Drains first, then adds one permit, so the count ends at exactly one. For example, if extra
     * releases had pushed it to 3, it returns to 1.
     */
    public static void resume() {
        _lock.drainPermits();
        _lock.release();
    }

    /**
     * Stores a BasicScheme under the "preemptive-auth" key. PreemptiveAuth reads that key to
     * attach credentials before the server sends any challenge.
     */
    static BasicHttpContext getPreemptAuthContext() {
        BasicScheme basicAuth = new BasicScheme();
        BasicHttpContext preemptiveAuth = new BasicHttpContext();
        preemptiveAuth.setAttribute("preemptive-auth", basicAuth);
        return preemptiveAuth;
    }

    /**
     * Appends the given id to the display-photo URI and opens it read-only. An IOException is
     * logged and null returned, so callers must check for null and close any descriptor they get.
     */
    static AssetFileDescriptor getPhoto(long contactId) {
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI,
                contactId);
        AssetFileDescriptor afd = null;
        try {
            afd = ScanBizCardApplication.getInstance()
                    .getContentResolver().openAssetFileDescriptor(photoUri, "r");
        } catch (IOException exception) {
            SBCLog.e("Error opening photo for contact-"
                    + contactId, exception);
        }
        return afd;
    }

    /**
     * Returns a new client on every call. No connection state is shared between the requests made
     * here.
     */
    public DefaultHttpClient getClient() {
        return new DefaultHttpClient();
    }

    public void addRawId(long id) {
        mRawIds.add(id);
    }

    List<Long> getRawIds() {
        return mRawIds;
    }

    /**
     * Writes a row to CircleBackDB's temporary table. saveContactsToDb later copies those rows
     * into the main store.
     */
    void addDBContact(long id, String rawId, int type) {
        CircleBackDB.getInstance(
                ScanBizCardApplication.getInstance().getApplicationContext())
                .addContactToTempTable(id, rawId, type);
    }

    /**
     * A repeated id overwrites its earlier photo id.
     */
    void addPhotoId(long cbId, long photoId) {
        mPhotoIds.put(cbId, photoId);
    }

    /**
     * Stores the NAB parse statistics that uploadStatistics adds to the SBC statistics and sends.
     */
    void setStatistics(int numContacts, int dupes, int noNames,
            int noPhoneEmails, JSONObject accounts) {
        mNumContacts = numContacts;
        mNumDupes = dupes;
        mNumNoNames = noNames;
        mNumNoPhoneEmails = noPhoneEmails;
        mAccounts = accounts;
    }

    void setStatisticsSBC(int numContactsSBC, int noNamesSBC, int noPhoneEmailsSBC) {
        mNumContactsSBC = numContactsSBC;
        mNumNoNamesSBC = noNamesSBC;
        mNumNoPhoneEmailsSBC = noPhoneEmailsSBC;
    }

    /**
     * Results reported by each step. handleCode gives most of them a next step; the remaining
     * failure codes go to its default branch.
     */
    public enum CODE {
        NAB_USER_ID_SUCCESS,
        NAB_PARSE_SUCCESS,
        SBC_PARSE_SUCCESS,
        ANON_REG_SUCCESS,
        ANON_REG_FAIL,
        CONTACTS_SUCCESS,
        SBC_CONTACTS_SUCCESS,
        CONTACTS_FAIL,
        SBC_CONTACTS_FAIL,
        JOB_REQ_SUCCESS,
        SBC_JOB_REQ_SUCCESS,
        JOB_REQ_FAIL,
        SBC_JOB_REQ_FAIL,
        UPLOAD_SUCCESS,
        SBC_UPLOAD_SUCCESS,
        UPLOAD_FAIL,
        SBC_UPLOAD_FAIL,
        STATUS_SUCCESS,
        SBC_STATUS_SUCCESS,
        STATUS_FAIL,
        SBC_STATUS_FAIL,
        CONTACTS_SAVED_TO_DB,
        SBC_CONTACTS_SAVED_TO_DB,
        CONTACTS_SAVING_TO_DB_FAILED,
        SBC_CONTACTS_SAVING_TO_DB_FAILED,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_FAIL,
        CACHED_DOWNLOAD_SUCCESS,
        CACHED_DOWNLOAD_FAIL,
        PHOTO_SUCCESS,
        SBC_PHOTO_SUCCESS,
        PHOTO_FAIL,
        SBC_PHOTO_FAIL
    }

    /**
     * Runs on whichever thread reports the code, usually from a task's onPostExecute. It starts
     * the next step and returns without waiting for it to finish.
     */
    public void handleCode(CODE result) {
        switch (result) {
        // sendCBUserId runs on its own and never reports a code, so parsing starts at once and
        // does not depend on that request succeeding.
        case ANON_REG_SUCCESS:
            sendCBUserId();
            parseContacts();
            break;
        // The NAB result only sets mContacts and mNumBlocks, so SBC parsing always comes next,
        // even with an empty NAB batch.
        case CONTACTS_SUCCESS:
            parseSBCContacts();
            break;
        case JOB_REQ_SUCCESS:
            uploadContacts();
            break;
        case UPLOAD_SUCCESS:
            checkStatus();
            break;
        case STATUS_SUCCESS:
            saveContactsToDb();
            break;
        case CONTACTS_SAVED_TO_DB:
            // The first upload is recorded here, after the NAB rows have been saved locally.
            CircleBackPreferences.setFirstUpload();
            // -1 means there is no SBC batch, so the SBC job is skipped and the pass goes straight
            // to the download. Any other value, including 0, goes to jobRequestSBC, which checks
            // the server flag again.
            if (mNumBlocksSBC == -1) {
                handleCode(CODE.SBC_CONTACTS_SAVED_TO_DB);
            } else {
                jobRequestSBC();
            }
            break;
        case SBC_CONTACTS_SUCCESS:
            // The stats request runs alongside the job request and reports no code, so a stats
            // failure does not affect the pass.
            if (ENABLE_NAB_UPLOAD && !VersionUtils.isEnterpriseUser()
                && CircleBackPreferences.getOptin()) {
                uploadStatistics();
            }
            // With no NAB batch, the NAB job, upload and status steps are skipped. The SBC save
            // then leads to the download.
            if (mNumBlocks == -1) {
                jobRequestSBC();
            } else {
                jobRequest();
            }
            break;
        case SBC_JOB_REQ_SUCCESS:
            uploadContactsSBC();
            break;
        case SBC_UPLOAD_SUCCESS:
            checkStatusSBC();
            break;
        case SBC_STATUS_SUCCESS:
            saveSBCContactsToDb();
            break;
        case SBC_CONTACTS_SAVED_TO_DB:
            downloadContacts();
            break;
        case DOWNLOAD_SUCCESS:
        case CACHED_DOWNLOAD_SUCCESS:
            uploadPhotos();
            break;
        case PHOTO_SUCCESS:
            uploadBusinessCard();
            break;
        case SBC_PHOTO_SUCCESS:
            finishTasks();
            break;
        case CONTACTS_SAVING_TO_DB_FAILED:
            CircleBackPreferences.trackError(result.name());
            // Postfix ++ compares the old value: counts 0 to 4 retry, which is five retries. The
            // sixth failure (count 5) stops the pass without calling finishTasks.
            if (mNumFails++ < 5) {
                saveContactsToDb();
            } else {
                RUNNING = false;
            }
            break;
        case DOWNLOAD_FAIL:
        // Both download failures restart from a fresh downloadContacts, so a failed cached page or
        // cache delete repeats the whole download.
        case CACHED_DOWNLOAD_FAIL:
            CircleBackPreferences.trackError(result.name());
            if (mNumFails++ < 5) {
                downloadContacts();
            } else {
                RUNNING = false;
            }
            break;
        case PHOTO_FAIL:
            CircleBackPreferences.trackError(result.name());
            if (mNumFails++ < 5) {
                uploadPhotos();
            } else {
                RUNNING = false;
            }
            break;
        // Once retries run out, RUNNING is cleared but per-pass state is kept. A later pass
        // therefore continues from the stored batches and job ids.
        case SBC_PHOTO_FAIL:
            CircleBackPreferences.trackError(result.name());
            if (mNumFails++ < 5) {
                uploadBusinessCard();
            } else {
                RUNNING = false;
            }
            break;
        // Continues through NabTaskCreator's upload, whose completion callback starts SBC parsing
        // in SBCTaskCreator. Enterprise users stop here.
        case NAB_PARSE_SUCCESS:
            if (!VersionUtils.isEnterpriseUser()){
                NabTaskCreator.INSTANCE.uploadContacts(()->{
                    SBCTaskCreator.INSTANCE.parseSBCContacts();
                });
            }
            break;
        // When the SBC upload succeeds, the older chain in this class starts, beginning with
        // executeOldFlow.
        case SBC_PARSE_SUCCESS:
            SBCTaskCreator.INSTANCE.uploadSBCContacts(new SBCTaskCreator.SBCTaskListener() {
                @Override
                public void onSuccess() {
                    // Posts to the main looper, so executeOldFlow runs on the main thread whatever
                    // thread called onSuccess.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            executeOldFlow();
                        }
                    });
                }
            });
            break;

        // Enterprise users stop here, and RUNNING stays set.
        case NAB_USER_ID_SUCCESS:
            if (!VersionUtils.isEnterpriseUser()){
                NabTaskCreator.INSTANCE.parseNabContacts();
            }
            break;
        // Reached by ANON_REG_FAIL, CONTACTS_FAIL, the job, upload and status failures, and
        // SBC_CONTACTS_SAVING_TO_DB_FAILED. RUNNING is cleared before startTasks(false), since
        // that call refuses to start while the flag is set.
        default:
            CircleBackPreferences.trackError(result.name());
            if (mNumFails++ < 5) {
                SBCLog.e("mNumFails=" + mNumFails);
                RUNNING = false;
                // A restart happens only if uploads are still allowed. Otherwise the pass just
                // stops, with its state kept.
                if (ENABLE_NAB_UPLOAD && !VersionUtils.isEnterpriseUser()
                        && CircleBackPreferences.getOptin()) {
                    startTasks(false);
                }
            } else {
                RUNNING = false;
            }
            break;
        }
    }

    /**
     * Synchronized, so two starts on this instance cannot both pass the RUNNING check at once. A
     * user-started call passes even while a pass is running.
     */
    public synchronized void startTasks(boolean isStartFromUser) {
        if (RUNNING && !isStartFromUser) {
            SBCLog.w("CircleBackTasks are already running, cannot begin upload");
            return;
        }
        RUNNING = true;
        // An empty stored user id is fetched first. Either way, the chain goes on through
        // NAB_USER_ID_SUCCESS.
        if (CircleBackPreferences.getTelsaVexUserId().isEmpty()) {
            NabTaskCreator.INSTANCE.fetchUserId(() -> handleCode(CODE.NAB_USER_ID_SUCCESS));
        } else {
            Log.e("LogTAG", "in circlebacktask size of app stored list size is  :");
            handleCode(CODE.NAB_USER_ID_SUCCESS);
        }
    }

    /**
     * Picks the first step still needed, so a restarted pass reuses work the earlier attempt kept.
     */
    private void executeOldFlow() {
        AppExtensionKt.showMessage(ScanBizCardApplication.getInstance(), "Old Nab flow started.");
        // Without a login, the pass registers anonymously first. A successful registration leads
        // to parsing.
        if (!CircleBackPreferences.isLoggedIn()) {
            anonymousRegister();
        } else {
            // No batch or no block count means the NAB contacts must be parsed again.
            if (mContacts == null || mContacts.length() < 1 || mNumBlocks < 1) {
                parseContacts();
            } else {
                // A batch with no job needs a job request. A batch that already has a job id is
                // uploaded under that job.
                if (mJobId == null) {
                    jobRequest();
                } else {
                    uploadContacts();
                }
            }
        }
    }

    /**
     * Ends a pass: it finalizes CircleBackDB's pending deletions and resets every per-pass field,
     * so the next pass starts from scratch.
     */
    private void finishTasks() {
        CircleBackDB
                .getInstance(
                        ScanBizCardApplication.getInstance()
                                .getApplicationContext()).finishDelete();
        mContacts = null;
        mContactsSBC = null;
        // -1 in both counts marks "no batch", the same meaning the parse steps give it.
        mNumBlocks = -1;
        mNumBlocksSBC = -1;
        mRawIds.clear();
        mPhotoIds.clear();
        mJobId = null;
        mJobIdSBC = null;
        mNumFails = 0;
        RUNNING = false;
    }

    /**
     * Copies every temp-table row (id, data, source in columns 1 to 3) into the main CircleBackDB
     * store. Then it reports CONTACTS_SAVED_TO_DB, or the save failure, which is retried.
     */
    private void saveContactsToDb() {
        new CustomAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                CircleBackDB cbDb = CircleBackDB
                        .getInstance(ScanBizCardApplication.getInstance()
                                .getApplicationContext());
                Cursor c = cbDb.getContactsFromTemp();
                try {
                    // An empty temp table is still a success. The table is cleared and true
                    // returned.
                    if (c.getCount() > 0) {
                        while (c.moveToNext()) {
                            long id = c.getLong(1);
                            String cbData = c.getString(2);
                            int source = c.getInt(3);
                            cbDb.sendContactToDb(id, cbData, source);
                        }
                    }
                    // Cleared only after every row is copied. If a row throws, the temp rows stay
                    // and the retry copies them all again.
                    cbDb.clearTempTable();
                    return true;
                } catch (Exception exception) {
                    SBCLog.e(
                            "Error while saving uploaded contacts", exception);
                } finally {
                    // The cursor is closed on success and failure alike.
                    c.close();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    SBCLog.i("Nab Uploaded contacts saved to local DB");
                    handleCode(CODE.CONTACTS_SAVED_TO_DB);
                } else {
                    handleCode(CODE.CONTACTS_SAVING_TO_DB_FAILED);
                }
            }

        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                (Void[]) null);
    }

    /**
     * Moves SBC rows (id and data in columns 0 and 1) from the data store's temp table into the
     * main store. It reports SBC_CONTACTS_SAVED_TO_DB, or a failure that takes handleCode's
     * default branch.
     */
    private void saveSBCContactsToDb() {
        new CustomAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                BizCardDataStore db = ScanBizCardApplication.getInstance().getDataStore();
                Cursor c = db.getContactsFromTemp();
                try {
                    if (c.getCount() > 0) {
                        while (c.moveToNext()) {
                            long id = c.getLong(0);
                            String cbData = c.getString(1);
                            db.sendContactToDb(id, cbData);
                            // a two-sided card stores the same data for its other side
                            BizCard bizCard = new BizCard(id);
                            // Single-sided cards return null here and get one write. Two-sided
                            // cards get a second write with the same data.
                            if(bizCard.getOtherSideId() != null){
                                db.sendContactToDb(bizCard.getOtherSideId(), cbData);
                            }
                        }
                    }
                    // As with the NAB save, the temp table is cleared only after all rows are
                    // written.
                    db.clearTempTable();
                    return true;
                } catch (Exception exception) {
                    SBCLog.e(
                            "Error while saving uploaded contacts", exception);
                } finally {
                    c.close();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    SBCLog.i("Uploaded contacts saved to local DB");
                    handleCode(CODE.SBC_CONTACTS_SAVED_TO_DB);
                } else {
                    handleCode(CODE.SBC_CONTACTS_SAVING_TO_DB_FAILED);
                }
            }

        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                (Void[]) null);
    }

    /**
     * Sends the user id and URL-encoded device id with a GET and logs the response. It reports no
     * code, and the chain goes on without it.
     */
    private void sendCBUserId() {
        new CustomAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String encDid = "";
                try {
                    try {
                        String deviceId = GeneralUtils.getDeviceId();
                        // If the device id is null, the encode throws NullPointerException. A
                        // placeholder built from the current millisecond time is sent instead, for
                        // example "invalid_" followed by the millisecond value.
                        encDid = URLEncoder.encode(deviceId, "UTF-8");
                    } catch (NullPointerException exception) {
                        encDid = "invalid_" + System.currentTimeMillis();
                    }
                    // The endpoint can be overridden by a system property and falls back to a
                    // fixed default.
                    StringBuilder url = new StringBuilder(
                            System.getProperty("bizcard.contactsapp.storecbid.url", "https://www.contacts-app.example/store_cb_id.php"));
                    url.append("?enc_device_id=" + encDid);
                    url.append("&cb_id=" + CircleBackPreferences.getUserId());
                    HttpClient client = CircleBackTasks.getInstance().getClient();

                    SBCLog.i("store_cb_id.php Request : " + url.toString());
                    HttpGet get = new HttpGet(url.toString());
                    RequestLog logEntry = new RequestLog();
                    logEntry.setmUrl(url.toString());
                    HttpResponse response = client.execute(get);
                    String serialized = CommonUtils.getStreamContents(response
                            .getEntity().getContent());
                    logEntry.setResponse(serialized);
                    HttpLogHelper.getInstance().writeLogs(logEntry);
                    SBCLog.i("store_cb_id.php Response-" + serialized);
                } catch (IOException exception) {
                    SBCLog.e("Error sending cb user id",
                            exception);
                }
                return null;
            }
        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                (Void[]) null);
    }

    /**
     * Reads the user id and access id from the registration response into CircleBackPreferences,
     * then reports ANON_REG_SUCCESS.
     */
    private void anonymousRegister() {
        new AnonymousRegistrationTask() {

            @Override
            protected void onPostExecute(String result) {
                try {
                    // Any JSONException, or NullPointerException from an absent response, falls
                    // through to ANON_REG_FAIL. That code is handled by the default
                    // retry-and-restart branch.
                    JSONObject response = new JSONObject(result);
                    CircleBackPreferences.setUserId(response.getJSONObject("user").getString("id"));
                    CircleBackPreferences.setAccessId(response
                            .getJSONObject("token").getString("accessId"));
                    SBCLog.i("AnonymousRegistration-Success");
                    handleCode(CODE.ANON_REG_SUCCESS);
                    return;
                } catch (JSONException exception) {
                    SBCLog.e("JSONException-" + result,
                            exception);
                } catch (NullPointerException exception) {
                    SBCLog.e("No response from server",
                            exception);
                }
                SBCLog.i("AnonymousRegistration-Fail");
                handleCode(CODE.ANON_REG_FAIL);
            }
        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                (Void[]) null);
    }

    /**
     * Builds the NAB batch only when uploads are allowed. Every path ends in CONTACTS_SUCCESS or
     * CONTACTS_FAIL, with mNumBlocks set to -1 whenever there is nothing to send.
     */
    private void parseContacts() {
        if (ENABLE_NAB_UPLOAD && !VersionUtils.isEnterpriseUser()
                && CircleBackPreferences.getOptin()) {
            SBCLog.i("Beginning to parse contacts");
            new NabContactTask(ScanBizCardApplication.getInstance()) {

                @Override
                protected void onPostExecute(JSONArray result) {
                    if (result != null) {
                        if (result.length() > 0) {
                            SBCLog.i("Found and converted "
                                    + result.length() + " contacts");
                            mContacts = result;
                            // For example, 750 contacts give ceil(750 / 250.0) = 3 blocks.
                            mNumBlocks = (int) Math.ceil(mContacts.length()
                                    / PER_BLOCK);
                            handleCode(CODE.CONTACTS_SUCCESS);
                        } else {
                            // An empty result still counts as success, so SBC parsing proceeds
                            // with the NAB batch marked -1.
                            SBCLog.i("No nab contacts to send, begining to parse sbc contacts.");
                            mNumBlocks = -1;
                            handleCode(CODE.CONTACTS_SUCCESS);
                        }
                    } else {
                        // A null result is a parse failure. It goes through the default branch,
                        // which may restart the pass.
                        mContacts = null;
                        mNumBlocks = -1;
                        handleCode(CODE.CONTACTS_FAIL);
                    }
                }

            }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                    (Void[]) null);
        } else {
            // With uploads disabled, the NAB steps are skipped and the pass continues to SBC
            // parsing.
            mContacts = null;
            mNumBlocks = -1;
            handleCode(CODE.CONTACTS_SUCCESS);
        }
    }

    /**
     * Builds the SBC batch. When neither batch has anything to send, the pass ends at once through
     * finishTasks, skipping the download and photo steps.
     */
    private void parseSBCContacts() {
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
        // A server-controlled flag that defaults to false when missing. While it is off, no SBC
        // batch is ever built.
        boolean isEnableSBCMongoUpload = prefs.getBoolean("enable_sbc_mongo_upload", false);
        if (isEnableSBCMongoUpload == false) {
            SBCLog.i("Uploading of SBC Contact is off from server");
            // With the flag off, mNumBlocksSBC is left as it was. jobRequestSBC checks the same
            // flag and skips the SBC job.
            if (mNumBlocks == -1) {
                finishTasks();
            } else {
                handleCode(CODE.SBC_CONTACTS_SUCCESS);
            }
        } else if (ENABLE_NAB_UPLOAD && !VersionUtils.isEnterpriseUser()
                && CircleBackPreferences.getOptin()) {
            SBCLog.i("Beginning to parse sbc scanned contacts");
            new SBCContactTask(ScanBizCardApplication.getInstance()) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // on the first SBC upload after the new pipeline, mark all cards unsynced
                    if(CircleBackPreferences.getFirstSBCUploadAfterNewPipeline()){
                        CircleBackPreferences.setFirstSBCUploadAfterNewPipeline();
                        ScanBizCardApplication.getInstance().getDataStore().setAllCardStatusToUnSync();
                    }
                }

                @Override
                protected void onPostExecute(JSONArray result) {
                    if (result != null) {
                        if (result.length() > 0) {
                            SBCLog.i("Found and converted "
                                    + result.length() + " sbc contacts");
                            mContactsSBC = result;
                            // For example, 260 scanned cards give ceil(260 / 250.0) = 2 blocks.
                            mNumBlocksSBC = (int) Math.ceil(mContactsSBC
                                    .length() / PER_BLOCK);
                            handleCode(CODE.SBC_CONTACTS_SUCCESS);
                        } else if (mNumBlocks == -1) {
                            SBCLog.i("No sbc contacts to send, finishing tasks");
                            finishTasks();
                        } else {
                            SBCLog.i("No sbc contacts to send, sending nab contacts");
                            mContactsSBC = null;
                            mNumBlocksSBC = -1;
                            handleCode(CODE.SBC_CONTACTS_SUCCESS);
                        }
                    } else {
                        // A null SBC result is handled like an empty one, not as a failure, so a
                        // pending NAB batch still goes ahead.
                        mContactsSBC = null;
                        mNumBlocksSBC = -1;
                        if (mNumBlocks == -1) {
                            finishTasks();
                        } else {
                            handleCode(CODE.SBC_CONTACTS_SUCCESS);
                        }
                    }
                }

            }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                    (Void[]) null);
        } else {
            mContactsSBC = null;
            mNumBlocksSBC = -1;
            if (mNumBlocks == -1) {
                finishTasks();
            } else {
                handleCode(CODE.SBC_CONTACTS_SUCCESS);
            }
        }
    }

    /**
     * Asks the server for an upload job covering mNumBlocks blocks. The "Android" source name is
     * the same value storeContactIds later matches.
     */
    private void jobRequest() {
        new JobRequestTask("Android") {
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    mJobId = response.getJSONObject("job").getString("jobId");
                    SBCLog.i("JobRequest-Success");
                    handleCode(CODE.JOB_REQ_SUCCESS);
                    return;
                } catch (JSONException exception) {
                    SBCLog.e("JSONException-" + result,
                            exception);
                } catch (NullPointerException exception) {
                    SBCLog.e("No response from server",
                            exception);
                }
                // anything besides success is a failure case
                mJobId = null;
                SBCLog.i("JobRequest-Fail");
                handleCode(CODE.JOB_REQ_FAIL);
            }

        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                mNumBlocks);
    }

    /**
     * Requests the SBC job under the "SBCScanDeviceStored" source name. storeContactIds matches
     * that name when it maps downloaded ids back to cards.
     */
    private void jobRequestSBC() {
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
        boolean isEnableSBCMongoUpload = prefs.getBoolean("enable_sbc_mongo_upload", false);
        // With the flag off, SBC_CONTACTS_SAVED_TO_DB is reported straight away, skipping the SBC
        // job, upload and save.
        if (isEnableSBCMongoUpload == false) {
            handleCode(CODE.SBC_CONTACTS_SAVED_TO_DB);
        } else {
            new JobRequestTask("SBCScanDeviceStored") {
                @Override
                protected void onPostExecute(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        mJobIdSBC = response.getJSONObject("job").getString(
                                "jobId");
                        SBCLog.i("SBC JobRequest-Success");
                        handleCode(CODE.SBC_JOB_REQ_SUCCESS);
                        return;
                    } catch (JSONException exception) {
                        SBCLog.e("JSONException-" + result,
                                exception);
                    } catch (NullPointerException exception) {
                        SBCLog.e("No response from server",
                                exception);
                    }
                    // anything besides success is a failure case
                    mJobIdSBC = null;
                    SBCLog.i("SBC JobRequest-Fail");
                    handleCode(CODE.SBC_JOB_REQ_FAIL);
                }

            }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                    mNumBlocksSBC);
        }
    }

    /**
     * Uploads mContacts under mJobId. Success leads to the job-status check; failure goes to the
     * default branch.
     */
    private void uploadContacts() {
        new NabUploadTask(mJobId) {
            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    SBCLog.i("NabUpload-Success");
                    // When there is no SBC batch, the shared modified and deleted counters are set
                    // back to zero here.
                    if (mContactsSBC == null) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("NABContactsModified",
                                NabUploadTask.NAB_CONTACTS_MODIFIED_COUNT);
                        params.put("ScannedContactsModified",
                                SBCContactsUploadTask.SBC_CONTACTS_MODIFIED_COUNT);
                        params.put("NABContactsDeleted",
                                NabUploadTask.NAB_CONTACTS_DELETED_COUNT);
                        SBCContactsUploadTask.SBC_CONTACTS_MODIFIED_COUNT = 0;
                        NabUploadTask.NAB_CONTACTS_DELETED_COUNT = 0;
                        NabUploadTask.NAB_CONTACTS_MODIFIED_COUNT = 0;
                    }
                    // Dropping the uploaded batch makes any later executeOldFlow parse contacts
                    // again.
                    mContacts = null;
                    handleCode(CODE.UPLOAD_SUCCESS);
                } else {
                    SBCLog.i("NabUpload-Fail");
                    handleCode(CODE.UPLOAD_FAIL);
                }
            }
        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                mContacts);
    }

    /**
     * Uploads the SBC batch under mJobIdSBC and records the first SBC upload before the status
     * check.
     */
    private void uploadContactsSBC() {
        new SBCContactsUploadTask(mJobIdSBC) {
            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    SBCLog.i("SBC Upload-Success");
                    if (mContactsSBC != null) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("NABContactsModified",
                                NabUploadTask.NAB_CONTACTS_MODIFIED_COUNT);
                        params.put("ScannedContactsModified",
                                SBCContactsUploadTask.SBC_CONTACTS_MODIFIED_COUNT);
                        params.put("NABContactsDeleted",
                                NabUploadTask.NAB_CONTACTS_DELETED_COUNT);
                        SBCContactsUploadTask.SBC_CONTACTS_MODIFIED_COUNT = 0;
                        NabUploadTask.NAB_CONTACTS_DELETED_COUNT = 0;
                        NabUploadTask.NAB_CONTACTS_MODIFIED_COUNT = 0;
                    }
                    // Set only on success, after the shared counters have been handled.
                    CircleBackPreferences.setFirstUploadSBC();
                    handleCode(CODE.SBC_UPLOAD_SUCCESS);
                } else {
                    SBCLog.i("SBC Upload-Fail");
                    handleCode(CODE.SBC_UPLOAD_FAIL);
                }
            }
        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                mContactsSBC);
    }

    /**
     * Success requires the status to equal STATUS_SUCCESS exactly. Otherwise STATUS_FAIL takes the
     * default branch.
     */
    private void checkStatus() {
        new JobStatusTask() {
            @Override
            protected void onPostExecute(String result) {
                if (result.equals(CircleBackTasks.STATUS_SUCCESS)) {
                    handleCode(CODE.STATUS_SUCCESS);
                } else {
                    handleCode(CODE.STATUS_FAIL);
                }

            }
        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                mJobId);
    }

    /**
     * Same check as checkStatus, for the SBC job id. Success leads to saving the SBC rows locally.
     */
    private void checkStatusSBC() {
        new JobStatusTask() {
            @Override
            protected void onPostExecute(String result) {
                if (result.equals(CircleBackTasks.STATUS_SUCCESS)) {
                    handleCode(CODE.SBC_STATUS_SUCCESS);
                } else {
                    handleCode(CODE.SBC_STATUS_FAIL);
                }

            }
        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                mJobIdSBC);
    }

    /**
     * Sends one GET with the combined NAB and SBC statistics. It reports no code, and
     * setStatsUpload(true) runs only after a response has been read.
     */
    private void uploadStatistics() {
        new CustomAsyncTask<Void, Integer, String>() {
            private static final String K_TYPE = "sourceType";
            private static final String K_NAME = "sourceName";
            private static final String K_COUNT = "sourceCount";

            @Override
            protected String doInBackground(Void... params) {
                String encDid = "";
                try {
                    try {
                        String deviceId = GeneralUtils.getDeviceId();
                        encDid = URLEncoder.encode(deviceId, "UTF-8");
                    } catch (NullPointerException exception) {
                        encDid = "invalid_" + System.currentTimeMillis();
                    }
                    // Each key is split at ";" into account type and name. For example,
                    // "typeA;nameB" with count 12 becomes
                    // {"sourceType":"typeA","sourceName":"nameB","sourceCount":12}.
                    JSONArray accounts = new JSONArray();
                    if (mAccounts != null) {
                        Iterator<String> keys = mAccounts.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String accountType = key.split(";")[0];
                            String accountName = key.split(";")[1];
                            int count = mAccounts.getInt(key);
                            JSONObject obj = new JSONObject();
                            obj.put(K_TYPE, accountType);
                            obj.put(K_NAME, accountName);
                            obj.put(K_COUNT, count);
                            accounts.put(obj);
                        }
                    }
                    String accountsString = accounts.toString();
                    // The JSON array is URL-encoded before it is appended. An empty array still
                    // produces the non-empty text "[]", which gets encoded too.
                    if (accountsString != null
                            && accountsString.trim().length() > 0) {
                        accountsString = URLEncoder.encode(
                                accounts.toString(), "UTF-8");
                    }
                    StringBuilder url = new StringBuilder(
                            System.getProperty("bizcard.contactsapp.stats.url", "https://www.contacts-app.example/collect_nab_stats.php"));
                    url.append("?device_id=" + encDid);
                    // Opt-in is sent as 1 or -1, and privacy acceptance as 1 or 0.
                    url.append("&smartocr_opt_in="
                            + (CircleBackPreferences.getOptin() ? 1 : -1));
                    url.append("&privacy_policy="
                            + (CircleBackPreferences.getPrivacy() ? 1 : 0));
                    url.append("&cb_user_id="
                            + CircleBackPreferences.getUserId());
                    // Contact, no-name and no-email/phone counts add NAB and SBC values, for
                    // example 120 + 30 = 150. The dupe count is NAB only.
                    url.append("&nab_stats_num_contacts="
                            + (mNumContacts + mNumContactsSBC));
                    url.append("&nab_stats_dupe_count=" + mNumDupes);
                    url.append("&nab_stats_no_name_count="
                            + (mNumNoNames + mNumNoNamesSBC));
                    url.append("&nab_stats_no_email_phone_count="
                            + (mNumNoPhoneEmails + mNumNoPhoneEmailsSBC));
                    // When no account data was stored, the sources parameter is left out entirely.
                    if (mAccounts == null || accountsString == null) {
                    } else {
                        // Dots are percent-encoded, while encoded colons and commas are turned
                        // back into literal characters. For example, "a.b:c,d" encodes to
                        // "a.b%3Ac%2Cd" and is sent as "a%2Eb:c,d".
                        url.append("&nab_stats_sources_serialized="
                                + accountsString.replaceAll("\\.", "%2E")
                                        .replaceAll("%3A", ":")
                                        .replaceAll("%2C", ","));
                    }
                    // Always sent with an empty value.
                    url.append("&cb_server_error=");
                    SBCLog.i("Sending NAB stats - " + url);
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url.toString());
                    RequestLog logEntry = new RequestLog();
                    logEntry.setmUrl(url.toString());
                    HttpResponse response = client.execute(get);
                    String serialized = GeneralUtils
                            .convertIStream(response.getEntity().getContent());
                    logEntry.setResponse(serialized);
                    HttpLogHelper.getInstance().writeLogs(logEntry);
                    SBCLog.i("Response-" + serialized);
                    CircleBackPreferences.setStatsUpload(true);
                } catch (JSONException | IOException exception) {
                    SBCLog.e("Error sending NAB stats",
                            exception);
                }
                return null;
            }
        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                (Void[]) null);
    }

    /**
     * Requests up to PAGE_SIZE contacts. It either stores their ids directly or, when the server
     * reports too many, switches to paged downloads from the server's cache.
     */
    private void downloadContacts() {
        StringBuilder query = new StringBuilder();
        query.append("?maxRecords=" + PAGE_SIZE);
        new CBDownloadTask() {

            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    // A null result is reported as DOWNLOAD_FAIL, which retries the whole
                    // download.
                    if (result == null) {
                        handleCode(CODE.DOWNLOAD_FAIL);
                        return;
                    }
                    JSONObject queryDetails = result
                            .getJSONObject("queryDetails");
                    // update the last download timestamp
                    long serverTime = queryDetails
                            .getLong("currentServerTime");
                    SBCLog.i("Setting servertime-" + serverTime);
                    // The server time is stored before the result is checked further, so it is
                    // saved even when a later step fails.
                    CircleBackPreferences.setLastDownloadTimestamp(serverTime);
                    // large results are kept in a server-side cache
                    if (queryDetails.has("queryExeededThreshold")
                            && queryDetails
                                    .getBoolean("queryExeededThreshold")) {
                        JSONObject resultsCacheInfo = queryDetails
                                .getJSONObject("resultsCacheInfo");
                        mCacheId = resultsCacheInfo.getString("cacheId");
                        SBCLog.i("Downloading cached contacts");
                        // Starts the cache at page 0 with PAGE_SIZE. Each later page uses the size
                        // the server returns.
                        downloadCachedContacts(0, PAGE_SIZE);
                    } else {
                        try {
                            JSONArray contactList = result
                                    .getJSONArray("contactList");
                            SBCLog.i("Downloaded contacts-"
                                    + contactList.length());
                            // storeContactIds logs its own JSON errors and does not rethrow them,
                            // so success is still reported after a partial store.
                            storeContactIds(contactList);
                            handleCode(CODE.DOWNLOAD_SUCCESS);
                        } catch (JSONException exception) {
                            SBCLog.e(
                                    "JSONException from contactList", exception);
                            handleCode(CODE.DOWNLOAD_FAIL);
                        }
                    }
                } catch (JSONException exception) {
                    SBCLog.e(
                            "JSONException after getting result", exception);
                    handleCode(CODE.DOWNLOAD_FAIL);
                }
            }

        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                query.toString());
    }

    /**
     * Fetches one page of the server cache and stores its ids, then asks for the next page or
     * clears the cache. A negative page leaves out the page parameter.
     */
    private void downloadCachedContacts(final int page, final int pageSize) {
        StringBuilder query = new StringBuilder();
        query.append("?cacheId=" + mCacheId + "&pageSize=" + pageSize);
        if (page >= 0) {
            query.append("&page=" + page);
        }

        new CBDownloadTask() {

            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    if (result == null) {
                        handleCode(CODE.CACHED_DOWNLOAD_FAIL);
                    } else {
                        // Ids are stored before the paging fields are read, so a page whose
                        // details fail to parse still keeps its ids.
                        JSONArray contactList = result
                                .getJSONArray("contactList");
                        storeContactIds(contactList);
                        JSONObject queryDetails = result
                                .getJSONObject("queryDetails");
                        SBCLog.i("queryDetails-"
                                + queryDetails.toString(1));
                        int currentPage = queryDetails.getInt("page");
                        int totalPages = queryDetails.getInt("totalPages");
                        int receivedPageSize = queryDetails.getInt("pageSize");
                        // Pages are 0-indexed. With totalPages 3, pages 0 and 1 ask for the next
                        // page, and page 2 (2 < 2 is false) ends the paging.
                        if (currentPage < totalPages - 1) {
                            SBCLog.i("Downloaded cached contacts-"
                                    + currentPage + " of " + totalPages
                                    + "(0-index, pagesize=" + receivedPageSize
                                    + ")");
                            // need to be careful here to request the same page
                            // size we just received
                            downloadCachedContacts(currentPage + 1, receivedPageSize);
                        } else {
                            SBCLog.i("Finished downloading cached contacts");
                            clearCacheOnServer();
                        }
                    }
                } catch (JSONException exception) {
                    SBCLog.e(
                            "JSONException in response from downloading cached contacts",
                            exception);
                    handleCode(CODE.CACHED_DOWNLOAD_FAIL);
                }
            }

        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                query.toString());
    }

    /**
     * Deletes the cache at BASE_PATH + "cachecontacts/" + mCacheId. Only a 200 response counts as
     * success, and that decides whether CACHED_DOWNLOAD_SUCCESS or CACHED_DOWNLOAD_FAIL is
     * reported.
     */
    private void clearCacheOnServer() {
        new CustomAsyncTask<String, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                StringBuilder sb = new StringBuilder(BASE_PATH);
                sb.append("cachecontacts/" + params[0]);
                SBCLog.i("Deleting cached contacts-" + sb.toString());
                HttpDelete del = new HttpDelete(URI.create(sb.toString()));
                // Authorization is added to the request, and the preemptive context lets
                // credentials be sent without a challenge.
                SyncServiceClient.authorize(del);
                RequestLog logEntry = new RequestLog();
                logEntry.setmUrl(sb.toString());
                HttpClient client = CircleBackTasks.getInstance().getClient();
                try {
                    HttpResponse response = client.execute(del,
                            CircleBackTasks.getPreemptAuthContext());
                    // Any other status code falls through to false without logging the response
                    // body.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        logEntry.setResponse(EntityUtils
                                .toString(response.getEntity()));
                        HttpLogHelper.getInstance().writeLogs(logEntry);
                        return true;
                    }
                } catch (ClientProtocolException exception) {
                    SBCLog.e(
                            "ClientProtocolException sending delete to contact cache",
                            exception);
                } catch (IOException exception) {
                    SBCLog.e(
                            "IOExecption sending delete to contact cache",
                            exception);
                } catch (Exception exception) {
                    SBCLog.e(
                            "Execption sending delete to contact cache",
                            exception);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cleared whatever the outcome. After a failure, the retried downloadContacts gets
                // a new cache id if one is needed.
                mCacheId = null;
                if (result != null && result) {
                    SBCLog.i("Cached contacts deleted from CB");
                    handleCode(CODE.CACHED_DOWNLOAD_SUCCESS);
                } else {
                    SBCLog.i("Error deleting cached contacts from CB");
                    handleCode(CODE.CACHED_DOWNLOAD_FAIL);
                }
            }

        }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                mCacheId);
    }

    /**
     * Maps each downloaded contact id to local records through its external sources. "android"
     * sources map a raw id in CircleBackDB; "SBCScanDeviceStored" sources set the card's id and
     * status 0.
     */
    private void storeContactIds(JSONArray contactList) {
        try {
            CircleBackDB cbDb = CircleBackDB
                    .getInstance(ScanBizCardApplication.getInstance()
                            .getApplicationContext());
            BizCardDataStore db = ScanBizCardApplication.getInstance().getDataStore();
            // A JSONException stops the loop. Contacts stored before it stay stored, and the error
            // is only logged.
            for (int i = 0; i < contactList.length(); i++) {
                JSONObject contact = contactList.getJSONObject(i);
                String contactId = contact.getString("contactId");
                JSONArray sources = contact.getJSONArray("externalSources");
                for (int j = 0; j < sources.length(); j++) {
                    JSONObject source = sources.getJSONObject(j);
                    String sourceId = source.getString("sourceContext");
                    // Source names are compared ignoring case, and any other source name is
                    // skipped.
                    if (sourceId.equalsIgnoreCase("android")) {
                        String rawId = source.getString("externalSourceId");
                        cbDb.setCirclebackId(rawId, contactId);
                    } else if (sourceId.equalsIgnoreCase("SBCScanDeviceStored")) {
                        String sbcDeviceId = source
                                .getString("externalSourceId");
                        db.setCardCBId(sbcDeviceId, contactId);
                        db.setCardStatus(sbcDeviceId, 0);
                    }
                }
            }
        } catch (JSONException exception) {
            SBCLog.e(
                    "JSONException storing contact IDs from CB", exception);
        }
    }

    /**
     * Uploads the photos collected in mPhotoIds, retrying on PHOTO_FAIL.
     */
    private void uploadPhotos() {
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
        boolean isEnableSBCPhotoUpload = prefs.getBoolean("enable_nab_photo_upload", false);
        // With the server flag missing or off, the upload is skipped and PHOTO_SUCCESS reported,
        // so the pass goes on to the business-card step.
        if (isEnableSBCPhotoUpload == false) {
            SBCLog.i("PhotoUpload is off from server");
            handleCode(CODE.PHOTO_SUCCESS);
        } else {
            new PhotoUploadTask(mPhotoIds) {
                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        SBCLog.i("PhotoUpload-success");
                        handleCode(CODE.PHOTO_SUCCESS);
                    } else {
                        SBCLog.i("PhotoUpload-fail");
                        handleCode(CODE.PHOTO_FAIL);
                    }
                }

            }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                    (Void[]) null);
        }
    }

    /**
     * Uploads business-card images as the last step. A skip ends the pass through finishTasks, and
     * success ends it through SBC_PHOTO_SUCCESS.
     */
    private void uploadBusinessCard() {
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
        boolean isEnableSBCPhotoUpload = prefs.getBoolean("enable_sbc_photo_upload", false);
        // When the flag is off, the pass ends here without reporting SBC_PHOTO_SUCCESS.
        if (isEnableSBCPhotoUpload == false) {
            SBCLog.i("Business Card upload is off from server");
            finishTasks();
        } else if (!CommonUtils.isWifiConAvailable(ScanBizCardApplication.getInstance()
                .getApplicationContext())) {
            // only upload business card if on wifi
            finishTasks();
        } else {
            new BusinessCardUploadTask() {
                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        SBCLog.i("Busincess card Upload-success");
                        handleCode(CODE.SBC_PHOTO_SUCCESS);
                    } else {
                        SBCLog.i("Busincess card PhotoUpload-fail");
                        handleCode(CODE.SBC_PHOTO_FAIL);
                    }
                }
            }.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR,
                    (Void[]) null);
        }
    }

    /**
     * HttpClient request interceptor. When the target has no auth scheme yet, it installs the
     * "preemptive-auth" scheme from the context together with the provider's credentials for the
     * target host and port. The first request then carries credentials without waiting for a
     * challenge.
     */
    public static class PreemptiveAuth implements HttpRequestInterceptor {

        public void process(HttpRequest request, HttpContext context)
                throws HttpException, IOException {

            AuthState authState = (AuthState) context
                    .getAttribute(ClientContext.TARGET_AUTH_STATE);

            // If no auth scheme avaialble yet, try to initialize it
            // preemptively
            if (authState.getAuthScheme() == null) {
                AuthScheme authScheme = (AuthScheme) context
                        .getAttribute("preemptive-auth");
                CredentialsProvider credsProvider = (CredentialsProvider) context
                        .getAttribute(ClientContext.CREDS_PROVIDER);
                HttpHost targetHost = (HttpHost) context
                        .getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                // Contexts without the "preemptive-auth" attribute pass through unchanged.
                if (authScheme != null) {
                    Credentials creds = credsProvider.getCredentials(new AuthScope(
                            targetHost.getHostName(), targetHost.getPort()));
                    // With a scheme but no credentials for this host and port, the request fails
                    // instead of going out unauthenticated.
                    if (creds == null) {
                        throw new HttpException(
                                "No credentials for preemptive authentication");
                    }
                    authState.setAuthScheme(authScheme);
                    authState.setCredentials(creds);
                }
            }

        }

    }
}
