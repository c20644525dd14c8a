package com.fenbetec.salesforce;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.ManualResetEvent;
import com.fenbetec.util.SBCLog;
import com.sforce.android.soap.partner.BaseResponseListener;
import com.sforce.android.soap.partner.QueryResult;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.android.soap.partner.SaveResult;
import com.sforce.android.soap.partner.fault.ApiFault;
import com.sforce.android.soap.partner.sobject.SObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SalesForceManager {
	/**
	 * Broadcast actions. Receivers must register for these exact strings.
	 */
	public static String SALESFORCE_USERS_LOADED_INTENT = "com.fenbetec.SALESFORCE_USERS_LOADED";
	public static String SALESFORCE_LEAD_STATUS_INTENT = "com.fenbetec.SALESFORCE_LEAD_STATUS";

	/**
	 * Card whose lead status is being fetched, -1 when none. It must be set before the lead status
	 * query, since an empty reply deletes this card's lead link.
	 */
	long currentCardId = -1;
	
	public static class LeadStatus {
		public boolean isConverted;
		public String lastActivity;
		
		public LeadStatus(boolean isConver, String date) {
			isConverted = isConver;
			lastActivity = date;
		}
	}

	/**
	 * With several records, only the last record's email is kept. Nothing is stored when that
	 * email is empty.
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
				// appboy_userid is written only when still empty, so the first email seen stays.
				// The user email below is overwritten on every success.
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
	 * Every callback ends by setting doneEvent, so a thread waiting on it resumes after success,
	 * fault or exception alike.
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
			
			// No matching lead means the local lead link for currentCardId is deleted. The
			// broadcast still goes out, without extras, so receivers must treat a missing "id" as
			// not found.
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
			
			// Reset only after a successful reply. Fault and exception paths leave currentCardId
			// as it was.
			currentCardId = -1;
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
	 * Commits one SalesforceUser per returned record, then broadcasts numFound as the record
	 * count.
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
				// Stored email is never null; missing or empty becomes "".
				if (email == null || email.length() == 0) {
					email = "";
				}
				BizCardDataStore.SalesforceUser leadOwner = datastore.new SalesforceUser(sObject.getField("Id"), sObject.getField("Name"), email);
				leadOwner.type = sObject.getType();
				// Groups are stored under the type "Queue"; the match ignores case.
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
			// The id is taken only when exactly one SaveResult came back; otherwise result stays
			// null.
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
			// The first SaveResult's id is used when any exist; result stays null on an empty
			// reply or an error.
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
	 * Holds the raw record list. A subclass overriding onComplete must still set doneEvent or its
	 * waiter is never released.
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
	
	public void clearSalesforceSettings() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();
		
		datastore.clearOldSfCustomFieldSettings();
		datastore.clearOldSfCampaignsSettings();
		datastore.clearOldLeadOwnersSettings();
		datastore.clearOldSfAccountsSettings();
	}
	
	/**
	 * Clears only lead-owner and account settings, keeping custom field and campaign settings that
	 * clearSalesforceSettings also removes.
	 */
	public void clearSalesforceSettings3() {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance().getDataStore();		
		datastore.clearOldLeadOwnersSettings();
		datastore.clearOldSfAccountsSettings();
	}
	
	/**
	 * Clears the default record types preference first, then the locally stored campaigns, fields,
	 * accounts, lead owners, record types and record-type picklist data.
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
	 * Removes these keys from the default shared preferences. commit writes them synchronously.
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
	 * messtype becomes the broadcast action. error_des is added only when non-null.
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
	 * FirstName, LastName and Salutation match in any case. The "Person" prefix and "__pc" suffix
	 * checks are case-sensitive, so "PersonEmail" matches and "personEmail" does not.
	 */
	private boolean isPersonType(String name) {
		return name.equalsIgnoreCase("FirstName") || name.equalsIgnoreCase("LastName") || name.equalsIgnoreCase("Salutation") || name.startsWith("Person") || name.endsWith("__pc");
	}	
	
	/**
	 * Builds a record-type-specific copy of each base field for mSObjectType, copying its flags
	 * and type and attaching picklist values. A record whose name has no base field for that
	 * object is skipped.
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
						// The pipe is escaped because split takes a regex and a bare "|" would
						// split between every character. Quotes are then removed from each piece,
						// so "'A'|'B'" yields A and B.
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
	
		/**
		 * Errors only release doneEvent. apiFault and e are left unset, so a waiter sees the same
		 * state as after an empty result.
		 */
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
	 * True only when the user may create accounts and Allow_Person_Account is set. Both default to
	 * true when the preference is absent.
	 */
	public boolean showPersonAccountRecordType(){
		if(canUserCreateAccount()){
			boolean allow = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Allow_Person_Account__c", true);
			return allow;
		}
		return false;
		
	}
	
	/**
	 * Static form of showPersonAccountRecordType, reading the same two preferences with the same
	 * defaults, for callers without an instance.
	 */
	public static boolean showPersonAccountRecordType1(){
		boolean canCreate = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__User_can_create_accounts__c", true);
		if(canCreate){
			boolean allow = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Allow_Person_Account__c", true);
			return allow;
		}
		return false;
		
	}
	
	/**
	 * Business accounts are hidden when the user cannot create accounts. Otherwise they are shown
	 * when person accounts are not shown, and when person accounts are shown they are hidden only
	 * if Person_Account_Only is set. That setting defaults to false here, so create=true,
	 * allow=true and no exclusive flag gives true.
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
	 * Maps the two person-account settings to a code: 0 when person accounts are not allowed
	 * (whatever Person_Account_Only says), 2 when allowed but not exclusive, 1 when allowed and
	 * exclusive. Both settings default to true here, so with neither stored the result is 1.
	 */
	public static int accoutRecordTypes(){
		boolean allowPersonAccount = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Allow_Person_Account__c", true);
		boolean personAccountOnly = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Person_Account_Only__c", true);
		int accountType;
		if(!allowPersonAccount && !personAccountOnly){
			accountType = 0;
		}else if(allowPersonAccount && !personAccountOnly){
			accountType = 2;
		}else if(!allowPersonAccount && personAccountOnly){
			accountType = 0;
		}else{
			accountType = 1;
		}
		return accountType;
	}
	
	public  boolean canUserCreateAccount(){
		return ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__User_can_create_accounts__c", true);
	}
}
