package com.fenbetec;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page whose address comes in the extra "url" (a notification message's link).
 */
public class WebViewActivity extends ParentActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		WebView webView = new WebView(this);
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
