package com.fenbetec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the Salesforce settings once a day while the user is signed in to Salesforce:
 * an alarm starts SalesforceRefreshService.
 */
public class SalesforceRefreshAlarmManager {

	/** True while the daily refresh is scheduled. */
	public static boolean isAlarmStart = false;

	private static SalesforceRefreshAlarmManager instance;

	public static synchronized SalesforceRefreshAlarmManager getInstance() {
		if (instance == null) instance = new SalesforceRefreshAlarmManager();
		return instance;
	}

	public void start(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, refreshIntent(context));
		isAlarmStart = true;
	}

	public void stop(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(refreshIntent(context));
		isAlarmStart = false;
	}

	private PendingIntent refreshIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, SalesforceRefreshService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
