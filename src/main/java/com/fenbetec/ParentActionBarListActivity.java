package com.fenbetec;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An action bar screen built around the ListView with id android.R.id.list in its layout.
 */
public class ParentActionBarListActivity extends ParentActionBarActivity {
	private ListAdapter listAdapter;

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	/** The adapter as given (header views added to the list do not wrap it here). */
	public ListAdapter getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(ListAdapter adapter) {
		listAdapter = adapter;
		getListView().setAdapter(adapter);
	}
}
