/*
 * Collects the Salesforce account fields that still need a value before a business card contact is
 * exported, then passes the collected answers to the next export step. onCreate reads the contact,
 * the response maps and the export flags from the launching intent, sets up a custom action bar,
 * and starts a task whose only job is to call updateUI. updateUI loads the account fields for the
 * chosen record type and fills answers for fields that are not prompted, from mapped card data or
 * defaults. It adds one form row for each prompted field, with a widget chosen by field type, and
 * wires controller fields so that choosing a value narrows the picklists that depend on it. The
 * Export button checks the required rows and copies the widget values into the account response
 * map. It then opens the lead owner screen for person accounts, or the campaign, record type or
 * required fields screen for business accounts, and relays whatever result comes back to the
 * caller.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenbetec.beans.CampaignBean;
import com.fenbetec.beans.RecordTypeBean;
import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.Base64;
import com.fenbetec.util.Base64DecoderException;
import com.fenbetec.widgets.DateTimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The caller gets RESULT_CANCELED when the user backs out or a later step cancels. On success it
 * gets RESULT_OK with the contact, both response maps and the id to update, as returned by the
 * later step.
 */
public class SalesForceAccountRequiredFieldsActivity extends ParentActionBarActivity {

    /**
     * All four request codes are handled the same way in onActivityResult, so they only need to be
     * distinct from each other.
     */
    private static final int REQUEST_SF_LEAD_OWNER = 1001;
    private long cardId;
    private BizCard card;
    private ContactInfo mContactInfo;
    private SalesForceManager mSalesforceManager = new SalesForceManager(SharePrefsDataProvider.getInstance());
    /**
     * Maps API name to value for rows whose visible "store as default" box was ticked when Export
     * was pressed. The entries are written to the data store under the current export type before
     * the flow moves on.
     */
    private HashMap<String, String> defaultValues;
    /**
     * Answers gathered for the contact or lead, as passed in. Auto-assigned campaigns are added to
     * it by campaign id, and it is forwarded unchanged in structure to every later screen.
     */
    private HashMap<String, String> customFieldResponses;
    private LinearLayout detailsScrollContent;
    /**
     * Answers for the account object, keyed by Salesforce API name. For person accounts updateUI
     * replaces it with the same map object as customFieldResponses, so writes land in both.
     */
    private HashMap<String, String> customFieldResponsesForAcc;
    private String exportType;
    /**
     * Passed through to later screens. In processCampaigns it also makes the campaign screen be
     * skipped even when campaigns are waiting to be asked.
     */
    private boolean silentMode;
    private static final int REQUEST_SF_RECORD_TYPE = 1003;
    private static final int REQUEST_SF_REQUIRED_FIELDS = 1002;
    private static final int REQUEST_SF_CAMPAIGNS = 1004;
    /**
     * Forwarded to later screens, and used when looking up dependent fields for a boolean
     * controller in performChecked.
     */
    private boolean checkExportType;
    /**
     * Defaults to true when the extra is missing. True selects business account fields and the
     * campaign path; false selects person account fields and goes straight to the lead owner step.
     */
    private boolean newBusinessAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.salesforce_required_fields);

        // A missing extra gives -1, which skips the card image below; BizCard.instance is still
        // called with that id.
        cardId = getIntent().getLongExtra("card_id", -1);
        card = BizCard.instance(cardId);
        mContactInfo = (ContactInfo) getIntent().getSerializableExtra("contact_info");
        customFieldResponses = (HashMap<String, String>) getIntent().getSerializableExtra("responses");
        customFieldResponsesForAcc = (HashMap<String, String>) getIntent().getSerializableExtra("responses_for_account");
        exportType = getIntent().getStringExtra("export_type");
        silentMode = getIntent().getBooleanExtra("silent_mode", false);
        checkExportType = getIntent().getBooleanExtra("check_export_type", true);
        newBusinessAccount = getIntent().getBooleanExtra("new_account",true);

        defaultValues = new HashMap<>();

        // The image view is capped at a third of the screen height so the field list stays
        // visible; with no bitmap the view is left empty.
        if (cardId >= 0) {
            ImageView cardImageView = (ImageView) findViewById(R.id.card_image);
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            cardImageView.setMaxHeight(outMetrics.heightPixels / 3);
            Bitmap image = BizCard.instance(cardId).getCardImage();
            if (image != null) {
                cardImageView.setImageBitmap(image);
                cardImageView.setAdjustViewBounds(true);
            }
        }

        // The custom bar reuses the "cancel" view of the export layout as the Export button and
        // shows the back arrow.
        View customNav = LayoutInflater.from(this).inflate(
                R.layout.custom_action_bar_export, null);
        ImageView tb = (ImageView) customNav.findViewById(R.id.back);
        tb.setVisibility(View.VISIBLE);
        tb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Going back cancels the whole export chain, since the caller treats
                // RESULT_CANCELED as an abort.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        TextView tvTitle = ((TextView) customNav.findViewById(R.id.title));
        tvTitle.setText(R.string.sf_required_fields_title);

        TextView doExportBtn = ((TextView) customNav
                .findViewById(R.id.cancel));
        doExportBtn.setVisibility(View.VISIBLE);
        doExportBtn.setText(R.string.export);
        doExportBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes through each form row that updateUI added. A value is stored only when it
                // is non-empty, and every required row is checked before anything is written to
                // the data store.
                boolean atLeastOneRequiredNotEntered = false;
                // do export - but first check if we are missing any required fields
                for (int i = 0; i < detailsScrollContent.getChildCount(); i++) {
                    View v2 = detailsScrollContent.getChildAt(i);
                    // Only the inflated item rows are LinearLayouts here; anything else in the
                    // container carries no field tag and is skipped.
                    if (!(v2 instanceof LinearLayout)) continue;
                    LinearLayout itemLayout = (LinearLayout) v2;
                    // The tag is the two-element list set in updateUI: index 0 is the API name and
                    // index 1 is the required flag as "true" or "false".
                    String apiName = ((List<String>)itemLayout.getTag()).get(0);
                    boolean required = Boolean.parseBoolean(((List<String>)itemLayout.getTag()).get(1));
                    // Each row has three children: a title holder, a holder whose first child is
                    // the value widget, and the "store as default" container. updateUI adds
                    // exactly one widget to the second holder.
                    View valueView = ((LinearLayout) itemLayout.getChildAt(1))
                            .getChildAt(0);
                    String value = null;
                    // EditText and CheckBox are both TextView subclasses, so they must be tested
                    // before the plain TextView branch. Plain TextViews here are the date and
                    // datetime labels; only the datetime label text contains ':'.
                    if (valueView instanceof EditText) {
                        value = ((EditText) valueView).getText().toString();
                    } else if (valueView instanceof CheckBox) {
                        value = Boolean.toString(((CheckBox) valueView)
                                .isChecked());
                    } else if (valueView instanceof TextView) {
                        value = ((TextView) valueView).getText().toString();
                        // date time values are sent as yyyy-MM-ddTHH:mm:ss plus the timezone offset
                        if (value.contains(":")) {
                            value = value.replace(" ", "T");
                            // we need to add timezone
                            GregorianCalendar gc = new GregorianCalendar();
                            // The offset in effect at the entered local time is used, so daylight
                            // saving is included when it applies.
                            int offset = getOffsetAt(gc.getTimeZone(), value); // The amount of time in milliseconds to add to UTC to get local time at that date and time.
                            long tzOffSetMilliSeconds = offset;
                            long hours = TimeUnit.MILLISECONDS.toHours(Math.abs(tzOffSetMilliSeconds));
                            long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(tzOffSetMilliSeconds)) - TimeUnit.HOURS.toMinutes(hours);
                            // Hours are zero-padded and the sign is added separately. Example: an
                            // offset of 19800000 ms gives 5 hours and 330 - 300 = 30 minutes, so
                            // "05:30" and then "+05:30".
                            String timeZone = (tzOffSetMilliSeconds < 0 ? "-" : "") + String.format(Locale.US, "%02d:%02d", hours, minutes); // example: 05:30
                            // The sign is only prepended for non-negative offsets, so a zero
                            // offset becomes "+00:00". An offset of -18000000 ms gives 5 hours and
                            // 0 minutes, which is written as "-05:00".
                            if (!timeZone.startsWith("-"))
                                timeZone = "+" + timeZone;
                            value += timeZone;
                        }
                    } else if (valueView instanceof MultiSpinner) {
                        if (valueView.isEnabled()) {
                            value = ((MultiSpinner) valueView)
                                    .getSelectedItemsDelimited("; ");
                        }
                    } else {
                        // This branch covers single-select picklists. A disabled spinner or one
                        // with nothing selected yields "", which the next check treats as not
                        // entered.
                        if (valueView.isEnabled()) {
                            value = (String) ((Spinner) valueView)
                                    .getSelectedItem();
                        }
                        if (CommonUtils.isEmpty(value)) {
                            value = "";
                        }
                    }
                    // Empty values are never written, so an earlier entry in the account map for
                    // the same field survives when the widget is left blank.
                    if (!CommonUtils.isEmpty(value)) {
                        // Description is not sent as an account field. It becomes the contact
                        // notes and the card notes instead.
                        if (!apiName.equals("Description"))
                            customFieldResponsesForAcc.put(apiName, value);
                        else {// set description here
                            mContactInfo.notes = value;
                            card.setNotes(value);
                        }
                        // If user set "store as default" and entered a value for
                        // this field,
                        // then update the default value in local DB.
                        RelativeLayout storeAsDefaultContainer = (RelativeLayout) itemLayout
                                .getChildAt(2);
                        // Only visible containers count; when the preference hides them, nothing
                        // from this row is stored as a default.
                        if (storeAsDefaultContainer.getVisibility() == View.VISIBLE) {
                            CheckBox storeAsDefaultCb = (CheckBox) storeAsDefaultContainer
                                    .getChildAt(2);
                            if (storeAsDefaultCb.isChecked()) {
                                defaultValues.put(apiName, value);
                            }
                        }
                    }
                    // check that a required field has a value
                    if (required) {
                        // The check reads the response map, not the widget, so a value already
                        // stored there also satisfies a required field. Description is not stored
                        // there, so its widget value is checked instead.
                        String response = apiName.equals("Description") ? value : customFieldResponsesForAcc
                                .get(apiName);
                        if (CommonUtils.isEmpty(response)) {
                            atLeastOneRequiredNotEntered = true;
                        }
                    }
                }

                // Nothing is persisted and no screen is opened until every required row has a
                // value; the user stays on the form after the dialog.
                if (atLeastOneRequiredNotEntered) {
                    showMessageDialog("You must enter a value for all required custom fields.");
                } else {
                    // check for the status of "Store as default" ckeckbox, if
                    // checked
                    // update db with new values
                    Iterator<Map.Entry<String, String>> iter = defaultValues
                            .entrySet().iterator();
                    // Defaults are saved per export type, so the same API name can hold different
                    // defaults for different export types.
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter
                                .next();
                        ScanBizCardApplication
                                .getInstance()
                                .getDataStore()
                                .updateSalesforceFieldDefaultValue(
                                        entry.getKey(), entry.getValue(),
                                        exportType);
                    }
                    // proceed to the next export step
                    if (!newBusinessAccount)
                    {// for personal account- we don't have campaign step- so go to lead owner step.
                        navigateToLeadOwner();
                    } else {
                        processCampaigns();
                    }
                }
            }
        });

        // Without a support action bar the back and Export controls are not attached, because they
        // live only in the custom view.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(customNav);
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(this,R.color.actionbar_color)));
        }

        // The task shows a progress dialog, and updateUI runs in onPostExecute on the main thread
        // once the empty background step returns.
        new updateUITask(this).execute();
    }

    /**
     * Person accounts skip campaigns and record types. The lead owner screen gets both response
     * maps and the flags, and its result is relayed by onActivityResult.
     */
    private void navigateToLeadOwner() {
        Intent i = new Intent(this, SalesForceLeadOwnerActivity.class);
        i.putExtra("contact_info", mContactInfo);
        i.putExtra("responses", customFieldResponses);
        i.putExtra("responses_for_account",customFieldResponsesForAcc);
        i.putExtra("export_type", exportType);
        i.putExtra("silent_mode", silentMode);
        i.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
        startActivityForResult(i, REQUEST_SF_LEAD_OWNER);
    }

    /**
     * Sorts campaigns into auto-assigned ones, which are answered at once, and ones the user must
     * still be asked about. Then it opens the campaign screen, the record type screen or the
     * required fields screen. Only the first of these is skipped in silent mode.
     */
    private void processCampaigns()
    {
        boolean showCampaigns = false;
        List<BizCardDataStore.SalesforceCampaign> campaigns = mSalesforceManager.getCampaigns();
        ArrayList<CampaignBean> campaignList = new ArrayList<>();
        // Disabled campaigns are ignored completely: they are neither auto-assigned nor offered.
        for(BizCardDataStore.SalesforceCampaign campaign: campaigns){
            if(campaign.enabled) {
                if (campaign.autoAssign) {
                    // An auto-assigned campaign is recorded as the answer "true" under its
                    // campaign id, which also means a later pass will not offer it again.
                    customFieldResponses.put(campaign.campaignId, Boolean.toString(true));
                } else {
                    // exclude campaign which is already included into customFieldResponses
                    if (!customFieldResponses.containsKey(campaign.campaignId)) {
                        CampaignBean campaignBean = new CampaignBean();
                        campaignBean.campaignId = campaign.campaignId;
                        campaignBean.name = campaign.name;
                        campaignBean.question = campaign.question;
                        campaignBean.enabled = campaign.enabled;
                        campaignBean.autoAssign = campaign.autoAssign;
                        campaignList.add(campaignBean);
                        showCampaigns = true;
                    }
                }
            }
        }

        // The account map is replaced with a fresh empty map when it is null or empty, so later
        // screens always receive a non-null map from here.
        if (customFieldResponsesForAcc == null || customFieldResponsesForAcc.isEmpty()) {
            customFieldResponsesForAcc = new HashMap<>();
        }

        // Campaign selection is bypassed when there is nothing to ask or in silent mode, and the
        // next step depends on whether record types exist for this export type.
        if (!showCampaigns || silentMode) {
            List<BizCardDataStore.SalesforceRecordType> recordTypes = mSalesforceManager.getRecordTypes(exportType);
            // With no record types the stored record type is reset to an empty id named "Master"
            // before the required fields screen opens, so that screen does not use an earlier
            // choice.
            if (recordTypes.isEmpty()) {
                SharePrefsDataProvider.getInstance().setSfRecordTypeId("");
                SharePrefsDataProvider.getInstance().setSfRecordTypeName("Master");
                Intent i = new Intent(this, SalesForceRequiredFieldsActivity.class);
                i.putExtra("card_id", getIntent().getLongExtra("card_id", -1));
                i.putExtra("contact_info", mContactInfo);
                i.putExtra("responses", customFieldResponses);
                i.putExtra("responses_for_account", customFieldResponsesForAcc);
                i.putExtra("export_type", exportType);
                i.putExtra("silent_mode", silentMode);
                i.putExtra("check_export_type", checkExportType);
                i.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
                startActivityForResult(i, REQUEST_SF_REQUIRED_FIELDS);
            } else {
                // The record type screen is only started while this activity is still alive.
                if (!isFinishing()) {
                    ArrayList<RecordTypeBean> recordTypeList = new ArrayList<>();
                    for (BizCardDataStore.SalesforceRecordType recordType : recordTypes) {
                        RecordTypeBean recordTypeBean = new RecordTypeBean();
                        recordTypeBean.recordTypeId = recordType.mRecordTypeId;
                        recordTypeBean.recordTypeName = recordType.mRecordTypeName;
                        recordTypeList.add(recordTypeBean);
                    }
                    final Intent i = new Intent(this, SalesForceRecordTypeActivity.class);
                    i.putExtra("card_id", getIntent().getLongExtra("card_id", -1));
                    i.putExtra("record_type_list", recordTypeList);
                    i.putExtra("contact_info", mContactInfo);
                    i.putExtra("responses", customFieldResponses);
                    i.putExtra("responses_for_account", customFieldResponsesForAcc);
                    i.putExtra("export_type", exportType);
                    i.putExtra("silent_mode", silentMode);
                    i.putExtra("check_export_type", checkExportType);
                    i.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
                    startActivityForResult(i, REQUEST_SF_RECORD_TYPE);
                }
            }
        } else {
            List<BizCardDataStore.SalesforceRecordType> recordTypes = mSalesforceManager.getRecordTypes(exportType);
            ArrayList<RecordTypeBean> recordTypeList = new ArrayList<>();
            for (BizCardDataStore.SalesforceRecordType recordType:recordTypes)
            {
                RecordTypeBean recordTypeBean = new RecordTypeBean();
                recordTypeBean.recordTypeId = recordType.mRecordTypeId;
                recordTypeBean.recordTypeName = recordType.mRecordTypeName;
                recordTypeList.add(recordTypeBean);
            }
            // The campaign screen gets the record type list too, so it can continue with record
            // type selection itself.
            final Intent i = new Intent(this, SalesForceCampaignActivity.class);
            i.putExtra("card_id", cardId);
            i.putExtra("campaign_list",campaignList);
            i.putExtra("record_type_list", recordTypeList);
            i.putExtra("contact_info", mContactInfo);
            i.putExtra("responses", customFieldResponses);
            i.putExtra("responses_for_account", customFieldResponsesForAcc);
            i.putExtra("export_type", exportType);
            i.putExtra("silent_mode", silentMode);
            i.putExtra("check_export_type", checkExportType);
            i.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
            startActivityForResult(i, REQUEST_SF_CAMPAIGNS);
        }
    }


    /**
     * A task whose background step returns null at once; it exists only to show a progress dialog
     * around the updateUI call on the main thread.
     */
    private class updateUITask extends AsyncTask<Void, Void, Void> {
        private Activity activity;
        private ProgressDialog dialog;
        updateUITask(SalesForceAccountRequiredFieldsActivity activity) {
            this.activity = activity;
            dialog = new ProgressDialog(this.activity);
        }
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.sf_export_title));
            dialog.show();
        }
        @Override
        protected void onPostExecute(final Void result) {
            updateUI();

            if (dialog.isShowing() && !activity.isFinishing()) {
                dialog.dismiss();
            }
        }
        /**
         * No work happens off the main thread; all data loading is done in updateUI from
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }
    }

    /**
     * False during the first updateUI pass, which lets optional prompted fields onto the form; set
     * true at the end of updateUI.
     */
    private boolean alreadyPromptedForAcc = false;

    /**
     * Builds the form and fills automatic answers in one pass over the fields of the chosen record
     * type. Fields that are not prompted get a mapped or default value written straight into the
     * account map. Prompted fields get a row, unless an answer already exists or their controller
     * rules them out.
     */
    private void updateUI() {
        // The default record type is looked up per object, "Account" or "PersonAccount"; if none
        // is set, the stored account record type id is used. Only when both are empty are the
        // field lists loaded without a record type.
        String recordTypeID = SharePrefsDataProvider.getInstance().getDefRecordTypeID(newBusinessAccount ? "Account" : "PersonAccount");
        if (CommonUtils.isEmpty(recordTypeID))
            recordTypeID = SharePrefsDataProvider.getInstance().getSfAccountRecordTypeId();
        List<BizCardDataStore.SalesforceField> salesforceFields;
        if (!CommonUtils.isEmpty(recordTypeID)) {
            if (newBusinessAccount) {
                salesforceFields = mSalesforceManager
                        .getSalesforceFieldsForBusinessAccount2(recordTypeID);
            } else {
                salesforceFields = mSalesforceManager
                        .getSalesforceFieldsForPersonAccountToPrompt(recordTypeID);
            }
        } else {
            if (newBusinessAccount) {
                salesforceFields = mSalesforceManager
                        .getSalesforceFieldsForBusinessAccount2();
            } else {
                salesforceFields = mSalesforceManager
                        .getSalesforceFieldsForPersonAccountToPrompt();
            }
        }
        // A null or empty map is replaced so the puts below have somewhere to go. For person
        // accounts the contact map is shared instead, so field answers also reach
        // customFieldResponses.
        if (newBusinessAccount) {
            if (customFieldResponsesForAcc == null
                    || customFieldResponsesForAcc.isEmpty()) {
                customFieldResponsesForAcc = new HashMap<>();
            }
        } else {
            // for personal account use the collected contact responses
            customFieldResponsesForAcc = customFieldResponses;
        }
        // The next step is opened at once; the loop below then has no fields to add, so the form
        // stays empty behind the new screen.
        if (salesforceFields.size() == 0) {// if no fields to prompt for here -
            // go to next
            if (!newBusinessAccount) {// for personal account- we don't have campaign step- so go to lead owner step.
                navigateToLeadOwner();
            } else {
                processCampaigns();
            }
        }
        // The container is looked up here, not in onCreate, and the Export handler relies on this
        // assignment.
        detailsScrollContent = ((LinearLayout) findViewById(R.id.esc_details_scroll_content));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        SharedPreferences sp = ScanBizCardApplication.getInstance().getSharedPreferences();
        // itemHash maps API name to the widget created for it, and controllerDependencies maps a
        // controller API name to the API names of picklists it controls. Both are filled as rows
        // are built and read later by the selection listeners.
        HashMap<String, View> itemHash = new HashMap<>();
        HashMap<String, ArrayList<String>> controllerDependencies = new HashMap<>();

        for (final BizCardDataStore.SalesforceField f : salesforceFields) {

            // a field which is not prompted and has no default value only takes the mapped value
            if (!f.prompt && CommonUtils.isEmpty(f.defaultValue)) {
                if (!CommonUtils.isEmpty(f.mappingApiName)) {
                    String value = getMappedValue(f.mappingApiName);
                    if (CommonUtils.isEmpty(value)) {
                        value = "";
                    }
                    customFieldResponsesForAcc.put(f.apiName, value);
                }
            } else {
                // Only date and datetime defaults are rewritten. The regex turns "date(2016, 3,
                // 7)" into "2016-3-7" without zero padding, and "now()" in any case becomes
                // today's date as yyyy-MM-dd.
                if ((f.type != null && (f.type.equals("date") || f.type
                        .equals("datetime")))
                        && (f.defaultValue != null)) {
                    // normalize date default values
                    Pattern p = Pattern
                            .compile("date\\(([0-9]{2,4}), *([0-9]{1,2}), *([0-9]{1,2})\\)");
                    Matcher m = p.matcher(f.defaultValue);
                    if (m.matches()) {
                        f.defaultValue = m.group(1) + "-" + m.group(2) + "-"
                                + m.group(3);
                    } else if (f.defaultValue.equalsIgnoreCase("now()")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        f.defaultValue = sdf.format(new Date());
                    }
                }

                // first check if default value is available
                if (!CommonUtils.isEmpty(f.defaultValue) && !f.prompt) {
                    // if we have such mapping done - latest mapping override this
                    // otherwise use default field values
                    if (!CommonUtils.isEmpty(f.mappingApiName)) {
                        String value = getMappedValue(f.mappingApiName);
                        if (CommonUtils.isEmpty(value)) {
                            value = "";
                        }
                        customFieldResponsesForAcc.put(f.apiName, value);
                    } else {
                        String defaultVal = f.defaultValue;
                        // check if this is a DateTime which needs timezone
                        Pattern datePattern = Pattern.compile("20\\d{2}(-|\\/)((0[1-9])|(1[0-2]))(-|\\/)((0[1-9])|([1-2][0-9])|(3[0-1]))(T|\\s)(([0-1][0-9])|(2[0-3])):([0-5][0-9]):([0-5][0-9])");
                        // The value must match a 20xx year, '-' or '/' separators, a 'T' or space,
                        // and HH:mm:ss, with no zone already present. Example: "2016-10-14
                        // 00:00:00" is sent as "2016-10-14T00:00:00+05:30".
                        if (datePattern.matcher(defaultVal).matches()){
                            defaultVal = defaultVal.replace(" ","T");
                            // normal date time - example 2016-10-14T00:00:00 - add timezone
                            GregorianCalendar gc = new GregorianCalendar();
                            // This is the same offset rule as on export: the offset at that date
                            // and time, daylight saving included, with a zero-padded hour.
                            int offset = getOffsetAt(gc.getTimeZone(), defaultVal); // The amount of time in milliseconds to add to UTC to get local time at that date and time.
                            long tzOffSetMilliSeconds = offset;
                            long hours = TimeUnit.MILLISECONDS.toHours(Math.abs(tzOffSetMilliSeconds));
                            long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(tzOffSetMilliSeconds)) - TimeUnit.HOURS.toMinutes(hours);
                            String timeZone = (tzOffSetMilliSeconds < 0 ? "-" : "") + String.format(Locale.US, "%02d:%02d", hours, minutes); // example: 05:30
                            if (!timeZone.startsWith("-"))
                                timeZone = "+" + timeZone;
                            defaultVal += timeZone;
                        }
                        customFieldResponsesForAcc.put(f.apiName, defaultVal);
                    }
                } else if (CommonUtils.isEmpty(f.defaultValue) && !f.prompt) {
                    if (!CommonUtils.isEmpty(f.mappingApiName)) {
                        String value = getMappedValue(f.mappingApiName);
                        if (CommonUtils.isEmpty(value)) {
                            value = "";
                        }
                        customFieldResponsesForAcc.put(f.apiName, value);
                    }
                } else {
                    // check dependency here
                    boolean addToFormToFill = f.required
                            && !customFieldResponsesForAcc
                            .containsKey(f.apiName)
                            || !alreadyPromptedForAcc;
                    if (customFieldResponsesForAcc.containsKey(f.apiName)) {
                        addToFormToFill = false;
                    }
                    // The controller is looked up under the current export type here, while the
                    // picklist setup below looks it up under "Account".
                    if (!CommonUtils.isEmpty(f.controller)) {
                        // look up the controlling field
                        BizCardDataStore.SalesforceField dependentField = ScanBizCardApplication
                                .getInstance().getDataStore()
                                .getSalesforceField(f.controller, exportType);
                        if (dependentField != null) {
                            // Fields controlled by the FenbeTec field are never shown on this
                            // screen.
                            if (dependentField.apiName.equals("fenbetec__FenbeTec__c")) {
                                addToFormToFill = false;// skip fields controlled by the FenbeTec field
                            }
                        }
                    }
                    // Fields left off the form fall through to the stored-default handling in the
                    // else branch.
                    if (addToFormToFill) {
                        final LinearLayout itemLayout = (LinearLayout) inflater.inflate(
                                R.layout.layout_sf_custom_field_dialog_item, null);
                        // The Export handler reads this tag back by position, so the order of the
                        // two entries matters.
                        List<String> tagList = new ArrayList<>();
                        tagList.add(f.apiName);
                        tagList.add(Boolean.toString(f.required));
                        itemLayout.setTag(tagList);

                        TextView titleTv = (TextView) ((LinearLayout) itemLayout.getChildAt(0)).getChildAt(0);
                        titleTv.setText(f.label);
                        // Red titles mark the required rows that Export checks.
                        titleTv.setTextColor(f.required ? Color.RED : Color.GRAY);
                        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
                        // The adapter starts empty for a dependent field whose controller exists,
                        // is prompted and is enabled. That field's widget is then disabled until
                        // the controller gets a value. Without a controller, or when the
                        // controller record is missing, all enabled picklist values are offered.
                        if (f.controller == null) {
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            for (BizCardDataStore.SalesforceFieldValue val : f.picklistValues) {
                                if (val.enabled) {
                                    adapter.add(val.value);
                                }
                            }
                        } else {
                            BizCardDataStore.SalesforceField controllerField = ScanBizCardApplication
                                    .getInstance()
                                    .getDataStore()
                                    .getSalesforceField(
                                            f.controller,
                                            "Account");
                            // When the controller is not prompted or is disabled, the user cannot
                            // set it here, so all enabled values are offered without filtering.
                            if (controllerField != null) {
                                if (!controllerField.prompt || controllerField.enabled == 0) {
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    for (BizCardDataStore.SalesforceFieldValue val : f.picklistValues) {
                                        if (val.enabled) {
                                            adapter.add(val.value);
                                        }
                                    }
                                }
                            } else {
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                for (BizCardDataStore.SalesforceFieldValue val : f.picklistValues) {
                                    if (val.enabled) {
                                        adapter.add(val.value);
                                    }
                                }
                            }
                        }

                        // An existing answer takes precedence over the field default when
                        // preselecting a single picklist or filling a text box.
                        String currValue = customFieldResponsesForAcc.get(f.apiName);
                        if (currValue == null) {
                            currValue = f.defaultValue;
                        }
                        // create widget
                        LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        if (f.type != null && f.type.equals("boolean")) {
                            CheckBox cb = new CheckBox(this);
                            // The box is first set to the opposite of the default and the listener
                            // is attached afterwards. The final setChecked then changes state,
                            // which fires performChecked once so the dependent picklists are
                            // filtered for the initial value.
                            if (Boolean.valueOf(f.defaultValue)) {
                                cb.setChecked(false);
                            } else {
                                cb.setChecked(true);
                            }
                            cb.setText(R.string.select);
                            cb.setLayoutParams(spinnerLp);
                            ((LinearLayout) itemLayout.getChildAt(1)).addView(cb);
                            itemHash.put(f.apiName, cb);
                            // dependent fields are those whose controller equals this apiName
                            final HashMap<String, ArrayList<String>> dependentsMap = controllerDependencies;
                            final HashMap<String, View> viewsMap = itemHash;
                            final String recordTypeId = recordTypeID;
                            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    performChecked((CheckBox) buttonView, dependentsMap, viewsMap, f.apiName, recordTypeId);
                                }
                            });
                            cb.setChecked(Boolean.valueOf(f.defaultValue));

                        } else if (f.type != null && f.type.equals("date")) {// add date widget
                            // Date fields use a non-focusable label. Its text stays yyyy-MM-dd
                            // with no ':', so Export sends it as typed.
                            final TextView dateLbl = new TextView(this);
                            dateLbl.setHint("Touch to enter a date");
                            dateLbl.setFocusable(false);
                            dateLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.salesforce_item_title));
                            dateLbl.setLayoutParams(spinnerLp);
                            if (!CommonUtils.isEmpty(f.defaultValue)) {
                                dateLbl.setText(f.defaultValue);
                            }
                            ((LinearLayout) itemLayout.getChildAt(1)).addView(dateLbl);
                            dateLbl.setOnClickListener(new View.OnClickListener() {
                                // The calendar belongs to the listener, so the picker reopens at
                                // the last chosen date; on first use it starts at today rather
                                // than at the default shown in the label.
                                final Calendar myCalendar = Calendar.getInstance();

                                @Override
                                public void onClick(View v) {
                                    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                            myCalendar.set(Calendar.YEAR, year);
                                            myCalendar.set(Calendar.MONTH, monthOfYear);
                                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                            SimpleDateFormat sdfi = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                            dateLbl.setText(sdfi.format(myCalendar.getTime()));
                                        }
                                    };
                                    new DatePickerDialog(SalesForceAccountRequiredFieldsActivity.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                }
                            });
                        } else if (f.type != null && f.type.equals("datetime")) {// add date time widget
                            // Datetime labels show "yyyy-MM-dd HH:mm:ss"; Export turns the space
                            // into 'T' and appends the zone offset.
                            final TextView dateTimeLbl = new TextView(this);
                            dateTimeLbl.setHint("Touch to enter date time");
                            dateTimeLbl.setFocusable(false);
                            dateTimeLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.salesforce_item_title));
                            dateTimeLbl.setLayoutParams(spinnerLp);
                            ((LinearLayout) itemLayout.getChildAt(1)).addView(dateTimeLbl);
                            // A default with a 'T' after its first character is parsed and shown
                            // in local time. If the parse result is 0 the label stays blank; other
                            // defaults are shown as they are.
                            if (!U.isEmpty(f.defaultValue)) {
                                if (f.defaultValue.indexOf("T") > 0) {
                                    long dateInMillis = CommonUtils.parseDateString(f.defaultValue);
                                    if (dateInMillis != 0L) {
                                        SimpleDateFormat sdfi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        Date dt = new Date(dateInMillis);
                                        dateTimeLbl.setText(sdfi.format(dt));
                                    }
                                } else {
                                    dateTimeLbl.setText(f.defaultValue);
                                }
                            }
                            dateTimeLbl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // open custom date time picker
                                    final DateTimePicker myDateTimePicker = new DateTimePicker(
                                            SalesForceAccountRequiredFieldsActivity.this,
                                            new DateTimePicker.ICustomDateTimeListener() {
                                                @Override
                                                public void onSet(Calendar calendar, Date dateSelected,
                                                                  int year, String monthFullName, String monthShortName, int monthNumber,
                                                                  int date, String weekDayFullName, String weekDayShortName,
                                                                  int hour24, int hour12, int min,
                                                                  int sec, String AM_PM) {
                                                    SimpleDateFormat sdfi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                                    dateTimeLbl.setText(sdfi.format(dateSelected));
                                                }

                                                @Override
                                                public void onCancel() {
                                                }
                                            });
                                    // An empty or unreadable label throws ParseException here, and
                                    // the picker still opens without a preset date.
                                    try {
                                        myDateTimePicker.setDate(
                                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTimeLbl.getText().toString())
                                        );
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    myDateTimePicker.showDialog();
                                }
                            });
                        } else if (f.type != null && (f.type.equals("multipicklist") || f.type.equals("picklist"))) {
                            // picklist
                            Spinner spinner;
                            final ArrayList<String> countryNameList;
                            final ArrayList<String> countryCodeList;
                            // State and country code fields are forced to map to the card's State
                            // or Country, so their values can be converted between names and
                            // codes. The two country arrays are used as parallel lists, where the
                            // same index gives a name and its code.
                            if (f.apiName.equalsIgnoreCase("PersonMailingStateCode")
                                    || f.apiName.equalsIgnoreCase("PersonOtherStateCode")) {
                                // limit options for these fields
                                f.mappingApiName = "State";
                                countryNameList = null;
                                countryCodeList = null;
                            } else if (f.apiName.equalsIgnoreCase("PersonMailingCountryCode")
                                    || f.apiName.equalsIgnoreCase("PersonOtherCountryCode")) {
                                f.mappingApiName = "Country";
                                countryNameList = new ArrayList<String>(Arrays
                                        .asList(getResources().getStringArray(R.array.CountryNames)));
                                countryCodeList = new ArrayList<String>(
                                        Arrays.asList(getResources().getStringArray(R.array.CountryCodes)));
                            } else {
                                countryNameList = null;
                                countryCodeList = null;
                            }
                            // An empty adapter means the controller has not been chosen yet. The
                            // spinner is disabled, and tapping the row explains which controller
                            // to set first.
                            if (f.type != null && f.type.equals("multipicklist")) {
                                spinner = new MultiSpinner(this, (String) null);
                                if (!adapter.isEmpty()) {
                                    spinner.setAdapter(adapter);
                                } else {
                                    spinner.setEnabled(false);
                                    itemLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showAlertDialog(f.controller);
                                        }
                                    });
                                }
                            } else {
                                spinner = new NoDefaultSpinner(this);
                                if (!adapter.isEmpty()) {
                                    spinner.setAdapter(adapter);
                                    // getPosition returns -1 when the current value is not
                                    // offered; the NoDefaultSpinner receives that position as is.
                                    spinner.setSelection(adapter.getPosition(currValue));
                                } else {
                                    spinner.setEnabled(false);
                                    itemLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showAlertDialog(f.controller);
                                        }
                                    });
                                }
                            }
                            spinner.setLayoutParams(spinnerLp);
                            ((LinearLayout) itemLayout.getChildAt(1)).addView(spinner);
                            // Registering the widget lets a controller's listener find it later
                            // and replace its adapter.
                            itemHash.put(f.apiName, spinner);
                            // The list is built as each dependent row is made. A controller row
                            // created before its dependents still sees them, because its listener
                            // reads the shared map only when a value is selected.
                            if (f.controller != null) {
                                // controllerDependencies
                                ArrayList<String> dependentList = controllerDependencies.get(f.controller);
                                if (dependentList == null) {
                                    dependentList = new ArrayList<>();
                                }
                                dependentList.add(f.apiName);
                                controllerDependencies.put(f.controller, dependentList);
                            }
                            final Spinner fSpinner = spinner;
                            final List<String> fCountryCodeList = countryCodeList;
                            final HashMap<String, ArrayList<String>> dependentsMap = controllerDependencies;
                            final HashMap<String, View> viewsMap = itemHash;
                            final String recordTypeId = recordTypeID;
                            final List<String> fCountryList = countryNameList;
                            fSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Once a value is chosen, the row no longer shows the "select
                                    // the controller first" alert.
                                    itemLayout.setOnClickListener(null);
                                    ArrayList<String> validFor = new ArrayList<>();
                                    // Each dependent picklist of this field is refilled with the
                                    // sub-values allowed for the current selection. Both value
                                    // lists are loaded from the "Account" field definitions.
                                    ArrayList<String> dependents = dependentsMap.get(f.apiName);
                                    if (dependents != null && !dependents.isEmpty()) {
                                        for (String dependentApiName : dependents) {
                                            validFor.clear();
                                            View dv = viewsMap.get(dependentApiName);
                                            BizCardDataStore.SalesforceField dependentField;
                                            if (!CommonUtils.isEmpty(dependentApiName)) {
                                                dependentField = ScanBizCardApplication.getInstance().getDataStore().getSalesforceField(dependentApiName, "Account");
                                                if (dependentField != null) {
                                                    ArrayList<BizCardDataStore.SalesforceFieldValue> parentValuesList = ScanBizCardApplication
                                                            .getInstance()
                                                            .getDataStore()
                                                            .getSalesforceFieldsValues(f);
                                                    ArrayList<BizCardDataStore.SalesforceFieldValue> subValuesList = ScanBizCardApplication
                                                            .getInstance()
                                                            .getDataStore()
                                                            .getSalesforceFieldsValues(dependentField);
                                                    ArrayList<BizCardDataStore.SalesforceFieldValue> dependentValidValues = ScanBizCardApplication
                                                            .getInstance()
                                                            .getDataStore()
                                                            .getSalesforceFieldsValues2(
                                                                    dependentField,
                                                                    recordTypeId, null);
                                                    // Each enabled sub-value carries a Base64 validFor
                                                    // bit set. Bit i set means the sub-value is allowed
                                                    // when the parent's value at index i of
                                                    // parentValuesList is selected.
                                                    for (BizCardDataStore.SalesforceFieldValue sv : subValuesList) {
                                                        if (sv.enabled) {
                                                            try {
                                                                byte[] cBytes = Base64
                                                                        .decode(sv.validFor);
                                                                Bitset bs = new Bitset(cBytes);
                                                                for (int i = 0; i < bs.size(); i++) {
                                                                    if (bs.testBit(i)) {
                                                                        BizCardDataStore.SalesforceFieldValue pval = parentValuesList
                                                                                .get(i); // parent value at the bit index
                                                                        // For mapped State and Country fields the shown text
                                                                        // is converted to a code before comparing with
                                                                        // parent values. A state name of any length other
                                                                        // than 2 is looked up as a code, and a country name
                                                                        // found in the list is swapped for the code at the
                                                                        // same index.
                                                                        String selectedDependentValue = fSpinner.getSelectedItem().toString();
                                                                        if (!CommonUtils.isEmpty(f.mappingApiName)) {
                                                                            if (f.mappingApiName.equalsIgnoreCase("State") || f.mappingApiName.equalsIgnoreCase("Country")) {
                                                                                if (f.mappingApiName.equalsIgnoreCase("State")) {
                                                                                    if (selectedDependentValue.length() != 2) {
                                                                                        selectedDependentValue = CommonUtils.getStateCodeForStateName(selectedDependentValue.toLowerCase());
                                                                                    }
                                                                                } else if (f.mappingApiName.equalsIgnoreCase("Country")) {
                                                                                    if (fCountryList != null && fCountryList.contains(selectedDependentValue)) {
                                                                                        int idx = fCountryList.indexOf(selectedDependentValue);
                                                                                        selectedDependentValue = fCountryCodeList.get(idx);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        // A sub-value is kept when it matches the selected
                                                                        // parent and is valid for the record type. When the
                                                                        // record type lists no valid values at all, the
                                                                        // parent match alone is enough.
                                                                        if (selectedDependentValue.equals(pval.value) && isContains(dependentValidValues, sv.value)) {
                                                                            // we can add a picklist value
                                                                            validFor.add(sv.value);
                                                                        } else if (selectedDependentValue.equals(pval.value) && dependentValidValues.isEmpty()) {
                                                                        /* this is a case when we must add subvalues not depending on
                                                                         * dependent field picklist value, but still depending on its own parent controller field
                                                                         */
                                                                            validFor.add(sv.value);
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Base64DecoderException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                    // A fresh adapter replaces the dependent's options,
                                                    // and the dependent is only enabled when at least
                                                    // one option survived.
                                                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                                            SalesForceAccountRequiredFieldsActivity.this,
                                                            android.R.layout.simple_spinner_item);
                                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                    adapter.addAll(validFor);
                                                    if (dv instanceof Spinner) {
                                                        ((Spinner) dv).setAdapter(adapter);
                                                        dv.setEnabled(!validFor.isEmpty());
                                                        // For state code dependents the card's state is
                                                        // selected again after the refill. A two-letter
                                                        // value is matched upper-cased, and a longer one is
                                                        // converted to a code. Only when both miss is the
                                                        // metadata default tried.
                                                        if (dependentApiName.equals("PersonMailingStateCode")
                                                                || dependentApiName.equals("PersonOtherStateCode")) {
                                                            // select value here
                                                            int pos;
                                                            String value = getMappedValue("State");
                                                            if (CommonUtils.isEmpty(value)) {
                                                                value = "";
                                                            }
                                                            if (value.length() == 2) {
                                                                pos = adapter.getPosition(value.toUpperCase());
                                                            } else {
                                                                String stateCode = CommonUtils.getStateCodeForStateName(value.toLowerCase());
                                                                pos = adapter.getPosition(stateCode.toUpperCase());
                                                            }
                                                            if (pos == -1) {// try set default value for State specified in the metadata
                                                                // if matched nowhere
                                                                pos = adapter.getPosition(dependentField.defaultValue);
                                                            }
                                                            ((Spinner) dv).setSelection(pos);
                                                        }
                                                    } else if (dv instanceof MultiSpinner) {
                                                        // The selection is adjusted before the adapter is
                                                        // set: it is cleared if a default was already
                                                        // applied, otherwise the dependent's metadata
                                                        // default is applied.
                                                        if (((MultiSpinner) dv).isDefaultSet()) {
                                                            ((MultiSpinner) dv).setSelectedValues(null);
                                                        } else {
                                                            ((MultiSpinner) dv).setSelectedValues(dependentField.defaultValue);
                                                        }
                                                        ((MultiSpinner) dv).setAdapter(adapter);
                                                        dv.setEnabled(!validFor.isEmpty());
                                                    }
                                                    // The message appears once for each dependent that
                                                    // ended up with no options.
                                                    if (validFor.isEmpty()) {
                                                        showMessageDialog("There is no subfields for selected Parent");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            // Mapped State and Country picklists start on the card's value,
                            // falling back to the field default when the card has none.
                            if (!CommonUtils.isEmpty(f.mappingApiName)) {
                                // preselect the mapped State or Country value
                                if (f.mappingApiName.equalsIgnoreCase("State")
                                        || f.mappingApiName.equalsIgnoreCase("Country")) {
                                    String value = getMappedValue(f.mappingApiName);
                                    if (CommonUtils.isEmpty(value)) {
                                        value = "";
                                    }
                                    if (CommonUtils.isEmpty(value)) {
                                        value = f.defaultValue;
                                    }
                                    // For State, a two-letter value is matched upper-cased. A
                                    // longer value is converted from a name to a code first;
                                    // unlike the dependent refill, the name is not lower-cased
                                    // here.
                                    if (!CommonUtils.isEmpty(value)) {
                                        int pos = -1;
                                        if (f.mappingApiName.equalsIgnoreCase("State")) {
                                            if (value.length() == 2) {
                                                pos = adapter.getPosition(value.toUpperCase());
                                            } else {
                                                String stateCode = CommonUtils
                                                        .getStateCodeForStateName(value);
                                                pos = adapter.getPosition(stateCode.toUpperCase());
                                            }
                                        } else if (f.mappingApiName.equalsIgnoreCase("Country")) {
                                            // A country name is tried as its code first and then
                                            // as the name itself. A country code is tried the same
                                            // way, so a picklist of either names or codes can be
                                            // matched.
                                            if (countryNameList != null && countryNameList.contains(value)) {
                                                // convert name to code
                                                int idx = countryNameList.indexOf(value);
                                                pos = adapter.getPosition(countryCodeList.get(idx));
                                                if (pos == -1) {
                                                    pos = adapter.getPosition(countryNameList.get(idx));
                                                }
                                            } else if (countryCodeList != null && countryCodeList.contains(value)) {
                                                int idx = countryCodeList.indexOf(value);
                                                pos = adapter.getPosition(countryCodeList.get(idx));
                                                if (pos == -1) {
                                                    pos = adapter.getPosition(countryNameList.get(idx));
                                                }
                                            }
                                            fSpinner.setSelection(pos);
                                        }
                                    }
                                }
                            }
                        } else { // simple Text field type
                            // Text fields are filled from the mapped card value, then the field
                            // default, then the current answer. A mapping that yields nothing
                            // falls back to the default, not to the existing answer.
                            final BizCardDataStore.SalesforceField f2 = f;
                            EditText et = new EditText(this);
                            et.setSingleLine();
                            et.setLayoutParams(spinnerLp);
                            et.setHint(getString(R.string.enter_a_value));
                            et.setHintTextColor(getResources().getColor(R.color.black));
                            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.salesforce_item_title));
                            // When a mapping exists, currValue is overwritten, so an answer
                            // already in the map is not shown in the box.
                            if (!CommonUtils.isEmpty(f2.mappingApiName)) {
                                String value = getMappedValue(f2.mappingApiName);
                                if (CommonUtils.isEmpty(value)) {
                                    value = "";
                                }
                                if (CommonUtils.isEmpty(value)) {
                                    value = f2.defaultValue;
                                }
                                currValue = value;
                            }
                            if (!CommonUtils.isEmpty(currValue)) {
                                et.setText(currValue);
                            }
                            ((LinearLayout) itemLayout.getChildAt(1)).addView(et);
                        }
                        // When this preference is true, the "store as default" container is left
                        // as the layout defines it, and Export ignores it unless it is visible.
                        Boolean storeAsDefault = sp.getBoolean(
                                "fenbetec__Hide_store_as_default__c", false);
                        if (!storeAsDefault) {
                            itemLayout.getChildAt(2).setVisibility(View.VISIBLE);
                        }
                        // Rows are added in field order, and the Export handler walks them in that
                        // same order.
                        detailsScrollContent.addView(itemLayout);
                    } else {// add to default values
                        // If this screen holds a stored default for a field that is not shown, the
                        // default is written to the field object and committed. Person type fields
                        // go through their settings row, and other fields through the field's own
                        // commit.
                        String defValue = defaultValues
                                .get(f.apiName);
                        if (!CommonUtils.isEmpty(defValue)) {
                            f.defaultValue = defValue;
                            if(f.isPersonType)
                            {
                                commitDefaultValue(f);
                            } else {
                                f.commitDefault();
                            }
                        }
                    }
                }
            }
        }
        // The flag is set only after all fields are processed, so the whole first pass sees it as
        // false.
        alreadyPromptedForAcc = true;
    }

    /**
     * Resolves a mapping name to contact or card data. Aliases are normalized by getMapKey first,
     * then matched without regard to case against the names of the name, address, notes and title
     * fields. Address parts come only from the first address. Any other name is matched against
     * the scan item type labels, and the first matching item's data is returned. The result can be
     * null; callers turn that into "".
     */
    private String getMappedValue(String mappingApiName) {
        String apiName = getMapKey(mappingApiName);
        String value = null;
        if (apiName.equalsIgnoreCase(getString(R.string.firstname))) {
            value = mContactInfo.firstName;
        } else if (apiName.equalsIgnoreCase(getString(R.string.lastname))) {
            value = mContactInfo.lastName;
        } else if (apiName
                .equalsIgnoreCase(getString(R.string.street_address))) {
            if (mContactInfo.addresses != null
                    && !mContactInfo.addresses.isEmpty()) {
                value = mContactInfo.addresses.get(0).street;
            }
        } else if (apiName.equalsIgnoreCase("State")) {// map it to 'State' field
            if (mContactInfo.addresses != null
                    && !mContactInfo.addresses.isEmpty()) {
                value = mContactInfo.addresses.get(0).state;
            }
        } else if (apiName.equalsIgnoreCase("Country")) {// map it to 'Country' field
            if (mContactInfo.addresses != null
                    && !mContactInfo.addresses.isEmpty()) {
                value = mContactInfo.addresses.get(0).country;
            }
        } else if (apiName.equalsIgnoreCase(getString(R.string.notes)) ||
                apiName.equalsIgnoreCase("Notes")) {// map to the card notes
            value = card.getNotes();
        } else if (apiName.equalsIgnoreCase("Title")) {
            value = mContactInfo.title;
        } else {
            // attempt to get scanitem with type this value
            List<ScanItem> scanItems = card.getScannedItemsFromBothSides();
            // Scanned items from both sides of the card are searched in order, so the first item
            // whose type label matches wins.
            for (ScanItem item : scanItems) {
                ScanItem.Type type = item.getType();
                if (type.getStringId() != null
                        && apiName.equalsIgnoreCase(ScanBizCardApplication
                        .getInstance().getApplicationContext()
                        .getResources()
                        .getString(type.getStringId()))) {
                    return item.getData();
                }
            }
        }
        return value;
    }

    /**
     * Maps mapping aliases to scan item type labels. For example, "Main Phone" becomes "Phone" and
     * "Mobile Phone" becomes "Mobile"; all other keys pass through unchanged.
     */
    private String getMapKey(String key) {
        if (key.equalsIgnoreCase("Main Phone")) {
            return "Phone";
        } else if (key.equalsIgnoreCase("Email")) {
            return "Work Email";
        } else {
            return key.equalsIgnoreCase("Mobile Phone") ? "Mobile" : key;
        }
    }

    /**
     * Refilters each picklist controlled by a boolean field. A dependent value stays when bit 1 of
     * its validFor bits is set for checked, or bit 0 for unchecked. The dependent is then
     * reselected on its default, or on its first option when the default is not offered.
     */
    private void performChecked(CheckBox buttonView, HashMap<String, ArrayList<String>> dependentsMap, HashMap<String, View> viewsMap, String apiName, String recordTypeId) {
        boolean isChecked = buttonView.isChecked();
        ArrayList<String> validFor = new ArrayList<>();
        ArrayList<String> dependents = dependentsMap.get(apiName);
        if (dependents != null && !dependents.isEmpty()) {
            for (String dependentApiName : dependents) {
                if (CommonUtils.isEmpty(dependentApiName)) continue;
                validFor.clear();
                // attempt to get each bool field bind to this dependents
                buttonView.setTag(R.id.actionDone, true);
                buttonView.setButtonDrawable(R.drawable.checkbox_blue);
                BizCardDataStore.SalesforceField dependentField = ScanBizCardApplication
                        .getInstance().getDataStore().getSalesforceField(dependentApiName, exportType, checkExportType);
                if (dependentField != null) {
                    ArrayList<BizCardDataStore.SalesforceFieldValue> subValuesList = ScanBizCardApplication
                            .getInstance()
                            .getDataStore()
                            .getSalesforceFieldsValues2(dependentField,
                                    recordTypeId, null);
                    for (BizCardDataStore.SalesforceFieldValue sv : subValuesList) {
                        if (sv.enabled) {
                            if (!CommonUtils.isEmpty(sv.validFor)) {
                                try {
                                    byte[] cBytes = Base64.decode(sv.validFor);
                                    Bitset bs = new Bitset(cBytes);
                                    // Check for a dependency on the boolean field here
                                    if (bs.size() > 0) {
                                        int indx = isChecked ? 1 : 0;
                                        if (bs.testBit(indx)) {
                                            // we can add a picklist value
                                            validFor.add(sv.value);
                                        }
                                    }
                                } catch (Base64DecoderException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            SalesForceAccountRequiredFieldsActivity.this,
                            R.layout.salesforce_required_fields_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    adapter.addAll(validFor);
                    View dv = viewsMap.get(dependentApiName);
                    // MultiSpinner is tested before Spinner because it is a Spinner subclass and
                    // needs its own selection handling.
                    if (dv instanceof MultiSpinner) {
                        MultiSpinner dependentSpinner = ((MultiSpinner) dv);
                        if (dependentSpinner.isDefaultSet()) {
                            dependentSpinner.setSelectedValues(null);
                        } else {
                            dependentSpinner.setSelectedValues(dependentField.defaultValue);
                        }
                        dependentSpinner.setAdapter(adapter);
                        dv.setEnabled(!validFor.isEmpty());
                    } else if (dv instanceof Spinner) {
                        ((Spinner) dv).setAdapter(adapter);
                        dv.setEnabled(!validFor.isEmpty());
                        // A null default is looked up as "", and a miss falls back to position 0,
                        // so the first remaining option is selected.
                        int pos = adapter
                                .getPosition(dependentField.defaultValue == null ? ""
                                        : dependentField.defaultValue);
                        if (pos == -1) {
                            pos = 0;
                        }
                        ((Spinner) dv).setSelection(pos);
                    }
                    if (validFor.isEmpty()) {
                        showMessageDialog("There is no subfields for selected parent");
                    }
                }

            }
        }
    }

    /**
     * Linear search comparing picklist values by exact, case-sensitive equality; an empty list
     * gives false.
     */
    private boolean isContains(
            ArrayList<BizCardDataStore.SalesforceFieldValue> dependentValidValues,
            String value) {
        for (BizCardDataStore.SalesforceFieldValue sfv : dependentValidValues) {
            if (sfv.value.equals(value))
                return true;
        }
        return false;
    }

    /**
     * Offset from UTC in milliseconds at the given local date time, daylight saving included. The
     * current offset is used when the text cannot be read.
     */
    private int getOffsetAt(TimeZone tz, String dateTime) {
        // The date time is read in the given zone, so the offset returned is the one in force at
        // that local moment. For example, a summer time yields the daylight offset even when the
        // export happens in winter.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(tz);
        try {
            // Slashes are turned into dashes only for parsing; the caller's string keeps its
            // original separators.
            return tz.getOffset(sdf.parse(dateTime.replace('/', '-')).getTime());
        } catch (ParseException e) {
            return tz.getOffset(System.currentTimeMillis());
        }
    }

    /**
     * Writes the field's default value to its settings row, found by setting_id. The parameter is
     * the whole field record, not just the value.
     */
    private void commitDefaultValue(BizCardDataStore.SalesforceField defaultValue) {
        ContentValues cv = new ContentValues();
        cv.put("default_value", defaultValue.defaultValue);
        ScanBizCardApplication.getInstance().getDataStore().updateSfSetting(cv, defaultValue.setting_id);
    }

    /**
     * A read-only view of a byte array as bits, where bit 0 is the highest bit of the first byte.
     * A null array acts as an empty set of size 0.
     */
    class Bitset {
        byte[] data;

        private Bitset(byte[] cBytes) {
            data = (cBytes == null ? new byte[0] : cBytes);
        }

        /**
         * Example: for i = 9 the byte is data[1] and the mask is 128 >> 1 = 64. Indexes at or
         * beyond size() are outside the array.
         */
        private boolean testBit(int i) {
            int b = data[i / 8];
            int mask = 128 >> (i % 8);
            return (b & mask) != 0;
        }

        /**
         * Counts every bit of every byte, so 2 bytes give 16, even if trailing bits are padding.
         */
        public int size() {
            return data.length * 8;
        }
    }

    /**
     * An empty title shows nothing, so a dependent with no named controller gives no feedback when
     * tapped.
     */
    private void showAlertDialog(String title) {
        if (!CommonUtils.isEmpty(title)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(
                    "Please must select value for " + title + " first")
                    .setPositiveButton(getString(R.string.ok), null).create();
            alertDialog.show();
        }
    }

    /**
     * Empty messages are ignored; each call builds a new dialog with a single OK button that just
     * closes it.
     */
    private void showMessageDialog(String message) {
        if (!CommonUtils.isEmpty(message)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(
                    message).setPositiveButton(getString(R.string.ok), null)
                    .create();
            alertDialog.show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four follow-up screens end this one. A cancel passes up as a cancel, and a success
        // passes up their contact, responses and id to update, not this screen's copies.
        if (requestCode == REQUEST_SF_LEAD_OWNER || requestCode == REQUEST_SF_REQUIRED_FIELDS
                || requestCode == REQUEST_SF_RECORD_TYPE ||requestCode == REQUEST_SF_CAMPAIGNS) {
            if (resultCode == Activity.RESULT_CANCELED) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else if (resultCode == Activity.RESULT_OK) {
                // Only these four extras are forwarded; any other extras set by the later screen
                // are not passed to the caller.
                Intent intent = new Intent();
                intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
                intent.putExtra("responses", data.getSerializableExtra("responses"));
                intent.putExtra("responses_for_account", data.getSerializableExtra("responses_for_account"));
                intent.putExtra("id_to_update", data.getStringExtra("id_to_update"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }
}
