package com.fenbetec.salesforce;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import com.fenbetec.BizCard;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.BizCardName;
import com.fenbetec.CommonUtils;
import com.fenbetec.FenbeTecCore;
import com.fenbetec.HttpLogHelper;
import com.fenbetec.R;
import com.fenbetec.RequestLog;
import com.fenbetec.SalesforceRefreshAlarmManager;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.U;
import com.fenbetec.VersionUtils;
import com.fenbetec.beans.SalesforceAnalyticsBean;
import com.fenbetec.util.ApplicationConstants;
import com.fenbetec.util.ManualResetEvent;
import com.fenbetec.util.SBCLog;
import com.sforce.android.soap.partner.BaseResponseListener;
import com.sforce.android.soap.partner.DescribeSObjectResult;
import com.sforce.android.soap.partner.QueryResult;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.android.soap.partner.SaveResult;
import com.sforce.android.soap.partner.fault.ApiFault;
import com.sforce.android.soap.partner.sobject.SObject;
import com.zaldenex.nab.CircleBackPreferences;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Holds only two pieces of instance state: dataProvider, which supplies and stores the OAuth
 * tokens and instance URL, and currentCardId, which guards getLeadStatus. Everything else lives in
 * the shared data store, in shared preferences or in static flags, so separate instances see each
 * other's downloads; refreshAccessToken relies on this when it builds a fresh manager to re-sync
 * settings.
 */
public class SalesForceManager {
	/**
	 * Account type codes returned by accoutRecordTypes, which maps the two person-account
	 * preferences onto one of these three values.
	 */
	public static final int BUSINESS_ACCOUNT = 0;
	public static final int PERSON_ACCOUNT = 1;
	public static final int BOTH_BUSINESS_PERSON_ACCOUNT = 2;
	
	/**
	 * Broadcast action strings. notifyCaller and the listeners send them through the Salesforce
	 * SOAP context, and the ERROR actions carry an error_des extra whenever the message passed in
	 * is not null. Receivers must register for the string values themselves, since those are what
	 * the intents carry.
	 */
	static public String SALESFORCE_CONTACT_FIELDS_LOADED_INTENT = "com.fenbetec.SALESFORCE_CONTACT_FIELDS_LOADED";
	static public String SALESFORCE_LEAD_FIELDS_LOADED_INTENT = "com.fenbetec.SALESFORCE_LEAD_FIELDS_LOADED";
	static public String SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_CONTACT_FIELDS_LOADED_ERROR";
	static public String SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_LEAD_FIELDS_LOADED_ERROR";
	
	static public String SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT = "com.fenbetec.SALESFORCE_ACCOUNT_FIELDS_LOADED";
	static public String SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR";
	
	static public String SALESFORCE_CAMPAIGNS_LOADED_INTENT = "com.fenbetec.SALESFORCE_CAMPAIGNS_LOADED";
	static public String SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT";

	/**
	 * Outcome of loadSfCustomFieldSettings and loadSfCampaignsSettings. FROM_SERVER follows a
	 * fresh download and apply, FROM_LOCAL follows a reapply of the stored copy after the server
	 * reported no change, and the ERROR action carries the exception message.
	 */
	public static String SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT = "com.fenbetec.SALESFORCE_SETTINGS_LOADED_FROM_SERVER";
	public static String SALESFORCE_SETTINGS_LOADED_FROM_LOCAL_INTENT = "com.fenbetec.SALESFORCE_SETTINGS_LOADED_FROM_LOCAL";
	public static String SALESFORCE_SETTINGS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT";

	/**
	 * USERS_LOADED carries a numFound extra with the number of owners one lookup returned.
	 * LEAD_STATUS carries id, isconverted and lastactivitydate extras, or no extras when the lead
	 * was not found.
	 */
	public static String SALESFORCE_USERS_LOADED_INTENT = "com.fenbetec.SALESFORCE_USERS_LOADED";
	public static String SALESFORCE_LEAD_STATUS_INTENT = "com.fenbetec.SALESFORCE_LEAD_STATUS";

	/**
	 * Source of the access token, refresh token, client id and instance URL for every request.
	 * sendSFRequest clears its access token when the server reports an expired session, and
	 * refreshAccessToken stores the new token and instance URL back into it.
	 */
	private SalesforceDataProvider dataProvider;
	
	/**
	 * Id of the card whose lead status request is in flight, or -1 when none is.
	 * GetLeadStatusResponseListener reads it to find the card to unlink and resets it to -1 on
	 * every outcome.
	 */
	long currentCardId = -1;
		
	public SalesForceManager(SalesforceDataProvider d) {
		dataProvider = d;
	}
		
	/**
	 * Returns the field responses kept for a card whose export failed while offline mode was on;
	 * the export catch blocks store them through storeSalesforceExportValues.
	 */
	public HashMap<String, String> getSalesforceExportValues(long cardId) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.getSalesforceExportValues(cardId);
	}
		
	/**
	 * Deletes before storing, so the new map replaces the card's earlier responses instead of
	 * merging with them; an entry missing from values does not survive.
	 */
	public void storeSalesforceExportValues(long cardId, HashMap<String, String> values){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		datastore.deleteSalesforceExportValues(cardId);
		datastore.storeSalesforceExportValues(cardId, values);
	}
	
	public int countSalesforceExportValues(){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.countSalesforceExportValues();		
	}
		
	/**
	 * Removes only the stored response equal to response. The export catch blocks call it with the
	 * value the server quoted as "is not valid for the type", so that value is not resent on a
	 * later attempt.
	 */
	public void deleteSalesforceExportValues(long cardId, String response){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		datastore.deleteSalesforceExportValues(cardId, response);
	}
	
	public void deleteAllSalesforceExportValues(){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		datastore.deleteSalesforceExportValues();
	}
	public void clearSalesforceFields(){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		datastore.clearSalesforceFields();
	}
	/**
	 * Replaces every stored field definition with a fixed set of six. The constructor arguments
	 * are label, API name, required, prompt and default value, so only the last field is required,
	 * is prompted for, and has the default "mydefault".
	 */
	public void forgeCustomFields(){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		clearSalesforceFields();

		datastore.new SalesforceField("Product Interest", "product_of_interest", false, false, null).commit();
		datastore.new SalesforceField("Primary", "primary", false, false, null).commit();
		datastore.new SalesforceField("Current Generator(s)", "current_generators", false, false, null).commit();
		datastore.new SalesforceField("Number of Locations", "num_locations", false, false, null).commit();
		datastore.new SalesforceField("optField", "optField", false, false, null).commit();
		datastore.new SalesforceField("ScanBiz Field", "scanbiz_field__c", true, true, "mydefault").commit();
	}
	
	/**
	 * Export target object. toString gives the Salesforce object name used in describe calls,
	 * record type lookups and the stored Export_as__c setting. getSalesForceExportType reads a
	 * stored ordinal back into this enum, so LEAD must stay at 0 and CONTACT at 1.
	 */
	public enum ExportType {
		LEAD("Lead"), CONTACT("Contact");

		private String mName = null;

		ExportType(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}
		
	public static boolean isForceRefresh = false;
	
	/**
	 * Fault code for an expired or invalid session. The describe and query threads compare it
	 * exactly, while sendSFRequest compares it ignoring case.
	 */
	private static String SALESFORCE_ERROR_EXPIRED = "INVALID_SESSION_ID";
	
	/**
	 * Reads the Export_as__c setting from the app preferences, defaulting to "Lead", and
	 * upper-cases it with Locale.US, so "Contact" becomes CONTACT. A stored value that names
	 * neither constant makes valueOf throw IllegalArgumentException before any request is sent.
	 */
	public void resetCustomFields(){
		final String exportTypeStr = ScanBizCardApplication.getInstance().getSharedPreferences().getString("fenbetec__Export_as__c", ExportType.LEAD.toString());
		final ExportType exportType = ExportType.valueOf(ExportType.class, exportTypeStr.toUpperCase(Locale.US));
		resetFields(exportType);
	}
	
	/**
	 * Fires the describe call, then lets a background thread wait for the listener. On an expired
	 * session the thread refreshes the token and describes again with the same listener. Its
	 * doneEvent is already set at that point, so nothing waits for the second reply; that reply
	 * shows up only through the listener's own broadcasts and stored fields.
	 */
	public void resetFields(final ExportType exportType) {
		final SFGetFieldsListener listener = new SFGetFieldsListener(exportType);
		
        Salesforce.describeSObject(exportType.toString(), listener);
        
	    new Thread() {
            @Override
            public void run() {
                try {
                	listener.doneEvent.waitOne();
                	if (listener.apiFault != null && listener.apiFault.getExceptionCode().getValue().equals(SALESFORCE_ERROR_EXPIRED)) {
                		refreshAccessToken();
                        Salesforce.describeSObject(exportType.toString(), listener);
                	}
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }.start();
	}
	
	/**
	 * Blocking HTTP call, so it must run off the main thread. For a non-empty record type id it
	 * asks the org's apexrest service for that record type's dropdown values. Each returned field
	 * already stored for sObjectType is copied into a record-type-specific field carrying those
	 * picklist values. Fields with no local base definition are skipped, and network or parse
	 * errors are only printed.
	 */
	public void getRecordTypeDropDownValues(String recordTypeId, String sObjectType) {
		if (!CommonUtils.isEmpty(recordTypeId)) {
			String profileID = SharePrefsDataProvider.getInstance().getSettingsId();
			String url = SharePrefsDataProvider.getInstance().getInstanceUrl() + "/services/apexrest/fenbetec/profiles/" 
					+ profileID + "/recordtypes/" + recordTypeId + "/dropdowns";
	
			HttpGet getReq = new HttpGet(url);
			getReq.addHeader("Authorization", "OAuth " + dataProvider.getAccessToken());
			getReq.addHeader("Content-Type", "application/json");
	
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse response = httpclient.execute(getReq);
				InputStream content = response.getEntity().getContent();		
				ObjectMapper mapper = new ObjectMapper();
			
				JsonNode node = mapper.readTree(content);
				content.close();
	
				// A reply that is not a JSON array, such as an error object, stores nothing.
				if ((node != null) && node.isArray()) {
					BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
					int size = node.size();
					for (int i = 0; i < size; i++) {
						JsonNode subNode = node.get(i);
						
						if (subNode != null) {
							String apiName = subNode.path("Name").getTextValue();
							String fenbetec__Values__c = subNode.path("fenbetec__Values__c").getTextValue();
							
							// The base definition supplies label, flags, type and enabled state;
							// the record-type copy differs from it only in recordTypeId,
							// recordTypeSObject and its picklist values.
							BizCardDataStore.SalesforceField field = datastore.getSalesforceField(apiName, sObjectType);
							
							if (field != null) {
								BizCardDataStore.SalesforceFieldRecordType salesforceField = datastore.new SalesforceFieldRecordType(field.label, apiName, field.required, field.prompt, null);
								
								salesforceField.customField = field.customField;
								salesforceField.setBySBC = field.setBySBC;
								salesforceField.recordTypeId = recordTypeId;
								salesforceField.recordTypeSObject = sObjectType;
								salesforceField.type = field.type;
								salesforceField.isPersonType = field.isPersonType;
								salesforceField.enabled = field.enabled;
								// Example: "'Red'|'Blue'" splits on the single pipe into "'Red'"
								// and "'Blue'", and after the quotes are stripped the values Red
								// and Blue are added in that order.
								if (fenbetec__Values__c != null) {
									// picklist values arrive pipe-separated and may be quoted
									String[] picklistValuesArray = fenbetec__Values__c.split("\\|");
									
									for (String picklistValue: picklistValuesArray) {
										picklistValue = picklistValue.replace("'", "");
										salesforceField.addPicklistValue(picklistValue);
									}
								}
								salesforceField.commit();
							}
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same wait-and-retry flow as resetFields, for the Account object; SFGetAccountsFieldsListener
	 * stores the fields and broadcasts the outcome.
	 */
	public void resetSfFieldsForAccounts(){
		final SFGetAccountsFieldsListener listener = new SFGetAccountsFieldsListener();
		
        Salesforce.describeSObject("Account", listener);
        
	    new Thread() {
            @Override
            public void run() {
                try {
                	listener.doneEvent.waitOne();
                	if (listener.apiFault != null && listener.apiFault.getExceptionCode().getValue().equals(SALESFORCE_ERROR_EXPIRED)) {
                		refreshAccessToken();
                        Salesforce.describeSObject("Account", listener);
                	}
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }.start();
	}
	
	 /**
	  * Blocking check that sends queryType=check to the settings service. A JSON array means the
	  * user has no settings record: the non-enterprise flag is set and the result is false. An
	  * object with "error" becomes a SalesForceError. Any other object is compared with the stored
	  * settings Id and LastModifiedDate, and the result is true when either differs.
	  */
	 public boolean shouldDownloadSfSettings() throws IOException, SalesForceError {
        boolean showLoadSfSet = false;
        
		SharePrefsDataProvider dp = SharePrefsDataProvider.getInstance();
		String uri = dp.getInstanceUrl() + "/services/apexrest/fenbetec/Settings/userId="+
				dp.getLastUserId() + ",queryType=check,clientVersion=2";
		SBCLog.i("Checking for SF Settings Loading...");
		
		HttpGet getReq = new HttpGet(uri);
		getReq.addHeader("Authorization", "OAuth " + dataProvider.getAccessToken());
		getReq.addHeader("Content-Type","application/json");

		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(getReq);
		InputStream content = response.getEntity().getContent();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree(content);
		
		content.close();
		
		if(node.isArray())
		{
			ApplicationConstants.isloginWithNonEnterpriseUser = true;
			return false;
		}
		else if(node.isObject()&&node.has("error")) {
			if (node.has("error_description")) {
				throw new SalesForceError(node.get("error").getTextValue(), node.get("error_description").getTextValue());
			} else {
				throw new SalesForceError(node.get("error").getTextValue());
			}
		}
		else{	
			ApplicationConstants.isloginWithNonEnterpriseUser = false;
			SharePrefsDataProvider pref = SharePrefsDataProvider.getInstance();
			
			String storedId = pref.getSettingsId();
			// Both dates go through the same parser, so they are compared as parsed times rather
			// than as text; example: a matching Id with a newer LastModifiedDate gives true.
			long storedlastModifiedDate = CommonUtils.parseDateString(pref.getSettingsLastModifiedDate());
			
			String id = node.get("Id").getTextValue();
			String lastModifiedDate = node.get("LastModifiedDate").getTextValue();
			long lastModifiedDateInLong = CommonUtils.parseDateString(lastModifiedDate);
			if (!storedId.equals(id) || (storedlastModifiedDate != lastModifiedDateInLong)) {
				SBCLog.i("Need to Load SF Settings...");
				showLoadSfSet = true;	
				ApplicationConstants.isloginWithNonEnterpriseUser = false;
			}
			else 
				SBCLog.i("No need to Load SF Settings...");
		}
		
		return showLoadSfSet;
	}
	 		
	 /**
	  * Blocking download of the full settings record. The path segment is built from
	  * comma-separated pairs; example: user U1 with lastAccId A9 gives
	  * "userId=U1,lastAccount=A9,clientVersion=2". With an empty lastAccId the lastAccount pair is
	  * left out. The node is returned whatever its shape, and the parsers that read it find no
	  * settings keys on an array.
	  */
	 public JsonNode downloadSfSettings(String lastAccId, String instanceUrl) throws IOException, SalesForceError{
		 SharePrefsDataProvider dp = SharePrefsDataProvider.getInstance();	 		
			String extraParams = "userId=" + dp.getLastUserId();
			if(!CommonUtils.isEmpty(lastAccId))
				extraParams += ",lastAccount=" + lastAccId;
			
			extraParams+=",clientVersion=2";
				
			String uri = instanceUrl + "/services/apexrest/fenbetec/Settings/" + extraParams;	
			SBCLog.i("Loading SF Settings...");
			RequestLog log=new RequestLog();
			log.setmUrl(uri);
			HttpGet getReq = new HttpGet(uri);
			getReq.addHeader("Authorization", "OAuth " + dataProvider.getAccessToken());
			// The request log records a masked Authorization header, so the token itself is never
			// written to the HTTP log.
			log.setHeader("Authorization", "OAuth ****");
			getReq.addHeader("Content-Type","application/json");
			log.setHeader("Content-Type","application/json");
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(getReq);
			InputStream content = response.getEntity().getContent();
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(content);
			
			content.close();
			
			// An array reply means no settings record. An empty array leaves everything untouched
			// and writes the log without a response.
			if(node.isArray()) {
				JsonNode subNode = node.get(0);
				
				if (subNode != null) {
					JsonNode errNode = subNode.get("errorCode");
					
					if (errNode != null) {
						SBCLog.e("Unknown salesforce error! "+ errNode.getTextValue());
						
						String msg = null;
						
						if (subNode.has("message"))
							msg = subNode.get("message").getTextValue();
						
						// A missing message marks the user as non-enterprise, which in turn
						// suppresses the throw below. An error is thrown only for interactive
						// loads: not while the refresh alarm runs, not during an auto refresh, and
						// only for an enterprise user.
						if(msg==null){
							ApplicationConstants.isloginWithNonEnterpriseUser = true;
							msg = "No settings found for the user.";
						}
						log.setResponse(msg);
						if(!SalesforceRefreshAlarmManager.isAlarmStart){
							if((!ApplicationConstants.isAutoRefresh)){
								if(!ApplicationConstants.isloginWithNonEnterpriseUser)
									throw new SalesForceError(errNode.getTextValue(), msg);
							}
						}
					} else {
						log.setResponse("No settings found for the user.");
						// An array without an error code sets the non-enterprise flag only for
						// interactive loads; during the alarm or an auto refresh the flag keeps
						// its previous value.
						if((!SalesforceRefreshAlarmManager.isAlarmStart)){
							if((!ApplicationConstants.isAutoRefresh)){
								ApplicationConstants.isloginWithNonEnterpriseUser = true;
							}
						}
					}
				}
			}
			else if(node.isObject()&&node.has("error")) {
				if (node.has("error_description")) {
					
					log.setResponse(node.get("error").getTextValue()+"\n"+node.get("error_description").getTextValue());
					throw new SalesForceError(node.get("error").getTextValue(), node.get("error_description").getTextValue());
				} else {
					log.setResponse(node.get("error").getTextValue());
					throw new SalesForceError(node.get("error").getTextValue());
				}
			}
			else{
				ApplicationConstants.isloginWithNonEnterpriseUser = false;
				SBCLog.i("Got the SF Settings...");
				
				// On success the Id and LastModifiedDate are stored for the next
				// shouldDownloadSfSettings comparison, together with the account page cursor this
				// request used.
				SharePrefsDataProvider pref = SharePrefsDataProvider.getInstance();
				String id = node.get("Id").getTextValue();
				String lastModifiedDate = node.get("LastModifiedDate").getTextValue();
				
				pref.setSettingsId(id);
				pref.setSettingsLastModifiedDate(lastModifiedDate);
				log.setResponse(node.toString());
				SharePrefsDataProvider.getInstance().setLastAcctId(lastAccId);
			}
			
			// Reached only when nothing was thrown, so failed requests that end in a
			// SalesForceError are not written to the HTTP log.
			HttpLogHelper.getInstance().writeLogs(log);
			return node;
	 }
	 
		/**
		 * Blocking download of the label-to-value mapping for scanned fields. The stored mapping
		 * is cleared before the request, so an IOException from the request leaves it empty. With
		 * no stored instance URL it falls back to the application's static URL, and with neither
		 * nothing is fetched.
		 */
		public void  downloadSfMapping() throws IOException, SalesForceError {
			ScanBizCardApplication.getInstance().getDataStore().clearSalesforceMapping();
			SharePrefsDataProvider dp = SharePrefsDataProvider.getInstance();
			String uri;
			
			if (CommonUtils.isEmpty(dp.getInstanceUrl()))
				uri = ScanBizCardApplication.sfInstanceUrl;
			else
				uri = dp.getInstanceUrl();

			if ((uri != null) && !CommonUtils.isEmpty(uri)) {
				uri += "/services/apexrest/fenbetec/profiles/scannedFields";
				RequestLog log=new RequestLog();
				log.setmUrl(uri);
				HttpGet getReq = new HttpGet(uri);
				getReq.addHeader("Authorization", "OAuth " + dataProvider.getAccessToken());
				log.setHeader("Authorization", "OAuth ****");
				getReq.addHeader("Content-Type","application/json");
				log.setHeader("Content-Type","application/json");
	
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(getReq);
				InputStream content = response.getEntity().getContent();
				ObjectMapper mapper = new ObjectMapper();
				JsonNode node = mapper.readTree(content);
				
				content.close();
				// Errors while reading the elements, such as a missing label or value key, are
				// swallowed with a debug log. Any rows already read are then not inserted, because
				// the insert happens only after the loop.
				try{
				if (node.isArray()) {
					ArrayList<ContentValues> completeData = new ArrayList<ContentValues>();
					for (final Iterator<JsonNode> data = node.getElements(); data.hasNext() ;) {
						JsonNode temp = data.next();
						String label = temp.get("label").getTextValue();
						String value = temp.get("value").getTextValue();
						
						ContentValues values = new ContentValues();
						// Null or empty label and value texts are stored as empty strings, so
						// every row has both columns set.
						values.put("label", CommonUtils.isEmpty(label) ? "" : label);
						values.put("value", CommonUtils.isEmpty(value) ? "" : value);
						completeData.add(values);
					}
					ScanBizCardApplication.getInstance().getDataStore().insertMappingFields(completeData);
				}
				}catch(Exception e){
					SBCLog.d("Unable to download SF fields.");
				}
			}
		}	
	        
      /**
       * Sync that runs only when the server reports a change: mapping first, then the full
       * settings applied through updateDeviceSFSettings. With no stored instance URL the mapping
       * is refreshed but the settings are not.
       */
      public void retriveSalesForceSettings() throws SalesForceError, IOException {
 				
 		boolean showLoadSfSet = shouldDownloadSfSettings();
 				
 		if(showLoadSfSet){
 			
 			downloadSfMapping();
 			
 			if(!CommonUtils.isEmpty(SharePrefsDataProvider.getInstance().getInstanceUrl())){
 				
 				JsonNode node = downloadSfSettings("",SharePrefsDataProvider.getInstance().getInstanceUrl()); 					
 			
 				updateDeviceSFSettings(node);
 			}
 		}
      }

      /**
       * Forced reload: the same steps as retriveSalesForceSettings without asking the server
       * whether anything changed.
       */
      public void retrieveSalesForceSettings2() throws SalesForceError, IOException {
	     		downloadSfMapping();
	     			
	     			if(!CommonUtils.isEmpty(SharePrefsDataProvider.getInstance().getInstanceUrl())){
	     				
	     				JsonNode node = downloadSfSettings("",SharePrefsDataProvider.getInstance().getInstanceUrl()); 					
	     			
	     				updateDeviceSFSettings(node);
	     			}
      }
	     
      /**
       * Forced reload that passes a fixed string instead of the stored instance URL and applies
       * the result through updateDeviceSFSettings3.
       */
      public void retriveSalesForceSettings3() throws SalesForceError, IOException {
	     		
	     			downloadSfMapping();
     				JsonNode node = downloadSfSettings("","AAASSS"); 					
	     			
	     				updateDeviceSFSettings3(node);
	     			
	     }
      /**
       * Applies a downloaded settings node. Preferences and stored settings are cleared first, so
       * a key or record missing from the new node does not survive from the old one.
       * processAccounts may issue more blocking downloads to page through accounts, and
       * downloadLeadOwners queues lookups for the owners just stored. Record-type picklists are
       * rebuilt last, and only when record types exist.
       */
      public void updateDeviceSFSettings(JsonNode node) throws SalesForceError, IOException{
    	  clearSalesforceSettingPreferences();
    	  clearSalesforceSettings();
	   		parseInitialSettingsKeys(node);
	   		parseRecordTypes(node);
	   		parseCustomFieldsSettingsInBatch(node);
	   		parseCampaignsSettingsInBatch(node);
	   		parseLeadOwnersInBatch(node);
	   		processAccounts(node);
	   		downloadLeadOwners(); 
	   		boolean isRecordTypeDataExists = isRecordTypeDataExists();
	   		if (isRecordTypeDataExists) {
	   	   		updateSfRecordTypePickLists();
	   		}
      }
      /**
       * Variant that keeps the stored custom field and campaign settings: clearSalesforceSettings3
       * clears only lead owners and accounts. It also parses record types after the accounts and
       * lead owners rather than before the custom fields.
       */
      public void updateDeviceSFSettings3(JsonNode node) throws SalesForceError, IOException{
    	  clearSalesforceSettingPreferences();
    	  clearSalesforceSettings3();
	   		parseInitialSettingsKeys(node);
	   		parseCustomFieldsSettingsInBatch(node);
	   		parseCampaignsSettingsInBatch(node);
	   		parseLeadOwnersInBatch(node);
	   		processAccounts(node);
	   		downloadLeadOwners(); 
	   		parseRecordTypes(node);
	   		boolean isRecordTypeDataExists = isRecordTypeDataExists();
	   		if (isRecordTypeDataExists) {
	   	   		updateSfRecordTypePickLists();
	   		}
      }

	/**
	 * Background load for the custom fields screen. When the server reports a change, the old
	 * custom field settings are cleared, then downloaded and applied, and FROM_SERVER is
	 * broadcast. Otherwise the stored settings are reapplied and FROM_LOCAL is broadcast. With no
	 * instance URL after a change nothing is broadcast. Only SalesForceError and IOException are
	 * caught and reported with the ERROR action.
	 */
	public void loadSfCustomFieldSettings() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					boolean showLoadSfSet = shouldDownloadSfSettings();
					if(showLoadSfSet) {
						ScanBizCardApplication.getInstance().getDataStore().clearOldSfCustomFieldSettings();
						
						if(!CommonUtils.isEmpty(SharePrefsDataProvider.getInstance().getInstanceUrl())) {
							JsonNode node = downloadSfSettings("",SharePrefsDataProvider.getInstance().getInstanceUrl());
							updateDeviceSFSettings(node);
							notifyCaller(SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT,null);
						}
					} else {
						ScanBizCardApplication.getInstance().getDataStore().applyOldSfCustomFieldSettings();
						notifyCaller(SALESFORCE_SETTINGS_LOADED_FROM_LOCAL_INTENT,null);
					}
				} catch (SalesForceError e) {
					notifyCaller(SALESFORCE_SETTINGS_LOADING_ERROR_INTENT,e.getMessage());
					SBCLog.e(e.getMessage(),e);
				} catch (IOException e) {
					notifyCaller(SALESFORCE_SETTINGS_LOADING_ERROR_INTENT,e.getMessage());
					SBCLog.e("Error in downloading sf dashboard settings...",e);
				} 
			}}).start();
	}
	
	/**
	 * Same flow as loadSfCustomFieldSettings, except that it clears or reapplies the stored
	 * campaign settings instead of the custom field ones.
	 */
	public void loadSfCampaignsSettings() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					boolean showLoadSfSet = shouldDownloadSfSettings();
					if(showLoadSfSet) {
						ScanBizCardApplication.getInstance().getDataStore().clearOldSfCampaignsSettings();
						if(!CommonUtils.isEmpty(SharePrefsDataProvider.getInstance().getInstanceUrl())) {
							JsonNode node = downloadSfSettings("",SharePrefsDataProvider.getInstance().getInstanceUrl());
							updateDeviceSFSettings(node);
							notifyCaller(SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT,null);
						}
					} else {
						ScanBizCardApplication.getInstance().getDataStore().applyOldSfCampaignsSettings();
						notifyCaller(SALESFORCE_SETTINGS_LOADED_FROM_LOCAL_INTENT,null);
					}
				} catch (SalesForceError e) {
					notifyCaller(SALESFORCE_SETTINGS_LOADING_ERROR_INTENT,e.getMessage());
					SBCLog.e(e.getMessage(),e);
				} catch (IOException e) {
					notifyCaller(SALESFORCE_SETTINGS_LOADING_ERROR_INTENT,e.getMessage());
					SBCLog.e("Error in downloading sf dashboard settings...",e);
				} 
			}}).start();
	}
	
	/**
	 * Stores true only for the text "yes" in any case; example: "Yes" gives true and "No" gives
	 * false. A missing key writes nothing, so the preference keeps whatever value it had, which
	 * after clearSalesforceSettingPreferences means its read-time default.
	 */
	private void storeBooleanValue(JsonNode node,String key,SharedPreferences pref) {
		JsonNode item = node.get(key);
		if(item!=null) {
			String val = item.getTextValue();
			pref.edit().putBoolean(key, val.equalsIgnoreCase("yes")).commit();
		}
	}
	
	/**
	 * Unlike storeBooleanValue, a missing key removes the preference, so readers fall back to
	 * their default instead of a stale value.
	 */
	private void storeStringValue(JsonNode node,String key,SharedPreferences pref) {
		JsonNode item = node.get(key);
		if(item!=null) {
			String val = item.getTextValue();
			pref.edit().putString(key, val).commit();
		} else {
			pref.edit().remove(key).commit();
		}
	}
	
	/**
	 * Copies the org's yes/no switches and two string settings into the default shared
	 * preferences. Each commit is written separately, so a crash partway through leaves the
	 * earlier keys written.
	 */
	private void parseInitialSettingsKeys(JsonNode node) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ScanBizCardApplication.getInstance().getApplicationContext());
		
		storeBooleanValue(node,"fenbetec__Hide_store_as_default__c",pref);
		storeBooleanValue(node,"fenbetec__Update_duplicates_user_mod__c",pref);
		storeBooleanValue(node,"fenbetec__Use_2_letter_state_code__c",pref);
		storeBooleanValue(node,"fenbetec__User_can_create_accounts__c",pref);
		storeBooleanValue(node,"fenbetec__Prompt_to_export_later__c",pref);
		storeBooleanValue(node,"fenbetec__Use_2_letter_state_code_user_mod__c",pref);
		storeBooleanValue(node,"fenbetec__Update_duplicates__c",pref);
		storeBooleanValue(node,"fenbetec__Use_2_letter_country_code__c",pref);
		storeBooleanValue(node,"fenbetec__Export_as_user_mod__c",pref);
		storeBooleanValue(node,"fenbetec__Attach_image_to_export_user_mod__c",pref);
		storeBooleanValue(node,"fenbetec__User_can_modify_campaigns__c",pref);
		storeBooleanValue(node,"fenbetec__User_can_modify_fields__c",pref);
		storeBooleanValue(node,"fenbetec__Export_after_scan__c",pref);
		storeBooleanValue(node,"fenbetec__Allow_Duplicate_Search__c",pref);
		storeBooleanValue(node,"fenbetec__Allow_Person_Account__c",pref);		
		storeBooleanValue(node,"fenbetec__Person_Account_Only__c",pref);
		
		// Stores the sharing flag. The external opt-in is set only when it is not already on, so a
		// "no" here never turns off an existing opt-in. The internal opt-in is marked true
		// whenever the key is present.
		JsonNode item = node.get("fenbetec__Data_can_be_shared__c");
		if(item!=null) {
			boolean dataCanBeShared = item.getTextValue().equalsIgnoreCase("yes");
			pref.edit().putBoolean("fenbetec__Data_can_be_shared__c",dataCanBeShared).commit();
			if(!CircleBackPreferences.getOptin()){
				CircleBackPreferences.setOptin(dataCanBeShared);
			}
			CircleBackPreferences.setInternalOptin(true);
		}
		
		storeBooleanValue(node,"fenbetec__Use_2_letter_country_code_user_mod__c",pref);
		storeBooleanValue(node,"fenbetec__Export_after_scan_user_mod__c",pref);
		storeBooleanValue(node,"fenbetec__Prompt_to_export_later_user_mod__c",pref);
		storeBooleanValue(node,"fenbetec__User_can_modify_lead_owners__c",pref);
		
		storeBooleanValue(node,"fenbetec__Attach_image_to_export__c",pref);
		storeBooleanValue(node,"fenbetec__Require_Account_for_Contact__c",pref);
		storeBooleanValue(node,"fenbetec__BCC_to_Salesforce__c", pref);
		storeBooleanValue(node,"fenbetec__Prompt_For_Object_Selection__c", pref);
		storeBooleanValue(node, "fenbetec__Use_Assignment_Rule__c", pref);
		storeBooleanValue(node, "fenbetec__User_can_modify_Lead_fields__c", pref);
		storeBooleanValue(node, "fenbetec__User_can_modify_Contact_fields__c", pref);
		storeBooleanValue(node, "fenbetec__User_can_modify_Account_fields__c", pref);
		storeBooleanValue(node, "fenbetec__Add_Notes_to_Lead_Contact__c", pref);
		storeBooleanValue(node, "fenbetec__Add_Notes_to_Lead_Contact_User_Can_Mod__c", pref);
		storeBooleanValue(node, "fenbetec__Add_Task_to_Lead_Contact__c", pref);
		storeBooleanValue(node, "fenbetec__Add_Task_to_Lead_Contact_User_Can_Mod__c", pref);
		storeBooleanValue(node, "fenbetec__Delete_Scanned_Cards_After_Export__c", pref);
		storeBooleanValue(node, "fenbetec__Delete_Scanned_Cards_Exp_User_Can_Mod__c", pref);
		
		storeStringValue(node, "fenbetec__Export_as__c", pref);
		storeStringValue(node, "fenbetec__Duplicate_Criteria__c",pref);
	}
	
	// Now parse the custom fields JSON for each object type
	private void parseCustomFieldsSettings(JsonNode node) {
		JsonNode item = node.get("fenbetec__Custom_Fields__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray!=null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				for(JsonNode arr:recordsArray){
					String type = arr.get("fenbetec__SObjectType__c").getTextValue();
					String apiName = arr.get("Name").getTextValue();
					boolean enabled = arr.get("fenbetec__Include__c").getBooleanValue();
					boolean prompt = arr.get("fenbetec__Prompt_for_Value__c").getBooleanValue();
					int sortOrd = arr.get("fenbetec__Sort_Order__c").getIntValue();
					String defVal = parseDefaultValue(arr.get("fenbetec__Default_Value__c"),arr.get("fenbetec__FieldType__c").getTextValue());
					JsonNode mapNode = arr.get("fenbetec__Set_from_Scan__c");
					
					datastore.updateSalesforceField(apiName,defVal,prompt?1:0,enabled?1:0,sortOrd,type, (mapNode != null) ? mapNode.getTextValue() : null);
					datastore.addSalesforceFieldSettings(apiName,defVal,prompt,enabled,sortOrd,type, (mapNode != null) ? mapNode.getTextValue() : null);
				}
			}
		}
	}
	
	/**
	 * Passes the raw custom-field records to the data store in one batch, then has it derive
	 * default person-account field settings. Both steps are skipped when the node has no custom
	 * fields relation or records.
	 */
	private void parseCustomFieldsSettingsInBatch(JsonNode node) {
		JsonNode item = node.get("fenbetec__Custom_Fields__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray != null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				datastore.batchUpdateAndStoreSalesforceFieldSettings(recordsArray);
				
				// create the default field settings for person accounts
				datastore.batchCreateSalesforceFieldSettingsForPersonAccount();
			}
		}
	}
	
	// Now parse the SF campaigns JSON for each CUSTOM SF CAMPAIGN settings
	private void parseCampaignsSettings(JsonNode node) {
		JsonNode item = node.get("fenbetec__Campaigns__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray!=null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				for(JsonNode arr:recordsArray){
					String id = arr.get("fenbetec__ParentCampaign__c").getTextValue();
					String optInText = "";
					JsonNode optInNode = arr.get("fenbetec__Opt_in_Text__c");
					if(optInNode != null){
						optInText = optInNode.getTextValue();
					}
					boolean enabled = arr.get("fenbetec__Enabled__c").getBooleanValue();
					boolean autoSet = arr.get("fenbetec__Auto_set__c").getBooleanValue();
					String LastModifiedDate = arr.get("fenbetec__ParentCampaign__r").get("LastModifiedDate").getTextValue();
					long longModifiedDate =  CommonUtils.parseDateString(LastModifiedDate);
					LastModifiedDate = CommonUtils.formatDate("dd-MMM-yyyy", longModifiedDate);
					
					datastore.updateSalesforceCampaigns(id,optInText,enabled?1:0,autoSet?1:0,LastModifiedDate);
					datastore.addSalesforceCampaignsSettings(id,optInText,enabled,autoSet,LastModifiedDate);
				}
			}
		}
	}
	
	/**
	 * Passes the raw campaign setting records to the data store in one batch; the per-record
	 * parsing happens there.
	 */
	private void parseCampaignsSettingsInBatch(JsonNode node) {
		JsonNode item = node.get("fenbetec__Campaigns__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray != null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				datastore.batchUpdateAndStoreSalesforceCampaignsSettings(recordsArray);
			}
		}
	}
	
	private void parseLeadOwners(JsonNode node) {
		JsonNode item = node.get("fenbetec__LeadOwners__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray!=null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				for(JsonNode arr:recordsArray){
					String id = arr.get("OwnerId").getTextValue();
					boolean isEnabled = arr.get("fenbetec__Enabled__c").getBooleanValue();
					String type = arr.get("fenbetec__OwnerType__c").getTextValue();
					
					datastore.addLeadOwnerSettings(id, isEnabled,type);
				}
			}
		}
	}
	
	/**
	 * Passes the raw lead owner setting records to the data store in one batch. downloadLeadOwners
	 * later reads back the owners that still need their details.
	 */
	private void parseLeadOwnersInBatch(JsonNode node) {
		JsonNode item = node.get("fenbetec__LeadOwners__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray != null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				datastore.batchStoreSalesforceLeadOwnerSettings(recordsArray);
			}
		}
	}
	
	// look up the details of each lead owner still to be downloaded
	private void downloadLeadOwners() {
		ArrayList<BizCardDataStore.SalesforceUser> users = ScanBizCardApplication.getInstance().getDataStore().getLeadOwnersToDownload();
		if(!users.isEmpty()) {
			for(BizCardDataStore.SalesforceUser user : users) {
				if(user.type.equalsIgnoreCase("user")) {
					lookupUserById(user.userId);
				} else {
					lookupQueueById(user.userId);
				}
			}
		}
	}
		
	private void parseAccounts(JsonNode node) {
		JsonNode item = node.get("fenbetec__Accounts__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray!=null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				int count = recordsArray.size();
				for(int i=0; i<count; i++) {
					datastore.addDisabledAccounts(recordsArray.get(i).get("fenbetec__ParentAccount__c").getTextValue());
				}
			}
		}
	}

	private void parseAccountsInBatch(JsonNode node) {
		JsonNode item = node.get("fenbetec__Accounts__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray!=null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				int count = recordsArray.size();
				for(int i=0; i<count; i++) {
					datastore.addDisabledAccounts(recordsArray.get(i).get("fenbetec__ParentAccount__c").getTextValue());
				}
			}
		}
	}

	/**
	 * Stores one page of disabled-account records in a single batch call.
	 */
	private void parseAccountsInBatch2(JsonNode node) {
		JsonNode item = node.get("fenbetec__Accounts__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray!=null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				datastore.batchStoreSalesforceDisabledAccounts(recordsArray);
			}
		}
	}
	
	/**
	 * Pages through the disabled accounts. A full page means more remain, and the last record's
	 * parent account id is sent as lastAccount to fetch the next page. Example: 12000 accounts
	 * arrive as 5000, 5000 and 2000, and the loop stops after the third page. Each page download
	 * also rewrites the stored settings Id, LastModifiedDate and last account id.
	 */
	public void processAccounts(JsonNode node) throws SalesForceError, IOException{
		boolean parseAccounts = true;
		while(parseAccounts){
			parseAccountsInBatch2(node);
			boolean downloadMoreAccs = hasMoreAccountsToDownload(node);
			if(downloadMoreAccs){
				JsonNode recordsArray = node.get("fenbetec__Accounts__r").get("records");
				String lastAccId = recordsArray.get(recordsArray.size()- 1).get("fenbetec__ParentAccount__c").getTextValue();
				if(!CommonUtils.isEmpty(SharePrefsDataProvider.getInstance().getInstanceUrl())) {
					node = downloadSfSettings(lastAccId,SharePrefsDataProvider.getInstance().getInstanceUrl());
				}
			}else{
				parseAccounts = false;
			}
		}

		// refresh the list
		boolean isSfAccsExists = isSfAccountExists();
		if(isSfAccsExists){
			refreshDisabledList();
		}
	}

	/**
	 * Stores the record type records in one batch; a missing or empty records array stores
	 * nothing, so no record types are added for this node.
	 */
	private void parseRecordTypes(JsonNode node) throws SalesForceError, IOException{
		JsonNode item = node.get("fenbetec__Record_Types__r");
		if(item != null && item.isObject()){
			JsonNode recordsArray = item.get("records");
			if(recordsArray != null && recordsArray.size() >0){
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				datastore.batchStoreRecordTypes(recordsArray);
			}
		}
	}

	/**
	 * True only when the records array holds exactly 5000 entries, the page size the server uses.
	 * Example: 4999 gives false. When the total is an exact multiple of 5000, one extra request
	 * returns a short or empty page that ends the loop.
	 */
	private boolean hasMoreAccountsToDownload(JsonNode node){
		boolean moreAccounts = false;
		JsonNode item = node.get("fenbetec__Accounts__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray!=null && recordsArray.size() == 5000) {
				// need to download more accounts
				moreAccounts = true;
			}
		}
		return moreAccounts;
	}
	
	/**
	 * Normalises a raw default value by field type. A multipicklist "A\r\nB\r\nC" becomes "A; B;
	 * C". A checkbox "1" becomes "true" and anything else "false". Other types are returned
	 * unchanged. A null node gives null, and empty text is returned as it came.
	 */
	private String parseDefaultValue(JsonNode valNode,String type) {
		String parsedVal = null;
		if(valNode!=null) {
			parsedVal = valNode.getTextValue();
			if(!CommonUtils.isEmpty(parsedVal)) {
				// lets clean the raw values
				if(type.equalsIgnoreCase("multipicklist")) {
					String[] v = parsedVal.split("\r\n");
					StringBuilder b = new StringBuilder();
					int i=0;
					for(String str:v) {
						b.append(str);
						if(i!=v.length-1) b.append("; ");
						i++;
					}
					parsedVal = b.toString();
				} else if(type.equalsIgnoreCase("checkbox")) {
					parsedVal = parsedVal.equals("1")?"true":"false";
				}
			}
		}
		return parsedVal;
	}
	
	/**
	 * Writes to the app's shared preferences rather than the default ones; the describe listeners
	 * use it to mark which fields are exported.
	 */
	private void storeSfFieldValueToPreference(String key, boolean includeToExport) {
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean(key, includeToExport).commit();
	}
	
	/**
	 * These getters pass their arguments straight to the data store method of similar name;
	 * filtering by object, record type, field type and person type happens there.
	 */
	public ArrayList<BizCardDataStore.SalesforceField> getCustomFields2(String type,String recordType,int fieldType) {
		return ScanBizCardApplication.getInstance().getDataStore().getSfCustomFields2(type,recordType,fieldType);
	}
	
	public ArrayList<BizCardDataStore.SalesforceField> getCustomFields2(String type, int fieldType) {
		return ScanBizCardApplication.getInstance().getDataStore().getSfCustomFields2(type, fieldType);
	}
	
	public boolean hasCustomFields(String type) {
		return ScanBizCardApplication.getInstance().getDataStore().hasCustomFields(type);
	}
	
    public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFields2(String type) {
    	return ScanBizCardApplication.getInstance().getDataStore().getSalesforceFields2(type);
    }

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFields2(String type, String recordTypeId) {
		return ScanBizCardApplication.getInstance().getDataStore().getSalesforceFields2(type,recordTypeId);
	}
    	
    public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsToCheck(String type) {
    	return ScanBizCardApplication.getInstance().getDataStore().getSalesforceFieldsToCheck(type);
    }
    
    public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForBusinessAccount() {
    	return ScanBizCardApplication.getInstance().getDataStore().getSalesforceFieldsForBusinessAccount();
    }

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForBusinessAccount(String def_recordType) {
		return ScanBizCardApplication.getInstance().getDataStore().getSalesforceFieldsForBusinessAccount(def_recordType);
	}
    
    public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldForAccount(String fieldType,boolean isPersonType) {
    	return ScanBizCardApplication.getInstance().getDataStore().getSalesforceFieldsForAccount2(fieldType,isPersonType);
    }
    
    public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldForAccountUsingRecordType(String recordType,String fieldType,boolean isPersonType) {
    	return ScanBizCardApplication.getInstance().getDataStore().getSalesforceFieldsForAccount2(recordType,fieldType,isPersonType);
    }
    
	public ArrayList<BizCardDataStore.SalesforceField> getStandardFieldsForAccount2() {
		return ScanBizCardApplication.getInstance().getDataStore().getSalesforceStandardFieldsForAccount2();
	}

	public ArrayList<BizCardDataStore.SalesforceField> getStandardFieldsForAccount2(String def_recordType) {
		return ScanBizCardApplication.getInstance().getDataStore().getSalesforceStandardFieldsForAccount2(def_recordType);
	}

	/**
	 * The single-field lookups below pick the field with the given API name out of the matching
	 * list lookup, or give null when it holds no such field.
	 */
	private BizCardDataStore.SalesforceField findField(ArrayList<BizCardDataStore.SalesforceField> fields, String apiName) {
		// Linear scan with a case-sensitive API name match that returns the first hit; a list with
		// two fields of the same name always yields the earlier one.
		for (BizCardDataStore.SalesforceField field : fields) {
			if (field.apiName.equals(apiName)) return field;
		}
		return null;
	}

	public BizCardDataStore.SalesforceField getCustomFields2(String type, String recordType, int fieldType, String apiName) {
		return findField(getCustomFields2(type, recordType, fieldType), apiName);
	}

	public BizCardDataStore.SalesforceField getCustomFields2(String type, int fieldType, String apiName) {
		return findField(getCustomFields2(type, fieldType), apiName);
	}

	public BizCardDataStore.SalesforceField getSalesforceFieldForAccount(String fieldType, boolean isPersonType, String apiName) {
		return findField(getSalesforceFieldForAccount(fieldType, isPersonType), apiName);
	}

	public BizCardDataStore.SalesforceField getSalesforceFieldForAccountUsingRecordType(String recordType, String fieldType, boolean isPersonType, String apiName) {
		return findField(getSalesforceFieldForAccountUsingRecordType(recordType, fieldType, isPersonType), apiName);
	}

	public BizCardDataStore.SalesforceField getSalesforceFieldsForPersonAccount1(String def_recordType, String fieldType, String apiName) {
		return findField(getSalesforceFieldsForPersonAccount1(def_recordType, fieldType), apiName);
	}

	/**
	 * Looks up in the person-account list fetched with an empty record type, via
	 * getSalesforceFieldsForPersonAccount1(fieldType).
	 */
	public BizCardDataStore.SalesforceField getSalesforceFieldsForPersonAccount2(String fieldType, String apiName) {
		return findField(getSalesforceFieldsForPersonAccount1(fieldType), apiName);
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForPersonAccount() {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForPersonAccount();
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForPersonAccount(
			String def_recordType) {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForPersonAccount(def_recordType);
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForPersonAccount1(
			String fieldType) {
		// An empty record type id is passed, so this overload asks for the fields without a record
		// type.
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForPersonAccount("", fieldType);
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForPersonAccount1(
			String def_recordType, String fieldType) {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForPersonAccount(def_recordType, fieldType);
	}

	public ArrayList<BizCardDataStore.SalesforceField> getCustomFieldsForAccount2() {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceCustomFieldsForAccount2();
	}

	public ArrayList<BizCardDataStore.SalesforceField> getCustomFieldsForAccount2(
			String recordTypeID) {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceCustomFieldsForAccount2(recordTypeID);
	}

	public ArrayList<BizCardDataStore.SalesforceField> getCustomFieldsForAccountWithoutPickList() {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getCustomFieldsForAccountWithoutPickList();
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForAccountToCheck() {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForAccountToCheck();
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForAccount2(
			String recordTypeID) {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForAccount2(recordTypeID);
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForBusinessAccount2() {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForBusinessAccount2();
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForBusinessAccount2(
			String recordTypeID) {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForBusinessAccount2(recordTypeID);
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForPersonAccountToPrompt() {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForPersonAccountToPrompt();
	}

	public ArrayList<BizCardDataStore.SalesforceField> getSalesforceFieldsForPersonAccountToPrompt(
			String recordTypeID) {
		return ScanBizCardApplication.getInstance().getDataStore()
				.getSalesforceFieldsForPersonAccountToPrompt(recordTypeID);
	}

	/**
	 * Gate used after a settings apply: picklists are rebuilt only when the data store holds
	 * record type data.
	 */
	public boolean isRecordTypeDataExists() {
		return ScanBizCardApplication.getInstance().getDataStore()
				.isRecordTypeDataExists();
	}

	public void updateSfRecordTypePickLists() {
		ScanBizCardApplication.getInstance().getDataStore()
				.batchUpdateSfRecordTypePickLists();
	}

	public void clearCampaigns() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		datastore.clearSalesforceCampaigns();
	}

	/**
	 * Queries every campaign sorted by name. The listener stores each page and calls
	 * resetMoreCampaigns for the next one, and only the final page broadcasts CAMPAIGNS_LOADED. On
	 * an expired session the waiter thread refreshes the token and reissues the query with the
	 * same listener.
	 */
	public void resetCampaigns() {
		final ResetCampaignsResponseListener listener = new ResetCampaignsResponseListener();
		Salesforce
				.query("select Id, Name from Campaign ORDER BY Name ASC", listener);

		new Thread() {
			@Override
			public void run() {
				try {
					listener.doneEvent.waitOne();
					if(listener.apiFault != null && listener.apiFault.getExceptionCode().getValue().equals("INVALID_SESSION_ID")){
						refreshAccessToken();
                	   	Salesforce
                	   		.query("select Id, Name from Campaign ORDER BY Name ASC", listener);
                	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Fetches the page after queryLocator with its own listener and waiter thread, so every page
	 * gets its own single retry on an expired session.
	 */
	public void resetMoreCampaigns(final String queryLocator) {
		final ResetCampaignsResponseListener listener = new ResetCampaignsResponseListener();
		Salesforce
				.queryMore(queryLocator, listener);
		
		new Thread() {
			@Override
			public void run() {
				try {
					listener.doneEvent.waitOne();
					if(listener.apiFault != null && listener.apiFault.getExceptionCode().getValue().equals("INVALID_SESSION_ID")){
						refreshAccessToken();
                	   	Salesforce
                	   		.queryMore(queryLocator, listener);
                	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Blocking; must run off the main thread. It first loads the dropdown values of the default
	 * record type of Lead, Contact and Account; getRecordTypeDropDownValues ignores an empty id.
	 * For an object with no default record type, each record type id stored for that object is
	 * then fetched instead.
	 */
	public void loadRecordTypePicklists() {
		String def_recordtype_id_lead = SharePrefsDataProvider.getInstance()
				.getDefRecordTypeID(SalesForceManager.ExportType.LEAD.toString());
		getRecordTypeDropDownValues(def_recordtype_id_lead, "Lead");

		String def_recordtype_id_contact = SharePrefsDataProvider.getInstance()
				.getDefRecordTypeID(SalesForceManager.ExportType.CONTACT.toString());
		getRecordTypeDropDownValues(def_recordtype_id_contact, "Contact");

		String def_recordtype_id_account = SharePrefsDataProvider.getInstance()
				.getDefRecordTypeID("Account");
		getRecordTypeDropDownValues(def_recordtype_id_account, "Account");

		if (CommonUtils.isEmpty(def_recordtype_id_lead)) {
			List<String> recordTypeIds = getRecordTypeIds("Lead");
			for (String id : recordTypeIds) {
				if (!def_recordtype_id_lead.equals(id)) {
					getRecordTypeDropDownValues(id, "Lead");
				}
			}
		}

		if (CommonUtils.isEmpty(def_recordtype_id_contact)) {
			List<String> recordTypeIds = getRecordTypeIds("Contact");
			for (String id : recordTypeIds) {
				if (!def_recordtype_id_contact.equals(id)) {
					getRecordTypeDropDownValues(id, "Contact");
				}
			}
		}

		if (CommonUtils.isEmpty(def_recordtype_id_account)) {
			List<String> recordTypeIds = getRecordTypeIds("Account");
			for (String id : recordTypeIds) {
				if (!def_recordtype_id_account.equals(id)) {
					getRecordTypeDropDownValues(id, "Account");
				}
			}
		}
	}

	public ArrayList<BizCardDataStore.SalesforceCampaign> getCampaigns() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		return datastore.getSalesforceCampaigns();
	}

	public ArrayList<BizCardDataStore.SalesforceCampaign> getCampaignsToCheck() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		return datastore.getSalesforceCampaignsToCheck();
	}

	/**
	 * Matches a case-insensitive part of the email among active users with the listed license
	 * keys. The listener stores the matches as lead owners and broadcasts their count.
	 */
	public void lookupUser(String email) {
		// Escape backslashes and quotes so the search text stays inside the SOQL literal
		String query = "select Id, Name, Email from User where email like '%"
				+ email.toLowerCase().replace("\\", "\\\\").replace("'", "\\'")
				+ "%' AND IsActive = true AND Profile.UserLicense.LicenseDefinitionKey in ('SFDC', 'AUL')";
		lookupLeadOwner(query);
	}

	/**
	 * Exact id lookup with the same active-user and license filter, so an inactive user or one
	 * with another license is not found and nothing is stored for them.
	 */
	public void lookupUserById(String id) {
		String query = "select Id, Name, Email from User where id ='" + id
				+ "' AND IsActive = true AND Profile.UserLicense.LicenseDefinitionKey in ('SFDC', 'AUL')";
		lookupLeadOwner(query);
	}

	/**
	 * Fire-and-forget query; UserInfoResponseListener stores the email when one comes back, and
	 * failures are only logged.
	 */
	public void lookupUserEmail(String userId) {
		SBCLog.i("Querying logged in SalesForce user email...");
		Salesforce.query(
				"select Email from User where id ='" + userId + "'",
				new UserInfoResponseListener());
	}

	/**
	 * Finds the active email service addresses that run as this user; the listener builds the BCC
	 * address from the last record returned.
	 */
	public void lookupUserBCCEmail(String userId) {
		SBCLog.i("Querying logged in SalesForce user BCC email...");
		Salesforce
				.query("SELECT AuthorizedSenders,EmailDomainName,Id,IsActive,LocalPart,RunAsUserId FROM EmailServicesAddress where isActive = true and RunAsUserId ='"
						+ userId + "'", new UserBCCEmailResponseListener());
	}

	/**
	 * Stores the id and name of the logged in user's organization.
	 */
	public void lookupUserOrganization() {
		SBCLog.i("Querying logged in SalesForce user organization...");
		Salesforce.query("select Id, Name from Organization", new BaseResponseListener() {
			@Override
			public void onComplete(Object response) {
				// Only the first record is used; an empty result leaves the stored organization id
				// and name unchanged.
				List<SObject> sObjectList = ((QueryResult) response).getRecords();
				if (!sObjectList.isEmpty()) {
					SharePrefsDataProvider.getInstance().setUserOrgId(sObjectList.get(0).getField("Id"));
					SharePrefsDataProvider.getInstance().setUserOrgName(sObjectList.get(0).getField("Name"));
				}
			}

			@Override
			public void onException(Exception e) {
				SBCLog.i("Exception while querying sf user organization...\n" + e);
			}

			@Override
			public void onSforceError(ApiFault apiFault) {
				SBCLog.i("SF error occured while querying sf user organization...\n" + apiFault);
			}
		});
	}

	/**
	 * Stores the Task Status and Priority picklist values offered by the create task screen.
	 */
	public void loadTaskSettingsDetails() {
		Salesforce.describeSObject("Task", new BaseResponseListener() {
			@Override
			public void onComplete(Object response) {
				// Each describe record is one field. Only Status and Priority with picklist values
				// are saved, each under its own preference key.
				for (SObject sObject : ((DescribeSObjectResult) response).getRecords()) {
					String apiName = sObject.getFields().get("name");
					String picklistValues = sObject.getFields().get("picklistvalues");
					if (picklistValues != null && ("Status".equals(apiName) || "Priority".equals(apiName))) {
						ArrayList<String> options = new ArrayList<String>();
						// Values are separated by a double pipe; example: "'Open'||'Closed'" gives
						// Open and Closed.
						for (String value : picklistValues.split("\\|\\|")) {
							options.add(value.replace("'", ""));
						}
						SharePrefsDataProvider.getInstance().saveStringList("Status".equals(apiName) ? "taskStatusOptions" : "taskPriorityOptions", options);
					}
				}
			}

			@Override
			public void onException(Exception e) {
				SBCLog.i("Exception while describing sf Task...\n" + e);
			}

			@Override
			public void onSforceError(ApiFault apiFault) {
				SBCLog.i("SF error occured while describing sf Task...\n" + apiFault);
			}
		});
	}

	/**
	 * Searches only queues that handle Lead objects, matching part of the name.
	 */
	public void lookupQueue(String name) {
		// Escape backslashes and quotes so the search text stays inside the SOQL literal
		String query = "select Id, Name, Email from Group where Type = 'Queue' and Id in (select QueueId from QueueSobject where SobjectType='Lead') and name like '%"
				+ name.toLowerCase().replace("\\", "\\\\").replace("'", "\\'") + "%'";
		lookupLeadOwner(query);
	}

	public void lookupQueueById(String id) {
		String query = "select Id, Name, Email from Group where Type = 'Queue' and id ='"
				+ id + "'";
		lookupLeadOwner(query);
	}

	/**
	 * Shared by the user and queue lookups: the listener commits each returned owner and
	 * broadcasts USERS_LOADED. On an expired session the waiter thread refreshes the token and
	 * resends the query with the same listener.
	 */
	public void lookupLeadOwner(String query) {
		final LookupLeadOwnerResponseListener listener = new LookupLeadOwnerResponseListener();
		Salesforce.query(query, listener);
		new Thread() {
			@Override
			public void run() {
				try {
					listener.doneEvent.waitOne();
					if(listener.apiFault != null && listener.apiFault.getExceptionCode().getValue().equals("INVALID_SESSION_ID")){
						refreshAccessToken();
                	   	Salesforce
                	   		.query(query, listener);
                	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public ArrayList<BizCardDataStore.SalesforceUser> getUsers() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		return datastore.getSalesforceUsers();
	}

	public ArrayList<BizCardDataStore.SalesforceUser> getUsersWhileExporting() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		return datastore.getSalesforceUsersWhileExport();
	}

	public ArrayList<BizCardDataStore.SalesforceUser> getUsersWithoutQueueExporting() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		return datastore.getSalesforceUserWithoutQueuesWhileExport();
	}

	/**
	 * Always records the export against the card's first side, switching to the other side id when
	 * given the back. LEAD goes to the lead table and every other type, person accounts included,
	 * to the contact table. Any offline values stored for the card are then deleted, since the
	 * export went through.
	 */
	public static void insertSalesForceExportId(BizCard card, String leadId,
			ExportType et) {
		if (!card.isFirstSide()) {
			card = BizCard.instance(card.getOtherSideId());
		}
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		if (et == ExportType.LEAD) {
			datastore.insertSalesforceLead(card.getId(), leadId);
		} else {
			datastore.insertSalesforceContact(card.getId(), leadId);
		}
		datastore.deleteSalesforceExportValues(card.getId());
	}

	/**
	 * Reads the id stored for exactly this card id; null or an empty string means the card has no
	 * recorded export, as isSalesForceExported checks.
	 */
	public static String getSalesForceLeadId(BizCard card) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		return datastore.getSalesforceLeadId(card.getId());

	}

	/**
	 * The stored type is an index into ExportType.values(); example: 1 gives CONTACT, while null,
	 * a negative value or 2 gives null.
	 */
	public static ExportType getSalesForceExportType(BizCard card) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		Long exportType = datastore.getSalesforceExportType(card.getId());
		if (exportType == null || exportType < 0
				|| exportType >= ExportType.values().length) {
			return null;
		}
		return ExportType.values()[exportType.intValue()];
	}

	public static boolean isSalesForceExported(BizCard card) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		String leadId = datastore.getSalesforceLeadId(card.getId());
		return leadId != null && !leadId.equals("");
	}

	/**
	 * Any stored offline response means the card still has an export waiting to be sent.
	 */
	public static boolean isSalesForceExportStoredLocally(BizCard card) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		int exportValueCount = datastore
				.countSalesforceExportValues(card.getId());
		return exportValueCount != 0;
	}

	/**
	 * Omits null values, so the JSON never carries null members for fields the card lacks.
	 */
	private void fillJsonHelper(ObjectNode obj, String name, String data) {
		if (data != null) {
			obj.put(name, data);
		}
	}

	/**
	 * An empty list adds nothing, one element is added as a single value, and more throw
	 * IllegalArgumentException; example: two phone numbers throw. Export callers first resolve
	 * conflicts so each list holds at most one entry.
	 */
	private void fillJsonHelper(ObjectNode obj, String name, List<String> data) {
		if (data.size() == 0)
			return;
		if (data.size() != 1) {
			throw new IllegalArgumentException("List for salesforce is too long!");
		}
		fillJsonHelper(obj, name, data.get(0));
	}

	/**
	 * Builds the REST lead body from a ContactInfo and uses only its first address. Additional
	 * fields go in last, and ObjectNode.put replaces an existing member, so a custom field with a
	 * standard name such as "Title" wins over the scanned value.
	 */
	public String convertCleanContentInfoToJson(ContactInfo ci) {
		ObjectMapper objectMapper = new ObjectMapper();
		ObjectNode userRoot = objectMapper.createObjectNode();
		fillJsonHelper(userRoot, "FirstName", ci.firstName);
		fillJsonHelper(userRoot, "LastName", ci.lastName);
		fillJsonHelper(userRoot, "Company", ci.company);
		fillJsonHelper(userRoot, "Title", ci.title);
		fillJsonHelper(userRoot, "Description", ci.notes);
		fillJsonHelper(userRoot, "Phone", ci.phones);
		fillJsonHelper(userRoot, "MobilePhone", ci.mobiles);
		fillJsonHelper(userRoot, "Fax", ci.faxes);
		fillJsonHelper(userRoot, "Email", ci.emails);
		fillJsonHelper(userRoot,"Website", ci.urls);
		if (ci.addresses.size() > 0) {
			ContactInfo.Address addr = ci.addresses.get(0);
			fillJsonHelper(userRoot, "Street", addr.street);
			fillJsonHelper(userRoot, "City", addr.city);
			fillJsonHelper(userRoot, "State", addr.state);
			fillJsonHelper(userRoot, "PostalCode", addr.zipcode);
			fillJsonHelper(userRoot, "Country", addr.country);
		}
		for (Map.Entry<String, String> additionalField : ci.additionalFields.entrySet()) {
			fillJsonHelper(userRoot, additionalField.getKey(), additionalField.getValue());
		}
		return userRoot.toString();
	}
	
	/**
	 * Walks the scanned items and fills a ContactInfo for a lead. Each category is exported only
	 * when its per-field preference, default true, is on. Home, work, other and generic phones all
	 * go into phones, so a card with two of them later fails the single-value rule of
	 * fillMapHelper unless the conflict is resolved first. Addresses are grouped by the item's
	 * block number.
	 */
	public ContactInfo prepareCardAsLead(List<ScanItem> items, String notes, long cardId) {
		ContactInfo ci = new ContactInfo();
		ci.notes = notes;
		LinkedHashMap<Integer, ContactInfo.Address> addresses = new LinkedHashMap<Integer, ContactInfo.Address>();
		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		Context c = ScanBizCardApplication.getInstance().getApplicationContext();

		for (ScanItem item : items) {
			String data = item.getData();
			int curBlock = item.getBlock();
			String streetAddr, fullname;
			String code;
			BizCardName bcn;
			switch (item.getType()) {
			case OCRElementTypeFirstNameLastName:
				bcn = new BizCardName(item.getData(), item.getType() == ScanItem.Type.OCRElementTypeFirstNameLastName, cardId);
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_firstname), true)) ci.firstName = bcn.firstName;
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_lastname), true)) ci.lastName = bcn.lastName;
				break;
			case OCRElementTypeTitle:
				// The first title seen is kept; example: items "CEO" then "Founder" give "CEO".
				// Company works the same way.
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_title), true)) ci.title = (ci.title != null) ? ci.title  : data;
				break;
            case OCRElementTypeCompany:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_company), true)) ci.company = (ci.company != null) ? ci.company : data;
				break;
            case OCRElementTypePhoneHome:
			case OCRElementTypePhoneNumber:
			case OCRElementTypePhoneWork:
			case OCRElementTypePhoneOther:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_phone), true))	ci.phones.add(data);
				break;
			case OCRElementTypePhoneCell:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_mobilephone), true)) ci.mobiles.add(data);
				break;
			case OCRElementTypeEmailAddress:
			case OCRElementTypeEmailHome:
			case OCRElementTypeEmailWork:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_email), true)) ci.emails.add(data);
				break;
			case OCRElementTypePhoneFax:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_fax), true)) ci.faxes.add(data);
				break;
			case OCRElementTypeURL:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_website), true)) ci.urls.add(data);
				break;
			case OCRElementTypeAddress:
			case OCRElementTypeAddressWork:
			case OCRElementTypeAddressHome:
				// Street lines of one block are joined in scan order; example: "1 Main St" then
				// "Suite 4" in block 3 give "1 Main St, Suite 4".
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_street), true)) {
				    createAddressIfNeeded(addresses, curBlock);
				    streetAddr = addresses.get(curBlock).street;
				    streetAddr = (streetAddr == null) ? data
				        : streetAddr + ", " + data;
				    addresses.get(curBlock).street = streetAddr;				
				}
				break;
			case OCRElementTypeCity:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_city), true)) {
				    createAddressIfNeeded(addresses, curBlock);
				    addresses.get(curBlock).city = data;
				}
				break;
			case OCRElementTypeCountry:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_country), true)) {
			        createAddressIfNeeded(addresses, curBlock);
					// With 2-letter country codes on, an empty or null code lookup keeps the
					// scanned country text instead of dropping it.
					if (prefs.getBoolean("fenbetec__Use_2_letter_country_code__c", false)) {
						code = FenbeTecCore.getInstance().getCountryCode(data);
						if (code == null || code.length() == 0) {
							addresses.get(curBlock).country = data;
						} else {
							addresses.get(curBlock).country = code;
						}
					} else {
						addresses.get(curBlock).country = data;
					}
				}
				break;
			case OCRElementTypeState:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_state), true)) {
				    createAddressIfNeeded(addresses, curBlock);
					addresses.get(curBlock).state = data;
					// With 2-letter state codes on, only names longer than two characters are
					// converted, and an empty lookup keeps the name. Otherwise a 2-letter code is
					// expanded to the state name using the block's country, or the card's country
					// when the block has none yet. That country is first reduced to a code when it
					// is longer than two characters, and an empty name lookup keeps the code.
					if (prefs.getBoolean("fenbetec__Use_2_letter_state_code__c", false)) {
						if (!CommonUtils.isEmpty(data) && data.length() > 2) {
							code = CommonUtils.getStateCodeForStateName(data.toLowerCase());
							if (code.length() > 0) {
								addresses.get(curBlock).state = code;
							}
						}
					} else {
						if (!CommonUtils.isEmpty(data) && data.length() == 2) {
							String country = addresses.get(curBlock).country;
							// Items are handled in list order, so a country scanned after the
							// state in the same block is not yet set here and the card-wide
							// country is used instead.
							if (country == null) {
								country = CommonUtils.getCountry(items);
							}

							if (country != null && country.length() > 2) {
								country = FenbeTecCore.getInstance().getCountryCode(country);
							}
							
							if (! U.isEmpty(country) && ! U.isEmpty(data)) {
								fullname = CommonUtils.getStateNameForStateCode(data.toLowerCase(), country.toLowerCase());
								if (fullname.length() > 0) addresses.get(curBlock).state = fullname;
							}
						}
					}
				}
				break;
			case OCRElementTypeZipCode:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_postalcode), true)) {
				    createAddressIfNeeded(addresses, curBlock);
					addresses.get(curBlock).zipcode = data;
				}
				break;
			case OCRElementTypeDepartment:
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_department), true)) {
					ci.department = data;
				}
				break;
			default:
				break;
			}
		}
		// LinkedHashMap keys iterate in first-seen order, so addresses come out in the order their
		// blocks first appeared; the SOAP builders use only the first one.
		for (Integer block : addresses.keySet()) {
		    ci.addresses.add(addresses.get(block)); 
		}
		return ci;
	}


	/**
	 * Contact variant of prepareCardAsLead. It keeps home and other phones in their own lists,
	 * puts only work and generic numbers into phones, and otherwise applies the same preference
	 * gates, first-wins title and company, street joining and state or country conversion.
	 */
	public ContactInfo prepareCardAsContact(List<ScanItem> items, String notes, long cardId)
	{
		ContactInfo ci = new ContactInfo();
		ci.notes = notes;

		// addresses keyed by the block they were found in, in the order found
		LinkedHashMap<Integer, ContactInfo.Address> addresses = new LinkedHashMap<Integer, ContactInfo.Address>();

		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		Context c = ScanBizCardApplication.getInstance().getApplicationContext();

		for (ScanItem item : items) {
			String data = item.getData();
			int curBlock = item.getBlock();

			switch (item.getType()) {

				case OCRElementTypeFirstNameLastName:
					BizCardName bcn = new BizCardName(item.getData(), item.getType() == ScanItem.Type.OCRElementTypeFirstNameLastName, cardId);
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_firstname), true))
						ci.firstName = bcn.firstName;
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_lastname), true))
						ci.lastName = bcn.lastName;
					break;
				case OCRElementTypeCompany:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_company), true))
						ci.company = ci.company != null ? ci.company : data;
					break;
				case OCRElementTypeTitle:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_title), true))
						ci.title = ci.title != null ? ci.title : data;
					break;
				case OCRElementTypePhoneCell:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_mobilephone), true))
						ci.mobiles.add(data);
					break;
				case OCRElementTypePhoneWork:
				case OCRElementTypePhoneNumber:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_phone), true))
						ci.phones.add(data);
					break;
				case OCRElementTypePhoneOther:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_other_phone), true))
						ci.otherPhones.add(data);
					break;
				case OCRElementTypePhoneFax:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_fax), true))
						ci.faxes.add(data);
					break;
				case OCRElementTypePhoneHome:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_home_phone), true))
						ci.homePhones.add(data);
					break;
				case OCRElementTypeEmailAddress:
				case OCRElementTypeEmailHome:
				case OCRElementTypeEmailWork:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_email), true))
						ci.emails.add(data);
					break;
				case OCRElementTypeAddress:
				case OCRElementTypeAddressHome:
				case OCRElementTypeAddressWork:

					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_street), true)) {
						createAddressIfNeeded(addresses, curBlock);
						// include all street lines in the block, concatenated in the order found
						String street = addresses.get(curBlock).street;
						addresses.get(curBlock).street = street == null ? data : street + ", " + data;
					}
					break;

				case OCRElementTypeCity:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_city), true)) {
						createAddressIfNeeded(addresses, curBlock);
						addresses.get(curBlock).city = data;
					}
					break;

				case OCRElementTypeState:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_state), true)) {
						createAddressIfNeeded(addresses, curBlock);
						addresses.get(curBlock).state = data;
						// with the 2 letter state code setting on, names are turned into codes;
						// otherwise codes are turned into full state names.

						if (prefs.getBoolean("fenbetec__Use_2_letter_state_code__c", false)) {
							// the entered data may be a name rather than a code
							if (!CommonUtils.isEmpty(data)  && data.length() > 2)
							{
								String stateCode = CommonUtils.getStateCodeForStateName(data.toLowerCase());
								if (stateCode.length() > 0)
								{
									addresses.get(curBlock).state = stateCode;
								}
							}
						} else {
							if (!CommonUtils.isEmpty(data)  && data.length() == 2) {
								String country = addresses.get(curBlock).country;
								country = country != null ? country : CommonUtils.getCountry(items);
								if (country != null && country.length() > 2)
									country = FenbeTecCore.getInstance().getCountryCode(country);
								if (!U.isEmpty(country) && !U.isEmpty(data)) {
									String stateName = CommonUtils.getStateNameForStateCode(data.toLowerCase(), country.toLowerCase());
									if (stateName.length() > 0) {
										addresses.get(curBlock).state = stateName;
									}
								}
							}
						}
					}
					break;

				case OCRElementTypeZipCode:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_postalcode), true)) {
						createAddressIfNeeded(addresses, curBlock);
						addresses.get(curBlock).zipcode = data;
					}
					break;

				case OCRElementTypeCountry:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_country), true)) {
						createAddressIfNeeded(addresses, curBlock);
						if (prefs.getBoolean("fenbetec__Use_2_letter_country_code__c", false)) {
							String countryCode = FenbeTecCore.getInstance().getCountryCode(data);
							// if we couldn't find a code, just save the data anyway
							addresses.get(curBlock).country = (countryCode == null || countryCode.length() == 0 ? data : countryCode);
						} else {
							addresses.get(curBlock).country = data;
						}
					}
					break;

				case OCRElementTypeURL:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_website), true))
						ci.urls.add(data);
					break;
				case OCRElementTypeDepartment:
					if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_department), true))
						ci.department= data;
					break;
			}
		}
		for (Integer block : addresses.keySet())
		{
			ci.addresses.add(addresses.get(block));
		}

		return ci;
	}

	/**
	 * Creates an empty address the first time a block is seen, so each field branch can write into
	 * addresses.get(curBlock) without a null check.
	 */
	private void createAddressIfNeeded(LinkedHashMap<Integer, ContactInfo.Address> addresses, int curBlock)
	{
		if (!addresses.containsKey(curBlock))
			addresses.put(curBlock, new ContactInfo.Address());
	}

	/**
	 * Same single-value rule as the JSON helper: an empty list leaves the key absent, one element
	 * is put, and more throw IllegalArgumentException.
	 */
	private void fillMapHelper(HashMap<String, String> requestFields, String fieldName, List<String> list) {
		if (list.size() == 0) {
		} else if (list.size() == 1) {
			requestFields.put(fieldName, list.get(0));
		} else {
			throw new IllegalArgumentException("List for salesforce is too long!");
		}
	}

	public void getLeadStatus(BizCard card) {
		// Runs only while currentCardId is -1. Setting it makes later calls return without sending
		// a request until the reply, fault or exception of this one resets it.
		if (currentCardId == -1) {
			currentCardId = card.getId();
			// The stored lead id is sent as-is; the listener deletes the local link when the
			// retrieve returns no record.
			final String leadId = getSalesForceLeadId(card);
			final String[] fieldList = {"IsConverted", "LastActivityDate"};
			final String[] leadIds = {leadId};
			final GetLeadStatusResponseListener listener = new GetLeadStatusResponseListener();
			Salesforce.retrieve(fieldList, "Lead", leadIds, listener);
			(new Thread() {
				public void run() {
					try {
						listener.doneEvent.waitOne();
						if (listener.apiFault != null && listener.apiFault.getExceptionCode().getValue().equals("INVALID_SESSION_ID")) {
							refreshAccessToken();
							// The listener reset currentCardId to -1 when it took the fault, so
							// the id is set again before retrying; without this, the retried reply
							// would act on card -1.
							currentCardId = card.getId();
							Salesforce.retrieve(fieldList, "Lead", leadIds, listener);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Maps a ContactInfo onto Lead fields. Null values are dropped later by createSoapList, and
	 * multi-value lists throw through fillMapHelper. Additional fields are put before the address,
	 * so the address keys overwrite custom values of the same name.
	 */
	ArrayList<SObject> createLeadSoapList(ContactInfo ci) {
		HashMap<String, String> requestFields = new HashMap<>();
		requestFields.put("FirstName", ci.firstName);
		requestFields.put("LastName", ci.lastName);
		requestFields.put("Company", ci.company);
		requestFields.put("Title", ci.title);
		requestFields.put("Description", ci.notes);
		fillMapHelper(requestFields, "Phone", ci.phones);
		fillMapHelper(requestFields, "MobilePhone", ci.mobiles);
		fillMapHelper(requestFields, "Fax", ci.faxes);
		fillMapHelper(requestFields, "Email", ci.emails);
		fillMapHelper(requestFields, "Website", ci.urls);

		for (Map.Entry<String, String> additionalField : ci.additionalFields.entrySet()) {
			requestFields.put(additionalField.getKey(), additionalField.getValue());
		}

		// only the first address is handled; the rest are ignored.
		if (ci.addresses.size() > 0) {
			ContactInfo.Address addr = ci.addresses.get(0);

			requestFields.put("Street", addr.street);
			requestFields.put("City", addr.city);

			// A chosen StateCode field keeps State out of the request; example: additional field
			// StateCode=CA means no State is sent. Country and CountryCode follow the same rule.
			if (!requestFields.containsKey("StateCode")) {
				requestFields.put("State", addr.state);
			}

			requestFields.put("PostalCode", addr.zipcode);

			if (!requestFields.containsKey("CountryCode")) {
				requestFields.put("Country", addr.country);
			}
		}

		return createSoapList("Lead", requestFields);
	}

	/**
	 * Maps a ContactInfo onto Contact fields: department and the separate home and other phones,
	 * but no company or website. The first address is written to both the mailing and the other
	 * address fields, each skipping the state or country text when the matching code field was
	 * supplied.
	 */
	ArrayList<SObject> createContactSoapList(ContactInfo ci) {
		HashMap<String, String> requestFields = new HashMap<>();
		requestFields.put("FirstName", ci.firstName);
		requestFields.put("LastName", ci.lastName);
		requestFields.put("Title", ci.title);
		requestFields.put("Description", ci.notes);
		requestFields.put("Department", ci.department);
		fillMapHelper(requestFields, "HomePhone", ci.homePhones);
		fillMapHelper(requestFields, "Phone", ci.phones);
		fillMapHelper(requestFields, "OtherPhone", ci.otherPhones);
		fillMapHelper(requestFields, "MobilePhone", ci.mobiles);
		fillMapHelper(requestFields, "Fax", ci.faxes);
		fillMapHelper(requestFields, "Email", ci.emails);

		for (Map.Entry<String, String> additionalField : ci.additionalFields.entrySet()) {
			requestFields.put(additionalField.getKey(), additionalField.getValue());
		}

		// if there are multiple addresses then just use the first one
		if (ci.addresses.size() > 0) {
			ContactInfo.Address addr = ci.addresses.get(0);
			requestFields.put("MailingStreet", addr.street);
			requestFields.put("MailingCity", addr.city);

			if (!requestFields.containsKey("MailingStateCode"))
				requestFields.put("MailingState", addr.state);

			requestFields.put("MailingPostalCode", addr.zipcode);

			if (!requestFields.containsKey("MailingCountryCode"))
				requestFields.put("MailingCountry", addr.country);
		}

		if (ci.addresses.size() > 0) {
			ContactInfo.Address addr = ci.addresses.get(0);
			requestFields.put("OtherStreet", addr.street);
			requestFields.put("OtherCity", addr.city);

			if (!requestFields.containsKey("OtherStateCode"))
				requestFields.put("OtherState", addr.state);

			requestFields.put("OtherPostalCode", addr.zipcode);

			if (!requestFields.containsKey("OtherCountryCode"))
				requestFields.put("OtherCountry", addr.country);
		}

		return createSoapList("Contact", requestFields);
	}

	/**
	 * Maps a ContactInfo onto a person Account: Person-prefixed title, phone and email fields,
	 * with the first address copied to billing and shipping. Additional fields go in last, so they
	 * override any of these keys.
	 */
	ArrayList<SObject> createPersonAccountSoapList(ContactInfo ci) {
		HashMap<String, String> requestFields = new HashMap<>();
		requestFields.put("FirstName", ci.firstName);
		requestFields.put("LastName", ci.lastName);
		requestFields.put("PersonTitle", ci.title);
		requestFields.put("Description", ci.notes);
		fillMapHelper(requestFields, "Phone", ci.phones);
		fillMapHelper(requestFields, "PersonOtherPhone", ci.otherPhones);
		fillMapHelper(requestFields, "PersonHomePhone", ci.homePhones);
		fillMapHelper(requestFields, "PersonMobilePhone", ci.mobiles);
		fillMapHelper(requestFields, "Fax", ci.faxes);
		fillMapHelper(requestFields, "PersonEmail", ci.emails);
		fillMapHelper(requestFields, "Website", ci.urls);

		if (ci.addresses.size() > 0) {
			ContactInfo.Address addr = ci.addresses.get(0);
			requestFields.put("BillingStreet", addr.street);
			requestFields.put("BillingCity", addr.city);
			requestFields.put("BillingState", addr.state);
			requestFields.put("BillingPostalCode", addr.zipcode);
			requestFields.put("BillingCountry", addr.country);
			requestFields.put("ShippingStreet", addr.street);
			requestFields.put("ShippingCity", addr.city);
			requestFields.put("ShippingState", addr.state);
			requestFields.put("ShippingPostalCode", addr.zipcode);
			requestFields.put("ShippingCountry", addr.country);
		}
		for (Map.Entry<String, String> additionalField : ci.additionalFields.entrySet()) {
			requestFields.put(additionalField.getKey(), additionalField.getValue());
		}
		return createSoapList("Account", requestFields);
	}

	/**
	 * Drops null-valued keys through the key iterator, which also removes them from the caller's
	 * map, then wraps a single SObject of soapType in a new list.
	 */
	ArrayList<SObject> createSoapList(String soapType, HashMap<String, String> requestFields) {
		SObject obj = new SObject();
		obj.setType(soapType);
		// Strip out null values
		Iterator<String> iter = requestFields.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (requestFields.get(key) == null) iter.remove();
		}
		obj.setFields(requestFields);

		ArrayList<SObject> objs = new ArrayList<>();
		objs.add(obj);
		return objs;
	}

	/**
	 * Blocks until the create reply arrives and maps it onto exceptions. INVALID_SESSION_ID
	 * becomes AccessTokenExpired, other faults and transport exceptions become SalesForceException
	 * with their message, and a missing id becomes "No id returned.". SFSendLeadListener keeps an
	 * id only when exactly one SaveResult comes back, so a reply of any other size also ends in
	 * "No id returned.".
	 */
	private String sendCreateToSalesForce(ArrayList<SObject> createData) throws Exception {
		SFSendLeadListener listener = new SFSendLeadListener();
		Salesforce.create(createData, listener);
		listener.doneEvent.waitOne();
		if (listener.apiFault != null) {
			if (listener.apiFault.getExceptionCode().getValue().equals("INVALID_SESSION_ID")) {
				SBCLog.e("Access token expired");
				throw new AccessTokenExpired();
			}

			if (listener.apiFault.getExceptionCode().getValue().equals("NO_LEAD")) {
				SBCLog.w("Sales force NO_LEAD error");
				throw new SalesForceException(listener.apiFault.getExceptionMessage());
			}

			SBCLog.e("API fault results creating an object in salesforce");
			throw new SalesForceException(listener.apiFault.getExceptionMessage());
		}

		if (listener.e != null) {
			SBCLog.e("Exception in creating an object in salesforce", listener.e);
			throw new SalesForceException(listener.e.getMessage());
		}

		if (listener.result == null || listener.result.equals("")) {
			SBCLog.e("Bad results creating an object in salesforce");
			throw new SalesForceException("No id returned.");
		}

		SBCLog.i("Success creating an object in salesforce");
		return listener.result;
	}

	private String sendLeadToSalesForce(ContactInfo ci, long cardId) throws Exception {
		SBCLog.i("trying to send a lead to salesforce");
		return sendContactInfoToSalesForce(ci, ExportType.LEAD, cardId);
	}

	/**
	 * Requires a refresh token, then builds a Lead, person Account or Contact SObject from ci and
	 * creates it. One retry follows an expired token, and one follows rejected field names.
	 * Campaign membership is attempted only after the record exists.
	 */
	private String sendContactInfoToSalesForce(ContactInfo ci, ExportType et, long cardId) throws Exception {
		String ret;
		ArrayList<SObject> soapObjectList;

		if (dataProvider.getRefreshToken() == null)
			throw new NoRefreshTokenException("No refresh token!");

		if (et == ExportType.LEAD) {
			soapObjectList = createLeadSoapList(ci);
		}
		else {
			if (ci.isPersonAccount) {
				soapObjectList = createPersonAccountSoapList(ci);
			}
			else {
				soapObjectList = createContactSoapList(ci);
			}
		}

		// The token retry sits inside the bad-field handler, so a bad-field error from either the
		// first send or the post-refresh send is handled by the outer catch.
		try {
			try {
				ret = sendCreateToSalesForce(soapObjectList);
			} catch (AccessTokenExpired ae) {
				SBCLog.w("Access token expired, renewing!");
				SBCLog.i("trying to send a lead to salesforce for the second time");
				refreshAccessToken();
				if (dataProvider.getAccessToken() == null)
					throw new RefreshFailedException("Refreshed failed for unknown reason");
				ret = sendCreateToSalesForce(soapObjectList);
			}
		} catch (SalesForceException e) {
			// drop the fields salesforce rejected and try again
			String expectedPrefix = "bad field names on insert/update call: ";
			// Example: "...bad field names on insert/update call: Foo__c, Bar__c" removes Foo__c
			// and Bar__c from the map getFields returns, then sends once more. An error from that
			// second send propagates.
			if (e.getMessage() != null && e.getMessage().contains(expectedPrefix)) {
				String fieldString = e.getMessage().substring(e.getMessage().indexOf(expectedPrefix) + expectedPrefix.length());
				String[] fields = fieldString.split(", ");

				HashMap<String, String> discardFields = soapObjectList.get(0).getFields();
				for (String field : fields)
					discardFields.remove(field);

				ret = sendCreateToSalesForce(soapObjectList);

			} else {
				throw e;
			}
		}

		// we were able to export the contact/lead successfully. now, we'll try to assign it to any campaigns
		if (ret != null && ci.campaignIds.size() > 0) {
			ArrayList<String> failedCampaignIds = new ArrayList<String>();

			String firstCampaignExportFailureMessage = null;

			// Each selected campaign gets its own CampaignMember create linking it to the new
			// record by LeadId or ContactId. A failure is collected and the loop continues with
			// the next campaign.
			for (String campaignId : ci.campaignIds) {

				HashMap<String, String> data = new HashMap<>();
				data.put("CampaignId", campaignId);
				data.put(et == ExportType.LEAD ? "LeadId" : "ContactId", ret);
				ArrayList<SObject> soapList = createSoapList("CampaignMember", data);

				try {
					sendCreateToSalesForce(soapList);
				}
				catch (Exception e) {
					failedCampaignIds.add(campaignId);
					if (firstCampaignExportFailureMessage == null && e.getMessage() != null) {
						firstCampaignExportFailureMessage = e.getMessage();
					}
				}
			}

			if (failedCampaignIds.size() > 0) {
				ArrayList<BizCardDataStore.SalesforceCampaign> campaignTestList = getCampaignsToCheck();
				ArrayList<String> failedCampaignNames = new ArrayList<String>();

				for (String failedId : failedCampaignIds) {
					for (BizCardDataStore.SalesforceCampaign c : campaignTestList) {
						if (c.campaignId.equals(failedId)) {
							failedCampaignNames.add(c.name);
						}
					}
				}

				String errorMessage = "Lead was exported successfully, but there was an error assigning it to the campaign(s)";

				// Example: a failure on the campaign named "Spring" with message X gives "...error
				// assigning it to the campaign(s): Spring. Error message: X". The trailing ", " is
				// cut after the last name, and ids with no stored campaign add no name.
				if (failedCampaignNames.size() > 0) {
					errorMessage += ": ";
					for (String name : failedCampaignNames) {
						errorMessage += name + ", ";
					}
					errorMessage = errorMessage.substring(0, errorMessage.length() - ", ".length());
				}

				// if we have an additional error message, append that here.
				if (firstCampaignExportFailureMessage != null) {
					errorMessage += ". Error message: " + firstCampaignExportFailureMessage;
				}

				// The record itself was created, so its id is stored before throwing; the caller
				// sees an exception yet the card is already marked as exported.
				insertSalesForceExportId(BizCard.instance(cardId), ret, et);
				throw new Exception(errorMessage);
			}
		}

		return ret;
	}

	/**
	 * Lead export entry point. Before sending it fills ci from the user's answers in
	 * customFieldResponses: owner, each checked lead field that has an answer, campaigns whose
	 * answer is "true" in any case, and resolved conflicts.
	 */
	public void exportLead(ContactInfo ci, HashMap<String, String> customFieldResponses, long cardId, boolean isTaskCreated) throws Exception
	{
		// The FenbeTec marker field is sent only when the preference is on and the user is
		// neither on a custom domain nor a sandbox.
		if(ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__FenbeTec__c", false))
		{
			String customUrl = ScanBizCardApplication.getInstance().getSharedPreferences().getString("sf_custom_domain", null);
			boolean isSandBoxUser = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("sf_sandbox", false);
			
			if((customUrl == null || customUrl.length() == 0) && !isSandBoxUser)
			{
				ci.additionalFields.put("fenbetec__FenbeTec__c", "true");
			}
		}
		
		if(customFieldResponses.containsKey("OwnerId"))
			ci.additionalFields.put("OwnerId", customFieldResponses.get("OwnerId"));
		// Only fields in the to-check list for Lead are copied; answers for other API names are
		// ignored, apart from OwnerId above.
		ArrayList<BizCardDataStore.SalesforceField> customFields = getSalesforceFieldsToCheck("Lead");
		for(BizCardDataStore.SalesforceField customField: customFields)
		{
			if(customFieldResponses.containsKey(customField.apiName))
				ci.additionalFields.put(customField.apiName, customFieldResponses.get(customField.apiName));
		}
		
		for(BizCardDataStore.SalesforceCampaign campaign: getCampaignsToCheck())
		{
			if(customFieldResponses.containsKey(campaign.campaignId) && customFieldResponses.get(campaign.campaignId).toLowerCase().equals("true"))
			{
				ci.campaignIds.add(campaign.campaignId);
			}
		}
		// Each conflicting field is resolved from the answer stored under "conflict:" plus its
		// name; example: "conflict:phones" answered "555" leaves phones as ["555"], so
		// fillMapHelper no longer throws.
		for(Map.Entry<String, List<?>> conflictingField: ci.getConflictingFields().entrySet())
		{
			// Addresses are chosen by street text; when several match, the last one wins, and when
			// none match all choices stay and the SOAP builders take the first.
			if(conflictingField.getKey().equals("addresses"))
			{
				List<ContactInfo.Address> choices = (List<ContactInfo.Address>)conflictingField.getValue();
				String selectedStreet = customFieldResponses.get("conflict:" + conflictingField.getKey());
				ContactInfo.Address selectedChoice = null;
				for(ContactInfo.Address choice: choices)
				{
					if(choice.street!=null&&choice.street.equals(selectedStreet))
					{
						selectedChoice = choice;
					}
				}
				if(selectedChoice!=null)
				{
					choices.clear();
					choices.add(selectedChoice);
				}
			}
			else
			{
				// A missing answer puts a null into the list, which fillMapHelper passes on and
				// createSoapList then strips, so the field is left out.
				List<String> choices = (List<String>)conflictingField.getValue();
				String selectedChoice = customFieldResponses.get("conflict:" + conflictingField.getKey());
				choices.clear();
				choices.add(selectedChoice);
			}
		}
		try 
		{
			String leadId = sendLeadToSalesForce(ci, cardId);
			
			insertSalesForceExportId(BizCard.instance(cardId), leadId, SalesForceManager.ExportType.LEAD);
			
			VersionUtils.incSalesforceUsage();
			
			// Images are attached only when advanced features are on and the attach-image setting
			// is set. The Task is created after the lead so it can link to it by WhoId.
			if(SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures() && ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Attach_image_to_export__c", false))
				uploadImages(leadId, cardId);
			if (isTaskCreated)
				createTask(ci, "WhoId", leadId);
		}	
		catch(RefreshFailedException e)
		{
			// Clearing the refresh token makes the next export fail at once with
			// NoRefreshTokenException until the user logs in again.
			SharePrefsDataProvider prefsProvider = SharePrefsDataProvider.getInstance();
			prefsProvider.setRefreshToken(null);
			SBCLog.e("Error adding a lead to salesforce", e);
			throw e;
		}
		catch (Exception e) 
		{
			if(e.getMessage() != null)
			{
				// When the message mentions salesforce.com and offline mode is on, the answers are
				// stored so the export can be sent later.
				if (e.getMessage().toLowerCase().contains("salesforce.com"))
					if (ScanBizCardApplication.getInstance().isSalesforceOfflineModeEnabled()) 
						storeSalesforceExportValues(cardId, customFieldResponses);
				
				if(e.getMessage().toLowerCase().contains("is not valid for the type"))
				{
					// Takes the text between the first two single quotes; example: "value 'Foo' is
					// not valid for the type" gives Foo, whose stored answer is then deleted.
					int start = e.getMessage().indexOf("'") + 1;
					int end = e.getMessage().indexOf("'", start);
					String invalidResponse = e.getMessage().substring(start, end);
					deleteSalesforceExportValues(cardId, invalidResponse);
				}
			}
			
			SBCLog.e("Error adding a lead to salesforce", e);
			e.printStackTrace();

			throw e;
		}
	}


	/**
	 * Updates an existing Lead or Contact with record id id. Unlike exportLead it copies answers
	 * for every field of the object's record type, using the default record type or else the
	 * stored one, adds no marker field, builds no person account, and creates no Task.
	 */
	public void updateExisting(String id, ContactInfo ci, HashMap<String, String> customFieldResponses, long cardId, SalesForceManager.ExportType et) throws Exception
	{


		if(customFieldResponses.containsKey("OwnerId"))
			ci.additionalFields.put("OwnerId", customFieldResponses.get("OwnerId"));
			
		String def_recordtype_id = SharePrefsDataProvider.getInstance().getDefRecordTypeID(et.toString());
		
		def_recordtype_id = CommonUtils.isEmpty(def_recordtype_id) ? SharePrefsDataProvider.getInstance().getSfRecordTypeId() : def_recordtype_id;
		
		ArrayList<BizCardDataStore.SalesforceField> customFields;
		
		if(!CommonUtils.isEmpty(def_recordtype_id))
			 customFields = getSalesforceFields2(et.toString(), def_recordtype_id);
		else
			 customFields = getSalesforceFields2(et.toString());
			
		for(BizCardDataStore.SalesforceField customField: customFields)
		{
			if(customFieldResponses.containsKey(customField.apiName))
				ci.additionalFields.put(customField.apiName, customFieldResponses.get(customField.apiName));
		}

		
		for(BizCardDataStore.SalesforceCampaign campaign: getCampaignsToCheck())
		{
			if(customFieldResponses.containsKey(campaign.campaignId) && customFieldResponses.get(campaign.campaignId).toLowerCase().equals("true"))
			{
				ci.campaignIds.add(campaign.campaignId);
			}
		}
		for(Map.Entry<String, List<?>> conflictingField: ci.getConflictingFields().entrySet())
		{
			if(conflictingField.getKey().equals("addresses"))
			{
				List<ContactInfo.Address> choices = (List<ContactInfo.Address>)conflictingField.getValue();
				String selectedStreet = customFieldResponses.get("conflict:" + conflictingField.getKey());
				ContactInfo.Address selectedChoice = null;
				for(ContactInfo.Address choice: choices)
				{
					if(choice.street!=null&&choice.street.equals(selectedStreet))
					{
						selectedChoice = choice;
					}
				}
				if(selectedChoice!=null)
				{
					choices.clear();
					choices.add(selectedChoice);
				}
			}
			else
			{
				List<String> choices = (List<String>)conflictingField.getValue();
				String selectedChoice = customFieldResponses.get("conflict:" + conflictingField.getKey());
				choices.clear();
				choices.add(selectedChoice);
			}
		}


		ArrayList<SObject> soapObjectList;

		if(et == ExportType.LEAD)
		{
			soapObjectList = createLeadSoapList(ci);
		}
		else
		{
			soapObjectList = createContactSoapList(ci);
		}

		// With an empty id the SObject goes out without an Id.
		if(!U.isEmpty(id))
		{
			soapObjectList.get(0).setId(id);
			SBCLog.p(soapObjectList.get(0).toString());
		}


		String updatedId = null;

		// Unlike the create path, the expired-token and bad-field catches are siblings, so an
		// error thrown by the retry inside one of them is not handled by the other.
		try 
		{
			updatedId = sendUpdate(soapObjectList);
		}
		catch(AccessTokenExpired expired)
		{
			SBCLog.w("Access token expired, renewing!");
			SBCLog.i("trying to send a " + et.toString() + " to salesforce for the second time");
			refreshAccessToken();
			if(dataProvider.getAccessToken() == null)
				throw new RefreshFailedException("Refreshed failed for unknown reason");
			updatedId = sendUpdate(soapObjectList);
		}
		catch(SalesForceException e){
			String expression = "bad field names on insert/update call: ";
			if(e.getMessage() != null && e.getMessage().contains(expression)) {
				// drop the fields Salesforce rejected and retry once
				String fieldsMessage = e.getMessage().substring(e.getMessage().indexOf(expression) + expression.length());
				String[] fields = fieldsMessage.split(", ");
				HashMap<String, String> soapFields = soapObjectList.get(0).getFields();
				for (String field : fields) {
					soapFields.remove(field);
				}
				updatedId = sendUpdate(soapObjectList);
			}
			else
				throw e;
		}

		// The export id, usage count and image upload happen before the campaign step, so a
		// campaign failure still leaves the card marked as exported.
		if(!U.isEmpty(updatedId)) {
			insertSalesForceExportId(BizCard.instance(cardId), updatedId, et);
			VersionUtils.incSalesforceUsage();
			if (SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures() && ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Attach_image_to_export__c", false))
				uploadImages(updatedId, cardId);
		}

		if(updatedId != null && ci.campaignIds.size() > 0)
		{
			ArrayList<String> failedCampaignIds = new ArrayList<String>();
			String campaignExportFailure = null;
			for(String campaignId: ci.campaignIds)
			{
				HashMap<String, String> campaignInfo = new HashMap<String, String>();
				campaignInfo.put("CampaignId", campaignId);
				campaignInfo.put((et == ExportType.LEAD) ? "LeadId" : "ContactId", updatedId);
				ArrayList<SObject> sObjectList = createSoapList("CampaignMember", campaignInfo);
				try 
				{
					sendCreateToSalesForce(sObjectList);
				}
				catch(Exception e)
				{
					failedCampaignIds.add(campaignId);
					if(campaignExportFailure == null && e.getMessage() != null)
						campaignExportFailure = e.getMessage();
				}
			}
			if(failedCampaignIds.size() > 0)
			{
				ArrayList<BizCardDataStore.SalesforceCampaign> campaigns = getCampaignsToCheck();
				ArrayList<String> failedCampaignNames = new ArrayList<String>();
				for(String failedCampaignId: failedCampaignIds)
				{
					for(BizCardDataStore.SalesforceCampaign campaign: campaigns)
					{
						if(campaign.campaignId.equals(failedCampaignId))
							failedCampaignNames.add(campaign.name);
					}
				}
				// the record was exported, but assigning it to these campaigns failed
				String exportType = (et == ExportType.LEAD) ? "Lead" : "Contact";
				String message = exportType + " was exported successfully, but there was an error assigning it to the campaign(s)";
				if(failedCampaignNames.size() > 0)
				{
					message += ": ";
					for(String failedCampaignName: failedCampaignNames)
						message += failedCampaignName + ", ";
					message = message.substring(0, message.length() - ", ".length());
				}
				if(campaignExportFailure != null)
				{
					message += ". Error message: " + campaignExportFailure;
				}
				throw new Exception(message);
			}
		}
	}


	/**
	 * Blocking update with the same fault mapping as sendCreateToSalesForce. DefaultCreateListener
	 * keeps the first SaveResult of any non-empty reply, so a multi-object update returns the
	 * first id.
	 */
	public String sendUpdate(ArrayList<SObject> sobjs) throws Exception 
	{
		DefaultCreateListener listener = new DefaultCreateListener();
		Salesforce.update(sobjs, listener);

		listener.doneEvent.waitOne();

		if(listener.apiFault != null)
		{
			if(listener.apiFault.getExceptionCode().getValue().equals("INVALID_SESSION_ID"))
			{
				SBCLog.e("Access token expired");
				throw new AccessTokenExpired();
			}
			else if(listener.apiFault.getExceptionCode().getValue().equals("NO_LEAD")) 
			{
				SBCLog.w("Sales force NO_LEAD error");	
				throw new SalesForceException(listener.apiFault.getExceptionMessage());
			}
			else
			{
				SBCLog.e("API fault results creating an object in salesforce");
				throw new SalesForceException(listener.apiFault.getExceptionMessage());
			}
		}	
		else if(listener.e != null)
		{
			SBCLog.e("Exception in creating an object in salesforce", listener.e);	

			throw new SalesForceException(listener.e.getMessage());
		}
		else if(listener.result == null || listener.result.equals(""))
		{
			SBCLog.e("Bad results creating an object in salesforce");
			throw new SalesForceException("No id returned.");
		}
		SBCLog.i("Success creating an object in salesforce");


		return listener.result; 
	}


	/**
	 * Contact or person-account export entry point with the same answer-merging and conflict steps
	 * as exportLead. A person account takes its to-check fields from the account list, and a
	 * contact takes them from the Contact list.
	 */
	public void exportSomething(ContactInfo ci, HashMap<String, String> customFieldResponses, long cardId, SalesForceManager.ExportType et, boolean isTaskCreated) throws Exception
	{
		if(ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__FenbeTec__c", false))
		{
			String customUrl = ScanBizCardApplication.getInstance().getSharedPreferences().getString("sf_custom_domain", null);
			boolean isSandBoxUser = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("sf_sandbox", false);
			
			if(CommonUtils.isEmpty(customUrl) && !isSandBoxUser)
			{
				ci.additionalFields.put("fenbetec__FenbeTec__c", "true");
			}
		}
		
		if(customFieldResponses.containsKey("OwnerId"))
			ci.additionalFields.put("OwnerId", customFieldResponses.get("OwnerId"));
		
		ArrayList<BizCardDataStore.SalesforceField> customFields; 
		if(ci.isPersonAccount)
			customFields = getSalesforceFieldsForAccountToCheck();
		else
			customFields = getSalesforceFieldsToCheck("Contact");
		
		
		
		for(BizCardDataStore.SalesforceField customField: customFields)
		{
			if(customFieldResponses.containsKey(customField.apiName))
				ci.additionalFields.put(customField.apiName, customFieldResponses.get(customField.apiName));
		}
		for(BizCardDataStore.SalesforceCampaign campaign: getCampaignsToCheck())
		{
			if(customFieldResponses.containsKey(campaign.campaignId) && customFieldResponses.get(campaign.campaignId).toLowerCase().equals("true"))
			{
				ci.campaignIds.add(campaign.campaignId);
			}
		}
		for(Map.Entry<String, List<?>> conflictingField: ci.getConflictingFields().entrySet())
		{
			if(conflictingField.getKey().equals("addresses"))
			{
				List<ContactInfo.Address> choices = (List<ContactInfo.Address>)conflictingField.getValue();
				String selectedStreet = customFieldResponses.get("conflict:" + conflictingField.getKey());
				ContactInfo.Address selectedChoice = null;
				for(ContactInfo.Address choice: choices)
				{
					if(choice.street!=null&&choice.street.equals(selectedStreet))
					{
						selectedChoice = choice;
					}
				}
				if(selectedChoice!=null)
				{
					choices.clear();
					choices.add(selectedChoice);
				}
			}
			else
			{
				List<String> choices = (List<String>)conflictingField.getValue();
				String selectedChoice = customFieldResponses.get("conflict:" + conflictingField.getKey());
				choices.clear();
				choices.add(selectedChoice);
			}
		}
		
		
		try 
		{
			SBCLog.i("trying to send a contact to salesforce");
			String exportid = sendContactInfoToSalesForce(ci, et, cardId);
			insertSalesForceExportId(BizCard.instance(cardId), exportid, et);
			VersionUtils.incSalesforceUsage();
			// Images are attached only for CONTACT exports, so person accounts sent through this
			// path get no attachment.
			if(et.equals(ExportType.CONTACT) 
					&& SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures()
					&& ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Attach_image_to_export__c", false))
				uploadImages(exportid, cardId);
			// a person account is an Account, which a Task links to by WhatId
			if (isTaskCreated)
				createTask(ci, ci.isPersonAccount ? "WhatId" : "WhoId", exportid);
		}
		catch(RefreshFailedException e)
		{
			SharePrefsDataProvider prefsProvider = SharePrefsDataProvider.getInstance();
			prefsProvider.setRefreshToken(null);

			SBCLog.e("Error adding a contact to salesforce", e);
			
			throw e;
		}
		catch (Exception e) 
		{
			if(e.getMessage() != null)
			{
				if (e.getMessage().toLowerCase().contains("salesforce.com"))
					if (ScanBizCardApplication.getInstance().isSalesforceOfflineModeEnabled()) 
						storeSalesforceExportValues(cardId, customFieldResponses);
				
				if(e.getMessage().toLowerCase().contains("is not valid for the type"))
				{
					int start = e.getMessage().indexOf("'") + 1;
					int end = e.getMessage().indexOf("'", start);
					String invalidResponse = e.getMessage().substring(start, end);
					deleteSalesforceExportValues(cardId, invalidResponse);
				}
			}
			
			SBCLog.e("Error adding a contact to salesforce", e);
			throw e;
		}
	}

	/**
	 * Creates the Task filled in on the create task screen, linked to the record just exported.
	 */
	private void createTask(ContactInfo ci, String linkField, String recordId) throws Exception
	{
		// Copies taskFields so that neither the link field nor the null stripping in
		// createSoapList changes ci.taskFields.
		HashMap<String, String> taskFields = new HashMap<String, String>(ci.taskFields);
		taskFields.put(linkField, recordId);
		sendCreateToSalesForce(createSoapList("Task", taskFields));
	}

	/**
	 * Lead conversion state and last activity date as returned by getLeadStatusREST.
	 */
	public static class LeadStatus
	{
		public boolean isConverted;
		public String lastActivity;
		
		public LeadStatus(boolean isConver, String date)
		{
			isConverted = isConver;
			lastActivity = date;
		}
	}
	
	/**
	 * REST alternative to the SOAP lead create. It posts the JSON from
	 * convertCleanContentInfoToJson and requires an "id" member in the reply, throwing
	 * SalesForceException otherwise.
	 */
	public String sendLeadToSalesForceREST(ContactInfo ci) throws Exception
	{

		String json = convertCleanContentInfoToJson(ci);
		
		
		String url = dataProvider.getInstanceUrl() + "/services/data/v20.0/sobjects/Lead/";
		
		HttpPost sendLead = new HttpPost(url);
		
		sendLead.setEntity(new StringEntity(json));
		
		JsonNode ret = sendSignedRequest(sendLead);
		
		if(!ret.has("id"))
		{
			throw new SalesForceException("No id returned!");
		}
		
		return ret.get("id").getTextValue();
	}
	
	/**
	 * Reads both fields of one lead through the REST sobjects endpoint, signed and retried by
	 * sendSignedRequest.
	 */
	public LeadStatus getLeadStatusREST(String leadId) throws Exception
	{
		String url = dataProvider.getInstanceUrl() + "/services/data/v20.0/sobjects/Lead/" + leadId + "?fields=IsConverted,LastActivityDate";

		HttpGet request = new HttpGet(url);

		JsonNode response = sendSignedRequest(request);
		
		boolean isConvertted = response.get("IsConverted").getBooleanValue();
		String lastDate = response.get("LastActivityDate").getTextValue();
		return new LeadStatus(isConvertted, lastDate);
		
		
	}
	
	
	
	/**
	 * Uploads the pending usage rows of SalesforceAnalyticsData (the signatures-saved rows when
	 * isSigSaved) and marks them uploaded once the server took them. Runs on its own thread and
	 * only with a Salesforce login; failures are only logged and the rows stay pending.
	 */
	public void analytics(final boolean isSigSaved) {
		new Thread() {
			@Override
			public void run() {
				try {
					SalesforceAnalyticsData data = SalesforceAnalyticsData.getInstance();
					List<SalesforceAnalyticsBean> rows = isSigSaved ? data.uploadSigSavedAnalytics() : data.uploadCommonAnalytics();
					if (rows.isEmpty() || dataProvider.getAccessToken() == null) return;
					HttpPost post = new HttpPost(dataProvider.getInstanceUrl() + "/services/apexrest/fenbetec/analytics");
					// The rows are serialised by Jackson as a JSON array of the bean objects, and
					// the upload marker is set only after sendSignedRequest returns without
					// throwing.
					post.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(rows)));
					sendSignedRequest(post);
					if (isSigSaved) data.sigSavedUploaded(); else data.commonUploaded();
				} catch (Exception e) {
					SBCLog.e("Error uploading salesforce analytics", e);
				}
			}
		}.start();
	}

	/**
	 * Returns the raw licensing reply; errors and token handling come from sendSignedRequest.
	 */
	public JsonNode getIsLicensed() throws Exception
	{
			String path = dataProvider.getInstanceUrl() + "/services/apexrest/fenbetec/isLicensed";
			SBCLog.i(path);
			HttpGet get = new HttpGet(path);
			
			JsonNode response = sendSignedRequest(get);
			return response;
	}
	
	/**
	 * Throws NoRefreshTokenException when no refresh token is stored, and fetches an access token
	 * first when none is held. When sendSFRequest reports an expired session, it refreshes, swaps
	 * the Authorization header and sends once more.
	 */
	private JsonNode sendSignedRequest(HttpUriRequest request) throws Exception
	{
		if(dataProvider.getRefreshToken() == null)
		{
			throw new NoRefreshTokenException("No refresh token!");
		}
		
		if(dataProvider.getAccessToken() == null)
		{
			refreshAccessToken();
		}
		
		
		request.addHeader("Authorization", "OAuth " + dataProvider.getAccessToken());
		request.addHeader("Content-type", "application/json");
		
		JsonNode node;
		
	
		try 
		{
			node = sendSFRequest(request);			
		}
		catch(AccessTokenExpired expired)
		{
			SBCLog.w("Access token expired, renewing!");
			refreshAccessToken();
			
			if(dataProvider.getAccessToken() == null)
				throw new RefreshFailedException("Refreshed failed for unknown reason");
			// addHeader appends, so the old header is removed first; otherwise the retry would
			// carry two Authorization headers.
			request.removeHeaders("Authorization");
			request.addHeader("Authorization", "OAuth " + dataProvider.getAccessToken());
			node = sendSFRequest(request);
		}
		
		return node;
	}
	

	/**
	 * Reads the reply body as JSON and classifies it without looking at the HTTP status. An array
	 * whose first element has errorCode INVALID_SESSION_ID clears the stored token and throws
	 * AccessTokenExpired, and any other errorCode throws SalesForceError. An object with "error"
	 * throws SalesForceError. Anything else, an empty array included, is returned.
	 */
	private JsonNode sendSFRequest(HttpUriRequest request) throws SalesForceException, ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();

		HttpResponse response = httpclient.execute(request);

		InputStream content = response.getEntity().getContent();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree(content);
		content.close();
		if (node.isArray()) {
			JsonNode subNode = node.get(0);
			if (subNode != null) {
				JsonNode err = subNode.get("errorCode");
				if (err != null) {
					if (SALESFORCE_ERROR_EXPIRED.equalsIgnoreCase(err.getTextValue())) {
						dataProvider.setAccessToken(null);
						throw new AccessTokenExpired();
					}
					SBCLog.e("Unknown salesforce error! " + err.getTextValue());
					String msg = null;
					if (subNode.has("message")) {
						msg = subNode.get("message").getTextValue();
					}
					throw new SalesForceError(err.getTextValue(), msg);
				}
			}
		} else if (node.isObject() && node.has("error")) {
			if (node.has("error_description"))
			throw new SalesForceError(node.get("error").getTextValue(), node.get("error_description").getTextValue());
			else throw new SalesForceError(node.get("error").getTextValue());
		}
		return node;
	}
	
	/**
	 * Posts an OAuth refresh_token grant to the login host, which can be overridden by a system
	 * property. An error reply logs the user out and returns without throwing, so callers check
	 * getAccessToken afterwards and raise RefreshFailedException themselves.
	 */
	private void refreshAccessToken() throws Exception {
		HttpPost post = new HttpPost(System.getProperty("bizcard.salesforce.login.url", "https://login.salesforce.com") + "/services/oauth2/token");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
		nameValuePairs.add(new BasicNameValuePair("client_id", dataProvider.getClientId()));
		nameValuePairs.add(new BasicNameValuePair("refresh_token", dataProvider.getRefreshToken()));
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		JsonNode  node;
		try {
			node = sendSFRequest(post);
		} catch (SalesForceError e) {
			logout();
			return;
		}
		String accessToken = node.get("access_token").getTextValue();
		
		// A reply with null access_token text throws RefreshFailedException before anything is
		// stored.
		if (accessToken == null) {
			throw new RefreshFailedException();
		}
		// The token goes both to dataProvider, for REST calls, and to the SOAP client, so both
		// paths use it. The instance URL is replaced as well.
		dataProvider.setAccessToken(accessToken);
		Salesforce.updateOAuthAccessToken(accessToken);
		dataProvider.setInstanceUrl(node.get("instance_url").getTextValue());
		// Settings are re-synced on a new thread with a fresh manager, so the refresh returns
		// without waiting for that sync, and its failures are only printed.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					new SalesForceManager(SharePrefsDataProvider.getInstance()).retriveSalesForceSettings();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Wipes the downloaded org data, the settings preferences, the stored settings and the
	 * provider's stored values. It also stops the refresh alarm, resets the alarm and auto-refresh
	 * flags, removes all WebView cookies and tells the SOAP client to log out, ignoring that
	 * call's outcome.
	 */
	public void logout() {
		clearSalesforceData();
		clearSalesforceSettingPreferences();
		clearSalesforceSettings();
		SharePrefsDataProvider.getInstance().clear();
		SalesforceRefreshAlarmManager.isAlarmStart = false;
		ApplicationConstants.isAutoRefresh = false;
		SalesforceRefreshAlarmManager.getInstance().stop(ScanBizCardApplication.getInstance().getApplicationContext());
		CookieSyncManager.createInstance(ScanBizCardApplication.getInstance().getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		Salesforce.logout(new Salesforce.ResponseListener() {
			public void onSforceError(ApiFault error) {
			}

			public void onException(Exception ex) {
			}

			public void onComplete(Object result) {

			}
		});
	}
	
	/*
	 * Query a list of accounts from SalesForce
	 */
	public List<SObject> queryAccounts(String accountCompanyName, boolean isPersonAccountRecordType) {
		StringBuilder buffer = new StringBuilder();
		if (!CommonUtils.isEmpty(accountCompanyName)) {
			// Escape backslashes and quotes so the name stays inside the SOQL string literal
			buffer.append(" Name like '%" + accountCompanyName.replace("\\", "\\\\").replace("'", "\\'") + "%'");
			buffer.append(" and IsDeleted = false");
			if (isPersonAccountRecordType) {
				buffer.append(" and IsPersonAccount=false");
			}
		}
		String query;
		if (buffer.length() > 0) {
			query = "SELECT id, Name, BillingState, BillingCity, BillingCountry from Account"	+
					" WHERE " +
							buffer.toString() +
							" Order By Name Asc" ;
							
		} else {
			buffer.append("SELECT id, Name, BillingState, BillingCity from Account where IsDeleted = false");
			
			if (isPersonAccountRecordType) {
				buffer.append(" and IsPersonAccount=false");
			}
			buffer.append(" Order By Name Asc");

			query = buffer.toString();
		}		
		
		BaseQueryListener h = new BaseQueryListener();
		// The 20 second timeout is set on the shared SOAP client, so it also applies to calls made
		// after this one.
		Salesforce.setTimeout(20000);
		Salesforce.queryAll(query, h);

		try {
			h.doneEvent.waitOne();
		} catch (InterruptedException e) {
			SBCLog.e("InterruptedException",e);
		}
		// Null after a fault, an exception or an interrupt, because only onComplete sets the
		// result.
		return h.result;
	}
	
	/**
	 * Blocking search limited to person accounts, optionally filtered by a partial name match;
	 * returns null on failure as queryAccounts does.
	 */
	public List<SObject> queryPesonAccounts(String accountCompanyName) {

		String condition = "";
		if (!CommonUtils.isEmpty(accountCompanyName)) {
			// Escape backslashes and quotes so the name stays inside the SOQL string literal
			condition += " Name like '%" + accountCompanyName.replace("\\", "\\\\").replace("'", "\\'")
					+ "%' and IsDeleted = false and IsPersonAccount=True";
		}
		
		String query = "SELECT Name, id,  BillingState, BillingCity, BillingCountry FROM Account WHERE IsPersonAccount=True AND IsDeleted=False Order By Name Asc";

		if (!CommonUtils.isEmpty(condition)) {
			query = "SELECT Name, id ,  BillingState, BillingCity, BillingCountry FROM Account WHERE "
					+ condition + " Order By Name Asc";

		}

		BaseQueryListener h = new BaseQueryListener();
		Salesforce.setTimeout(20000);
		Salesforce.queryAll(query, h);

		try {
			h.doneEvent.waitOne();
		} catch (InterruptedException e) {
			SBCLog.e("InterruptedException",e);
		}
		return h.result;
	}

	/**
	 * Blocking query for the Account record types marked as person types; returns null on failure.
	 */
	public List<SObject> queryPersonAccountRecordTypeIds() {
		String query = "SELECT Id, Name FROM RecordType WHERE IsPersonType = true AND SobjectType = 'Account' Order By Name Asc";
		QueryPersonAccountRecordIdListener h = new QueryPersonAccountRecordIdListener();
		Salesforce.setTimeout(20000);
		Salesforce.queryAll(query, h);
		
		try {
			h.doneEvent.waitOne();
		} catch (InterruptedException e) {
			SBCLog.e("InterruptedException",e);
		}
		return h.result;
	}

	/**
	 * Builds and creates an Account from a company name, the first phone, URL and address of ci,
	 * and the matching answers in customFields. Each answer copied into the account is removed
	 * from the caller's customFields map. Returns the new account id after at most one token retry
	 * and one bad-field retry.
	 */
	public String createAccount(String companyName, ContactInfo ci, HashMap<String, String> customFields) throws Exception {	
		SObject account = new SObject();
		account.setType("Account");
		account.setField("Name", companyName);
		String phone = null;
		
		phone = ci.phones.isEmpty() ? null : ci.phones.get(0);
		if (!CommonUtils.isEmpty(phone)) {
			account.setField("Phone", phone);				
		}
		String website = null;
		website = ci.urls.isEmpty() ? null : ci.urls.get(0);
		if (!CommonUtils.isEmpty(website)) {
			account.setField("Website", website);				
		}
		
		String recordTypeId = null;
		String def_recordtype_id = SharePrefsDataProvider.getInstance().getDefRecordTypeID("Account");
		if (CommonUtils.isEmpty(def_recordtype_id)) {
			recordTypeId = SharePrefsDataProvider.getInstance().getSfAccountRecordTypeId();
		} else {
			recordTypeId = def_recordtype_id;
		}
		
		ArrayList<BizCardDataStore.SalesforceField> fields = null;
		if (!CommonUtils.isEmpty(recordTypeId)) {
			fields = getSalesforceFieldsForBusinessAccount2(recordTypeId);
		} else {
			fields =getSalesforceFieldsForBusinessAccount2();
		}
		

		// Only answers whose API name appears in the record type's business-account field list are
		// copied, keeping the casing given by that list.
		for (BizCardDataStore.SalesforceField s : fields) {
			if (customFields.containsKey(s.apiName)) {
				account.setFieldWithCasing(s.apiName, customFields.get(s.apiName));
				customFields.remove(s.apiName);
			}
		}

		// The first address fills both shipping and billing. Only street, state, city and country
		// are sent; the postal code is not.
		if (!ci.addresses.isEmpty()) {
			String street = ci.addresses.get(0).street, state = ci.addresses.get(0).state,
					city = ci.addresses.get(0).city, country = ci.addresses.get(0).country;
			
			if (!CommonUtils.isEmpty(street)) {
					account.setField("ShippingStreet",street);
					account.setField("BillingStreet",street);
			}
			
			if (!CommonUtils.isEmpty(state)) {
					account.setField("ShippingState",state);
					account.setField("BillingState",state);
			}
			
			if (!CommonUtils.isEmpty(city)) {
					account.setField("ShippingCity",city);
					account.setField("BillingCity",city);
			}
			
			if (!CommonUtils.isEmpty(country)) {
					account.setField("ShippingCountry",country);
					account.setField("BillingCountry",country);
			}
		}
		
		if(!CommonUtils.isEmpty(customFields.get("OwnerId"))) {
			account.setField("OwnerId", customFields.get("OwnerId"));
		}
		String accountType = null;
		SharePrefsDataProvider sharePrefsDataProvider = SharePrefsDataProvider.getInstance();
		// RecordTypeId always comes from the stored account record type id, even when a default
		// record type chose the field list above.
		accountType =  sharePrefsDataProvider.getSfAccountRecordTypeId();
				
		if(!CommonUtils.isEmpty(accountType)) {
			account.setField("RecordTypeId", accountType);
		}
		
		ArrayList<SObject> objList = new ArrayList<SObject>();
		objList.add(account);
		
		DefaultCreateListener def = new DefaultCreateListener();
		String accountId = null;
		try {
			accountId = sendAccountSoapToServer(objList);
		} catch (AccessTokenExpired e) {
			SBCLog.w("Access token expired, renewing!");
			SBCLog.i("trying to send a account to salesforce for the second time");
			refreshAccessToken();

			if (dataProvider.getAccessToken() == null) {
				throw new RefreshFailedException("Refreshed failed for unknown reason");
			}
			
			accountId = sendAccountSoapToServer(objList);
			
			
		} catch (SalesForceException ex) {
			String errorMessage = "bad field names on insert/update call: ";
			if (ex.getMessage() != null && ex.getMessage().contains(errorMessage)) {
				String fieldNames = ex.getMessage().substring(ex.getMessage().indexOf(errorMessage) + errorMessage.length());
				String[] badFields = fieldNames.split(", ");
				
				//Remove the fields the server rejected and send again
				HashMap<String, String> sobjectFields = objList.get(0).getFields();
				// A rejected name is removed as given when present, otherwise in lower case;
				// example: a reply naming Foo__c removes a stored foo__c.
				for (String badField : badFields) {
					if (sobjectFields.containsKey(badField)) {
						sobjectFields.remove(badField);
					} else {
						badField = badField.toLowerCase();
						sobjectFields.remove(badField);	
					}
				}
				accountId = sendAccountSoapToServer(objList);
			} else {
				throw ex;
				
			}
		}
		return accountId;
	}
	
	/**
	 * Blocking create with the same fault mapping as sendCreateToSalesForce but without the
	 * NO_LEAD branch; returns the first id in the reply.
	 */
	private String sendAccountSoapToServer (ArrayList<SObject> objList) throws Exception {
		DefaultCreateListener def = new DefaultCreateListener();
		Salesforce.create(objList, def);
		def.doneEvent.waitOne();
		if (def.apiFault != null) {
			if(def.apiFault.getExceptionCode().getValue().equals("INVALID_SESSION_ID")) {
				SBCLog.e("Access token expired");
				throw new AccessTokenExpired();
			} else {
				SBCLog.e("API fault results creating an object in salesforce");
				throw new SalesForceException(def.apiFault.getExceptionMessage());
			}
		} else if (def.e != null) {
			SBCLog.e("Exception in creating an object in salesforce", def.e);
			throw new SalesForceException(def.e.getMessage());
		} else if (def.result == null || def.result.equals("")) {
			SBCLog.e("Bad results creating an object in salesforce");
			throw new SalesForceException("No id returned.");
		}
		SBCLog.i("Success creating an Account in salesforce");
		return def.getResult();
	}
	
	/**
	 * Creates a FeedItem from mappings as given, with no null stripping, and blocks for the reply.
	 * Any failure is only logged and yields null.
	 */
	public String createFeedItem(HashMap<String, String> mappings) {
		SObject feedItem = new SObject();
		feedItem.setType("FeedItem");
		feedItem.setFields(mappings);
		
		DefaultCreateListener def = new DefaultCreateListener();
		ArrayList<SObject> objList = new ArrayList<SObject>();
		objList.add(feedItem);
		Salesforce.create(objList, def);
		
		try {
			def.doneEvent.waitOne();
		} catch (InterruptedException e) {
			SBCLog.e("Interrupted while waiting for feed item creation", e);
		} catch (Exception e) {
			SBCLog.e("Error creating feed item in Salesforce", e);
		}
		return def.getResult();

	}
	
	/**
	 * Runs the license check on the thread pool executor. The result is stored only when it is
	 * non-null and a refresh token exists; otherwise false is stored.
	 */
	public void updateManagedPackageLicense(Context c) {
		new ManagedPackageTask() {
			protected void onPostExecute(Boolean result) {
				if(result != null && !CommonUtils.isEmpty(dataProvider.getRefreshToken())) {
					SharePrefsDataProvider.getInstance().setManagedPackageLicense(result);
				}else {
					SharePrefsDataProvider.getInstance().setManagedPackageLicense(false);
				}
				
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Builds an Attachment SObject list holding the given image as a JPEG.
	 */
	private ArrayList<SObject> createImageSoapList(String parentId, String attachName, Bitmap cardImage) {
		
		HashMap<String, String> mappings = new HashMap<String, String>();
		mappings.put("ParentID", parentId);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// JPEG at quality 80, then Base64 encoded with the platform's DEFAULT flags, as the
		// Attachment Body text.
		cardImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);

		mappings.put("Body", android.util.Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
		mappings.put("Name", attachName);
		mappings.put("IsPrivate", "False");
		mappings.put("ContentType", "image/jpeg");
		
		return createSoapList("Attachment", mappings);
		
	}
	
	/**
	 * Attaches the front image and, when the card has another side, the back image to parentId.
	 * The creates are not awaited, so their failures are never seen here, and a side without an
	 * image is skipped.
	 */
	private void uploadImages (String parentId, long currentId) {
		Bitmap image;
		BizCard card = BizCard.instance(currentId);
		image = card.getCardImage();
		
		if (image != null) {
			ArrayList<SObject> objList = createImageSoapList(parentId, "Business Card Photo", image);
			
			Salesforce.create(objList, new DefaultCreateListener());
			
		}
		
		Long otherSideId = card.getOtherSideId();
		if (otherSideId != null) {
			BizCard  backCard = BizCard.instance(otherSideId);
			image = backCard.getCardImage();
			if (image != null) {
				ArrayList<SObject> objList = createImageSoapList(parentId, "Business Card Photo Side 2", image);
				Salesforce.create(objList, new DefaultCreateListener());
				
			}	
		}
	}
	
	
	public List<SObject> queryDuplicates (HashMap<String, String> fields, ExportType type) {
		String objName;

		if (type.equals(ExportType.LEAD)) {
			objName = "Lead";

		} else {
			objName = "Contact";
			
		}

		StringBuilder whereClause = new StringBuilder();
		int pos = 0;
		for (Map.Entry<String, String> i  : fields.entrySet()) {
			// Escape backslashes and quotes so the value stays inside the SOQL string literal
			whereClause.append(i.getKey() + " like '%" + i.getValue().trim().replace("\\", "\\\\").replace("'", "\\'") + "%'" );
			if (pos++ != fields.size() - 1) {
				whereClause.append(" AND ");
			}
			
		}
		StringBuilder fieldNames = new StringBuilder();
		fieldNames.append("Id");
		if (type.equals(ExportType.CONTACT)) {
			boolean isPersonAccoutRecordTypeAvailable = isPersonAccoutRecordTypeAvailable();
			if (isPersonAccoutRecordTypeAvailable) {
				fieldNames.append(", isPersonAccount");
			}
		} else {
			fieldNames.append(", IsConverted").append(", ConvertedContactId").append(", ConvertedAccountId");
		}

		String query = String.format("SELECT " + fieldNames +" from %s WHERE isDeleted = false AND %s" , objName, whereClause);

		BaseQueryListener h = new BaseQueryListener();
		Salesforce.queryAll(query, h);
		
		
			
		try {
			h.doneEvent.waitOne();
			
		} catch (InterruptedException e) {
			SBCLog.e("InterruptedException", e);
		}

		// Null after a fault, an exception or an interrupt, because only onComplete sets the
		// result.
		return h.result;
		
	}
	
	/**
	 * Merges query results into the local account list. With no search name, business results
	 * replace the stored accounts while person results are added without clearing. A null result
	 * with no name clears business accounts and adds the extra client accounts. A null result for
	 * a named search changes nothing.
	 */
	public void addSalesforceAccounts(List<SObject> result, String sfAccName, boolean isPersonAccount) {
		BizCardDataStore db = ScanBizCardApplication.getInstance().getDataStore();
		if (result != null) {
			if (CommonUtils.isEmpty(sfAccName)) {
				if (!isPersonAccount) {
					db.clearSalesforceAccounts();
				}	
				
				db.addSalesforceAccounts(result, isPersonAccount);
				
			} else {
				db.addSalesforceAccounts(result, sfAccName, isPersonAccount);
			}
		} else {
			if (CommonUtils.isEmpty(sfAccName)) {
				if (!isPersonAccount) {
					db.clearSalesforceAccounts();
				}
				db.addExtraClientSfAccounts();
			}
		}
	}
	
	public void refreshDisabledList() {
		ScanBizCardApplication.getInstance().getDataStore().refreshDisabledList();
	}
	
	private void clearSFAccounts() {
		BizCardDataStore db = ScanBizCardApplication.getInstance().getDataStore();
		db.clearSalesforceAccounts();
	}
	
	/**
	 * The person and business visibility flags come from the account preferences, so the cursor
	 * holds only the account kinds the user may pick.
	 */
	public Cursor getSfAccounts(String name) {
		Cursor c = null;
		if (CommonUtils.isEmpty(name)) {
			c = ScanBizCardApplication.getInstance().getDataStore().getSfAccounts(showPersonAccountRecordType(), showBusinessAccountRecordType());
		} else {
			c = ScanBizCardApplication.getInstance().getDataStore().getSfAccounts(name, showPersonAccountRecordType(), showBusinessAccountRecordType());
		}
		return c;
	}
	
	public boolean isSfAccountExists(){
		return ScanBizCardApplication.getInstance().getDataStore().isSfAccountExists();
	}


	/**
	 * Takes the lower-case "email" key of the last returned record. Besides the user email
	 * setting, the email is saved under the app's user-id preference, but only when that key is
	 * still empty.
	 */
	class UserInfoResponseListener extends BaseResponseListener {
		@Override
        public void onComplete(Object response) {
			QueryResult results = (QueryResult) response;
			List<SObject> sObjectList = results.getRecords();
			String email = null;
			
			for (int i = 0; i < sObjectList.size(); i++) {
				SObject sObject = sObjectList.get(i);
				HashMap<String, String> fields = sObject.getFields();
				email = fields.get("email");
			}
			
			if (!CommonUtils.isEmpty(email)) {
				if(CommonUtils.isEmpty(ScanBizCardApplication.getInstance().getSharedPreferences().getString("appboy_userid", null))){
					ScanBizCardApplication appInst = ScanBizCardApplication.getInstance();
					appInst.getSharedPreferences().edit().putString("appboy_userid", email).commit();
				}
				
				SharePrefsDataProvider.getInstance().setUserEmail(email);
				SBCLog.i("Got logged in sf user email : " + email);
			}
		}

		@Override
        public void onException(Exception e) {
			SBCLog.i("Exception while querying logged in sf user email...\n" + e);
		}

		@Override
        public void onSforceError(ApiFault apiFault) {
			SBCLog.i("SF error occured while querying logged in sf user email...\n" + apiFault);
		} 
	}
	
	/**
	 * Builds the BCC address as localpart@emaildomainname from the last returned record; nothing
	 * is stored when either part is empty.
	 */
	class UserBCCEmailResponseListener extends BaseResponseListener {
		@Override
        public void onComplete(Object response) {
			QueryResult results = (QueryResult) response;
			List<SObject> sObjectList = results.getRecords();
			String localPart = null;
			String emailDomain = null;
			
			for (int i = 0; i < sObjectList.size(); i++) {
				SObject sObject = sObjectList.get(i);
				HashMap<String, String> fields = sObject.getFields();
				localPart = fields.get("localpart");
				emailDomain = fields.get("emaildomainname");
			}
			
			if (!CommonUtils.isEmpty(localPart) && !CommonUtils.isEmpty(emailDomain)) {
				
				String bccEmail = localPart + "@" + emailDomain; 
				SharePrefsDataProvider.getInstance().setUserBCCEmail(bccEmail);
				SBCLog.i("Got logged in sf user BCC email : " + bccEmail);
			}
		}

		@Override
        public void onException(Exception e) {
			SBCLog.i("Exception while querying logged in sf user email...\n" + e);
		}

		@Override
        public void onSforceError(ApiFault apiFault) {
			SBCLog.i("SF error occured while querying logged in sf user email...\n" + apiFault);
		}
	}

	/**
	 * Completion handler for getLeadStatus. No record means the lead is gone, so its local link is
	 * deleted and the broadcast carries no extras. currentCardId is reset before doneEvent is set,
	 * so the waiter thread and the next getLeadStatus call both see -1.
	 */
	class GetLeadStatusResponseListener implements Salesforce.ResponseListener {
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);

		@Override
		public void onComplete(Object sObjects) {
			List<SObject> sObjectList = (ArrayList<SObject>) sObjects;
			Intent intent = new Intent();
			intent.setAction(SALESFORCE_LEAD_STATUS_INTENT);
			
			if (sObjectList.size() == 0) {
				ScanBizCardApplication.getInstance().getDataStore().deleteSalesforceLead(currentCardId);
			} else {
				SObject sObj = sObjectList.get(0);
				HashMap<String, String> fields = sObj.getFields();
				intent.putExtra("id", fields.get("id"));
				intent.putExtra("isconverted", fields.get("isconverted"));
				intent.putExtra("lastactivitydate", fields.get("lastactivitydate"));
			}
			Salesforce.getContext().sendBroadcast(intent);
			
			currentCardId = -1;
			doneEvent.set();
		}

		@Override
		public void onSforceError(ApiFault apiFault) {
			this.apiFault = apiFault;
			currentCardId = -1;
			doneEvent.set();
		}

		@Override
		public void onException(Exception e) {
			this.e = e;
			currentCardId = -1;
			doneEvent.set();
		}
	}
	
	/**
	 * Commits each returned user or queue as a lead owner. A Group type is stored as "Queue" and a
	 * missing email as an empty string. It always broadcasts the count, even when zero.
	 */
	class LookupLeadOwnerResponseListener extends BaseResponseListener {
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);

		@Override
		public void onComplete(Object sObjects) {
			QueryResult results = (QueryResult) sObjects;
			List<SObject> sObjectList = results.getRecords();
			BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
			
			for (SObject sObject : sObjectList) {
				String email = sObject.getField("Email");
				if (email == null || email.length() == 0) {
					email = "";
				}
				BizCardDataStore.SalesforceUser leadOwner = datastore.new SalesforceUser(sObject.getField("Id"), sObject.getField("Name"), email);
				leadOwner.type = sObject.getType();
				if (leadOwner.type.equalsIgnoreCase("Group")) {
					leadOwner.type = "Queue";
				}
				leadOwner.commit();
			}
			
			Intent intent = new Intent();
			intent.setAction(SALESFORCE_USERS_LOADED_INTENT);
			intent.putExtra("numFound", sObjectList.size());
			Salesforce.getContext().sendBroadcast(intent);

			doneEvent.set();
		}

		@Override
		public void onSforceError(ApiFault apiFault) {
			this.apiFault = apiFault;
			doneEvent.set();
		}

		@Override
		public void onException(Exception e) {
			this.e = e;
			doneEvent.set();
		}
	}

	/**
	 * Keeps an id only when the reply holds exactly one SaveResult; any other size leaves result
	 * null, which the send method reports as "No id returned.".
	 */
	class SFSendLeadListener implements Salesforce.ResponseListener {
		private String result = null;
		public boolean errorWithResuls = false;
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);

		@Override
        public void onComplete(Object response) {
			@SuppressWarnings("unchecked")
			ArrayList<SaveResult> resultArray = (ArrayList<SaveResult>)response;
			if (resultArray.size() == 1) {
				SaveResult res = resultArray.get(0);
				result = res.getId();
			}
			doneEvent.set();
		}

		@Override
		public void onException(Exception e) {
			this.e = e;
			doneEvent.set();
		}

		@Override
		public void onSforceError(ApiFault apiFault) {
			this.apiFault = apiFault;
			doneEvent.set();
		}
		
	}

	/**
	 * Keeps the raw record list, or null when a fault or exception arrives instead.
	 */
	class QueryPersonAccountRecordIdListener implements Salesforce.ResponseListener {
		private List<SObject> result;
		public boolean errorWithResuls = false;
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);

		@Override
        public void onComplete(Object response) {
			result = (List<SObject>)response;
			doneEvent.set();
		}

		@Override
		public void onException(Exception e) {
			this.e = e;
			doneEvent.set();
		}

		@Override
		public void onSforceError(ApiFault apiFault) {
			this.apiFault = apiFault;
			doneEvent.set();
		}
		
	}
	
	/**
	 * Keeps the id of the first SaveResult in any non-empty reply, and null otherwise.
	 */
	class DefaultCreateListener implements Salesforce.ResponseListener {
		private String result = null;
		public boolean errorWithResuls = false;
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);

		@Override
        public void onComplete(Object response) {
			@SuppressWarnings("unchecked")
			ArrayList<SaveResult> resultArray = (ArrayList<SaveResult>)response;
			if (resultArray.size() > 0) {
				result = resultArray.get(0).getId();
			}
			doneEvent.set();
		}

		@Override
		public void onException(Exception e) {
			this.e = e;
			doneEvent.set();
		}

		@Override
		public void onSforceError(ApiFault apiFault) {
			this.apiFault = apiFault;
			doneEvent.set();
		}

		public String getResult() {
			return result;
		}
	}
	
	/**
	 * Result holder for the blocking queries; result stays null unless onComplete runs.
	 */
	class BaseQueryListener implements Salesforce.ResponseListener {
		private List<SObject> result;
		public boolean errorWithResuls = false;
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);

		@Override
        public void onComplete(Object response) {
			result = (List<SObject>)response;
			doneEvent.set();

		}

		@Override
		public void onException(Exception e) {
			this.e = e;
			doneEvent.set();

		}

		@Override
		public void onSforceError(ApiFault apiFault) {
			this.apiFault = apiFault;
			doneEvent.set();
		}
	}
	
	public boolean onlyExtraAccountExists(){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.onlyExtraAccountExists();
	}
	public Cursor searchSfAccount(String accountName) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.searchSfAccount(accountName);
	}

	public Cursor searchSfAccount(String accountName, String statevalue) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.searchSfAccount(accountName, statevalue);
	}
	
	public int getPosition(String accountName) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.getSfAccountPosition(accountName);
	}
	
	public Cursor searchSfAccountWithState(String accountName, String statevalue) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.searchSfAccountWithState(accountName, statevalue);
	}
	
	private void clearSFLeadOwners() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		datastore.clearSalesforceLeadOwners();
	}
	
	/**
	 * Clears every stored settings table that a full settings download rewrites: custom fields,
	 * campaigns, lead owners and accounts.
	 */
	public void clearSalesforceSettings() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		
		datastore.clearOldSfCustomFieldSettings();
		datastore.clearOldSfCampaignsSettings();
		datastore.clearOldLeadOwnersSettings();
		datastore.clearOldSfAccountsSettings();
	}
	
	/**
	 * Clears only the lead owner and account settings, leaving custom field and campaign settings
	 * in place for updateDeviceSFSettings3.
	 */
	public void clearSalesforceSettings3() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();		
		datastore.clearOldLeadOwnersSettings();
		datastore.clearOldSfAccountsSettings();
	}
	
	/**
	 * Clears the org data downloaded by the describe, query and record type calls, including the
	 * default record types in preferences, as opposed to the settings tables.
	 */
	public  void clearSalesforceData() {
		SharePrefsDataProvider.getInstance().clearDefRecordTypes();
		clearCampaigns();
		clearSalesforceFields();
		clearSFAccounts();		
		clearSFLeadOwners();
		clearRecordTypes();
		clearRecordTypePickListData();
	}
	
	/**
	 * Removes every key parseInitialSettingsKeys writes, in one commit. The marker flag set by the
	 * describe listeners is kept.
	 */
	public  void clearSalesforceSettingPreferences() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ScanBizCardApplication.getInstance().getApplicationContext()).edit();
		editor.remove("fenbetec__Hide_store_as_default__c");
		editor.remove("fenbetec__Update_duplicates_user_mod__c");
		editor.remove("fenbetec__Use_2_letter_state_code__c");
		editor.remove("fenbetec__User_can_create_accounts__c");
		editor.remove("fenbetec__Prompt_to_export_later__c");
		editor.remove("fenbetec__Use_2_letter_state_code_user_mod__c");
		editor.remove("fenbetec__Update_duplicates__c");
		editor.remove("fenbetec__Allow_Duplicate_Search__c");
		editor.remove("fenbetec__Use_2_letter_country_code__c");
		editor.remove("fenbetec__Export_as_user_mod__c");
		editor.remove("fenbetec__Attach_image_to_export_user_mod__c");
		editor.remove("fenbetec__User_can_modify_campaigns__c");
		editor.remove("fenbetec__User_can_modify_fields__c");
		editor.remove("fenbetec__Export_after_scan__c");
		editor.remove("fenbetec__Data_can_be_shared__c");
		editor.remove("fenbetec__Use_2_letter_country_code_user_mod__c");
		editor.remove("fenbetec__Export_after_scan_user_mod__c");
		editor.remove("fenbetec__Prompt_to_export_later_user_mod__c");
		editor.remove("fenbetec__User_can_modify_lead_owners__c");
		editor.remove("fenbetec__Attach_image_to_export__c");
		editor.remove("fenbetec__Require_Account_for_Contact__c");
		editor.remove("fenbetec__Export_as__c");
		editor.remove("fenbetec__Duplicate_Criteria__c");
		editor.remove("fenbetec__Allow_Person_Account__c");
		editor.remove("fenbetec__Person_Account_Only__c");
		editor.remove("fenbetec__BCC_to_Salesforce__c");
		editor.remove("fenbetec__Prompt_For_Object_Selection__c");
		editor.remove("fenbetec__Use_Assignment_Rule__c");
		editor.remove("fenbetec__User_can_modify_Lead_fields__c");
		editor.remove("fenbetec__User_can_modify_Contact_fields__c");
		editor.remove("fenbetec__User_can_modify_Account_fields__c");
		editor.remove("fenbetec__Add_Notes_to_Lead_Contact__c");
		editor.remove("fenbetec__Add_Notes_to_Lead_Contact_User_Can_Mod__c");
		editor.remove("fenbetec__Add_Task_to_Lead_Contact__c");
		editor.remove("fenbetec__Add_Task_to_Lead_Contact_User_Can_Mod__c");
		editor.remove("fenbetec__Delete_Scanned_Cards_After_Export__c");
		editor.remove("fenbetec__Delete_Scanned_Cards_Exp_User_Can_Mod__c");
		editor.commit();
	}
	
	public void addSfBatchExportDetails(ArrayList<Long> cardIds) {
		ScanBizCardApplication.getInstance().getDataStore().addSfBatchExportDetails(cardIds);
	}
	
	public Cursor getSfBatchExportCards() {
		return ScanBizCardApplication.getInstance().getDataStore().getSfBatchExportCards();
	}
	
	public Cursor getSfBatchExportCards(String sort) {
		return ScanBizCardApplication.getInstance().getDataStore().getSfBatchExportCards(sort);
	}	
	
	public void clearSfBatchExportCards() {
		ScanBizCardApplication.getInstance().getDataStore().clearSfBatchExportCards();
	}	
	
	public void updateSfBatchExportResult(int result, String resultDescr, long cardId) {
		ScanBizCardApplication.getInstance().getDataStore().updateSfBatchExportResult(result, resultDescr, cardId);
	}
	
	/**
	 * An empty error string is still added as the extra; only null leaves it out.
	 */
	public void notifyCaller(String messtype, String error_des){
		Intent i=new Intent();
		if(error_des!=null){
		i.putExtra("error_des", error_des);   
		}
		i.setAction(messtype);
		Salesforce.getContext().sendBroadcast(i);
	}

	public void addRecordTypes(List<SObject> RecordTypes, String Object_name) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		datastore.addRecordTypes(RecordTypes, Object_name);
		
	}
	
	public List<String> getRecordTypeIds(String Object_name) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.getRecordTypeIds(Object_name);
	}
	
	public List<String> getRecordTypeNames(String Object_name) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.getRecordTypeNames(Object_name);
	}
	
	public List<BizCardDataStore.SalesforceRecordType> getAccountRecordTypes() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.getAccountRecordTypes();
	}

	public List<BizCardDataStore.SalesforceRecordType> getRecordTypes(String Object_name) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.getRecordTypes(Object_name);		
	}
	
	public String getRecordTypeName(String Object_name, String Record_type_id) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.getRecordTypeName(Object_name, Record_type_id);
	}
	
	public String getRecordTypeId(String Object_name, String Record_type_name) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.getRecordTypeId(Object_name, Record_type_name);
	}
	
	public void clearRecordTypes(String Object_name) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		datastore.clearRecordTypes(Object_name);
	}
	
	public void clearRecordTypes() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		datastore.clearRecordTypes();
	}
	
	public void clearRecordTypePickListData() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		datastore.clearRecordTypePickListData();
	}
	
	/**
	 * FirstName, LastName and Salutation match in any case, while the "Person" prefix and "__pc"
	 * suffix match case-sensitively; example: PersonEmail and Hobby__pc give true, personEmail
	 * gives false.
	 */
	private boolean isPersonType(String name) {
		return name.equalsIgnoreCase("FirstName") || name.equalsIgnoreCase("LastName") || name.equalsIgnoreCase("Salutation") || name.startsWith("Person") || name.endsWith("__pc");
	}	
	
	/**
	 * SOAP counterpart of getRecordTypeDropDownValues: each returned field known for mSObjectType
	 * is copied into a record-type field with its pipe-separated picklist values. Faults and
	 * exceptions are dropped and only release the waiter.
	 */
	public class RecortTypeValuesQueryListener extends BaseQueryListener {
		private String mSObjectType = null;
		private String mRecordTypeId = null;
		
		public RecortTypeValuesQueryListener() {
			super();
		}
		
		public RecortTypeValuesQueryListener(String sObjectType, String recordTypeId) {
			super();
			mSObjectType = sObjectType;
			mRecordTypeId = recordTypeId;
		}
		
		@Override
        @SuppressWarnings("unchecked")
		public void onComplete(Object response) {
			ArrayList<SObject> sObjectList = (ArrayList<SObject>) response;
			BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
			
			for (SObject sObject : sObjectList) {
				HashMap<String, String> fields = sObject.getFields();
				
				String apiName = fields.get("name");
				// Fields are read with lower-case keys, and fields without a local base definition
				// are skipped.
				BizCardDataStore.SalesforceField baseField = datastore.getSalesforceField(apiName, mSObjectType);
				if (baseField != null) {
					String picklistValues = fields.get("fenbetec__values__c");
					BizCardDataStore.SalesforceFieldRecordType salesforceField = datastore.new SalesforceFieldRecordType(baseField.label, apiName, baseField.required, baseField.prompt, null);
					salesforceField.customField = baseField.customField;
					salesforceField.setBySBC = baseField.setBySBC;
					salesforceField.recordTypeId = mRecordTypeId;
					salesforceField.recordTypeSObject = mSObjectType;
					salesforceField.type = baseField.type;
					salesforceField.isPersonType = baseField.isPersonType;
					salesforceField.enabled = baseField.enabled;

					
					if (picklistValues != null) {
						String[] picklistValuesArray = picklistValues.split("\\|");
						for (String s : picklistValuesArray) {
							String picklistValue = s.replace("'", "");
							salesforceField.addPicklistValue(picklistValue);
						}						
					}	
					salesforceField.commit();
				}
			}
			
			doneEvent.set();
		}
	
		@Override
        public void onException(Exception e) {
			doneEvent.set();
		}

		@Override
		public void onSforceError(ApiFault apiFault) {
			doneEvent.set();
		}
	}

	   
	public boolean isRecordTypeAvailable(String Object_name){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();	
		return datastore.isRecordTypeAvailable(Object_name);
	}
	
	public boolean isPersonAccoutRecordTypeAvailable(){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();	
		return datastore.isPersonAccoutRecordTypeAvailable();
	}
	
	/**
	 * Person accounts are offered only when the user may create accounts; both preferences default
	 * to true when not stored.
	 */
	public boolean showPersonAccountRecordType(){
		if(canUserCreateAccount()){
			return ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Allow_Person_Account__c", true);
		}
		return false;
		
	}
	
	/**
	 * Static form of showPersonAccountRecordType for callers without an instance, with the same
	 * defaults.
	 */
	public static boolean showPersonAccountRecordType1(){
		boolean canCreate = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__User_can_create_accounts__c", true);
		if(canCreate){
			return ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Allow_Person_Account__c", true);
		}
		return false;
		
	}
	
	/**
	 * Business accounts are hidden when the user may not create accounts, and also when person
	 * accounts are allowed and Person_Account_Only is set. Example: allowed and exclusive gives
	 * false; allowed but not exclusive gives true.
	 */
	public boolean showBusinessAccountRecordType(){
		boolean show = canUserCreateAccount();		
		if(show){
			boolean personAccount = showPersonAccountRecordType();
			show = !personAccount;			
			if(!show){
				boolean personAccountOnly =ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Person_Account_Only__c", false);
				show = !personAccountOnly;
			}			
		}
		return show;
	}
	
	/**
	 * Maps the two person-account settings to an account type: BUSINESS_ACCOUNT when person
	 * accounts are not allowed (whatever Person_Account_Only says), BOTH_BUSINESS_PERSON_ACCOUNT
	 * when allowed but not exclusive, PERSON_ACCOUNT when allowed and exclusive. Both settings
	 * default to true here, so with neither stored the result is PERSON_ACCOUNT.
	 */
	public static int accoutRecordTypes(){
		boolean allowPersonAccount = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Allow_Person_Account__c", true);
		boolean personAccountOnly = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Person_Account_Only__c", true);
		int accountType;
		if(!allowPersonAccount && !personAccountOnly){
			accountType = BUSINESS_ACCOUNT;
		}else if(allowPersonAccount && !personAccountOnly){
			accountType = BOTH_BUSINESS_PERSON_ACCOUNT;
		}else if(!allowPersonAccount && personAccountOnly){
			accountType = BUSINESS_ACCOUNT;
		}else{
			accountType = PERSON_ACCOUNT;
		}
		return accountType;
	}
	
	/**
	 * Defaults to true when the org setting has not been stored.
	 */
	public  boolean canUserCreateAccount(){
		return ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__User_can_create_accounts__c", true);
	}

	/**
	 * Describe handler for Lead or Contact. It marks the object supported, replaces its record
	 * types and stores one field definition per createable field that is not on the skip list. It
	 * also sets the exported-field preference for each stored field and finally broadcasts
	 * FIELDS_LOADED with an empty error string.
	 */
	class SFGetFieldsListener extends BaseResponseListener
	{
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);
		
		private ExportType mType = null;
		public SFGetFieldsListener()
		{
			
		}
		
		public SFGetFieldsListener(ExportType type)
		{
			this.mType = type;
		}
		
		
		@Override
		public void onComplete(Object response)
		{
			SharePrefsDataProvider.getInstance().setValueForSupportedObject(mType.toString(), true);
			
			DescribeSObjectResult result = (DescribeSObjectResult)response;
    		
			ArrayList<SObject> recordTypes = result.getRecordTypeInfos();
        	clearRecordTypes(mType.toString());
        	addRecordTypes(recordTypes, mType.toString());
    		
            List<SObject> sObjectList = result.getRecords();
    		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
			HashSet<String> setSkipNames = new HashSet<String>();
					
			Collections.addAll(setSkipNames, ScanBizCardApplication.getInstance().getResources().getStringArray(R.array.sfSkipFields));
			
			HashSet<String> setBySBC = new HashSet<String>();
			if ( mType.equals(ExportType.LEAD)) {
				Collections.addAll(setBySBC, ScanBizCardApplication.getInstance().getResources().getStringArray(R.array.setBySBCLeadFields));
			}
			else {
				Collections.addAll(setBySBC, ScanBizCardApplication.getInstance().getResources().getStringArray(R.array.setBySBCContactFields));
			}
			
			String keyPrefix = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.key_sf_exported_custom_field);
            for(SObject sObject : sObjectList)
            {
            	HashMap<String, String> fields = sObject.getFields();
            	
            	boolean createable = Boolean.parseBoolean(fields.get("createable"));
            	
            	if ( !createable) { 
            		continue;
            	}
            	
            	
            	String apiName = fields.get("name");
            	if ( setSkipNames.contains(apiName)){
            		continue;
            	}
            	
            	boolean required = false;

            	String defaultValue = null;
            	boolean promptForValue = false;
            	
            	String type = fields.get("type");
            	boolean defaultedOnCreate = Boolean.parseBoolean(fields.get("defaultedoncreate"));
            	
            	boolean custom = Boolean.parseBoolean(fields.get("custom"));

            	boolean nillable = Boolean.parseBoolean(fields.get("nillable"));
            	if ( !nillable){
            		required = true;
            	}
            	
            	// Prompting is decided before booleans are made optional, so a non-nillable
            	// boolean without a default is still prompted for, though it is not required.
            	if ( required && !defaultedOnCreate) {
            		promptForValue = true;
            	}

            	String controller = fields.get("controllername");
            	
            	// The marker field is never stored as a field; its presence only switches on the
            	// preference that makes the exports send it.
            	if ( apiName.equals("fenbetec__FenbeTec__c")) {
            		SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
            		editor.putBoolean("fenbetec__FenbeTec__c", true);
            		editor.commit();
            		continue;
            	}
            	
            	defaultValue = fields.get("defaultvalueformula");
            	
                String picklistValues = fields.get("picklistvalues");
                String validForValues = fields.get("picklistvalidfor");
            	String label = fields.get("label");

            	if ( type.equals("boolean")) required = false;
            	
            	// Clean up default value
            	if ( defaultValue != null) {
                	// Strips one pair of surrounding double quotes; example: "\"Open\"" gives
                	// Open.
                	if ( defaultValue.charAt(0) == '"' && defaultValue.charAt(defaultValue.length()-1) == '"') {
                		defaultValue = defaultValue.substring(1, defaultValue.length()-1);
                	}
            	}
            	
        		BizCardDataStore.SalesforceField salesforceField = datastore.new SalesforceField(
        				label, 
        				apiName, 
        				required, 
        				promptForValue, 
        				defaultValue);
        		
        		salesforceField.type = type;
        		salesforceField.customField = custom;
        		salesforceField.exportType = mType.toString();
        		salesforceField.setBySBC = setBySBC.contains(apiName);
        		
        		salesforceField.controller = controller;		// for dependent picklists
        		
		                if ( picklistValues != null) { 
		                	String[] picklist_values = picklistValues.split("\\|\\|");
		               
		                   	int count = picklist_values.length;
		                	// Values and valid-for entries are paired by position; example:
		                	// "'A'||'B'" with "'X'||'Y'" adds A under controller X and B under Y,
		                	// after removing quotes and "~~".
		                	if ( validForValues != null){
		                	
		                		String[] picklist_validFor = validForValues.split("\\|\\|");
		                    	for (int i=0;i<count;i++){
		                    		String value = picklist_values[i];
		                    		value = value.replace("'", "");
		                    		
		                    		String controllerValue = picklist_validFor[i];
		                    		controllerValue = controllerValue.replace("'", "");
		                    		controllerValue = controllerValue.replace("~~", "");

		                			salesforceField.addPicklistValue(value, controllerValue);

			                   	}
		                		
		                	}
		                	else {
		                		// Simple picklist, no valid-for section
		                    	for (String value : picklist_values){
		                    		value = value.replace("'", "");
		                			salesforceField.addPicklistValue(value);

			                   	}
		                		
		                	}

		               }               
		                
		                
		                salesforceField.commit();
        		
		                // A field is pre-selected for export when it is required or set from the
		                // scan.
		                storeSfFieldValueToPreference(keyPrefix+apiName, required || salesforceField.setBySBC);
				}
        	
            setSkipNames.clear(); 
            setBySBC.clear();
			
    		if (mType.equals(ExportType.LEAD))
    		{
    			// Lead done
    			notifyCaller(SALESFORCE_LEAD_FIELDS_LOADED_INTENT, "");
    		}
    		else
    		{
    			notifyCaller(SALESFORCE_CONTACT_FIELDS_LOADED_INTENT, "");
    		}
    		
			doneEvent.set();
        }

        @Override
        public void onSforceError(ApiFault apiFault)
        {
        	this.apiFault = apiFault;
        	
        	// INVALID_TYPE means the object is not enabled. The message names the other type;
        	// example: for Lead it suggests 'Contact'. The object is also marked unsupported.
        	// Other faults broadcast an empty message.
        	String errorStr = "";
        	if (apiFault != null && apiFault.getExceptionCode().getValue().equals("INVALID_TYPE"))
        	{
        		errorStr = "Your Salesforce account does not have {0} objects enabled, please choose to export as {1} objects instead.";
        		String lnkErrorStr = mType.equals(ExportType.LEAD) ? "Contact" : "Lead";
        		errorStr = errorStr.replace("{0}", "'" + mType + "'").replace("{1}", "'" + lnkErrorStr + "'");
    			SharePrefsDataProvider.getInstance().setValueForSupportedObject(mType.toString(), false);
        	}
        	
        	
        	notifyCaller(mType.equals(ExportType.LEAD) ? SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT : SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT, errorStr);
        	doneEvent.set();
        }
        @Override
        public void onException(Exception e)
        {
        	this.e = e;

        	notifyCaller(mType.equals(ExportType.LEAD) ? SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT : SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT , "Error occured while downloading " + mType.toString() + " fields :" + e.getMessage());
        	doneEvent.set();
        }
	}
	

	/**
	 * Account describe handler. It follows the same rules as SFGetFieldsListener but uses the
	 * account field preference prefix and the account set-by-scan list, and it also records
	 * whether each field is a person-account field.
	 */
	class SFGetAccountsFieldsListener extends BaseResponseListener
	{
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);

		@Override
		public void onComplete(Object response)
		{
			SharePrefsDataProvider.getInstance().setValueForSupportedObject("Account", true);
			DescribeSObjectResult result = (DescribeSObjectResult)response;
    		
			ArrayList<SObject> recordTypes = result.getRecordTypeInfos();
        	clearRecordTypes("Account");
        	addRecordTypes(recordTypes, "Account");
    		
            List<SObject> sObjectList = result.getRecords();
    		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
			HashSet<String> setSkipNames = new HashSet<String>();
					
			Collections.addAll(setSkipNames, ScanBizCardApplication.getInstance().getResources().getStringArray(R.array.sfSkipFields));
			
			HashSet<String> setBySBC = new HashSet<String>();
			Collections.addAll(setBySBC, ScanBizCardApplication.getInstance().getResources().getStringArray(R.array.setBySBCAccountFields));
			
			String keyPrefix = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.key_sf_acc_exported_field);
			
			for(SObject sObject : sObjectList)
            {
            	HashMap<String, String> fields = sObject.getFields();
            	
            	boolean createable = Boolean.parseBoolean(fields.get("createable"));
            	
            	if ( !createable) { 
            		continue;
            	}
            	String apiName = fields.get("name");
            	String storeAPIKey = keyPrefix + apiName;
            	if ( setSkipNames.contains(apiName)){
            		continue;
            	}
            	
            	boolean required = false;

            	String defaultValue = null;
            	boolean promptForValue = false;
            	
            	String type = fields.get("type");
            	boolean nillable = Boolean.parseBoolean(fields.get("nillable"));
            	if ( !nillable){
            		required = true;
            	}
            	boolean defaultedOnCreate = Boolean.parseBoolean(fields.get("defaultedoncreate"));
            	
            	boolean customField = Boolean.parseBoolean(fields.get("custom"));

            	if ( required && !defaultedOnCreate) {
            		promptForValue = true;
            	}

            	String controller = fields.get("controllername");
            	
            	if ( apiName.equals("fenbetec__FenbeTec__c")) {
            		SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
            		editor.putBoolean("fenbetec__FenbeTec__c", true);
            		editor.commit();
            		continue;
            	}
            	
            	defaultValue = fields.get("defaultvalueformula");
            	
                String picklistValues = fields.get("picklistvalues");
                String validForValues = fields.get("picklistvalidfor");
            	String label = fields.get("label");
            	
            	if ( type.equals("boolean")) required = false;
            	
            	// Clean up default value
            	if ( defaultValue != null) {
                	if ( defaultValue.charAt(0) == '"' && defaultValue.charAt(defaultValue.length()-1) == '"') {
                		defaultValue = defaultValue.substring(1, defaultValue.length()-1);
                	}
            	}
            	
        		BizCardDataStore.SalesforceField salesforceField = datastore.new SalesforceField(
        				label, 
        				apiName, 
        				required, 
        				promptForValue, 
        				defaultValue);
        		
        		salesforceField.type = type;
        		salesforceField.customField = customField;
        		salesforceField.exportType = "Account";
        		salesforceField.setBySBC = setBySBC.contains(apiName);
        		salesforceField.isPersonType = isPersonType(apiName);
        		
        		salesforceField.controller = controller;		// for dependent picklists
                
             	if ( picklistValues != null) { 
		                	String[] picklist_values = picklistValues.split("\\|\\|");
		               
		                   	int count = picklist_values.length;
		                	if ( validForValues != null){
		                	
		                		String[] picklist_validFor = validForValues.split("\\|\\|");
		                    	for (int i=0;i<count;i++){
		                    		String value = picklist_values[i];
		                    		value = value.replace("'", "");
		                    		
		                    		String controllerValue = picklist_validFor[i];
		                    		controllerValue = controllerValue.replace("'", "");
		                    		controllerValue = controllerValue.replace("~~", "");

		                			salesforceField.addPicklistValue(value, controllerValue);

			                   	}
		                		
		                	}
		                	else {
		                		// Simple picklist, no valid-for section
		                    	for (String value : picklist_values){
		                    		value = value.replace("'", "");
		                			salesforceField.addPicklistValue(value);

			                   	}
		                		
		                	}

		               }  
		                
		                
		                salesforceField.commit();
        		
		                storeSfFieldValueToPreference(storeAPIKey, required || salesforceField.setBySBC);
				}
			
		    setSkipNames.clear(); 
			
			notifyCaller(SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT, "");
			doneEvent.set();
        }

        @Override
        public void onSforceError(ApiFault apiFault)
        {
        	this.apiFault = apiFault;
        	if (apiFault != null && apiFault.getExceptionCode().getValue().equals("INVALID_TYPE"))
        	{
    			SharePrefsDataProvider.getInstance().setValueForSupportedObject("Account", false);
        	}
        	
        	notifyCaller(SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT, null);
        	doneEvent.set();
        }
        @Override
        public void onException(Exception e)
        {
            this.e = e;
        	notifyCaller(SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT, "Error occured while downloading Account fields :" + e.getMessage());
        	doneEvent.set();
        }
	}
	
	/**
	 * Stores each query page in one batch, then asks for the next page through resetMoreCampaigns
	 * while more remain. A fault on a later page broadcasts the error but keeps the pages already
	 * stored.
	 */
	class ResetCampaignsResponseListener extends BaseResponseListener
	{
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);

		@Override
		public void onComplete(Object sObjects)
		{
            QueryResult results = (QueryResult)sObjects;
            List<SObject> sObjectList = results.getRecords();
            
    		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
    		
    		datastore.batchCommitOfCampaigns(sObjectList);
    		
            boolean isDone = results.isDone();
            
            if (!isDone) {
                String queryLocator = results.getQueryLocator();
                resetMoreCampaigns(queryLocator);
            }
            else {
            	// Completed
            	Intent intent = new Intent();
                intent.setAction(SALESFORCE_CAMPAIGNS_LOADED_INTENT);
                Salesforce.getContext().sendBroadcast(intent);
            }
    		
			doneEvent.set();
        }
        

        @Override
        public void onSforceError(ApiFault apiFault)
        {
        	this.apiFault = apiFault;
        	notifyCaller(SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT, null);
        	doneEvent.set();
        }
        
        @Override
        public void onException(Exception e)
        {
        	this.e = e;
        	notifyCaller(SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT, "Error occured while downloading Campaigns : " + e.getMessage());
        	doneEvent.set();
        }

	}

}
