package com.fenbetec.websync;

import android.os.Handler;
import android.os.Looper;

import com.fenbetec.ScanBizCardApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The WebSync status line: the sync thread reports what it is doing, screens listen (one
 * listener per owner) and are told on the main thread. An empty status stands for the manager's
 * own state (active, paused, ...).
 */
public class WebsyncStatusManager {

	public interface StatusListener {
		void update(String newStatus);
	}

	private final Map<Object, StatusListener> listeners = new LinkedHashMap<Object, StatusListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile String status = "";

	public synchronized void addListener(Object owner, StatusListener listener) {
		listeners.put(owner, listener);
	}

	public synchronized void removeListener(Object owner) {
		listeners.remove(owner);
	}

	public String getStatus() {
		String current = status;
		if (current == null || current.length() == 0) {
			return ScanBizCardApplication.getInstance().getString(WebSyncManager.getInstance().getStatus().stringId);
		}
		return current;
	}

	public void fireStatusUpdate(String newStatus) {
		status = newStatus;
		fireStatusUpdate();
	}

	/** Tells the listeners the current status again. */
	public void fireStatusUpdate() {
		final List<StatusListener> targets;
		synchronized (this) {
			targets = new ArrayList<StatusListener>(listeners.values());
		}
		final String text = getStatus();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusListener l : targets) {
					l.update(text);
				}
			}
		});
	}

	/** The sync was paused or resumed. */
	public void fireWebSyncStatusChanged() {
		fireStatusUpdate("");
	}
}
