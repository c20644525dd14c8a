/*
 * Builds a settings screen with one preference category per Salesforce person-account field. For
 * each field, the user can switch it on or off, choose whether to prompt for a value, set a
 * default value with a control that suits the field type, map text fields to a local field, and
 * choose which picklist options are shown. onCreate loads the static XML preferences, reads the
 * account type argument, creates the manager and fills the type table. Each onResume rebuilds the
 * field categories if the user is logged in. Every listener changes the SalesforceField object it
 * captured, records a LASTMODIFIED timestamp and saves one column through a commit helper keyed by
 * the field's setting_id.
 */
package com.fenbetec.preference;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.widget.EditText;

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
import java.util.Locale;

public class FragmentPersonAccount extends PreferenceFragment {
    /**
     * Bundle key that newInstance uses to store the account type and onCreate uses to read it
     * back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Account type taken from the fragment arguments, left at 0 when there are none. It is passed
     * to SalesForceManager as a decimal string to pick the field set, so 2 becomes "2".
     */
    private int argument = 0;

    /**
     * Created in onCreate, which the fragment lifecycle runs before onResume, so rendering can
     * rely on it being set.
     */
    private SalesForceManager mSfMgr  = null;

    /**
     * Maps Salesforce field type names to the case numbers of the switch in the render method. It
     * is filled once in onCreate. Any type not in the table, such as a plain string type, gets -1
     * and falls to the default text branch.
     */
    private HashMap<String, Integer> typeIndexMap = new HashMap<String, Integer>();

    /**
     * Puts accountType in the argument Bundle rather than a field, so the value survives when the
     * system recreates the fragment and is read back in onCreate.
     */
    public static FragmentPersonAccount newInstance(int accountType)
    {
        FragmentPersonAccount fragment = new FragmentPersonAccount();

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, accountType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static preferences come from XML. The Salesforce field categories are added after them
        // at runtime.
        addPreferencesFromResource(R.xml.person_account_preference);

        // Without arguments, argument keeps its initial value of 0.
        if (getArguments() != null) {
            argument = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        // Both the manager and the render method use the shared SharePrefsDataProvider instance,
        // so they read the same login and record-type state.
        mSfMgr = new SalesForceManager(SharePrefsDataProvider.getInstance());
        // Must run before the first onResume, because getTypeIndex reads this table during
        // rendering.
        initTypeIndexMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering runs on every resume, not just once, so the field list reflects the current
        // login and data-store state each time the screen returns to the front.
        renderSalesforceFieldsForPersonAccount();
    }

    /**
     * Renders the fields in the preference menu
     */
    private void renderSalesforceFieldsForPersonAccount() {
        SharePrefsDataProvider sharePrefsDataProvider = SharePrefsDataProvider.getInstance();

        // When the user is not logged in, no field categories are built in this pass.
        if (sharePrefsDataProvider.isSalesforceLoggedIn())
        {
            PreferenceScreen parent = getPreferenceScreen();

            // Key prefix for each field's enable checkbox. It is joined with the field's apiName
            // to form the shared-preferences key, so a field named Phone gets the prefix followed
            // by Phone.
            final String strSfPerAccExportedField = ScanBizCardApplication.getInstance().getApplicationContext()
                    .getString(R.string.key_sf_per_acc_exported_field);
            final ArrayList<BizCardDataStore.SalesforceField> fields;
            // If a default record type id exists for person accounts, the fields for that record
            // type are fetched. Otherwise the overload without a record type is used.
            String strRecordId = sharePrefsDataProvider.getDefRecordTypeID("PersonAccount");
            if (!CommonUtils.isEmpty(strRecordId)) {
                fields = mSfMgr.getSalesforceFieldsForPersonAccount1(strRecordId, "" + argument);
            } else {
                fields = mSfMgr.getSalesforceFieldsForPersonAccount1("" + argument);
            }

            // render each field
            StringBuilder sb = new StringBuilder();
            for (final BizCardDataStore.SalesforceField field : fields) {
                // The StringBuilder is reused across fields and emptied here, so each category
                // title starts fresh.
                sb.setLength(0);

                final String field_prefix = strSfPerAccExportedField + field.apiName;

                // create new category
                final PreferenceCategory category = new PreferenceCategory(this.getActivity());

                // index 0 - enabled / disable
                final boolean enabled = field.enabled < 0 ? (field.setBySBC || field.required) : (field.enabled > 0);

                // On a repeat resume, the category from the earlier render is found by its key and
                // removed, so the field is replaced rather than shown twice.
                final Preference oldCategory = parent.findPreference("category_" + field.apiName);
                if (oldCategory != null) {
                    parent.removePreference(oldCategory);
                }
                category.setKey("category_" + field.apiName);
                // The category is attached to the screen before any of its child preferences are
                // added.
                parent.addPreference(category);

                // The prompt checkbox is created before the enable listener is built, so that
                // listener can check it when it forces prompting on.
                final CheckBoxPreference chkPrompt = new CheckBoxPreference(this.getActivity());
                final CheckBoxPreference chkEnable = new CheckBoxPreference(this.getActivity());
                // Because this preference has a key, its checked state is kept in the default
                // SharedPreferences under the prefix plus apiName.
                chkEnable.setKey(field_prefix);
                chkEnable.setTitle(R.string.prefs_sf_enabled);

                // store the enabled state under the field's key
                PreferenceManager.getDefaultSharedPreferences(FragmentPersonAccount.this.getActivity()).edit().putBoolean(field_prefix, enabled).commit();

                // Checked state and default both come from the computed enabled value, not from
                // what the user last left in SharedPreferences.
                chkEnable.setChecked(enabled);
                chkEnable.setDefaultValue(enabled);
                category.addPreference(chkEnable);

                // The children of the category are reached by index. Index 0 is this enable
                // checkbox and every later index is a control that this listener turns on or off,
                // so the loops start at 1 to keep the enable box usable.
                chkEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The timestamp key has the form LASTMODIFIED_ plus apiName plus
                        // _PersonAccount, for example LASTMODIFIED_Phone_PersonAccount. It is
                        // written before any check below, including the required-field check that
                        // rejects the change.
                        PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                        // The enabled value is converted to 1 or 0 and stored on the shared field
                        // object before any of the checks below.
                        boolean b_newValue = (Boolean) newValue;
                        field.enabled = b_newValue ? 1 : 0;

                        // A field set by SBC may still be turned off. The user is warned, the 0 is
                        // saved and the change is accepted.
                        if (field.enabled == 0 && field.setBySBC) {
                            // the field is set by SBC: warn the user, then disable the field's other preferences
                            FragmentPersonAccount.this.alertUser(R.string.salesforce_field_setBySBC_waring, R.string.alert_title_warning, false, true, null, null);

                            FragmentPersonAccount.this.commitEnabled(field);

                            // All child controls after the enable box are greyed out, which also
                            // disables the nested picklist screen when one exists.
                            final int countPre = category.getPreferenceCount();
                            for (int i = 1; i < countPre; i++) {
                                final Preference pref = category.getPreference(i);
                                if (pref != null) {
                                    pref.setEnabled(false);
                                }
                            }

                            return true;
                        }

                        // For a required field, turning it off is refused when the field has
                        // neither a default value nor a mapping. Returning false keeps the
                        // checkbox checked.
                        if (field.enabled == 0 && field.required && CommonUtils.isEmpty(field.defaultValue) && CommonUtils.isEmpty(field.mappingApiName)) {
                            // User can not turn off a required field unless there is a default value or mapping setup.
                            FragmentPersonAccount.this.alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning, false, true, null, null);
                            return false;
                        }

                        // Reached when the field is turned on, or turned off without being set by
                        // SBC or required with nothing to fall back on. The new enabled value is
                        // saved here.
                        FragmentPersonAccount.this.commitEnabled(field);

                        final int count = category.getPreferenceCount();
                        if (field.enabled == 0) {
                            for (int i = 1; i < count; i++) {
                                final Preference pref = category.getPreference(i);
                                if (pref != null) {
                                    pref.setEnabled(false);
                                }
                            }
                        } else {
                            // The prompt checkbox is found by matching its title text. It stays
                            // disabled for fields set by SBC, while every other child becomes
                            // enabled.
                            final String processStr = FragmentPersonAccount.this.getString(R.string.prefs_sf_prompt);
                            for (int i = 1; i < count; i++) {
                                final Preference pref = category.getPreference(i);
                                if (pref != null) {
                                    if (pref.getTitle().toString().equals(processStr)) {
                                        pref.setEnabled(!field.setBySBC);
                                    } else {
                                        pref.setEnabled(true);
                                    }
                                }
                            }

                            // When a field is turned on with no default and no mapping, prompting
                            // is forced on in the UI, in memory and in the data store, so the
                            // export still has a source for the value.
                            if (!field.setBySBC && CommonUtils.isEmpty(field.defaultValue) && CommonUtils.isEmpty(field.mappingApiName)) {
                                chkPrompt.setChecked(true);
                                field.prompt = true;
                                FragmentPersonAccount.this.commitPrompt(field);
                            }
                        }

                        return true;
                    }
                });

                // index 1 - prompt (confirm)
                chkPrompt.setTitle(R.string.prefs_sf_prompt);
                // For fields set by SBC, the prompt checkbox always shows unchecked, whatever
                // prompt value is stored.
                chkPrompt.setChecked(!field.setBySBC && field.prompt);
                chkPrompt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // newValue.equals(false) matches the Boolean that CheckBoxPreference
                        // delivers. Turning the prompt off is refused when there is no default and
                        // no mapping. The timestamp is written only after this check passes.
                        if (CommonUtils.isEmpty(field.defaultValue) && CommonUtils.isEmpty(field.mappingApiName) && newValue.equals(false)) {
                            // user can not disable prompts if there's no default value (can't export anything otherwise)
                            FragmentPersonAccount.this.alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning, false, true, null, null);
                            return false;
                        }
                        PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                        // The accepted Boolean is copied into the field and saved to the prompt
                        // column as 1 or 0.
                        field.prompt = (Boolean) newValue;
                        FragmentPersonAccount.this.commitPrompt(field);
                        return true;
                    }
                });

                // Null and unknown type names give -1 and are handled by the default branch of the
                // switch.
                final int typeIndex = getTypeIndex(field.type);

                // The prompt checkbox can be changed only when the field is on and not set by SBC,
                // matching what the enable listener sets later.
                chkPrompt.setEnabled(!field.setBySBC && chkEnable.isChecked());
                category.addPreference(chkPrompt);

                // depending on the field type render the function
                String typeStr;
                // Every case assigns typeStr, and typeStr is later shown lowercased as the second
                // line of the category title.
                switch (typeIndex) {
                    case 1:
                        typeStr = getString(R.string.picklist);
                        // picklist
                        final ListPreference lstPickListDefault = new ListPreference(this.getActivity());
                        lstPickListDefault.setTitle("Set default");
                        // An empty default leaves the list without a preselected value and shows
                        // (none) in its summary.
                        if (CommonUtils.isEmpty(field.defaultValue)) {
                            lstPickListDefault.setSummary("Currently: (none)");
                        } else {
                            lstPickListDefault.setSummary("Currently: (" + field.defaultValue + ")");
                            lstPickListDefault.setDefaultValue(field.defaultValue);
                        }

                        // Picklist value strings serve as both the entries and the entry values,
                        // so the saved default is the option text itself.
                        final String[] options = new String[field.picklistValues.size()];
                        for (int i = 0; i < field.picklistValues.size(); i++) {
                            options[i] = field.picklistValues.get(i).value;
                        }

                        lstPickListDefault.setEntries(options);
                        lstPickListDefault.setEntryValues(options);
                        // A selection is saved as the new default, and the summary and default
                        // value are updated in place, so the screen reflects the choice without a
                        // re-render.
                        lstPickListDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                                field.defaultValue = (String) newValue;
                                FragmentPersonAccount.this.commitDefaultValue(field);
                                lstPickListDefault.setSummary("Currently: (" + field.defaultValue + ")");
                                lstPickListDefault.setDefaultValue(field.defaultValue);
                                return true;
                            }
                        });

                        // Each default control starts enabled only if the enable checkbox is
                        // checked. The enable listener then switches it as the user changes that
                        // checkbox.
                        lstPickListDefault.setEnabled(chkEnable.isChecked());
                        category.addPreference(lstPickListDefault);

                        break;

                    case 2:
                        typeStr = getString(R.string.multipicklist);
                        // multipicklist
                        final MultiSelectListPreference lstMultiPickListDefault = new MultiSelectListPreference(this.getActivity());
                        lstMultiPickListDefault.setTitle("Set default");
                        if (CommonUtils.isEmpty(field.defaultValue)) {
                            lstMultiPickListDefault.setSummary("Currently: (none)");
                        } else {
                            lstMultiPickListDefault.setSummary("Currently: (" + field.defaultValue + ")");
                            lstMultiPickListDefault.setDefaultValue(field.defaultValue);
                        }

                        final String[] multi_options = new String[field.picklistValues.size()];
                        for (int i = 0; i < field.picklistValues.size(); i++) {
                            multi_options[i] = field.picklistValues.get(i).value;
                        }

                        lstMultiPickListDefault.setEntryValues(multi_options);
                        lstMultiPickListDefault.setEntries(multi_options);

                        lstMultiPickListDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                                // The value delivered by the multi-select preference is cast to
                                // String and saved as-is in the default_value column.
                                field.defaultValue = (String) newValue;
                                FragmentPersonAccount.this.commitDefaultValue(field);
                                if (CommonUtils.isEmpty(field.defaultValue)) {
                                    lstMultiPickListDefault.setSummary("Currently: (none)");
                                } else {
                                    lstMultiPickListDefault.setSummary("Currently: (" + field.defaultValue + ")");
                                }
                                lstMultiPickListDefault.setDefaultValue(field.defaultValue);
                                return true;
                            }
                        });

                        lstMultiPickListDefault.setEnabled(chkEnable.isChecked());
                        category.addPreference(lstMultiPickListDefault);
                        break;

                    case 3:
                        typeStr = getString(R.string.checkbox);
                        // boolean
                        final CheckBoxPreference chkDefault = new CheckBoxPreference(this.getActivity());
                        chkDefault.setTitle("Set default");
                        // An empty boolean default is shown and preset as false.
                        if (CommonUtils.isEmpty(field.defaultValue)) {
                            chkDefault.setSummary("Currently: (false)");
                            chkDefault.setDefaultValue(false);
                        } else {
                            chkDefault.setSummary("Currently: (" + field.defaultValue + ")");
                            // Boolean.valueOf returns true only for "true", ignoring case. Any
                            // other stored text presets the box unchecked.
                            chkDefault.setDefaultValue(Boolean.valueOf(field.defaultValue));
                        }

                        chkDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                                // String.valueOf turns the Boolean into "true" or "false", which
                                // is the stored default.
                                field.defaultValue = String.valueOf(newValue);
                                FragmentPersonAccount.this.commitDefaultValue(field);
                                chkDefault.setSummary("Currently: (" + field.defaultValue + ")");
                                chkDefault.setDefaultValue(Boolean.valueOf(field.defaultValue));
                                return true;
                            }
                        });

                        chkDefault.setEnabled(chkEnable.isChecked());
                        category.addPreference(chkDefault);

                        break;

                    case 4:
                        typeStr = getString(R.string.date);
                        // date
                        final DatePreference dateDefault = new DatePreference(this.getActivity(), null);
                        dateDefault.setTitle("Set default");
                        if (CommonUtils.isEmpty(field.defaultValue)) {
                            dateDefault.setSummary("Currently: (none)");
                        } else {
                            dateDefault.setSummary("Currently: (" + field.defaultValue + ")");
                            dateDefault.setDefaultValue(field.defaultValue);
                        }

                        dateDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                                // The stored and displayed default keeps the picker's text
                                // unchanged. Only the value handed back to the picker has every
                                // dash replaced by a dot.
                                field.defaultValue = String.valueOf(newValue);
                                FragmentPersonAccount.this.commitDefaultValue(field);
                                dateDefault.setSummary("Currently: (" + field.defaultValue + ")");
                                dateDefault.setDefaultValue(field.defaultValue.replace("-", "."));
                                return true;
                            }
                        });

                        dateDefault.setEnabled(chkEnable.isChecked());
                        category.addPreference(dateDefault);

                        break;

                    case 5:
                        typeStr = getString(R.string.datetime);
                        // datetime
                        final DateTimePreference dtDefault = new DateTimePreference(this.getActivity(), null);
                        dtDefault.setTitle("Set default");
                        if (CommonUtils.isEmpty(field.defaultValue)) {
                            dtDefault.setSummary("Currently: (none)");
                        } else if (field.defaultValue.indexOf("T") > 0) {
                            // stored as an ISO date-time string
                            long tm = CommonUtils.parseDateString(field.defaultValue);
                            // A parse result of 0 is taken as failure. In that case, the summary
                            // and picker default are left unset rather than showing the raw text.
                            if (tm != 0L) {
                                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String s = sdf2.format(new Date(tm));
                                dtDefault.setSummary("Currently: (" + s + ")");
                                dtDefault.setDefaultValue(s);
                            }
                        } else {
                            dtDefault.setSummary("Currently: (" + field.defaultValue + ")");
                            dtDefault.setDefaultValue(field.defaultValue);
                        }

                        dtDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                                // The picked value is stored as text. As with dates, only the
                                // value given back to the picker has its dashes turned into dots.
                                field.defaultValue = String.valueOf(newValue);
                                commitDefaultValue(field);
                                dtDefault.setSummary("Currently: (" + field.defaultValue + ")");
                                dtDefault.setDefaultValue(field.defaultValue.replace("-", "."));
                                return true;
                            }
                        });

                        dtDefault.setEnabled(chkEnable.isChecked());
                        category.addPreference(dtDefault);
                        break;

                    default:
                        // string
                        typeStr = getString(R.string.text);
                        // Every field type not in the type table is handled as free text with a
                        // text default and an optional mapping.
                        final EditTextPreference txtDefault = new EditTextPreference(FragmentPersonAccount.this.getActivity());
                        txtDefault.setTitle("Set default");

                        EditText edtTxt = txtDefault.getEditText();
                        // apply the smiley input filter
                        edtTxt.setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });

                        if (CommonUtils.isEmpty(field.defaultValue)) {
                            txtDefault.setSummary("Currently: (none)");
                        } else {
                            txtDefault.setSummary("Currently: (" + field.defaultValue + ")");
                        }
                        // Pre-fills the dialog's text box with the current default, which may be
                        // null.
                        txtDefault.setText(field.defaultValue);

                        txtDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // Blanking the text while the prompt is off turns the prompt on in
                                // the checkbox, in memory and in the data store before the empty
                                // default is saved.
                                if (CommonUtils.isEmpty(newValue.toString()) && field.prompt == false) {
                                    // Note: user can not blank out the default value and leave the prompt
                                    // disabled (can't export anything otherwise), so the prompt is turned on.
                                    FragmentPersonAccount.this.alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning, false, true, null, null);
                                    chkPrompt.setChecked(true);
                                    field.prompt = true;
                                    FragmentPersonAccount.this.commitPrompt(field);

                                    // An empty string is turned into null, so the default_value
                                    // column gets null rather than an empty value.
                                    field.defaultValue = (String) newValue;
                                    if (CommonUtils.isEmpty(field.defaultValue)) {
                                        field.defaultValue = null;
                                    }

                                    FragmentPersonAccount.this.commitDefaultValue(field);
                                } else {
                                    // A non-empty value, or a blank value entered while prompting
                                    // is already on, is saved directly with a fresh timestamp.
                                    PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                                    field.defaultValue = (String) newValue;
                                    if (CommonUtils.isEmpty(field.defaultValue)) {
                                        field.defaultValue = null;
                                    }

                                    FragmentPersonAccount.this.commitDefaultValue(field);
                                }
                                // The summary and dialog text are refreshed from the normalised
                                // value, so a blanked default shows (none).
                                if(field.defaultValue==null){
                                    txtDefault.setSummary("Currently: (none)");
                                } else {
                                    txtDefault.setSummary("Currently: (" + field.defaultValue + ")");
                                }
                                txtDefault.setText(field.defaultValue);
                                return true;
                            }
                        });

                        txtDefault.setEnabled(chkEnable.isChecked());
                        category.addPreference(txtDefault);

                        // add mapping to local fields
                        final ListPreference lstMapping = new ListPreference(this.getActivity());
                        lstMapping.setTitle("Map from standard field");
                        if (CommonUtils.isEmpty(field.mappingApiName)) {
                            lstMapping.setSummary("Currently: (none)");
                        } else {
                            lstMapping.setSummary("Currently: (" + field.mappingApiName + ")");
                            lstMapping.setValue(field.mappingApiName);
                        }

                        final ArrayList<String> labels = new ArrayList<String>();
                        final ArrayList<String> vals = new ArrayList<String>();

                        // Mapping choices come from the data store as label/value pairs. If the
                        // store has none, a fallback list is built from the first and last name
                        // strings plus the visible scan item types, using each label as its own
                        // value.
                        ArrayList<ContentValues> valsMappingField = ScanBizCardApplication.getInstance().getDataStore().getMappingFields();

                        if (!valsMappingField.isEmpty()) {
                            for (ContentValues cv : valsMappingField) {
                                labels.add(cv.getAsString("label"));
                                vals.add(cv.getAsString("value"));
                            }
                        } else {
                            labels.add(getString(R.string.firstname));
                            labels.add(getString(R.string.lastname));

                            vals.add(getString(R.string.firstname));
                            vals.add(getString(R.string.lastname));

                            for (final ScanItem.Type type : ScanItem.Type.visibleValues()) {
                                // The combined name types and the unknown type are skipped,
                                // because first and last name were already added on their own
                                // above.
                                if (type.equals(ScanItem.Type.OCRElementTypeFirstNameLastName) || type.equals(ScanItem.Type.OCRElementTypeLastNameFirstName) || type.equals(ScanItem.Type.OCRElementTypeUnknown)) {
                                    continue;
                                }

                                final String label;
                                // Types with a string resource use its localized text. Types
                                // without one fall back to the enum's toString.
                                final Integer resId = type.getStringId();
                                if (resId == null) {
                                    label = type.toString();
                                } else {
                                    label = FragmentPersonAccount.this.getResources().getString(resId);
                                }

                                labels.add(label);
                                vals.add(label);
                            }
                        }

                        lstMapping.setEntries(labels.toArray(new String[]{}));
                        lstMapping.setEntryValues(vals.toArray(new String[]{}));
                        lstMapping.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                                // String.valueOf gives the chosen entry value. That value is saved
                                // to the mapping_apiname column and echoed in the summary.
                                field.mappingApiName = String.valueOf(newValue);
                                FragmentPersonAccount.this.commitMapping(field);
                                final String summaryString = field.mappingApiName;
                                lstMapping.setSummary("Currently: (" + summaryString + ")");
                                return true;
                            }
                        });

                        lstMapping.setEnabled(chkEnable.isChecked());
                        category.addPreference(lstMapping);
                }

                // description
                sb.append(field.label);

                // The title is the field label, then markers for required and person-type fields,
                // then a second line naming the type.
                if (field.required)
                    sb.append(" (" + getString(R.string.required) + ") ");
                if (field.isPersonType)
                    sb.append(" (" + getString(R.string.personAcc) + ") ");

                sb.append("\n");
                // Lowercasing with Locale.US keeps the type text the same on devices whose default
                // locale has special case rules, such as Turkish.
                sb.append(field.setBySBC ? "Set By FenbeTec" : typeStr.toLowerCase(Locale.US));
                category.setTitle(sb.toString());

                // picklist option
                if (field.picklistValues.size() > 0) {
                    final PreferenceScreen onlyEnabled = getPreferenceManager().createPreferenceScreen(getActivity());
                    onlyEnabled.setTitle(R.string.configure_picklist);
                    onlyEnabled.setEnabled(chkEnable.isChecked());

                    category.addPreference(onlyEnabled);

                    final Preference selectAll = new Preference(this.getActivity());
                    selectAll.setTitle(R.string.select_all);
                    onlyEnabled.addPreference(selectAll);

                    final Preference selectNone = new Preference(this.getActivity());
                    selectNone.setTitle(R.string.select_none);
                    onlyEnabled.addPreference(selectNone);

                    final PreferenceCategory showCatgory = new PreferenceCategory(this.getActivity());
                    showCatgory.setTitle(R.string.show_the_following_picklist_items);
                    onlyEnabled.addPreference(showCatgory);

                    // Each option checkbox starts from the value's stored enabled flag. On click,
                    // the already toggled checked state is read back and saved through that
                    // value's own commit.
                    for (final BizCardDataStore.SalesforceFieldValue value : field.picklistValues) {
                        final CheckBoxPreference option = new CheckBoxPreference(this.getActivity());
                        option.setTitle(value.value);
                        option.setChecked(value.enabled);
                        showCatgory.addPreference(option);

                        option.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());

                                value.enabled = ((CheckBoxPreference) preference).isChecked();

                                value.commit();
                                return true;
                            }
                        });
                    }

                    // Every child of showCatgory is cast to CheckBoxPreference, which holds
                    // because only option checkboxes are added to it. All checkboxes and in-memory
                    // values are set to true and each value is committed.
                    selectAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                            final int count = showCatgory.getPreferenceCount();
                            for (int i = 0; i < count; i++) {
                                final CheckBoxPreference pref = (CheckBoxPreference) showCatgory.getPreference(i);
                                pref.setChecked(true);
                            }

                            for (final BizCardDataStore.SalesforceFieldValue value : field.picklistValues) {
                                value.enabled = true;
                                value.commit();
                            }

                            return false;
                        }
                    });

                    // All option checkboxes are unchecked and every value's enabled flag is
                    // cleared in memory, then the whole field's commit is called.
                    selectNone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            PreferencesHelper.getInstance().putLong("LASTMODIFIED_" + field.apiName+"_PersonAccount",CommonUtils.currentUTCTime());
                            final int count = showCatgory.getPreferenceCount();
                            for (int i = 0; i < count; i++) {
                                final CheckBoxPreference pref = (CheckBoxPreference) showCatgory.getPreference(i);
                                pref.setChecked(false);
                            }

                            for (final BizCardDataStore.SalesforceFieldValue value : field.picklistValues) {
                                value.enabled = false;

                            }
                            field.commit();

                            return false;
                        }
                    });

                }
            }
        }
    }

    /**
     * Shows a non-cancelable alert dialog with optional neutral and positive buttons.
     *
     * @param resMsgId     String resource id to display to the user, or -1 for none.
     * @param titleId      String resource id of the title, or -1 for none.
     * @param showNeutral  Whether to show the neutral ("no") button.
     * @param showPositive Whether to show the positive ("ok") button.
     */
    private void alertUser(int resMsgId, int titleId, boolean showNeutral, boolean showPositive, DialogInterface.OnClickListener negativeListener,
                           DialogInterface.OnClickListener positiveListener) {
        // A value of -1 for the message or title leaves that part out. The neutral button is
        // labelled "no" and receives negativeListener. Every call in this class passes showNeutral
        // false, showPositive true and null listeners, which gives a single OK button that just
        // closes the dialog.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        if (resMsgId != -1) {
            alert.setMessage(resMsgId);
        }
        if (titleId != -1) {
            alert.setTitle(titleId);
        }

        if (showNeutral) {
            alert.setNeutralButton(R.string.no, negativeListener);
        }
        if (showPositive) {
            alert.setPositiveButton(R.string.ok, positiveListener);
        }

        // With cancelable false, back and outside taps do not close the dialog, so the user has to
        // press a button.
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * The keys are Salesforce field type names, and the numbers must match the case labels of the
     * switch in the render method.
     */
    private void initTypeIndexMap() {
        typeIndexMap.put("picklist", 1);
        typeIndexMap.put("multipicklist", 2);
        typeIndexMap.put("boolean", 3);
        typeIndexMap.put("date", 4);
        typeIndexMap.put("datetime", 5);
    }

    private int getTypeIndex(String type)
    {
        // HashMap.get returns null for a missing key, including a null type, and that case is
        // mapped to -1.
        Integer index = typeIndexMap.get(type);
        return index != null ? index.intValue() : -1;
    }

    /**
     * Helper method to commit a single field enabled/disabled setting.
     *
     * @param field The field to be stored
     */
    private void commitEnabled(BizCardDataStore.SalesforceField field) {
        // Only the enabled column is put in the ContentValues, and it is updated for the row
        // identified by setting_id.
        final ContentValues cv = new ContentValues();
        cv.put("enabled", field.enabled);

        ( ScanBizCardApplication.getInstance()).getDataStore().updateSfSetting(cv, field.setting_id);
    }

    /**
     * Helper method to commit a single field prompt setting.
     *
     * @param field The field to be stored
     */
    private void commitPrompt(BizCardDataStore.SalesforceField field) {
        final ContentValues cv = new ContentValues();
        // The boolean prompt flag is stored as the integer 1 or 0.
        cv.put("prompt", field.prompt?1:0);

        ( ScanBizCardApplication.getInstance()).getDataStore().updateSfSetting(cv, field.setting_id);
    }

    /**
     * Helper method to commit a single field default value setting.
     *
     * @param field The field to be stored
     */
    private void commitDefaultValue(BizCardDataStore.SalesforceField field) {
        final ContentValues cv = new ContentValues();
        // A null default is put as a null value, which is how a text default cleared in the UI is
        // saved.
        cv.put("default_value", field.defaultValue);

         ( ScanBizCardApplication.getInstance()).getDataStore().updateSfSetting(cv, field.setting_id);
    }

    /**
     * Helper method to commit a single field mapping setting.
     *
     * @param field The field to be stored
     */
    private void commitMapping(BizCardDataStore.SalesforceField field) {
        final ContentValues cv = new ContentValues();
        // The mapping text from the list selection is written to the mapping_apiname column for
        // this setting_id.
        cv.put("mapping_apiname", field.mappingApiName);

        ( ScanBizCardApplication.getInstance()).getDataStore().updateSfSetting(cv, field.setting_id);
    }

}
