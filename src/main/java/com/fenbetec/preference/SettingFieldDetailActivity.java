/*
 * Shows one field's detail fragment and, when that fragment asks, the picklist fragment above it
 * on the back stack. Both fragments get the same arguments, copied from this activity's extras by
 * withArguments.
 */
package com.fenbetec.preference;

import android.app.Fragment;
import android.os.Bundle;

import com.fenbetec.ParentActionBarActivity;

/**
 * One Salesforce field's settings ({@link SettingsFieldDetailFragment}, extras label, api_name,
 * export_type, argument); its picklist values open in {@link SettingsConfigurePicklistFragment}.
 */
@SuppressWarnings("deprecation")
public class SettingFieldDetailActivity extends ParentActionBarActivity implements SettingsFieldDetailFragment.Callback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getIntent().getStringExtra("label"));
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, withArguments(new SettingsFieldDetailFragment())).commit();
		}
	}

	@Override
	public void onNestedPreferenceSelected() {
		// Added to the back stack, so Back returns to the detail fragment instead of closing the
		// activity.
		getFragmentManager().beginTransaction().replace(android.R.id.content, withArguments(new SettingsConfigurePicklistFragment()))
				.addToBackStack(null).commit();
	}

	@Override
	public void onBackPressed() {
		// Pops the picklist first; only with an empty back stack does Back finish the activity.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	private Fragment withArguments(Fragment fragment) {
		Bundle args = new Bundle();
		args.putString("api_name", getIntent().getStringExtra("api_name"));
		args.putString("export_type", getIntent().getStringExtra("export_type"));
		// api_name and export_type are copied as given, and are null when absent; a missing
		// argument extra becomes -1.
		args.putInt("argument", getIntent().getIntExtra("argument", -1));
		fragment.setArguments(args);
		return fragment;
	}
}
