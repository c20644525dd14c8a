package com.fenbetec.salesforce;

import android.content.ContentValues;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.HttpLogHelper;
import com.fenbetec.RequestLog;
import com.fenbetec.SalesforceRefreshAlarmManager;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.ApplicationConstants;
import com.fenbetec.util.SBCLog;
import com.sforce.android.soap.partner.Salesforce;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Fetches Salesforce describe data, settings, field mappings and record-type picklists, and stores
 * them through the app's data store and shared preferences.
 */
public class SalesForceManager {
	public static final int BUSINESS_ACCOUNT = 0;
	public static final int PERSON_ACCOUNT = 1;
	public static final int BOTH_BUSINESS_PERSON_ACCOUNT = 2;
	
	public static String SALESFORCE_CAMPAIGNS_LOADED_INTENT = "com.fenbetec.SALESFORCE_CAMPAIGNS_LOADED";
	public static String SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT";
	
	public static String SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT = "com.fenbetec.SALESFORCE_SETTINGS_LOADED_FROM_SERVER";
    public static String SALESFORCE_SETTINGS_LOADED_FROM_LOCAL_INTENT = "com.fenbetec.SALESFORCE_SETTINGS_LOADED_FROM_LOCAL";
	public static String SALESFORCE_SETTINGS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT";
	
	public static String SALESFORCE_LEAD_STATUS_INTENT = "com.fenbetec.SALESFORCE_LEAD_STATUS"; 
	
	private SalesforceDataProvider dataProvider;
	
	long currentCardId = -1;
		
	public SalesForceManager(SalesforceDataProvider d) {
		dataProvider = d;
	}
		
	public HashMap<String, String> getSalesforceExportValues(long cardId) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.getSalesforceExportValues(cardId);
	}
		
	public void storeSalesforceExportValues(long cardId, HashMap<String, String> values){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		// Existing values are deleted first, so the stored set for a card is replaced, not merged
		// with older keys.
		datastore.deleteSalesforceExportValues(cardId);
		datastore.storeSalesforceExportValues(cardId, values);
	}
	
	public int countSalesforceExportValues(){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		return datastore.countSalesforceExportValues();		
	}
		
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
	public void forgeCustomFields(){
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		// Clears every stored field first, so after this call only the six fields below exist.
		clearSalesforceFields();

		datastore.new SalesforceField("Product Interest", "product_of_interest", false, false, null).commit();
		datastore.new SalesforceField("Primary", "primary", false, false, null).commit();
		datastore.new SalesforceField("Current Generator(s)", "current_generators", false, false, null).commit();
		datastore.new SalesforceField("Number of Locations", "num_locations", false, false, null).commit();
		datastore.new SalesforceField("optField", "optField", false, false, null).commit();
		datastore.new SalesforceField("ScanBiz Field", "scanbiz_field__c", true, true, "mydefault").commit();
	}
	
	public enum ExportType {
		LEAD("Lead"),
		CONTACT("Contact");
		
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
	
	public static String SALESFORCE_CONTACT_FIELDS_LOADED_INTENT = "com.fenbetec.SALESFORCE_CONTACT_FIELDS_LOADED";
	public static String SALESFORCE_LEAD_FIELDS_LOADED_INTENT = "com.fenbetec.SALESFORCE_LEAD_FIELDS_LOADED";

	public static String SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_CONTACT_FIELDS_LOADED_ERROR";
	public static String SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_LEAD_FIELDS_LOADED_ERROR";
	
	public static String SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT = "com.fenbetec.SALESFORCE_ACCOUNT_FIELDS_LOADED";
	public static String SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR";
	
	public static String SALESFORCE_USERS_LOADED_INTENT = "com.fenbetec.SALESFORCE_USERS_LOADED";

	/**
	 * An API fault with this exception code triggers one token refresh and a repeated describe
	 * call.
	 */
	private static String SALESFORCE_ERROR_EXPIRED = "INVALID_SESSION_ID";
	
	public void resetCustomFields(){
		final String exportTypeStr = ScanBizCardApplication.getInstance().getSharedPreferences().getString("fenbetec__Export_as__c", ExportType.LEAD.toString());
		// The stored preference holds the enum's display name, such as "Lead", so it is
		// upper-cased with a fixed locale to match the constant LEAD. Any other stored text makes
		// valueOf throw IllegalArgumentException.
		final ExportType exportType = ExportType.valueOf(ExportType.class, exportTypeStr.toUpperCase(Locale.US));
		resetFields(exportType);
	}
	
	public void resetFields(final ExportType exportType) {
		final SFGetFieldsListener listener = new SFGetFieldsListener(exportType);
		
        Salesforce.describeSObject(exportType.toString(), listener);
        
	    // The listener is polled on a separate thread. If the first describe fails with an expired
	    // session, the token is refreshed and the call is repeated once.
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
	
	public void getRecordTypeDropDownValues(String recordTypeId, String sObjectType) {
		// With an empty record type id no request is made and nothing is stored.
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
	
				if ((node != null) && node.isArray()) {
					BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
					int size = node.size();
					for (int i = 0; i < size; i++) {
						JsonNode subNode = node.get(i);
						
						if (subNode != null) {
							String apiName = subNode.path("Name").getTextValue();
							String fenbetec__Values__c = subNode.path("fenbetec__Values__c").getTextValue();
							
							// Only fields already stored for this sObject type get a record-type
							// copy; names the server returns that are not stored locally are
							// skipped.
							BizCardDataStore.SalesforceField field = datastore.getSalesforceField(apiName, sObjectType);
							
							if (field != null) {
								// The copy starts with a null picklist, so it holds only the
								// server's values for this record type, not the field's general
								// picklist.
								BizCardDataStore.SalesforceFieldRecordType salesforceField = datastore.new SalesforceFieldRecordType(field.label, apiName, field.required, field.prompt, null);
								
								salesforceField.customField = field.customField;
								salesforceField.setBySBC = field.setBySBC;
								salesforceField.recordTypeId = recordTypeId;
								salesforceField.recordTypeSObject = sObjectType;
								salesforceField.type = field.type;
								salesforceField.isPersonType = field.isPersonType;
								salesforceField.enabled = field.enabled;
								if (fenbetec__Values__c != null) {
									// picklist values arrive pipe-separated and may be quoted
									String[] picklistValuesArray = fenbetec__Values__c.split("\\|");
									
									for (String picklistValue: picklistValuesArray) {
										// Removes every single quote, not just the outer ones. For
										// example "'Hot'|'Cold'" gives Hot and Cold.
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
		
		// An array reply means no settings record exists for the user. The user is marked
		// non-enterprise and no download is needed.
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
			long storedlastModifiedDate = CommonUtils.parseDateString(pref.getSettingsLastModifiedDate());
			
			String id = node.get("Id").getTextValue();
			String lastModifiedDate = node.get("LastModifiedDate").getTextValue();
			long lastModifiedDateInLong = CommonUtils.parseDateString(lastModifiedDate);
			// A reload is needed when the settings record changed identity or was modified since
			// the values stored by downloadSfSettings.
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
	 		
	 public JsonNode downloadSfSettings(String lastAccId, String instanceUrl) throws IOException, SalesForceError{
		 SharePrefsDataProvider dp = SharePrefsDataProvider.getInstance();	 		
			String extraParams = "userId=" + dp.getLastUserId();
			// lastAccount is added only when given. For example:
			// "userId=U1,lastAccount=A9,clientVersion=2", or "userId=U1,clientVersion=2" without
			// it.
			if(!CommonUtils.isEmpty(lastAccId))
				extraParams += ",lastAccount=" + lastAccId;
			
			extraParams+=",clientVersion=2";
				
			String uri = instanceUrl + "/services/apexrest/fenbetec/Settings/" + extraParams;	
			SBCLog.i("Loading SF Settings...");
			RequestLog log=new RequestLog();
			log.setmUrl(uri);
			HttpGet getReq = new HttpGet(uri);
			getReq.addHeader("Authorization", "OAuth " + dataProvider.getAccessToken());
			// The request log records a masked header so the access token is not written to the
			// log.
			log.setHeader("Authorization", "OAuth ****");
			getReq.addHeader("Content-Type","application/json");
			log.setHeader("Content-Type","application/json");
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(getReq);
			InputStream content = response.getEntity().getContent();
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(content);
			
			content.close();
			
			// An array reply carries either an error entry or nothing. Neither path stores a
			// settings Id.
			if(node.isArray()) {
				JsonNode subNode = node.get(0);
				
				if (subNode != null) {
					JsonNode errNode = subNode.get("errorCode");
					
					if (errNode != null) {
						SBCLog.e("Unknown salesforce error! "+ errNode.getTextValue());
						
						String msg = null;
						
						if (errNode.has("message"))
							msg = errNode.get("message").getTextValue();
						
						// When no message is found the user is marked non-enterprise, which also
						// stops the throw below.
						if(msg==null){
							ApplicationConstants.isloginWithNonEnterpriseUser = true;
							msg = "No settings found for the user.";
						}
						log.setResponse(msg);
						// The error is thrown only for a load that is neither alarm-driven nor an
						// auto refresh, and only for an enterprise user. Otherwise the node is
						// returned as-is.
						if(!SalesforceRefreshAlarmManager.isAlarmStart){
							if((!ApplicationConstants.isAutoRefresh)){
								if(!ApplicationConstants.isloginWithNonEnterpriseUser)
									throw new SalesForceError(errNode.getTextValue(), msg);
							}
						}
					} else {
						log.setResponse("No settings found for the user.");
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
				
				SharePrefsDataProvider pref = SharePrefsDataProvider.getInstance();
				String id = node.get("Id").getTextValue();
				String lastModifiedDate = node.get("LastModifiedDate").getTextValue();
				
				// These two values are what shouldDownloadSfSettings compares on its next check.
				pref.setSettingsId(id);
				pref.setSettingsLastModifiedDate(lastModifiedDate);
				log.setResponse(node.toString());
				// The last account id is stored only when a settings object arrived.
				SharePrefsDataProvider.getInstance().setLastAcctId(lastAccId);
			}
			
			// Reached only when nothing above threw, so error replies are not written to the HTTP
			// log.
			HttpLogHelper.getInstance().writeLogs(log);
			return node;
	 }
	 
		public void  downloadSfMapping() throws IOException, SalesForceError {
			// The mapping is cleared before the request. If the request or parsing fails, the
			// mapping stays empty.
			ScanBizCardApplication.getInstance().getDataStore().clearSalesforceMapping();
			SharePrefsDataProvider dp = SharePrefsDataProvider.getInstance();
			String uri;
			
			// Falls back to the application-level instance URL when none is saved in preferences.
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
				// A missing "label" or "value" key throws inside the loop. Nothing is inserted
				// then, because the insert comes after the loop.
				try{
				if (node.isArray()) {
					ArrayList<ContentValues> completeData = new ArrayList<ContentValues>();
					for (final Iterator<JsonNode> data = node.getElements(); data.hasNext() ;) {
						JsonNode temp = data.next();
						String label = temp.get("label").getTextValue();
						String value = temp.get("value").getTextValue();
						
						ContentValues values = new ContentValues();
						// Null or empty texts are stored as "" so every row has both columns.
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
	        
      public void retriveSalesForceSettings() throws SalesForceError, IOException {
 				
 		// Mapping and settings are downloaded only when the check reports a changed or new
 		// settings record.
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
       * Same as retriveSalesForceSettings but without the change check, so it always downloads.
       */
      public void retriveSalesForceSettings2() throws SalesForceError, IOException {
	     		downloadSfMapping();
	     			
	     			if(!CommonUtils.isEmpty(SharePrefsDataProvider.getInstance().getInstanceUrl())){
	     				
	     				JsonNode node = downloadSfSettings("",SharePrefsDataProvider.getInstance().getInstanceUrl()); 					
	     			
	     				updateDeviceSFSettings(node);
	     			}
      }
	     
      public void retriveSalesForceSettings3() throws SalesForceError, IOException {
	     		
	     			downloadSfMapping();
     				JsonNode node = downloadSfSettings("","AAASSS"); 					
	     			
	     				updateDeviceSFSettings3(node);
	     			
	     }
      public void updateDeviceSFSettings(JsonNode node) throws SalesForceError, IOException{
    	  // Old preferences and settings are cleared before parsing, so keys missing from the new
    	  // node do not survive.
    	  clearSalesforceSettingPreferences();
    	  clearSalesforceSettings();
	   		parseInitialSettingsKeys(node);
	   		parseRecordTypes(node);
	   		parseCustomFieldsSettingsInBatch(node);
	   		parseCampaignsSettingsInBatch(node);
	   		parseLeadOwnersInBatch(node);
	   		processAccounts(node);
	   		downloadLeadOwners(); 
	   		// Record-type picklists are fetched only after record types have been parsed and
	   		// stored, because that check reads them.
	   		boolean isRecordTypeDataExists = isRecordTypeDataExists();
	   		if (isRecordTypeDataExists) {
	   	   		updateSfRecordTypePickLists();
	   		}
      }
      /**
       * Same steps as updateDeviceSFSettings, except the settings are cleared with
       * clearSalesforceSettings3 and record types are parsed last, after lead owners are
       * downloaded.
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
}
