package com.fenbetec.salesforce;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldenex.nab.CircleBackPreferences;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.SBCLog;
import java.io.IOException;
import java.util.ArrayList;
import org.codehaus.jackson.JsonNode;

public class SalesForceManager {
	
	/**
	 * Action names sent by notifyCaller. SERVER follows a download, LOCAL follows reapplying
	 * stored settings, and ERROR carries the failure message.
	 */
	public static String SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT = "com.fenbetec.SALESFORCE_SETTINGS_LOADED_FROM_SERVER";
	public static String SALESFORCE_SETTINGS_LOADED_FROM_LOCAL_INTENT = "com.fenbetec.SALESFORCE_SETTINGS_LOADED_FROM_LOCAL";
	public static String SALESFORCE_SETTINGS_LOADING_ERROR_INTENT = "com.fenbetec.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT";
	
	/**
	 * Runs on a new background thread and reports back only through notifyCaller. A
	 * SalesForceError or IOException sends the error intent with the exception message.
	 */
	public void loadSfCustomFieldSettings() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Decides between fetching fresh settings from the server and reapplying the
					// stored ones.
					boolean showLoadSfSet = shouldDownloadSfSettings();
					if(showLoadSfSet) {
						// Old settings are cleared before the instance URL is checked. With an
						// empty URL nothing is downloaded and no intent is sent.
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
	
	public void loadSfCampaignsSettings() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Same flow as loadSfCustomFieldSettings, but only campaign settings are
					// cleared or reapplied.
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
	
	private void storeBooleanValue(JsonNode node,String key,SharedPreferences pref) {
		JsonNode item = node.get(key);
		if(item!=null) {
			String val = item.getTextValue();
			// Only the text "yes", in any case, stores true; any other text stores false. An
			// absent key leaves the earlier value in place, unlike storeStringValue, which removes
			// it.
			pref.edit().putBoolean(key, val.equalsIgnoreCase("yes")).commit();
		}
	}
	
	private void storeStringValue(JsonNode node,String key,SharedPreferences pref) {
		JsonNode item = node.get(key);
		if(item!=null) {
			String val = item.getTextValue();
			pref.edit().putString(key, val).commit();
		} else {
			// Removing the key keeps a value from an earlier download from outliving its removal
			// on the server.
			pref.edit().remove(key).commit();
		}
	}
	
	private void parseInitialSettingsKeys(JsonNode node) {
		
		// Each server flag is stored under its own field name in the default shared preferences.
		// Every put is committed on its own, synchronously.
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
		
		// Handled by hand because it also updates the CircleBack opt-in.
		JsonNode item = node.get("fenbetec__Data_can_be_shared__c");
		if(item!=null) {
			boolean dataCanBeShared = item.getTextValue().equalsIgnoreCase("yes");
			pref.edit().putBoolean("fenbetec__Data_can_be_shared__c",dataCanBeShared).commit();
			// An existing opt-in is never switched off here. The server value can only turn it on
			// when it is off. The internal opt-in is set whenever the key is present, whatever its
			// value.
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
		
		// Export_as and Duplicate_Criteria are kept as text, not as yes/no flags.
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
					// Each record is expected to carry all of these keys. The default value and
					// Set_from_Scan may be absent.
					String type = arr.get("fenbetec__SObjectType__c").getTextValue();
					String apiName = arr.get("Name").getTextValue();
					boolean enabled = arr.get("fenbetec__Include__c").getBooleanValue();
					boolean prompt = arr.get("fenbetec__Prompt_for_Value__c").getBooleanValue();
					int sortOrd = arr.get("fenbetec__Sort_Order__c").getIntValue();
					String defVal = parseDefaultValue(arr.get("fenbetec__Default_Value__c"),arr.get("fenbetec__FieldType__c").getTextValue());
					JsonNode mapNode = arr.get("fenbetec__Set_from_Scan__c");
					
					// The same values go to two stores: updateSalesforceField takes the flags as
					// 1/0, and addSalesforceFieldSettings takes them as booleans.
					datastore.updateSalesforceField(apiName,defVal,prompt?1:0,enabled?1:0,sortOrd,type, (mapNode != null) ? mapNode.getTextValue() : null);
					datastore.addSalesforceFieldSettings(apiName,defVal,prompt,enabled,sortOrd,type, (mapNode != null) ? mapNode.getTextValue() : null);
				}
			}
		}
	}
	
	private void parseCustomFieldsSettingsInBatch(JsonNode node) {
		JsonNode item = node.get("fenbetec__Custom_Fields__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray != null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				// Person-account field settings are created after the custom field records are
				// stored.
				datastore.batchUpdateAndStoreSalesforceFieldSettings2(recordsArray);
				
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
					// A missing opt-in text is stored as an empty string, not null.
					String optInText = "";
					JsonNode optInNode = arr.get("fenbetec__Opt_in_Text__c");
					if(optInNode != null){
						optInText = optInNode.getTextValue();
					}
					boolean enabled = arr.get("fenbetec__Enabled__c").getBooleanValue();
					boolean autoSet = arr.get("fenbetec__Auto_set__c").getBooleanValue();
					// The parent campaign's LastModifiedDate is parsed and stored as a
					// day-month-year string in dd-MMM-yyyy form, not as the raw timestamp.
					String LastModifiedDate = arr.get("fenbetec__ParentCampaign__r").get("LastModifiedDate").getTextValue();
					long longModifiedDate =  CommonUtils.parseDateString(LastModifiedDate);
					LastModifiedDate = CommonUtils.formatDate("dd-MMM-yyyy", longModifiedDate);
					
					datastore.updateSalesforceCampaigns(id,optInText,enabled?1:0,autoSet?1:0,LastModifiedDate);
					datastore.addSalesforceCampaignsSettings(id,optInText,enabled,autoSet,LastModifiedDate);
				}
			}
		}
	}
	
	private void parseCampaignsSettingsInBatch(JsonNode node) {
		JsonNode item = node.get("fenbetec__Campaigns__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray != null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				datastore.batchUpdateAndStoreSalesforceCampaignsSettings2(recordsArray);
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
	
	private void parseLeadOwnersInBatch(JsonNode node) {
		JsonNode item = node.get("fenbetec__LeadOwners__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray != null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				datastore.batchStoreSalesforceLeadOwnerSettings2(recordsArray);
			}
		}
	}
	
	// look up the details of each lead owner still to be downloaded
	private void downloadLeadOwners() {
		ArrayList<BizCardDataStore.SalesforceUser> users = ScanBizCardApplication.getInstance().getDataStore().getLeadOwnersToDownload();
		if(!users.isEmpty()) {
			for(BizCardDataStore.SalesforceUser user : users) {
				// Only the type "user", in any case, is looked up as a user; every other owner
				// type is looked up as a queue.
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
				// Each record contributes its parent account id to the disabled accounts list.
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

	private void parseAccountsInBatch2(JsonNode node) {
		JsonNode item = node.get("fenbetec__Accounts__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			if(recordsArray!=null) {
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				datastore.batchStoreSalesforceDisabledAccounts2(recordsArray);
			}
		}
	}
	
	/**
	 * Pages of disabled accounts are stored one after another until a page holds fewer than 5000
	 * records. Only then is the disabled list refreshed, so the refresh sees every page.
	 */
	public void processAccounts(JsonNode node) throws SalesForceError, IOException{
		boolean parseAccounts = true;
		while(parseAccounts){
			parseAccountsInBatch2(node);
			boolean downloadMoreAccs = hasMoreAccountsToDownload(node);
			if(downloadMoreAccs){
				JsonNode recordsArray = node.get("fenbetec__Accounts__r").get("records");
				// The last account id on the current page is the cursor for the next request. The
				// first request in the load methods passes an empty string instead.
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

	private void parseRecordTypes(JsonNode node) throws SalesForceError, IOException{
		JsonNode item = node.get("fenbetec__Record_Types__r");
		if(item != null && item.isObject()){
			JsonNode recordsArray = item.get("records");
			// An empty records array is skipped, so the data store is not called with nothing to
			// store.
			if(recordsArray != null && recordsArray.size() >0){
				BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
				datastore.batchStoreRecordTypes(recordsArray);
			}
		}
	}

	private boolean hasMoreAccountsToDownload(JsonNode node){
		boolean moreAccounts = false;
		JsonNode item = node.get("fenbetec__Accounts__r");
		if(item!=null && item.isObject()) {
			JsonNode recordsArray = item.get("records");
			// A page of exactly 5000 records is taken to mean the server cut the list short and
			// more accounts may follow. A final page of exactly 5000 costs one extra request,
			// which comes back with fewer records and ends the loop.
			if(recordsArray!=null && recordsArray.size() == 5000) {
				// need to download more accounts
				moreAccounts = true;
			}
		}
		return moreAccounts;
	}
	
	/**
	 * Returns null when the node is absent and returns empty text unchanged. Other field types
	 * keep their raw text.
	 */
	private String parseDefaultValue(JsonNode valNode,String type) {
		String parsedVal = null;
		if(valNode!=null) {
			parsedVal = valNode.getTextValue();
			if(!CommonUtils.isEmpty(parsedVal)) {
				// lets clean the raw values
				if(type.equalsIgnoreCase("multipicklist")) {
					// Multipicklist defaults arrive one value per CRLF line and are joined with ";
					// ". For example, "Red\r\nBlue\r\nGreen" becomes "Red; Blue; Green", with no
					// separator after the last value.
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
					// For checkbox fields only "1" becomes "true"; any other non-empty text
					// becomes "false".
					parsedVal = parsedVal.equals("1")?"true":"false";
				}
			}
		}
		return parsedVal;
	}
	
	private void storeSfFieldValueToPreference(String key, boolean includeToExport) {
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean(key, includeToExport).commit();
	}
	
	/**
	 * These getters only delegate to the data store and run on the caller's thread.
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
}
