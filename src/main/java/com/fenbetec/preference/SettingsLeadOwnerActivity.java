/*
 * Lists the stored lead owners and adds new ones through searches. An editor action on the search
 * field starts a user lookup and a queue lookup, but the list does not change at that point. When
 * SALESFORCE_USERS_LOADED_INTENT arrives, usersReceiver calls refreshUsers, which reloads the list
 * from salesforceManager. Tapping a row asks for confirmation, drops the user and reloads. The
 * receiver is registered in onCreate and unregistered in onDestroy, and the two calls must stay
 * paired.
 */
package com.fenbetec.preference;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.sforce.android.soap.partner.Salesforce;

import java.util.ArrayList;

/**
 * The users and queues an export can make the record's owner: a search (at least 3 characters)
 * adds the Salesforce users and lead queues it finds; tapping one removes it.
 */
public class SettingsLeadOwnerActivity extends ParentActionBarActivity {

	private SalesForceManager salesforceManager;
	private ArrayAdapter<BizCardDataStore.SalesforceUser> adapter;

	private final BroadcastReceiver usersReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUsers();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getString(R.string.pref_sf_lead_owners_title));
		setContentView(R.layout.lead_owner_selection);
		Salesforce.init(getApplicationContext());
		salesforceManager = new SalesForceManager(SharePrefsDataProvider.getInstance());
		// Uses the two-line list item. getView sets both texts, so the adapter's own toString fill
		// of text1 is replaced.
		adapter = new ArrayAdapter<BizCardDataStore.SalesforceUser>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				BizCardDataStore.SalesforceUser user = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(user.name);
				((TextView) view.findViewById(android.R.id.text2)).setText(user.type == null ? user.email : String.format("%s (%s)", user.email, user.type));
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final BizCardDataStore.SalesforceUser user = adapter.getItem(position);
				new AlertDialog.Builder(SettingsLeadOwnerActivity.this).setTitle(user.name)
						.setMessage(R.string.salesforce_remove_lead_owner_message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The list is reloaded right after drop, so the removed row
								// disappears.
								user.drop();
								refreshUsers();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
		final EditText search = (EditText) findViewById(R.id.search);
		search.setHint(R.string.pref_sf_add_user_title);
		search.setSingleLine();
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String query = search.getText().toString().trim();
				// The query is trimmed first, so "ab " counts as 2 characters and only shows the
				// toast, while "Ann" starts both lookups.
				if (query.length() < 3) {
					Toast.makeText(SettingsLeadOwnerActivity.this, R.string.search_string_too_short, Toast.LENGTH_SHORT).show();
				} else {
					salesforceManager.lookupUser(query);
					salesforceManager.lookupQueue(query);
				}
				// Returns true for every action, so the editor action is consumed whether or not a
				// search ran.
				return true;
			}
		});
		// RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by other apps.
		registerReceiver(usersReceiver, new IntentFilter(SalesForceManager.SALESFORCE_USERS_LOADED_INTENT), Context.RECEIVER_NOT_EXPORTED);
		// Shows the owners already stored without waiting for a broadcast.
		refreshUsers();
	}

	private void refreshUsers() {
		ArrayList<BizCardDataStore.SalesforceUser> users = salesforceManager.getUsers();
		adapter.clear();
		// The empty text reads "No lead owners" only when the list is empty, and is cleared
		// otherwise.
		adapter.addAll(users);
		((TextView) findViewById(R.id.empty)).setText(users.isEmpty() ? "No lead owners" : "");
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, so no broadcast reaches an activity that is being
		// torn down.
		unregisterReceiver(usersReceiver);
		super.onDestroy();
	}
}
