package com.fenbetec;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Help opened from the legacy settings screen: the help centre page.
 */
public class HelpActivity extends ParentActionBarActivity {

	static final String HELP_URL = "https://help.example/hc/en-us";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle("Help");
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(HELP_URL);
	}
}
