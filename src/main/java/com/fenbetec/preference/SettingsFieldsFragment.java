/*
 * Shows the Salesforce fields of one record type as a list, each row with a one-line summary of
 * how the field is exported. Tapping a row opens SettingFieldDetailActivity for that field.
 * onActivityCreated reads the section_number and type arguments. loadData then turns type into
 * exportType and fills standardFields through SalesForceManager, and the inner FieldsAdapter reads
 * that list directly. Nothing is loaded unless Salesforce is logged in, and when the detail screen
 * returns, loadData runs again and the adapter is told to redraw.
 */
package com.fenbetec.preference;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.util.ArrayList;

public class SettingsFieldsFragment extends Fragment {
    /**
     * Replaced wholesale by each loadData call. FieldsAdapter reads this field, not a copy, so a
     * reload followed by notifyDataSetChanged is enough to refresh the rows.
     */
    private ArrayList<BizCardDataStore.SalesforceField> standardFields;
    private String exportType;
    private String type;
    /**
     * Section number taken from the arguments, 0 when absent; it is passed on to the lookups and
     * to the detail screen.
     */
    private int argument = 0;
    private ListView listView;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_TYPE = "type";
    private SharedPreferences pref;
    private SalesForceManager salesForceManager = null;

    public SettingsFieldsFragment() {
    }

    /**
     * Packs the section number and type into the arguments that onActivityCreated reads back. It
     * builds and returns a new fragment rather than configuring this one.
     */
    public SettingsFieldsFragment newInstance(int sectionNumber, String type) {
        SettingsFieldsFragment fragment = new SettingsFieldsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.salesforce_fields_settings, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            argument = getArguments().getInt(ARG_SECTION_NUMBER);
            type = getArguments().getString(ARG_TYPE);
        }
        // The manager must exist before renderSalesforceFields runs, since loadData calls it.
        salesForceManager = new SalesForceManager(SharePrefsDataProvider.getInstance());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        renderSalesforceFields();
    }

    private void renderSalesforceFields() {
        // When Salesforce is not logged in, the list gets no adapter and standardFields stays
        // unset.
        if (SharePrefsDataProvider.getInstance().isSalesforceLoggedIn()) {
            loadData();
            FieldsAdapter arrayAdapter = new FieldsAdapter();
            listView.setAdapter(arrayAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // && binds tighter than ||, so each export type checks only its own flag,
                    // which defaults to true when unset. Any other export type, such as
                    // PersonAccount, matches no branch and gets the restriction toast.
                    boolean userCanModifyFields = exportType.equalsIgnoreCase("Lead")
                            && pref.getBoolean("fenbetec__User_can_modify_Lead_fields__c", true) || exportType.equalsIgnoreCase("Contact")
                            && pref.getBoolean("fenbetec__User_can_modify_Contact_fields__c", true) ||
                            exportType.equalsIgnoreCase("Account")
                                    && pref.getBoolean("fenbetec__User_can_modify_Account_fields__c", true);
                    if (userCanModifyFields) {
                        Intent i = new Intent(getActivity(), SettingFieldDetailActivity.class);
                        // Row positions match standardFields indexes because the adapter maps each
                        // position straight to the list index.
                        i.putExtra("label", standardFields.get(position).label);
                        i.putExtra("api_name", standardFields.get(position).apiName);
                        i.putExtra("export_type", exportType);
                        i.putExtra("argument", argument);
                        // Request code 1000 comes back through onActivityResult below.
                        startActivityForResult(i, 1000);
                    } else {
                        Toast.makeText(SettingsFieldsFragment.this.getActivity(), com.fenbetec.R.string.settings_restriction, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void loadData() {
        switch (type) {
            case "Lead": {
                // Type "Lead" exports as whatever "fenbetec__Export_as__c" holds (default
                // "Lead"), so exportType may become "Contact". The record type is still taken from
                // Account.
                exportType = ScanBizCardApplication.getInstance().getSharedPreferences().getString(
                        "fenbetec__Export_as__c", "Lead");
                String defaultRecordTypeID = SharePrefsDataProvider.getInstance().getDefRecordTypeID("Account");
                if (!CommonUtils.isEmpty(defaultRecordTypeID)) {
                    standardFields = salesForceManager.getCustomFields2(exportType, defaultRecordTypeID, argument);
                } else {
                    standardFields = salesForceManager.getCustomFields2(exportType, argument);
                }
                break;
            }
            case "Account": {
                exportType = type;
                String defaultRecordTypeID = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportType);
                // Any non-zero section number gives "1" and zero gives "0".
                String excludeRecordType = argument != 0 ? "1" : "0";
                if (!CommonUtils.isEmpty(defaultRecordTypeID)) {
                    standardFields = salesForceManager.getSalesforceFieldForAccountUsingRecordType(defaultRecordTypeID, excludeRecordType, false);
                } else {
                    standardFields = salesForceManager.getSalesforceFieldForAccount(excludeRecordType, false);
                }
                break;
            }
            case "PersonAccount": {
                exportType = type;
                String defaultRecordTypeID = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportType);
                if (!CommonUtils.isEmpty(defaultRecordTypeID)) {
                    // Both branches call getSalesforceFieldsForPersonAccount1, one with the record
                    // type ID and one without it.
                    standardFields = salesForceManager.getSalesforceFieldsForPersonAccount1(defaultRecordTypeID, String.valueOf(argument));
                } else {
                    standardFields = salesForceManager.getSalesforceFieldsForPersonAccount1(String.valueOf(argument));
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on every result, whatever the request code or result code, before redrawing the
        // rows.
        loadData();
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public class FieldsAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        FieldsAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return standardFields.size();
        }

        @Override
        public BizCardDataStore.SalesforceField getItem(int position) {
            return standardFields.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Reuses the recycled row view when one is passed in; otherwise inflates a new one.
            if (vi == null)
                vi = inflater.inflate(R.layout.layout_sf_fields_settings_item, null);
            StringBuilder label = new StringBuilder();
            label.append(getItem(position).label);
            // Required and person-account fields get a suffix holding the localized string in
            // parentheses. Example: a required field labelled Email shows Email followed by the
            // required text in parentheses.
            if (getItem(position).required) {
                label.append(" (").append(getString(R.string.required)).append(") ");
            }
            if (getItem(position).isPersonType) {
                label.append(" (").append(getString(R.string.personAcc)).append(") ");
            }
            ((TextView) vi.findViewById(R.id.label)).setText(label);
            boolean enabled;
            // enabled has three states. A negative value means no choice is stored, so the row
            // counts as included when the field is set by FenbeTec or required; 0 excludes it and
            // any positive value includes it. Example: enabled -1 with required true is included,
            // while enabled 0 with required true is not.
            if (getItem(position).enabled < 0)
                enabled = getItem(position).setBySBC || getItem(position).required;
            else
                enabled = getItem(position).enabled > 0;
            String defaultValue = CommonUtils.isEmpty(getItem(position).defaultValue) ? ", No Default" : ", Default: " + getItem(position).defaultValue;
            // The default-value suffix is appended only in the included branch. Example: an
            // included field, not setBySBC, with prompt true and defaultValue Acme gives "Prompt,
            // Default: Acme". An excluded field shows just "Not included in export".
            String desc = !enabled ? "Not included in export" :
                    (getItem(position).setBySBC ? "Set by FenbeTec" : getItem(position).prompt ? "Prompt" : "Don't Prompt")
                    + defaultValue;
            ((TextView) vi.findViewById(R.id.type)).setText(desc);

            return vi;
        }
    }
}
