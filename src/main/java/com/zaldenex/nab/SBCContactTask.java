/*
 * Builds one JSON contact record for each stored card flagged for sync, in a background task, and
 * returns them as an array. doInBackground walks each card's scanned items and sends each one by
 * its type to a helper, which appends a typed entry to an array on the record. Company and title
 * values are gathered by index into a per-card map and written out afterwards, and addresses are
 * added after that. getExternalSourceId then builds an identity string from the name, or else the
 * company, plus the first email or phone. Only records with a non-empty identity are registered in
 * the data store's temp table, returned and counted for the statistics sent at the end.
 */
package com.zaldenex.nab;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.fenbetec.BizCard;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.BizCardName;
import com.fenbetec.CommonUtils;
import com.fenbetec.CustomAsyncTask;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.util.SBCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBCContactTask extends CustomAsyncTask<Void, Integer, JSONArray> {

	/**
	 * Written as the sourceContext of both the externalSourceInfo object and each
	 * externalModifiedDates entry.
	 */
	private static final String SOURCE_CONTEXT = "SBCScanDeviceStored";
	/**
	 * Package-private, unlike most keys here, so other classes in the package can read these two.
	 */
	static final String K_EXTERNAL_MODIFIED_DATES = "externalModifiedDates";
	private static final String K_EXTERNAL_SOURCE_INFO = "externalSourceInfo";
	private static final String K_EXTERNAL_SOURCE_ID = "externalSourceId";
	private static final String K_SOURCE_CONTEXT = "sourceContext";
	private static final String K_RAW_ID = "rawId";
	private static final String K_FIRSTNAME = "firstName";
	private static final String K_LASTNAME = "lastName";
	private static final String K_JOBS = "jobs";
	private static final String T_WORK = "Work";
	private static final String K_ORGANIZATION = "organization";
	private static final String K_TITLE = "title";
	private static final String K_PHONES = "phones";
	private static final String T_MOBILE = "Mobile";
	private static final String K_TYPE = "type";
	private static final String T_OTHER = "Other";
	private static final String T_HOME = "Home";
	private static final String T_FAX = "Fax";
	static final String K_VALUE = "value";
	private static final String K_EMAILS = "emails";
	private static final String K_NOTES = "notes";
	private static final String T_NOTES = "Notes";
	private static final String K_URLS = "urls";
	private static final String K_ADDRESSES = "addresses";
	private static final String K_ADDRESS1 = "address1";
	private static final String K_CITY = "city";
	private static final String K_STATE = "stateOrProvince";
	private static final String K_ZIP = "postalCode";
	private static final String K_COUNTRY = "countryName";
	private static final String K_IMS = "ims";
	private static final String K_SOCIAL = "socialProfiles";
	private static final String K_PROFILE_TYPE = "profileType";
	private static final String P_LINKEDIN = "Linkedin";
	private static final String P_TWITTER = "Twitter";
	private static final String P_SKYPE = "Skype";
	private static final String K_HANDLE = "handle";
	
	/**
	 * Appended to the "Work" type of each URL entry and never reset, so numbering runs across all
	 * cards of one run: a card's two URLs become Work0 and Work1, and the next card's first URL
	 * becomes Work2.
	 */
	private int mWebSiteCount = 0;
	private BizCardDataStore mDataStore = null;

	
	/**
	 * The data store is taken from the application singleton so the temp-table writes in
	 * doInBackground go to the shared store.
	 */
	SBCContactTask(Context context) {
		mDataStore = ScanBizCardApplication.getInstance().getDataStore();
	}

	@Override
	protected JSONArray doInBackground(Void... arg0) {
		
		JSONArray result = new JSONArray();
		ArrayList<Long> cardIds = ScanBizCardApplication.getInstance().getDataStore().getAllCardsThatNeedSyncToCB();
		// Maps a job index to its fields. Companies and titles use separate counters, so the nth
		// company pairs with the nth title: company A, title T1, title T2 gives 0 -> {organization
		// A, title T1} and 1 -> {title T2}.
		HashMap<Integer, HashMap<String, String>> jobs = new HashMap<Integer, HashMap<String, String>>();
		// numZeroNames counts returned records with neither name key, and contactMethods counts
		// returned records with neither phones nor emails.
		int progressCount = 0, numZeroNames = 0, contactMethods = 0;
		int jobs_titleCount = -1, jobs_companyCount = -1;
		for(long cardId : cardIds) {
			BizCard card = BizCard.instance(cardId);
			try {
				JSONObject rec = new JSONObject();
				List<ScanItem> items;
				// A card with a linked other side contributes items from both sides to one record.
				if (card.getOtherSideId() != null)
					items = card.getScannedItemsFromBothSides();
				else
					items = card.getScannedItems();
				
				// A card with no items yields no record and is left out of every count.
				if (items != null && items.size() > 0) {
					for (ScanItem x : items) {
						ScanItem.Type sbcType = x.getType();
						switch (sbcType) {
						case OCRElementTypeEmailAddress:
							addEmails(T_OTHER, x.getData(), rec);
							break;
						case OCRElementTypeEmailWork:
							addEmails(T_WORK, x.getData(), rec);
							break;
						case OCRElementTypeEmailHome:
							addEmails(T_HOME, x.getData(), rec);
							break;
						case OCRElementTypePhoneCell:
							addPhones(T_MOBILE, x.getData(), rec);
							break;
						case OCRElementTypePhoneNumber:
							addPhones(T_OTHER, x.getData(), rec);
							break;
						case OCRElementTypePhoneFax:
							addPhones(T_FAX, x.getData(), rec);
							break;
						case OCRElementTypePhoneOther:
							addPhones(T_OTHER, x.getData(), rec);
							break;
						case OCRElementTypePhoneHome:
							addPhones(T_HOME, x.getData(), rec);
							break;
						case OCRElementTypePhoneWork:
							addPhones(T_WORK, x.getData(), rec);
							break;
						case OCRElementTypeURL:
							addWebSite(x.getData(), rec);
							break;
						case OCRElementTypeCompany:
							putJobValues(++jobs_companyCount, K_ORGANIZATION, x.getData(), jobs);
							break;
						case OCRElementTypeTitle:
							putJobValues(++jobs_titleCount, K_TITLE, x.getData(), jobs);
							break;
						case OCRElementTypeSkype:
							addSocialProfiles(P_SKYPE, x.getData(), rec);
							break;
						case OCRElementTypeTwitter:
							addSocialProfiles(P_TWITTER, x.getData(), rec);
							break;
						case OCRElementTypeLinkedin:
							addSocialProfiles(P_LINKEDIN, x.getData(), rec);
							break;
						// The name comes from the card's BizCardName, not the item data, and is
						// trimmed unless empty. A null part leaves its key absent because org.json
						// removes a key put with null, which then changes the identity and the
						// zero-name count.
						case OCRElementTypeFirstNameLastName:
							BizCardName name = card.getBizCardName();
							String nameVal = name.getFirstName();
							String valToBeSet = (CommonUtils.isEmpty(nameVal) ? nameVal : nameVal.trim());
							rec.put(K_FIRSTNAME, valToBeSet);
							nameVal = name.getLastName();
							valToBeSet = (CommonUtils.isEmpty(nameVal) ? nameVal : nameVal.trim());
							rec.put(K_LASTNAME, valToBeSet);
							break;
						case OCRElementTypeAddedToNotes:
							addNotes(T_NOTES, x.getData(), rec);
							break;
						default:
							break;
						}
					}
					// Jobs must be on the record before getExternalSourceId runs, because the
					// company fallback reads them.
					addAddress(rec, card);
					addJobs(rec, jobs);
					try {
						String externalSourceId = getExternalSourceId(rec);
						if (externalSourceId.length() > 0) {
							externalSourceId = "s<" + cardId + ">" + externalSourceId;
							JSONObject sourceInfo = new JSONObject(); 
							sourceInfo.put(K_EXTERNAL_SOURCE_ID, externalSourceId);
							sourceInfo.put(K_SOURCE_CONTEXT, SOURCE_CONTEXT);
							sourceInfo.put(K_RAW_ID, cardId);
							rec.put(K_EXTERNAL_SOURCE_INFO, sourceInfo);
							JSONObject externalModifiedDates = new JSONObject();
							externalModifiedDates.put(K_SOURCE_CONTEXT, SOURCE_CONTEXT);
							externalModifiedDates.put(K_VALUE, card.getModifiedDate());
							addToArray(rec, K_EXTERNAL_MODIFIED_DATES, externalModifiedDates);
						}
						
						// Records without an identity are dropped silently: they are not stored,
						// returned or counted.
						if (!CommonUtils.isEmpty(externalSourceId)) {
							mDataStore.addContactToTempTable(cardId, externalSourceId);
							
							if (!rec.has(K_FIRSTNAME) && !rec.has(K_LASTNAME)) {
								numZeroNames++;
							}
							
							if (!rec.has(K_PHONES) && !rec.has(K_EMAILS)) {
								contactMethods++;
							}
						
							progressCount++;
							result.put(rec);
						}
					} finally {
						// job indices and collected jobs are per card
						jobs_companyCount = jobs_titleCount = -1;
						jobs.clear();
					}
				}
			} catch (SQLiteException e) {
				// A failure on one card is logged and the loop moves on to the next card.
				SBCLog.e("Exception in reading contacts", e);
			} catch (JSONException e) {
				SBCLog.e("Error while parsing " + card.getNameAsOnCard() + " SBC Contact...", e);
			}
		}
		
		// The statistics are sent once, after every card has been tried, and only count records
		// that were returned.
		CircleBackTasks.getInstance().setStatisticsSBC(progressCount, numZeroNames, contactMethods);
		
		return result;
	}
	
	
	
	/*********************************************************************************
	 **
	 *
	 *Helper methods
	 */
	private void addToArray(JSONObject obj, String key, JSONObject value) throws JSONException {
		// Arrays are created on first use, so a key stays absent when nothing was added; the has()
		// checks elsewhere rely on that.
		if(!obj.has(key)) {
			obj.put(key, new JSONArray());
		}
		JSONArray arr = obj.getJSONArray(key);
		arr.put(value);
	}

	/**
	 * Only the type is written; the overloads below add the value as a string or as a nested
	 * object.
	 */
	private JSONObject makeObject(boolean isPrimary, String type, String sourceContext) throws JSONException {
		return new JSONObject().put(K_TYPE, type);
	}
	private JSONObject makeObject(boolean isPrimary, String type, String sourceContext, String data) throws JSONException {
		return makeObject(isPrimary, type, sourceContext).put(K_VALUE, data);
	}
	private JSONObject makeObject(boolean isPrimary, String type, String sourceContext, JSONObject data) throws JSONException {
		return makeObject(isPrimary, type, sourceContext).put(K_VALUE, data);
	}
	
	/**
	 * Each job index becomes {value: {organization, title}}. Entries are added in HashMap
	 * iteration order, which is not guaranteed to follow the index.
	 */
	private void addJobs(JSONObject item, HashMap<Integer, HashMap<String, String>> jobs) throws JSONException {
		Iterator<Entry<Integer, HashMap<String, String>>> jobsIt = jobs.entrySet().iterator();
		while(jobsIt.hasNext()) {
			Map.Entry<Integer, HashMap<String, String>> jobEntry = jobsIt.next();
			HashMap<String, String> job = jobEntry.getValue();
			JSONObject jobObj = new JSONObject();
			Iterator<Entry<String, String>> jobFields = job.entrySet().iterator();
			while(jobFields.hasNext()) {
				Map.Entry<String, String> field = jobFields.next();
				jobObj.put(field.getKey(), field.getValue());
			}
			JSONObject o = new JSONObject();
			o.put(K_VALUE, jobObj);
			addToArray(item, K_JOBS, o);
		}
	}

	/**
	 * Returns the first element, or null after printing the stack trace when the array is empty or
	 * its first element is not an object.
	 */
	public JSONObject getJSONObject(JSONArray array) {
		JSONObject ret = null;
		try {
			ret = array.getJSONObject(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private void addPhones(String type, String data, JSONObject item) throws JSONException {
		addToArray(item, K_PHONES,
				makeObject(false, type, SOURCE_CONTEXT, data));
	}

	private void addEmails(String type, String data, JSONObject parent) throws JSONException {
		addToArray(parent, K_EMAILS,
			makeObject(false, type, SOURCE_CONTEXT, data));
	}

	private void addNotes(String type, String data, JSONObject parent) throws JSONException {
		// Null or blank note data adds no entry.
		if (data != null && data.trim().length() > 0) {
			addToArray(parent, K_NOTES,
					makeObject(false, type, SOURCE_CONTEXT, data));
		}
	}
	
	private void addWebSite(String data, JSONObject card) throws JSONException {
		addToArray(card, K_URLS,
				makeObject(false, T_WORK + (mWebSiteCount++), SOURCE_CONTEXT,
						data));
	}
	
	private void addAddress(JSONObject card, BizCard biz) throws JSONException {
		// Each non-empty address group becomes one "Work" entry, whether its items are typed home
		// or work. A later item of the same field overwrites an earlier one, and items with a null
		// type are skipped.
		HashMap<Integer, ArrayList<ScanItem>> addrs = biz.getAddresses();
		if (!addrs.isEmpty()) {
			for(Integer key : addrs.keySet()) {
				JSONObject addrRec = new JSONObject();
				ArrayList<ScanItem> items = addrs.get(key);
				if (!items.isEmpty()) {
					for(ScanItem item : items) {
						if (item.getType() == null) {
							continue;
						}
						switch(item.getType()) {
						case OCRElementTypeAddress:
						case OCRElementTypeAddressHome:
						case OCRElementTypeAddressWork:
							addrRec.put(K_ADDRESS1, item.getData());
							break;
						case OCRElementTypeCity:
						case OCRElementTypeCityHome:
						case OCRElementTypeCityWork:
							addrRec.put(K_CITY, item.getData());
							break;
						case OCRElementTypeCountry:
						case OCRElementTypeCountryHome:
						case OCRElementTypeCountryWork:
							addrRec.put(K_COUNTRY, item.getData());
							break;
						case OCRElementTypeState:
						case OCRElementTypeStateHome:
						case OCRElementTypeStateWork:
						case OCRElementTypeStateCodeUS:
							addrRec.put(K_STATE, item.getData());
							break;
						case OCRElementTypeZipCode:
						case OCRElementTypeZipCodeHome:
						case OCRElementTypeZipCodeWork:
							addrRec.put(K_ZIP, item.getData());
							break;
						default:
							break;
						}
					}
					addToArray(card, K_ADDRESSES,
							makeObject(false, T_WORK, SOURCE_CONTEXT, addrRec));
				}
			}
		}
	}
	
	/**
	 * Adds an instant-messaging entry in the same type and value form as phones.
	 */
	private void addIms(String type, String handle, JSONObject parent) throws JSONException {
		addToArray(parent, K_IMS, makeObject(false, type, SOURCE_CONTEXT, handle));
	}
	
	private void addSocialProfiles(String profileType, String handle, JSONObject parent) throws JSONException {
		JSONObject innerObj = null;
		// Only Twitter and Skype get a handle object. For LinkedIn the outer object has no value
		// key, because putting null removes it.
		if (profileType.equals(P_TWITTER) || profileType.equals(P_SKYPE)) {
			innerObj = new JSONObject();
			innerObj.put(K_HANDLE, handle);
			innerObj.put(K_PROFILE_TYPE, profileType);
		}
		JSONObject outerObj = new JSONObject();
		outerObj.put(K_VALUE, innerObj);
		addToArray(parent, K_SOCIAL, outerObj);
	}
	
	/**
	 * Name parts come first, and the company is used only when no name part exists. Then the first
	 * email is added, or else the first phone. With no name, jobs [{title}, {organization Acme}]
	 * and phone 555, the result is "|c<Acme>|p<555>". With none of these it returns an empty
	 * string.
	 */
	private String getExternalSourceId(JSONObject rec) throws JSONException {
		String externalSourceId = "";
		if (rec.has(K_FIRSTNAME))
			externalSourceId += "|f<" + rec.getString(K_FIRSTNAME) + ">";
		if (rec.has(K_LASTNAME))
			externalSourceId += "|l<" + rec.getString(K_LASTNAME) + ">";
		if (externalSourceId.length() == 0) {
			if (rec.has(K_JOBS)) {
				JSONArray jobs = rec.getJSONArray(K_JOBS);
				for(int i = 0; i < jobs.length(); i++) {
					JSONObject obj = jobs.getJSONObject(i);
					if (obj.has(K_VALUE) && obj.getJSONObject(K_VALUE).has(K_ORGANIZATION)) {
						externalSourceId += "|c<" + jobs.getJSONObject(i).getJSONObject(K_VALUE).getString(K_ORGANIZATION) + ">";
						break;
					}
				}
			}
		}
		
		if (rec.has(K_EMAILS))
			externalSourceId += "|e<" + rec.getJSONArray(K_EMAILS).getJSONObject(0).getString(K_VALUE) + ">";
		else if (rec.has(K_PHONES))
			externalSourceId += "|p<" + rec.getJSONArray(K_PHONES).getJSONObject(0).getString(K_VALUE) + ">";
		
		return externalSourceId;
	}
	
	/**
	 * The field map for an index is created on first use. Because each counter is pre-incremented
	 * per item, each key is written once per index.
	 */
	private void putJobValues(int index, String key, String value, HashMap<Integer, HashMap<String, String>> jobs) {
		HashMap<String, String> temp = jobs.get(index);
		if (temp == null) {
			temp = new HashMap<String, String>();
			temp.put(key, value);
			jobs.put(index, temp);
		} else {
			temp.put(key, value);
		}
	}
}
