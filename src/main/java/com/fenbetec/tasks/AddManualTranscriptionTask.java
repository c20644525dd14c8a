/*
 * Background task that adds the given number of manual transcription credits to the current count
 * and sends the new total through WebSyncRPCWrap.addCredits.
 */
package com.fenbetec.tasks;

import android.os.AsyncTask;

import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.websync.WebSyncRPCWrap;

public class AddManualTranscriptionTask extends AsyncTask<Integer, Void, Void> {

	@Override
	protected Void doInBackground(Integer... params) {
		try{
			WebSyncRPCWrap wswrap = new WebSyncRPCWrap();
			// The sum is sent, not the increment: with 5 credits and params[0] of 10, addCredits
			// receives 15. Any failure is only printed.
			wswrap.addCredits(ManualTranscriptionManager.getInstance().getCredits()+params[0]);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

}
