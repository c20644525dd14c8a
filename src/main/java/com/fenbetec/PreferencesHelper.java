package com.fenbetec;

import android.content.SharedPreferences;

/**
 * Reads and writes single values in the app's default shared preferences.
 */
public class PreferencesHelper {
	private static PreferencesHelper instance;

	public static synchronized PreferencesHelper getInstance() {
		if (instance == null) instance = new PreferencesHelper();
		return instance;
	}

	private SharedPreferences prefs() {
		return ScanBizCardApplication.getInstance().getSharedPreferences();
	}

	/** The stored string, or null. */
	public String getString(String key) {
		return prefs().getString(key, null);
	}

	public void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public void putLong(String key, long value) {
		prefs().edit().putLong(key, value).apply();
	}
}
