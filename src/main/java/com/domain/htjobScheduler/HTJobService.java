package com.domain.htjobScheduler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.utility.Utility;

/**
 * Started by the repeating alarm Utility.scheduleJob sets while cards wait for transcription: runs
 * the transcription fetch, then stops.
 */
public class HTJobService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utility.INSTANCE.fetchCards();
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
