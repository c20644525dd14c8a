/*
 * Shows the Salesforce settings fragment, and first opens the login screen when no login is known.
 * A receiver listens for the manager's settings-loaded and loading-error broadcasts. Either one
 * closes the progress dialog that showDialog(true) opened and rebuilds the fragment. The receiver
 * is registered in onCreate and unregistered in onDestroy, which also drops any open dialog.
 */
package com.fenbetec.preference;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.SalesforceLoginActivity;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.sforce.android.soap.partner.Salesforce;

/**
 * The Salesforce settings: hosts {@link SettingsSalesforceDetailFragment}, after a sign-in when the
 * user is not signed in ("isLogin" false). While the fragment's refresh runs it shows a progress
 * dialog, until the settings have loaded or failed to.
 */
@SuppressWarnings("deprecation")
public class SettingsSalesforceActivity extends ParentActionBarActivity {

	private static final int REQUEST_LOGIN = 1;
	private ProgressDialog progressDialog;

	/**
	 * Both broadcasts are handled alike: the settings are rebuilt from what is stored whether the
	 * load worked or not.
	 */
	private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showDialog(false);
			loadFragment();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getString(R.string.pref_salesforce_title));
		Salesforce.init(getApplicationContext());
		IntentFilter filter = new IntentFilter(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT);
		filter.addAction(SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT);
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
		registerReceiver(settingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		if (savedInstanceState == null) {
			// The extra, when present, overrides the stored login state; without it the stored
			// state decides, so a signed-in user goes straight to the fragment.
			if (getIntent().getBooleanExtra("isLogin", SharePrefsDataProvider.getInstance().isSalesforceLoggedIn())) {
				loadFragment();
			} else {
				startActivityForResult(new Intent(this, SalesforceLoginActivity.class), REQUEST_LOGIN);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK) {
				loadFragment();
			} else {
				// Leaving the login screen without success closes the settings too, as there is
				// nothing to show without a login.
				finish();
			}
		}
	}

	/** Shows the settings anew, so they reflect the stored values. */
	public void loadFragment() {
		// A broadcast or login result can arrive while the activity is closing;
		// commitAllowingStateLoss also lets the swap run after the state was saved.
		if (isFinishing()) return;
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsSalesforceDetailFragment())
				.commitAllowingStateLoss();
	}

	public void showDialog(boolean show) {
		if (show) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
		} else if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/** After the credentials were cleared: the settings screen closes. */
	public void refreshSettings() {
		if (SharePrefsDataProvider.getInstance().isSalesforceLoggedIn()) {
			loadFragment();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(settingsReceiver);
		showDialog(false);
		super.onDestroy();
	}
}
