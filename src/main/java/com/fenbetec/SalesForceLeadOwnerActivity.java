/*
 * Lets the user choose the owner for a record being exported, either a user or a queue, and
 * returns that choice to the calling screen as an activity result. The caller sends the contact,
 * the custom-field responses and the account responses as intent extras. Picking a row writes the
 * chosen id under "OwnerId" into all three, and Next sends them back with RESULT_OK. When no
 * choice is needed, the screen either returns at once or first starts the task-details screen and
 * passes that screen's result on. A nested adapter lists the owners under section headers and
 * filters them by name as the search text changes.
 */
package com.fenbetec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picks an owner from the list shown in R.id.list and ends through navigateToMain, the back
 * button, or onActivityResult.
 */
public class SalesForceLeadOwnerActivity extends ParentActionBarActivity {

    private LeadOwnerAdapter adapter;
    private ContactInfo mContactInfo;
    /**
     * True when the chosen entry's type is "user" (case-insensitive). False for a queue or while
     * nothing has been chosen. It is sent back in the result.
     */
    private boolean isLeadOwner;
    /**
     * The "OwnerId" entry in customFieldResponses marks the current choice and drives every row's
     * checkbox. customFieldResponsesForAcc may be null, so every write to it is guarded.
     */
    private HashMap<String, String> customFieldResponses, customFieldResponsesForAcc;
    private SalesForceManager mSalesforceManager = new SalesForceManager(SharePrefsDataProvider.getInstance());
    /**
     * Compared case-insensitively with "contact" and "Lead" to choose the title, the header text
     * and the owner source.
     */
    private String exportType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.salesforce_campaigns);

        mContactInfo = (ContactInfo) getIntent().getSerializableExtra("contact_info");
        customFieldResponses = (HashMap<String, String>) getIntent().getSerializableExtra("responses");
        customFieldResponsesForAcc = (HashMap<String, String>) getIntent().getSerializableExtra("responses_for_account");
        exportType = getIntent().getStringExtra("export_type");
        boolean silentMode = getIntent().getBooleanExtra("silent_mode", false);

        // set custom layout of action bar
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_action_bar_export, null);

        // back button cancels the export
        ImageView back = (ImageView) mCustomView.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // set Activity title
        TextView title = (TextView) mCustomView.findViewById(R.id.title);
        // "contact" gives the contact-owner title. Any other export type gets the lead-owner
        // title.
        title.setText(exportType.equalsIgnoreCase("contact") ? R.string.choose_contact_owner : R.string.choose_lead_owner);

        // set Next button
        TextView cancel = (TextView) mCustomView.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(R.string.next);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToMain();
            }
        });

        // update action bar with custom view
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            supportActionBar.setCustomView(mCustomView);
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_color)));
        }

        ArrayList<BizCardDataStore.SalesforceUser> data;
        // Lead exports load owners with getUsersWhileExporting, and every other type uses
        // getUsersWithoutQueueExporting. The same list object backs the adapter below.
        if (exportType.equalsIgnoreCase("Lead"))
            data = mSalesforceManager.getUsersWhileExporting();
        else
            data = mSalesforceManager.getUsersWithoutQueueExporting();

        // an owner must be picked unless running silently, assignment rules decide it, or there is nobody to pick
        if (!silentMode && (!ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("fenbetec__Use_Assignment_Rule__c", false) || !exportType.equalsIgnoreCase("Lead")) && data.size() != 0) {
            // If the caller already supplied an OwnerId, it is copied onto the contact and the
            // result is returned without waiting for a tap. Otherwise the list waits for the user
            // to choose.
            if (customFieldResponses.containsKey("OwnerId")) {
                mContactInfo.additionalFields.put("OwnerId", customFieldResponses.get("OwnerId"));
                navigateToMain();
            }
        } else {
            // Reached in silent mode, when the assignment-rule preference is on for a Lead export,
            // or when the owner list is empty. For example, silentMode false, the preference true
            // and exportType "Lead" make the middle clause false, so no owner is asked for. The
            // task preference then decides whether the task screen runs first.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences.getBoolean("fenbetec__Add_Task_to_Lead_Contact__c", false)) {
                Intent intent = new Intent(this, SalesForceCreateTaskActivity.class);
                // No row can have been tapped yet, so this is still the default false.
                intent.putExtra("isLeadOwner", isLeadOwner);
                intent.putExtra("contact_info", mContactInfo);
                intent.putExtra("responses", customFieldResponses);
                intent.putExtra("responses_for_account", customFieldResponsesForAcc);
                intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
                // The result comes back in onActivityResult under the same request code.
                startActivityForResult(intent, SalesForceCreateTaskActivity.REQUEST_SF_TASK_DETAILS);
            } else
                navigateToMain();
        }

        // instantiate list
        ListView listView = (ListView) findViewById(R.id.list);
        // The adapter field is assigned here before any of the click or search listeners below can
        // read it.
        listView.setAdapter(adapter = new LeadOwnerAdapter(this, data));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Reading the item through the parent maps the position into the adapter's
                // current, possibly filtered, list.
                BizCardDataStore.SalesforceUser user = (BizCardDataStore.SalesforceUser) parent.getItemAtPosition(position);
                isLeadOwner = user.type.equalsIgnoreCase("user");
                mContactInfo.additionalFields.put("OwnerId", user.userId);
                customFieldResponses.put("OwnerId", user.userId);
                if (customFieldResponsesForAcc != null)
                    customFieldResponsesForAcc.put("OwnerId", user.userId);
                // Redraws the rows so the checkboxes, which read "OwnerId" from
                // customFieldResponses, show only the new choice.
                adapter.notifyDataSetChanged();
            }
        });

        // instantiate search view
        final SearchView search = (SearchView) findViewById(R.id.search);
        search.setQueryHint("Search for lead owner");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setIconified(false);
            }
        });
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on a worker thread, and the adapter's list is swapped later in
                // publishResults.
                adapter.getFilter().filter(newText);

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
    }

    /**
     * Packs the current contact, responses, isLeadOwner and id_to_update into a RESULT_OK intent
     * and closes the screen. It is used by Next, by a preset OwnerId, and by the branch where no
     * choice is needed.
     */
    private void navigateToMain() {
        final Intent data = new Intent();
        data.putExtra("isLeadOwner", isLeadOwner);
        data.putExtra("contact_info", mContactInfo);
        data.putExtra("responses", customFieldResponses);
        data.putExtra("responses_for_account", customFieldResponsesForAcc);
        data.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the task screen are handled, and other request codes are ignored. A
        // cancel there cancels this screen too.
        if (requestCode == SalesForceCreateTaskActivity.REQUEST_SF_TASK_DETAILS) {
            if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (resultCode == RESULT_OK) {
                final Intent intent = new Intent();
                // The contact comes from the returned intent rather than from mContactInfo. Unlike
                // navigateToMain, this result carries no isLeadOwner extra.
                intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
                intent.putExtra("responses", customFieldResponses);
                intent.putExtra("responses_for_account", customFieldResponsesForAcc);
                intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Shows the owners with a header row, a name, an email and a checkbox, and filters them by
     * name through ValueFilter.
     */
    public class LeadOwnerAdapter extends BaseAdapter implements Filterable {

        private Context mContext;
        /**
         * The list currently shown; publishResults replaces it after each filter pass.
         */
        List<BizCardDataStore.SalesforceUser> mData;
        /**
         * The full list that every filter pass starts from.
         */
        List<BizCardDataStore.SalesforceUser> mStringFilterList;
        ValueFilter valueFilter;
        /**
         * Index in mData of the first queue, or -1 when none was found. The "Queues" header is
         * shown on that row.
         */
        int queuePosition = -1;

        LeadOwnerAdapter(Context context, List<BizCardDataStore.SalesforceUser> data) {
            super();
            mContext = context;
            mData = data;
            // Both fields start as the same list object. Filtering later points mData at a new
            // list and leaves this one as the source.
            mStringFilterList = data;
            for (BizCardDataStore.SalesforceUser user : mData) {
                if (user.type.equalsIgnoreCase("queue")) {
                    // For example, users at indexes 0 to 2 and queues from index 3 give
                    // queuePosition 3.
                    queuePosition = mData.indexOf(user);
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public BizCardDataStore.SalesforceUser getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is simply the row position.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is, and only a fresh one is inflated.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.layout_sf_lead_owner_item, null);
            }

            TextView title = (TextView) view.findViewById(R.id.title);
            String usr = exportType.equalsIgnoreCase("contact") ? "Contact Owners" : "Lead Owners";
            String queue = "Queues";
            title.setText(getItem(position).type.equalsIgnoreCase("user") ? usr : queue);
            // The header text follows the row's own type. With users followed by queues, row 0
            // reads "Lead Owners" (or "Contact Owners" for contact exports) and row queuePosition
            // reads "Queues". Every other row hides its header.
            if (position == 0 || position == queuePosition)
                title.setVisibility(View.VISIBLE);
            else
                title.setVisibility(View.GONE);

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(getItem(position).name);

            TextView description = (TextView) view.findViewById(R.id.description);
            description.setText(getItem(position).email);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // Checked only when the stored OwnerId matches this row's userId, ignoring case. Rows
            // are unchecked while no OwnerId is stored.
            checkBox.setChecked(customFieldResponses.containsKey("OwnerId") && customFieldResponses.get("OwnerId").equalsIgnoreCase(getItem(position).userId));
            // The listener is set again on every bind because recycled views move between
            // positions.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applies the same update as a row tap, so tapping the checkbox or the row
                    // gives the same choice.
                    mContactInfo.additionalFields.put("OwnerId", getItem(position).userId);
                    customFieldResponses.put("OwnerId", getItem(position).userId);
                    if (customFieldResponsesForAcc != null)
                        customFieldResponsesForAcc.put("OwnerId", getItem(position).userId);
                    BizCardDataStore.SalesforceUser user = getItem(position);
                    isLeadOwner = user.type.equalsIgnoreCase("user");
                    notifyDataSetChanged();
                }
            });

            return view;
        }

        @Override
        public Filter getFilter() {
            // Created on first use and reused afterwards.
            if (valueFilter == null) {
                valueFilter = new ValueFilter();
            }
            return valueFilter;
        }

        private class ValueFilter extends Filter {
            //Invoked in a worker thread to filter the data according to the constraint.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Matching is a case-insensitive substring test on the name. For example, the
                // query "an" matches "Dana" and "ANNA". A null or empty query returns the full
                // list unchanged.
                if (constraint != null && constraint.length() > 0) {
                    List<BizCardDataStore.SalesforceUser> filterList = new ArrayList<>();
                    for (int i = 0; i < mStringFilterList.size(); i++) {
                        if ((mStringFilterList.get(i).name.toUpperCase())
                                .contains(constraint.toString().toUpperCase())) {
                            filterList.add(mStringFilterList.get(i));
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    results.count = mStringFilterList.size();
                    results.values = mStringFilterList;
                }
                return results;
            }


            //Invoked in the UI thread to publish the filtering results in the user interface.
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // The filter result replaces the list that getCount, getItem and getView read.
                mData = (List<BizCardDataStore.SalesforceUser>) results.values;
                // Finds the first queue in the new list, so the "Queues" header follows it. For
                // example, if filtering leaves users at 0 and 1 and a queue at 2, queuePosition
                // becomes 2.
                for (int i = 0; i < mData.size(); i++) {
                    if (mData.get(i).type.equalsIgnoreCase("queue")) {
                        queuePosition = mData.indexOf(mData.get(i));
                        break;
                    }
                }
                // Redraws the list with the filtered rows and the recomputed header position.
                notifyDataSetChanged();
            }

        }
    }
}
