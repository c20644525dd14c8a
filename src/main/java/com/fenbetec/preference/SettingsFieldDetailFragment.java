/*
 * Builds a preference screen for one Salesforce field, picked by the "api_name" and "export_type"
 * arguments. onCreate loads the field through SalesForceManager, using a stored default record
 * type id when one exists, and then renderSalesforceField turns it into a single category of
 * entries. The category holds an enable switch, a prompt switch, a default-value editor chosen by
 * field type, a "map from standard field" list for types with no typed editor, and a picklist
 * entry. Each change listener writes a last-modified timestamp, updates the shared field object in
 * memory, and persists it. PersonAccount fields are saved through this fragment's commit helpers,
 * keyed by setting_id. All other export types are saved through the field's own commit methods.
 */
package com.fenbetec.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputFilter;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.MultiSelectListPreference;
import com.fenbetec.PreferencesHelper;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.widgets.DatePreference;
import com.fenbetec.widgets.DateTimePreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This fragment shows the preferences for a salesforce field.
 */
public class SettingsFieldDetailFragment extends PreferenceFragment {

    /**
     * Set in onAttach only when the hosting activity implements Callback. The picklist entry's
     * click handler calls it to open the nested picklist configuration.
     */
    private Callback mCallback;

    /**
     * Maps Salesforce type names to the case numbers used by the switch in renderSalesforceField.
     * Lookups are exact string matches, and any type not listed falls through to the text editor.
     */
    private HashMap<String, Integer> typeIndexMap = new HashMap<>();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.business_account_preference);

        // The arguments select the field. "argument" defaults to -1 when it is absent, and the
        // value is passed on in a different form for each export type.
        String apiName = getArguments().getString("api_name");
        String exportType = getArguments().getString("export_type");
        int recordType_bizCards = getArguments().getInt("argument", -1);

        // Without an export type nothing is added, so only the preferences inflated from XML are
        // shown.
        if (exportType == null) return;
        // Contact and Lead use the default record type id stored for Account, and every other type
        // uses its own name. The switch below compares exact strings, so only "Contact", "Lead",
        // "Account" and "PersonAccount" load a field.
        String RecordType = SharePrefsDataProvider.getInstance().getDefRecordTypeID("Contact".equalsIgnoreCase(exportType)|| "Lead".equalsIgnoreCase(exportType) ? "Account" : exportType);
        BizCardDataStore.SalesforceField sField = null;

        SalesForceManager salesForceManager=new SalesForceManager(SharePrefsDataProvider.getInstance());
        // Each branch uses the record-type lookup when a default record type id is stored, and the
        // lookup without one otherwise.
        switch (exportType){
            case "Contact":
            case "Lead":
                if (!CommonUtils.isEmpty(RecordType)) {
                    sField = salesForceManager.getCustomFields2(exportType,RecordType, recordType_bizCards, apiName);
                } else {
                    sField = salesForceManager.getCustomFields2(exportType,recordType_bizCards, apiName);
                }
                break;
            case "Account":
                if (!CommonUtils.isEmpty(RecordType)) {
                    // For Account the int becomes a flag string: 0 gives "0", and any other value,
                    // including the -1 default, gives "1".
                    sField = salesForceManager.getSalesforceFieldForAccountUsingRecordType(RecordType, recordType_bizCards == 0 ? "0" : "1", false, apiName);
                } else {
                    sField = salesForceManager.getSalesforceFieldForAccount(recordType_bizCards == 0 ? "0" : "1", false, apiName);
                }
                break;
            case "PersonAccount":
                if (!CommonUtils.isEmpty(RecordType)) {
                    // PersonAccount passes the raw number as text, so a missing argument is sent
                    // as "-1".
                    sField = salesForceManager.getSalesforceFieldsForPersonAccount1(RecordType, String.valueOf(recordType_bizCards), apiName);
                } else {
                    sField = salesForceManager.getSalesforceFieldsForPersonAccount2(String.valueOf(recordType_bizCards), apiName);
                }
                break;

        }

        // Must run before renderSalesforceField, because getTypeIndex reads this map to pick the
        // default editor.
        initTypeIndexMap();
        renderSalesforceField(sField, exportType);


    }

    /**
     * Only an activity that implements Callback is kept. Otherwise mCallback stays unset.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        }
    }


    /**
     * Adds one category to the preference screen, with the enable switch at index 0 and all other
     * entries after it. The enable listener relies on this order: its loops start at index 1 so
     * they never disable the switch itself. Every child editor starts enabled only when the enable
     * switch is on.
     */
    private void renderSalesforceField(final BizCardDataStore.SalesforceField field, final String exportType) {
        PreferenceScreen ps = this.getPreferenceScreen();

        String fieldPrefsKeyName;
        // Account fields use their own preference key prefix, and the other export types share
        // one. The key is the prefix plus the field's API name.
        if(exportType.equalsIgnoreCase("Account"))
        {
            fieldPrefsKeyName = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.key_sf_acc_exported_field) + field.apiName;
        }
        else
        {
            fieldPrefsKeyName = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.key_sf_exported_custom_field) + field.apiName;
        }

        final PreferenceCategory category = new PreferenceCategory(getActivity());
        // A negative enabled means no stored choice yet, so the field starts on only if it is set
        // by FenbeTec or required. Otherwise any positive value means on. For example,
        // enabled=-1 with required=true starts on, while enabled=0 with required=true starts off.
        final boolean isFieldEnabled = field.enabled < 0 ? (field.setBySBC || field.required) : (field.enabled > 0);

        category.setKey("category_" + field.apiName);
        // Fields set by FenbeTec get a fixed title, and all others show their Salesforce type.
        category.setTitle((field.setBySBC) ? "Set By FenbeTec" : field.type);
        ps.addPreference(category);

        // The prompt switch is created here, before the enable listener, so that listener can tick
        // it when enabling a field that has no default and no mapping.
        final SwitchPreference prompt = new SwitchPreference(getActivity());
        final SwitchPreference contactField = new SwitchPreference(getActivity());

        contactField.setKey(fieldPrefsKeyName);
        contactField.setTitle(R.string.prefs_sf_enabled);
        // The computed state is written to the default shared preferences under the switch's key
        // before the switch is added. When the switch reads its persisted value, it then finds
        // isFieldEnabled rather than an older stored choice.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(fieldPrefsKeyName, isFieldEnabled).commit();
        contactField.setChecked(isFieldEnabled);
        contactField.setDefaultValue(isFieldEnabled);
        category.addPreference(contactField);

        contactField.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The timestamp is written before any branch is taken. A rejected change, such as
                // disabling a required field with no default, still updates
                // "LASTMODIFIED_<apiName>_<exportType>".
                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName + "_" + exportType, CommonUtils.currentUTCTime());
                final boolean enabled = ((Boolean)newValue).booleanValue();
                // After any toggle, enabled is 1 or 0, so the negative "no stored choice" rule
                // used for the initial state no longer applies to this field.
                field.enabled = (enabled)? 1 : 0;
                // Disabling a field set by FenbeTec is allowed after a warning, and all its
                // child entries are greyed out.
                if(!enabled && field.setBySBC){
                    // The warning dialog does not block. The disable goes ahead and is committed
                    // right away, while the dialog only informs the user.
                    alertUser(R.string.salesforce_field_setBySBC_waring, R.string.alert_title_warning, false, true, null, null);
                    if(!exportType.equals("PersonAccount")) field.commitEnabled();
                    else commitEnabled(field);
                    // Index 0 is the enable switch, so every other entry in the category is greyed
                    // out.
                    int count = category.getPreferenceCount();
                    for(int i = 1; i < count; ++i){
                        Preference pf = category.getPreference(i);
                        if(pf != null) pf.setEnabled(false);
                    }
                    return true;
                }else if(!enabled && field.required && (CommonUtils.isEmpty(field.defaultValue) && CommonUtils.isEmpty(field.mappingApiName))){
                    alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning, false, true, null, null);
                    return false;
                }else{
                    if(!exportType.equals("PersonAccount")) field.commitEnabled();
                    else commitEnabled(field);
                    int count = category.getPreferenceCount();

                    if(enabled){
                        String promptTitle = getString(R.string.prefs_sf_prompt);
                        // Re-enables the children after the switch is turned on.
                        for(int i = 1; i < count; ++i){
                            Preference pf = category.getPreference(i);
                            if(pf != null){
                                // The prompt entry is found by its title text, so changing the
                                // title string changes this match. For fields set by FenbeTec,
                                // every child is re-enabled except the prompt.
                                if(pf.getTitle().toString().equals(promptTitle)) pf.setEnabled(field.setBySBC ? false : true);
                                else pf.setEnabled(true);
                            }
                        }
                        // Example: enabling a custom field whose default and mapping are both
                        // empty turns prompting on. Both the switch and the stored prompt flag are
                        // set, so the field is left to prompt.
                        if(!field.setBySBC && (CommonUtils.isEmpty(field.defaultValue) && CommonUtils.isEmpty(field.mappingApiName))){
                            prompt.setChecked(true);
                            field.prompt = true;
                            if(!exportType.equals("PersonAccount")) field.commitPrompt();
                            else commitPrompt(field);
                        }
                    } else {
                        // Turning the field off greys out every child entry, but their stored
                        // values are kept.
                        for(int i = 1; i < count; ++i){
                            Preference pf = category.getPreference(i);
                            if(pf != null) pf.setEnabled(false);
                        }
                    }
                    return true;
                }
            }

        });

        prompt.setTitle(R.string.prefs_sf_prompt);
        // Fields set by FenbeTec always show prompting as off.
        prompt.setChecked(field.setBySBC ? false : field.prompt);
        // The prompt switch guards a separate rule: prompting cannot be turned off while the field
        // has neither a default nor a mapping. Turning it on is always accepted.
        prompt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false leaves the switch checked. In this case no timestamp is written,
                // unlike the enable listener.
                if(CommonUtils.isEmpty(field.defaultValue) && CommonUtils.isEmpty(field.mappingApiName) && newValue.equals(false)){
                    alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning, false, true, null, null);
                    return false;
                }else{
                    PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName + "_" + exportType, CommonUtils.currentUTCTime());

                    field.prompt = (Boolean)newValue;
                    if(!exportType.equals("PersonAccount")) field.commitPrompt();
                    else commitPrompt(field);
                    return true;
                }
            }

        });
        // The prompt switch is usable only while the field is enabled and not set by FenbeTec.
        prompt.setEnabled(field.setBySBC ? false : contactField.isChecked());
        category.addPreference(prompt);

        //UI for adding new default value for the field based on its type
        //****************************************************************************Start

        //1.Add UI for default value based on its type
        final String type = field.type;
        // Cases 1 to 5 come from typeIndexMap. Any other type, including unknown or differently
        // cased names that map to -1, gets the free-text editor plus the mapping list.
        switch(getTypeIndex(type)){
            case 1: { //Picklist
                final ListPreference listDefVal = new ListPreference(getActivity());
                listDefVal.setTitle("Set default");
                if(CommonUtils.isEmpty(field.defaultValue)){
                    listDefVal.setSummary("Currently: (none)");
                }else{
                    listDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                    listDefVal.setDefaultValue(field.defaultValue);
                }
                // Entries and entry values are the same picklist strings, so the stored default is
                // exactly the text the user picked. An empty picklist gives an empty choice list.
                String[] values = new String[field.picklistValues.size()];
                for(int i = 0; i < field.picklistValues.size(); ++i) values[i] = field.picklistValues.get(i).value;
                listDefVal.setEntries(values);
                listDefVal.setEntryValues(values);
                listDefVal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName + "_" + exportType, CommonUtils.currentUTCTime());
                        // The field is updated and committed first, and the summary and default
                        // are then refreshed from the field so the screen matches what was saved.
                        field.defaultValue = (String)newValue;
                        if(!exportType.equals("PersonAccount")) field.commitDefault();
                        else commitDefaultValue(field);
                        listDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                        listDefVal.setDefaultValue(field.defaultValue);
                        return true;
                    }

                });
                listDefVal.setEnabled(contactField.isChecked());
                category.addPreference(listDefVal);
                break;
            }


            case 2: { //Multi-Picklist
                // This MultiSelectListPreference is the app's own class. Its change value is cast
                // to String, so the field keeps the whole selection as one string.
                MultiSelectListPreference multiDeftVal = new MultiSelectListPreference(getActivity());
                multiDeftVal.setTitle("Set default");
                if(CommonUtils.isEmpty(field.defaultValue)){
                    multiDeftVal.setSummary("Currently: (none)");
                }else{
                    multiDeftVal.setSummary("Currently: (" + field.defaultValue + ")");
                    multiDeftVal.setDefaultValue(field.defaultValue);
                }
                String[] values = new String[field.picklistValues.size()];
                for(int i = 0; i < field.picklistValues.size(); ++i) values[i] = field.picklistValues.get(i).value;
                multiDeftVal.setEntryValues(values);
                multiDeftVal.setEntries(values);
                multiDeftVal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName + "_" + exportType, CommonUtils.currentUTCTime());
                        field.defaultValue = (String)newValue;
                        if(!exportType.equals("PersonAccount")) field.commitDefault();
                        else commitDefaultValue(field);
                        // Empty and non-empty results get different summaries here, unlike the
                        // single picklist, whose summary always shows the new value.
                        if(CommonUtils.isEmpty(field.defaultValue)) multiDeftVal.setSummary("Currently: (none)");
                        else multiDeftVal.setSummary("Currently: (" + field.defaultValue + ")");
                        multiDeftVal.setDefaultValue(field.defaultValue);
                        return true;
                    }

                });
                multiDeftVal.setEnabled(contactField.isChecked());
                category.addPreference(multiDeftVal);
                break;
            }

            case 3: { //Boolean
                SwitchPreference chkDefVal = new SwitchPreference(getActivity());
                chkDefVal.setTitle("Set default");

                // An empty default is shown as false. Boolean.valueOf returns true only for
                // "true", in any case, so any other stored text starts the switch off.
                if(CommonUtils.isEmpty(field.defaultValue)){
                    chkDefVal.setSummary("Currently: (false)");
                    chkDefVal.setDefaultValue(false);
                }else{
                    chkDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                    chkDefVal.setDefaultValue(Boolean.valueOf(field.defaultValue));
                }
                chkDefVal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName + "_" + exportType, CommonUtils.currentUTCTime());
                        // The switch's Boolean is saved as the text "true" or "false", which
                        // matches what Boolean.valueOf reads back on the next render.
                        field.defaultValue = String.valueOf(newValue);
                        if(!exportType.equals("PersonAccount")) field.commitDefault();
                        else commitDefaultValue(field);
                        chkDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                        chkDefVal.setDefaultValue(Boolean.valueOf(field.defaultValue));
                        return true;
                    }

                });

                chkDefVal.setEnabled(contactField.isChecked());
                category.addPreference(chkDefVal);
                break;
            }


            case 4: { //Date
                DatePreference dateDefVal = new DatePreference(getActivity(), null);
                dateDefVal.setTitle("Set default");
                if(CommonUtils.isEmpty(field.defaultValue)){
                    dateDefVal.setSummary("Currently: (none)");
                }else {
                    dateDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                    // The stored default is handed to the date widget with every hyphen replaced
                    // by a dot. The summary still shows the stored text unchanged.
                    dateDefVal.setDefaultValue(field.defaultValue.replace("-", "."));
                }
                dateDefVal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName + "_" + exportType,CommonUtils.currentUTCTime());
                        field.defaultValue = String.valueOf(newValue);
                        if(!exportType.equals("PersonAccount")) field.commitDefault();
                        else commitDefaultValue(field);
                        dateDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                        dateDefVal.setDefaultValue(field.defaultValue.replace("-", "."));
                        return true;
                    }

                });
                dateDefVal.setEnabled(contactField.isChecked());
                category.addPreference(dateDefVal);
                break;
            }


            case 5: { //Date-Time
                DateTimePreference dtDefVal = new DateTimePreference(getActivity(), null);
                dtDefVal.setTitle("Set default");
                if(CommonUtils.isEmpty(field.defaultValue)){
                    dtDefVal.setSummary("Currently: (none)");
                }else{
                    // A "T" after the first character is read as a timestamp. It is parsed to
                    // milliseconds and shown as "yyyy-MM-dd HH:mm:ss" in the device's default time
                    // zone. When parsing returns 0, neither the summary nor the default is set.
                    if (field.defaultValue.indexOf("T")>0) //in timestamp format!
                    {
                        long dtVal=CommonUtils.parseDateString(field.defaultValue);
                        if (dtVal!=0) {
                            String formatDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(dtVal));
                            dtDefVal.setSummary("Currently: (" + formatDateS + ")");
                            dtDefVal.setDefaultValue(formatDateS);
                        }
                    } else {
                        dtDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                        dtDefVal.setDefaultValue(field.defaultValue);
                    }
                }


                dtDefVal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName + "_" + exportType, CommonUtils.currentUTCTime());
                        field.defaultValue = String.valueOf(newValue);
                        if(!exportType.equals("PersonAccount")) field.commitDefault();
                        else commitDefaultValue(field);
                        dtDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                        dtDefVal.setDefaultValue(field.defaultValue.replace("-", "."));
                        return true;
                    }

                });
                dtDefVal.setEnabled(contactField.isChecked());
                category.addPreference(dtDefVal);
                break;
            }


            default: {
                // The free-text editor is used for every type without a typed editor. Smiley
                // characters are filtered from input.
                EditTextPreference txtDefVal = new EditTextPreference(getActivity());
                txtDefVal.setTitle("Set default");
                txtDefVal.getEditText().setFilters(new InputFilter[] {CommonUtils.getFilterSmileys()});
                if(CommonUtils.isEmpty(field.defaultValue)){
                    txtDefVal.setSummary("Currently: (none)");
                }else{
                    txtDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                }
                // The field's current default (possibly null) is set as the editor's text.
                txtDefVal.setText(field.defaultValue);
                txtDefVal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Clearing the text while prompting is off is accepted, not rejected.
                        // After a warning, prompting is switched on and saved, and the default is
                        // then stored as null. This branch writes no timestamp.
                        if(CommonUtils.isEmpty(newValue.toString()) && !field.prompt){
                            alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning, false, true, null, null);
                            prompt.setChecked(true);
                            field.prompt = true;
                            if(!exportType.equals("PersonAccount")) field.commitPrompt();
                            else commitPrompt(field);
                            field.defaultValue = (String)newValue;
                            // Empty text is stored as null, so the summary below shows "(none)"
                            // and the saved default_value is null rather than an empty string.
                            if(CommonUtils.isEmpty(field.defaultValue)) field.defaultValue = null;
                            if(!exportType.equals("PersonAccount")) field.commitDefault();
                            else commitDefaultValue(field);
                        }else{
                            PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName + "_" + exportType, CommonUtils.currentUTCTime());
                            field.defaultValue = (String)newValue;
                            if(CommonUtils.isEmpty(field.defaultValue)) field.defaultValue = null;
                            if(!exportType.equals("PersonAccount")) field.commitDefault();
                            else commitDefaultValue(field);
                        }
                        if(field.defaultValue == null) txtDefVal.setSummary("Currently: (none)");
                        else txtDefVal.setSummary("Currently: (" + field.defaultValue + ")");
                        txtDefVal.setText(field.defaultValue);
                        return true;
                    }

                });
                txtDefVal.setEnabled(contactField.isChecked());
                category.addPreference(txtDefVal);

                //Map fields (only for fields without a typed default editor)
                //****************************************************************************Start
                final ListPreference mapping = new ListPreference(getActivity());
                // The mapping list is added only in the default case, so picklist, multi-picklist,
                // boolean, date and date-time fields never offer a mapping.
                mapping.setTitle("Map from standard field");
                if(CommonUtils.isEmpty(field.mappingApiName))
                {
                    mapping.setSummary("Currently: (none)");
                }
                else{
                    mapping.setSummary("Currently: (" + field.mappingApiName + ")");
                    mapping.setValue(field.mappingApiName);
                }

                List<String> labels = new ArrayList<>();
                List<String> values = new ArrayList<>();

                // Choices come from the data store's mapping fields as "label"/"value" pairs. When
                // none are stored, a fallback list is built from first name, last name and each
                // visible ScanItem type except the two combined-name types and the unknown type.
                // In that fallback list, label and value are the same text.
                ArrayList<ContentValues> fields = ScanBizCardApplication.getInstance().getDataStore().getMappingFields();
                if(!fields.isEmpty()){
                    for(ContentValues cvs : fields){
                        labels.add(cvs.getAsString("label"));
                        values.add(cvs.getAsString("value"));
                    }
                }else{
                    labels.add(getString(R.string.firstname));
                    labels.add(getString(R.string.lastname));
                    values.add(getString(R.string.firstname));
                    values.add(getString(R.string.lastname));
                    for(ScanItem.Type t : ScanItem.Type.visibleValues()){
                        if(t.equals(ScanItem.Type.OCRElementTypeFirstNameLastName)
                                || t.equals(ScanItem.Type.OCRElementTypeLastNameFirstName)
                                || t.equals(ScanItem.Type.OCRElementTypeUnknown)
                        ) continue;
                        Integer integer = t.getStringId();
                        // A type with no string resource id falls back to its enum name for both
                        // label and value.
                        String text = integer == null ? t.toString() : getResources().getString(integer);
                        labels.add(text);
                        values.add(text);
                    }
                }

                mapping.setEntries(labels.toArray(new String[0]));
                mapping.setEntryValues(values.toArray(new String[0]));
                mapping.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName + "_" + exportType, CommonUtils.currentUTCTime());

                        // The chosen entry value is stored as the mapping, and there is no rule
                        // against removing a mapping here.
                        field.mappingApiName = String.valueOf(newValue);
                        if(!exportType.equals("PersonAccount")) field.commitMapping();
                        else commitMapping(field);
                        String value = field.mappingApiName;
                        mapping.setSummary("Currently: (" + value + ")");
                        return true;
                    }

                });
                mapping.setEnabled(contactField.isChecked());
                category.addPreference(mapping);
                //****************************************************************************End
            }
        }
        //****************************************************************************End

        // for picklists
        if(field.picklistValues.size() > 0){
            // Added only when the field has picklist values, whatever its type, and greyed out
            // while the field is disabled.
            PreferenceScreen pScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            pScreen.setTitle(R.string.configure_picklist);
            pScreen.setEnabled(contactField.isChecked());
            category.addPreference(pScreen);
            pScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opening the nested picklist screen is left to the hosting activity through
                    // the Callback. Returning false lets the click be handled as usual afterwards.
                    mCallback.onNestedPreferenceSelected();
                    return false;
                }
            });
        }
    }


    /**
     * Keys are lower-case Salesforce type names. "Picklist" in another case, or any other type, is
     * not found and gives -1.
     */
    private void initTypeIndexMap(){
        typeIndexMap.put("picklist", 1);
        typeIndexMap.put("multipicklist", 2);
        typeIndexMap.put("boolean", 3);
        typeIndexMap.put("date", 4);
        typeIndexMap.put("datetime", 5);
    }

    /**
     * Example: "boolean" gives 3, and "currency" gives -1, which selects the default text editor.
     * A null type also gives -1, because HashMap.get returns null for a missing key.
     */
    private int getTypeIndex(String type){
        Integer index = typeIndexMap.get(type);
        return index == null ? -1 : index.intValue();
    }


    /**
     * Passing -1 for the message or title leaves it out. The neutral button is labelled "no" and
     * runs onNegative, and the positive button is labelled OK. Each call in this fragment shows
     * only OK with no listener, and the dialog cannot be cancelled, so the user must tap OK to
     * dismiss it.
     */
    private void alertUser(int Message, int title, boolean showNeutral, boolean showPositive, DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onPositive){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (Message != -1)
            builder.setMessage(Message);
        if (title != -1)
            builder.setTitle(title);
        if(showNeutral)
            builder.setNeutralButton(R.string.no, onNegative);
        if(showPositive)
            builder.setPositiveButton(R.string.ok, onPositive);
        builder.setCancelable(false);
        builder.create().show();

    }

    /**
     * The four commit helpers are used only for PersonAccount fields. Each writes one column
     * through updateSfSetting for the row identified by the field's setting_id.
     */
    private void commitEnabled(BizCardDataStore.SalesforceField field){
        ContentValues values = new ContentValues();
        values.put("enabled", field.enabled);
        ScanBizCardApplication.getInstance().getDataStore().updateSfSetting(values, field.setting_id);
    }

    private void commitPrompt(BizCardDataStore.SalesforceField field){
        ContentValues values = new ContentValues();
        // The prompt flag is saved as 1 or 0.
        values.put("prompt", field.prompt ? 1 : 0);
        ScanBizCardApplication.getInstance().getDataStore().updateSfSetting(values, field.setting_id);
    }

    private void commitDefaultValue(BizCardDataStore.SalesforceField field){
        ContentValues values = new ContentValues();
        // Can store null when the text editor was cleared.
        values.put("default_value", field.defaultValue);
        ScanBizCardApplication.getInstance().getDataStore().updateSfSetting(values, field.setting_id);
    }

    private void commitMapping(BizCardDataStore.SalesforceField field){
        ContentValues values = new ContentValues();
        values.put("mapping_apiname", field.mappingApiName);
        ScanBizCardApplication.getInstance().getDataStore().updateSfSetting(values, field.setting_id);
    }


    /**
     * Implemented by the hosting activity so the picklist entry can ask it to show the nested
     * picklist settings.
     */
    public interface Callback {
        void onNestedPreferenceSelected();
    }

}
