/*
 * Screen shown after a card is scanned, offering three rows: scan another card, add it to the
 * address book, and export it. A tapped row launches the matching activity. Results that come back
 * through onActivityResult mark the row as used in usedItems, and the adapter then shows a check
 * image for it. Without premium, the export row is redrawn as a Salesforce export and opens
 * SalesForceActivity directly; with premium it opens ForwardExportActivity. onCreate also
 * optionally starts that Salesforce export at once, updates RateManager rating and backup flags
 * from stored counters, and sets up billing, which onResume refreshes.
 */
package com.fenbetec;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenbetec.billing.BillingManager;
import com.fenbetec.billing.BillingProvider;
import com.fenbetec.billing.InAppViewController;
import com.fenbetec.camera.GenericCamera;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.util.SBCAnalytics;

import java.util.HashMap;
import java.util.Locale;

public class NextStepActivity extends ParentActionBarActivity implements AdapterView.OnItemClickListener, BillingProvider {
    /**
     * Request codes let onActivityResult tell apart which launched activity is returning.
     */
    protected static final int REQUEST_ADD_CONTACT = 1001;
    protected static final int REQUEST_EXPORT = 1002;
    protected static final int REQUEST_QUICK_INTRO = 1003;

    private MyAdapter adapter = null;
    /**
     * Keyed by the row title strings, since getView looks flags up by title; a title with no entry
     * reads as not used.
     */
    private HashMap<String, Boolean> usedItems = new HashMap<String, Boolean>();
    /**
     * These strings serve both as displayed row titles and as keys into usedItems, so they must
     * stay identical in both places.
     */
    private String ADD_NAB = "Add to your Address Book";
    private String EXPORT =  "Export Your Card";
    private String SCAN_CARD = "Scan Another Card";
    private BillingManager mBillingManager;
    private InAppViewController mViewController;

    private BizCard card = null;
    private boolean isUSAStore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_step);
        View view = LayoutInflater.from(NextStepActivity.this).inflate(R.layout.custom_action_bar_export, null);
        ImageView iview = (ImageView) view.findViewById(R.id.reload);
        iview.setImageResource(R.drawable.ic_action_home);
        iview.setVisibility(View.VISIBLE);
        iview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so from_scan_flow is stored before the activity
                // finishes and returns home.
                ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean(
                        "from_scan_flow", true).commit();
                finish();
            }
        });

        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText("Next Steps");

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(view);
            ab.setElevation(0);
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_color)));
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Address-book access without premium requires both an exact en_US default locale
        // (ignoring case) and the stored isUSAStore flag.
        isUSAStore = Locale.getDefault().toString().equalsIgnoreCase("en_US") && prefs.getBoolean("isUSAStore", false);

        // The card comes from the card_id extra, with -1 passed when the extra is absent; every
        // row action and result handler uses this card.
        card = BizCard.instance(getIntent().getLongExtra("card_id", -1));

        final ListView list = (ListView) findViewById(R.id.list);
        // Array order fixes positions 0, 1 and 2, which onItemClick and getView rely on. The three
        // arrays are parallel, and getCount uses the length of titles.
        String[] listTitle = { SCAN_CARD, ADD_NAB, EXPORT };

        int[] listDescriptions = { R.string.next_step_scan_description, R.string.next_step_nab_description, R.string.next_step_export_description };
        int[] listImages = {R.drawable.next_step_scan, R.drawable.next_step_nab, R.drawable.next_step_forward};

        // Runs before the adapter is built so every row starts with a false flag and no check
        // image.
        prepareItems();
        adapter = new MyAdapter(this, listTitle, listDescriptions, listImages);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Export straight to Salesforce when requested by the launching intent
        if (getIntent().getStringExtra("sf_export") != null &&
                getIntent().getStringExtra("sf_export").equals("sf_export")) {
            // Starts the Salesforce export immediately, before the user taps anything, when the
            // launching intent carries sf_export set to "sf_export".
            exportToSalesforce();
        }
        initiateRate();
        initBackup();

        // Billing is set up last; getBillingManager and isPremiumPurchased read these two fields.
        mViewController = new InAppViewController();
        mBillingManager = new BillingManager(this, mViewController.getUpdateListener());
    }

    private void prepareItems() {
        usedItems.put(SCAN_CARD, false);
        usedItems.put(ADD_NAB, false);
        usedItems.put(EXPORT, false);
    }

    /**
     * Checks resolveActivity first so that a URL with no handling app shows a toast instead of a
     * failed startActivity.
     */
    private void redirectToUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Unable to complete this action.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is scan, 1 is address book and 2 is export, matching the title order built in
        // onCreate.
        if ( position == 0) {
            onScanNewCard();
        }
        else
        if ( position == 1 ) {
            // Adding to contacts is open to premium users or the USA store case; everyone else
            // gets the upgrade dialog.
            if (VersionUtils.isPremium() || isUSAStore) {
                addToContacts();
            }
            else
                VersionUtils.showUpgradeDialog(this);
        }
        else
        if ( position == 2 ) {
            if (VersionUtils.isPremium()) {
                showExportActions();
            }
            else {
                // Non-premium export goes straight to Salesforce. When ExternalAppHelper holds a
                // callback URL, it bumps the all-status counter if that is non-negative and marks
                // that a card exists. It then adds the sf1 flags and passes any stored Salesforce
                // account id, clearing it so the id is used only once.
                Intent intent = new Intent(this, SalesForceActivity.class);
                intent.putExtra("card_id", card.getId());

                ExternalAppHelper h = ExternalAppHelper.getInstance();
                if (h.getCallbackUrl() != null) {
                    if (h.getAllStatus() >= 0)
                        h.incAllStatus();
                    h.setHasCard(true);
                    intent.putExtra("sf1_callback", true);
                    intent.putExtra("sf1_post", true);
                    String id_sf = ExternalAppHelper.getInstance().getSalesforceAccount();
                    if (id_sf != null) {
                        intent.putExtra("account_id", id_sf);
                        ExternalAppHelper.getInstance().setSalesforceAccount(null);
                    }
                }
                intent.putExtra("card_id", card.getId());
                startActivityForResult(intent,REQUEST_EXPORT);
                card.submitVote(1);
            }
        }
    }

    private void addToContacts() {
        // Does nothing when the card already has a contact id, so an existing contact is not added
        // again.
        if (card.getContactId() == null) {
            Intent intent = new Intent(this, AddToContactsActivity.class);
            intent.putExtra("card_id", card.getId());
            startActivityForResult(intent, REQUEST_ADD_CONTACT);
        }
    }

    private void showExportActions() {
        Intent intent = new Intent(this, ForwardExportActivity.class);
        intent.putExtra("card_id", card.getId());
        intent.putExtra("screen_view", "next_step");
        startActivityForResult(intent, REQUEST_EXPORT);
    }

    /**
     * The Runnable runs synchronously on the current thread, so the image source is reset and the
     * camera started before finish removes this screen.
     */
    private void onScanNewCard() {
        new Runnable() {
            @Override
            public void run() {
                ScanBizCardApplication.getInstance().setLastImageSource(0);
                takeNewPicture();
            }
        }.run();
        finish();
    }

    protected void takeNewPicture() {
        GenericCamera camera = new GenericCamera(NextStepActivity.this);
        SBCAnalytics.getInstance().addMixpanelEvent("scan_newcard");
        camera.takePicture();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the address book, success is judged by a returned URI rather than by resultCode. The
        // URI is stored as the card's contact id and the row is checked. RateManager's immediate
        // rate is set only when its status is 0 or 4.
        if(requestCode == REQUEST_ADD_CONTACT) {
            if(data != null) {
                Uri uri = data.getData();
                if(uri != null) {
                    card.setContactId(uri);
                    card.submitVote(1);

                    usedItems.put(ADD_NAB, true);
                    adapter.notifyDataSetChanged();
                    int status = RateManager.getInstance().getStatus();
                    if (status == 0 || status == 4)
                        RateManager.getInstance().setImmidiateRate("ADDNAB");
                }
            }
        }
        else
        if (requestCode == REQUEST_EXPORT) {
            // Export is checked only on RESULT_OK, and an immediate rate is requested under the
            // same status 0 or 4 rule.
            if (resultCode == RESULT_OK) {
                usedItems.put(EXPORT, true);
                adapter.notifyDataSetChanged();
                int status = RateManager.getInstance().getStatus();
                if (status == 0 || status == 4)
                    RateManager.getInstance().setImmidiateRate("EXPORTTRUE");
            }
        }
        else
        if (requestCode == REQUEST_QUICK_INTRO) {
            usedItems.put("Send a Quick Intro", true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the same callback, flag and one-time account-id handling as the non-premium export row,
     * reached here from the sf_export extra.
     */
    private void exportToSalesforce() {
        Intent intent = new Intent(this, SalesForceActivity.class);
        ExternalAppHelper h = ExternalAppHelper.getInstance();
        if (h.getCallbackUrl() != null) {
            if (h.getAllStatus() >= 0)
                h.incAllStatus();
            h.setHasCard(true);
            intent.putExtra("sf1_callback", true);
            intent.putExtra("sf1_post", true);
            String id = ExternalAppHelper.getInstance().getSalesforceAccount();
            if (id != null) {
                intent.putExtra("account_id", id);
                ExternalAppHelper.getInstance().setSalesforceAccount(null);
            }
        }
        intent.putExtra("card_id", card.getId());
        startActivityForResult(intent,REQUEST_EXPORT);
        card.submitVote(1);
    }

    /**
     * Feeds the three parallel arrays to the list. getItemId is always 0, and rows are reused
     * through convertView. Because VersionUtils.isPremium is read on every bind, the
     * notifyDataSetChanged in onResume redraws the export row after a purchase.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mContext;
        private String[] titles;
        private int[] descriptions;
        private int[] icons;

        private MyAdapter(Context context, String[] titles, int[] descriptions, int[] icons){
            mContext = context;
            this.titles = titles;
            this.descriptions = descriptions;
            this.icons = icons;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String title = titles[position];
            View itemView;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                itemView = inflater.inflate(R.layout.next_step_item, null);
            }
            else {
                itemView = convertView;
            }

            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            TextView txtTitle = (TextView) itemView.findViewById(R.id.title);
            TextView txtDescription = (TextView) itemView.findViewById(R.id.description);
            ImageView img_right = (ImageView) itemView.findViewById(R.id.img_right);
            // A row shows its check image only when its title's flag in usedItems is true; a
            // missing entry gives null, which counts as not used.
            if(Boolean.TRUE.equals(usedItems.get(title))) {
                img_right.setVisibility(View.VISIBLE);
            } else {
                img_right.setVisibility(View.INVISIBLE);
            }
            // Non-premium users see the export row with Salesforce icon and text instead of its
            // array entries, matching what onItemClick launches at position 2.
            if(position == 2 && !VersionUtils.isPremium()) {
                icon.setImageResource(R.drawable.next_step_salesforce);
                txtTitle.setText(R.string.export_salesforce);
                txtDescription.setText(R.string.next_step_export_sf_description);
            }else {
                icon.setImageResource(icons[position]);
                txtTitle.setText(title);
                txtDescription.setText(descriptions[position]);
            }
            itemView.setTag(position);

            return itemView;
        }
    }

    /**
     * Sets RateManager's show flag when the count is 1 with status 0, when both are 4, or when
     * show is already set; otherwise the count goes up by one. Example: count 0 and status 0
     * become count 1. On the next visit count 1 with status 0 sets show, and the count stays 1.
     */
    private void initiateRate(){

        int statusCount = RateManager.getInstance().getStatusCount();
        int status = RateManager.getInstance().getStatus();
        if((statusCount == 1 && status == 0) || (statusCount == 4 && status == 4) || RateManager.getInstance().isShow()){
            RateManager.getInstance().setShow(true);
        }else {
            statusCount++;
            RateManager.getInstance().setStatusCount(statusCount);
        }
    }

    /**
     * Builds a dialog that cannot be cancelled. Yes only dismisses it. Remind later and no both
     * start the Salesforce export with the same callback handling. No also calls hideUpcellCB.
     */
    private void showCircleBack(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_circleback);

        android.view.View yes = dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        android.view.View remindLater = dialog.findViewById(R.id.remindLater);
        remindLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NextStepActivity.this, SalesForceActivity.class);
                intent.putExtra("card_id", card.getId());
                ExternalAppHelper h = ExternalAppHelper.getInstance();
                if (h.getCallbackUrl() != null) {
                    if (h.getAllStatus() >= 0)
                        h.incAllStatus();
                    h.setHasCard(true);
                    intent.putExtra("sf1_callback", true);
                    intent.putExtra("sf1_post", true);
                    String id = ExternalAppHelper.getInstance().getSalesforceAccount();
                    if (id != null) {
                        intent.putExtra("account_id", id);
                        ExternalAppHelper.getInstance().setSalesforceAccount(null);
                    }
                }
                intent.putExtra("card_id", card.getId());
                startActivityForResult(intent,REQUEST_EXPORT);
                card.submitVote(1);
                dialog.dismiss();
            }
        });

        android.view.View no = dialog.findViewById(R.id.no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NextStepActivity.this, SalesForceActivity.class);
                intent.putExtra("card_id", card.getId());

                ExternalAppHelper h = ExternalAppHelper.getInstance();
                if (h.getCallbackUrl() != null) {
                    if (h.getAllStatus() >= 0)
                        h.incAllStatus();
                    h.setHasCard(true);
                    intent.putExtra("sf1_callback", true);
                    intent.putExtra("sf1_post", true);
                    String id = ExternalAppHelper.getInstance().getSalesforceAccount();
                    if (id != null) {
                        intent.putExtra("account_id", id);
                        ExternalAppHelper.getInstance().setSalesforceAccount(null);
                    }
                }
                intent.putExtra("card_id", card.getId());
                startActivityForResult(intent, REQUEST_EXPORT);
                card.submitVote(1);
                RateManager.getInstance().hideUpcellCB();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //init backup
    private void initBackup(){
        // Skips all backup prompting when the ALERT_BACKUP_NEEDED preference is non-zero or a
        // manual transcription sync is registered.
        if(ScanBizCardApplication.getInstance().getSharedPreferences().getInt("ALERT_BACKUP_NEEDED", 0) != 0 || ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered()){
            return;
        }

        // A stored count of 3 sets the backup flag only when exactly 3 cards are stored; a count
        // of 5 sets it unconditionally; any other value does nothing.
        int backupCount = ScanBizCardApplication.getInstance().getSharedPreferences().getInt("BACKUP_NEEDED", 0);
        if(backupCount == 3){
            int count = ScanBizCardApplication.getInstance().getDataStore().getAllCards().getCount();
            if(count == 3){
                RateManager.getInstance().setBackup(true);
            }
        }else if(backupCount == 5){
            RateManager.getInstance().setBackup(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases are queried only when the billing manager exists and reports response code 0.
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == 0) {
            mBillingManager.queryPurchases();
        }
        // Redraws every row on each resume so check images and the premium-dependent export row
        // reflect current state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    @Override
    public boolean isPremiumPurchased() {
        // Premium status for BillingProvider callers comes from the in-app view controller rather
        // than from VersionUtils.
        return mViewController.isPremiumPurchased();
    }
}
