/*
 * Static helpers that send page views and events to the application's analytics tracker, with
 * whitespace stripped from every name and label. Errors inside the tracker calls are logged or
 * dropped instead of being thrown. The nested database helper opens the tracker's file directly by
 * path, so openDataBase must run before deleteEvents.
 */
package com.fenbetec;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenbetec.util.SBCLog;

import java.util.Date;

public class AnalyticsUtils {

    /**
     * Send a Google Analytics pageview.
     */
	public static void trackPageView(final String name) {
        // Whitespace is removed and a slash is prepended, so "Scan Card" is sent as "/ScanCard".
        // Any exception, including one from a null name, is logged instead of thrown.
        try {
            ScanBizCardApplication.getInstance().getTracker()
                    .trackPageView("/" + name.replaceAll("\\s", ""));
        } catch (Exception e) {
            SBCLog.e("GAnalytics.trackPageView", e);
        }
	}
	
	public static void trackActivityView(Activity activity) {
	    trackPageView(activity.getClass().getSimpleName());
	}

	public static void trackEvent(String category, String action, String label, int value) {
	    try {
	        ScanBizCardApplication.getInstance().getTracker()
	                .trackEvent(category.replaceAll("\\s", ""), action.replaceAll("\\s", ""),
	                label.replaceAll("\\s", ""), value);
        } catch (Exception e) {
            SBCLog.e("GAnalytics.trackEvent", e);
        }
	}

	public static void trackUpgradeClicked(String source) {
	    // The value is whole minutes since install: 150000 ms elapsed gives 150000 / 60000 = 2. A
	    // missing install date sends 0.
	    int minutes = 0;
	    final Date installDate = ScanBizCardApplication.getInstance().getInstallDate();
	    if (installDate != null) {
	        final long millis = new Date().getTime() - installDate.getTime();
	        minutes = (int) (millis / (1000 * 60));
	    }
	    trackEvent("Purchases", "UpgradeClicked", source, minutes);
	}
	
	public static void reportProblem(boolean autoReport) {
	    trackEvent("Scanning", "ReportProblem", autoReport ? "true" : "false", 0);
	}
	
	public static void reportException(Thread thread, Throwable ex) {
	    // Anything thrown here is dropped, so reporting cannot raise a second error.
	    try {
	        trackEvent("General", "UncaughtException", ex.getClass().getName(), 0);
	    } catch (Throwable t) {}
	}
	
	/**
	 * Built once when the class loads, so the application instance must already exist by then.
	 */
	private static final String DB_PATH = "/data/data/" + ScanBizCardApplication.getInstance().getPackageName() + "/databases/";
    private static final String DB_NAME = "google_analytics";
    
    public static class AnalyticsDb extends SQLiteOpenHelper {    
        private SQLiteDatabase mDb;
        
        public AnalyticsDb(Context context) {
            // Version 1 with empty onCreate and onUpgrade: the helper never creates or migrates
            // tables and depends on the existing file.
            super(context, DB_NAME, null, 1);
        }   
        
        public void openDataBase() throws SQLException {
            String myPath = DB_PATH + DB_NAME + ".db";
            mDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        
        @Override
        public synchronized void close() {
            if (mDb != null) {
                mDb.close();
            }
            super.close();
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {}
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        
        public int deleteEvents() {
            // Removes rows whose label contains a space or is empty and returns the count. mDb is
            // null until openDataBase runs.
            return mDb.delete("events", "label LIKE '% %' OR label=\"\"", null);
        }
    }
}
