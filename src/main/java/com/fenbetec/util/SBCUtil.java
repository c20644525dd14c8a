/*
 * Lazily creates one Volley RequestQueue on the application context and hands the same queue to
 * every caller of getRequestQueue.
 */
package com.fenbetec.util;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fenbetec.ScanBizCardApplication;

public class SBCUtil{
	private static RequestQueue mRequestQueue;
	
	public static RequestQueue getRequestQueue(){
		if(mRequestQueue == null){
			resetRequestQueue();
		}
		return mRequestQueue;
	}
	
	
	private static void resetRequestQueue() {
		// The application context keeps the queue from holding on to an activity.
		mRequestQueue = Volley.newRequestQueue(
				ScanBizCardApplication.getInstance().getApplicationContext());
	}
	
}
