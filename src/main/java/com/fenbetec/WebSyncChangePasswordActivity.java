/*
 * Screen for changing the WebSync email and password together. onSubmit checks that all three
 * fields are filled and that both passwords match, then starts ChangePasswordTask. The task shows
 * a progress dialog and, in the background, calls changePassword on the RPC wrapper held by the
 * WebSyncManager's logic object. It reports the result on the UI thread. On success the
 * credentials are saved through changePasswordLocally. On failure a yes/no dialog offers to save
 * them locally anyway. Message dialogs are built by id in onCreateDialog, and the confirmation
 * dialog finishes the activity.
 */
package com.fenbetec;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrito.util.CBCryptoUtils;
import com.fenbetec.websync.WebSyncLogic;
import com.fenbetec.websync.WebSyncManager;
import com.fenbetec.websync.WebSyncRPCWrap;

public class WebSyncChangePasswordActivity extends ParentActionBarActivity {

    /**
     * Ids passed to showDialog and resolved in onCreateDialog, so each value must stay distinct.
     */
    private static final int DIALOG_PASS_DONT_MATCH = 0;
    private static final int DIALOG_PASS_CHANGED = 1;
    private static final int DIALOG_PASS_WRONG = 2;
    private static final int DIALOG_BLANK_VALUES = 3;

    /**
     * Preference key for the stored WebSync email; WebSyncForgotPassword also reads it to prefill
     * its email field.
     */
    public static final String WEBSYNC_EMAIL = "websync_email";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.websync_change_password);
        initializeActionBar(true);
        setActionTitle("Change Email/Password");
        setIcon();

        // Prefills the email field with the stored value, or with empty text when none is stored,
        // and applies the CommonUtils filter to what can be typed.
        String existingEmail = ScanBizCardApplication.getInstance().getSharedPreferences().getString(WEBSYNC_EMAIL, "");
        ((EditText) findViewById(R.id.emailtxt)).setText(existingEmail);
        ((EditText) findViewById(R.id.emailtxt)).setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void onSubmit() {
        String emailAddress = ((EditText) findViewById(R.id.emailtxt)).getText().toString();
        String txtPass1 = ((TextView) findViewById(R.id.newPassword)).getText().toString();
        String txtPass2 = ((TextView) findViewById(R.id.confirmPassword)).getText().toString();
        // Blank checks come first, so an empty confirmation with a filled password reports
        // DIALOG_BLANK_VALUES rather than a mismatch.
        if (U.isEmpty(emailAddress) || U.isEmpty(txtPass1) || U.isEmpty(txtPass2))
            showDialog(DIALOG_BLANK_VALUES);

        else if (!txtPass1.equals(txtPass2))
            showDialog(DIALOG_PASS_DONT_MATCH);
        else
            new ChangePasswordTask(emailAddress, txtPass1).execute();
    }

    /**
     * Writes the email and the encrypted password in one editor and commits them synchronously. It
     * is called only after the server call succeeded or after the user accepted a local-only
     * change.
     */
    private void changePasswordLocally(String emailAddress, String txtPass1) {
        SharedPreferences.Editor prefs = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
            prefs.putString(WEBSYNC_EMAIL, emailAddress);
            prefs.putString("websync_password", CBCryptoUtils.encrypt(txtPass1));
            prefs.commit();
    }

    /**
     * Change the password on the websync service.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;

        /**
         * Text for the failure dialog. It stays "No connection" when the manager has no logic or
         * RPC wrapper, because then no call is attempted and the status stays false.
         */
        private String webProblem = "No connection";
        private String emailAddress;
        private String txtPass;

        ChangePasswordTask(String emailAddress, String txtPass) {
            this.emailAddress = emailAddress;
            this.txtPass = txtPass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(WebSyncChangePasswordActivity.this, "", "Changing Credentials...", true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // status becomes true only if changePassword returns without throwing; any exception
            // replaces webProblem with its message, which may itself be null.
            boolean status = false;
            WebSyncLogic logic = WebSyncManager.getInstance().webSyncLogic;
            if (logic != null) {
                WebSyncRPCWrap webSyncRPCWrap = logic.webSyncRpcWrap;
                if (webSyncRPCWrap != null) {
                    try {
                        webSyncRPCWrap.changePassword(emailAddress, txtPass);
                        status = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        webProblem = e.getMessage();
                    }
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Dismissal is skipped once the activity is finishing, so no dialog work is done on a
            // window that is closing.
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (success) {
                changePasswordLocally(emailAddress, txtPass);
                if (!isFinishing())
                    showDialog(DIALOG_PASS_CHANGED);
            }
            else {
                // the server change failed, so offer to change the credentials locally only

                String formattedBody = String.format(getResources().getString(R.string.websync_pw_ch_err_body), webProblem);
                String formattedHeading = getResources().getString(R.string.websync_pw_ch_err_heading);

                // The Runnable runs when the user accepts the yes/no dialog. It saves the
                // credentials locally just as a server success would. The dialog body is the error
                // string formatted with webProblem.
                Dialog dialog = CommonUtils.createYesNoDialog(WebSyncChangePasswordActivity.this, formattedBody, formattedHeading, new Runnable(){

                    @Override
                    public void run(){
                        changePasswordLocally(emailAddress, txtPass);
                        if (!isFinishing())
                            showDialog(DIALOG_PASS_CHANGED);
                    }
                }
                    );

                dialog.setOwnerActivity(WebSyncChangePasswordActivity.this);

                // The dialog is shown only while the activity is alive, matching the checks before
                // the other dialogs.
                if (!isFinishing())
                    dialog.show();
            }

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PASS_DONT_MATCH:
                return CommonUtils.createOkDialog(this, R.string.pass_not_matching_body, R.string.pass_not_matching_heading);
            case DIALOG_PASS_CHANGED:
                // The success dialog's Runnable finishes the activity once the user confirms,
                // closing the screen after every completed change.
                return CommonUtils.createOkDialog(this, R.string.pass_change_ok_body, R.string.pass_change_ok_heading, new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            case DIALOG_PASS_WRONG:
                return CommonUtils.createOkDialog(this, R.string.password_wrong_body, R.string.alert);

            case DIALOG_BLANK_VALUES:
                return CommonUtils.createOkDialog(this, R.string.blank_fields, R.string.alert);

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button closes the screen; the call still falls through to the parent
        // handler.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

}
