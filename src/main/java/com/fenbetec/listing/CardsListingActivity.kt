/*
 * Lists the business cards of one folder in a RecyclerView backed by CardsAdapter, and runs
 * filtering, sorting, search and batch actions on them: address book, copy, move, delete, export
 * and transcription. When no extras arrive, it falls back to a new folder marked SPECIAL_TYPE_ALL.
 * The adapter calls back through Loader (onStartOperation, onLoad) to show progress and the empty
 * view, and through PosSelector (onClicked) to record which card a context menu acts on. Batch
 * actions run in a fixed order: enabledEdit puts the adapter into edit mode, the bottom action
 * button then acts on adapter.selectedCardIds, and each path finishes in disableEdit. The sort
 * order persists in shared preferences under MT_LIST_SORT_ORDER, while filterOrder lives only in
 * this instance.
 */
package com.fenbetec.listing

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.elrito.util.CBFont
import com.fenbetec.AddToContactsActivity
import com.fenbetec.BizCard
import com.fenbetec.CommonUtils
import com.fenbetec.Folder
import com.fenbetec.ForwardExportActivity
import com.fenbetec.ForwardExportBatchActivity
import com.fenbetec.GeneralUtils
import com.fenbetec.IFolder
import com.fenbetec.ListCardsCoverFlowActivity
import com.fenbetec.ManualTranscriptionManager
import com.fenbetec.ParentActionBarActivity
import com.fenbetec.QuickIntro
import com.fenbetec.R
import com.fenbetec.ReviewScannedDataActivity
import com.fenbetec.SalesForceActivity
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.VersionUtils
import com.fenbetec.WebsyncRegisterActivity
import com.fenbetec.billing.BillingManager
import com.fenbetec.billing.BillingProvider
import com.fenbetec.billing.InAppViewController
import com.fenbetec.databinding.ActivityCardsListingBinding
import com.fenbetec.listing.adapters.CardsAdapter
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager
import com.fenbetec.salesforce.SalesForceManager
import com.fenbetec.salesforce.SharePrefsDataProvider
import com.fenbetec.util.ApplicationConstants
import com.fenbetec.util.SBCAnalytics
import com.fenbetec.util.Toaster
import com.fenbetec.widgets.ServiceFloating
import com.sforce.android.soap.partner.Salesforce
import com.ui.SBCDialogFactory
import com.utility.Utility

import java.util.ArrayList
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as the adapter's Loader and PosSelector, and as a BillingProvider that hands billing code
 * the BillingManager and premium state built in onCreate.
 */
open class CardsListingActivity : ParentActionBarActivity(), BillingProvider, CardsAdapter.Loader, View.OnClickListener, CardsAdapter.PosSelector {

    lateinit var cardsListingBinding: ActivityCardsListingBinding

    /**
     * Taken from the "folderId" extra, defaulting to 0, and forced to 997 when the special type is
     * "Email Capture". processMove checks for 997 to decide whether a moved card is removed from
     * this folder.
     */
    var openFolderId: Long = 0
    /**
     * Created once in onCreate from folder and filterOrder; every later method reads it without a
     * check, so nothing may run before onCreate.
     */
    lateinit var adapter: CardsAdapter
    private lateinit var progressDialog: ProgressDialog
    /**
     * The values 7, 8, 9, 10 and 14 match the no_filter, save_ab, no_save_ab, exp_sf and
     * not_exp_sf_not menu items. It is not saved, so each new instance starts at 7, the no-filter
     * value.
     */
    private var filterOrder = 7
    /**
     * Non-null once onCreate returns; later code dereferences it with !!.
     */
    protected var folder: IFolder? = null
    private lateinit var mIntentReceiver: BroadcastReceiver
    private var specialType: String? = null
    /**
     * When true, onCreateOptionsMenu hides filter, search and select. Nothing in this class sets
     * it, and it is protected.
     */
    protected var isSearch: Boolean = false
    /**
     * Set only by onClicked. While it is null, the single-card context actions do nothing and
     * onResume refreshes no row.
     */
    private var selectedCardPosition: Int? = null
    /**
     * Holds 0 to 5, one value per entry of the sort context menu, and is passed to searchList.
     */
    private var selectedSortOrder = 0
    /**
     * Despite its name, changeFolder fills this with folder ids, not card ids. It keeps the
     * checked folders across creating a new folder, and it is cleared after they are re-checked.
     */
    private val selectedCards = arrayListOf<Long>()

    private lateinit var mViewController: InAppViewController;
    private lateinit var mBillingManager: BillingManager;

    /**
     * Posts to the main thread so it can be called from the IO coroutine in processMove as well as
     * from dialog callbacks. It undoes enabledEdit and rebuilds the menu so that filter and search
     * show again.
     */
    internal fun disableEdit() {
        CoroutineScope(Dispatchers.Main).launch {
            invalidateOptionsMenu()
            adapter.setEditMode(false)
            cardsListingBinding.bottomAction.visibility = View.GONE
            cardsListingBinding.bottomContainer.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cardsListingBinding = ActivityCardsListingBinding.inflate(layoutInflater)
        setContentView(cardsListingBinding.root)
        initializeActionBar(true)
        Salesforce.init(this)
        SBCAnalytics.getInstance().addMixpanelEvent("cards_list")
        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false);
        val prefs = ScanBizCardApplication.instance.sharedPreferences
        // The sort order is read before any search runs, so the first searchList call uses the
        // saved order; it defaults to 0 (name ascending).
        selectedSortOrder = prefs.getInt("MT_LIST_SORT_ORDER", 0)
        val b = intent.extras
        // Whenever any extras exist, a "folder" parcelable must be among them, because it is
        // dereferenced with !! below.
        if (b != null) {
            folder = intent.getParcelableExtra("folder")
            specialType = b.getString("specialType")
            openFolderId = intent.getLongExtra("folderId", 0)
            // A "specialType" extra overrides the folder's own type. A case-insensitive match on
            // "Email Capture" replaces whatever "folderId" carried with 997.
            specialType?.also {
                folder!!.specialType = it
                if (it.equals("Email Capture", ignoreCase = true)) {
                    openFolderId = 997
                }
            }
            adapter = CardsAdapter(folder!!, filterOrder, this, this)
        } else {
            // Without extras, an empty Folder marked SPECIAL_TYPE_ALL drives the adapter and the
            // title.
            folder = Folder()
            folder?.specialType = Folder.SPECIAL_TYPE_ALL
            adapter = CardsAdapter(folder!!, filterOrder, this, this)
        }
        title = folder!!.name
        setActionTitle(folder!!.name)

        cardsListingBinding.more.setOnClickListener(this)
        cardsListingBinding.sort.setOnClickListener(this)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        cardsListingBinding.recyclerView.layoutManager = layoutManager
        cardsListingBinding.recyclerView.itemAnimator = DefaultItemAnimator()
        cardsListingBinding.recyclerView.adapter = adapter

        // Registering these three views lets onClick open the sort and more menus with
        // showContextMenu, and lets a long press on the list open the per-card menu.
        // onCreateContextMenu tells them apart by view identity.
        registerForContextMenu(cardsListingBinding.sort)
        registerForContextMenu(cardsListingBinding.more)
        registerForContextMenu(cardsListingBinding.recyclerView)

        // Builds the alert text from the string extras "isconverted" and "lastactivitydate". For
        // example, "true" with a date gives the converted-with-activity text formatted with that
        // date. Any "isconverted" value other than "true" or "false", including null, falls
        // through to the not-converted, no-activity text. A broadcast without an "id" key reports
        // the lead as deleted.
        mIntentReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == SalesForceManager.SALESFORCE_LEAD_STATUS_INTENT) {
                    val message: String
                    val b = intent.extras
                    message = if (b != null && b.containsKey("id")) {
                        val isConverted = b.getString("isconverted")
                        val lastActivityDateStr = b.getString("lastactivitydate")
                        if (isConverted == "true" && lastActivityDateStr != null) String.format(getString(R.string.salesforce_status_converted_activity), lastActivityDateStr)
                        else if (isConverted == "true" && lastActivityDateStr == null) getString(R.string.salesforce_status_converted_noactivity)
                        else if (isConverted == "false" && lastActivityDateStr != null) String.format(getString(R.string.salesforce_status_notconverted_activity), b.getString("lastactivitydate"))
                        else getString(R.string.salesforce_status_notconverted_noactivity)
                    } else {
                        "Saleforce Error: This lead has been deleted from your Saleforce account"
                    }
                    val alert = AlertDialog.Builder(context)
                            .setTitle(getString(R.string.salesforce_status))
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create()

                    alert.show()
                }
            }
        }
        val intent = IntentFilter()
        intent.addAction(SalesForceManager.SALESFORCE_LEAD_STATUS_INTENT)
        // Registered here and unregistered in onDestroy, so the two calls must stay paired across
        // the lifecycle.
        this.registerReceiver(mIntentReceiver, intent, Context.RECEIVER_EXPORTED)
        setIcon()

        // The BillingManager gets the controller's updateListener, so purchase updates reach
        // mViewController, which isPremiumPurchased reads.
        mViewController = InAppViewController()
        mBillingManager = BillingManager(this, mViewController.updateListener)
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the last card whose menu was used, so changes made in activities launched from
        // that menu show on return.
        selectedCardPosition?.also {
            adapter.updateItem(it)
        }
        // Sets "app_open" to true here; onUserLeaveHint sets it back to false.
        ScanBizCardApplication.instance.sharedPreferences.edit().putBoolean("app_open", true).apply()
        // Purchases are queried again only when the billing client reports response code 0.
        if (mBillingManager.billingClientResponseCode == 0) {
            mBillingManager.queryPurchases();
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mIntentReceiver)
    }

    /**
     * Runs again on every invalidateOptionsMenu call, so item visibility, the Select/Deselect
     * title and the checked filter always follow the current adapter state.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.list_cards_options_menu, menu)
        menu?.also {
            // In edit or search mode the filter and search items are hidden, and select shows only
            // in edit mode outside search.
            val isSearchorEdiMode = adapter.isEditEnabled || isSearch
            it.findItem(R.id.filter).isVisible = !isSearchorEdiMode
            it.findItem(R.id.search).isVisible = !isSearchorEdiMode
            it.findItem(R.id.select).isVisible = adapter.isEditEnabled && !isSearch
            it.findItem(R.id.select).title = if (adapter.selectedCards.isEmpty()) "Select All" else "Deselect All"
            // Marks the item matching filterOrder as checked. The else branch checks no_filter
            // without making it checkable, for values outside the five handled ones.
            when (filterOrder) {
                7 -> {
                    it.findItem(R.id.no_filter).isCheckable = true
                    it.findItem(R.id.no_filter).isChecked = true
                }
                8 -> {
                    it.findItem(R.id.save_ab).isCheckable = true
                    it.findItem(R.id.save_ab).isChecked = true
                }
                9 -> {
                    it.findItem(R.id.no_save_ab).isCheckable = true
                    it.findItem(R.id.no_save_ab).isChecked = true
                }
                10 -> {
                    it.findItem(R.id.exp_sf).isCheckable = true
                    it.findItem(R.id.exp_sf).isChecked = true
                }
                14 -> {
                    it.findItem(R.id.not_exp_sf_not).isCheckable = true
                    it.findItem(R.id.not_exp_sf_not).isChecked = true
                }
                else -> {
                    it.findItem(R.id.no_filter).isChecked = true
                }
            }
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val searchMenuItem = it.findItem(R.id.search)
                    .setIcon(R.drawable.ic_action_search)
            val searchView = MenuItemCompat.getActionView(searchMenuItem) as androidx.appcompat.widget.SearchView;
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

            //Extract the EditText from the search view
            val magImage = searchView.findViewById<View>(R.id.search_button) as ImageView
            magImage.setImageResource(R.drawable.ic_action_search)
            val txtSearchField = searchView.findViewById<EditText>(R.id.search_src_text)

            txtSearchField?.also {
                it.setHintTextColor(Color.WHITE)
                // Assigning filters replaces any existing input filters on the field with the
                // smiley filter only.
                it.filters = arrayOf(CommonUtils.getFilterSmileys())

                searchView.setOnSearchClickListener { }
                // Every keystroke reruns searchList with the current sort order, so results update
                // without a submit.
                it.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(arg0: Editable) {}
                    override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
                    override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                        val query = arg0.toString()
                        // An empty query also searches, so the list matches the cleared field.
                        adapter.searchList(query, selectedSortOrder)
                    }
                })
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each filter item stores its code and passes it to applyFiler. Every selection then rebuilds
     * the menu and notifies the adapter, whichever item was chosen.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {

        when (menuItem.itemId) {
            R.id.filter -> {
            }
            R.id.no_filter -> {
                filterOrder = 7
                adapter.applyFiler(filterOrder)
            }
            R.id.save_ab -> {
                filterOrder = 8
                adapter.applyFiler(filterOrder)
            }
            R.id.no_save_ab -> {
                filterOrder = 9
                adapter.applyFiler(filterOrder)
            }
            R.id.exp_sf -> {
                filterOrder = 10
                adapter.applyFiler(filterOrder)
            }
            R.id.not_exp_sf_not -> {
                filterOrder = 14
                adapter.applyFiler(filterOrder)
            }
            R.id.select -> {
                // Trace: with cards selected, the title becomes "Deselect All", so
                // setSelection(false) runs; with none selected, the title is "Select All" and
                // setSelection(true) runs.
                menuItem.title = if (!adapter.selectedCards.isEmpty()) "Deselect All" else "Select All"
                adapter.setSelection(menuItem.title.toString().equals("Select All", ignoreCase = true))
            }
        }
        invalidateOptionsMenu()
        adapter.notifyDataSetChanged()
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // The more menu hides move, copy and the cover-flow view when the folder's special type
        // equals the badges string, compared ignoring case.
        if (v === cardsListingBinding.more) {
            val ingoreBages = folder!!.specialType.equals(resources.getString(R.string.badges), ignoreCase = true)
            menu.setHeaderTitle("More")
            menuInflater.inflate(R.menu.cards_listing_menu, menu)
            menu.findItem(R.id.move_to).isVisible = !ingoreBages
            menu.findItem(R.id.copy_to).isVisible = !ingoreBages
            menu.findItem(R.id.dView).isVisible = !ingoreBages
            // With a managed package license, the export entry is relabelled for Salesforce; the
            // card menu does the same for export_connect.
            if (SharePrefsDataProvider.getInstance().managedPackageLicense) menu.findItem(R.id.export).title = "Export to Salesforce"
        } else if (v === cardsListingBinding.recyclerView) {
            menuInflater.inflate(R.menu.list_cards_context_menu, menu)
            if (SharePrefsDataProvider.getInstance().managedPackageLicense) menu.findItem(R.id.export_connect).title = "Export to Salesforce"
        } else {
            menu.setHeaderTitle("Sort By :")
            menuInflater.inflate(R.menu.list_cards_context_sort, menu)
            // Checks the entry matching selectedSortOrder; for example, 3 checks new_asc.
            // Out-of-range values check name_asc without making it checkable.
            when (selectedSortOrder) {
                0 -> {
                    menu.findItem(R.id.name_asc).isCheckable = true
                    menu.findItem(R.id.name_asc).isChecked = true
                }
                1 -> {
                    menu.findItem(R.id.name_desc).isCheckable = true
                    menu.findItem(R.id.name_desc).isChecked = true
                }
                2 -> {
                    menu.findItem(R.id.old_asc).isCheckable = true
                    menu.findItem(R.id.old_asc).isChecked = true
                }
                3 -> {
                    menu.findItem(R.id.new_asc).isCheckable = true
                    menu.findItem(R.id.new_asc).isChecked = true
                }
                4 -> {
                    menu.findItem(R.id.company_asc).isCheckable = true
                    menu.findItem(R.id.company_asc).isChecked = true
                }
                5 -> {
                    menu.findItem(R.id.company_desc).isCheckable = true
                    menu.findItem(R.id.company_desc).isChecked = true
                }
                else -> {
                    menu.findItem(R.id.name_asc).isChecked = true
                }
            }
        }
    }

    override fun onContextItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // These six items do not act at once. They switch to edit mode, and the chosen action
            // runs later from the bottom button.
            R.id.addToAddressBook, R.id.copy_to, R.id.delete, R.id.export, R.id.move_to, R.id.request_transcription -> enabledEdit(menuItem)
            R.id.change_folder -> {
                selectedCardPosition?.also {
                    // Marks the card as selected in the adapter before opening the single-choice
                    // move dialog, which later acts on adapter.selectedCardIds.
                    adapter.getItem(it).isSelected = true
                    changeFolder(false)
                }
            }
            R.id.edit_card -> {
                selectedCardPosition?.also {
                    val i = Intent(this, ReviewScannedDataActivity::class.java)
                    val card = adapter.getItem(it)
                    i.putExtra("card_id", card.id)
                    i.putExtra("edit_card", true)
                    startActivity(i)
                }

            }
            R.id.send_to_friend -> {
                selectedCardPosition?.also {
                    GeneralUtils.sendToFriend(this, adapter.getItem(it), R.string.send_to_friend_subject, adapter.getItem(it).toString(), R.string.send_to_friend)
                }
            }
            // On Yes, the card at selectedCardPosition is deleted by id from the data store and
            // the list reloads. No only leaves edit mode.
            R.id.delete_card -> {
                val activity = this
                AlertDialog.Builder(this).setTitle(R.string.delete_card)
                        .setMessage(R.string.confirm_delete_caadd_tord)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            selectedCardPosition?.also {
                                val h = ScanBizCardApplication.instance.dataStore
                                val card = adapter.getItem(it)
                                h.deleteCard(card.id)
                                adapter.refreshList()
                            }

                        }.setNegativeButton(R.string.no) { _, _ -> activity.disableEdit() }
                        .show()

            }
            // With a managed package license, the card goes to SalesForceActivity; otherwise
            // showExportActions opens the general export screen.
            R.id.export_connect -> {
                selectedCardPosition?.also {
                    if (SharePrefsDataProvider.getInstance().managedPackageLicense) {
                        val intent = Intent(this, SalesForceActivity::class.java)
                        intent.putExtra("card_id", adapter.getItem(it).id);
                        startActivity(intent);
                    } else {
                        val addedCard = adapter.getItem(it)
                        showExportActions(addedCard.id);
                    }
                }
            }
            R.id.quick_intro -> {
                selectedCardPosition?.also { QuickIntro.getQuickIntroDialog(this, adapter.getItem(it)).show() }
            }
            R.id.dView -> {
                val i = Intent(this, ListCardsCoverFlowActivity::class.java)
                i.putExtra("folder", folder as Parcelable)
                i.putExtra("specialType", specialType)
                startActivity(i)
            }
            R.id.old_asc -> {
                setSort(2)
            }
            R.id.new_asc -> {
                setSort(3)
            }
            R.id.name_asc -> {
                setSort(0)
            }
            R.id.name_desc -> {
                setSort(1)
            }
            R.id.company_desc -> {
                setSort(5)
            }
            R.id.company_asc -> {
                setSort(4)
            }
            else -> return super.onContextItemSelected(menuItem)
        }
        // Handled items return true so the menu event stops here; unknown items go to the
        // superclass.
        return true
    }

    /**
     * The value is saved before applySort is called without arguments, so the saved order also
     * survives into later instances.
     */
    private fun setSort(position: Int) {
        selectedSortOrder = position
        ScanBizCardApplication.instance.sharedPreferences.edit().putInt("MT_LIST_SORT_ORDER", selectedSortOrder).apply()
        adapter.applySort()
    }

    private fun showExportActions(id: Long) {
        val i = Intent(this, ForwardExportActivity::class.java)
        i.putExtra("card_id", id)
        i.putExtra("screen_view", "list_card")
        startActivity(i)
    }

    /**
     * REQ_BATCH_ADD reports "numOk" and "numFail" from the result. For example, 3 and 1 give two
     * lines, while 3 and 0 give only the success line. Batch add and batch export leave edit mode
     * whatever the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_BATCH_ADD -> {
                if (data != null) {
                    val statusMsg = StringBuilder()
                    statusMsg.append(getString(R.string.batch_add_success)).append(": ").append(data.getIntExtra("numOk", 0))
                    val numFail = data.getIntExtra("numFail", 0)
                    if (numFail > 0) statusMsg.append("\n").append(getString(R.string.batch_add_fail)).append(": ").append(numFail)
                    Toaster.t(this, statusMsg.toString())
                }
                disableEdit()
            }
            REQ_EXPORT_BATCH -> {
                disableEdit()
            }
            REQ_TRANSCRIBE -> {
                // After a successful web-sync registration, transcription is retried for the same
                // selection, which is still held because edit mode was not left.
                if (resultCode == Activity.RESULT_OK) {
                    transcribeProcess()
                }
            }
        }
    }

    /**
     * Starts edit mode with setSelection(true), the same call Select All makes. It labels the
     * bottom button with the menu item's title and sets a new click listener on each call, so the
     * captured menuItem decides the action.
     */
    private fun enabledEdit(menuItem: MenuItem) {
        adapter.setEditMode(true)
        adapter.setSelection(true)
        cardsListingBinding.bottomAction.visibility = View.VISIBLE
        cardsListingBinding.bottomContainer.visibility = View.GONE
        cardsListingBinding.bottomAction.text = menuItem.title
        invalidateOptionsMenu()
        val activity = this

        cardsListingBinding.bottomAction.setOnClickListener {
            // An empty selection only shows an alert and leaves edit mode on.
            if(adapter.selectedCardIds.isEmpty()){
                SBCDialogFactory.showAlertDialog(activity, "Please select some cards", null)
            }else {
                when (menuItem.itemId) {
                    R.id.addToAddressBook -> {
                        // Both WRITE_CONTACTS and READ_CONTACTS are required. If either is
                        // missing, an explanation is shown first, and the request result comes
                        // back through onRequestPermissionsResult under
                        // CONTACTS_PERMISSION_CONSTANT.
                        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) || PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)) {
                            val builder = AlertDialog.Builder(activity)
                            builder.setMessage("In Order to save cards to your address book,we need to access your contacts.")
                                    .setTitle("Let FenbeTec Access Contacts")
                                    .setPositiveButton("Give Access", DialogInterface.OnClickListener { _, _ ->
                                        ActivityCompat.requestPermissions(activity,
                                                arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS),
                                                CONTACTS_PERMISSION_CONSTANT)
                                    })
                                    .setNegativeButton("Don't Allow", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                            builder.create().show()
                        } else addToAddressBookRun()
                    }
                    R.id.copy_to -> {
                        changeFolder(true)
                    }
                    R.id.delete -> {
                        AlertDialog.Builder(activity).setTitle(R.string.delete_card)
                                .setMessage(R.string.confirm_delete_caadd_tord)
                                .setPositiveButton(R.string.yes) { _, _ ->
                                    adapter.deleteCards()
                                    disableEdit()
                                }.setNegativeButton(R.string.no) { _, _ -> disableEdit() }
                                .show()

                    }
                    R.id.export -> this.onInitiateBatchExport(this.adapter.selectedCardIds)
                    R.id.move_to -> changeFolder(false)
                    R.id.request_transcription -> onTranscribeCalled()
                }
            }
        }
    }


    /**
     * Request codes for the contacts permission request and for the app settings screen opened
     * after a denial.
     */
    private val CONTACTS_PERMISSION_CONSTANT = 100
    private val REQUEST_PERMISSION_SETTINGS = 101

    fun addToAddressBookRun() {
        val applicationStore = Locale.getDefault().toString()
        // Since && binds tighter than ||, this reads as (locale "en_US" and "isUSAStore") or
        // premium. For example, an en_GB premium user is allowed, while an en_US user without the
        // store flag or premium gets the upgrade dialog.
        if (applicationStore.equals("en_US", ignoreCase = true) && ScanBizCardApplication.instance.sharedPreferences.getBoolean("isUSAStore", false) || VersionUtils.isPremium()) {
            SBCAnalytics.getInstance().addMixpanelEvent("cardsList_addnab")
            val i = Intent(this, AddToContactsActivity::class.java)
            i.putExtra("isBatchMode", true)
            // Card ids go as a primitive LongArray under "card_id" in batch mode; the result
            // returns under REQ_BATCH_ADD.
            i.putExtra("card_id", toArray(adapter.selectedCardIds))
            startActivityForResult(i, REQ_BATCH_ADD)
        } else {
            VersionUtils.showUpgradeDialog(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults[0] is checked, which is WRITE_CONTACTS, the first permission
        // requested. A grant continues the add, and a denial opens this app's system settings
        // page.
        if (requestCode == CONTACTS_PERMISSION_CONSTANT && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            addToAddressBookRun()
        } else if (requestCode == CONTACTS_PERMISSION_CONSTANT && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS)

        }
    }

    /**
     * The sort and more buttons open the context menus registered in onCreate, instead of waiting
     * for a long press.
     */
    override fun onClick(v: View?) {
        v?.also {
            if (it === cardsListingBinding.more) {
                cardsListingBinding.more.showContextMenu()
            } else if (it === cardsListingBinding.sort) {
                cardsListingBinding.sort.showContextMenu()
            }
        }
    }

    /**
     * Copies the ids in order into a primitive array for the intent extra; for example, [5, 9]
     * becomes longArrayOf(5, 9).
     */
    private fun toArray(selectedCardIds: List<Long>): LongArray {
        val r = LongArray(selectedCardIds.size)
        var i = 0
        for (l in selectedCardIds) r[i++] = l
        return r
    }

    /**
     * Copy mode allows several folders to be checked, and move mode allows one. The isCopy flag is
     * also stored in the global ApplicationConstants.isCardCopied before the dialog is built.
     */
    private fun changeFolder(isCopy: Boolean) {
        ApplicationConstants.isCardCopied = isCopy
        val activity = this
        val listFolder = ListView(activity)
        listFolder.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT))
        val footerNewFolder = LayoutInflater.from(activity).inflate(R.layout.createfolder_button, null) as TextView
        footerNewFolder.setOnClickListener {
            // Saves the ids of the folders checked so far, because the list later gets a new
            // adapter and is re-checked by id.
            if (!isCopy) {
                val pos = listFolder.getCheckedItemPosition()
                selectedCards.add(listFolder.getAdapter().getItemId(pos))
            } else {
                val arrayLen = listFolder.getCount()
                val cbArray = listFolder.getCheckedItemPositions()
                for (i in 0 until arrayLen) {
                    if (cbArray.get(i)) selectedCards.add(listFolder.getAdapter().getItemId(i))

                }
            }
            val alert = AlertDialog.Builder(activity)
            alert.setTitle("Create Folder")
            alert.setMessage("Folder Name")
// Set an EditText view to get user input
            val input = EditText(activity)
            input.filters = arrayOf(CommonUtils.getFilterSmileys())
            input.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT)
            alert.setView(input)
            alert.setPositiveButton(R.string.yes) { _, _ ->
                var value: String = input.getText().toString().trim { it <= ' ' }
                if (value.isNotEmpty()) {
                    if (value.equals(Folder.SPECIAL_TYPE_ALL, ignoreCase = true)
                            || value.equals(Folder.SPECIAL_TYPE_DEFAULT, ignoreCase = true)
                            || value.equals(Folder.SPECIAL_TYPE_RECENT, ignoreCase = true)
                            || value.equals(Folder.SPECIAL_TYPE_TRANSCRIPTIONS, ignoreCase = true) || value.equals(Folder.SPECIAL_TYPE_EMAIL_CAPTURE, ignoreCase = true)) {
                        SBCDialogFactory.showAlertDialog(activity, "You can not create a folder same as system folders.", null)
                    } else if (VersionUtils.mayUserCreateFolder()) {
                        if (Folder.isFolderExists(value)) {
                            SBCDialogFactory.showAlertDialog(activity, "You already have a folder named $value", null)
                        } else {
                            if (Folder.createNew(value) == null) SBCDialogFactory.showAlertDialog(activity, "Unable to create new folder.", null)
                        }
                    } else {
                        VersionUtils.showUpgradeDialog(activity, R.string.upgarde_folders)
                    }
                    // Only a non-blank name reloads the folder list; whether or not creation
                    // succeeded, a new folder appears once the reload runs.
                    listFolder.setAdapter(getAdapter())
                } else {
                    SBCDialogFactory.showAlertDialog(activity, "Folder name cannot be blank.", null)
                }
                // Re-checks each row whose folder id was saved before the reload, then clears the
                // scratch list for the next use.
                val arrayLen = listFolder.getCount()
                for (i in 0 until arrayLen) {
                    if (selectedCards.contains(listFolder.getAdapter().getItemId(i))) listFolder.setItemChecked(i, true)

                }
                selectedCards.clear()
            }.setNegativeButton(R.string.no) { _, _ -> disableEdit() }.show()
        }
        // The footer becomes a row of the list, so ListView.getCount includes it. Its getItemId
        // through the wrapping adapter is -1, which hasAnyItemSelected relies on.
        listFolder.addFooterView(footerNewFolder)
        if (isCopy) listFolder.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE)
        else listFolder.setChoiceMode(ListView.CHOICE_MODE_SINGLE)
        listFolder.setOnItemClickListener(null)
        listFolder.setAdapter(getAdapter())

        val builder = AlertDialog.Builder(activity)
                .setTitle(if (isCopy) "Copy To Folder(s)" else "Move To Folder(s)")
                .setView(listFolder)
                .setPositiveButton(R.string.yes) { _, _ ->
                    // Replaced below after show() so the dialog stays open when nothing is selected
                }.setNegativeButton(R.string.no) { _, _ -> disableEdit() }
        val dialog = builder.create()
        dialog.show()

        // The positive button is replaced after show so that a press with no valid folder keeps
        // the dialog open; only a valid choice dismisses it and starts processMove.
        val goodButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        goodButton.setOnClickListener {
            if (hasAnyItemSelected(listFolder, isCopy)) {
                dialog.dismiss()
                processMove(isCopy, listFolder)
            } else {
                SBCDialogFactory.showAlertDialog(activity, "Please select any folder.", null)
            }
        }
    }

    /**
     * Shows the progress dialog on the caller's thread, then on an IO coroutine reads the checked
     * folder ids and writes each selected card's new folders. onLoad and disableEdit post back to
     * the main thread themselves.
     */
    private fun processMove(isCopy: Boolean, listFolder: ListView) {
        onStartOperation(if (isCopy) "Copying..." else "Moving...")
        CoroutineScope(Dispatchers.IO).launch {
            val folderMoveIds = arrayListOf<Long>()
            if (!isCopy) {
                val pos = listFolder.getCheckedItemPosition()
                folderMoveIds.add(listFolder.getAdapter().getItemId(pos))
            } else {
                val arrayLen = listFolder.getCount()
                val cbArray = listFolder.getCheckedItemPositions()
                for (i in 0 until arrayLen) {
                    if (cbArray.get(i)) folderMoveIds.add(listFolder.getAdapter().getItemId(i))

                }
            }
            for (cardsToMove in adapter.selectedCardIds) {
                // Each card gets a fresh copy of the targets, so one card's appended folder never
                // carries over to the next card.
                val cardFolderIds = ArrayList(folderMoveIds)
                if (!isCopy) {
                    // Moving out of folder 997 sets the copied flag instead of removing the card
                    // from its current folder; any other source folder loses the card first.
                    if (openFolderId == 997L) {
                        ApplicationConstants.isCardCopied = true
                    } else {
                        val h = ScanBizCardApplication.instance.dataStore
                        h.deleteCardToFolder(cardsToMove, openFolderId)
                    }
                } else {
                    val h = ScanBizCardApplication.instance.dataStore
                    // In copy mode the card's current folder is appended so it stays there. For
                    // example, a card in folder 2 copied to 3 and 4 is written with [3, 4, 2].
                    val folderId = h.getFolderId(cardsToMove)
                    if (folderId != null) cardFolderIds.add(folderId)
                }
                if (cardFolderIds.isNotEmpty()) {
                    val h = ScanBizCardApplication.instance.dataStore
                    h.moveCardToFolders(cardsToMove, cardFolderIds)
                }
            }
            onLoad()
            disableEdit()
        }
    }

    /**
     * Move mode needs a checked row whose id is not -1, which rules out the footer. Copy mode
     * accepts any checked position up to getCount, which includes the footer row.
     */
    private fun hasAnyItemSelected(listFolder: ListView, isCopy: Boolean): Boolean {
        if (!isCopy && listFolder.getCheckedItemPosition() != -1) {
            val pos = listFolder.getCheckedItemPosition()
            return listFolder.getAdapter().getItemId(pos) != -1L
        } else if (isCopy) {
            val arrayLen = listFolder.getCount()
            val cbArray = listFolder.getCheckedItemPositions()
            for (i in 0 until arrayLen) {
                if (cbArray.get(i)) return true
            }
        }
        return false
    }

    /**
     * Each call builds a new adapter that loads the folder list once, using the current folder's
     * name or "All Cards" when that is null, so calling it again picks up newly created folders.
     * getItemId returns the folder id that the move and copy code reads.
     */
    private fun getAdapter(): BaseAdapter {
        return object : BaseAdapter() {
            private val mFolders = Folder.getFolders(folder!!.name ?: "All Cards")
            /**
             * Reuses convertView when given, and inflates the checked row layout only for new
             * rows; the text is always set black.
             */
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
                var view = convertView
                if (view == null) {
                    val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    view = vi.inflate(R.layout.checkedtext_item, null)
                }
                val checkedTextView = view.findViewById<View>(android.R.id.text1) as CheckedTextView
                val f = getItem(position) as Folder
                checkedTextView.setTextColor(Color.BLACK)
                checkedTextView.text = f.name
                return view
            }

            override fun getItemId(position: Int): Long {
                return this.mFolders[position].id.toLong()
            }

            override fun getItem(position: Int): Any {
                return this.mFolders[position]
            }

            override fun getCount(): Int {
                return this.mFolders.size
            }

        }
    }

    /**
     * On OK, the selected ids go under "cardIds" with the folder name, and edit mode ends in
     * onActivityResult under REQ_EXPORT_BATCH; Cancel ends it at once.
     */
    private fun onInitiateBatchExport(selectedCards: ArrayList<Long>) {
        val activity = this
        val builder = AlertDialog.Builder(activity)
                .setTitle(CBFont.getMuseo700Font(R.string.batch_export))
                .setMessage(CBFont.getMuseo300Font(R.string.batch_export_confirm))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.ok)) { _, _ ->
                    val i = Intent(activity, ForwardExportBatchActivity::class.java)
                    i.putExtra("cardIds", selectedCards)
                    i.putExtra("folder_name", folder?.name)
                    activity.startActivityForResult(i, REQ_EXPORT_BATCH)
                }.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel)) { _, _ -> activity.disableEdit() }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Request codes read in onActivityResult; REQ_BATCH_ADD shares the value 100 with
     * CONTACTS_PERMISSION_CONSTANT, which is used only for permission requests.
     */
    companion object {
        const val REQ_BATCH_ADD = 100
        const val REQ_TRANSCRIBE = 101
        const val REQ_EXPORT_BATCH = 104
    }

    /**
     * Without web-sync registration, the user is offered registration, and transcription resumes
     * in onActivityResult. "Not now" closes the prompt and leaves edit mode on.
     */
    private fun onTranscribeCalled() {
        if (!ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered()) {
            val activity = this
            AlertDialog.Builder(activity)
                    .setMessage(R.string.transcribe_websync_not_registered)
                    .setPositiveButton(R.string.register_manual_transcription) { _, _ ->
                        val i = Intent(activity, WebsyncRegisterActivity::class.java)
                        activity.startActivityForResult(i, REQ_TRANSCRIBE)
                    }.setNegativeButton(R.string.not_now, null)
                    .create()
                    .show()
            return
        }
        transcribeProcess()
    }

    /**
     * Sorts the selection into cards to send, cards already handled and ESC cards, then picks one
     * outcome in order: all ESC, all already handled, too few credits, or a confirmation. For
     * example, 4 selected with 1 ESC, 1 at status 1 and 2 at status 0 give 2 to send; with 1
     * credit, the insufficient-credits message is formatted with 2 and 1.
     */
    private fun transcribeProcess() {
        val currBalance: Int = ManualTranscriptionManager.getInstance().credits
        // The balance is read once up front, so the credit check and the confirmation text use the
        // same figure.
        val saveCurrBalance = currBalance
        val cardsToTranscribe = ArrayList<Long>()
        val alreadyTranscribed = ArrayList<Long>()
        val eContactCards = arrayListOf<Long>()
        for (cardId in adapter.selectedCardIds) {
            val h = ScanBizCardApplication.instance.dataStore
            val status: Int = h.getManualTranscriptionStatus(cardId)
            // Only non-ESC cards with status 0 or 5 can be sent for transcription
            if (h.isESCCard(cardId) == false && (status == 0 || status == 5)) cardsToTranscribe.add(cardId)
            else alreadyTranscribed.add(cardId)
            if (h.isESCCard(cardId)) eContactCards.add(cardId)
        }
        if (eContactCards.size == adapter.selectedCards.size) {
            val alert = AlertDialog.Builder(this)
                    .setMessage(R.string.transcribe_esc_cards)
                    .setPositiveButton(R.string.ok, null)
                    .create()
            alert.show()
        } else if (alreadyTranscribed.size == adapter.selectedCards.size) {
            // Among all-handled selections, any ESC card chooses the ESC wording; otherwise the
            // count picks the plural or singular text.
            val message: String = if (eContactCards.size > 0) resources.getString(R.string.transcribe_already_exist_esc)
            else if (alreadyTranscribed.size > 1) resources.getString(R.string.transcribe_already_exist_many)
            else resources.getString(R.string.transcribe_already_exist_one)
            val alert = AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .create()
            alert.show()
        } else if (saveCurrBalance < cardsToTranscribe.size) {
            AlertDialog.Builder(this)
                    .setMessage(java.lang.String.format(getString(R.string.transcribe_insufficient_credits_more_cards), cardsToTranscribe.size, saveCurrBalance))
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show()
        } else {
            // The notice joins two formatted strings: the number of cards to send and the current
            // credit balance, both as text.
            val message = java.lang.String.format(getString(R.string.transcribe_notice_pt1_multi), cardsToTranscribe.size.toString()) + " " + java.lang.String.format(getString(R.string.transcribe_notice_pt2), saveCurrBalance.toString())
            val activity = this
            AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel) { _, _ -> activity.disableEdit() }
                    .setPositiveButton(R.string.ok) { _, _ ->
                        for (cardId in cardsToTranscribe) {
                            // Cards with status 1, 15 or 2 are left untouched; a card with status 5 uses no new credit
                            if (BizCard.instance(cardId).manualTranscriptionStatus != 1
                                    && BizCard.instance(cardId).manualTranscriptionStatus != 15
                                    && BizCard.instance(cardId).manualTranscriptionStatus != 2) {
                                if (BizCard.instance(cardId).manualTranscriptionStatus != 5) ManualTranscriptionManager.getInstance().useCreditLocally()
                                BizCard.instance(cardId).manualTranscriptionStatus = 15;
                            }
                        }
                        SBCAnalytics.getInstance().addMixpanelEvent("cardsList_transcription")
                        // The upload runs once, after every eligible card has been set to status
                        // 15 and credits have been deducted locally.
                        Utility.uploadCards()
                        activity.disableEdit()
                    }
                    .setCancelable(false)
                    .create()
                    .show()
        }
    }

    override fun getBillingManager(): BillingManager {
        return mBillingManager
    }

    override fun isPremiumPurchased(): Boolean {
        return mViewController.isPremiumPurchased
    }

    /**
     * Called by the adapter and directly by processMove. The dialog cannot be cancelled, so it
     * stays until onLoad dismisses it.
     */
    override fun onStartOperation(message: String?) {
        progressDialog.setMessage(message)
        progressDialog.show()
    }

    /**
     * Posts to the main thread because processMove calls it from an IO coroutine. It hides both
     * progress indicators and shows the empty view only when the adapter has no items.
     */
    override fun onLoad() {
        CoroutineScope(Dispatchers.Main).launch {
            if (progressDialog.isShowing) progressDialog.dismiss()
            cardsListingBinding.progress.visibility = View.GONE
            cardsListingBinding.empty.visibility = when (adapter.itemCount == 0) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
    }

    override fun onBackPressed() {
        // While edit mode is on, Back only leaves edit mode, and a second Back closes the
        // activity.
        if (adapter.isEditEnabled) disableEdit()
        else super.onBackPressed()
    }

    /**
     * Clears "app_open", set in onResume, and stops ServiceFloating when the user leaves the
     * activity.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        ScanBizCardApplication.instance.sharedPreferences.edit().putBoolean("app_open", false).apply()
        val iToStartService = Intent(this, ServiceFloating::class.java)
        this.stopService(iToStartService)
    }

    /**
     * Only stores the position; the context menu handlers and onResume read it later.
     */
    override fun onClicked(pos: Int) {
        selectedCardPosition = pos
    }
}
