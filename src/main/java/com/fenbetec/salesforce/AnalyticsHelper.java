package com.fenbetec.salesforce;

import com.fenbetec.CommonUtils;
import com.fenbetec.util.SBCAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Salesforce usage properties sent with every analytics event.
 */
public class AnalyticsHelper {

	/** Records now as the time of the last successful Salesforce export. */
	public static void setLastExport() {
		JSONObject properties = new JSONObject();
		try {
			properties.put("last salesforce export", CommonUtils.formatDate("yyyy-MM-dd'T'HH:mm:ss", System.currentTimeMillis()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SBCAnalytics.getInstance();
		SBCAnalytics.mixpanelAPI.registerSuperProperties(properties);
	}
}
