/*
 * Builds a settings screen in code with two list preferences, the first and the second reminder
 * alert, inside a fragment that fills the activity's content area. Both preferences take their
 * choices and their stored values from the same string array, so the value saved under each key is
 * the label the user picked.
 */
package com.fenbetec;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * The alerts a new reminder starts with ("reminder_alert", "reminder_second_alert"), read by
 * AddReminderActivity.
 */
@SuppressWarnings("deprecation")
public class ReminderSettings extends ParentActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getString(R.string.pref_cat_reminders));
		// This runs only on a first creation. After a configuration change the fragment manager
		// restores the fragment itself, and replacing it again would rebuild the screen for
		// nothing.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ReminderSettingsFragment())
					.commit();
		}
	}

	public static class ReminderSettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
			root.addPreference(alertPreference("reminder_alert", R.string.pref_reminder_alert_title, "None"));
			root.addPreference(alertPreference("reminder_second_alert", R.string.pref_reminder_second_alert_title, "15 minutes before"));
			setPreferenceScreen(root);
		}

		/**
		 * Entries and entry values come from one array, so the stored string is the shown label.
		 * defaultValue is saved as it is until the user picks an entry, so it must be one of the
		 * array's items for the list to preselect it.
		 */
		private ListPreference alertPreference(String key, int title, String defaultValue) {
			ListPreference pref = new ListPreference(getActivity());
			pref.setKey(key);
			pref.setTitle(title);
			pref.setDialogTitle(title);
			pref.setEntries(R.array.reminder_interval);
			pref.setEntryValues(R.array.reminder_interval);
			pref.setDefaultValue(defaultValue);
			// The chosen entry is shown under the title.
			pref.setSummary("%s");
			return pref;
		}
	}
}
