package com.fenbetec;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference screen that shows the stored value of each preference given to addPref as its
 * summary, and keeps the summary in step while the screen is shown.
 */
@SuppressWarnings("deprecation")
public class SummaryPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final List<Preference> summaryPrefs = new ArrayList<Preference>();

	/** Shows pref's stored value (through filter) as its summary from now on. */
	protected void addPref(Preference pref) {
		summaryPrefs.add(pref);
		updateSummary(pref);
	}

	/** The text shown for a stored value; subclasses turn codes into names. */
	protected String filter(String key) {
		return key;
	}

	private void updateSummary(Preference pref) {
		// Nothing stored yet keeps the summary the screen gave the preference.
		Object value = getPreferenceManager().getSharedPreferences().getAll().get(pref.getKey());
		if (value != null) {
			pref.setSummary(filter(value.toString()));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		for (Preference pref : summaryPrefs) {
			if (pref.getKey().equals(key)) {
				updateSummary(pref);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
}
