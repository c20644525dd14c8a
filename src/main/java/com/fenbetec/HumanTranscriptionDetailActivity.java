/*
 * Shows the cards sent for manual transcription, with credits, search, sort and batch actions.
 * onCreate builds the views and a CardsAdapter over a transcriptions-type Folder, and the adapter
 * reports back through onLoad, onStartOperation and onClicked. While the screen is resumed, a
 * Handler task polls every 5 seconds for new transcriptions and asks for a sync on every twelfth
 * run. Context menu items either change the data store directly or enter an edit mode, where a
 * selection bar runs delete, export or add-to-contacts on the selected cards. The dialogs and
 * onActivityResult leave that mode through disableEdit, and the chosen sort order is kept in
 * shared preferences under MT_LIST_SORT_ORDER.
 */
package com.fenbetec;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrito.util.CBFont;
import com.fenbetec.billing.BillingManager;
import com.fenbetec.billing.BillingProvider;
import com.fenbetec.billing.InAppViewController;
import com.fenbetec.listing.adapters.CardsAdapter;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.preference.SettingsTranscriptionActivity;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.util.Toaster;
import com.ui.SBCDialogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The adapter uses this activity as its Loader and PosSelector callbacks. As a BillingProvider, it
 * exposes the BillingManager created in onCreate.
 */
public class HumanTranscriptionDetailActivity extends AppCompatActivity implements View.OnClickListener, CardsAdapter.Loader, CardsAdapter.PosSelector,BillingProvider {

  /**
   * Request code passed to requestPermissions for the two contacts permissions and matched again
   * in onRequestPermissionsResult.
   */
  private int CONTACTS_PERMISSION_CONSTANT = 100;
  /**
   * Request code for the app-details settings screen, which is opened after the contacts
   * permission is denied.
   */
  private int REQUEST_PERMISSION_SETTINGS = 101;
  private ProgressBar progressBar;
  private TextView empty;
  private CardsAdapter adapter;
  /**
   * Index into R.array.mt_sort_array. It is restored from preferences in onCreate, passed to
   * searchList, and used to tick the current row in the sort popup.
   */
  private int selectedSortOrder;
  /**
   * Screen position of the sort button, set in onWindowFocusChanged and used to place the sort
   * popup. It stays null until the window's focus first changes.
   */
  private Point point;
  private ProgressDialog progressDialog;
  private InAppViewController mViewController;
  private BillingManager mBillingManager;
  /**
   * Counts poll runs so that a sync is considered once every 12 runs, that is 12 × 5 s = about one
   * minute.
   */
  private int checkTranscriptionCount = 0;
  /**
   * Created while the activity is constructed on the main thread, so the poll task runs there and
   * may touch views.
   */
  private Handler mHandler = new Handler();
  /**
   * Position of the last card the adapter reported through onClicked. A value of -1 means none
   * yet; otherwise onResume refreshes that item.
   */
  private int selectedCardPosition = -1;
  /**
   * The task reposts itself before the sync check, so the 5-second loop keeps running until
   * onPause removes it.
   */
  private Runnable checkForNewTranscriptionsTask = new Runnable() {
    @Override
    public void run() {
      // The list is redrawn only when the manager reports new transcriptions.
      if (ManualTranscriptionManager.getInstance().checkAndShowNewTranscriptionsAlert(HumanTranscriptionDetailActivity.this)) {
        adapter.notifyDataSetChanged();
      }
      mHandler.postDelayed(this, 5000);
      ++checkTranscriptionCount;
      // Example: on runs 12, 24, 36 and so on, the counter reaches 12 and resets to 0. syncNow is
      // called only if some card is still in transcription status.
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
    setContentView(R.layout.activity_human_transcription_detail);
    // The dialog is not cancelable, so an operation announced through onStartOperation is closed
    // only by onLoad.
    progressDialog = new ProgressDialog(this);
    progressDialog.setCancelable(false);
    // The default of 0 selects the first entry of the sort array.
    selectedSortOrder = ScanBizCardApplication.getInstance().getSharedPreferences().getInt("MT_LIST_SORT_ORDER", 0);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
    progressBar = (ProgressBar) findViewById(R.id.progress);
    empty = (TextView) findViewById(R.id.empty);
    setSupportActionBar(toolbar);
    // Both header buttons open context menus. onClick calls showContextMenu on them, and
    // onCreateContextMenu tells them apart by view.
    registerForContextMenu(findViewById(R.id.moreOptions));
    registerForContextMenu(findViewById(R.id.manageTranscription));

    // The controller's update listener receives billing updates, and isPremiumPurchased later
    // reads from the same controller.
    mViewController = new InAppViewController();
    mBillingManager = new BillingManager(this, mViewController.getUpdateListener());
    ((ImageView) findViewById(R.id.back)).setOnClickListener(this);
    findViewById(R.id.moreOptions).setOnClickListener(this);
    findViewById(R.id.manageTranscription).setOnClickListener(this);

    ((TextView) findViewById(R.id.title)).setText(CBFont.forActionBar(R.string.home_mt_title));
    TextView email = ((TextView) findViewById(R.id.email));
    email.setTypeface(CBFont.TYPEFACE.museoSans300());
    // Shows the stored sync email, or an empty label when none is saved.
    email.setText(ScanBizCardApplication.getInstance().getSharedPreferences().getString("websync_email", ""));
    ((ImageButton) findViewById(R.id.settings)).setOnClickListener(this);

    TextView credits = ((TextView) findViewById(R.id.credits));
    credits.setTypeface(CBFont.TYPEFACE.museoSans100());
    // The credit count is read once here and is not refreshed while the screen stays open.
    credits.setText(String.valueOf(ManualTranscriptionManager.getInstance().getCredits()));
    ((TextView) findViewById(R.id.credits_remaining)).setTypeface(CBFont.TYPEFACE.museoSans300());
    Button btnAddCredits = (Button) findViewById(R.id.add_credits);
    btnAddCredits.setTypeface(CBFont.TYPEFACE.museoSans300());
    btnAddCredits.setOnClickListener(this);
    TextView btnSort = (TextView) findViewById(R.id.sort_cards);
    btnSort.setTypeface(CBFont.TYPEFACE.museoSans500());
    btnSort.setOnClickListener(this);
    // A new Folder marked with the transcriptions special type tells the adapter which cards to
    // load. The activity is passed as both Loader and PosSelector.
    Folder folder = new Folder();
    folder.setSpecialType(Folder.SPECIAL_TYPE_TRANSCRIPTIONS);
    adapter = new CardsAdapter(folder, 7, this, this);
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);

    EditText search = (EditText) findViewById(R.id.search);

    // Every text change re-filters the adapter using the current sort order.
    search.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          String value = s.toString();
          // An empty value shows every loaded card again (searchList handles the empty key).
          adapter.searchList(value,selectedSortOrder);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    });
  }


  /**
   * The adapter calls this when a load finishes. It closes any operation dialog, hides the initial
   * progress bar, turns off edit mode in the adapter, and shows the empty label only when there
   * are no items.
   */
  @Override
  public void onLoad() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressBar.setVisibility(View.GONE);
    adapter.setEditMode(false);
    empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Polling starts at once on each resume. onPause removes the task, so posts do not pile up
    // across pause and resume cycles.
    mHandler.post(checkForNewTranscriptionsTask);
    if(selectedCardPosition != -1){
      // Refreshes the card opened last, since it may have changed while another screen was shown.
      adapter.updateItem(selectedCardPosition);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    mHandler.removeCallbacks(checkForNewTranscriptionsTask);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Both menus inflate the same resource. The More menu hides cancel-pending and mark-reviewed;
    // any other view, here the Manage Transcription button, hides delete, export, add to address
    // book and the cover-flow view.
    super.onCreateContextMenu(menu, v, menuInfo);
    if(v == findViewById(R.id.moreOptions)) {
      menu.setHeaderTitle("More");
      getMenuInflater().inflate(R.menu.human_transcription_menu, menu);
      menu.findItem(R.id.cancel_pending_requests).setVisible(false);
      menu.findItem(R.id.markReviewed).setVisible(false);
    }else{
      menu.setHeaderTitle("Manage Transcription");
      getMenuInflater().inflate(R.menu.human_transcription_menu, menu);
      menu.findItem(R.id.delete).setVisible(false);
      menu.findItem(R.id.exportTo).setVisible(false);
      menu.findItem(R.id.addToAddressBook).setVisible(false);
      menu.findItem(R.id.dView).setVisible(false);

    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The three batch actions only enter selection mode; the other items act at once.
    switch (item.getItemId()) {
      case R.id.addToAddressBook:
      case R.id.delete:
      case R.id.exportTo:
        enabledEdit(item.getItemId());
        return true;
      case R.id.cancel_pending_requests:
        // Cards in status codes 15 and 1 are checked. If neither has any, an alert is shown and
        // nothing changes.
        boolean pendingExist = ScanBizCardApplication.getInstance().getDataStore().transcriptionStatusCount(15);
        boolean inbackground = ScanBizCardApplication.getInstance().getDataStore().transcriptionStatusCount(1);
        if(!pendingExist && !inbackground) {
          SBCDialogFactory.INSTANCE.showAlertDialog(this, "No Pending Transcription Requests", null);
          return true;
        }
        // Moves the matching cards to status 0, drops the cached card so it is not reused, then
        // reloads the list.
        ScanBizCardApplication.getInstance().getDataStore().modifyTranscriptionFromScreen(0);
        ScanBizCardApplication.getInstance().deleteCachedBizCard();
        adapter.refreshList();
        return true;
      case R.id.dView:
        // An empty Folder plus the special-type extra opens the cover-flow view on the
        // transcription cards.
        Folder folder = new Folder();
        Intent cardDetailsActivity = new Intent(this, ListCardsCoverFlowActivity.class);
        cardDetailsActivity.putExtra("folder", folder);
        cardDetailsActivity.putExtra("specialType", Folder.SPECIAL_TYPE_TRANSCRIPTIONS);
        startActivity(cardDetailsActivity);
        return true;
      case R.id.markReviewed:
        // Same pattern as cancel: if cards exist in status 4 or 3, they are set to 5 and the list
        // reloads.
        boolean transcriptoinReviewedExist = ScanBizCardApplication.getInstance().getDataStore().transcriptionStatusCount(4);
        boolean transcriptoinMobilizedExist = ScanBizCardApplication.getInstance().getDataStore().transcriptionStatusCount(3);
        if(!transcriptoinReviewedExist && !transcriptoinMobilizedExist) {
          SBCDialogFactory.INSTANCE.showAlertDialog(this, "There are no reviewed cards to hide", null);
          return true;
        }
        ScanBizCardApplication.getInstance().getDataStore().modifyTranscriptionFromScreen(5);
        ScanBizCardApplication.getInstance().deleteCachedBizCard();
        adapter.refreshList();
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Turns on selection mode and wires up the selection bar. The toggle label flips between
   * Deselect All and Select All, and the action button's label and click behaviour depend on the
   * menu item that started it. Listeners are replaced on each call, so the most recent action
   * wins.
   */
  private void enabledEdit(int viewId) {
    adapter.setEditMode(true);
    findViewById(R.id.selectionOptions).setVisibility(View.VISIBLE);
    TextView action = (TextView) findViewById(R.id.action);
    final TextView deselectAll = (TextView) findViewById(R.id.deselectAll);
    deselectAll.setText("Deselect All");
    deselectAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The current label decides the action. With "Deselect All" showing, every selection is
        // cleared and the label becomes "Select All", and the reverse on the next tap.
        boolean select = !deselectAll.getText().equals("Deselect All");

        adapter.setSelection(select);
        deselectAll.setText(select ? "Deselect All" : "Select All");
      }
    });

    switch (viewId) {
      case R.id.addToAddressBook:
        action.setText("Add To Address Book");
        break;
      case R.id.delete:
        action.setText("Delete");
        break;
      case R.id.exportTo:
        action.setText("Export To");
        break;
      default:
        break;
    }

    action.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty selection only shows an alert and stays in edit mode.
        if (adapter.getSelectedCardIds().isEmpty()) {
          SBCDialogFactory.INSTANCE.showAlertDialog(HumanTranscriptionDetailActivity.this, "Please select some cards", null);
        } else {
          switch (viewId) {
            case R.id.addToAddressBook:
              // Both contacts permissions must be granted (0 is PERMISSION_GRANTED) before adding.
              // Otherwise an explanation dialog leads to the system request, whose answer arrives
              // in onRequestPermissionsResult.
              if ((ActivityCompat.checkSelfPermission(HumanTranscriptionDetailActivity.this, Manifest.permission.WRITE_CONTACTS) == 0 && ActivityCompat.checkSelfPermission(HumanTranscriptionDetailActivity.this, Manifest.permission.READ_CONTACTS) == 0)) {
                addToAddressBookRun();
              } else {
                AlertDialog manageAddressBookAccess = new AlertDialog.Builder(HumanTranscriptionDetailActivity.this)
                                                          .setMessage("In Order to save cards to your address book,we need to access your contacts.")
                                                          .setTitle("Let ExampleApp Access Contacts")
                                                          .setPositiveButton("Give Access", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                              ActivityCompat.requestPermissions(HumanTranscriptionDetailActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_CONSTANT);
                                                            }
                                                          })
                                                          .setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                              dialog.dismiss();
                                                            }
                                                          })
                                                          .create();
                manageAddressBookAccess.show();
              }
              break;
            case R.id.delete:
              AlertDialog deleteInfo = new AlertDialog.Builder(HumanTranscriptionDetailActivity.this)
                                           .setTitle(R.string.delete_card)
                                           .setMessage(R.string.confirm_delete_caadd_tord)
                                           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                               // Both buttons leave edit mode, but only Yes deletes
                                               // the selected cards.
                                               adapter.deleteCards();
                                               disableEdit();
                                             }
                                           })
                                           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                               disableEdit();
                                             }
                                           })
                                           .show();
              break;
            case R.id.exportTo:
              // Collects the ids of the selected cards for the export screen.
              ArrayList<Long> selectedCard = new ArrayList<Long>();  
              for (BizCard card : adapter.getSelectedCards()){
                selectedCard.add(card.getId());
              }
              onInitiateBatchExport(selectedCard);
              break;
            default:
              break;
          }
        }
      }
    });
  }

  /**
   * Users without premium get the upgrade dialog, unless the default locale is en_US and the
   * isUSAStore flag is set. Otherwise the selected card ids go as a long array to the contacts
   * screen, whose result comes back under request code 100.
   */
  void addToAddressBookRun() {
    boolean isUsApp = Locale.getDefault().toString().equalsIgnoreCase("en_US") && ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("isUSAStore", false);
    if (!isUsApp && !VersionUtils.isPremium()) {
      VersionUtils.showUpgradeDialog(this);
    } else {
      SBCAnalytics.getInstance().addMixpanelEvent("cardsList_addnab");
      Intent intent = new Intent(this, AddToContactsActivity.class);
      intent.putExtra("isBatchMode", true);
      List<Long> ids = new ArrayList<>();
      for (BizCard card : adapter.getSelectedCards()){
        ids.add(card.getId());
      }
      intent.putExtra("card_id", toArray(ids));
      startActivityForResult(intent, 100);
    }
  }

  /**
   * Unboxes the ids in list order; an empty list gives an empty array.
   */
  private long[] toArray(List<Long> ids) {
    long[] idArray = new long[ids.size()];
    int i = 0;
    for (long id : ids) {
      idArray[i++] = id;
    }
    return idArray;
  }

  /**
   * Asks for confirmation before opening batch export with the ids and a fixed folder name. The
   * export result returns under 104, while Cancel only leaves edit mode.
   */
  private void onInitiateBatchExport(final ArrayList<Long> selectedCards) {
    new AlertDialog.Builder(HumanTranscriptionDetailActivity.this)
        .setTitle(CBFont.getMuseo700Font(R.string.batch_export))
        .setMessage(CBFont.getMuseo300Font(R.string.batch_export_confirm))
        .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            Intent exportIntent = new Intent(HumanTranscriptionDetailActivity.this, ForwardExportBatchActivity.class);
            exportIntent.putExtra("cardIds", selectedCards);
            exportIntent.putExtra("folder_name", "Human Transcription");
            startActivityForResult(exportIntent, 104);
          }
        })
        .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            disableEdit();
          }
        })
        .create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result is checked, which matches WRITE_CONTACTS in the request order. If
    // granted, the add runs; if denied, this app's details settings page opens so the user can
    // grant it there.
    if (requestCode == CONTACTS_PERMISSION_CONSTANT && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      addToAddressBookRun();
    } else if (requestCode == CONTACTS_PERMISSION_CONSTANT && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
      Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      Uri uri = Uri.fromParts("package", this.getPackageName(), null);
      intent.setData(uri);
      startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
    }
  }

  private void disableEdit() {
    adapter.setEditMode(false);
    findViewById(R.id.selectionOptions).setVisibility(View.GONE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both known request codes leave edit mode. For 100 with numOk 5 and numFail 2, the toast
    // shows the success line with 5, then a failure line with 2; the failure line is left out when
    // the fail count is 0. Code 104 reloads the list.
    switch (requestCode) {
      case 100:
        disableEdit();
        if (data != null) {
          // show batch add message
          StringBuilder sb = new StringBuilder();
          sb.append(getString(R.string.batch_add_success));
          sb.append(": ");
          sb.append(data.getIntExtra("numOk", 0));
          int fail = data.getIntExtra("numFail", 0);
          if (fail > 0) {
            sb.append("\n");
            sb.append(getString(R.string.batch_add_fail));
            sb.append(": ");
            sb.append(fail);
          }
          Toaster.t(HumanTranscriptionDetailActivity.this, sb.toString());
        }
        break;
      case 104:
        disableEdit();
        adapter.refreshList();
        break;
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.add_credits:
        // Opens the pricing page inside the app's HTML activity rather than in an external
        // browser.
        Intent browserIntent = new Intent();
        browserIntent.setClass(this, HTMLActivity.class);
        browserIntent.setData(Uri.parse("https://www.vendor.example/pricing/#buy-mt"));
        startActivity(browserIntent);
        break;
      case R.id.back:
        finish();
        break;
      case R.id.manageTranscription:
        findViewById(R.id.manageTranscription).showContextMenu();
        break;
      case R.id.moreOptions:
        findViewById(R.id.moreOptions).showContextMenu();
        break;
      case R.id.settings:
        startActivity(new Intent(this, SettingsTranscriptionActivity.class));
        break;
      case R.id.sort_cards:
        showFilterPopup();
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // The first back press leaves selection mode; the next one closes the screen.
    if (adapter.isEditEnabled()){
      disableEdit();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Records the sort button's screen position on each focus change. Positions are only final
    // once the window is laid out and shown.
    super.onWindowFocusChanged(hasFocus);
    int[] location = new int[2];
    TextView button = ((TextView) findViewById(R.id.sort_cards));

    button.getLocationOnScreen(location);
    point = new Point();
    point.x = location[0];
    point.y = location[1];
  }

  /**
   * Shows the sort list as a focusable popup at the sort button's x position, shifted down by a
   * resource value in pixels. Picking a row stores the index, persists it and re-sorts the
   * adapter.
   */
  private void showFilterPopup() {

    int popupWidth = getResources().getInteger(R.integer.mt_sort_popup_width);
    int popupHeight =  getResources().getInteger(R.integer.mt_sort_popup_height);
    int popupOffset = getResources().getInteger(R.integer.mt_sort_popup_offset_y);
    LinearLayout viewGroup = (LinearLayout) findViewById(R.id.popup);
    LayoutInflater layoutInflaterFilter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = layoutInflaterFilter.inflate(R.layout.sort_popup_layout, viewGroup);
    final PopupWindow popup = new PopupWindow(this);
    popup.setContentView(layout);
    popup.setWidth(popupWidth);
    popup.setHeight(popupHeight);
    popup.setFocusable(true);
    // A non-null background lets the popup close when the user touches outside it.
    popup.setBackgroundDrawable(new BitmapDrawable());

    popup.showAtLocation(layout, Gravity.NO_GRAVITY, point.x + 0 , point.y + popupOffset);
    TextView sort_title = (TextView) layout.findViewById(R.id.sort_title);
    sort_title.setTypeface(CBFont.TYPEFACE.museoSans500());
    ListView list = (ListView) layout.findViewById(R.id.list);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    list.setAdapter(getPosAdapter());
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        popup.dismiss();
        // The row position is the index into mt_sort_array, which the adapter and the tick mark
        // both use.
        selectedSortOrder = position;
        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putInt("MT_LIST_SORT_ORDER", selectedSortOrder).apply();
        adapter.applySort();
      }
    });
  }

  /**
   * Rows reuse convertView when one is given. The tick image shows only on the row equal to
   * selectedSortOrder, so the current choice is marked each time the popup opens.
   */
  private BaseAdapter getPosAdapter() {
    return new BaseAdapter() {
      private String[] items = getResources().getStringArray(R.array.mt_sort_array);

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        if (null == convertView) {
          LayoutInflater layoutInflaterFilter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
          row = layoutInflaterFilter.inflate(R.layout.mt_sort_item, null);
        } else {
          row = convertView;
        }

        TextView textView = (TextView) row.findViewById(R.id.title);
        textView.setTypeface(CBFont.TYPEFACE.museoSans300());
        textView.setText(items[position]);
        ImageView imageView = (ImageView) row.findViewById(R.id.selected);
        imageView.setVisibility(selectedSortOrder == position ? View.VISIBLE : View.GONE);
        return row;
      }

      @Override
      public int getCount() {
        return items.length;
      }

      @Override
      public Object getItem(int i) {
        return items[i];
      }

      @Override
      public long getItemId(int i) {
        return 0;
      }
    };
  }

  /**
   * The adapter calls this before a long operation; onLoad dismisses the dialog afterwards.
   */
  @Override
  public void onStartOperation(String operation) {
    progressDialog.setMessage(operation);
    progressDialog.show();
  }

  @Override
  public void onClicked(int position) {
    // Saved so that onResume can refresh this item after the user returns.
    selectedCardPosition = position;
  }

  @Override
  public BillingManager getBillingManager() {
    return mBillingManager;
  }

  @Override
  public boolean isPremiumPurchased() {
    // Answers from the billing view controller's state.
    return mViewController.isPremiumPurchased();
  }
}
