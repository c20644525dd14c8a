/*
 * Background task that loads record type picklists through SalesForceManager while a
 * shared-preferences flag marks the load as running. onPreExecute sets the flag true on the UI
 * thread before the work starts, and onPostExecute clears it afterwards. If the load throws,
 * doInBackground logs the error and clears the flag from the worker thread.
 */
package com.fenbetec.tasks;

import com.fenbetec.CustomAsyncTask;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCLog;

public class LoadRecordTypes extends CustomAsyncTask<Void, Void, Void> {
	/**
	 * Preference key of the running flag, true from onPreExecute until the task fails or finishes.
	 */
	private static final String TASK_STATUS_RECORD_TYPE = "TASK_STATUS_RECORD_TYPE";
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean(TASK_STATUS_RECORD_TYPE, true).commit();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try{
			new SalesForceManager(SharePrefsDataProvider.getInstance()).loadRecordTypePicklists();
			
		}catch(Exception ex){
			SBCLog.e("Error in downloading sf record types...", ex);
			ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean(TASK_STATUS_RECORD_TYPE, false).commit();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean(TASK_STATUS_RECORD_TYPE, false).commit();
	}

}
