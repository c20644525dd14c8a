package com.fenbetec.preference;

import android.app.Fragment;

import com.fenbetec.ScanBizCardApplication;

/**
 * The fields of the export type (Lead or Contact), in the same two tabs, each a
 * {@link SettingsFieldsFragment}; a field opens {@link SettingFieldDetailActivity}.
 */
@SuppressWarnings("deprecation")
public class SettingFieldsActivity extends SettingActivityBusinessAccount {

	@Override
	String title() {
		return ScanBizCardApplication.getInstance().getSharedPreferences().getString("fenbetec__Export_as__c", "Lead") + " Fields";
	}

	@Override
	Fragment fragment(int section) {
		return new SettingsFieldsFragment().newInstance(section, "Lead");
	}
}
