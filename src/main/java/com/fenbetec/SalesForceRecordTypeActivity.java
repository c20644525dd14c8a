/*
 * Lets the user pick a record type for an export, then decides which screen comes next and hands
 * the export data along. onCreate reads the record-type list, contact info, the two response maps,
 * the export type and the silent flag from the starting intent, and lists the record types. A tap
 * in onItemClick stores the chosen type and loads the fields for the export type. If any field
 * prompts, the required-fields screen opens; otherwise default and mapped values go into the
 * responses map and the flow moves to an owner screen, a task screen or straight back to the
 * caller. onActivityResult passes child results up the chain, and a cancel at any step cancels
 * this screen too.
 */
package com.fenbetec;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenbetec.beans.RecordTypeBean;
import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesForceRecordTypeActivity extends ParentActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Used for both the owner screen and the task screen, so a result under this code may come
     * from either one.
     */
    private static final int REQUEST_SF_LEAD_OWNER = 1003;
    private static final int REQUEST_SF_REQUIRED_FIELDS = 1002;
    /**
     * Built over the shared preferences provider singleton; supplies the field lists and the user
     * lists that drive routing in onItemClick.
     */
    private SalesForceManager mSalesforceManager = new SalesForceManager(SharePrefsDataProvider.getInstance());
    /**
     * Card loaded from cardId; getMappedValue reads its notes and scanned items.
     */
    private BizCard card;
    private ContactInfo mContactInfo;
    private String exportType;
    private boolean silentMode;
    private long cardId;
    /**
     * customFieldResponses maps a field API name to its value and gets defaults and mapped values
     * added before being passed on; customFieldResponsesForAcc is only forwarded.
     */
    private HashMap<String, String> customFieldResponses, customFieldResponsesForAcc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_export);
        // -1 when the intent carries no card id; the same id is forwarded to the required-fields
        // screen.
        cardId = getIntent().getLongExtra("card_id", -1);
        this.card = BizCard.instance(cardId);

        // The list, contact info, response map and export type are used later without null checks
        // (getCount, the put on additionalFields, the puts on customFieldResponses,
        // equalsIgnoreCase on exportType), so callers must supply all of them.
        ArrayList<RecordTypeBean> list = (ArrayList<RecordTypeBean>) getIntent().getSerializableExtra("record_type_list");
        mContactInfo = (ContactInfo) getIntent().getSerializableExtra("contact_info");
        customFieldResponses = (HashMap<String, String>) getIntent().getSerializableExtra("responses");
        customFieldResponsesForAcc = (HashMap<String, String>) getIntent().getSerializableExtra("responses_for_account");
        exportType = getIntent().getStringExtra("export_type");
        silentMode = getIntent().getBooleanExtra("silent_mode", false);

        ListView listView = findViewById(R.id.list);
        RecordTypeAdapter adapter = new RecordTypeAdapter(this, list);
        listView.setAdapter(adapter);
        // Single choice with a click listener: a tap goes straight to onItemClick, with no
        // separate confirm step.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View actionBarview = layoutInflater.inflate(R.layout.custom_action_bar_export, null);
        ImageView back = (ImageView) actionBarview.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        // Back cancels, so the caller sees RESULT_CANCELED and no data.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TextView title = actionBarview.findViewById(R.id.title);
        title.setText(R.string.sf_record_type_title);

        ActionBar mActionbar = getSupportActionBar();
        // The custom title bar is set only when the activity has a support action bar.
        if (null != mActionbar) {
            mActionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionbar.setCustomView(actionBarview);
            mActionbar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(
                    this, R.color.actionbar_color)));
        }
    }

    /**
     * Handles a record-type tap: stores the choice, picks the field list, then routes to the next
     * step. The choice is written to the provider before the lookup below, so it is there when the
     * default-id fallback reads it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecordTypeBean bean = (RecordTypeBean) parent.getItemAtPosition(position);

        SharePrefsDataProvider sharePrefsDataProvider = SharePrefsDataProvider.getInstance();
        // The id is both kept in the provider and added to the contact as RecordTypeId, so the
        // exported record carries it.
        sharePrefsDataProvider.setSfRecordTypeId(bean.recordTypeId);
        mContactInfo.additionalFields.put("RecordTypeId", bean.recordTypeId);
        sharePrefsDataProvider.setSfRecordTypeName(bean.recordTypeName);

        // A default record type set for this export type wins over the tapped one; only when that
        // default is empty is the id read back from the provider after the setter above.
        String rt_id = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportType);
        if (CommonUtils.isEmpty(rt_id)) {
            rt_id = SharePrefsDataProvider.getInstance().getSfRecordTypeId();
        }

        ArrayList<BizCardDataStore.SalesforceField> fieldsList;

        // With an id the two-argument overload is called with it; with an empty id the list is
        // fetched by export type alone.
        if (!CommonUtils.isEmpty(rt_id)) {
            fieldsList = mSalesforceManager.getSalesforceFields2(exportType,rt_id);
        } else {
            fieldsList = mSalesforceManager.getSalesforceFields2(exportType);
        }

        // One prompting field is enough to send the user to the required-fields screen; the loop
        // stops at the first one found.
        boolean hasPrompt = false;
        for (BizCardDataStore.SalesforceField field : fieldsList) {
            if (field.prompt) {
                hasPrompt = true; //atleast one custom field with prompt
                break;
            }
        }

        if (hasPrompt) {
            Intent intent;
            // The required-fields screen gets every value this screen received, plus
            // check_export_type and id_to_update read again from the starting intent.
            intent = new Intent(this, SalesForceRequiredFieldsActivity.class);

            intent.putExtra("card_id", cardId);
            intent.putExtra("contact_info", mContactInfo);
            intent.putExtra("responses", customFieldResponses);
            intent.putExtra("responses_for_account", customFieldResponsesForAcc);
            intent.putExtra("export_type", exportType);
            intent.putExtra("silent_mode", silentMode);
            intent.putExtra("check_export_type", getIntent().getBooleanExtra("check_export_type", false));
            intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
            startActivityForResult(intent, REQUEST_SF_REQUIRED_FIELDS);
        } else {
            //get all default field values first.

            for (BizCardDataStore.SalesforceField pojo : fieldsList) {
                // Per field, a default value goes in first; a mapping, when present, then
                // overwrites it under the same API name, even if the mapped value is null. E.g. a
                // default of "Web" with mapping "Email" stores the scanned "Work Email" item, or
                // null when the card has none.
                if (!CommonUtils.isEmpty(pojo.defaultValue)) {
                    customFieldResponses.put(pojo.apiName, pojo.defaultValue);
                }
                if (!CommonUtils.isEmpty(pojo.mappingApiName)) {
                    customFieldResponses.put(pojo.apiName, getMappedValue(pojo.mappingApiName));
                }
            }

            boolean showLeadOwner = false;
            ArrayList<BizCardDataStore.SalesforceUser> list;

            // The export type is compared case-insensitively: "lead" reads getUsersWhileExporting,
            // every other type reads getUsersWithoutQueueExporting.
            if (exportType.equalsIgnoreCase("Lead")) {
                list = mSalesforceManager.getUsersWhileExporting();
            } else {
                list = mSalesforceManager.getUsersWithoutQueueExporting();
            }

            // An empty user list skips owner selection entirely and goes to navigateToMain.
            if (list.size() > 0) {
                showLeadOwner = true;
            }

            if (showLeadOwner) {
                Intent i;
                // A contact export always shows the owner screen. Any other type goes to the task
                // screen when the add-task preference is on, passing the first user as owner, and
                // to the owner screen when it is off.
                if (exportType.equalsIgnoreCase("contact")) {
                    i = new Intent(this, SalesForceLeadOwnerActivity.class);
                    i.putExtra("contact_info", mContactInfo);
                    i.putExtra("responses", customFieldResponses);
                    i.putExtra("responses_for_account", customFieldResponsesForAcc);
                    i.putExtra("export_type", exportType);
                    i.putExtra("silent_mode", silentMode);
                    i.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
                    startActivityForResult(i, REQUEST_SF_LEAD_OWNER);
                } else {
                    // The preference defaults to false when it was never set.
                    boolean is_task_created = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fenbetec__Add_Task_to_Lead_Contact__c", false);
                    if (is_task_created) {
                        i = new Intent(this, SalesForceCreateTaskActivity.class);
                        i.putExtra("contact_info", mContactInfo);
                        i.putExtra("responses", customFieldResponses);
                        i.putExtra("responses_for_account", customFieldResponsesForAcc);
                        i.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
                        // The list is non-empty on this path, so index 0 exists.
                        i.putExtra("ownerId", list.get(0).userId);
                        startActivityForResult(i, REQUEST_SF_LEAD_OWNER);
                    } else {
                        i = new Intent(this, SalesForceLeadOwnerActivity.class);
                        i.putExtra("contact_info", mContactInfo);
                        i.putExtra("responses", customFieldResponses);
                        i.putExtra("responses_for_account", customFieldResponsesForAcc);
                        i.putExtra("export_type", exportType);
                        i.putExtra("silent_mode", silentMode);
                        i.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
                        startActivityForResult(i, REQUEST_SF_LEAD_OWNER);
                    }
                }
            } else {
                navigateToMain();
            }
        }
    }

    /**
     * Only the two request codes are handled. A cancel from either child cancels this screen as
     * well, so the whole chain unwinds to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SF_REQUIRED_FIELDS || requestCode == REQUEST_SF_LEAD_OWNER) {
            if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                if (requestCode == REQUEST_SF_LEAD_OWNER) {
                    // For any type other than contact, an OK under the owner code, whether from
                    // the owner or the task screen, is passed straight back as this screen's
                    // result.
                    if (!exportType.equalsIgnoreCase("contact")) {
                        Intent intent = new Intent();
                        intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
                        intent.putExtra("responses", data.getSerializableExtra("responses"));
                        intent.putExtra("responses_for_account", data.getSerializableExtra("responses_for_account"));
                        intent.putExtra("id_to_update", data.getStringExtra("id_to_update"));
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                }

                // Reached by required-fields results and by contact results from the owner or task
                // screen. With the add-task preference on and isLeadOwner set by the child, the
                // task screen opens next with the child's data; otherwise the child's extras
                // become this screen's OK result.
                boolean is_task_created = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fenbetec__Add_Task_to_Lead_Contact__c", false);
                boolean isOwner = data.getBooleanExtra("isLeadOwner", false);
                if (is_task_created && isOwner) {
                    Intent intent = new Intent(this, SalesForceCreateTaskActivity.class);
                    intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
                    intent.putExtra("responses", data.getSerializableExtra("responses"));
                    intent.putExtra("responses_for_account", data.getSerializableExtra("responses_for_account"));
                    intent.putExtra("id_to_update", data.getStringExtra("id_to_update"));
                    startActivityForResult(intent, REQUEST_SF_LEAD_OWNER);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
                    intent.putExtra("responses", data.getSerializableExtra("responses"));
                    intent.putExtra("responses_for_account", data.getSerializableExtra("responses_for_account"));
                    intent.putExtra("id_to_update", data.getStringExtra("id_to_update"));
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        }
    }

    /**
     * Final step when no users are listed: opens the task screen if the add-task preference is on,
     * sending this screen's own contact info and maps and no ownerId; otherwise returns them
     * directly as RESULT_OK.
     */
    private void navigateToMain() {
        boolean is_task_created = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fenbetec__Add_Task_to_Lead_Contact__c", false);
        if (is_task_created) {
            Intent i = new Intent(this, SalesForceCreateTaskActivity.class);
            i.putExtra("contact_info", mContactInfo);
            i.putExtra("responses", customFieldResponses);
            i.putExtra("responses_for_account", customFieldResponsesForAcc);
            i.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
            startActivityForResult(i, REQUEST_SF_LEAD_OWNER);
        } else {
            Intent intent = new Intent();
            intent.putExtra("contact_info", mContactInfo);
            intent.putExtra("responses", customFieldResponses);
            intent.putExtra("responses_for_account", customFieldResponsesForAcc);
            intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Finds the contact value a mapping name points to. getMapKey renames a few names first. Names
     * matching the first-name, last-name, street, or notes strings, or the literals State,
     * Country, Notes and Title, are read from the contact or the card notes; address parts come
     * from the first address only. Any other name is compared case-insensitively with the display
     * names of the scanned item types on both card sides, and the first match's data is returned.
     * No match gives null.
     */
    private String getMappedValue(String mappingApiName) {
        String key = getMapKey(mappingApiName);
        String mappedValue = null;
        if (key.equalsIgnoreCase(getString(R.string.firstname))) {
            mappedValue = mContactInfo.firstName;
        } else if (key.equalsIgnoreCase(getString(R.string.lastname))) {
            mappedValue = mContactInfo.lastName;
        } else if (key.equalsIgnoreCase(getString(R.string.street_address))) {
            if (mContactInfo.addresses != null && !mContactInfo.addresses.isEmpty())
                mappedValue = mContactInfo.addresses.get(0).street;
        } else if (key.equalsIgnoreCase("State")) {
            if (mContactInfo.addresses != null && !mContactInfo.addresses.isEmpty())
                mappedValue = mContactInfo.addresses.get(0).state;
        } else if (key.equalsIgnoreCase("Country")) {
            if (mContactInfo.addresses != null && !mContactInfo.addresses.isEmpty())
                mappedValue = mContactInfo.addresses.get(0).country;
        } else if (key.equalsIgnoreCase(getString(R.string.notes)) || key.equalsIgnoreCase("Notes")) {
            mappedValue = card.getNotes();
        } else if (key.equalsIgnoreCase("Title")) {
            mappedValue = mContactInfo.title;
        } else {
            // check in the scancard
            ScanItem.Type type;
            // Items whose type has no string id are skipped, since they have no display name to
            // compare.
            for (ScanItem ci : card.getScannedItemsFromBothSides()) {
                type = ci.getType();
                //first check the scanned items
                if (type.getStringId() != null) {
                    String title = ScanBizCardApplication.getInstance().getApplicationContext().getResources().getString(type.getStringId());
                    if (key.equalsIgnoreCase(title)) {
                        return ci.getData();
                    }
                }
            }
        }
        return mappedValue;
    }

    /**
     * Renames three mapping names to the labels of scanned item types: "Main Phone" becomes
     * "Phone", "Email" becomes "Work Email", "Mobile Phone" becomes "Mobile". The match ignores
     * case; any other name passes through unchanged.
     */
    private String getMapKey(String mappingApiName) {
        String key;
        String tempKey;
        tempKey = mappingApiName;
        key = tempKey;
        if (tempKey.equalsIgnoreCase("Main Phone")) {
            key = "Phone";
        } else if (tempKey.equalsIgnoreCase("Email")) {
            key = "Work Email";
        } else if (tempKey.equalsIgnoreCase("Mobile Phone")) {
            key = "Mobile";
        }
        return key;
    }

    /**
     * Adapter over the record-type list that shows each bean's name. Item ids are list positions,
     * and a recycled row is reused and only has its text reset.
     */
    static class RecordTypeAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<RecordTypeBean> mData;

        RecordTypeAdapter(Context context, ArrayList<RecordTypeBean> list) {
            this.mContext = context;
            this.mData = list;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public RecordTypeBean getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View holder = view;
            if (holder == null) {
                holder = LayoutInflater.from(mContext).inflate(R.layout.layout_sf_record_type_item, null);
            }
            TextView textView = holder.findViewById(R.id.name);
            textView.setText(getItem(i).recordTypeName);
            return holder;
        }
    }
}
