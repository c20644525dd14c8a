/*
 * Runs the manual transcription sync on a single background thread. work starts that thread once,
 * and the thread calls workThread forever. Each pass blocks while the sync is paused, runs
 * iterateOnce unless a run is already in progress, and then waits with a doubling backoff. pause
 * and unpause open and close the ManualResetEvent gate, and syncNow ends the current wait early by
 * leaving exactly one permit.
 */
package com.fenbetec.manualtranscription;

import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.ManualResetEvent;
import com.utility.Utility;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ManualTranscriptionSyncManager {
	private static ManualTranscriptionSyncManager _instance;

	private static boolean webSyncEnabled;

	private Thread manualTranscriptionThread;

	private int MAX_WAIT_BETWEEN_SYNCS = 300000;
	private ManualTranscriptionLogic manualTranscriptionLogic;
	private ManualResetEvent works;
	private Semaphore waitBetweenSyncs;

	public ManualTranscriptionSyncManager() {
		manualTranscriptionLogic = new ManualTranscriptionLogic();
		// The gate starts open, so work proceeds until pause is called. The semaphore starts with
		// no permits, so each wait lasts its full time unless syncNow releases one.
		works = new ManualResetEvent(true);
		waitBetweenSyncs = new Semaphore(0);
	}

	public static ManualTranscriptionSyncManager getInstance() {
		if (_instance == null) {
			_instance = new ManualTranscriptionSyncManager();
		}

		return _instance;
	}

	public static boolean setWebSyncEnabled(boolean enabled) {
		// Returns the value actually stored, which is false whenever sync is unavailable, whatever
		// was requested.
		webSyncEnabled = isWebSyncAvailable() && enabled;

		return webSyncEnabled;
	}

	static public boolean isWebSyncAvailable() {
		return true;
	}

	public static boolean isWebSyncEnabled() {
		return isWebSyncAvailable() && webSyncEnabled;
	}

	public static boolean isManualTranscriptionSyncRegistered() {
		String userEmail =
				ScanBizCardApplication.getInstance().getSharedPreferences().getString("websync_email", "");
		return userEmail.length() != 0;
	}

	public void work() {

		if (manualTranscriptionThread == null) {
			manualTranscriptionThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {workThread();}
				}
			}, "Human Transcription work thread");

			manualTranscriptionThread.start();
		}
	}

	// Waits twice as long after each pass until the maximum wait is exceeded; the caller then starts over.
	private void workThread() {
		int waitRatio = 5000;
		while (true) {
			try {
				works.waitOne();

				if (!ManualTranscriptionLogic.iteratorInProcess) {
					manualTranscriptionLogic.iterateOnce();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// tryAcquire returns early once syncNow has released a permit, or otherwise after
				// waitRatio milliseconds. Its boolean result is ignored, so the loop carries on
				// either way.
				waitBetweenSyncs.tryAcquire(waitRatio, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The waits run 5, 10, 20, 40, 80 and 160 seconds. Doubling 160000 gives 320000, which
			// exceeds 300000 and ends the pass, so run() starts over at 5 seconds.
			waitRatio *= 2;
			if (waitRatio > MAX_WAIT_BETWEEN_SYNCS) {break;}
		}
	}

	public boolean isPaused() {
		return !works.isSet();
	}

	public void pause() {
		works.reset();
	}

	public void unpause() {
		works.set();
	}

	public void syncNow() {
		// Draining first leaves at most one permit, so repeated calls wake the thread once instead
		// of making later waits return immediately.
		waitBetweenSyncs.drainPermits();
		waitBetweenSyncs.release();
	}

	public void loggedOut() {
		Utility.INSTANCE.unScheduleJob();
	}

}
