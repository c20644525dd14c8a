/*
 * Hosts a preference fragment that builds a one-switch screen in code. The switch reads and stores
 * its value through SharePrefsDataProvider rather than through the preference framework's own
 * storage.
 */
package com.fenbetec.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.salesforce.SharePrefsDataProvider;

/**
 * Email signature capture settings (offered with the Salesforce enterprise licence): whether
 * saved signatures are exported to Salesforce as they are saved.
 */
@SuppressWarnings("deprecation")
public class SettingsESCActivity extends ParentActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getString(R.string.esc_title));
		// Only on first creation; after recreation the fragment manager restores the fragment
		// itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ESCSettingsFragment())
					.commit();
		}
	}

	public static class ESCSettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
			SwitchPreference autoExport = new SwitchPreference(getActivity());
			// Not persistent, so the preference framework writes nothing of its own; the listener
			// below is what saves the value.
			autoExport.setPersistent(false);
			autoExport.setTitle("Export to Salesforce on save");
			autoExport.setChecked(SharePrefsDataProvider.getInstance().getESCAutoExportSF());
			autoExport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SharePrefsDataProvider.getInstance().setESCAutoExportSF((Boolean) newValue);
					// Returning true accepts the change, so the switch takes the new state.
					return true;
				}
			});
			root.addPreference(autoExport);
			setPreferenceScreen(root);
		}
	}
}
