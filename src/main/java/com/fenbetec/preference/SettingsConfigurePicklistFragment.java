/*
 * Builds a settings screen of check boxes, one for each picklist value of a single Salesforce
 * field, and saves which values are enabled. onCreate looks up the field through SalesForceManager
 * using the arguments api_name, export_type and argument. When a default record type ID is stored,
 * it uses the lookup that takes the record type. Each check box, and the Select all and Select
 * none entries, write the enabled flags back to the shared SalesforceField and its values. They
 * also stamp a LASTMODIFIED_ preference with the current UTC time. The category holds only the
 * check boxes, in the same order as the picklist values.
 */
package com.fenbetec.preference;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.PreferencesHelper;
import com.fenbetec.R;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;

public class SettingsConfigurePicklistFragment extends PreferenceFragment {
    private String exportType;
    /**
     * Loaded once in onCreate and read by every listener below, so all edits go to the same field
     * object and its picklist values.
     */
    private BizCardDataStore.SalesforceField salesforceField = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.business_account_preference);
        String apiName = getArguments().getString("api_name");
        exportType = getArguments().getString("export_type");
        int argument = getArguments().getInt("argument", -1);
        // Any argument other than 0 maps to "1", including the -1 used when the argument is
        // missing; argument 0 gives "0".
        String excludeRecordType = argument != 0 ? "1" : "0";
        // Lead and Contact read the default record type stored for Account, while Account and
        // PersonAccount use their own. Example: export_type "Lead" looks up
        // getDefRecordTypeID("Account").
        String defaultRecordTypeID = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportType.equalsIgnoreCase("Lead")
                || exportType.equalsIgnoreCase("Contact") ? "Account" : exportType);
        SalesForceManager salesForceManager = new SalesForceManager(SharePrefsDataProvider.getInstance());

        switch (exportType) {
            case "Contact":
            case "Lead":
                // With a stored default record type the lookup is scoped to it; otherwise the
                // overload without a record type is used. Each case below repeats this pattern.
                if (!CommonUtils.isEmpty(defaultRecordTypeID)) {
                    salesforceField = salesForceManager.getCustomFields2(exportType, defaultRecordTypeID, argument, apiName);
                } else {
                    salesforceField = salesForceManager.getCustomFields2(exportType, argument, apiName);
                }
                break;
            case "Account":
                if (!CommonUtils.isEmpty(defaultRecordTypeID)) {
                    salesforceField = salesForceManager.getSalesforceFieldForAccountUsingRecordType(defaultRecordTypeID, excludeRecordType, false, apiName);
                } else {
                    salesforceField = salesForceManager.getSalesforceFieldForAccount(excludeRecordType, false, apiName);
                }
                break;
            case "PersonAccount":
                if (!CommonUtils.isEmpty(defaultRecordTypeID)) {
                    // The person-account lookups take the argument as a String, so 2 becomes "2",
                    // unlike the int passed for Lead and Contact.
                    salesforceField = salesForceManager.getSalesforceFieldsForPersonAccount1(defaultRecordTypeID, String.valueOf(argument), apiName);
                } else {
                    salesforceField = salesForceManager.getSalesforceFieldsForPersonAccount2(String.valueOf(argument), apiName);
                }
                break;
        }
        // Select all and Select none sit at screen level above the category, so mCategory ends up
        // holding only the check boxes added in the loop below.
        PreferenceScreen parentScreen = getPreferenceScreen();
        Preference selectAll = new Preference(parentScreen.getContext());
        selectAll.setTitle(R.string.select_all);
        parentScreen.addPreference(selectAll);

        Preference selectNone = new Preference(parentScreen.getContext());
        selectNone.setTitle(R.string.select_none);
        parentScreen.addPreference(selectNone);

        final PreferenceCategory mCategory = new PreferenceCategory(parentScreen.getContext());
        mCategory.setTitle(R.string.show_the_following_picklist_items);
        parentScreen.addPreference(mCategory);

        for (final BizCardDataStore.SalesforceFieldValue picklistValue : salesforceField.picklistValues) {
            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(getActivity());
            checkBoxPreference.setTitle(picklistValue.value);
            // The initial checked state comes from the stored enabled flag of each value.
            checkBoxPreference.setChecked(picklistValue.enabled);
            mCategory.addPreference(checkBoxPreference);
            checkBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The key joins the field's apiName and the export type. Example: apiName
                    // Industry and exportType Account give LASTMODIFIED_Industry_Account.
                    PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + salesforceField.apiName + "_" + exportType, CommonUtils.currentUTCTime());
                    // A CheckBoxPreference toggles itself before its click listener runs, so
                    // isChecked already holds the new state that gets saved.
                    picklistValue.enabled = ((CheckBoxPreference) preference).isChecked();
                    picklistValue.commit();
                    return true;
                }
            });
        }

        selectAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + salesforceField.apiName + "_" + exportType, CommonUtils.currentUTCTime());
                // setChecked does not fire the click listeners, so the check boxes and the stored
                // values are updated in two separate loops. The cast holds because the category
                // contains only check boxes.
                for (int i = 0; i < mCategory.getPreferenceCount(); i++) {
                    ((CheckBoxPreference) mCategory.getPreference(i)).setChecked(true);
                }
                // Here each value is committed on its own.
                for (BizCardDataStore.SalesforceFieldValue picklistValue : salesforceField.picklistValues) {
                    picklistValue.enabled = true;
                    picklistValue.commit();
                }
                // Returning false leaves the click marked as unhandled, so the preference's
                // default click handling still runs.
                return false;
            }
        });

        selectNone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + salesforceField.apiName + "_" + exportType, CommonUtils.currentUTCTime());
                for (int i = 0; i < mCategory.getPreferenceCount(); i++) {
                    ((CheckBoxPreference) mCategory.getPreference(i)).setChecked(false);
                }
                // Unlike Select all, the flags are only set in memory here and are saved once
                // through the field's own commit below.
                for (BizCardDataStore.SalesforceFieldValue picklistValue : salesforceField.picklistValues) {
                    picklistValue.enabled = false;
                }
                salesforceField.commit();
                return false;
            }
        });

    }
}
