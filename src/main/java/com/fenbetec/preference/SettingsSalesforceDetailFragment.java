/*
 * Builds the Salesforce settings screen as a ListView with three parts: a header with a
 * Lead/Contact export-type picker and a refresh control, a body of preference rows assembled in
 * code, and a footer button that clears credentials. onCreateView inflates the layout and stores
 * the list and the two check views. onActivityCreated then creates the SalesForceManager and runs
 * initialize(), which relies on those views and fills the preference screen. Which switches and
 * links appear depends on the enterprise-user check and on whether Salesforce login and advanced
 * features are both available, while stored ..._user_mod and User_can_modify flags enable or
 * disable single rows. Choosing an export type stores it and asks the host activity to reload the
 * fragment, while refresh and logout wipe cached Salesforce state.
 */
package com.fenbetec.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbetec.R;
import com.fenbetec.SalesforceRefreshAlarmManager;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.VersionUtils;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.ApplicationConstants;
import com.fenbetec.util.SBCAnalytics;

import java.util.Set;

/**
 * Must be hosted by SettingsSalesforceActivity, because several click handlers cast getActivity()
 * to that class and would throw ClassCastException under any other host.
 */
public class SettingsSalesforceDetailFragment extends PreferenceFragment {


    /**
     * ListView taken from the layout's android.R.id.list; it receives the export-type header in
     * onCreateView and the logout footer in addLoginButton(), so it has to be assigned before
     * initialize() runs.
     */
    private ListView list = null;

    /**
     * The two export-type options behave as a radio pair: each click handler checks one and
     * unchecks the other, and initialize() sets their checked and enabled state from stored
     * values.
     */
    private CheckedTextView leadCheck;
    private CheckedTextView contactCheck;

    /**
     * Created in onActivityCreated() and used only by the logout confirmation; refresh() builds
     * its own separate instance instead.
     */
    private SalesForceManager salesforceManager;
    /**
     * Default SharedPreferences, assigned in initialize(); the header click handlers read and
     * write it, so they depend on initialize() having run first.
     */
    private SharedPreferences pref;

    /**
     * Inflates the layout, puts the export-type header on the list and wires the refresh control.
     * The header is inflated against the list with attachToRoot false, so it gets ListView layout
     * params without being attached twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sf_settings, null);
        if(root !=null){
            list = (ListView) root.findViewById(android.R.id.list);
                // export type settings
                final ViewGroup header = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.preference_export_type_layout, list, false);
                // The enterprise license label is shown only while the stored enterprise license
                // status is true; otherwise GONE removes it from the layout.
                TextView enterpriseTextView = (TextView)header.findViewById(R.id.enterprise_license);
                enterpriseTextView.setVisibility(SharePrefsDataProvider.getInstance().getSFEnterpriseLicenseStatus()?View.VISIBLE : View.GONE);
                leadCheck = (CheckedTextView) header.findViewById(R.id.lead_check);
                contactCheck = (CheckedTextView) header.findViewById(R.id.contact_check);
                leadCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both boxes are set by hand because a CheckedTextView does not toggle
                        // itself on click. commit() finishes the write before loadFragment()
                        // rebuilds the screen, whose titles and enabled rows depend on the export
                        // type.
                        leadCheck.setChecked(true);
                        contactCheck.setChecked(false);
                        pref.edit().putString("fenbetec__Export_as__c", "Lead").commit();
                        ((SettingsSalesforceActivity)getActivity()).loadFragment();

                    }
                });
                contactCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mirror of the Lead handler. The stored string is exactly "Contact", the
                        // value that later enables the account rows through a case-sensitive
                        // equals.
                        leadCheck.setChecked(false);
                        contactCheck.setChecked(true);
                        pref.edit().putString("fenbetec__Export_as__c", "Contact").commit();
                        ((SettingsSalesforceActivity)getActivity()).loadFragment();

                    }
                });

                list.addHeaderView(header);
            // refresh button
            final LinearLayout refresh = (LinearLayout)root.findViewById(R.id.refresh_layout);
            // The refresh control is forced visible whatever the layout's default is.
            refresh.setVisibility(View.VISIBLE);
            refresh.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Turning off both enabled and clickable before the reload starts keeps a
                        // second tap from launching another refresh while this one runs.
                        refresh.setEnabled(false);
                        refresh.setClickable(false);
                        ((SettingsSalesforceActivity)getActivity()).showDialog(true);
                        ApplicationConstants.isAutoRefresh = false;
                        refresh();
                    }
                });
        }
        return root;
    }

    /**
     * Runs after onCreateView, so leadCheck, contactCheck and list already exist when initialize()
     * uses them; the manager is built from the shared data provider singleton.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharePrefsDataProvider dataProvider = SharePrefsDataProvider.getInstance();
        salesforceManager = new SalesForceManager(dataProvider);
        initialize();
    }

    /**
     * Reads the export type and sets the header checks, then loads the preference XML, narrows it
     * to its "advance" screen and appends rows in code. Each keyed SwitchPreference persists its
     * state under its key in the default preferences, so the keys double as storage names.
     */
    private void initialize() {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
        // A missing value defaults to "Lead". Example: "lead" or "LEAD" checks Lead because the
        // comparison ignores case, while any other string, including "Account", checks Contact.
        String eaValue = prefs.getString("fenbetec__Export_as__c", "Lead");

        boolean isLead = false;
        if (eaValue.equalsIgnoreCase("Lead")) {
            isLead = true;
        } else {
            isLead = false;
        }
        if (isLead) {
            leadCheck.setChecked(true);
            contactCheck.setChecked(false);
        } else {
            leadCheck.setChecked(false);
            contactCheck.setChecked(true);
        }

        // If this flag is absent both options stay editable; a stored false greys out both, so the
        // export type can't be changed on this screen.
        boolean mEditExportAs = pref.getBoolean("fenbetec__Export_as_user_mod__c", true);
        leadCheck.setEnabled(mEditExportAs);
        contactCheck.setEnabled(mEditExportAs);

        // The add-user and add-queue strings are blanked every time the screen is built; refresh()
        // blanks them too.
        pref.edit().putString("salesforceAddUser", "").apply();
        pref.edit().putString("salesforceAddQueue", "").apply();


        // addPreferencesFromResource must run before findPreference. The "advance" entry must be a
        // PreferenceScreen or the cast throws, and setPreferenceScreen makes that nested screen
        // the one shown, so every row added below goes into it.
        addPreferencesFromResource(R.xml.preference_salesforce_detail_settings);
        PreferenceScreen root = (PreferenceScreen) findPreference("advance");
        setPreferenceScreen(root);


        // The next three switches are added for every user. They have no change listener, so the
        // framework persists each toggle directly.
        SwitchPreference switchExportedObjectPref = new SwitchPreference(getActivity());
        switchExportedObjectPref.setKey("fenbetec__Prompt_For_Object_Selection__c");
        switchExportedObjectPref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
        switchExportedObjectPref.setTitle(R.string.prompt_object_export);
        root.addPreference(switchExportedObjectPref);


        SwitchPreference switchTwoLetterCodecPref = new SwitchPreference(getActivity());
        switchTwoLetterCodecPref.setKey("fenbetec__Use_2_letter_country_code__c");
        switchTwoLetterCodecPref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
        switchTwoLetterCodecPref.setTitle(R.string.pref_sf_country_code_title);
        root.addPreference(switchTwoLetterCodecPref);


        SwitchPreference switchTwoLetterCodePref = new SwitchPreference(getActivity());
        switchTwoLetterCodePref.setKey("fenbetec__Use_2_letter_state_code__c");
        switchTwoLetterCodePref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
        switchTwoLetterCodePref.setTitle(R.string.pref_sf_state_code_title);
        root.addPreference(switchTwoLetterCodePref);

        // Only non-enterprise users get the auto-export switch; its listener returns true, which
        // accepts every change and lets it be persisted.
        if (!VersionUtils.isEnterpriseUser()) {
            SwitchPreference switchAutoExportAfterScanPref = new SwitchPreference(getActivity());
            switchAutoExportAfterScanPref.setKey("fenbetec__Auto_export_after_scan__c");
            switchAutoExportAfterScanPref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchAutoExportAfterScanPref.setTitle("Auto export after scan");
            switchAutoExportAfterScanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            root.addPreference(switchAutoExportAfterScanPref);
        }

        // The full set of advanced rows appears only when the user is logged in and may use
        // advanced features; otherwise the else branch adds a single fields link.
        if (SharePrefsDataProvider.getInstance().isSalesforceLoggedIn() && SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures()) {
            SwitchPreference switchAttachImageToExportPref = new SwitchPreference(getActivity());
            switchAttachImageToExportPref.setKey("fenbetec__Attach_image_to_export__c");
            switchAttachImageToExportPref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchAttachImageToExportPref.setTitle("Attach image to export");
            switchAttachImageToExportPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            root.addPreference(switchAttachImageToExportPref);

            SwitchPreference switchLeadContactNotePref = new SwitchPreference(getActivity());
            switchLeadContactNotePref.setKey("fenbetec__Add_Notes_to_Lead_Contact__c");

            switchLeadContactNotePref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchLeadContactNotePref.setTitle(R.string.create_notes);
            switchLeadContactNotePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }

            });
            // The notes switch is enabled only when its User_Can_Mod flag is stored as true; an
            // absent flag defaults to false and leaves it locked. The task and delete-after-export
            // switches below follow the same rule.
            switchLeadContactNotePref.setEnabled(pref.getBoolean("fenbetec__Add_Notes_to_Lead_Contact_User_Can_Mod__c", false));
            root.addPreference(switchLeadContactNotePref);

            SwitchPreference switchLeadContactTaskPref = new SwitchPreference(getActivity());
            switchLeadContactTaskPref.setKey("fenbetec__Add_Task_to_Lead_Contact__c");

            switchLeadContactTaskPref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchLeadContactTaskPref.setTitle(R.string.create_tasks);
            switchLeadContactTaskPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            switchLeadContactTaskPref.setEnabled(pref.getBoolean("fenbetec__Add_Task_to_Lead_Contact_User_Can_Mod__c", false));
            root.addPreference(switchLeadContactTaskPref);

            SwitchPreference switchExportAfterScanPref = new SwitchPreference(getActivity());
            switchExportAfterScanPref.setKey("fenbetec__Export_after_scan__c");
            switchExportAfterScanPref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchExportAfterScanPref.setTitle("Export after scan");
            switchExportAfterScanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            root.addPreference(switchExportAfterScanPref);

            SwitchPreference switchDeleteCardAfterExportPref = new SwitchPreference(getActivity());
            switchDeleteCardAfterExportPref.setKey("fenbetec__Delete_Scanned_Cards_After_Export__c");

            switchDeleteCardAfterExportPref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchDeleteCardAfterExportPref.setTitle("Delete scanned cards after export");
            switchDeleteCardAfterExportPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            switchDeleteCardAfterExportPref.setEnabled(pref.getBoolean("fenbetec__Delete_Scanned_Cards_Exp_User_Can_Mod__c", false));
            root.addPreference(switchDeleteCardAfterExportPref);

            Preference campaignPref = new Preference(getActivity());
            campaignPref.setKey("campaigns");
            campaignPref.setLayoutResource(R.layout.preference_sf_item_layout);
            campaignPref.setTitle("Campaigns");
            campaignPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Campaign editing is allowed when the flag is missing. When the flag is false
                    // a toast explains the restriction, and true is still returned so the click
                    // counts as handled.
                    if (pref.getBoolean("fenbetec__User_can_modify_campaigns__c", true)) {
                        Intent intent = new Intent(getActivity(),
                            SettingsCampaignActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.campaigns_restriction, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
            root.addPreference(campaignPref);

            Preference leadOwnerPref = new Preference(getActivity());
            leadOwnerPref.setKey("leadowner");
            leadOwnerPref.setLayoutResource(R.layout.preference_sf_item_layout);
            leadOwnerPref.setTitle("Lead Owners");
            leadOwnerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same gate as the campaigns row, using the lead-owner flag and its own
                    // message.
                    if (pref.getBoolean("fenbetec__User_can_modify_lead_owners__c", true)) {
                        Intent intent = new Intent(getActivity(),
                            SettingsLeadOwnerActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.lead_owners_restriction, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
            root.addPreference(leadOwnerPref);

            SwitchPreference switchCacheExportsPref = new SwitchPreference(getActivity());
            switchCacheExportsPref.setKey("fenbetec__Prompt_to_export_later__c");
            switchCacheExportsPref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchCacheExportsPref.setTitle(R.string.cache_exports);
            root.addPreference(switchCacheExportsPref);

            SwitchPreference switchUpdateDuplicatesPref = new SwitchPreference(getActivity());
            switchUpdateDuplicatesPref.setKey("fenbetec__Update_duplicates__c");
            switchUpdateDuplicatesPref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchUpdateDuplicatesPref.setTitle(R.string.update_duplicates);
            root.addPreference(switchUpdateDuplicatesPref);

            SwitchPreference switchBCCtoSalesforcePref = new SwitchPreference(getActivity());
            switchBCCtoSalesforcePref.setKey("fenbetec__BCC_to_Salesforce__c");
            switchBCCtoSalesforcePref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchBCCtoSalesforcePref.setTitle(R.string.bcc_to_salesforce);
            root.addPreference(switchBCCtoSalesforcePref);

            SwitchPreference switchUseAssignmentRulePref = new SwitchPreference(getActivity());
            switchUseAssignmentRulePref.setKey("fenbetec__Use_Assignment_Rule__c");
            switchUseAssignmentRulePref.setLayoutResource(R.layout.preference_sf_switch_item_layout);
            switchUseAssignmentRulePref.setTitle(R.string.use_assignments);
            root.addPreference(switchUseAssignmentRulePref);


            // Person accounts default to allowed. When they are allowed, the business row is
            // titled for business account fields and a separate person-account row follows; when
            // they are not, only one row titled as account settings is added.
            boolean mAllowPersonAccount = pref.getBoolean("fenbetec__Allow_Person_Account__c", true);

            Preference businessSettingPref = new Preference(getActivity());
            businessSettingPref.setKey("business_account");
            businessSettingPref.setLayoutResource(R.layout.preference_sf_item_layout);
            businessSettingPref.setTitle(mAllowPersonAccount ? R.string.busiAccFields : R.string.account_settings);
            businessSettingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition when the business
                    // account screen opens.
                    Intent intent = new Intent(getActivity(), SettingActivityBusinessAccount.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                    return true;
                }
            });
            // Both account rows are enabled only when eaValue equals "Contact" exactly, since
            // equals is case-sensitive. With the default "Lead" they are shown but disabled.
            businessSettingPref.setEnabled(eaValue.equals("Contact"));
            root.addPreference(businessSettingPref);
            if (mAllowPersonAccount) {
                Preference personSettingPref = new Preference(getActivity());
                personSettingPref.setKey("person_account");
                personSettingPref.setLayoutResource(R.layout.preference_sf_item_layout);
                personSettingPref.setTitle(R.string.personAccFields);
                personSettingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), SettingActivityPersonAccount.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        return true;
                    }
                });
                personSettingPref.setEnabled(eaValue.equals("Contact"));
                root.addPreference(personSettingPref);
            }


            Preference fieldMapPref = new Preference(getActivity());
            fieldMapPref.setKey("field");
            fieldMapPref.setLayoutResource(R.layout.preference_sf_item_layout);
            // The title is built from the raw stored value, giving for example "Lead Settings" or
            // "Contact Settings".
            fieldMapPref.setTitle(eaValue + " Settings");
            fieldMapPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(),
                        SettingFieldsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            root.addPreference(fieldMapPref);


            // These calls come last, after every switch is on the screen, because
            // updateUIOfSFBooleanSettings finds each switch by key in the current screen.
            updateUIOfSFBooleanSettings("fenbetec__Use_2_letter_state_code", pref);
            updateUIOfSFBooleanSettings("fenbetec__Use_2_letter_country_code", pref);
            updateUIOfSFBooleanSettings("fenbetec__Update_duplicates", pref);
            updateUIOfSFBooleanSettings("fenbetec__Prompt_to_export_later", pref);
            updateUIOfSFBooleanSettings("fenbetec__Attach_image_to_export", pref);
            updateUIOfSFBooleanSettings("fenbetec__Export_after_scan", pref);
            updateUIOfSFBooleanSettings("fenbetec__Delete_Scanned_Cards_After_Export", pref);

        } else {
            // Without advanced features, a single fields row is shown, titled for example "Lead
            // Fields".
            Preference stanFieldMapPref = new Preference(getActivity());
            stanFieldMapPref.setKey("standard_field");
            stanFieldMapPref.setLayoutResource(R.layout.preference_sf_item_layout);
            stanFieldMapPref.setTitle(eaValue + " Fields");
            stanFieldMapPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(),
                        SettingFieldsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            // enabled only when the user may modify the fields of the current export type
            boolean enabled = false;
            // Each export type has its own User_can_modify flag, and each flag defaults to true.
            // Example: eaValue "Account" with no flag stored enables the row, while a value
            // matching none of the three leaves it disabled.
            if (eaValue.equalsIgnoreCase("Lead")) {
                if (pref.getBoolean("fenbetec__User_can_modify_Lead_fields__c", true)) {
                    enabled = true;
                }
            } else if (eaValue.equalsIgnoreCase("Contact")) {
                if (pref.getBoolean("fenbetec__User_can_modify_Contact_fields__c", true)) {
                    enabled = true;
                }
            } else if (eaValue.equalsIgnoreCase("Account")) {
                if (pref.getBoolean("fenbetec__User_can_modify_Account_fields__c", true)) {
                    enabled = true;
                }
            }
            stanFieldMapPref.setEnabled(enabled);
            root.addPreference(stanFieldMapPref);
        }

        // logged in as
        Preference loggedOnPref = new Preference(getActivity());
        // Added for every user; disabled so it only displays the stored email and ignores taps.
        loggedOnPref.setLayoutResource(R.layout.preferece_item_layout_logged);
        loggedOnPref.setTitle("Logged in as " + SharePrefsDataProvider.getInstance().getUserEmail());
        loggedOnPref.setEnabled(false);
        root.addPreference(loggedOnPref);

        // logout button
        addLoginButton();
    }


    /**
     * Adds a "Clear Credentials" button as the list footer. Tapping it opens a confirmation
     * dialog, and only the positive button clears anything.
     */
    private void addLoginButton() {
        LayoutInflater v = LayoutInflater.from(getActivity());
        LinearLayout linearLayout = (LinearLayout)v.inflate(R.layout.button, null);
        Button logoutBttn = (Button)linearLayout.findViewById(R.id.settings_logout);
        logoutBttn.setText("Clear Credentials");
        logoutBttn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.pref_sf_logout_title)
                        .setMessage(R.string.pref_sf_logout_dialog_message)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Clears WebView cookies and stored exclusion keys, then logs
                                    // out and resets the license, signature-capture and ESC flags.
                                    // It then stops the scheduled refresh alarm, lets the host
                                    // activity rebuild its settings, sets the non-enterprise login
                                    // flag and resets the analytics super properties to 0.
                                    public void onClick(DialogInterface dialog, int id) {
                                        clearCookies();
                                        clearSfExclusions();
                                        salesforceManager.logout();
                                        SharePrefsDataProvider.getInstance().setManagedPackageLicense(false);
                                        SharePrefsDataProvider.getInstance().setSFEnterpriseLicenseStatus(false);
                                        //ESC

                                        SharePrefsDataProvider.getInstance().setESCAutoExportSF(false);
                                        SharePrefsDataProvider.getInstance().setHideESCExportSFPopup(false);
                                        SharePrefsDataProvider.getInstance().setSFSigCaptureProduct(false);
                                        SharePrefsDataProvider.getInstance().setESCSettingsActive(false);
                                        SalesforceRefreshAlarmManager.getInstance().stop(getActivity());
                                        ((SettingsSalesforceActivity) getActivity()).refreshSettings();
                                        SharePrefsDataProvider.getInstance().setLoginWithNonEnterpriseUser(true);
                                        // Reset analytics super properties
                                        SBCAnalytics.getInstance().setSuperProperties(0);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    // Cancel does nothing beyond the dialog closing itself.
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        .create().show();
            }
        });
        // Uses the list assigned in onCreateView, so this must run after that callback.
        list.addFooterView(linearLayout);

    }

    /**
     * CookieSyncManager.createInstance sets up the cookie sync layer that CookieManager relied on
     * before Android 5.0; removeAllCookie then drops every WebView cookie.
     */
    private void clearCookies() {
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Removes every key in the application's shared preferences that is at least 18 characters
     * long and starts with either exported-field prefix from the string resources. Example: a
     * 12-character key with a matching prefix is kept. Each removal is committed on its own, so
     * every matching key costs one synchronous disk write.
     */
    private void clearSfExclusions(){
        SharedPreferences sf_prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
        SharedPreferences.Editor userDelete = sf_prefs.edit();
        // The loop only reads this key set, because the collection getAll() returns must not be
        // modified; removals go through the editor.
        Set<String> keys = sf_prefs.getAll().keySet();
        String prefix1=getString(R.string.key_sf_exported_custom_field);
        String prefix2=getString(R.string.key_sf_acc_exported_field);
        for(String key:keys) {
            if(key.length()>=18&&(key.startsWith(prefix1) || key.startsWith(prefix2))) {
                userDelete.remove(key).commit();
            }
        }
    }

    /**
     * Forces a full reload. It sets the static force flag and wipes cached Salesforce data,
     * exclusions and the stored "fenbetec__FenbeTec__c" value. It then resets the Lead, Contact
     * and account field mappings and the campaigns before starting the organization, task settings
     * and license lookups. It is called only from the refresh click, after the progress dialog is
     * shown.
     */
    private void refresh() {
        SalesForceManager.isForceRefresh = true;
        SalesForceManager salesforce = new SalesForceManager(SharePrefsDataProvider.getInstance());
        salesforce.clearSalesforceData();
        clearSfExclusions();
        pref.edit().remove("fenbetec__FenbeTec__c").commit();
        pref.edit().putString("salesforceAddUser", "").apply();
        pref.edit().putString("salesforceAddQueue", "").apply();
        salesforce.resetFields(SalesForceManager.ExportType.LEAD);
        salesforce.resetFields(SalesForceManager.ExportType.CONTACT);
        salesforce.resetSfFieldsForAccounts();
        salesforce.resetCampaigns();
        salesforce.lookupUserOrganization();
        salesforce.loadTaskSettingsDetails();
        salesforce.updateManagedPackageLicense(getActivity());
    }


    /**
     * Applies admin locks and stored values to a switch that initialize() has already added. The
     * argument is a stem without "__c". For "fenbetec__Use_2_letter_state_code", the switch
     * key becomes "fenbetec__Use_2_letter_state_code__c" and the lock flag becomes
     * "fenbetec__Use_2_letter_state_code_user_mod__c". If no preference has that key, it is
     * skipped. If one does, it must be a SwitchPreference or the cast throws.
     */
    private void updateUIOfSFBooleanSettings(String key, SharedPreferences pref) {
        // Searches the current screen, so it must run after setPreferenceScreen and the
        // addPreference calls.
        SwitchPreference preference = (SwitchPreference) getPreferenceScreen().findPreference(key + "__c");
        if (preference != null) {
            // A missing lock flag means editable; only an explicit false disables the switch.
            if (!pref.getBoolean(key + "_user_mod__c", true)) {
                preference.setEnabled(false);
            }
            // This step only ever turns the switch on: a stored true checks it, while false or a
            // missing value leaves its current state untouched.
            if (pref.getBoolean(key + "__c", false)) {
                preference.setChecked(true);
            }
        }

    }

}
