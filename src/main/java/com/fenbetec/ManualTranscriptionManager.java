package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

/**
 * Manual transcription on this device: the credit balance (the server's count less the cards
 * queued here and not sent yet), the switch that shows or hides the feature, the one-time intro
 * and the alert that new transcriptions have arrived.
 */
public class ManualTranscriptionManager {
	private static final String PREF_CREDITS = "manual_transcription_credits";
	private static final String PREF_ENABLED = "manual_transcription_enabled";
	private static final String PREF_INTRO_SHOWN = "manual_transcription_intro_shown";
	private static final String PREF_NEW_TRANSCRIPTIONS = "manual_transcription_new";

	private static ManualTranscriptionManager _instance;

	public static synchronized ManualTranscriptionManager getInstance() {
		if (_instance == null)
			_instance = new ManualTranscriptionManager();
		return _instance;
	}

	private SharedPreferences prefs() {
		return ScanBizCardApplication.getInstance().getSharedPreferences();
	}

	public int getCredits() {
		return prefs().getInt(PREF_CREDITS, 0);
	}

	public synchronized void setCredits(int credits) {
		prefs().edit().putInt(PREF_CREDITS, credits).commit();
	}

	/** One credit spent on a card queued here; the server's count follows when the card is sent. */
	public synchronized void useCreditLocally() {
		setCredits(getCredits() - 1);
	}

	public boolean isEnabled() {
		return prefs().getBoolean(PREF_ENABLED, true);
	}

	public void setEnabled(boolean enabled) {
		prefs().edit().putBoolean(PREF_ENABLED, enabled).commit();
	}

	public void setNewTranscriptions(boolean newTranscriptions) {
		prefs().edit().putBoolean(PREF_NEW_TRANSCRIPTIONS, newTranscriptions).commit();
	}

	/** Tells the user once that transcribed cards have arrived; true when it did. */
	public boolean checkAndShowNewTranscriptionsAlert(Activity activity) {
		synchronized (this) {
			if (!prefs().getBoolean(PREF_NEW_TRANSCRIPTIONS, false))
				return false;
			setNewTranscriptions(false);
		}
		if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity).setTitle(R.string.transcriptions).setMessage(R.string.transcribe_push)
					.setPositiveButton(R.string.ok, null).show();
		}
		return true;
	}

	/** Explains manual transcription the first time the user asks for it. */
	public void checkAndShowIntro(Activity activity) {
		if (prefs().getBoolean(PREF_INTRO_SHOWN, false))
			return;
		prefs().edit().putBoolean(PREF_INTRO_SHOWN, true).commit();
		showIntro(activity);
	}

	public void showIntro(Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.home_mt_title).setMessage(R.string.mt_intro_message)
				.setPositiveButton(R.string.ok, null).show();
	}
}
