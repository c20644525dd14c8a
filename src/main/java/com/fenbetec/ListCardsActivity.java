/*
 * Shows the business cards of one folder, either grouped under headings in an expandable list or
 * as a flat date-ordered list, and runs batch and single-card actions on them. The folder comes
 * from the launching intent, and the cards are reloaded on every resume and after each change.
 * loadCards fetches, filters and sorts on a background thread, then posts the result to the UI
 * thread, where notifyUI picks which list to show. Edit mode turns taps into selection toggles on
 * the static selectedCards list, and the bottom button then runs whatever action its current label
 * names. Context menus handle sorting and per-card actions, and a broadcast receiver shows
 * lead-status dialogs while the activity exists.
 */
package com.fenbetec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputFilter;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbetec.mailermailer.MailerMailer;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SalesforceBatchExportScreen;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.ApplicationConstants;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.util.SBCLog;
import com.fenbetec.util.Toaster;
import com.fenbetec.websync.WebSyncManager;
import com.fenbetec.widgets.ServiceFloating;
import com.sforce.android.soap.partner.Salesforce;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * onClick serves the bottom action button and the "more" and sort views. onChildClick serves card
 * taps in the grouped list; the flat list uses its own listener set up in onCreate.
 */
public class ListCardsActivity extends ParentActionBarActivity implements View.OnClickListener,
		ExpandableListView.OnChildClickListener {
	/**
	 * Sort code from 1 to 6, as mapped from the sort menu items in onContextItemSelected. Codes 5
	 * and 6 use the flat list; every other value uses the grouped list. It is replaced in onCreate
	 * by the value saved under "LIST_SORT_ORDER".
	 */
	protected int selected_sort_order = 1; // SORT_ORDER
	/**
	 * Filter code handed to folder.getFilteredCards. The default 7 is the value the no_filter menu
	 * item sets, and onCreateOptionsMenu checks the menu item that matches the current code.
	 */
	protected int selected_filter_order = 7;// SORT_FILTER_ORDER
	/**
	 * Comes from the "folderId" extra and is 0 when that extra is absent. A move removes each card
	 * from this folder, and the id is passed on to ShowCardActivity.
	 */
	private long openFolderId;
	/**
	 * Exactly one of the two lists is visible at a time; setScreenMode picks it from the sort
	 * code.
	 */
	private ExpandableListView explistView = null;
	private ListView listview = null;
	/**
	 * When true, tapping a card toggles its selection instead of opening it, and the search and
	 * more menu items are hidden.
	 */
	boolean editMode = false;
	/**
	 * Request codes matched in onActivityResult.
	 */
	private static final int REQ_BATCH_ADD = 100;
	private static final int REQ_TRANSCRIBE = 101;
	/**
	 * Only read when the options menu is built; when true, the search and more items are hidden
	 * just as in edit mode.
	 */
	protected boolean isSearch = false;
	/**
	 * Must be supplied as the "folder" parcelable extra, because onCreate calls getName on it
	 * without a null check.
	 */
	protected IFolder folder;
	Activity activity = this;

	/**
	 * Both adapters wrap the groups and cards lists below directly. loadCards refills those lists
	 * in place, so a notify call is enough to show new data.
	 */
	CardListAdapter adapter = null;
	CardItemsListAdapter ladapter = null;
	/**
	 * Static, so the selection is shared by every instance of this activity and outlives it.
	 * onCreate enables the button when ids are left over, loadCards drops ids no longer in the
	 * folder, and reverseScreenMode clears the list.
	 */
	public static ArrayList<Long> selectedCards = new ArrayList<Long>();
	private boolean someExportsFailed = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives while this
	 * activity exists.
	 */
	BroadcastReceiver mIntentReceiver;
	private ArrayList<GroupCards> groups = new ArrayList<GroupCards>();
	private ArrayList<BizCard> cards = new ArrayList<BizCard>();

	/**
	 * Scratch list for the create-folder path of moveFolder. It holds the checked folder ids while
	 * the folder adapter is rebuilt, so the checks can be restored by id, and is cleared
	 * afterwards.
	 */
	ArrayList<Long> selected_id = new ArrayList<Long>();


	/**
	 * onClick decides what to run by comparing this button's text, so the labels set in
	 * showActions and showActionsTranscribe must match those strings exactly.
	 */
	private Button btnAction = null;

	/**
	 * Wires up the views, adapters, listeners and receiver. It does not load data itself;
	 * onResume, which follows, calls refreshData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_cards);

		initializeActionBar(true);

		Salesforce.init(this);

		// The folder extra is read before the null check on extras, so a missing extra only fails
		// later, at folder.getName.
		folder = (IFolder) getIntent().getParcelableExtra("folder");
		// A "specialType" extra overrides the folder's own type, which decides which actions
		// dialog and special-name checks apply.
		if (getIntent().getExtras() != null) {
			final String specialType = getIntent().getExtras().getString("specialType");
			openFolderId = getIntent().getLongExtra("folderId", 0);
			if (specialType != null) {
				folder.setSpecialType(specialType);
			}
		}

		// Action bar/menu
		findViewById(R.id.more).setOnClickListener(this);
		// The sort view opens its own context menu on click, so the sort menu is built in
		// onCreateOptionsMenu's counterpart, onCreateContextMenu, under the ImageView branch.
		findViewById(R.id.sort).setOnClickListener(this);
		registerForContextMenu(findViewById(R.id.sort));
		emptyView = (TextView) findViewById(R.id.empty);

		bottomLayout = (RelativeLayout) findViewById(R.id.bottomActionpref);
		btnAction = (Button) findViewById(R.id.bottomAction);
		btnAction.setOnClickListener(this);

		// A selection left in the static list from another instance keeps the action button
		// usable.
		if (selectedCards.size() > 0) {
			btnAction.setEnabled(true);
		} else {
			btnAction.setEnabled(false);
		}

		final String name = folder.getName();
		if (name != null) {
			setTitle(name);
		}

		// Both lists share one empty view, which shows "Loading..." during a reload.
		explistView = (ExpandableListView) findViewById(R.id.expList);
		explistView.setEmptyView(emptyView);

		listview = (ListView) findViewById(R.id.list);
		ladapter = new CardItemsListAdapter(this, cards);
		adapter = new CardListAdapter(this, groups);
		explistView.setAdapter(adapter);
		listview.setAdapter(ladapter);
		listview.setEmptyView(emptyView);

		// Long-pressing a card in the grouped list opens the per-card context menu; group headers
		// get none.
		registerForContextMenu(explistView);

		// Restores the sort code saved in onContextItemSelected, so the chosen order persists
		// across launches.
		selected_sort_order = ScanBizCardApplication.getInstance().getSharedPreferences()
				.getInt("LIST_SORT_ORDER", 1);

		explistView.setOnChildClickListener(this);

		// Flat-list taps, used for sort codes 5 and 6. In edit mode a tap toggles the card in both
		// selectedCards and the adapter's own selection and enables the button only while
		// something is selected. Outside edit mode it opens the card, but unlike onChildClick it
		// does not pass the folder id.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final BizCard card = (BizCard) parent.getItemAtPosition(position);
				if (editMode) {
					if (selectedCards.contains(card.getId())) {
						selectedCards.remove(card.getId());
						ladapter.removeSelectedCard(card.getId());
						view.setBackgroundColor(Color.TRANSPARENT);
					} else {
						ladapter.setSelectedCard(card.getId());
						selectedCards.add(card.getId());
					}

					if (selectedCards.size() > 0) {
						btnAction.setEnabled(true);
					} else {
						btnAction.setEnabled(false);
					}
					ladapter.notifyDataSetChanged();
				} else {
					SBCAnalytics.getInstance().addEvent("Card_Details");
					final Intent intent = new Intent(ListCardsActivity.this, ShowCardActivity.class);
					intent.putExtra("card_id", card.getId());
					startActivity(intent);
				}
			}
		});

		// Builds a status message from the "isconverted" and "lastactivitydate" extras. A bundle
		// without "id" gives the deleted-lead message instead.
		mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action.equals(SalesForceManager.SALESFORCE_LEAD_STATUS_INTENT)) {
					String message;
					final Bundle data = intent.getExtras();
					if (data != null && data.containsKey("id")) {

						// Four cases: converted with or without a last-activity date, and not
						// converted with a date. The final else covers "false" with no date and
						// any other value of "isconverted".
						if (data.getString("isconverted").equals("true")
								&& data.getString("lastactivitydate") != null) {
							message = String.format(getString(R.string.salesforce_status_converted_activity),
									data.getString("lastactivitydate"));
						} else if (data.getString("isconverted").equals("true")
								&& data.getString("lastactivitydate") == null) {
							message = getString(R.string.salesforce_status_converted_noactivity);
						} else if (data.getString("isconverted").equals("false")
								&& data.getString("lastactivitydate") != null) {
							message = String.format(getString(R.string.salesforce_status_notconverted_activity),
									data.getString("lastactivitydate"));
						} else {
							message = getString(R.string.salesforce_status_notconverted_noactivity);
						}
					} else {
						message = "Saleforce Error: This lead has been deleted from your Saleforce account";
					}

					final Dialog d = new AlertDialog.Builder(context).setTitle(getString(R.string.salesforce_status))
							.setMessage(message).setNeutralButton(getString(R.string.ok), null).create();
					d.show();
				}
			}
		};

		// Only the lead-status action is accepted, so onReceive checks the action again just as a
		// guard.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SalesForceManager.SALESFORCE_LEAD_STATUS_INTENT);
		registerReceiver(mIntentReceiver, intentFilter);

		AdUtils.loadAd(this);

		// Sets the support action bar title as well, since setTitle alone may not reach it.
		getSupportActionBar().setTitle(folder.getName());
	}

	/**
	 * The bottom button runs the action named by its label, but only when the selection is
	 * non-empty; otherwise the user is asked to select something. "more" and sort open their own
	 * menus.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnAction) {
			if (selectedCards != null && !selectedCards.isEmpty()) {
				if (btnAction.getText().toString().equals("Move")) {
					moveFolder(selectedCards, false /* NoCopy */);
				} else if (btnAction.getText().toString().equals("Copy")) {
					moveFolder(selectedCards, true /* Copy */);
				} else if (btnAction.getText().toString().equals("Delete")) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.delete_card)
							.setMessage(R.string.confirm_delete_caadd_tord)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									SBCAnalytics.getInstance().addEvent("CardsList_Delete");
									deleteCard();
								}
							}).setNegativeButton(R.string.no, null).show();
				} else if (btnAction.getText().toString().equals("Export to...")) {
					onInitiateBatchExport();
				} else if (btnAction.getText().toString().equals("Add to Address Book")) {
					addToContacts();
				} else if (btnAction.getText().toString().equals("Request Transcription")) {
					onTranscribeCalled();
				}
			} else {
				// The button only closes the prompt, so the user stays in edit mode and can go on
				// selecting.
				new AlertDialog.Builder(this).setTitle("").setMessage("Please select atleast one contact")
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {

							}
						}).show();
			}
		} else if (v.getId() == R.id.more) {
			SBCAnalytics.getInstance().addEvent("CardsList_MoreOptions");
			// A folder whose special type is "Transcriptions", in any letter case, gets the
			// transcription action list. getSpecialType must return non-null here.
			final boolean isTranscribe = folder.getSpecialType().equalsIgnoreCase("Transcriptions");
			if(isTranscribe){
				showActionsTranscribe();
			}
			else{
				showActions();
			}
			
		} else if (v.getId() == R.id.sort) {
			// Sort is a context menu attached to the same view, so a plain click opens it.
			findViewById(R.id.sort).showContextMenu();
		}
	}

	/**
	 * Hands the selection to AddToContactsActivity as a long[] under "card_id" with "isBatchMode"
	 * set. The result comes back in onActivityResult under REQ_BATCH_ADD.
	 */
	private void addToContacts() {
		SBCAnalytics.getInstance().addEvent("CardsList_AddNAB");
		final Intent i = new Intent(this, AddToContactsActivity.class);
		i.putExtra("isBatchMode", true);
		final long[] value = toArray(selectedCards);
		i.putExtra("card_id", value);
		startActivityForResult(i, REQ_BATCH_ADD);
	}

	/**
	 * Unboxes each id in list order, so [3, 7] becomes {3, 7}. A null element would throw a
	 * NullPointerException on unboxing.
	 */
	private long[] toArray(List<Long> values) {
		long[] result = new long[values.size()];
		int i = 0;
		for (Long l : values) {
			result[i++] = l;
		}
		
		return result;
	}
	
	/**
	 * Its height is used to place the action dialogs just above the bottom bar.
	 */
	private RelativeLayout bottomLayout = null;
	
	/**
	 * Shows the folder action list. Choosing an action enters edit mode and labels the bottom
	 * button, or opens the cover-flow view.
	 */
	private void showActions() {
		// The default folder's list has no "Copy" entry, so every later index is one lower. That
		// is why cover flow is item 5 there and item 6 elsewhere, and why the label switches
		// differ.
		final boolean isDefault = folder.getSpecialType().equalsIgnoreCase("Default Folder");
		final AlertDialog.Builder buil = new AlertDialog.Builder(this);
		buil.setItems(isDefault ? R.array.list_card_actions_default : R.array.list_card_actions,
				new DialogInterface.OnClickListener() {

					@Override
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int item) {
						// && binds tighter than ||, so this reads (not default and item 6) or
						// (default and item 5).
						if(!isDefault && item == 6 || isDefault && item == 5){
							coverflow();
						} else{
							// Any other item flips edit mode. When that turns it on, the screen is
							// switched to selection and the button label is set. Otherwise
							// reverseScreenMode runs.
							editMode = !editMode;
							if (editMode) {
								// The platform call is used above API 11, with the support library
								// version below, so onCreateOptionsMenu runs again and hides
								// search and more.
								if (Build.VERSION.SDK_INT > 11) {
									invalidateOptionsMenu();
								} else {
									supportInvalidateOptionsMenu();
								}
								getSupportActionBar().setTitle("Select cards");
								// The preference bar and the action button swap places;
								// reverseScreenMode swaps them back.
								findViewById(R.id.bottomActionpref).setVisibility(View.GONE);
								btnAction.setVisibility(View.VISIBLE);
								btnAction.setTag(item);
								adapter.setEdit(editMode);
								ladapter.setEdit(editMode);
								adapter.notifyDataSetChanged();
								ladapter.notifyDataSetChanged();
								// These labels are the exact strings onClick compares against, so
								// a label changed here must also change there.
								if(isDefault){
									switch(item){
									case 0:
										btnAction.setText("Move");
										break;
									case 1:
										btnAction.setText("Delete");
										break;
									case 2:
										btnAction.setText("Export to...");
										break;
									case 3:
										btnAction.setText("Add to Address Book");
										break;
									case 4:
										btnAction.setText("Request Transcription");
										break;
									}
								}
								else{
									switch(item){
									case 0:
										btnAction.setText("Move");
										break;
									case 1:
										btnAction.setText("Copy");
										break;
									case 2:
										btnAction.setText("Delete");
										break;
									case 3:
										btnAction.setText("Export to...");
										break;
									case 4:
										btnAction.setText("Add to Address Book");
										break;
									case 5:	
										btnAction.setText("Request Transcription");
										break;
									}
								}

							} else {
								reverseScreenMode();
							}
						}
					}
				});

		// The window attributes are changed before show, placing the dialog at the bottom-right,
		// raised by the bar height less 10 pixels. A 120-pixel bar gives y = 110.
		final AlertDialog dia = buil.create();
		final WindowManager.LayoutParams params = dia.getWindow().getAttributes();

		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		params.x = 0;
		final int height = bottomLayout.getHeight();
		params.y = height - 10;

		dia.show();
	}

	/**
	 * The action list for the transcription folder. Items 0 to 4 match the default folder's
	 * selection actions and 5 opens cover flow. Items 6, 7 and 8 change cards that have
	 * transcription status 1, 5 and 3.
	 */
	private void showActionsTranscribe() {
		final AlertDialog.Builder buil = new AlertDialog.Builder(this);
		buil.setItems(R.array.list_card_actions_transcribe, new DialogInterface.OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int item) {
				if (item == 5){
					coverflow();
				} else if (item == 6) {
					// transcriptionStatusCount(n) answers whether any card has status n. Only then
					// does modifyTranscriptionFromScreen(n) run, the cached card get dropped and
					// the list reload; otherwise an explanatory dialog is shown.
					boolean b = ScanBizCardApplication.getInstance().getDataStore().transcriptionStatusCount(1);
					if (b) {
						ScanBizCardApplication.getInstance().getDataStore().modifyTranscriptionFromScreen(1);
						ScanBizCardApplication.getInstance().deleteCachedBizCard();
						refreshData();
						adapter.notifyDataSetChanged();
						ladapter.notifyDataSetChanged();
					} else {
						new AlertDialog.Builder(ListCardsActivity.this).setTitle("")
								.setMessage("No Pending Transcription Requests")
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d, int which) {
									}
								}).show();
					}
					
				} else if (item == 7){
					final boolean b = ScanBizCardApplication.getInstance().getDataStore().transcriptionStatusCount(5);
					if (b) {
						ScanBizCardApplication.getInstance().getDataStore().modifyTranscriptionFromScreen(5);
						ScanBizCardApplication.getInstance().deleteCachedBizCard();
						refreshData();
						adapter.notifyDataSetChanged();
						ladapter.notifyDataSetChanged();
						
					} else {
						new AlertDialog.Builder(ListCardsActivity.this).setTitle("")
								.setMessage("There are no reviewed cards to hide")
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d, int which) {
									}
								}).show();
					}
					
				} else if (item == 8){
					boolean b = ScanBizCardApplication.getInstance().getDataStore().transcriptionStatusCount(3);
					if (b) {
						ScanBizCardApplication.getInstance().getDataStore().modifyTranscriptionFromScreen(3);
						ScanBizCardApplication.getInstance().deleteCachedBizCard();
						refreshData();
						adapter.notifyDataSetChanged();
						ladapter.notifyDataSetChanged();
					} else {
						new AlertDialog.Builder(ListCardsActivity.this).setTitle("")
								.setMessage("There are no cards to review")
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d, int which) {
									}
								}).show();
					}
					
				}
				else {
					// Same edit-mode toggle as in showActions, using the default-folder label
					// mapping.
					editMode = (editMode) ? false : true;
					if (editMode) {
						if (Build.VERSION.SDK_INT > 11) {
							invalidateOptionsMenu();
						} else {
							supportInvalidateOptionsMenu();
						}
						getSupportActionBar().setTitle("Select cards");
						findViewById(R.id.bottomActionpref).setVisibility(View.GONE);
						btnAction.setVisibility(View.VISIBLE);
						btnAction.setTag(item);
						adapter.setEdit(editMode);
						ladapter.setEdit(editMode);
						adapter.notifyDataSetChanged();
						ladapter.notifyDataSetChanged();
						switch (item) {
							case 0:
								btnAction.setText("Move");
								break;
							case 1:
								btnAction.setText("Delete");
								break;
							case 2:
								btnAction.setText("Export to...");
								break;
							case 3:
								btnAction.setText("Add to Address Book");
								break;
							case 4:
								btnAction.setText("Request Transcription");
								break;
						}

					} else {
						reverseScreenMode();
					}
				}
			}
		});

		final AlertDialog dia = buil.create();
		final WindowManager.LayoutParams params = dia.getWindow().getAttributes();

		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		params.x = 0;
		final int height = bottomLayout.getHeight();
		params.y = height - 10;

		dia.show();
	}

	/**
	 * Notifies both adapters, then expands every group so the grouped list shows all its cards at
	 * once.
	 */
	protected void refreshList() {
		ladapter.notifyDataSetChanged();
		adapter.notifyDataSetChanged();

		// Expand all groups
		groups.size();

		for (int i = 0; i < adapter.getGroupCount(); i++) {
			explistView.expandGroup(i);
		}
	}

	/**
	 * Rebuilt after each invalidate. Search and more are shown only outside edit mode and search.
	 * The filter item for the current code is checked, and the search view is set up.
	 */
	@SuppressLint("NewApi")
    @Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_cards_options_menu, menu);

		if (!editMode && !isSearch) {
			menu.findItem(R.id.search).setVisible(true);
			menu.findItem(R.id.more).setVisible(true);
		} else {
			menu.findItem(R.id.search).setVisible(false);
			menu.findItem(R.id.more).setVisible(false);
		}

		// Each case matches the code that onOptionsItemSelected assigns for that menu item. For
		// example, code 12 checks connect_linkedin.
		switch (selected_filter_order) {
		case 7:
			menu.findItem(R.id.no_filter).setCheckable(true);
			menu.findItem(R.id.no_filter).setChecked(true);
			break;
		case 10:
			menu.findItem(R.id.exp_sf).setCheckable(true);
			menu.findItem(R.id.exp_sf).setChecked(true);
			break;
		case 8:
			menu.findItem(R.id.save_ab).setCheckable(true);
			menu.findItem(R.id.save_ab).setChecked(true);
			break;
		case 9:
			menu.findItem(R.id.no_save_ab).setCheckable(true);
			menu.findItem(R.id.no_save_ab).setChecked(true);
			break;
		case 14:
			menu.findItem(R.id.not_exp_sf_not).setCheckable(true);
			menu.findItem(R.id.not_exp_sf_not).setChecked(true);
			break;
		case 12:
			menu.findItem(R.id.connect_linkedin).setCheckable(true);
			menu.findItem(R.id.connect_linkedin).setChecked(true);
			break;
		case 15:
			menu.findItem(R.id.not_connect_linkedin_not).setCheckable(true);
			menu.findItem(R.id.not_connect_linkedin_not).setChecked(true);
			break;
		case 13:
			menu.findItem(R.id.connect_reminder).setCheckable(true);
			menu.findItem(R.id.connect_reminder).setChecked(true);
			break;
		// An unknown code falls back to showing no_filter as checked.
		default:
			menu.findItem(R.id.no_filter).setChecked(true);
			break;
		}

		// Binds the action-bar search view to this activity's searchable configuration, sets its
		// icon and white hint text, and filters smileys from its input.
		final SearchManager SManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final MenuItem searchMenuItem = menu.findItem(R.id.search).setIcon(R.drawable.ic_action_search);
		final SearchView searchViewAction = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		
		searchViewAction.setSearchableInfo(SManager.getSearchableInfo(getComponentName()));
		ImageView v = (ImageView) searchViewAction.findViewById(R.id.search_button);
		v.setImageResource(R.drawable.ic_action_search);
		((EditText) searchViewAction.findViewById(R.id.search_src_text)).setHintTextColor(Color.WHITE);
		((EditText) searchViewAction.findViewById(R.id.search_src_text)).setFilters(new InputFilter[] { CommonUtils
				.getFilterSmileys() });
		// The listener only logs that search was opened; the search itself is handled by the
		// search manager.
		searchViewAction.setOnSearchClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SBCAnalytics.getInstance().addEvent("CardList_Search");
			}
		});

		return true; 
	}

	/**
	 * Home leaves edit mode or closes the screen, just like back. Any other item other than cover
	 * flow and "more" goes to the last branch, which sets the filter code, rebuilds the menu and
	 * reloads.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		if(item.getItemId() == android.R.id.home){
			if (editMode) {
				reverseScreenMode();
			} else {
				finish();
			}
		}
		else if(item.getItemId() == R.id.coverflow){
			coverflow();

		}
		else if(item.getItemId() == R.id.more){
			SBCAnalytics.getInstance().addEvent("CardsList_Filter");
		}
		else{
			// An item id not listed here keeps the current filter code, but the menu is still
			// rebuilt and the list reloaded.
			if (item.getItemId() == R.id.no_filter)
				selected_filter_order = 7;
			else if (item.getItemId() == R.id.exp_sf)
				selected_filter_order = 10;
			else if (item.getItemId() == R.id.save_ab)
				selected_filter_order = 8;
			else if (item.getItemId() == R.id.no_save_ab)
				selected_filter_order = 9;
			else if (item.getItemId() == R.id.connect_linkedin)
				selected_filter_order = 12;
			else if (item.getItemId() == R.id.connect_reminder)
				selected_filter_order = 13;
			else if (item.getItemId() == R.id.not_exp_sf_not)
				selected_filter_order = 14;
			else if (item.getItemId() == R.id.not_connect_linkedin_not)
				selected_filter_order = 15;

			invalidateOptionsMenu();
			refreshData();
		}
		return super.onOptionsItemSelected(item); 
	} 


	/**
	 * In edit mode back only leaves edit mode, so selection can be dropped without closing the
	 * folder.
	 */
	@Override
	public void onBackPressed() {
		if (editMode) {
			reverseScreenMode();
		} else {
			finish();
		}
	}

	/**
	 * Opens the same folder in ListCardsCoverFlowActivity and finishes this one, so back from
	 * there does not return here. It needs the intent extras bundle to be non-null.
	 */
	private void coverflow() {
		Intent intent = new Intent(this, ListCardsCoverFlowActivity.class);
		intent.putExtra("folder", folder);
		intent.putExtra("specialType", getIntent().getExtras().getString("specialType"));
		startActivity(intent);
		finish();
	}
	
	/**
	 * Shows "Loading..." while a reload runs; notifyUI puts back the normal empty text.
	 */
	private TextView emptyView = null;

	/**
	 * Reloads with the current edit, sort and filter state. Cards arrive later on the UI thread
	 * through loadCards.
	 */
	public void refreshData() {
		emptyView.setText("Loading...");
		loadCards(this, editMode, selected_sort_order, selected_filter_order);
	}

	/**
	 * The same reload as refreshData, but without the loading text; used after a sort change.
	 */
	private void fetchRecords() {
		loadCards(this, editMode, selected_sort_order, selected_filter_order);
	}

	/**
	 * Sort codes 5 and 6 show the flat list, and every other code shows the grouped list. Only the
	 * adapter of the list being shown gets the edit flag here.
	 */
	private void setScreenMode() {
		if (selected_sort_order == 5
				|| selected_sort_order == 6) {
			ladapter.setEdit(editMode);
			ladapter.notifyDataSetChanged();
			explistView.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
		}
		else {
			adapter.setEdit(editMode);
			adapter.notifyDataSetChanged();
			explistView.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
	}

	/**
	 * Flips edit mode, with visibility worked out from the old value. Leaving edit mode (true)
	 * hides the button, shows the bar, sets the flag to false and puts back the folder name as
	 * title.
	 */
	private void reverseScreenMode() {
		btnAction.setVisibility(editMode ? View.GONE : View.VISIBLE);
		findViewById(R.id.bottomActionpref).setVisibility(editMode ? View.VISIBLE : View.GONE);
		btnAction.setTag(0);
		editMode = !editMode;
		// The selection is cleared on both the static list and each adapter, so no stale checks
		// survive into the next edit session.
		selectedCards.clear();
		adapter.resetSelectedCardList();
		ladapter.resetSelectedCardList();
		setScreenMode();
		setActionTitle(editMode ? "Select Cards" : folder.getName());
		getSupportActionBar().setTitle(editMode ? "Select Cards" : folder.getName());
		if (Build.VERSION.SDK_INT > 11) {
			invalidateOptionsMenu();
		} else {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The tapped row's tag must hold its BizCard, and in edit mode the row must be a
	 * CheckableLayout. Selection works as in the flat list, with the row's checked state also set.
	 * Outside edit mode it opens the card along with the current folder id. Returning true marks
	 * the click as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		final BizCard card = (BizCard) v.getTag();
		if (editMode) {
			if (selectedCards.contains(card.getId())) {
				selectedCards.remove(card.getId());
				adapter.removeSelectedCard(card.getId());
				((CheckableLayout) v).setChecked(false);
				v.setBackgroundColor(Color.TRANSPARENT);
			} else {
				selectedCards.add(card.getId());
				adapter.setSelectedCard(card.getId());
				((CheckableLayout) v).setChecked(true);
			}
			if (selectedCards.size() > 0) {
				btnAction.setEnabled(true);
			} else {
				btnAction.setEnabled(false);
			}
			adapter.notifyDataSetChanged();
		} else {
			SBCAnalytics.getInstance().addEvent("Card_Details");
			final Intent intent = new Intent(this, ShowCardActivity.class);
			intent.putExtra("card_id", card.getId());
			intent.putExtra("folderId", openFolderId);
			startActivity(intent);
		}
		return true;
	}

	/**
	 * Lets the user pick target folders and then moves or copies the given cards. Move allows one
	 * folder and takes the cards out of this folder. Copy allows several and keeps each card's
	 * current folder.
	 */
	private void moveFolder(final List<Long> mCardIds, final boolean isCopy) {
		// A global flag that other classes can read to tell a copy from a move.
		ApplicationConstants.isCardCopied = isCopy;
		// A plain ListView used as the dialog body. Its footer row, added below, opens the
		// create-folder dialog.
		final ListView list = new ListView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		list.setLayoutParams(lp);
		final TextView mNewFolderButton = (TextView) LayoutInflater.from(this).inflate(R.layout.createfolder_button, null);
		mNewFolderButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current checks are saved by folder id, because the adapter is replaced once
				// a folder is created and positions can shift.
				if (!isCopy) {
					final int pos = list.getCheckedItemPosition();
					selected_id.add(list.getAdapter().getItemId(pos));
				} else {
					final int len = list.getCount();

					SparseBooleanArray checked = list.getCheckedItemPositions();
					for (int i = 0; i < len; i++)
						if (checked.get(i)) {
							selected_id.add(list.getAdapter().getItemId(i));
						}
				}
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListCardsActivity.this);
				alertDialog.setTitle("Create Folder");
				alertDialog.setMessage("Folder Name");

				final EditText input = new EditText(ListCardsActivity.this);
				input.setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				input.setLayoutParams(lp);
				alertDialog.setView(input);

				alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// Empty input after trimming gets the blank-name message. Names matching a
						// system folder type in any case are refused. Creation also needs
						// mayUserCreateFolder and a name that is not taken yet.
						String txt = input.getText().toString().trim();
						if (txt.length() > 0) {
							if (!(txt.equalsIgnoreCase(Folder.SPECIAL_TYPE_ALL)
									|| txt.equalsIgnoreCase(Folder.SPECIAL_TYPE_DEFAULT)
									|| txt.equalsIgnoreCase(Folder.SPECIAL_TYPE_RECENT) || txt
										.equalsIgnoreCase(Folder.SPECIAL_TYPE_TRANSCRIPTIONS))) {
								final boolean needCreate = VersionUtils.mayUserCreateFolder();
								if (needCreate) {

									final boolean folderExists = Folder.isFolderExists(txt);
									if (folderExists) {
										DialogUtils.makeDialog(ListCardsActivity.this, "",
												"You already have a folder named " + txt).create().show();
									} else {
										final Folder f = Folder.createNew(txt);
										if (f == null) {
											DialogUtils.makeDialog(ListCardsActivity.this, "",
													"Unable to create new folder.").create().show();
										}
									}

								} else {
									VersionUtils.showUpgradeDialog(ListCardsActivity.this, R.string.upgarde_folders);
								}
							} else {
								DialogUtils.makeDialog(ListCardsActivity.this, "",
										"You can not create a folder same as system folders.").create().show();
							}
							// A new adapter reloads the folder list, so a folder created just now
							// appears. This resets all checks, which the loop below restores by
							// id.
							list.setAdapter(getAdapter());

						} else {
							DialogUtils.makeDialog(ListCardsActivity.this, "", "Folder name cannot be blank.")
									.create().show();
						}
						// Used to set previously selected folders
						for (int i = 0; i < list.getCount(); i++) {
							if (selected_id.contains(list.getAdapter().getItemId(i)))
								list.setItemChecked(i, true);
						}
						// Cleared so the next create-folder round starts from the checks made at
						// that time.
						selected_id.clear();
					}
				});

				alertDialog.setNegativeButton(R.string.no, null);

				alertDialog.show();
			}
		});
		list.addFooterView(mNewFolderButton);
		// Single choice for move, since a card goes to exactly one new folder, and multiple choice
		// for copy.
		if (isCopy)
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		else
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(null);
		// getAdapter reads the folder list once, when it is created.
		list.setAdapter(getAdapter());
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(isCopy?"Copy To Folder(s)" : "Move To Folder(s)");
		alertDialog.setView(list);

		// Positive button listener is set after show to prevent auto
		// dismiss of dialog
		alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.setNegativeButton(R.string.no, null);

		// The button must exist before its listener can be replaced, so the dialog is created and
		// shown first.
		final AlertDialog dialogAlert = alertDialog.create();
		dialogAlert.show();
		
	    // A listener set directly on the button replaces the dialog's own handling, so the dialog
	    // stays open when nothing is picked and has to be dismissed explicitly on success.
	    dialogAlert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
		        final boolean anyItemSelected = hasAnyItemSelected(list, isCopy);
		        if (anyItemSelected) {
		        	final List<Long> folderIds = new ArrayList<Long>();
		        	// list.getAdapter returns the footer-wrapping adapter, so getItemId gives the
		        	// folder id for real rows.
		        	if(!isCopy) {
						SBCAnalytics.getInstance().addEvent("CardsList_MoveToFolder");
		        		
		        		folderIds.add(list.getAdapter().getItemId(list.getCheckedItemPosition()));
			        	
						
					} else {
						SBCAnalytics.getInstance().addEvent("CardsList_CopyToFolder");
		        		final int len = list.getCount();
		        		SparseBooleanArray checked = list.getCheckedItemPositions();
	        			for (int i = 0; i < len; i++) {
	        				if (checked.get(i)) {
	        					folderIds.add(list.getAdapter().getItemId(i));
	        				}
		        		}
					}
		        	// Each card gets its own copy of the target list, so the card's current
		        	// folder, which copy adds, is not carried over to the next card.
		        	for (Long cardId : mCardIds) {
						final List<Long> targetIds = new ArrayList<Long>(folderIds);
						// A move first removes the card from the open folder and then adds it to
						// the one chosen folder.
						if (!isCopy) {
							ScanBizCardApplication.getInstance().getDataStore()
							.deleteCardToFolder(cardId, openFolderId);
						} else {
							// A copy adds the card's current folder to the targets, so
							// moveCardToFolders keeps the card where it was and adds the new
							// folders.
							Long id = ScanBizCardApplication.getInstance().getDataStore()
							.getFolderId(cardId.longValue());
							if (id != null) {
								targetIds.add(id);
							}
						}
		        		if (targetIds != null && targetIds.size() > 0) {
		        			ScanBizCardApplication.getInstance().getDataStore()
		        			.moveCardToFolders(cardId, targetIds);
		        		}
		        	}
		        	// Closes the picker and reloads so moved cards leave this list.
		        	dialogAlert.dismiss();
		        	refreshData();
		        } else {
					DialogUtils.makeDialog(ListCardsActivity.this, "", "Please select any folder.").create().show();
		        }
			}
	    });
	}
	
	/**
	 * Move mode counts as selected only when a checked row exists and its id is not -1, the id the
	 * footer-wrapping adapter gives for the create-folder row. Copy mode is true at the first
	 * checked position; for example checks at {2} give true. Anything else gives false.
	 */
	private boolean hasAnyItemSelected(ListView list, final boolean isCopy) {
		boolean isItemSelected = true;
		if (!isCopy && list.getCheckedItemPosition() != ListView.INVALID_POSITION) {
			final int _temp = list.getCheckedItemPosition();
			if (list.getAdapter().getItemId(_temp) != -1)
				isItemSelected = true;
			else
				isItemSelected = false;

		} else if (isCopy) {
			final int len = list.getCount();
			SparseBooleanArray checked = list.getCheckedItemPositions();

			for (int i = 0; i < len; i++)
				if (checked.get(i)) {
					isItemSelected = true;
					return isItemSelected;
				}
			isItemSelected = false;
		} else {
			isItemSelected = false;
		}
		return isItemSelected;
	}
	
	/**
	 * Builds the folder-picker adapter over Folder.getFolders(folder.getName()), read once. Each
	 * row's item id is the folder id, which the checked-row code reads back.
	 */
	private BaseAdapter getAdapter() {
		BaseAdapter adp = new BaseAdapter() {
			private List<Folder> mFolders = Folder.getFolders(folder.getName());

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are inflated once and then reused; only the text and color are set on each
				// call.
				if (convertView == null) {

					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.checkedtext_item, null);

				}
				final CheckedTextView txt = (CheckedTextView) convertView.findViewById(android.R.id.text1);
				// This local shadows the activity's folder field within getView.
				final Folder folder = (Folder) getItem(position);
				txt.setTextColor(Color.BLACK);
				txt.setText(folder.getName());
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return mFolders.get(position).getId();
			}

			@Override
			public Object getItem(int position) {
				return mFolders.get(position);
			}

			@Override
			public int getCount() {
				return mFolders.size();
			}
		};

		return adp;
	}
	
	/**
	 * Deletes every selected card. This must run before reverseScreenMode, which clears
	 * selectedCards, and the reload afterwards removes the deleted rows.
	 */
	private void deleteCard() {
		for (long id : selectedCards) {
			SBCLog.i("folder.getSpecialType()================== " + folder.getSpecialType());
			ScanBizCardApplication.getInstance().getDataStore().deleteCard(id);
		}
		reverseScreenMode();
		refreshData();
	}
	
	/**
	 * Asks for confirmation first; only OK opens the list of export targets.
	 */
	private void onInitiateBatchExport() {
		final Dialog d = new AlertDialog.Builder(this)
		.setTitle(R.string.batch_export)
		.setMessage(R.string.batch_export_confirm)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showBatchExportActions();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
		
		d.show();	
	}
	
	/**
	 * Transcription needs web-sync registration. Without it the user is offered registration for
	 * result, and onActivityResult then runs transcribeProcess whatever the result code was.
	 */
	private void onTranscribeCalled () {
		if (!WebSyncManager.isWebSyncRegistered()) {
			new AlertDialog.Builder(this)
			.setMessage(R.string.transcribe_websync_not_registered)
			.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Intent i = new Intent(ListCardsActivity.this, WebsyncRegisterActivity.class);
					startActivityForResult(i, REQ_TRANSCRIBE);
				}
			})
			.setNegativeButton(R.string.not_now, null)
			.create()
			.show();
		} else {
			transcribeProcess();
		}
	}

	/**
	 * The sort view, an ImageView, gets the sort menu with the current code checked. Anything else
	 * is treated as the expandable list, and only child rows get the per-card or transcription
	 * menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v instanceof ImageView) {
			if (v == findViewById(R.id.sort)) {
				menu.setHeaderTitle("Sort By :");
				getMenuInflater().inflate(R.menu.list_cards_context_sort, menu);

				switch (selected_sort_order) {
				case 1:
					menu.findItem(R.id.name_asc).setCheckable(true);
					menu.findItem(R.id.name_asc).setChecked(true);
					break;
				case 2:
					menu.findItem(R.id.name_desc).setCheckable(true);
					menu.findItem(R.id.name_desc).setChecked(true);
					break;
				case 3:
					menu.findItem(R.id.company_asc).setCheckable(true);
					menu.findItem(R.id.company_asc).setChecked(true);
					break;
				case 4:
					menu.findItem(R.id.company_desc).setCheckable(true);
					menu.findItem(R.id.company_desc).setChecked(true);
					break;
				case 5:
					menu.findItem(R.id.new_asc).setCheckable(true);
					menu.findItem(R.id.new_asc).setChecked(true);
					break;
				case 6:
					menu.findItem(R.id.old_asc).setCheckable(true);
					menu.findItem(R.id.old_asc).setChecked(true);
					break;
				default:
					menu.findItem(R.id.name_asc).setChecked(true);
					break;
				}
			}
		} else {
			// The cast holds because the expandable list is the only other view registered for a
			// context menu.
			final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			final int type = ExpandableListView.getPackedPositionType(info.packedPosition);

			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

				if (v == findViewById(R.id.edit)) {
					getMenuInflater().inflate(R.menu.trans_context_menu, menu);
					menu.setHeaderTitle(R.string.transcriptions);
				} else {
					getMenuInflater().inflate(R.menu.list_cards_context_menu, menu);
					// The calendar item is hidden below SDK 14.
					if (GeneralUtils.getSdkInt() < 14) {
						menu.findItem(R.id.calendar_event).setVisible(false);
					}

					// With a managed package license the export item is retitled, and
					// onContextItemSelected then opens SalesForceActivity directly.
					if (SharePrefsDataProvider.getInstance().getManagedPackageLicense()) {
						menu.findItem(R.id.export_connect).setTitle("Export to Salesforce");
					}
				}
			}
		}
	}

	/**
	 * Handles sort picks and per-card and transcription actions. Sort picks save the code and
	 * reload. Actions that launch their own flow return true at once; everything else reaches the
	 * reload at the end and returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == R.id.for_sort) {
			if (item.getItemId() == R.id.name_asc)
				selected_sort_order = 1;
			else if (item.getItemId() == R.id.name_desc)
				selected_sort_order = 2;
			else if (item.getItemId() == R.id.old_asc)
				selected_sort_order = 6;
			else if (item.getItemId() == R.id.new_asc)
				selected_sort_order = 5;
			else if (item.getItemId() == R.id.company_asc)
				selected_sort_order = 3;
			else if (item.getItemId() == R.id.company_desc)
				selected_sort_order = 4;
			// Saved with commit, so onCreate restores this order next time.
			ScanBizCardApplication.getInstance().getSharedPreferences().edit()
					.putInt("LIST_SORT_ORDER", selected_sort_order).commit();
			// The adapters' selections are reset, but selectedCards is left to the pruning that
			// loadCards does.
			fetchRecords();
			adapter.resetSelectedCardList();
			ladapter.resetSelectedCardList();
		} else {
			// These stay 0 when the long-pressed row was not a child, so a per-card action would
			// then act on the first child of the first group.
			int groupPos = 0;
			int childPos = 0;
			final CardListAdapter adp = adapter;
			final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
					.getMenuInfo();

			final int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			}

			boolean cardsProcessed = false;

			// Walks every card currently held by the grouped adapter, not the whole store, and
			// changes its status in place.
			if (item.getGroupId() == R.id.trans_group) {
				final int gCount = adp.getGroupCount();

				for (int i = 0; i < gCount; i++) {
					int cCount = adp.getChildrenCount(i);
					for (int j = 0; j < cCount; j++) {
						BizCard card = (BizCard) adp.getChild(i, j);

						// Each pending card (status 1) becomes 6 and refunds one credit. Three
						// pending cards raise the credits by 3.
						if (item.getItemId() == R.id.cancel_pending_requests) {
							if (card.getManualTranscriptionStatus() == 1) {
								cardsProcessed = true;
								card.setManualTranscriptionStatus(6);
								ManualTranscriptionManager.getInstance().setCredits(ManualTranscriptionManager.getInstance().getCredits() + 1);
							}
						} else if (item.getItemId() == R.id.dismiss_all_cards) {
							// Statuses 5, 3 and 4 become 7 and count as processed. Status 6
							// becomes 8 but does not count, so a list holding only status-6 cards
							// still shows "No cards to dismiss".
							if (card.getManualTranscriptionStatus() == 5
									|| card.getManualTranscriptionStatus() == 3
									|| card.getManualTranscriptionStatus() == 4) {
								cardsProcessed = true;
								card.setManualTranscriptionStatus(7);
							} else if (card.getManualTranscriptionStatus() == 6) {
								card.setManualTranscriptionStatus(8);
							}
						} else if (item.getItemId() == R.id.dismiss_reviewed_cards) {
							// Status 5 becomes 7 and status 6 becomes 8, and both count as
							// processed.
							if (card.getManualTranscriptionStatus() == 5) {
								cardsProcessed = true;
								card.setManualTranscriptionStatus(7);
							} else if (card.getManualTranscriptionStatus() == 6) {
								cardsProcessed = true;
								card.setManualTranscriptionStatus(8);
							}
						}
					}
				}

				// When no card matched, a dialog explains why nothing changed. The method still
				// goes on to reload at the end.
				if (!cardsProcessed) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this)
							.setNeutralButton("Close", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					if (item.getItemId() == R.id.cancel_pending_requests) {
						dialog.setMessage("No pending transcription requests.");
					} else if (item.getItemId() == R.id.dismiss_all_cards) {
						dialog.setMessage("No cards to dismiss.");
					} else if (item.getItemId() == R.id.dismiss_reviewed_cards) {
						dialog.setMessage("No cards to dismiss.");
					}
					dialog.show();
				}
			} else if (item.getGroupId() == R.id.list_card_group) {
				// The card under the long-pressed row, found from the packed group and child
				// positions.
				final BizCard clickedCard = (BizCard) adp.getChild(groupPos, childPos);

				Intent i = null;
				if (item.getItemId() == R.id.edit_card) {
					i = new Intent(this, ReviewScannedDataActivity.class);
					i.putExtra("card_id", clickedCard.getId());
					i.putExtra("edit_card", true);
				} else if (item.getItemId() == R.id.delete_card) {
					
					// Deletion waits for confirmation. The method returns true at once, and the
					// dialog reloads the list itself after the delete.
					new AlertDialog.Builder(this)
					.setTitle(R.string.delete_card)
					.setMessage(R.string.confirm_delete_caadd_tord)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							SBCAnalytics.getInstance().addEvent("CardsList_Delete");
							clickedCard.delete();
							refreshData();
						}
					}).setNegativeButton(R.string.no, null).show();
					return true;
					
				} else if (item.getItemId() == R.id.send_to_friend) {
					GeneralUtils.sendToFriend(this, clickedCard, R.string.send_to_friend_subject, clickedCard.toString(),
							R.string.send_to_friend);
					return true;
				} else if (item.getItemId() == R.id.quick_intro) {
					final Dialog d = QuickIntro.getQuickIntroDialog(this, clickedCard);
					d.setOwnerActivity(this);
					d.show();
					return true;
				} else if (item.getItemId() == R.id.export_connect) {
					// With a managed package license the card goes straight to SalesForceActivity;
					// otherwise the export chooser opens.
					if (SharePrefsDataProvider.getInstance().getManagedPackageLicense()) {
						final Intent intent = new Intent(this, SalesForceActivity.class);
						intent.putExtra("card_id", clickedCard.getId());
						startActivity(intent);
					} else {
						showExportActions(clickedCard.getId(), clickedCard);
						mLastId = (int) info.id;
					}
					return true;
				} else if (item.getItemId() == R.id.change_folder) {
					// Reuses the batch move with a one-card list, so the card also leaves the open
					// folder.
					List<Long> cardIds = new ArrayList<Long>();
					cardIds.add(clickedCard.getId());
					moveFolder(cardIds, false /* NoCopy */);
					return true;
				} else if (item.getItemId() == R.id.calendar_event) {
					Intent intent = new Intent(this, AddReminderActivity.class);
					intent.putExtra("type", 3);
					intent.putExtra("card", clickedCard.getId());
					startActivity(intent);
					return true;
				} else if (item.getItemId() == R.id.connect_on_linkedin) {
					i = new Intent(this, LinkedInActivity.class);
					i.putExtra("card_id", clickedCard.getId());
				}
				// Only edit and connect set an intent here. Those are started and the list
				// reloaded so changes show on return.
				if (i != null) {
					startActivity(i);
					refreshData();
					return true;
				}
			}
		}
		// Reached by transcription actions and by items that nothing above handled. Returning
		// false lets normal menu processing go on.
		refreshData();
		return false;
	}
	
	/**
	 * Sort code 6 orders by creation date from oldest to newest; any other code, including 5,
	 * orders from newest to oldest. Creation dates must be non-null.
	 */
	private Comparator<BizCard> getCardComparator() {
		return new Comparator<BizCard>() {
			@Override
			public int compare(BizCard object1, BizCard object2) {
				// This reads the field at sort time, not the sort_order passed to loadCards.
				return (selected_sort_order == 6)?
						object1.getCreationDate().compareTo(object2.getCreationDate()):
						object2.getCreationDate().compareTo(object1.getCreationDate());
			}
		};
	}
	
	/**
	 * Codes 1 and 3 sort group titles A to Z, and other codes Z to A, ignoring case and outer
	 * spaces. Titles "b" and " A" come out as " A", "b" in ascending order.
	 */
	private Comparator<GroupCards> getGroupComparator() {
		return new Comparator<GroupCards>() {
			@Override
			public int compare(GroupCards object1, GroupCards object2) {
				return (selected_sort_order == 1 || selected_sort_order == 3)?
						object1.getGroupTitle().trim().toLowerCase().compareTo(object2.getGroupTitle().trim().toLowerCase()):
						object2.getGroupTitle().trim().toLowerCase().compareTo(object1.getGroupTitle().trim().toLowerCase());
			}
		};
	}
	
    private int mLastId = 0;
    
	/**
	 * Chooser for sending one card. Item 0 emails the card in place. Items 1 to 3 open an activity
	 * with "card_id" and record a vote of 1 on the card.
	 */
	private void showExportActions(final long id, final BizCard clickedCard) {
		String[] items1 = { "Email Card", "Salesforce", "SugarCRM", "MailerMailer" };
		final String[] items = items1;
		// Each row's icon is chosen by position, so items and icons have to keep the same order.
		final ListAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.item_row, items1) {
			class ViewHolder {
				ImageView icon;
				TextView title;
			}

			// A single holder field is reused by every call and is rebuilt or taken from the row's
			// tag on each call.
			ViewHolder holder;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				if (convertView == null) {

					convertView = inflater.inflate(R.layout.item_row, null);

					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.title = (TextView) convertView.findViewById(R.id.title);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				Drawable drawable = null;
				if (position == 0) {
					drawable = getResources().getDrawable(R.drawable.folder_email);
				} else if (position == 1) {
					drawable = getResources().getDrawable(R.drawable.folder_salesforce);
				} else if (position == 2) {
					drawable = getResources().getDrawable(R.drawable.folder_sugarcrm);
				}else if (position == 2) {
					drawable = getResources().getDrawable(R.drawable.folder_daylight);
				} else if (position == 3) {
					drawable = getResources().getDrawable(R.drawable.mailermailer);
				} else if (position == 4) {
					drawable = getResources().getDrawable(R.drawable.folder_data);
				}

				holder.title.setText(items[position]);
				holder.icon.setImageDrawable(drawable);

				return convertView;
			}
		};

		AlertDialog.Builder buil = new AlertDialog.Builder(this);
		buil.setTitle("Forward/Export to...");

		buil.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				Intent i = null;
				if (item == 0) {
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("ExportType", "Email");
					SBCAnalytics.getInstance().addEventWithParam("CardsList_ExportTo", param);
					GeneralUtils.sendToFriend(ListCardsActivity.this, clickedCard, R.string.send_to_friend_subject,
							clickedCard.toString(), R.string.send_to_friend);
				} else if (item == 1) {
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("ExportType", "Salesforce");
					SBCAnalytics.getInstance().addEventWithParam("CardsList_ExportTo", param);
					i = new Intent(ListCardsActivity.this, SalesForceActivity.class);
				} else if (item == 2) {
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("ExportType", "SugarCRM");
					SBCAnalytics.getInstance().addEventWithParam("CardsList_ExportTo", param);
					i = new Intent(ListCardsActivity.this, SugarActivity.class);
				}  else if (item == 3) {
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("ExportType", "MailerMailer");
					SBCAnalytics.getInstance().addEventWithParam("CardsList_ExportTo", param);
					i = new Intent(ListCardsActivity.this, MailerMailer.class);
				} else if (item == 4) {
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("ExportType", "Jigsaw");
					SBCAnalytics.getInstance().addEventWithParam("CardsList_ExportTo", param);
					i = new Intent(ListCardsActivity.this, JigsawActivity.class);
				}
				// Only items that produced an intent launch an activity and vote; the email path
				// has already sent by then.
				if (i != null) {
					i.putExtra("card_id", id);
					startActivity(i);
					BizCard.instance(id).submitVote(1);
				}

				dialog.dismiss();
			}
		});

		AlertDialog dia = buil.create();
		dia.show();
	}
	
	/**
	 * Lite editions are offered only the first target. The second, a CSV file, is built by
	 * prepBatchExcelExport.
	 */
	private void showBatchExportActions() {
		// The edition counts as lite when its name matches the lite_edition string, ignoring case.
		final boolean liteEdition = VersionUtils.getEdition().equalsIgnoreCase(ScanBizCardApplication.getInstance().getString(R.string.lite_edition));
		
		String[] items1 = null;
		
		if (liteEdition) {
			items1 = new String[] {"Salesforce"};
		} else {
			items1 = new String[] {"Salesforce", "Excel"};
		}
		
		final String[] ss = items1;
		
		final ListAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.item_row, items1) {
			class ViewHolder {
				ImageView icon;
				TextView title;
			}

			ViewHolder holder;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				if (convertView == null) {

					convertView = inflater.inflate(R.layout.item_row, null);

					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.title = (TextView) convertView.findViewById(R.id.title);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				Drawable drawable = null;
				if (position == 0) {
					drawable = getResources().getDrawable(R.drawable.folder_salesforce);
				} else if (position ==1){
					drawable = getResources().getDrawable(R.drawable.icon_excel);
				}

				holder.title.setText(ss[position]);
				holder.icon.setImageDrawable(drawable);

				return convertView;
			}
		};

		AlertDialog.Builder buil = new AlertDialog.Builder(this);
		buil.setTitle("Forward/Export to...");

		buil.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Positions match the item array: 0 starts the batch export screen and 1 writes
				// and shares the CSV.
				if (item == 0) {
					prepBatchSalesforceExport();
				}
				else if (item == 1) {
					prepBatchExcelExport();
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("ExportType", "Excel");
					SBCAnalytics.getInstance().addEventWithParam("CardsList_ExportTo", param);
				}
				
				dialog.dismiss();
			}
		});

		AlertDialog dia = buil.create();
		dia.show();
	}
	
	/**
	 * REQ_BATCH_ADD with RESULT_OK reports the counts and leaves edit mode. Any other result code
	 * leaves the screen in edit mode with the selection kept. REQ_TRANSCRIBE continues
	 * transcription whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_BATCH_ADD) {
			if (resultCode == Activity.RESULT_OK) {
				StringBuilder info = new StringBuilder();
				// With numOk 4 and numFail 1 the toast has two lines, a success count of 4 and a
				// failure count of 1. The second line is left out when numFail is 0.
				info.append(getString(R.string.batch_add_success)).append(": ").append(data.getIntExtra("numOk", 0));
				final int numFail = data.getIntExtra("numFail", 0);
				if (numFail > 0) {
					info.append("\n").append(getString(R.string.batch_add_fail)).append(": ").append(numFail);
				}
				reverseScreenMode();
				Toaster.t(this, info.toString());
			}	
		} else if (requestCode == REQ_TRANSCRIBE) {
			transcribeProcess();
		}
		
	}
	
	/**
	 * Splits the selection into cards with stored transcription status 0, which can be sent, and
	 * all others, which are ignored. It then refuses, reports too few credits or asks for
	 * confirmation.
	 */
	private void transcribeProcess() {
		final int numCredits = ManualTranscriptionManager.getInstance().getCredits();
		
		final ArrayList<Long> transcribeCards = new ArrayList<Long>();
		final ArrayList<Long> ignoredCards = new ArrayList<Long>();
		
		
		// The status is read from the data store for each card id.
		for (Long cardId : selectedCards) {
			final int transcribeStatus = ScanBizCardApplication.getInstance().getDataStore().getManualTranscriptionStatus(cardId);
			
			if (transcribeStatus == 0) {
				transcribeCards.add(cardId);
			} else {
				ignoredCards.add(cardId);
			}
		}
		
		// Every selected card already has a status, so nothing would be sent. The plural message
		// is used when more than one card is ignored.
		if (ignoredCards.size() == selectedCards.size()) {
			String message;
			if (ignoredCards.size() > 1) {
				message = getResources().getString(R.string.transcribe_already_exist_many);
			} else {
				message = getResources().getString(R.string.transcribe_already_exist_one);	
			}
			final Dialog d = new AlertDialog.Builder(this)
			.setMessage(message)
			.setNeutralButton(R.string.ok, null)
			.create();
			
			d.show();
			
		} else if (numCredits < transcribeCards.size()) {
			// Credits are compared with eligible cards only: 3 credits against 4 eligible cards is
			// refused, while 4 or more credits go on.
			new AlertDialog.Builder(this)
			.setMessage(R.string.transcribe_insufficient_credits)
			.setNeutralButton(R.string.ok, null)
			.create()
			.show();
			
		} else {
			// For example 2 eligible cards and 5 credits give a notice built from "2" and "5".
			String message = String.format(getString(R.string.transcribe_notice_pt1_multi), String.valueOf(transcribeCards.size())) + 
			" " + 
			String.format(getString(R.string.transcribe_notice_pt2), String.valueOf(numCredits));
			
			// The dialog cannot be cancelled, so one of the two buttons must be pressed, and both
			// leave edit mode and reload.
			new AlertDialog.Builder(this)
			.setMessage(message)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					reverseScreenMode();
					refreshData();
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Status is checked again through BizCard, so cards that reached 1 or 2 in the
					// meantime are skipped and no credit is spent on them. Each card sent spends
					// one credit locally.
					for (long id : transcribeCards) {
						if (BizCard.instance(id).getManualTranscriptionStatus() != 1
								&& BizCard.instance(id).getManualTranscriptionStatus() != 2) {
							BizCard.instance(id).setManualTranscriptionStatus(1);
							ManualTranscriptionManager.getInstance().useCreditLocally();
							SBCAnalytics.getInstance().addEvent("CardsList_Transcription");
						}
					}
					reverseScreenMode();
					refreshData();
				}
			})
			.setCancelable(false)
			.create()
			.show();
		}
	}
	
	/**
	 * Needs the advanced-features flag and a non-empty selection. The ids go to
	 * SalesforceBatchExportScreen as the ArrayList itself under "cardIds". Edit mode is not left
	 * here.
	 */
	private void prepBatchSalesforceExport() {
		if (SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures()) {
			if (selectedCards.size() > 0) {
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("ExportType", "Salesforce");
				SBCAnalytics.getInstance().addEventWithParam("CardsList_ExportTo", param);
				final Intent i = new Intent(this, SalesforceBatchExportScreen.class);
				// ArrayList is Serializable, so the list is sent through the Serializable putExtra
				// overload.
				i.putExtra("cardIds", selectedCards);
				startActivity(i);
			}
		} else {
			new AlertDialog.Builder(this)
			.setMessage("Batch export to Salesforce is only available as part of our SBC Enterprise license. You may still export individual cards to Salesforce by touching one card, then exporting from the following screen.")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface d, int which) {
					
				}
			}).show();
		}
		
	}
	
	/**
	 * This writes fenbetec.csv in the SD files directory, overwriting any earlier export. The
	 * file has one header row and one row per selected card.
	 */
	private void prepBatchExcelExport() {
		// Files go to the app's SD directory, which is created when missing.
		final File dir = ScanBizCardApplication.getSDFilesDirectory();
		
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
		// A fixed name, so each export replaces the previous file.
		final File file = new File(dir, "fenbetec.csv");

		FileOutputStream fos;
		try {
			// Opening a FileOutputStream truncates any existing file.
			fos = new FileOutputStream(file);
			final Writer csvWriter = new OutputStreamWriter(fos);

			// Write header row.
			csvWriter.append("First Name").append(",");
			csvWriter.append("Last Name").append(",");
			csvWriter.append("Company").append(",");
			csvWriter.append("Department").append(",");
			csvWriter.append("Job Title").append(",");
			csvWriter.append("Phone").append(",");
			csvWriter.append("Other Phone").append(",");
			csvWriter.append("Business Phone").append(",");
			csvWriter.append("Home Phone").append(",");
			csvWriter.append("Mobile Phone").append(",");
			csvWriter.append("Business Fax").append(",");
			csvWriter.append("E-mail Address").append(",");
			csvWriter.append("Web Page").append(",");
			csvWriter.append("Web Page 2").append(",");

			csvWriter.append("Business Address").append(",");
			csvWriter.append("Business City").append(",");
			csvWriter.append("Business State").append(",");
			csvWriter.append("Business Postal Code").append(",");
			csvWriter.append("Business Country").append(",");

			csvWriter.append("Address 2").append(",");
			csvWriter.append("City 2").append(",");
			csvWriter.append("State 2").append(",");
			csvWriter.append("Zip 2").append(",");
			csvWriter.append("Country 2").append(",");

			csvWriter.append("Address 3").append(",");
			csvWriter.append("City 3").append(",");
			csvWriter.append("State 3").append(",");
			csvWriter.append("Zip 3").append(",");
			csvWriter.append("Country 3").append(",");

			csvWriter.append("Address 4").append(",");
			csvWriter.append("City 4").append(",");
			csvWriter.append("State 4").append(",");
			csvWriter.append("Zip 4").append(",");
			csvWriter.append("Country 4").append(",");

			csvWriter.append("Notes").append(",");
			csvWriter.append("Date Created");

			// 36 columns in all: 14 contact fields, 4 addresses of 5 parts each, notes and date.
			// Each row writes the same 36 values in that order.
			for (long cardId : selectedCards) {
				// Write row.
				csvWriter.append("\n");

				final BizCard card = BizCard.instance(cardId);

				// Fields default to unquoted empty strings; found values are quoted by csvString.
				String fName = "", lName = "", company = "", department = "", jobTitles = "", phone = "", otherPhone = "", businessPhone = "", homePhone = "", mobilePhone = "", businessFax = "", email = "", websiteOne = "", websiteTwo = "", notes = "", date = "";

				if (!CommonUtils.isEmpty(card.getBizCardName().getFirstName()))
					fName = csvString(card.getBizCardName().getFirstName());

				if (!CommonUtils.isEmpty(card.getBizCardName().getLastName()))
					lName = csvString(card.getBizCardName().getLastName());

				if (!CommonUtils.isEmpty(card.getNotes()))
					notes = csvString(card.getNotes());

				Date cardCreationDate = card.getCreationDate();
				if (cardCreationDate != null) {
					// A two-digit day, a short month name in the default locale, and a two-digit
					// year; 5 March 2014 gives "05-Mar-14". This value is not quoted.
					SimpleDateFormat formatDate = new SimpleDateFormat("dd-MMM-yy");
					date = formatDate.format(cardCreationDate);
				}

				// Only the first two websites are exported; the list must be non-null.
				List<String> website = card.getWebsites();
				if (website.size() > 1) {
					websiteOne = csvString(website.get(0));
					websiteTwo = csvString(website.get(1));
				} else if (website.size() > 0)
					websiteOne = csvString(website.get(0));

				// Four address slots of address, city, state, zip and country, matching the
				// header's four address groups.
				String[][] addressArray = new String[][] { { "", "", "", "", "" }, { "", "", "", "", "" },
						{ "", "", "", "", "" }, { "", "", "", "", "" } };

				try {
					int count = 0;

					// Each map entry fills the next slot in the map's iteration order. A fifth
					// entry would index past the array, and the catch below would then keep the
					// slots filled so far.
					HashMap<Integer, ArrayList<ScanItem>> data = card.getAddresses();
					for (ArrayList<ScanItem> scans : data.values()) {
						for (ScanItem scan : scans)
							switch (scan.getType()) {
							case OCRElementTypeAddress:
								addressArray[count][0] = csvString(scan.getData());
								break;
							case OCRElementTypeCity:
								addressArray[count][1] = csvString(scan.getData());
								break;
							case OCRElementTypeState:
								addressArray[count][2] = csvString(scan.getData());
								break;
							case OCRElementTypeZipCode:
								addressArray[count][3] = csvString(scan.getData());
								break;
							case OCRElementTypeCountry:
								addressArray[count][4] = csvString(scan.getData());
								break;
							}
						count++;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// When a card has several items of one type, the last one wins. Only the work
				// email type fills the email column.
				for (ScanItem item : card.getScannedItems()) {
					switch (item.getType()) {
					case OCRElementTypeCompany:
						company = csvString(item.getData());
						break;
					case OCRElementTypeDepartment:
						department = csvString(item.getData());
						break;
					case OCRElementTypeTitle:
						jobTitles = csvString(item.getData());
						break;
					case OCRElementTypePhoneNumber:
						phone = csvString(item.getData());
						break;
					case OCRElementTypePhoneOther:
						otherPhone = csvString(item.getData());
						break;
					case OCRElementTypePhoneWork:
						businessPhone = csvString(item.getData());
						break;
					case OCRElementTypePhoneHome:
						homePhone = csvString(item.getData());
						break;
					case OCRElementTypePhoneCell:
						mobilePhone = csvString(item.getData());
						break;
					case OCRElementTypePhoneFax:
						businessFax = csvString(item.getData());
						break;
					case OCRElementTypeEmailWork:
						email = csvString(item.getData());
						break;
					}
				}

				csvWriter.append(fName).append(",");
				csvWriter.append(lName).append(",");
				csvWriter.append(company).append(",");
				csvWriter.append(department).append(",");
				csvWriter.append(jobTitles).append(",");
				csvWriter.append(phone).append(",");
				csvWriter.append(otherPhone).append(",");
				csvWriter.append(businessPhone).append(",");
				csvWriter.append(homePhone).append(",");
				csvWriter.append(mobilePhone).append(",");
				csvWriter.append(businessFax).append(",");

				csvWriter.append(email).append(",");
				csvWriter.append(websiteOne).append(",");
				csvWriter.append(websiteTwo).append(",");

				// Writes the 20 address cells slot by slot, each followed by a comma.
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 5; j++)
						csvWriter.append(addressArray[i][j]).append(",");
				}

				csvWriter.append(notes).append(",");
				csvWriter.append(date);
			}

			csvWriter.flush();
			// Closing the writer also closes the wrapped file stream.
			csvWriter.close();
			
			// A file URI pointing at the CSV is attached as the stream of a send intent.
			final Uri uri = Uri.fromFile(file);
			
			// Edit mode is left before the share sheet opens, which also clears selectedCards.
			reverseScreenMode();

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "FenbeTec Contacts (" + folder.getName() + ")");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "[Created by FenbeTec for the Android - www.contactsapp.example]");
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.setType("text/html");

			startActivity(sendIntent);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Quotes a CSV field, doubling any embedded quotes
	private String csvString(String data) {
		// String.valueOf turns null into the text "null". He said "hi" becomes "He said ""hi""",
		// wrapped in quotes.
		return "\"" + String.valueOf(data).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Unregisters the receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mIntentReceiver);
	}

	/**
	 * Reloads on every return, so changes made in other screens appear, and records in preferences
	 * that the app is open.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("app_open", true).commit();
	}

	/**
	 * Loads on a new thread after a 500 ms pause. The cards are filtered on that thread, then
	 * either grouped and sorted or sorted as a flat list. Results are posted to the UI thread,
	 * which swaps them into groups or cards. The context and edit flag are not used.
	 */
	@SuppressWarnings("unused")
	private void loadCards(final Context mContext, final boolean isEdit, final int sort_order,
			final int filter_order) {
		Runnable getCard = new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Runs off the UI thread, so it must not touch views.
				List<BizCard> list = folder.getFilteredCards(filter_order);

				// Drop selections for cards that are no longer in the list
				final ArrayList<Long> cardIds = new ArrayList<Long>();

				for (BizCard card : list) {
					cardIds.add(card.getId());
				}
				// This task is posted before the one that installs the results, and posts from one
				// thread run in order, so pruning is done before the new list shows.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Iterator<Long> it = selectedCards.iterator();
						while (it.hasNext()) {
							final Long cardId = it.next();
							if (!cardIds.contains(cardId))
								it.remove();
						}
					}
				});

				List<?> list1;
				
				// Sort codes 5 and 6, or an empty result, skip grouping. With an empty result both
				// lists end up empty.
				if(!list.isEmpty() && sort_order != 5 && sort_order != 6) {
					ArrayList<GroupCards> item = CommonUtils.convertCardsIntoGroup(list, sort_order);
					Collections.sort(item, getGroupComparator());
					list1 = item;
				} else {
					// Sorts the filtered list itself in place by creation date.
					Collections.sort(list, getCardComparator());
					list1 = list;
				}

				final List<?> result = list1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						groups.clear();
						cards.clear();

						// The flat list gets cards for codes 5 and 6, and every other code fills
						// groups, matching what setScreenMode will show.
						if((sort_order == 5 || sort_order == 6)) {
							cards.addAll((List<BizCard>) result);
						} else {
							groups.addAll((ArrayList<GroupCards>) result);
						}

						notifyUI();
					}
				});
			}
		};

		final Thread thread = new Thread(getCard);
		thread.start();
	}
	
	/**
	 * Called on the UI thread, where runOnUiThread runs the task at once. It resets the empty
	 * text, chooses the visible list and expands the groups.
	 */
	private void notifyUI() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				emptyView.setText(R.string.empty);
				setScreenMode();
				refreshList();
			}
		});
	}

	public boolean getEditMode() {
		return editMode;
	}
	
	/**
	 * Called when the user leaves for another app: marks the app as closed in preferences and
	 * stops the floating service.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("app_open", false).commit();
		stopService(new Intent(this, ServiceFloating.class));
	}

}
