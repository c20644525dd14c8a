/*
 * Background upload of device-stored card contacts to one contact upload job. The block count
 * comes from CircleBackTasks.PER_BLOCK, but each block is sliced with a fixed 250. Each block is
 * wrapped as uploadData with the job id, context type, block number and incremental flag, then PUT
 * with Basic auth. A failed block is rebuilt and resent, with one error budget shared by all
 * blocks. The stored list of deleted scans is cleared only after every block has gone through. The
 * static SBC_CONTACTS_MODIFIED_COUNT adds up the contacts sent.
 */
package com.zaldenex.nab;

import android.util.Base64;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.CustomAsyncTask;
import com.fenbetec.GeneralUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.SBCLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the SBC contacts to the contact upload job in blocks of 250,
 * sending the deleted contacts along with the final block.
 */
public class SBCContactsUploadTask extends CustomAsyncTask<JSONArray, Integer, Boolean> {

	private static final String K_BLOCK_NUMBER = "blockNumber";
	private static final String K_IS_COMPLETE = "isComplete";
	private static final String K_IS_INCREMENTAL = "isIncremental";
	private static final String K_UPLOAD_DATA = "uploadData";
	private static final String CONTEXT_TYPE = "SBCScanDeviceStored";
	private static final String K_CONTEXT_TYPE = "contextType";
	private static final String K_JOB_ID = "jobId";
	private static final String K_CONTACTS = "contacts";
	private static final String K_DELETED_CONTACTS = "deletedContacts";
	private static final String K_CONTACT_ID = "contactId";
	private String mJobId;
	private CircleBackTasks mTasks;
	private BizCardDataStore mDataStore;
	/**
	 * Counts failures across the whole run and is never reset between blocks.
	 */
	private int mErrors = 0;
	/**
	 * Static and package-visible, so it keeps adding across task instances. A retried block adds
	 * its contacts again.
	 */
	static int SBC_CONTACTS_MODIFIED_COUNT = 0;

	SBCContactsUploadTask(String jobId) {

		mJobId = jobId;
		mTasks = CircleBackTasks.getInstance();
		mDataStore = ScanBizCardApplication.getInstance().getDataStore();
	}
	
	/**
	 * Formats epoch milliseconds as yyyy-MM-dd in the device's default time zone.
	 */
	private static String getDate(long ts) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);

		return sdf.format(cal.getTime());
		
	}
	
	@Override
	protected Boolean doInBackground(JSONArray... params) {

		JSONArray pimContacts = params[0];
		String url = CircleBackTasks.BASE_PATH + "jobs/contactupload/" + mJobId;
		HttpPut put;
		BasicHttpContext httpContext;
		String json;
		
		int numBlocks = 0;
		
		try {
			// For example, 600 contacts with a PER_BLOCK of 250 gives ceil(2.4) = 3 blocks. A null
			// array is caught here and leaves 0 blocks, so the loop is skipped, the deleted list
			// is still cleared and TRUE is returned.
			numBlocks = (int)Math.ceil(((double)pimContacts.length())/CircleBackTasks.PER_BLOCK);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		
		DefaultHttpClient client = mTasks.getClient();
		
		for (int i = 0; i < numBlocks; i++) {
			
			try {
				
				/*
				 * Builds the upload data
				 */
				JSONObject uploadData = new JSONObject();
				JSONArray deletedContacts = new JSONArray();
				
				// Only the last block, i equal to numBlocks minus 1, is marked complete and
				// carries the stored deleted scans. Every earlier block is marked incomplete.
				if (i >= (numBlocks - 1)) {
					
					uploadData.put(K_IS_COMPLETE, true);
					
					List<String> deletedScans = mDataStore.getSBCDeletedContacts();

					if (!deletedScans.isEmpty()) {
						
						SBCLog.i("Final block, found " + deletedScans.size() + " contacts deleted from SBC Contacts");
						for (int j = 0; j < deletedScans.size(); j++) {
							
							String deletedExternalSourceId = deletedScans.get(j);
							// A deleted scan is sent only when it has a non-null id and a stored
							// CB contact id.
							if (deletedExternalSourceId != null) {
								
								JSONObject currentDeleted =  new JSONObject();
								currentDeleted.put("externalSourceId",deletedExternalSourceId);
								
								String deletedCbId = mDataStore.getDeletedCardCBId(deletedExternalSourceId);
								
								/*
								 * No need uploading empty contact IDs
								 */
								if (deletedCbId != null) {
									currentDeleted.put(K_CONTACT_ID, deletedCbId);
									deletedContacts.put(currentDeleted);
								}
							}
						}
					}

				} else {
					
					uploadData.put(K_IS_COMPLETE, false);
					
				}
				
				uploadData.put(K_JOB_ID, mJobId);
				uploadData.put(K_CONTEXT_TYPE, CONTEXT_TYPE);
				
				JSONArray contacts = new JSONArray();
				
				// Slices 250 per block. For 600 contacts, block 2 covers indices 500 to 599
				// because the end is capped at the array length.
				int localStartIndex = i * 250;
				int localEndIndex = Math.min(localStartIndex + 250, pimContacts.length());
				
				for (int j = localStartIndex; j < localEndIndex; j++) {
					try {
						// Attempts to dig down to the point were the externalSourceId is present
						JSONObject contact = new JSONObject(pimContacts.get(j).toString());
						JSONObject extInfo = contact.getJSONObject("externalSourceInfo");
						// A contact missing externalSourceInfo or rawId throws JSONException, and
						// the inner catch skips just that contact.
						long rawId = extInfo.getLong("rawId");
												
						// rawId is only for the local lookup. Removing it from this copy keeps it
						// out of the uploaded payload while the shared object keeps it.
						extInfo.remove("rawId");
						
						String savedExternalId = mDataStore.getCardEsid(rawId);

                        // If the saved external id doesn't match the one being sent,
                        // the saved one is sent as deleted
                        if (!CommonUtils.isEmpty(savedExternalId)) {
                            if (!savedExternalId.equalsIgnoreCase(extInfo.getString("externalSourceId"))) {
                                JSONObject delContactData = new JSONObject();
                                delContactData.put("externalSourceId", savedExternalId);

                                String deletedCbId = mDataStore.getCardCBId(rawId);
                                if (deletedCbId != null) {
                                    delContactData.put("contactId", deletedCbId);
                                    deletedContacts.put(delContactData);
                                }
                            }
                        }
						
						JSONArray externalModifiedDates = ((JSONObject) pimContacts.get(j)).getJSONArray("externalModifiedDates");
						
						if (externalModifiedDates.length() > 0) {
						
							JSONObject infoParent = (JSONObject) externalModifiedDates.get(0);
							long modValue = infoParent.getLong("value");
							
							HashMap<String,Object> modData = new HashMap<String,Object>();
							modData.put("modifiedStamp", modValue);
							modData.put("modifiedDate",getDate(modValue));
							modData.put("currentDate", getDate(System.currentTimeMillis()));
							
						}
	
						contacts.put(contact);
						
					} catch (JSONException ex) {
						SBCLog.e("Error in one contact #" + j + ", skipping",ex);
					}
				}
			
				SBCLog.i("SBC Contacts Sending " + contacts.length() + " in this block");
				SBCLog.i("SBC Contacts Deleting " + deletedContacts.length() + " in this block");
				// Added before the PUT, so the count includes blocks that later fail.
				SBC_CONTACTS_MODIFIED_COUNT += contacts.length();
				uploadData.put(K_CONTACTS, contacts);
				uploadData.put(K_DELETED_CONTACTS, deletedContacts);
				uploadData.put(K_BLOCK_NUMBER, i);
				// Flags the upload as incremental once the first full upload has been recorded in
				// preferences.
				uploadData.put(K_IS_INCREMENTAL, CircleBackPreferences.firstUploadDoneSBC());
				
				JSONObject jsonData = new JSONObject();
				jsonData.put(K_UPLOAD_DATA, uploadData);
				
				json = jsonData.toString();
				
				SBCLog.v(json);

				/*
				 * Sends the upload
				 */
				SBCLog.i("SBCUpload-sending block " + i + " of " + numBlocks + "(0-index)");
				
				put = new HttpPut(url);
				// Credentials are userId and accessId joined by a colon, Base64-encoded without
				// line breaks, and rebuilt for each attempt.
				put.setHeader("Authorization", "Basic " + Base64.encodeToString((CircleBackPreferences.getUserId() + ":" + CircleBackPreferences.getAccessId()).getBytes(), Base64.NO_WRAP));
				put.setHeader("Content-Type","application/json");
				put.setEntity(new StringEntity(json, "UTF-8"));
				
				httpContext = CircleBackTasks.getPreemptAuthContext();
				// A failed request, an error status or an unreadable response throws, which sends
				// control to the retry path in the catch.
				HttpResponse response = client.execute(put, httpContext);
				json = GeneralUtils.convertIStream(response.getEntity().getContent());
				SBCLog.i("SBCUpload-block response ---- " + json + " \n" + i + " of " + numBlocks + "(0-index)");

				// The status is checked after the body is read and logged, so error replies still
				// appear in the log.
				int status = response.getStatusLine().getStatusCode();
				if (status < 200 || status >= 300) {
					throw new Exception("SBC Contacts upload block returned status " + status);
				}

				// Fails the block if the response is not JSON
				new JSONObject(json);
				
			} catch (Exception ex) {
				
				SBCLog.e("Exception sending SBC Contacts upload block #" + i + ", retrying",ex);
				// The counter is compared before it is incremented, so attempts fail with values 0
				// to 6. The seventh failure in a run returns FALSE, skipping release and leaving
				// the deleted list in place.
				if (mErrors++ > 5) {
					return Boolean.FALSE;
				}
				
				// Offsets the loop's i++ so the same block is rebuilt from scratch and resent.
				i--;
				
			}
				
			// Runs after every attempt, whether it succeeded or failed, before the next block or
			// retry.
			CircleBackTasks.release();
				
		}
		
		
		// Reached only when all blocks were accepted or there were no blocks at all.
		mDataStore.removeDeletedSBCContacts();
		return Boolean.TRUE;
		
	}
}
