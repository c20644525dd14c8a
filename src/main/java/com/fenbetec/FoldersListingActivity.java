/*
 * Lists the user's folders under a set of built-in header rows, opens the chosen folder, and lets
 * the user create, rename and delete folders. onCreate adds the special folders once as selectable
 * list headers, and each onResume binds the user folders from a fresh database cursor that onStop
 * closes. An edit mode, switched only by editFolder, turns user rows into checkable items whose
 * ids collect in selectedFolders; the bottom-bar buttons act on that selection. While the screen
 * is resumed, a handler task polls for new transcriptions every five seconds. The activity also
 * owns a BillingManager and exposes it through BillingProvider.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.elrito.data.CBSigCapData;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenbetec.billing.BillingManager;
import com.fenbetec.billing.BillingProvider;
import com.fenbetec.billing.InAppViewController;
import com.fenbetec.listing.CardsListingActivity;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.widgets.ServiceFloating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class FoldersListingActivity extends ParentActionBarListActivity implements View.OnClickListener, BillingProvider {
	
	/**
	 * Reassigned in onCreate; the polling task passes it as the context for the transcription
	 * alert.
	 */
	Activity activity = this;
	/**
	 * Maps each header row view to its special Folder, so refreshSpecialFolders can rewrite the
	 * header labels and counts; filled only by addSpecialFolder.
	 */
	private HashMap<View, Folder> fakeFolderViews;
	private Handler mHandler = new Handler();
	/**
	 * Flipped only by editFolder; the row click handler, bindView, the options menu, back and home
	 * all branch on it.
	 */
	private boolean isEdit = false;
	/**
	 * Row ids of the checked user folders; the rename and delete actions read it, and editFolder
	 * and deleteFolder clear it.
	 */
	private ArrayList<Long> selectedFolders = new ArrayList<Long>();
	private FloatingActionButton addFolderBtn;
	/**
	 * Counts polling runs from 0 to 12, so the more costly sync check runs once per twelve runs.
	 */
	private int checkTranscriptionCount = 0;

	// Google Play
	private InAppViewController mViewController;
	private BillingManager mBillingManager;

	/**
	 * Each run shows any new-transcription alert and reschedules itself 5000 ms later, so it
	 * repeats until onPause removes it. Every twelfth run, about once a minute, it starts a sync,
	 * but only when some card is still in transcription status.
	 */
	private Runnable checkForNewTranscriptionsTask = new Runnable() {
		@Override
		public void run()
		{
			ManualTranscriptionManager.getInstance().checkAndShowNewTranscriptionsAlert(activity);
			mHandler.postDelayed(this, 5000);
			checkTranscriptionCount += 1;
			// Example: runs 1 to 11 only check for alerts; run 12 resets the counter to 0 and may
			// call syncNow.
			if (checkTranscriptionCount == 12) {
				checkTranscriptionCount = 0;
				if (ScanBizCardApplication.getInstance().getDataStore().isCardInTranscriptionStatus()) {
					ManualTranscriptionSyncManager.getInstance().syncNow();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_folders_listing);
		activity = this;
		addFolderBtn = findViewById(R.id.addFolder);
		addFolderBtn.setOnClickListener(this);
		findViewById(R.id.rename).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.rename).setEnabled(false);
		findViewById(R.id.delete).setEnabled(false);
		// The map must exist before initializeFolder, because addSpecialFolder stores each header
		// view in it.
		fakeFolderViews = new HashMap<View, Folder>();

		// Headers are added once here, before onResume sets any list adapter.
		initializeFolder();

		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos, long rowId) {

				// In edit mode, only rows tagged with a Cursor by bindView toggle selection;
				// header rows carry a String tag and are ignored. The return keeps edit-mode taps
				// from opening the folder.
				if (isEdit) {
					Object obj = itemView.getTag();
					if (obj instanceof Cursor) {
						// For cursor rows the adapter reports the "_id" column as rowId, so it is
						// the folder's database id.
						long folderId = rowId;
						if (selectedFolders.contains(folderId)) {
							// folderId is a primitive long; no remove(long) overload exists, so it
							// is boxed and removed by value, not by index.
							selectedFolders.remove(folderId);
							((CheckableLayout) itemView).setChecked(false);
							itemView.setBackgroundColor(Color.TRANSPARENT);
						}
						else {
							selectedFolders.add(folderId);
							((CheckableLayout) itemView).setChecked(true);
						}

						// Button states follow the count. One selection enables rename and delete,
						// two or more enable only delete, and none disables both; for example, two
						// selections show "DELETE(2)" with rename greyed out.
						int count = selectedFolders.size();
						if (count == 1) {
							findViewById(R.id.rename).setEnabled(true);
							findViewById(R.id.delete).setEnabled(true);
						}
						else if (count > 0){
							findViewById(R.id.rename).setEnabled(false);
							findViewById(R.id.delete).setEnabled(true);
						}
						else {
							findViewById(R.id.rename).setEnabled(false);
							findViewById(R.id.delete).setEnabled(false);
						}

						((Button) findViewById(R.id.delete)).setText(count > 0 ? "DELETE(" + selectedFolders.size() + ")" : "DELETE");
					}
					return;
				}

				// For a header this returns the Folder passed to addHeaderView; for a user row it
				// returns the Folder built by the adapter's overridden getItem.
				Folder f = (Folder) parent.getItemAtPosition(pos);
				Intent intent;
				if (f.getSpecialType().equalsIgnoreCase("Transcriptions")) {
					// Without a registered transcription sync, the user is sent to registration
					// instead of the transcription list.
					if (!ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered()) {
						intent = new Intent(FoldersListingActivity.this, WebsyncRegisterActivity.class);
					} else {
						intent = new Intent(FoldersListingActivity.this, HumanTranscriptionDetailActivity.class);
						if (!CommonUtils.isEmpty(f.getSpecialType()))
							intent.putExtra("specialType", f.getSpecialType());
					}
					startActivity(intent);

				} else {
					intent = new Intent(FoldersListingActivity.this, CardsListingActivity.class);
					if (VersionUtils.debug()) {
						intent = new Intent(FoldersListingActivity.this, CardsListingActivity.class);
					}
					// Both the Folder object and its id go to the cards screen, plus the special
					// type when one is set.
					intent.putExtra("folder", f);
					intent.putExtra("folderId", f.getId());

					if (!CommonUtils.isEmpty(f.getSpecialType()))
						intent.putExtra("specialType", f.getSpecialType());
					startActivity(intent);
				}
			}
		});

		setActionTitle("Folders");
		initializeActionBar(true);

		setIcon();
		createBillingProvider();
	}

	/**
	 * Adds the header rows in a fixed order; only All and Default are unconditional. Conference
	 * badges need both the en_US default locale and the isUSAStore preference, and Recent needs at
	 * least one stored card.
	 */
	private void initializeFolder() {
		addSpecialFolder(Folder.SPECIAL_TYPE_ALL, getResources().getDrawable(R.drawable.ic_folder_all));
		addSpecialFolder(Folder.SPECIAL_TYPE_DEFAULT, getResources().getDrawable(R.drawable.ic_folder_default));
		if (ManualTranscriptionManager.getInstance().isEnabled()) {
			addSpecialFolder(Folder.SPECIAL_TYPE_TRANSCRIPTIONS, getResources().getDrawable(R.drawable.ic_folder_transcriptions));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean showFoldersOption = Locale.getDefault().toString().equalsIgnoreCase("en_US") && prefs.getBoolean("isUSAStore", false);
		if (showFoldersOption) {
			addSpecialFolder(Folder.SPECIAL_TYPE_CONFERENCE_BADGES, getResources().getDrawable(R.drawable.ic_folder_all));
		}
		if (ScanBizCardApplication.getInstance().getDataStore().getNumberOfCards() > 0) {
			addSpecialFolder(Folder.SPECIAL_TYPE_RECENT, getResources().getDrawable(R.drawable.ic_folder_sample));
		}
		// Any one of the three conditions shows the email-capture folder. Setting the flag keeps
		// it shown on later launches, even once folder 997 and the accounts are empty.
		if (SharePrefsDataProvider.getInstance().isESCFolderActive() || ScanBizCardApplication.getInstance().getDataStore().getCardsInFolder(997L).getCount() > 0 || CBSigCapData.getInstance().getAccountCount() > 0) {
			SharePrefsDataProvider.getInstance().setESCFolderActive();
			addSpecialFolder(Folder.SPECIAL_TYPE_EMAIL_CAPTURE, getResources().getDrawable(R.drawable.folder_esc));
		}
	}

	@Override
	protected void onStop() {
		// Closes the cursor that onResume bound; the next onResume binds a new cursor and adapter.
		super.onStop();
		((CursorAdapter) getListAdapter()).getCursor().close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the polling loop started in onResume, because the task would otherwise keep
		// rescheduling itself.
		mHandler.removeCallbacks(checkForNewTranscriptionsTask);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Header counts can change while the screen is away, so their labels are rewritten on
		// every resume.
		refreshSpecialFolders();

		Cursor foldersCursor = Folder.getFoldersCursor();

		// Column indexes are looked up once and captured by bindView, rather than found again for
		// every row.
		final int folderColIndex = foldersCursor.getColumnIndex("name");
		final int idColIndex = foldersCursor.getColumnIndex("_id");

		setListAdapter(new ResourceCursorAdapter(this, R.layout.list_folders_item, foldersCursor) {

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				TextView text = (TextView) view.findViewById(R.id.SimpleTextView);
				// Each row reads "name (count)", with the card count queried from the data store
				// every time the row is bound.
				text.setText(cursor.getString(folderColIndex) + " (" + ScanBizCardApplication.getInstance().getDataStore().getNumberOfCardsInFolder(Long.valueOf(cursor.getLong(idColIndex))) + ")");
				text.setTypeface(ScanBizCardApplication.getInstance().getRobotoTypeFace());
				// The checkbox shows only in edit mode. The Cursor tag is what marks a row as a
				// user folder for the click handler.
				view.findViewById(R.id.CardCheckBox).setVisibility(isEdit ? View.VISIBLE : View.GONE);
				view.setTag(cursor);
			}

			@Override
			public Object getItem(int position) {
				// Wraps the cursor row in a Folder, which the click handler receives through
				// getItemAtPosition.
				return new Folder((Cursor) super.getItem(position));
			}
		});

		mHandler.post(checkForNewTranscriptionsTask);
		// Marks the app as open; onUserLeaveHint writes false to the same key.
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("app_open", true).commit();

		// Purchases are queried only once the billing manager exists and reports response code 0.
		if (mBillingManager != null
				&& mBillingManager.getBillingClientResponseCode() == 0) {
			mBillingManager.queryPurchases();
		}
	}

	private void refreshList() {
		((CursorAdapter) getListAdapter()).getCursor().requery();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_folders_options_menu, menu);

		// Edit mode hides search, the edit item and the add button; editFolder calls
		// invalidateOptionsMenu so this runs again on each mode switch.
		if (isEdit) {
			menu.findItem(R.id.search).setVisible(false);
			menu.findItem(R.id.edit_folder).setVisible(false);
			addFolderBtn.setVisibility(View.GONE);
		} else {
			menu.findItem(R.id.search).setVisible(true);
			menu.findItem(R.id.edit_folder).setVisible(true);
			addFolderBtn.setVisibility(View.VISIBLE);
		}

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		((EditText) searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.WHITE);
		((EditText) searchView.findViewById(R.id.search_src_text)).setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});
		searchView.findViewById(R.id.search_src_text).setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
			View searchCloseIcon = searchView.findViewById(R.id.search_close_btn);
			// The close and magnifier views are looked up by id and restyled only when present.
			if (searchCloseIcon !=null){
				((ImageView) searchCloseIcon).setImageResource(R.drawable.ic_action_cancel);
			}
			View searcMagIcon = searchView.findViewById(R.id.search_mag_icon);
			if(searcMagIcon !=null){
				((ImageView) searcMagIcon).setImageResource(R.drawable.ic_action_search);
			}
				((ImageView) searchView.findViewById(R.id.search_button)).setImageResource(R.drawable.ic_action_search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home, like back, leaves edit mode instead of closing the screen.
		case android.R.id.home:	if(isEdit){
			editFolder();
		}else{
			finish();
		}
		return true;
		case R.id.edit_folder:
			// Switches into edit mode and then falls through to return false.
			editFolder();
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		if(isEdit){
			editFolder();
		}else{
			finish();
		}
	}
	private void createNewFolder() {

		// When the user may not create another folder, an upgrade dialog shows instead of the name
		// prompt.
		if (!VersionUtils.mayUserCreateFolder()) {
			VersionUtils.showUpgradeDialog(this, R.string.upgarde_folders);
		} else {
			AddEditFolder(false);
		}
	}

	/**
	 * One dialog serves both create and rename; the isEdit parameter shadows the field and chooses
	 * the titles and the branch taken on confirm.
	 */
	private void AddEditFolder(final boolean isEdit) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(isEdit?"Rename Folder":"Create Folder");
		builder.setMessage(isEdit?"Enter the new folder name you wish to use.":"Enter the folder name you wish to use.");

		final EditText input = new EditText(this);
		input.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// A rename is prefilled with the first selected folder's name, with the cursor at its end;
		// a create starts empty.
		String inputText = isEdit && selectedFolders.size()>0?new Folder(selectedFolders.get(0).longValue()).getName():"";
		input.setText(inputText);
		input.setSelection(inputText.length());
		builder.setView(input);

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String folderName = input.getText().toString().trim();

				// Input is trimmed first, so a name of only spaces counts as blank and gets the
				// blank-name error.
				if (folderName.length() > 0) {

					if (!isEdit) {


						// Names matching any system folder, in any letter case, are rejected
						// before the duplicate check.
						if (folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_ALL) ||
								folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_DEFAULT) ||
								folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_RECENT) ||
								folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_TRANSCRIPTIONS) ||
								folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_CONFERENCE_BADGES) ||
								folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_EMAIL_CAPTURE)) {

							Dialog d = DialogUtils.makeDialog(FoldersListingActivity.this, "", "You can not create a folder same as system folders.").create();
							d.show();

						} else if (Folder.isFolderExists(folderName)) {
							Dialog d = DialogUtils.makeDialog(FoldersListingActivity.this, "", "You already have a folder named " + folderName).create();
							d.show();
						} else {
							SBCAnalytics.getInstance().addMixpanelEvent("folder_create");
							// createNew returning null means the folder was not created, which is
							// reported to the user.
							if (Folder.createNew(folderName) == null) {
								Dialog d = DialogUtils.makeDialog(FoldersListingActivity.this, "", "Unable to create new folder.").create();
								d.show();
							}

						}
						// Runs after every create attempt, including rejected ones.
						refreshList();

					} else {

						if (selectedFolders.size() > 0) {

							if (folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_ALL) ||
									folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_DEFAULT) ||
									folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_RECENT) ||
									folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_TRANSCRIPTIONS) ||
									folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_CONFERENCE_BADGES) ||
									folderName.equalsIgnoreCase(Folder.SPECIAL_TYPE_EMAIL_CAPTURE)) {

								Dialog d = DialogUtils.makeDialog(FoldersListingActivity.this, "", "You can not create a folder same as system folders.").create();
								d.show();

							} else {

								// Rename is enabled only when exactly one folder is selected, so
								// this loop normally runs once.
								for (long folderId : selectedFolders) {
									if (Folder.isFolderExistsEditCase(folderName)) {
										Dialog d = DialogUtils.makeDialog(FoldersListingActivity.this, "", "You already have a folder named " + folderName).create();
										d.show();
									} else if (Folder.editName(folderId, folderName) == -1) {
										Dialog d = DialogUtils.makeDialog(FoldersListingActivity.this, "", "Unable to rename folder.").create();
										d.show();
									}
								}
								refreshList();
								// A finished rename leaves edit mode, which clears the selection.
								editFolder();
							}

						}
					}

				} else {
					Dialog d = DialogUtils.makeDialog(FoldersListingActivity.this, "", "Folder name cannot be blank.").create();
					d.show();
				}
			}
		});

		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Toggles edit mode and resets everything tied to it: the selection, both buttons, list
	 * choices, bottom bar and title. It then rebuilds the menu and rebinds the rows so checkboxes
	 * appear or disappear.
	 */
	private void editFolder(){
		isEdit = !isEdit;
		selectedFolders.clear();
		findViewById(R.id.rename).setEnabled(false);
		findViewById(R.id.delete).setEnabled(false);
		((Button) findViewById(R.id.delete)).setText(selectedFolders.size() > 0 ? "DELETE(" + selectedFolders.size() + ")" : "DELETE");
		getListView().clearChoices();
		if (isEdit) {
			findViewById(R.id.bottonBar).setVisibility(View.VISIBLE);
			setActionTitle("Select Folders");
			setIcon();
		} else {
			findViewById(R.id.bottonBar).setVisibility(View.GONE);
			setActionTitle("Folders");
			setIcon();
		}

		invalidateOptionsMenu();
		getListView().invalidateViews();
		refreshSpecialFolders();

	}
	/**
	 * Inflates the same row layout the user folders use and tags it with the special name, a
	 * String, so edit mode ignores it. It is registered as a selectable header whose data is a
	 * Folder carrying only that special type.
	 */
	private void addSpecialFolder(String specialFolderName, Drawable icon) {
		LayoutInflater li = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.list_folders_item, null);
		view.setTag(specialFolderName);
		Folder folder = new Folder();
		folder.setSpecialType(specialFolderName);
		if(icon!=null)
			((ImageView) view.findViewById(R.id.folderIcon)).setImageDrawable(icon);
		getListView().addHeaderView(view, folder, true);
		fakeFolderViews.put(view, folder);
	}

	private void refreshSpecialFolders() {
		Iterator<Map.Entry<View, Folder>> i = fakeFolderViews.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<View, Folder> e = i.next();
			TextView text = (TextView) e.getKey().findViewById(R.id.SimpleTextView);
			Folder folder = e.getValue();
			text.setText(folder.getName() + " (" + folder.getSize() + ")");
			text.setTypeface(ScanBizCardApplication.getInstance().getRobotoTypeFace());
			// In edit mode the header checkbox is INVISIBLE rather than GONE, so it keeps its
			// space and the header labels line up with the user rows.
			e.getKey().findViewById(R.id.CardCheckBox).setVisibility(isEdit ? View.INVISIBLE : View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addFolder:
			createNewFolder();
			break;
		case R.id.rename:
			AddEditFolder(true);
			break;
		case R.id.delete:
			// Asks for confirmation first, using the plural title and message when more than one
			// folder is selected.
			new android.app.AlertDialog.Builder(this).setMessage(selectedFolders.size()>1?R.string.del_folders_message : R.string.del_folder_message).setTitle(selectedFolders.size()>1?R.string.del_folders_title: R.string.del_folder_title).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteFolder();
				}
			}).setNegativeButton("Cancel", null).show();
			break;
		default:
			break;
		}
	}
	private void deleteFolder(){
			// Each selected folder is deleted along with its cards, and the cursor is requeried
			// after each deletion.
			for (long folderId : selectedFolders) {
				Folder folder = new Folder(folderId);
				folder.deleteFolderWithCards();
				refreshList();
			}
		
		selectedFolders.clear();
		// Delete is reachable only in edit mode, so this toggle always returns to normal mode.
		editFolder(); // set edit = false.
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app marks it closed and stops the floating service.
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("app_open", false).commit();
		stopService(new Intent(this, ServiceFloating.class));
	}

	//**Google Play*//
	private void createBillingProvider() {
		// The view controller is created first because its update listener is passed to the
		// BillingManager.
		mViewController = new InAppViewController();
		mBillingManager = new BillingManager(this, mViewController.getUpdateListener());
	}

	@Override
	public BillingManager getBillingManager() {
		return mBillingManager;
	}

	@Override
	public boolean isPremiumPurchased() {
		// Delegates to the view controller, which receives purchase updates from the billing
		// manager.
		return mViewController.isPremiumPurchased();
	}
	//**Google Play*//

}
