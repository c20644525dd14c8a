/*
 * Waits until the lead, contact, account and campaign field loads have each reported in, by a
 * loaded or an error broadcast, then downloads the Salesforce settings on a background thread and
 * broadcasts the outcome. The four static flags carry progress across broadcasts and receiver
 * instances. Whichever branch finds the other three flags set clears all four and calls
 * loadSettings, so each complete round starts one settings load. A campaign loading error instead
 * ends the round early: it either reports a settings error or, during auto refresh, starts
 * SalesforceRefreshService again.
 */
package com.fenbetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenbetec.salesforce.SalesForceError;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.tasks.LoadRecordTypes;
import com.fenbetec.util.ApplicationConstants;
import com.fenbetec.util.SBCLog;
import com.sforce.android.soap.partner.Salesforce;

import java.io.IOException;

public class SettingRefreshReciever extends BroadcastReceiver {
	SalesForceManager mgr;
	/**
	 * Static so progress carries across onReceive calls and receiver instances; the flags are
	 * reset together only at the moment a round completes.
	 */
	static boolean leadDone=false,contactDone=false,accountDone=false,campaignDone=false;

	@Override
	public void onReceive(Context context, Intent intent) {
		 // Broadcasts that arrive while this flag is set are dropped, not queued, so they do not
		 // count toward a round.
		 if (ApplicationConstants.isRecieverCalledInSettingsActivity){
			return;
		 }
		 String broadcastActionName = intent.getAction();
		 Log.i("SalesforceRefresh"," SettingsReciever  onReceive == == = =  = = = = = = = =  = =="+broadcastActionName);
		mgr = new SalesForceManager(SharePrefsDataProvider.getInstance());
		 // Success and error both count as done, so one failed field load does not stall the
		 // round. Example: contact, account and campaign are already set and a lead error arrives;
		 // leadDone becomes true, all four flags are cleared, and the settings load starts.
		 if(broadcastActionName.equals(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADED_INTENT) || broadcastActionName.equals(SalesForceManager.SALESFORCE_LEAD_FIELDS_LOADING_ERROR_INTENT)){
			 leadDone=true;
			 if(contactDone && accountDone && campaignDone){
					 	// The flags are cleared before the load starts so that broadcasts from the
					 	// next round begin from zero.
					 	leadDone=false;
					    contactDone=false;
					    accountDone=false;
					    campaignDone=false;
						loadSettings(mgr);
				 }
			 Log.i("SalesforceRefresh"," SettingsReciever  leadDone111==="+leadDone);
		 }else if(broadcastActionName.equals(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADED_INTENT) || broadcastActionName.equals(SalesForceManager.SALESFORCE_CONTACT_FIELDS_LOADING_ERROR_INTENT)){
			 contactDone=true;
			 if(leadDone && accountDone && campaignDone){
			 		leadDone=false;
				    contactDone=false;
				    accountDone=false;
				    campaignDone=false;
					loadSettings(mgr);
			 }
			 Log.i("SalesforceRefresh"," SettingsReciever  contactDon111e==="+contactDone);
		 }else if(broadcastActionName.equals(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADED_INTENT) || broadcastActionName.equals(SalesForceManager.SALESFORCE_ACCOUNT_FIELDS_LOADING_ERROR_INTENT)){
			 accountDone=true;
			 if(leadDone && contactDone && campaignDone){
			 		leadDone=false;
				    contactDone=false;
				    accountDone=false;
				    campaignDone=false;
					loadSettings(mgr);
			 }
			 Log.i("SalesforceRefresh"," SettingsReciever  accountDone111==="+accountDone);
		 }else if(broadcastActionName.equals(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADED_INTENT)){
			 campaignDone=true;
			 if(leadDone && contactDone && accountDone){
			 		leadDone=false;
				    contactDone=false;
				    accountDone=false;
				    campaignDone=false;
					loadSettings(mgr);
			 }
			 Log.i("SalesforceRefresh"," SettingsReciever  campaignDone111==="+campaignDone);
		}else if(broadcastActionName.equals(SalesForceManager.SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT)){
			Log.i("SalesforceRefresh", "In  SettingsReciever  onReceive == == SALESFORCE_CAMPAIGNS_LOADING_ERROR_INTENT == == Error, While loading data from server");
			// Outside auto refresh the failure is broadcast to listeners as a settings loading
			// error; during auto refresh the refresh service is started again instead.
			if(!ApplicationConstants.isAutoRefresh){
				notifyCaller(SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT, "Error, While loading data from server");
			}else{
				context.startService(new Intent(context, SalesforceRefreshService.class));
			}
			return ;
		}else if(broadcastActionName.equals(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT)){
			Log.i("SalesforceRefresh", " SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT ==");
			// Runs when a settings-loaded-from-server broadcast arrives here, such as the one
			// loadSettings sends on success, and goes on to fetch record types.
			LoadRecordTypes lrt=new LoadRecordTypes();
		    lrt.execute();
		}else if(broadcastActionName.equals(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_LOCAL_INTENT)){
		}else if(broadcastActionName.equals(SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT)){	
		}
	}

	/**
	 * Runs the blocking settings download off the receiver's thread and reports success or failure
	 * through notifyCaller; on failure the exception message becomes the error text.
	 */
	private void loadSettings(final SalesForceManager mgr){
		Log.d("", "SalesforceRefreshService loadSettings");
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					mgr.retrieveSalesForceSettings2();
					notifyCaller(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT, null);
				}catch(SalesForceError sfe){
					notifyCaller(SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT, sfe.getMessage());
					SBCLog.e(sfe.getMessage(), sfe);			
					return;
				}catch(IOException e){
					notifyCaller(SalesForceManager.SALESFORCE_SETTINGS_LOADING_ERROR_INTENT, e.getMessage());
					SBCLog.e("Error in downloading sf dashboard settings...", e);
					return;
				}
			}
		}).start();
	}

	/**
	 * Sends an implicit broadcast carrying the action and, when errorDes is non-null, an error_des
	 * extra; when Salesforce.getContext() returns null, nothing is sent.
	 */
	private void notifyCaller(String action, String errorDes){
		Log.d("", "SalesforceRefreshService notifyCaller action="+action);
		Context ctx = null;
		if ((ctx = Salesforce.getContext())!= null){
			Intent notifier = new Intent();

			if(errorDes != null){
				notifier.putExtra("error_des", errorDes);
			}
			notifier.setAction(action);
			ctx.sendBroadcast(notifier);
		}
	}
}
