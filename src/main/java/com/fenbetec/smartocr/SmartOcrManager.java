package com.fenbetec.smartocr;

import android.content.Intent;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.SBCLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartOcrManager {
	
	// Constants
	public static final String A_GET_COMPANY = "com.fenbetec.smartocr.GET_COMPANY"; 
	public static final String K_DOMAIN = "domain"; 
	public static final String K_COMPANY = "company"; 
	public static final String K_ADDRESS = "address"; 
	public static final String K_CITY = "city"; 
	public static final String K_STATE = "state"; 
	public static final String K_ZIP = "zip"; 
	public static final String K_COUNTRY = "country";

	private static final String PREF_ENABLED = "companySuggestion";
	
	public static boolean isEnabled() {
		return ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean(PREF_ENABLED, true);
	}
	
	// Returns a suggested company for the specified domain or null if no reliable company suggestion can be made
	public static String getCompanyFromDb(String domain) {
		ArrayList<BizCardDataStore.DomainToCompany> rows = ScanBizCardApplication.getInstance().getDataStore().getDomainToCompanies(domain);
		if (rows.size() > 0) {
			int mostVotes = (rows.get(0).votes < 1) ? 1 : rows.get(0).votes;
			int totalVotes = 0;
			for (int i=0; i<rows.size(); i++) {
				int votes = (rows.get(i).votes < 1) ? 1 : rows.get(i).votes;
				totalVotes += votes;
			}
			Double pct = (double)mostVotes/totalVotes;
			if (pct >= .75) {
				return rows.get(0).company;
			}
		}
		return null;
	}
	
	// Returns a suggested address for the specified domain or null if no reliable address suggestion can be made
	public static BizCardDataStore.DomainToAddress getAddressFromDb(String domain) {
		List<BizCardDataStore.DomainToAddress> rows = ScanBizCardApplication.getInstance().getDataStore().getDomainToAddresses(domain);
		if (rows.size() > 0) {
			int mostVotes = (rows.get(0).votes < 1) ? 1 : rows.get(0).votes;
			int totalVotes = 0;
			for (int i=0; i<rows.size(); i++) {
				int votes = (rows.get(i).votes < 1) ? 1 : rows.get(i).votes;
				totalVotes += votes;
			}
			Double pct = (double)mostVotes/totalVotes;
			if (pct >= .75) {
				return rows.get(0);
			}
		}
		return null;
	}
	
	// Requests the company name for the specified domain from the remote server. Sends a broadcast when complete.
	public static void requestCompanyFromSbc(final String domain) {
		new GetCompanyTask() {

			@Override
			protected void onPostExecute(JSONObject result) {
				if (result != null) {
					try {
						// Create the intent
						Intent i = new Intent(A_GET_COMPANY);
						// Get the values returned by the server
						String company = result.getString("company");
						String address = result.getString("street");
						String city = result.getString("city");
						String state = result.getString("state");
						String zip = result.getString("zip");
						String country = result.getString("country");
						// Add them to the intent
						i.putExtra(K_DOMAIN, domain);
						i.putExtra(K_COMPANY, company);
						i.putExtra(K_ADDRESS, address);
						i.putExtra(K_CITY, city);
						i.putExtra(K_STATE, state);
						i.putExtra(K_ZIP, zip);
						i.putExtra(K_COUNTRY, country);
						// Send the intent
						ScanBizCardApplication.getInstance().sendBroadcast(i);
					} catch (JSONException e) {
						SBCLog.e("No company returned from CardServer", e);
					}
					
				}
			}
			
		}.execute(domain);
	}
}
