/*
 * Builds its whole layout in code: a row with the two tab buttons above a WebView that fills the
 * rest of the screen. showFromIntent applies the extras, both when the screen is created and for
 * each intent that reaches the running screen. show switches the title, the page and which tab can
 * be tapped.
 */
package com.fenbetec;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elrito.CBConfig;

/**
 * The terms of use and the privacy policy, one at a time: the extra "action" picks the first one
 * shown ("privacy" the policy, anything else the terms); two tabs switch between them unless the
 * extra "hideTabs" is true.
 */
public class TermsAndPrivacyPolicyScreen extends ParentActionBarActivity {

	private WebView webView;
	private Button termsTab;
	private Button privacyTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);

		LinearLayout tabs = new LinearLayout(this);
		termsTab = new Button(this);
		termsTab.setText("Terms of Use");
		termsTab.setOnClickListener(v -> show(false));
		privacyTab = new Button(this);
		privacyTab.setText(R.string.ca_privacy_policy);
		privacyTab.setOnClickListener(v -> show(true));
		// Width 0 with weight 1 for each button splits the row evenly, so each tab takes half the
		// width.
		tabs.addView(termsTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tabs.addView(privacyTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		webView = new WebView(this);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(tabs);
		// Height 0 with weight 1 gives the web view all the height left below the tab row.
		content.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(content);

		showFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that a later getIntent returns this intent rather than the one the screen was
		// first started with.
		setIntent(intent);
		showFromIntent(intent);
	}

	private void showFromIntent(Intent intent) {
		((View) termsTab.getParent()).setVisibility(intent.getBooleanExtra("hideTabs", false) ? View.GONE : View.VISIBLE);
		show("privacy".equals(intent.getStringExtra("action")));
	}

	private void show(boolean privacy) {
		// The tab of the document now shown is disabled, so only the other tab can be tapped.
		termsTab.setEnabled(privacy);
		privacyTab.setEnabled(!privacy);
		setActionTitle(privacy ? getString(R.string.ca_privacy_policy) : "Terms of Use");
		// Loading replaces whatever page the web view showed before, so switching tabs reloads the
		// chosen document from the network.
		webView.loadUrl(privacy ? CBConfig.CB_PRIVACY_POLICY_URL : CBConfig.CB_TERMS_URL);
	}
}
