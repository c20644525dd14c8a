/*
 * Shows the Sugar settings screen only while login details are saved. Otherwise it sends the user
 * to SugarLoginActivity and closes if that login does not succeed. Once logged in, render shows
 * the user name, lets the user pick the export type stored under sugarExportType, and offers
 * logout.
 */
package com.fenbetec.sugar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.SugarLoginActivity;

public class SugarSettings extends ParentActionBarActivity
{     
	private static final int SUGAR_LOGIN = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initializeActionBar(false);
		setActionTitle(getString(R.string.prefs_sugar_title));
		setContentView(R.layout.layout_sugar_settings);
		
		if(!SugarCore.isLoginInfoSaved())
			redirectToLogin();
		else
			render();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the login request is handled. render runs only when login returns RESULT_OK with a
		// sessionId extra; any other outcome closes this screen.
		if(requestCode == SUGAR_LOGIN)
		{
			if(resultCode == Activity.RESULT_OK && null != data && data.hasExtra("sessionId"))
				render();
			else 
				finish();
		}
	}
	
	private void render()
	{
		((TextView) findViewById(R.id.user)).setText(SugarCore.getInstance().getUserName());
		
		ListView typeList = (ListView)findViewById(R.id.typeList);
		typeList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.sugarExportTypeValues)));
		// Maps the stored type to a row. "Leads", which is also the default when nothing is
		// stored, checks row 0, and any other value checks row 1, so this relies on Leads being
		// the array's first entry.
		typeList.setItemChecked(ScanBizCardApplication.getInstance().getSharedPreferences().getString("sugarExportType", "Leads").equals("Leads")? 0:1, true);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				String typeVal = (String) parent.getItemAtPosition(position);
				ScanBizCardApplication.getInstance().getSharedPreferences().edit().putString("sugarExportType", typeVal).commit();
			}
		});
		
		// Each render switches on both the accounts and the campaigns flags.
		SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
		editor.putBoolean("sugarAccounts", true);
		editor.putBoolean("sugarCampaigns", true);
		editor.commit();
		
		findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v)
			{
				SugarCore.clearLoginInfo();
				redirectToLogin();
				// Closing the settings screen leaves the login screen in front.
				finish();
			}
	    });
	}
	
	private void redirectToLogin()
	{
	    Intent intent = new Intent(this, SugarLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    startActivityForResult(intent, SUGAR_LOGIN);
	}
	
}
