package com.fenbetec;

import android.content.SharedPreferences;

/**
 * The state of the prompts asking the user to rate the app (Home's rate dialog, Salesforce's
 * AppExchange rating) and of the backup reminder, kept in the shared preferences.
 * Status: 0 never answered; 1/2 liked or not; 3 rated, 4 later, 5 never (Home's dialogs).
 * The status count is the visits counted towards the next prompt (NextStepActivity.initiateRate).
 */
public class RateManager {
	private static final String STATUS = "rate_status";
	private static final String STATUS_COUNT = "rate_status_count";
	private static final String SHOW = "rate_show";
	/** Why an immediate prompt was asked for ("ADDNAB", "EXPORTTRUE"); absent when none is. */
	private static final String IMMEDIATE_RATE = "rate_immediate";
	private static final String BACKUP = "rate_backup";
	private static final String SF_STATUS = "rate_sf_status";
	private static final String CARDS = "rate_cards";
	private static final String HIDE_UPCELL_CB = "rate_hide_upcell_cb";

	private static RateManager instance;

	public static synchronized RateManager getInstance() {
		if (instance == null) instance = new RateManager();
		return instance;
	}

	private SharedPreferences prefs() {
		return ScanBizCardApplication.getInstance().getSharedPreferences();
	}

	public int getStatus() { return prefs().getInt(STATUS, 0); }
	public void setStatus(int status) { prefs().edit().putInt(STATUS, status).apply(); }

	public int getStatusCount() { return prefs().getInt(STATUS_COUNT, 0); }
	public void setStatusCount(int count) { prefs().edit().putInt(STATUS_COUNT, count).apply(); }

	public boolean isShow() { return prefs().getBoolean(SHOW, false); }
	public void setShow(boolean show) { prefs().edit().putBoolean(SHOW, show).apply(); }

	/** Asks for the rate prompt at Home's next visit; reason tells what the user just did. */
	public void setImmidiateRate(String reason) { prefs().edit().putString(IMMEDIATE_RATE, reason).apply(); }

	/** false withdraws the request for an immediate prompt. */
	public void setImmidiateRate(boolean immediate) {
		if (!immediate) prefs().edit().remove(IMMEDIATE_RATE).apply();
	}

	public boolean isImmediateRate() { return prefs().getString(IMMEDIATE_RATE, null) != null; }

	public boolean isBackup() { return prefs().getBoolean(BACKUP, false); }
	public void setBackup(boolean backup) { prefs().edit().putBoolean(BACKUP, backup).apply(); }

	public int getSFStatus() { return prefs().getInt(SF_STATUS, 0); }
	public void setSFStatus(int status) { prefs().edit().putInt(SF_STATUS, status).apply(); }

	/** Counts one more new card scanned. */
	public void increaseCard() { prefs().edit().putInt(CARDS, prefs().getInt(CARDS, 0) + 1).apply(); }

	/** The CircleBack offer after an export is not to be shown again. */
	public void hideUpcellCB() { prefs().edit().putBoolean(HIDE_UPCELL_CB, true).apply(); }
}
