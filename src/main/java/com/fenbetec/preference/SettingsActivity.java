package com.fenbetec.preference;

import android.os.Bundle;

import com.fenbetec.ParentActionBarActivity;

/**
 * The Settings screen opened from Home: hosts {@link SettingsFragment}.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends ParentActionBarActivity {

	private static final String TAG = "current_frag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle("Settings");
		if (savedInstanceState == null) {
			refreshSettings();
		}
	}

	/** Shows the settings anew, so they reflect the stored values. */
	public void refreshSettings() {
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment(), TAG)
				.commit();
	}
}
