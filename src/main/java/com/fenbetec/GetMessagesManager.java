package com.fenbetec;

import com.fenbetec.version.AppStoreVersionTask;

/**
 * Fetches the app info now (its messages are what Home's bell shows), rather than waiting for the
 * next version check.
 */
public class GetMessagesManager {

	public static void forceCall() {
		new AppStoreVersionTask().execute();
	}
}
