package com.fenbetec.salesforce;

import com.fenbetec.BizCard;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.U;
import com.fenbetec.VersionUtils;
import com.fenbetec.util.ManualResetEvent;
import com.fenbetec.util.SBCLog;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.android.soap.partner.SaveResult;
import com.sforce.android.soap.partner.fault.ApiFault;
import com.sforce.android.soap.partner.sobject.SObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.JsonNode;

public class SalesForceManager
{
	private SalesforceDataProvider dataProvider;
	
	/**************************************************************************************************************
	 * The Salesforce connector requires a callback method to let you know when your request is completed
	 * the ManualResetEvent allows you to make the call synchronous, 
	 * getting set when onComplete,onException,or onSforceError is called. We then grab the created id
	 * and store it in result. Then we check what kind of errors might have occured. 
	 */
	class DefaultCreateListener implements Salesforce.ResponseListener
	{
		private String result = null;
		public boolean errorWithResuls = false;
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);
		@Override
		public void onComplete(Object response) 
		{
			ArrayList<SaveResult> resultArray = (ArrayList<SaveResult>)response;
			if(resultArray.size()>0)
				result = resultArray.get(0).getId();
			
			doneEvent.set();
		}
		@Override
		public void onException(Exception e)
		{
			this.e = e;
			doneEvent.set();
		}
		@Override
		public void onSforceError(ApiFault apiFault) 
		{
			this.apiFault = apiFault;
			doneEvent.set();
		}
		public String getResult()
		{
			return result;
		}
	}


	/**
	 * toString gives the Salesforce object name. That name is used for field lookups, record type
	 * lookups and log text.
	 */
	static public enum ExportType
	{
		LEAD("Lead"),
		CONTACT("Contact");
		
		private String mName = null;
		
		private ExportType(String name)
		{
			mName = name;
		}
		
		public String toString()
		{
			return mName;
		}

	}
	
	

	public void exportLead(ContactInfo ci, HashMap<String, String> customFieldResponses, long cardId) throws Exception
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
		ArrayList<BizCardDataStore.SalesforceField> customFields = getSalesforceFieldsToCheck("Lead");
		for(BizCardDataStore.SalesforceField customField: customFields)
		{
			if(customFieldResponses.containsKey(customField.apiName))
				ci.additionalFields.put(customField.apiName, customFieldResponses.get(customField.apiName));
		}
		
		for(BizCardDataStore.SalesforceCampaign campaign: getCampaignsToCheck())
		{
			// A campaign is joined only when its response is "true", ignoring case.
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
				// When several addresses share the selected street, the last one wins. If none
				// matches, every candidate address is left in place.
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
				// Non-address conflicts are always reduced to the single response under
				// "conflict:<key>". That response is null when no answer was given.
				List<String> choices = (List<String>)conflictingField.getValue();
				String selectedChoice = customFieldResponses.get("conflict:" + conflictingField.getKey());
				choices.clear();
				choices.add(selectedChoice);
			}
		}
		try 
		{
			String leadId = sendLeadToSalesForce(ci);
			
			insertSalesForceExportId(BizCard.instance(cardId), leadId, SalesForceManager.ExportType.LEAD);
			
			VersionUtils.incSalesforceUsage();
			
			if(SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures() && ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Attach_image_to_export__c", false))
				uploadImages(leadId, cardId);
		}	
		catch(RefreshFailedException e)
		{
			// The stored refresh token is cleared before rethrowing, because the refresh that used
			// it has failed.
			SharePrefsDataProvider spdp = SharePrefsDataProvider.getInstance();
			spdp.setRefreshToken(null);
			SBCLog.e("Error adding a lead to salesforce", e);
			throw e;
		}
		catch (Exception e) 
		{
			// Failures whose message mentions salesforce.com keep the user's responses for a later
			// export, but only when offline mode is enabled.
			if(e.getMessage() != null)
			{
				if (e.getMessage().toLowerCase().contains("salesforce.com"))
					if (ScanBizCardApplication.getInstance().isSalesforceOfflineModeEnabled()) 
						storeSalesforceExportValues(cardId, customFieldResponses);
				
				// This takes the text between the first two single quotes of the message. For
				// example, "value 'Foo' is not valid for the type" gives "Foo", and the stored
				// responses for that value are deleted.
				if(e.getMessage().toLowerCase().contains("is not valid for the type"))
				{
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


	public void updateExisting(String id, ContactInfo ci, HashMap<String, String> customFieldResponses, long cardId, SalesForceManager.ExportType et) throws Exception
	{


		if(customFieldResponses.containsKey("OwnerId"))
			ci.additionalFields.put("OwnerId", customFieldResponses.get("OwnerId"));
			
		// The record type for this object type is used if set, otherwise the general one. With
		// neither, fields are looked up without a record type.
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

		// The id is set only on the first SObject. An empty id leaves it unset.
		if(!U.isEmpty(id))
		{
			soapObjectList.get(0).setId(id);
			SBCLog.p(soapObjectList.get(0).toString());
		}


		String updatedId = null;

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

		// The export id is stored, usage counted and images uploaded only when the update returned
		// an id.
		if(!U.isEmpty(updatedId)) {
			insertSalesForceExportId(BizCard.instance(cardId), updatedId, et);
			VersionUtils.incSalesforceUsage();
			if (SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures() && ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Attach_image_to_export__c", false))
				uploadImages(updatedId, cardId);
		}

		// Each campaign membership is created separately, and one failure does not stop the rest.
		// After all are tried, a single exception reports the failures, even though the record
		// itself is already exported and saved.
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
					// A failed id with no matching campaign adds no name, so the message can end
					// up with no list.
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
					// This trims the trailing separator. For example, "…campaign(s): A, B, "
					// becomes "…campaign(s): A, B".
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


	public void exportSomething(ContactInfo ci, HashMap<String, String> customFieldResponses, long cardId, SalesForceManager.ExportType et) throws Exception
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
		// Person accounts take their fields from the account field list instead of the contact
		// one.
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
			String exportid = sendContactInfoToSalesForce(ci, et);
			insertSalesForceExportId(BizCard.instance(cardId), exportid, et);
			VersionUtils.incSalesforceUsage();
			// Images are attached here only for contacts, and only with advanced features and the
			// attach preference both on.
			if(et.equals(ExportType.CONTACT) 
					&& SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures()
					&& ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Attach_image_to_export__c", false))
				uploadImages(exportid, cardId);
		}
		catch(RefreshFailedException e)
		{
			SharePrefsDataProvider spdp = SharePrefsDataProvider.getInstance();
			spdp.setRefreshToken(null);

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
	 * lastActivity holds the LastActivityDate text exactly as returned.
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
	
	public String sendLeadToSalesForceREST(ContactInfo ci) throws Exception
	{

		String json = convertCleanContentInfoToJson(ci);
		
		
		// The lead is posted as JSON to the fixed v20.0 REST sobjects path. A response without
		// "id" is treated as a failure.
		String url = dataProvider.getInstanceUrl() + "/services/data/v20.0/sobjects/Lead/";
		
		HttpPost sendLead = new HttpPost(url);
		
		sendLead.setEntity(new StringEntity(json));
		
		JsonNode ret = sendSignedRequest(sendLead);
		
		// A reply that lacks an "id" member is treated as a failed insert, even when the request
		// itself succeeded.
		if(!ret.has("id"))
		{
			throw new SalesForceException("No id returned!");
		}
		
		return ret.get("id").getTextValue();
	}
	
	public LeadStatus getLeadStatusREST(String leadId) throws Exception
	{
		String url = dataProvider.getInstanceUrl() + "/services/data/v20.0/sobjects/Lead/" + leadId + "?fields=IsConverted,LastActivityDate";

		HttpPost request = new HttpPost(url);

		JsonNode response = sendSignedRequest(request);
		
		boolean isConvertted = response.get("IsConverted").getBooleanValue();
		String lastDate = response.get("LastActivityDate").getTextValue();
		return new LeadStatus(isConvertted, lastDate);
		
		
	}
	
	
	
	public JsonNode getIsLicensed() throws Exception
	{
			String path = dataProvider.getInstanceUrl() + "/services/apexrest/fenbetec/isLicensed";
			SBCLog.i(path);
			HttpGet get = new HttpGet(path);
			
			JsonNode response = sendSignedRequest(get);
			return response;
	}
	
	/**
	 * A stored refresh token is required. The access token is fetched only when none is held, and
	 * an expired one is refreshed and retried once.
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
			// addHeader appends, so the old Authorization header must be removed first. Otherwise
			// the retried request would carry both tokens.
			request.removeHeaders("Authorization");
			request.addHeader("Authorization", "OAuth " + dataProvider.getAccessToken());
			node = sendSFRequest(request);
		}
		
		return node;
	}
	

}
