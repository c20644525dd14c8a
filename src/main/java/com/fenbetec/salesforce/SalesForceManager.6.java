package com.fenbetec.salesforce;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import com.fenbetec.BizCard;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.SalesforceRefreshAlarmManager;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.ApplicationConstants;
import com.fenbetec.util.ManualResetEvent;
import com.fenbetec.util.SBCLog;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.android.soap.partner.SaveResult;
import com.sforce.android.soap.partner.fault.ApiFault;
import com.sforce.android.soap.partner.sobject.SObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class SalesForceManager {
	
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
	
	private SalesforceDataProvider dataProvider;
	private static String SALESFORCE_ERROR_EXPIRED = "INVALID_SESSION_ID";
	
	/**
	 * Parses any response as JSON and turns Salesforce error bodies into exceptions. Error bodies
	 * come as an array whose first element has "errorCode", or as an object with "error" (the
	 * OAuth endpoint's shape). Anything else is returned unchanged.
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
					// An expired session clears the stored access token before throwing, so
					// callers can tell from a null token that a refresh is needed.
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
	 * A rejected refresh logs the user out and returns normally instead of throwing. Callers
	 * detect that case by checking for a null access token afterwards, as createAccount does.
	 */
	private void refreshAccessToken() throws Exception {
		HttpPost post = new HttpPost("https://login.salesforce.com/services/oauth2/token");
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
		
		if (accessToken == null) {
			throw new RefreshFailedException();
		}
		dataProvider.setAccessToken(accessToken);
		// The token goes both into the stored settings and into the static Salesforce client, so
		// the SOAP calls that follow use it.
		Salesforce.updateOAuthAccessToken(accessToken);
		dataProvider.setInstanceUrl(node.get("instance_url").getTextValue());
		// Settings are reloaded on a separate thread by a manager bound to SharePrefsDataProvider.
		// The refresh returns without waiting, and failures there are only printed.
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
	
	public void logout() {
		clearSalesforceData();
		clearSalesforceSettingPreferences();
		clearSalesforceSettings();
		SharePrefsDataProvider.getInstance().clear();
		SalesforceRefreshAlarmManager.isAlarmStart = false;
		ApplicationConstants.isAutoRefresh = false;
		SalesforceRefreshAlarmManager.getInstance().stop(ScanBizCardApplication.getInstance().getApplicationContext());
		// CookieSyncManager.createInstance runs before CookieManager is used, as older Android
		// versions require. Removing the cookies keeps a later web login from reusing this
		// session.
		CookieSyncManager.createInstance(ScanBizCardApplication.getInstance().getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		// The remote logout is sent last and its outcome is ignored; local state is already
		// cleared whatever the server replies.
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
			// Only the name-filtered query selects BillingCountry. Rows from the unfiltered query
			// carry no country.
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
		// The timeout is a static setting on the client, so it is set again before each query.
		Salesforce.setTimeout(20000);
		Salesforce.queryAll(query, h);

		try {
			// This blocks the calling thread until a listener callback fires. On an error, a fault
			// or an interrupt the result stays null, so callers get null rather than an exception.
			h.doneEvent.waitOne();
		} catch (InterruptedException e) {
			SBCLog.e("InterruptedException",e);
		}
		return h.result;
	}
	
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
	 * Every callback sets doneEvent so the waiting thread always wakes. Only onComplete fills
	 * result; faults and exceptions are kept in their own fields.
	 */
	class BaseQueryListener implements Salesforce.ResponseListener {
		private java.util.List<SObject> result;
		public boolean errorWithResuls = false;
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent= new ManualResetEvent(false);

		public void onComplete(Object res) {
			result = (java.util.List<SObject>)res;
			doneEvent.set();
		}
	

		public void onException(Exception ex) {
			e = ex;
			doneEvent.set();
		}

		public void onSforceError(ApiFault error) {
			apiFault = error;
			doneEvent.set();
		}
	}
	
	class QueryPersonAccountRecordIdListener implements Salesforce.ResponseListener {
		private java.util.List<SObject> result;
		public boolean errorWithResuls = false;
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent= new ManualResetEvent(false);

		public void onComplete(Object res) {
			result = (java.util.List<SObject>)res;
			doneEvent.set();
		}
	

		public void onException(Exception ex) {
			e = ex;
			doneEvent.set();
		}

		public void onSforceError(ApiFault error) {
			apiFault = error;
			doneEvent.set();
		}
	}
	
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
	 * Keeps only the id of the first SaveResult. The result stays null on an empty list, a fault
	 * or an exception.
	 */
	class DefaultCreateListener implements Salesforce.ResponseListener {
		private String result = null;
		public boolean errorWithResuls = false;
		public ApiFault apiFault = null;
		public Exception e = null;
		public ManualResetEvent doneEvent= new ManualResetEvent(false);

		public void onComplete(Object res) {
			List<SaveResult> results = (ArrayList<SaveResult>) res;
			if (results.size() > 0) {
				result = results.get(0).getId();
			}
			
			doneEvent.set();
		}

		public void onException(Exception ex) {
			e = ex;
			doneEvent.set();
		}

		public void onSforceError(ApiFault error) {
			apiFault = error;
			doneEvent.set();
		}

		public String getResult() {
			return result;
		}
	}

	/**
	 * Builds and creates one Account. Custom fields that match the record type's field list are
	 * moved from customFields onto the account, so the caller's map loses them.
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
		// The per-object default record type wins over the stored account record type, but only
		// for choosing the field list.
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
		

		for (BizCardDataStore.SalesforceField s : fields) {
			if (customFields.containsKey(s.apiName)) {
				account.setFieldWithCasing(s.apiName, customFields.get(s.apiName));
				customFields.remove(s.apiName);
			}
		}

		// Only the first address is used, and each part is copied to both Shipping and Billing.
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
		// RecordTypeId always comes from the stored account record type, even when the default one
		// chose the fields above.
		accountType =  sharePrefsDataProvider.getSfAccountRecordTypeId();
				
		if(!CommonUtils.isEmpty(accountType)) {
			account.setField("RecordTypeId", accountType);
		}
		
		ArrayList<SObject> objList = new ArrayList<SObject>();
		objList.add(account);
		
		DefaultCreateListener def = new DefaultCreateListener();
		String accountId = null;
		// Each failure gets one retry. An expired token is refreshed and the account sent again;
		// rejected field names are stripped and it is sent again. A failure on the second send
		// propagates.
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
				// Example: a message ending "bad field names on insert/update call: Foo__c,
				// Bar__c" yields the fields Foo__c and Bar__c.
				String fieldNames = ex.getMessage().substring(ex.getMessage().indexOf(errorMessage) + errorMessage.length());
				String[] badFields = fieldNames.split(", ");
				
				//Remove the fields the server rejected and send again
				HashMap<String, String> sobjectFields = objList.get(0).getFields();
				for (String badField : badFields) {
					if (sobjectFields.containsKey(badField)) {
						sobjectFields.remove(badField);
					} else {
						// If the exact name isn't a key, the lower-case form is removed instead.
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
	 * Waits for the create call and maps the outcome. INVALID_SESSION_ID becomes
	 * AccessTokenExpired; other faults, exceptions or an empty id become SalesForceException. An
	 * interrupt while waiting propagates.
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
	 * Returns the new FeedItem id, or null on any failure or interrupt; errors are only logged.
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
	
	public void updateManagedPackageLicense(Context c) {
		new ManagedPackageTask() {
			protected void onPostExecute(Boolean result) {
				// The license is stored as true only when the task returned TRUE and a refresh
				// token is still present; otherwise false is stored.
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

		// The image is JPEG at quality 80. Base64.DEFAULT wraps the encoded text in lines of 76
		// characters.
		cardImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);

		mappings.put("Body", android.util.Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
		mappings.put("Name", attachName);
		mappings.put("IsPrivate", "False");
		mappings.put("ContentType", "image/jpeg");
		
		return createSoapList("Attachment", mappings);
		
	}
	
	/**
	 * Attaches the front image, then the back side's image if one is linked. The uploads are sent
	 * without waiting, and their results are ignored.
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
		// Every field becomes a substring match and all are ANDed. Example: {"LastName":"O'Neil"}
		// gives LastName like '%O\'Neil%'. HashMap order decides the clause order.
		for (Map.Entry<String, String> i  : fields.entrySet()) {
			// Escape backslashes and quotes so the value stays inside the SOQL string literal
			whereClause.append((String)i.getKey() + " like '%" + i.getValue().trim().replace("\\", "\\\\").replace("'", "\\'") + "%'" );
			// Appends " AND " after every entry except the last.
			if (pos++ != fields.size() - 1) {
				whereClause.append(" AND ");
			}
			
		}
		StringBuilder fieldNames = new StringBuilder();
		fieldNames.append("Id");
		if (type.equals(ExportType.CONTACT)) {
			// isPersonAccount is selected only when the org has a person account record type.
			// Leads add conversion fields instead.
			boolean isPersonAccoutRecordTypeAvailable = isPersonAccoutRecordTypeAvailable();
			if (isPersonAccoutRecordTypeAvailable) {
				fieldNames.append(", isPersonAccount");
			}
		} else {
			fieldNames.append(", IsConverted").append(", ConvertedContactId").append(", ConvertedAccountId");
		}

		String query = String.format("SELECT " + fieldNames +" from %s WHERE isDeleted = false AND %s" , objName, whereClause);

		BaseQueryListener h = new BaseQueryListener();
		// No timeout is set here; the client keeps whatever value the last setTimeout call left.
		Salesforce.queryAll(query, h);
		
		
			
		try {
			h.doneEvent.waitOne();
			
		} catch (InterruptedException e) {
			SBCLog.e("InterruptedException", e);
		}

		return h.result;
		
	}
	
	/**
	 * An unfiltered result replaces the cached business accounts. Person account results and
	 * name-filtered results are added without clearing. A null unfiltered result falls back to the
	 * extra client accounts.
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

}
