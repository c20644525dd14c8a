/*
 * Logging facade that writes each message to logcat under one tag and to a java.util.logging
 * Logger backed by rotating files in the app's persistent SD directory. The static block sets up
 * the file handler; if that fails, only a logcat error is written. e and wtf map to severe, w to
 * warning, and i, v and d to info. getLogFiles lists the files, and p is a debug-only logcat echo
 * that returns its input.
 */
package com.fenbetec.util;

import android.util.Log;

import com.fenbetec.D;
import com.fenbetec.ScanBizCardApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class SBCLog {
	private static final String TAG = "fenbetec";

	private static Logger logger;
	private static File logDir;

	static {
		try {
			// Logger named after this class's package.
			logger = Logger.getLogger(SBCLog.class.getPackage().getName());
			logDir = ScanBizCardApplication.getPersistentSDFilesDirectory();

			String logPattern = logDir.getAbsolutePath();
			// %u is a unique number that avoids clashes and %g is the rotation generation, so with
			// 3 files the names run from fenbetec.0.0.log to fenbetec.0.2.log.
			logPattern += File.separatorChar + "fenbetec.%u.%g.log";
			FileHandler handler = new FileHandler(logPattern, 1024 * 1024 /* max 1 MiB per file */,
					3 /* max 3 files */, true /* append */);
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
			// throwing() records are logged at FINER, so this level lets them reach the handler;
			// at INFO they would be dropped.
			logger.setLevel(Level.FINER);
		} catch (Exception e) {
			Log.e(TAG, "Failed to initialize logger!");
		}
	}

	public static File[] getLogFiles() {
		// Matches every .log file in the folder; the .lck lock files that FileHandler creates are
		// left out.
		return logDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".log");
			}
		});
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);

		logger.severe(msg);
		// Logs the throwable at FINER with placeholder class and method names.
		logger.throwing("?", "??", tr);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);

		logger.severe(msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);

		logger.info(msg);
	}

	public static void wtf(String msg, Throwable tr) {
		Log.wtf(TAG, msg, tr);

		logger.severe(msg);
		logger.throwing("??", "???", tr);
	}

	public static void wtf(String msg) {
		Log.wtf(TAG, msg);

		logger.severe(msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);

		logger.info(msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);

		logger.info(msg);
	}

	public static void w(String msg, Throwable tr) {
		Log.w(TAG, msg, tr);

		logger.warning(msg);
		logger.throwing("??", "???", tr);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);

		logger.warning(msg);
	}

	/**
	 * Logs the message to logcat only if D.y() is true, and always returns it.
	 */
	public static String p(String msg) {
		if(D.y()) {
			Log.d("sbcdebug", msg);
		}
		return msg;
	}

}
