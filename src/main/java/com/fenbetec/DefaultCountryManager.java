package com.fenbetec;

import java.util.Locale;

/**
 * The country the app takes for granted where a card does not name one: the device's, stored on
 * the first run.
 */
public class DefaultCountryManager {
	private static final String KEY = "default_country";
	private static DefaultCountryManager instance;

	public static synchronized DefaultCountryManager getInstance() {
		if (instance == null) instance = new DefaultCountryManager();
		return instance;
	}

	/** Stores the device's country (ISO code, e.g. "US") unless one is stored already. */
	public void initDefaultCountries() {
		if (PreferencesHelper.getInstance().getString(KEY) == null) {
			PreferencesHelper.getInstance().putString(KEY, Locale.getDefault().getCountry());
		}
	}
}
