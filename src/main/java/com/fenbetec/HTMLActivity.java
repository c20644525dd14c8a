package com.fenbetec;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page whose address is the intent's data (the transcription credits' pricing page).
 */
public class HTMLActivity extends ParentActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		WebView webView = new WebView(this);
		setContentView(webView);
		Uri page = getIntent().getData();
		if (page != null) {
			webView.loadUrl(page.toString());
		}
	}
}
