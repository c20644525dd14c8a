/*
 * Prompt asking the user to allow or deny SmartOCR. Allow stores opt-in and, when NAB upload is
 * enabled, starts the CircleBack tasks. Deny and Back both store opt-out. The privacy link records
 * a flag and opens a web page without closing the prompt.
 */
package com.zaldenex.nab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenbetec.R;

import java.util.HashMap;

public class SmartOcrOptinActivity extends Activity implements View.OnClickListener {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_ocr_optin);
		
		((Button) findViewById(R.id.smart_ocr_allow)).setOnClickListener(this);
		((Button) findViewById(R.id.smart_ocr_deny)).setOnClickListener(this);
		((TextView) findViewById(R.id.smart_ocr_privacy)).setOnClickListener(this);
		
		// Set as soon as the prompt is created, so it counts as shown even if the user leaves
		// without choosing.
		CircleBackPreferences.setShown(true);
		
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		if (id == R.id.smart_ocr_allow) {

			HashMap<String,Object> dimensions = new HashMap<String,Object>();
			dimensions.put("SmartOCR_Enable", true);
			
			CircleBackPreferences.setOptin(true);
			
			if (CircleBackTasks.getInstance().ENABLE_NAB_UPLOAD) {
				// Tasks start only on allow and only while ENABLE_NAB_UPLOAD is on.
				CircleBackTasks.getInstance().startTasks(false);
			}
			
			finish();
			
		} else if (id == R.id.smart_ocr_deny) {
			
			HashMap<String,Object> dimensions = new HashMap<String,Object>();
			dimensions.put("SmartOCR_Enable", false);
			
			CircleBackPreferences.setOptin(false);
			finish();
			
		} else if (id == R.id.smart_ocr_privacy) {
			
			// The prompt stays open behind the browser, so the user can still choose afterwards.
			CircleBackPreferences.setPrivacy(true);
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://cardscanner.example/privacy"));
			startActivity(i);
				
		}
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		// Leaving with Back is recorded as a refusal.
		CircleBackPreferences.setOptin(false);
		
	}

}
