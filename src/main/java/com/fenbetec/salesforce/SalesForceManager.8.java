package com.fenbetec.salesforce;
import android.content.Intent;
import android.content.SharedPreferences;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.ManualResetEvent;
import com.sforce.android.soap.partner.BaseResponseListener;
import com.sforce.android.soap.partner.DescribeSObjectResult;
import com.sforce.android.soap.partner.QueryResult;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.android.soap.partner.fault.ApiFault;
import com.sforce.android.soap.partner.sobject.SObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SalesForceManager
{
	/**
	 * Broadcast action names for field, account and campaign loading results; receivers must match
	 * these strings exactly.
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
	 * toString returns the object name ("Lead" or "Contact"), which is used as the key for record
	 * types, the supported-object flag and each field's exportType.
	 */
	public enum ExportType
	{
		LEAD("Lead"),
		CONTACT("Contact");
		
		@Override
		public String toString(){
	    	return mName;
	    }

	    private String mName = null;

	    private ExportType(String name){
	        mName = name;
	    }
	}
	
	/**
	 * Handles the describe result for a Lead or Contact object. Every callback reads mType, so
	 * build it with the type-taking constructor. Every callback ends by setting doneEvent, so a
	 * thread waiting on it resumes on success, fault or exception.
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
			// The object is marked supported as soon as a describe succeeds; onSforceError clears
			// this flag only for INVALID_TYPE.
			SharePrefsDataProvider.getInstance().setValueForSupportedObject(mType.toString(), true);
			
			DescribeSObjectResult result = (DescribeSObjectResult)response;
    		
			ArrayList<SObject> recordTypes = result.getRecordTypeInfos();
        	// Clear runs before add, so the record types from this response are added after the
        	// clear and not removed by it.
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
            	
            	// Fields that cannot be set on insert are never stored, since an export creates
            	// new records.
            	if ( !createable) { 
            		continue;
            	}
            	
            	
            	String apiName = fields.get("name");
            	// Fields named in the sfSkipFields resource are dropped before any other handling.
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
            	
            	// A field that cannot be null and gets no value on create must be filled in by the
            	// user before export.
            	if ( required && !defaultedOnCreate) {
            		promptForValue = true;
            	}

            	String controller = fields.get("controllername");
            	
            	// This field is never stored as an export field; only its presence is saved as a
            	// preference flag.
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

            	// This runs after promptForValue is set, so a non-nillable boolean is not marked
            	// required but can still prompt for a value.
            	if ( type.equals("boolean")) required = false;
            	
            	// Clean up default value
            	if ( defaultValue != null) {
                	// A quoted literal default loses its outer quotes, for example "Open" in
                	// quotes becomes Open. A value quoted on one end only is kept as it is.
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
		                	// Picklist entries are joined with "||", for example
		                	// "'Hot'||'Warm'||'Cold'" gives three values, and removing the single
		                	// quotes gives Hot, Warm and Cold.
		                	String[] picklist_values = picklistValues.split("\\|\\|");
		               
		                   	int count = picklist_values.length;
		                	// With dependent picklists the valid-for list runs in parallel with
		                	// the values: entry i gives the controller value for value i, with
		                	// quotes and "~~" markers removed.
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
        		
		                // Key is the exported-custom-field prefix plus the API name. The value is
		                // true when the field is required or filled in by the app.
		                storeSfFieldValueToPreference(keyPrefix+apiName, required || salesforceField.setBySBC);
				}
        	
            setSkipNames.clear(); 
            setBySBC.clear();
			
    		// Sent only after every field has been committed, so receivers see the full field set.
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
        	
        	String errorStr = "";
        	// INVALID_TYPE means the org does not have this object enabled. The message names this
        	// type and suggests the other one, for example 'Lead' and 'Contact', and the object is
        	// flagged unsupported. Any other fault sends an empty message.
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

        	// The exception text is appended to the message for display by the receiver.
        	notifyCaller(mType.equals(ExportType.LEAD) ? SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT : SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT , "Error occured while downloading " + mType.toString() + " fields :" + e.getMessage());
        	doneEvent.set();
        }
	}
	

	/**
	 * Same processing as SFGetFieldsListener, with "Account" as the fixed object name, its own
	 * skip/set-by-app lists and preference prefix, and a person-type flag on each field.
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
            	// The preference key is built before the skip check but used only for stored
            	// fields.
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
                	// Same quote stripping as for Lead and Contact defaults.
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
		                	// Same "||" split and parallel valid-for handling as for Lead and
		                	// Contact picklists.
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
        		
		                // The value is true when the field is required or filled in by the app.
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
        	// Only INVALID_TYPE clears the Account supported flag; the error broadcast carries no
        	// message in either case.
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
	 * Receives one page of a campaign query. Each page is committed as it arrives, and doneEvent
	 * is set once per page, not once for the whole query.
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
    		
    		datastore.batchCommitOfCampaigns2(sObjectList);
    		
            boolean isDone = results.isDone();
            
            // When more rows remain, the query locator fetches the next page, which comes back
            // through a listener. The loaded broadcast is sent only after the last page.
            if (!isDone) {
                String queryLocator = results.getQueryLocator();
                resetMoreCampaigns(queryLocator);
            }
            else {
            	// Completed
            	Intent intent = new Intent();
                intent.setAction(SALESFORCE_CAMPAIGNS_LOADED_INTENT);
                // Sent directly, with no message extra, unlike the error paths.
                Salesforce.getContext().sendBroadcast(intent);
            }
    		
			doneEvent.set();
        }
        

        @Override
        public void onSforceError(ApiFault apiFault)
        {
        	this.apiFault = apiFault;
        	// The fault broadcast has a null message; pages committed before the fault stay
        	// stored.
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
