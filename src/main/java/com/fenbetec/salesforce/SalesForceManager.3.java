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
import com.fenbetec.util.SBCLog;
import com.sforce.android.soap.partner.Salesforce;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class SalesForceManager {

	/**
	 * The stored export type is read back by ordinal in getSalesForceExportType, so LEAD must stay
	 * at 0 and CONTACT at 1. Reordering or inserting constants changes the meaning of rows already
	 * saved.
	 */
	public enum ExportType {
		LEAD("Lead"), CONTACT("Contact");

		private String mName = null;

		ExportType(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			// Returns the Salesforce object name. Callers also use it as the key for the default
			// record type preference.
			return mName;
		}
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
	 * The campaign query runs asynchronously. The background thread only watches for an expired
	 * session, so the caller never blocks.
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
					// Only an INVALID_SESSION_ID fault triggers a token refresh and a single retry
					// with the same listener. This thread does not wait for the reply to the
					// retry, and other faults are left on the listener.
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
	 * queryLocator must come from an earlier campaign query result. It fetches the next page and
	 * uses the same single retry on an expired session.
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
	 * The default record type of each object is loaded first, in the order Lead, Contact, Account.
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

	public void lookupUser(String email) {
		// Escape backslashes and quotes so the search text stays inside the SOQL literal
		String query = "select Id, Name, Email from User where email like '%"
				+ email.toLowerCase().replace("\\", "\\\\").replace("'", "\\'")
				+ "%' AND IsActive = true AND Profile.UserLicense.LicenseDefinitionKey in ('SFDC', 'AUL')";
		lookupLeadOwner(query);
	}

	/**
	 * Uses the same active and licence filter as lookupUser, so an inactive user looked up by id
	 * returns no rows.
	 */
	public void lookupUserById(String id) {
		String query = "select Id, Name, Email from User where id ='" + id
				+ "' AND IsActive = true AND Profile.UserLicense.LicenseDefinitionKey in ('SFDC', 'AUL')";
		lookupLeadOwner(query);
	}

	public void lookupUserEmail(String userId) {
		SBCLog.i("Querying logged in SalesForce user email...");
		Salesforce.query(
				"select Email from User where id ='" + userId + "'",
				new UserInfoResponseListener());
	}

	/**
	 * Only active email service addresses that run as this user are returned.
	 */
	public void lookupUserBCCEmail(String userId) {
		SBCLog.i("Querying logged in SalesForce user BCC email...");
		Salesforce
				.query("SELECT AuthorizedSenders,EmailDomainName,Id,IsActive,LocalPart,RunAsUserId FROM EmailServicesAddress where isActive = true and RunAsUserId ='"
						+ userId + "'", new UserBCCEmailResponseListener());
	}

	/**
	 * Only queues allowed to own Lead records are matched.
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
	 * Shared by all user and queue lookups, and results go to LookupLeadOwnerResponseListener. The
	 * query runs at once, and the thread only handles an expired session.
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
	 * Export ids are always stored against the first side of a card, so a back side is swapped for
	 * its other side first. Once the id is stored, the pending local export values are deleted,
	 * and isSalesForceExportStoredLocally then returns false.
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

	public static String getSalesForceLeadId(BizCard card) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		return datastore.getSalesforceLeadId(card.getId());

	}

	/**
	 * Maps the stored number back by index, for example 0 to LEAD and 1 to CONTACT. A missing,
	 * negative or too-large value gives null instead of throwing.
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
		// Both a null and an empty lead id count as not exported.
		return leadId != null && !leadId.equals("");
	}

	public static boolean isSalesForceExportStoredLocally(BizCard card) {
		BizCardDataStore datastore = ScanBizCardApplication.getInstance()
				.getDataStore();
		int exportValueCount = datastore
				.countSalesforceExportValues(card.getId());
		return exportValueCount != 0;
	}

	/**
	 * A null value is skipped, so the key is left out of the JSON rather than written as null.
	 */
	private void fillJsonHelper(ObjectNode obj, String name, String data) {
		if (data != null) {
			obj.put(name, data);
		}
	}

	/**
	 * A Salesforce field holds one value. An empty list writes nothing, and a list of two or more
	 * throws IllegalArgumentException. A card with two phone numbers from prepareCardAsLead
	 * therefore makes convertCleanContentInfoToJson throw.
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
	 * Only the first address goes into the JSON. Additional fields are written last, so one with a
	 * standard key such as "Phone" replaces the value set above.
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
	 * Every field is gated by an export preference that defaults to true, so an unset preference
	 * exports the field. Title and company keep the first value seen. Phones, emails, faxes and
	 * URLs collect every value.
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
				// The second argument is always true here because this case only handles that
				// type.
				bcn = new BizCardName(item.getData(), item.getType() == ScanItem.Type.OCRElementTypeFirstNameLastName, cardId);
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_firstname), true)) ci.firstName = bcn.firstName;
				if (prefs.getBoolean(c.getString(R.string.key_sf_exported_field_lastname), true)) ci.lastName = bcn.lastName;
				break;
			case OCRElementTypeTitle:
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
				// Address parts are grouped by OCR block. Several street lines in one block are
				// joined, for example "12 Main St" and "Suite 4" become "12 Main St, Suite 4".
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
					// This option defaults to off. When it is on and no code is found, the country
					// text is kept as read.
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
					// With the option on, only names longer than 2 characters are looked up, and
					// an empty lookup result keeps the name. With it off, a 2-letter code is
					// expanded to a full name. The country for that lookup comes from the same
					// block first, then from the whole card. A country name longer than 2
					// characters is first turned into a code.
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
		// LinkedHashMap keeps blocks in the order they first appeared, so the earliest block
		// becomes the first address and the one exported as JSON.
		for (Integer block : addresses.keySet()) {
		    ci.addresses.add(addresses.get(block)); 
		}
		return ci;
	}

}
