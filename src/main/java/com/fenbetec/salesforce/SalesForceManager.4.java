package com.fenbetec.salesforce;

import android.content.Context;
import android.content.SharedPreferences;
import com.fenbetec.BizCard;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.BizCardName;
import com.fenbetec.CommonUtils;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.FenbeTecCore;
import com.fenbetec.ScanItem;
import com.fenbetec.U;
import com.fenbetec.util.ManualResetEvent;
import com.fenbetec.util.SBCLog;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.android.soap.partner.SaveResult;
import com.sforce.android.soap.partner.fault.ApiFault;
import com.sforce.android.soap.partner.sobject.SObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SalesForceManager  {
	
	/**
	 * toString gives the Salesforce object name used for export.
	 */
	public enum ExportType
	{
		LEAD("Lead"),
		CONTACT("Contact");
		private String mName = null;
		
		ExportType(String name)
		{
			mName = name;
		}
		
		@Override
		public String toString() {
			return mName;
		}
	}

	long currentCardId = -1;	 
	private SalesforceDataProvider dataProvider;


	/**
	 * Builds a ContactInfo from scanned items, keeping only fields whose export preference is on.
	 * Address parts are grouped by the OCR block they came from.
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
					// Every field toggle defaults to true, so a missing preference means the field
					// is exported.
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
						// Street lines of one block are joined in scan order. For example, "12
						// Main St" then "Suite 4" gives "12 Main St, Suite 4".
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
								// A name longer than two characters is looked up in lower case. An
								// empty result keeps the text as scanned.
								String stateCode = CommonUtils.getStateCodeForStateName(data.toLowerCase());
								if (stateCode.length() > 0)
								{
									addresses.get(curBlock).state = stateCode;
								}
							}
						} else {
							// A two-letter state is expanded to a name only when a country is
							// known. If the Country item in the same block comes after the State
							// item, the block's country is still null here and the country from
							// all items is used instead.
							if (!CommonUtils.isEmpty(data)  && data.length() == 2) {
								String country = addresses.get(curBlock).country;
								country = country != null ? country : CommonUtils.getCountry(items);
								// Country lookups expect a code, so a country name longer than two
								// characters is converted first.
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
						// With the two-letter country setting on, the scanned country is replaced
						// by its code when one is found.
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
		// The LinkedHashMap keeps blocks in order of first appearance, so addresses.get(0) in the
		// builders is the first block that held address data.
		for (Integer block : addresses.keySet())
		{
			ci.addresses.add(addresses.get(block));
		}

		return ci;
	}

	private void createAddressIfNeeded(LinkedHashMap<Integer, ContactInfo.Address> addresses, int curBlock)
	{
		if (!addresses.containsKey(curBlock))
			addresses.put(curBlock, new ContactInfo.Address());
	}

	/**
	 * An empty list leaves the field unset. A list with more than one value throws
	 * IllegalArgumentException, so callers must pass at most one value per list.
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
		// a request.
		if (currentCardId == -1) {
			currentCardId = card.getId();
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
							Salesforce.retrieve(fieldList, "Lead", leadIds, listener);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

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

			// Additional fields are copied in before this check, so a "StateCode" supplied there
			// suppresses the free-text State. The same applies to CountryCode below. Moving the
			// additional-field loop after this block would break that.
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

		// These must be copied before the address block so the MailingStateCode,
		// MailingCountryCode, OtherStateCode and OtherCountryCode checks below can see them.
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

		// The same first address is written to the Other* fields as well as the Mailing* fields.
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

		// Billing and Shipping both get the first address. State and country are sent as text
		// here, with no code-field checks.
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
		// Here additional fields are copied last, so they overwrite any Billing or Shipping value
		// of the same name.
		for (Map.Entry<String, String> additionalField : ci.additionalFields.entrySet()) {
			requestFields.put(additionalField.getKey(), additionalField.getValue());
		}
		return createSoapList("Account", requestFields);
	}

	ArrayList<SObject> createSoapList(String soapType, HashMap<String, String> requestFields) {
		SObject obj = new SObject();
		obj.setType(soapType);
		// Strip out null values
		Iterator<String> iter = requestFields.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// Removing through the iterator avoids a ConcurrentModificationException. Dropping
			// null values keeps unset fields out of the request.
			if (requestFields.get(key) == null) iter.remove();
		}
		obj.setFields(requestFields);

		ArrayList<SObject> objs = new ArrayList<>();
		objs.add(obj);
		return objs;
	}

	private String sendCreateToSalesForce(ArrayList<SObject> createData) throws Exception {
		SFSendLeadListener listener = new SFSendLeadListener();
		Salesforce.create(createData, listener);
		// Blocks until onComplete, onException or onSforceError sets the event. Faults are checked
		// first, then exceptions, then a missing id.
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

		// result stays null unless the response held exactly one SaveResult, so any other count
		// ends up here.
		if (listener.result == null || listener.result.equals("")) {
			SBCLog.e("Bad results creating an object in salesforce");
			throw new SalesForceException("No id returned.");
		}

		SBCLog.i("Success creating an object in salesforce");
		return listener.result;
	}

	private String sendLeadToSalesForce(ContactInfo ci) throws Exception {
		SBCLog.i("trying to send a lead to salesforce");
		return sendContactInfoToSalesForce(ci, ExportType.LEAD);
	}

	private String sendContactInfoToSalesForce(ContactInfo ci, ExportType et) throws Exception {
		String ret;
		ArrayList<SObject> soapObjectList;

		// Fails before any request is built when no refresh token is stored.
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

		try {
			try {
				ret = sendCreateToSalesForce(soapObjectList);
			} catch (AccessTokenExpired ae) {
				SBCLog.w("Access token expired, renewing!");
				SBCLog.i("trying to send a lead to salesforce for the second time");
				refreshAccessToken();
				// After a refresh that leaves no access token, this throws instead of making a
				// second send. Only one retry follows an expired token.
				if (dataProvider.getAccessToken() == null)
					throw new RefreshFailedException("Refreshed failed for unknown reason");
				ret = sendCreateToSalesForce(soapObjectList);
			}
		} catch (SalesForceException e) {
			// drop the fields salesforce rejected and try again
			String expectedPrefix = "bad field names on insert/update call: ";
			if (e.getMessage() != null && e.getMessage().contains(expectedPrefix)) {
				// Salesforce lists the rejected fields after this prefix, separated by ", ". For
				// example, "...call: Foo__c, Bar__c" gives ["Foo__c", "Bar__c"]. Those keys are
				// removed from the first SObject's fields and the create is sent once more. If
				// that send also fails, the exception propagates.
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
						// Failed ids with no matching entry in getCampaignsToCheck add no name. If
						// none match, the message carries no list.
						if (c.campaignId.equals(failedId)) {
							failedCampaignNames.add(c.name);
						}
					}
				}

				String errorMessage = "Lead was exported successfully, but there was an error assigning it to the campaign(s)";

				if (failedCampaignNames.size() > 0) {
					errorMessage += ": ";
					for (String name : failedCampaignNames) {
						errorMessage += name + ", ";
					}
					// Trims the trailing separator, so "A, B, " becomes "A, B".
					errorMessage = errorMessage.substring(0, errorMessage.length() - ", ".length());
				}

				// if we have an additional error message, append that here.
				if (firstCampaignExportFailureMessage != null) {
					// Only the first non-null failure message is appended.
					errorMessage += ". Error message: " + firstCampaignExportFailureMessage;
				}

				throw new Exception(errorMessage);
			}
		}

		return ret;
	}

	class SFSendLeadListener implements Salesforce.ResponseListener {
		private String result = null;
		public boolean errorWithResuls = false;
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent = new ManualResetEvent(false);

		@Override
		public void onComplete(Object response) {
			ArrayList<SaveResult> resultArray = (ArrayList<SaveResult>) response;
			// Only a single-object response yields an id. Otherwise result stays null.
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
}
