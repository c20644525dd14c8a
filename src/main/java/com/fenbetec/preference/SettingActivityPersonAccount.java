package com.fenbetec.preference;

import android.app.Fragment;

import com.fenbetec.R;

/**
 * The person account fields, in the same two tabs, each a {@link FragmentPersonAccount}.
 */
@SuppressWarnings("deprecation")
public class SettingActivityPersonAccount extends SettingActivityBusinessAccount {

	@Override
	String title() {
		return getString(R.string.personAccFields);
	}

	@Override
	Fragment fragment(int section) {
		return FragmentPersonAccount.newInstance(section);
	}
}
