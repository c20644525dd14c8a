package com.fenbetec;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.ApplicationConstants;
import com.sforce.android.soap.partner.Salesforce;

/**
 * The background refresh of the Salesforce data: it reloads the Lead, Contact and Account fields
 * and the campaigns; their broadcasts then make SettingRefreshReciever download the settings.
 */
public class SalesforceRefreshService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharePrefsDataProvider dataProvider = SharePrefsDataProvider.getInstance();
		if (dataProvider.isSalesforceLoggedIn()) {
			ApplicationConstants.isAutoRefresh = true;
			Salesforce.init(getApplicationContext());
			SalesForceManager manager = new SalesForceManager(dataProvider);
			manager.resetFields(SalesForceManager.ExportType.LEAD);
			manager.resetFields(SalesForceManager.ExportType.CONTACT);
			manager.resetSfFieldsForAccounts();
			manager.resetCampaigns();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
