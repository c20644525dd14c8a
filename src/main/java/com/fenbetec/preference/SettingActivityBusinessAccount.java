/*
 * Builds the two-tab account fields screen. onCreate sets the title from title(), labels the two
 * tabs and makes each tap replace the container's fragment with fragment(section). title and
 * fragment are the hooks that subclasses override to reuse the same tabs for other fields.
 */
package com.fenbetec.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;

/**
 * The business account fields, in two tabs: standard fields (section 0) and custom fields
 * (section 1), each a {@link FragmentBusinessAccount}.
 */
@SuppressWarnings("deprecation")
public class SettingActivityBusinessAccount extends ParentActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(title());
		setContentView(R.layout.layout_account_settings);
		TextView standard = (TextView) findViewById(R.id.txtStandard);
		TextView custom = (TextView) findViewById(R.id.txtCustom);
		standard.setText(R.string.prefs_sf_exclusions_standard);
		custom.setText(R.string.pref_sf_custom);
		standard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSection(0);
			}
		});
		custom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSection(1);
			}
		});
		// Only on first creation. After recreation the fragment manager restores the section last
		// shown, and adding one here would replace it with section 0.
		if (savedInstanceState == null) {
			showSection(0);
		}
	}

	void showSection(int section) {
		getFragmentManager().beginTransaction().replace(R.id.container, fragment(section)).commit();
	}

	String title() {
		return getString(R.string.busiAccFields);
	}

	Fragment fragment(int section) {
		return FragmentBusinessAccount.newInstance(section);
	}
}
