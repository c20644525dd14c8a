/*
 * Lazy singleton around the Mixpanel client for event tracking. The first getInstance call creates
 * the client from the app's token. While no deviceId is stored, it also identifies the user by the
 * Android ID and saves that ID, so later runs skip the step. The track methods send events with no
 * properties, a JSONObject or a Map. addCountryProperty and setSuperProperties register super
 * properties that Mixpanel adds to every later event.
 */
package com.fenbetec.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.fenbetec.PreferencesHelper;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.VersionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class SBCAnalytics{
	private static SBCAnalytics instance;
	/**
	 * Shared client, set only in resetInstance; the instance methods use it, so getInstance must
	 * have run first.
	 */
	public static MixpanelAPI mixpanelAPI;
	
	public static SBCAnalytics getInstance(){
		if(instance == null){
			instance = new SBCAnalytics();
			resetInstance();
		}
		return instance;
	}
	
	
	private static void resetInstance() {
		mixpanelAPI = MixpanelAPI.getInstance(
				ScanBizCardApplication.getInstance().getApplicationContext(),
				ScanBizCardApplication.getInstance().getString(R.string.mixpanel_token), true);
		
		// Every App Analytics should have a device id as anonymous id
		if (PreferencesHelper.getInstance().getString("deviceId") == null) {
			// Reached only while no deviceId is stored, so identify runs once and later launches
			// keep the saved ID.
			String deviceId = Settings.Secure.getString(ScanBizCardApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
			mixpanelAPI.identify(deviceId);
			PreferencesHelper.getInstance().putString("deviceId", deviceId);
		}
	}

	public void addCountryProperty() {
		TelephonyManager telephonyManager = (TelephonyManager) ScanBizCardApplication.
				getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// Country code of the current network, upper-cased for the property, so "us" is sent as
		// "US".
		String countryCodeValue = telephonyManager.getNetworkCountryIso();

		JSONObject properties = new JSONObject();
		try {
			properties.put("countryCode", countryCodeValue.toUpperCase());
			// App Type follows isPremiumVersion, while devicetype and Premium follow isPremium.
			properties.put("App Type", VersionUtils.isPremiumVersion() ? "Premium" : "Lite");
			properties.put("devicetype", VersionUtils.isPremium() ? "Android_Premium" : "Android_Lite");
			properties.put("Premium", VersionUtils.isPremium() ? "1" : "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mixpanelAPI.registerSuperProperties(properties);

	}

	public void addMixpanelEvent(String eventName) {
		mixpanelAPI.track(eventName);
	}

	public void addMixpanelWithParam(String eventName, JSONObject jsonObject) {
		mixpanelAPI.track(eventName, jsonObject);
	}

	/**
	 * Same call as addMixpanelEvent.
	 */
	public void addEvent(String eventName) {
		mixpanelAPI.track(eventName);
	}

	public void addEventWithParam(String eventName, Map<String, Object> params) {
		// trackMap takes the properties as a Map instead of a JSONObject.
		mixpanelAPI.trackMap(eventName, params);
	}

	public void setSuperProperties(int isEnterpriseUser){
		JSONObject properties = new JSONObject();
		try {
			// Stored as the given int under the "enterprise user" key.
			properties.put("enterprise user", isEnterpriseUser);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mixpanelAPI.registerSuperProperties(properties);



	}
	
}
