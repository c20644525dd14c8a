/*
 * Builds the top-level settings screen from the preference_settings XML. Its click handlers open
 * the Salesforce, feature, backup, contact-card and quick-intro screens. onCreateView supplies the
 * list that addResetButton later extends with a version footer, so initialize must run after the
 * view exists, which onActivityCreated ensures. The ESC entry is shown only when both the
 * Salesforce enterprise license and ESC settings are active; this is checked at setup and again on
 * every resume. An HTTP log entry is added by package name, and a reset path writes default values
 * and asks SettingsActivity to rebuild.
 */
package com.fenbetec.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetec.CommonUtils;
import com.fenbetec.HttpLogViewActivity;
import com.fenbetec.LanguageManager;
import com.fenbetec.MyCardActivity;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.WebSyncManagementActivity;
import com.fenbetec.WebsyncRegisterActivity;
import com.fenbetec.googledrive.main.DriveActivity;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.sforce.android.soap.partner.Salesforce;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {
    public static final String LANGUAGE_KEY = "defaultLanguage";
    PreferenceCategory featuresCategory;
    /**
     * Kept in a field because a preference removed from its category can no longer be found with
     * findPreference, yet onResume may need to add it back.
     */
    Preference prefESC;
    private static final int REQUEST_LANGUAGE = 1001;
    private Preference prefLanguage;
    /**
     * The ListView with the framework id android.R.id.list that PreferenceFragment fills; it is
     * held so a footer can be added to it.
     */
    private ListView list = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain a ListView with id android.R.id.list for
        // PreferenceFragment to bind the preferences to it.
        View view = inflater.inflate(R.layout.fragment_settings, null);

        if (view != null) {
            list = (ListView) view.findViewById(android.R.id.list);
            // Adds 16dp of padding on the left and right only, converted to pixels for the current
            // screen density.
            list.setPadding(CommonUtils.convertDpToPixels(16, getActivity()), 0,
                    CommonUtils.convertDpToPixels(16, getActivity()), 0);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initializes the Salesforce library with the application context, not the activity,
        // before the preferences are built.
        Salesforce.init(getActivity().getApplicationContext());
        initialize();
    }

    private void initialize() {
        addPreferencesFromResource(R.xml.preference_settings);

        // Needs list from onCreateView, so this relies on onActivityCreated running after the view
        // exists.
        addResetButton();

        featuresCategory = (PreferenceCategory) findPreference("features");
        findPreference("salesforce").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SettingsSalesforceActivity.class);
                // Tells the Salesforce screen whether an access token is stored; see
                // isSalesforceLoggedIn.
                intent.putExtra("isLogin", isSalesforceLoggedIn());
                startActivity(intent);
                return true;
            }
        });

        findPreference("sugar").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                openScreen(SettingsSugarActivity.class, null);
                return true;
            }
        });

        prefESC = findPreference("esc");
        prefESC.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                openScreenWithResult(SettingsESCActivity.class, null);
                return true;
            }
        });

        // Both conditions must hold to show ESC; if either one is false the entry is removed.
        // onResume repeats this check.
        if (!(SharePrefsDataProvider.getInstance().getSFEnterpriseLicenseStatus()) || !(SharePrefsDataProvider.getInstance().isESCSettingsActive())) {
            featuresCategory.removePreference(prefESC);
        } else {
            featuresCategory.addPreference(prefESC);
        }

        Preference prefWebSync = findPreference("websync");
        prefWebSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                openScreenWithResult(ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered() ? WebSyncManagementActivity.class : WebsyncRegisterActivity.class, null);
                return true;
            }
        });
        featuresCategory.removePreference(prefWebSync);

        findPreference("transcription").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Registered users go to transcription settings and all others go to the
                // registration screen.
                openScreen(ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered() ? SettingsTranscriptionActivity.class : WebsyncRegisterActivity.class, null);
                return true;
            }
        });

        findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openScreen(DriveActivity.class, null);
                return true;
            }
        });

        findPreference("myContactInfo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openScreen(MyCardActivity.class, null);
                return true;
            }
        });

        findPreference("quickIntro").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openScreen(SettingsQuickIntroActivity.class, null);
                return true;
            }

        });

        PreferenceCategory prefCategory = (PreferenceCategory) findPreference("personal");
        // Created in code rather than in XML, so it appears only when the package check below adds
        // it.
        Preference prefAdvanced = new Preference(getActivity());
        prefAdvanced.setLayoutResource(R.layout.preferece_item_layout);
        prefAdvanced.setTitle("View HTTP Logs");
        prefAdvanced.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), HttpLogViewActivity.class);
                startActivity(intent);
                return true;
            }
        });
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // HTTP log viewer is only offered in QA builds
            boolean setPref = pInfo.packageName.contains(".qa");
            if (setPref) {
                prefCategory.addPreference(prefAdvanced);
            } else {
                prefCategory.removePreference(prefAdvanced);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the HTTP log entry is never added.
            e.printStackTrace();
        }
    }

    private void openScreen(Class<?> className, Bundle contextBundle) {
        Intent intent = new Intent(getActivity(), className);

        // Starts the screen without a transition animation; any extras in contextBundle are copied
        // onto the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (contextBundle != null) {
            intent.putExtras(contextBundle);
        }

        startActivity(intent);
    }

    private void openScreenWithResult(Class<?> className, Bundle contextBundle) {
        Intent intent = new Intent(getActivity(), className);

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (contextBundle != null) {
            intent.putExtras(contextBundle);
        }
        // Started from the host activity, so request code 100 is delivered to the activity's
        // onActivityResult, not to this fragment's.
        getActivity().startActivityForResult(intent, 100);
    }

    private void addResetButton() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The footer layout's logout button is hidden, so only the version text is used here.
        LinearLayout buttonView = (LinearLayout) inflater.inflate(R.layout.button, null);
        ((Button) buttonView.findViewById(R.id.settings_logout)).setVisibility(View.GONE);

        TextView txtVersionInfo = (TextView) buttonView.findViewById(R.id.versionInfo);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            // Prefixes the installed package's versionName with the word Version.
            txtVersionInfo.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Added as a footer, so it stays at the end of the list below all preferences.
        list.addFooterView(buttonView);
    }

    private void setselectedLanguage() {
        // Falls back to the eng code when no language is stored, and shows that code's pretty name
        // from LanguageManager.
        prefLanguage.setTitle("Language: " + LanguageManager.getInstance().getPrettyName(ScanBizCardApplication.getInstance().getSharedPreferences().getString(LANGUAGE_KEY, "eng")));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_LANGUAGE is handled; results from openScreenWithResult go to the activity
        // instead.
        switch (requestCode) {
            case REQUEST_LANGUAGE:
                setselectedLanguage();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, using the saved prefESC reference, so the ESC entry
        // follows the current license and ESC settings.
        if ((SharePrefsDataProvider.getInstance().getSFEnterpriseLicenseStatus()) && (SharePrefsDataProvider.getInstance().isESCSettingsActive())) {
            featuresCategory.addPreference(prefESC);
        } else {
            featuresCategory.removePreference(prefESC);
        }
    }

    private boolean isSalesforceLoggedIn() {
        String accessToken = SharePrefsDataProvider.getInstance().getAccessToken();
        // Any non-null stored token counts as logged in; the token itself is not checked.
        return (accessToken != null);
    }

    private void resetConfirmationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.msg_reset_settings).setMessage(
                R.string.msg_reset_settings_confirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs only on the positive button; the negative button has no listener
                        // and just closes the dialog.
                        resetUserSettings();
                    }
                }).setNegativeButton(R.string.no, null).show();

    }

    private void resetUserSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).edit();

        // Restores the language, the LinkedIn invitation text and the quick-intro message to their
        // defaults, and empties my_contact_info.
        editor.putString(LANGUAGE_KEY, "eng");
        editor.putString("linkedInInvitationText", getString(R.string.linkedin_default_message));
        editor.putString("introMsg", getString(R.string.quickintro_default_message));
        editor.putString("my_contact_info", "");
        // commit writes synchronously, so the values are saved before SettingsActivity rebuilds
        // the screen; the cast below requires the host to be a SettingsActivity.
        editor.commit();

        // Reload the screen
        ((SettingsActivity) getActivity()).refreshSettings();
    }
}
