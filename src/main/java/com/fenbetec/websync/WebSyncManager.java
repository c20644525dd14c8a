/*
 * Singleton that runs the background web sync loop and reports its state. work() starts one thread
 * that calls workThread over and over. workThread signs in with the credentials saved in shared
 * preferences, retrying every 30 seconds, then loops. Each pass waits while the loop is paused,
 * refreshes the expiry date and runs one WebSyncLogic iteration, then sleeps on a semaphore that
 * syncNow releases to wake it early. pause and unpause close and open the gate and notify status
 * listeners, and getStatus derives a Status from the password, sign-in and pause flags.
 */
package com.fenbetec.websync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elrito.util.CBCryptoUtils;
import com.fenbetec.PartnerUtils;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.VersionUtils;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.ManualResetEvent;
import com.fenbetec.util.SBCLog;
import com.fenbetec.widgets.ServiceFloating;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class WebSyncManager {
	private static WebSyncManager _instance;
	/**
	 * Static, so the choice is shared; the setter stores it ANDed with isWebSyncAvailable.
	 */
	private static boolean webSyncEnabled;
	public WebSyncLogic	webSyncLogic;
	
	/**
	 * Preference key for the last known expiry time in ms since the epoch; the constructor reads
	 * it to seed expired.
	 */
	private static final String WEBSYNC_LAST_EXPIRY_DATE = "websync_last_expiry_date";
	
	public WebSyncRPC.UserData userData;
	
	/**
	 * Upper bound on the wait between passes: 1000*60*5 = 300000 ms, five minutes.
	 */
	public int MAX_WAIT_BETWEEN_SYNCS = 1000 * 60 * 5;
	
	public boolean expired = true;
	
	/**
	 * When set, the next loop pass clears it and signs in again with the saved credentials.
	 */
	public boolean isSyncNowClicked = false;
	
	/**
	 * Open means the loop may run; it starts open, pause closes it and unpause opens it.
	 */
	private ManualResetEvent works = new ManualResetEvent(true);
	/**
	 * Starts with no permits, so tryAcquire in the loop waits its full time unless syncNow
	 * releases one.
	 */
	private Semaphore waitBetweenSyncs = new Semaphore(0);
	private Thread websyncThread;
	
	private boolean incorrectPassword = false;
	private boolean triedToConnectOnce= false;
	/**
	 * Set by the first pass that returns true and never cleared. After that, each wait doubles
	 * from 5000 ms to 10000, 20000 and so on up to 300000 until another true pass resets it;
	 * before that, every wait is the maximum.
	 */
	private boolean fSessionChanges = false;
	
	/**
	 * PAUSED, NOT_ACTIVE and BAD_PASSWORD share the same display string.
	 */
	public enum Status { PAUSED(R.string.paused), NOT_ACTIVE(R.string.paused), BAD_PASSWORD(R.string.paused), ACTIVE(R.string.active), EXPIRED(R.string.expired);
		public final int stringId;
		
		private Status(int resId) {
			stringId = resId;
		}
	}
	
	private WebsyncStatusManager websyncStatus;	
	
	private WebSyncManager() {
		this.websyncStatus = new WebsyncStatusManager();
		
		final SharedPreferences sp = ScanBizCardApplication.getInstance().getSharedPreferences();
		// Defaults to 0, the epoch, when nothing was saved, so a fresh install starts expired.
		final long lastSaved = sp.getLong(WEBSYNC_LAST_EXPIRY_DATE, 0);
		final Date lastSavedDate = new Date(lastSaved);
		final Date now = new Date();
		
		expired = now.after(lastSavedDate);
	}
	
	public static boolean setWebSyncEnabled(boolean webSyncEnabled) {
		// isWebSyncAvailable returns true, so the stored value equals the argument.
		WebSyncManager.webSyncEnabled = isWebSyncAvailable() && webSyncEnabled;
		return WebSyncManager.webSyncEnabled;
	}
	
	public static boolean isWebSyncEnabled() {
		return isWebSyncAvailable() && webSyncEnabled;
	}
	
	public static boolean isWebSyncRegistered() {
		final SharedPreferences sp = ScanBizCardApplication.getInstance().getSharedPreferences();
		String	s = sp.getString("websync_email", "");

		// A missing key gives "", so registered means a non-empty websync_email is saved.
		return s.length() != 0;
	}

	public static WebSyncManager getInstance() {
		if(_instance == null)
			_instance = new WebSyncManager();
		return _instance;
	}
	
	public Status getStatus() {
		// The order sets precedence: a bad password comes first, then no sign-in attempt yet
		// reports PAUSED, then missing logic reports NOT_ACTIVE, and otherwise the gate decides.
		if (incorrectPassword) {
			return Status.BAD_PASSWORD;
		}
		if (!triedToConnectOnce){
			return Status.PAUSED;
		}
		if(webSyncLogic == null)
			return Status.NOT_ACTIVE;
		else
			return isPaused()?Status.PAUSED:Status.ACTIVE;
	}
	
	public boolean isPaused() {
		return !works.isSet();
	}
	
	public void work() {
		if (websyncThread == null){
			// Created once; the runnable calls workThread forever, so a return from workThread
			// starts it again, as happens after loggedOut clears the logic.
			websyncThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					while(true) {
						workThread();
					}
				}
			}, "WebSync work thread");
			websyncThread.start();
		}
	}
	
	private void workThread() {
		// wait for logic object.
		while(webSyncLogic == null) {
			// A missing email returns at once, so the thread keeps polling every 30000 ms until
			// credentials are saved and sign-in succeeds.
			initWebSyncLogicWithSavedCredentials();
			// Set after the first attempt, so getStatus stops reporting the not-yet-tried PAUSED
			// case.
			triedToConnectOnce = true;
			if(webSyncLogic == null) {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					SBCLog.e("Error sleeping!?", e);
					e.printStackTrace();
				}
			}
		}
		triedToConnectOnce = true;
		// Starting wait; it is used only once a pass has reported changes (see fSessionChanges).
		int waitTime =5000;
		while(true) {
			try {
				// check to see if this sync component is active
				works.waitOne();
				
				// Runs after the gate opens, so a paused loop blocks before any server call; the
				// boolean result is not used, and the iteration runs either way.
				checkExpiry();

				if (isSyncNowClicked) {
					isSyncNowClicked = false;
					initWebSyncLogicWithSavedCredentials();
				}
				// Skipped while the static iteratorInProcess flag is set; a true result restarts
				// the wait at 2500*2 = 5000 ms.
				if (!WebSyncLogic.iteratorInProcess && webSyncLogic.iterateOnce()){
					waitTime = 2500;
					fSessionChanges = true;
				}
			} catch(Exception e) {
				SBCLog.e("Websync error in check expiry!", e);
				// After loggedOut the logic is null, so this return sends the thread back through
				// the sign-in wait.
				if(webSyncLogic == null) {
					return;
				}
			} 
			try {
				// figure out delay times between syncs.
				if (!fSessionChanges){
					waitTime = MAX_WAIT_BETWEEN_SYNCS;
				} else {
					waitTime = Math.min(waitTime*2, MAX_WAIT_BETWEEN_SYNCS);
				}
				// Returns early when syncNow releases a permit, otherwise after waitTime; an
				// interrupt is logged and the loop carries on.
				waitBetweenSyncs.tryAcquire(waitTime, TimeUnit.MILLISECONDS);
			} catch(InterruptedException e) {
				SBCLog.e("Intrruption in waitbetween syncs", e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Refreshes the expiry date from the server, then, while expired, saves it and decides whether
	 * the account is still expired. A date ahead of now clears expired; a past date keeps it set
	 * unless hasCredit succeeds and userData's date is then ahead. Returns true when not expired.
	 */
	private boolean checkExpiry() {
		final SharedPreferences sp = ScanBizCardApplication.getInstance().getSharedPreferences();
		String email = sp.getString("websync_email", null);
		String password = CBCryptoUtils.decrypt(sp.getString("websync_password", null));
		
		// Publishes the wrapper's user data; pause and unpause act only once this is non-null,
		// that is after the first loop pass.
		userData = webSyncLogic.webSyncRpcWrap.userData;
		
		try {
			// A null date or a failed call keeps the current expiry date.
			Date expiry = webSyncLogic.webSyncRpcWrap.webSync.getUserId(email, password).expiryDate;
			if(expiry != null)
				userData.expiryDate = expiry;
		} catch (Exception e) {
			SBCLog.e("Error while checking for new expiry date!", e);
		}

		// Once not expired, later calls stop here and no longer save the date.
		if(!expired) {
			return true;
		}

		Date expiry = webSyncLogic.webSyncRpcWrap.userData.expiryDate;

		SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
		// Saved so the constructor can seed expired on the next start.
		editor.putLong(WEBSYNC_LAST_EXPIRY_DATE, expiry.getTime());
		editor.commit();
		
		Date now = new Date();

		if(now.after(expiry)) {
			try {
				// Expiry date has come. should work if we have credit.
				if(!webSyncLogic.webSyncRpcWrap.hasCredit(email)) {
					expired = true;
					return false;
				} else {
					// Assigns and returns in one step: expired becomes now.after of userData's
					// current date, and the negation is returned.
					return !(expired = now.after(userData.expiryDate));
				}
			} catch (Exception e) {
				SBCLog.e("Error trying to check expiry!", e);
				// Expired is true at this point, so a failed credit check returns false and leaves
				// it unchanged.
				return !expired;
			}
		} else {
			expired = false;
			return true;
		}
	}
	
	/**
	 * If the WebSyncLogic constructor throws, for example IncorrectPasswordException, the field
	 * keeps its old value.
	 */
	public void initWebSyncLogic(String email,String password) throws Exception {
		webSyncLogic = new WebSyncLogic(email, password);
		checkForPremium();
	}

	private void checkForPremium() {
		// See if we have any websyncLogic object
		if(webSyncLogic != null) {
			final WebSyncRPC.UserData userData = webSyncLogic.webSyncRpcWrap.userData;
			// Did we have any userData?
			if(userData != null) {
				// Are we premium for life?
				if(userData.isPremium) {
					// Lets make the app real Premium!
					VersionUtils.setUpgradeForever();
				}
			}
		}
	}

	private void initWebSyncLogicWithSavedCredentials() {
		final SharedPreferences sp = ScanBizCardApplication.getInstance().getSharedPreferences();
		// The password is stored encrypted and decrypted here; a missing email ends the attempt
		// without changing incorrectPassword.
		String	email = sp.getString("websync_email", null);
		String	password = CBCryptoUtils.decrypt(sp.getString("websync_password", null));
		if(email == null) return;
		try {
			initWebSyncLogic(email, password);
			incorrectPassword = false;
		} catch(IncorrectPasswordException e) {
			SBCLog.e("Error - wrong password", e);
			incorrectPassword = true;
			// After a wrong password, the floating service starts only when app_open is true.
			if(ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("app_open",false)) {
				Context mcontext = ScanBizCardApplication.getInstance().getApplicationContext();
				mcontext.startService(new Intent(mcontext, ServiceFloating.class));
			}

		} catch(Exception e) {
			SBCLog.e("Error initialzing websync logic", e);
			// Other failures clear the bad-password flag, so the status does not stay on
			// BAD_PASSWORD.
			incorrectPassword = false;
		}
	}
	
	public void initWebSyncLogicNewUser(String email,String password) throws Exception {
		WebSyncLogic tempSyncLogic = new WebSyncLogic();
		// Trial length: 365 days when the partner tablet check or the managed package license
		// holds, otherwise 31; the same value is passed for both createUser day arguments.
		int days = PartnerUtils.isSonyTablet()?365:31;
		if (SharePrefsDataProvider.getInstance().getManagedPackageLicense()){
			days = 365;
		}
		tempSyncLogic.webSyncRpcWrap.createUser(email, password, days, days);
		// Assigned only after createUser succeeds, so a failure keeps the previous logic.
		webSyncLogic = tempSyncLogic;
	}
	
	public void pause() {
		// userData is set by the first checkExpiry in the loop; until then pause and unpause do
		// nothing.
		if(userData != null) {
			// Closing the gate stops the loop at its next waitOne; a pass already running
			// completes.
			works.reset();
			webSyncLogic.pause();
			websyncStatus.fireWebSyncStatusChanged();
		}
	}

	public void unpause() {
		if(userData != null) {
			works.set();
			webSyncLogic.resume();
			websyncStatus.fireWebSyncStatusChanged();
		}
	}
	
	public void syncNow() {
		// Drain and then release leaves exactly one permit, so repeated calls wake the loop once
		// instead of piling up permits.
		waitBetweenSyncs.drainPermits();
		waitBetweenSyncs.release();
	}
	
	public WebsyncStatusManager getStatusMgr() {
		return websyncStatus;
	}

	public void loggedOut() {
		// With the logic null, the interrupted loop hits an exception or the null check and
		// returns from workThread into the sign-in wait.
		webSyncLogic = null;
		// The thread is kept: it signs in again with the saved credentials, and work() must not
		// start a second one.
		websyncThread.interrupt();
	}
	
	public static boolean isWebSyncAvailable() {
		return true;
	}
	
}
