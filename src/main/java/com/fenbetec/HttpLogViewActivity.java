/*
 * Loads the whole HTTP log once when the screen is created and shows it as selectable, scrollable
 * text.
 */
package com.fenbetec;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the HTTP log kept by {@link HttpLogHelper}, oldest request first.
 */
public class HttpLogViewActivity extends ParentActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getString(R.string.pref_http_logs_title));
		String logs = HttpLogHelper.getInstance().readLogs();
		TextView text = new TextView(this);
		text.setTextIsSelectable(true);
		// readLogs gives "" both for an empty log and after a read failure, so either case shows
		// this message.
		text.setText(logs.length() == 0 ? "No HTTP requests logged." : logs);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
