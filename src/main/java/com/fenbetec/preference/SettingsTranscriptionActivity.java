/*
 * Fills a settings layout from the manual transcription manager and from the WebSync e-mail in the
 * shared preferences. It then wires the switch, the info button and logout to the manager. Logging
 * out removes the stored WebSync credentials, tells the sync manager, and closes the screen.
 */
package com.fenbetec.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.WebSyncManagementActivity;
import com.fenbetec.databinding.FragmentHumanTranscriptionSettingsBinding;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;

/**
 * Manual transcription settings: the account and its credits, the switch that shows or hides the
 * feature, the intro again (info) and logging out of the account.
 */
public class SettingsTranscriptionActivity extends ParentActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentHumanTranscriptionSettingsBinding binding = FragmentHumanTranscriptionSettingsBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initializeActionBar(true);
		setActionTitle(getString(R.string.home_mt_title));

		final ManualTranscriptionManager manager = ManualTranscriptionManager.getInstance();
		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		binding.title.setText(R.string.home_mt_title);
		binding.em.setText(R.string.email);
		// An empty string shows when no WebSync e-mail is stored.
		binding.email.setText(prefs.getString(WebSyncManagementActivity.WEBSYNC_EMAIL, ""));
		// The credit count goes into the format string as text, e.g. 12 credits are passed as
		// "12".
		binding.credits.setText(String.format(getString(R.string.transcribe_notice_pt2), Integer.toString(manager.getCredits())));
		binding.hint.setText(R.string.mt_enabled_hint);
		binding.toggle.setChecked(manager.isEnabled());
		// The listener is attached after setChecked, so setting the initial state does not call
		// setEnabled.
		binding.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				manager.setEnabled(isChecked);
			}
		});
		binding.info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.showIntro(SettingsTranscriptionActivity.this);
			}
		});
		binding.logOut.setText(R.string.logout_esc);
		binding.logOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logOut();
			}
		});
	}

	private void logOut() {
		// commit writes synchronously, so the credentials are gone before the sync manager is told
		// of the logout.
		ScanBizCardApplication.getInstance().getSharedPreferences().edit()
				.remove(WebSyncManagementActivity.WEBSYNC_EMAIL)
				.remove(WebSyncManagementActivity.WEBSYNC_PASSWORD)
				.remove(WebSyncManagementActivity.WEBSYNC_USER_ID)
				.commit();
		ManualTranscriptionSyncManager.getInstance().loggedOut();
		finish();
	}
}
