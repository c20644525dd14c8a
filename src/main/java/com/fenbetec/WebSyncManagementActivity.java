/*
 * Shows the WebSync settings screen: the stored account email, a toggle that pauses or resumes the
 * shared WebSyncManager, a live status line, and buttons to sync at once or change the password.
 * The toggle's starting state combines the user's saved choice with whether the manager is paused.
 * Each toggle change is written to shared preferences before the manager is paused or unpaused. A
 * status listener is added in onResume and removed in onPause, keyed by this activity, so status
 * text changes only while the screen is in the foreground.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenbetec.util.SBCLog;
import com.fenbetec.websync.WebSyncManager;
import com.fenbetec.websync.WebsyncStatusManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebSyncManagementActivity extends ParentActionBarActivity implements View.OnClickListener {

    /**
     * Shared-preference keys; the registration screen writes these same entries and this screen
     * reads them.
     */
    public static final String WEBSYNC_EMAIL = "websync_email";
    public static final String WEBSYNC_PASSWORD = "websync_password";
    public static final String WEBSYNC_USER_ID = "websync_user_id";
	/**
	 * Key for the user's own on/off choice. When it is missing it reads as true, so sync counts as
	 * wanted until the toggle is turned off.
	 */
	private static final String WEBSYNC_USER_PREF = "WEBSYNC_USER_PREF";
	private static final int DIALOG_EXTEND = 0;
	/** Page opened in a browser to extend the subscription. */
	protected static final String PAYMENT_URL= "https://www.vendor.example/my2/paypal/extend.php?email=";
	
	private String email;

	public static void doExtendSubscription (Activity activity, String emailAddr, boolean forceOneYear) {
		try {
			emailAddr = URLEncoder.encode(emailAddr, "utf8");
		}
		catch (UnsupportedEncodingException e) {
			SBCLog.wtf("error encoding email", e);
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse(PAYMENT_URL + emailAddr + (forceOneYear ? "&forceYear=1" : ""))));

	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.websync_details);
		initializeActionBar(true);
		setActionTitle("WebSync Settings");
		setIcon();
		
		SharedPreferences pref = ScanBizCardApplication.getInstance().getSharedPreferences();
		email = pref.getString(WEBSYNC_EMAIL, "");
		
		TextView view = (TextView) this.findViewById(R.id.emailTxt);
		view.setText(email);
		WebSyncManager websyncManager = WebSyncManager.getInstance();
		
		final ToggleButton WEBSYNCtb = (ToggleButton) findViewById(R.id.websyncToggleWork);
		
		boolean userWantsWebSync = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean(WEBSYNC_USER_PREF, true);
		
		// The toggle shows on only when the manager is not paused and the user has not switched
		// sync off; a paused manager with the preference still true shows off.
		boolean webSyncToggled = (!websyncManager.isPaused() && userWantsWebSync);
		
		WEBSYNCtb.setChecked(webSyncToggled);
		
		// Applies the state at once, so the manager is paused or unpaused and the hint is set even
		// before the user touches the toggle.
		onWebsyncStatusChanged(webSyncToggled);
		
		// The listener is attached after setChecked, so the initial setChecked call does not fire
		// it or rewrite the preference.
		WEBSYNCtb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes synchronously, so the choice is saved before the manager's state
				// changes.
				ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean(WEBSYNC_USER_PREF, isChecked).commit();
				
				onWebsyncStatusChanged(isChecked);
			}
		});
		
        findViewById(R.id.syncNow).setOnClickListener(this);
        findViewById(R.id.change_passwd).setOnClickListener(this);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
				default:
					return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Read again on every resume, so an email saved while this screen was in the background is
		// shown.
		SharedPreferences pref = ScanBizCardApplication.getInstance().getSharedPreferences();
		email = pref.getString(WEBSYNC_EMAIL, "");
		
		TextView view = (TextView) findViewById(R.id.emailTxt);
		view.setText(email);
		
		final TextView statusText = (TextView) this.findViewById(R.id.statusTxt);

		WebsyncStatusManager statusMgr = WebSyncManager.getInstance().getStatusMgr();
		// The listener is keyed by this activity so onPause can remove it. Updates are shown only
		// while the toggle is on; when sync is off, the last status text stays.
		statusMgr.addListener(this, new WebsyncStatusManager.StatusListener() 
		{
			@Override
			public void update(String newStatus) {
				final ToggleButton toggle = (ToggleButton) findViewById(R.id.websyncToggleWork);
				if (toggle.isChecked()) {
					statusText.setText(newStatus);
				}
			}
		});
		
		// Shows the current status right away instead of waiting for the next update.
		statusText.setText(statusMgr.getStatus());
		
		if (WebSyncManager.getInstance().userData == null) {
			
			// not logged in: the toggle can't be changed
			findViewById(R.id.websyncToggleWork).setEnabled(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		WebSyncManager.getInstance().getStatusMgr().removeListener(this);
	}
	
	private void changePasswd() {
		startActivity(new Intent(this, WebSyncChangePasswordActivity.class));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_EXTEND:

			return CommonUtils.createOkCancelDialog(this, R.string.websync_extends_body, R.string.websync_extends_heading, new Runnable() {

				@Override
				public void run() 
				{
					doExtendSubscription(WebSyncManagementActivity.this, email, false);
					
					// Set after the browser is launched, so it takes effect whether or not the
					// user completes payment.
					WebSyncManager.getInstance().MAX_WAIT_BETWEEN_SYNCS = 120000; // wait 2 min
				}
			});
			
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Applies a toggle state without saving it (callers handle the preference): on unpauses the
	 * manager, shows "Active" as the hint and stores app_open as true; off shows "Pause" and
	 * pauses.
	 */
	private void onWebsyncStatusChanged(boolean isChecked) {
		
		TextView view = (TextView) findViewById(R.id.statusView);  
		WebSyncManager mgr = WebSyncManager.getInstance();
		if (isChecked) {
			mgr.unpause();
			view.setHint("Active");
			ScanBizCardApplication app = ScanBizCardApplication.getInstance();
			app.getSharedPreferences().edit().putBoolean("app_open", true).commit();
		}
		else {
			view.setHint("Pause");
			mgr.pause();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.syncNow) {
			// The flag is set before syncNow is called, so it is already true when that sync
			// starts.
			WebSyncManager.getInstance().isSyncNowClicked=true;
			WebSyncManager.getInstance().syncNow();
		} else if (id == R.id.change_passwd) {
			changePasswd();
		}
	}
}
