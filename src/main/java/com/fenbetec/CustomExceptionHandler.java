package com.fenbetec;

import com.fenbetec.util.SBCLog;

/**
 * Writes an uncaught exception to the app's log before the thread's previous handler deals with it.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	private CustomExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	/** Installs the handler on the calling thread once. */
	public static void setUpForThisThread() {
		Thread thread = Thread.currentThread();
		Thread.UncaughtExceptionHandler current = thread.getUncaughtExceptionHandler();
		if (!(current instanceof CustomExceptionHandler)) {
			thread.setUncaughtExceptionHandler(new CustomExceptionHandler(current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		SBCLog.e("Uncaught exception in thread " + thread.getName(), e);
		if (previous != null) previous.uncaughtException(thread, e);
	}
}
