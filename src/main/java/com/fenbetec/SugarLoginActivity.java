/*
 * Asks for a SugarCRM URL, user name and password, checks them locally and logs in on a background
 * task. A successful login returns the session id to the caller in the result Intent under
 * "sessionId", turns on the "sugarAccounts" and "sugarCampaigns" preferences and finishes. A
 * failed login clears saved login info and keeps the screen open for another try. The export-type
 * switch writes "sugarExportType" as soon as it changes, independently of logging in.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.sugar.SugarCore;
import com.fenbetec.sugar.SugarUtils;
import com.fenbetec.util.SBCAnalytics;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SugarLoginActivity extends ParentActionBarActivity {

    private ProgressDialog mProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initializeActionBar(false);
        setIcon();

        setContentView(R.layout.sugar_login);

        // Prefilled test login for debug builds
        if (D.isDebug()) {

            ((EditText) findViewById(R.id.url)).setText("https://sugar-trial.example/service/v4/rest.php");
            ((EditText) findViewById(R.id.username)).setText("admin");
            ((EditText) findViewById(R.id.password)).setText("YOUR_PASSWORD");
        }

        // Cursor start at the end of the URL, if any
        EditText url = (EditText) findViewById(R.id.url);
        // Each field gets only the smiley filter, and that replaces any filters already set on it.
        url.setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });
        if (url.getText() != null) {
            // Puts the cursor at the end of any prefilled URL.
            url.setSelection(url.getText().length());
        }

        ((EditText) findViewById(R.id.username)).setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });
        ((EditText) findViewById(R.id.password)).setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	if (imm != null) {
            		// Hides the keyboard before validation so the error or progress dialog is not
            		// covered.
            		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            	}
                loginClicked();
            }
        });
        
        Switch exportType = (Switch) findViewById(R.id.exportType);
        String sugarExport = ScanBizCardApplication.getInstance().getSharedPreferences().getString("sugarExportType", "Leads");
        // Checked means "Contacts"; any other stored value, including the "Leads" default, shows
        // unchecked.
        exportType.setChecked(sugarExport.equals("Contacts"));
        exportType.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
				editor.putString("sugarExportType", isChecked ? "Contacts" : "Leads");
				// commit writes synchronously, so the value is in place before a later export
				// reads it.
				editor.commit();
			}
        });
        
    }

    private void loginClicked() {

        String url = ((EditText) findViewById(R.id.url)).getText().toString();
        String userName = ((EditText) findViewById(R.id.username)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();

        List<String> missingCredentials = new ArrayList<String>();
        boolean isValidUrl = true;

        // An empty URL is reported by its field label; a non-empty but unparsable one gets the
        // invalid-URL message and clears isValidUrl.
        if (url.length() == 0) {
            missingCredentials.add(getString(R.string.sugar_url));
        } else if (!hasValidUrl(url)) {
            missingCredentials.add(getString(R.string.msg_invalid_url));
            isValidUrl = false;
        }
        if (userName.length() == 0) {
            missingCredentials.add(getString(R.string.username));
        }
        if (password.length() == 0) {
            missingCredentials.add(getString(R.string.password));
        }

        if (missingCredentials.size() > 0) {
            // No heading if the invalid URL is the only problem
            String message = "";
            // A bad URL alone shows just the invalid-URL line; for example an empty user name and
            // password with a valid URL show the missing-credentials heading plus two lines.
            if (missingCredentials.size() == 1 && !isValidUrl) {
                message = "";
            } else {
                message = getString(R.string.missing_credentials);
            }
            dialogMissingCredentials(missingCredentials, message);
            return;
        }

        // The refined URL is written back to the field so the user sees the address actually used.
        url = SugarUtils.refineUrl(url);
        ((EditText) findViewById(R.id.url)).setText(url);
        // The argument order url, user name, password matches params[0] to params[2] in
        // doInBackground.
        new LoginAsyncTask().execute(url, userName, password);
    }

    private void logoutAndShowDialog(final int titleId, final int messageId) {
        SugarCore.clearLoginInfo();

        // Skips the dialog when the activity is already finishing.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    // Close only dismisses, leaving the form open for a retry; cancelling the
                    // dialog finishes instead, and with no result set the caller receives
                    // RESULT_CANCELED.
                    public void onClick(DialogInterface dialog, int whichButton) { }
                })
                .show();
        }
    }

    private void dialogMissingCredentials(List<String> missingCredentials, String messageStart) {
        String message = messageStart;
        for (String s : missingCredentials) {
            // Each entry goes on its own tab-indented line after the heading, which may be empty.
            message += "\n\t" + s;
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(message)
            .setPositiveButton(R.string.close, null)
            .show();
    }

    private boolean hasValidUrl(String url) {
        try {
            // Only URI syntax is checked; a relative string such as "abc" parses and passes.
            URI.create(url);
        } catch (IllegalArgumentException ex) {
            return false;
        }
        return true;
    }

    /*
     * Logs in to SugarCRM in the background and returns the session id to the caller.
     */
    private class LoginAsyncTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(
                    SugarLoginActivity.this, getString(R.string.sugar_login_title), getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            // A null return means the login failed.
            return SugarCore.getInstance().login(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String sessionId) {

            DialogUtils.dismissProgressDialog(mProgressDialog);

            Intent intent = new Intent();

            // On failure no result is set and the activity stays open.
            if (sessionId == null) {
            	SBCAnalytics.getInstance().addMixpanelEvent("sugarcrm authorization failed");
                logoutAndShowDialog(R.string.sugar_loginfailed_title, R.string.sugar_loginfailed_both_reason_msg);
            } else {
            	// When a Salesforce login is also active, the analytics event carries the
            	// Salesforce email and org id; a JSONException only drops those values.
            	if(SharePrefsDataProvider.getInstance().isLoginWithSalesForce() ) {
                    JSONObject SFCompnayParam = new JSONObject();
                    try {
                        SFCompnayParam.put("salesforce email",  SharePrefsDataProvider.getInstance().getUserEmail());
                        SFCompnayParam.put("salesforce org id,", SharePrefsDataProvider.getInstance().getUserOrgId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SBCAnalytics.getInstance().addMixpanelWithParam("sugarcrm_authorization", SFCompnayParam);
            	} else {
                	SBCAnalytics.getInstance().addMixpanelEvent("sugarcrm_authorization");	
            	}
                intent.putExtra("sessionId", sessionId);
                // The result is set before finish so the caller's onActivityResult sees RESULT_OK
                // with the session id.
                setResult(RESULT_OK, intent);

                SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
                // Turning both flags on means the caller's next checkAccounts and checkCampaigns
                // open the query dialogs instead of skipping them.
                editor.putBoolean("sugarAccounts", true);
                editor.putBoolean("sugarCampaigns", true);
                editor.commit();
                
                finish();
            }
        }
    }

}
