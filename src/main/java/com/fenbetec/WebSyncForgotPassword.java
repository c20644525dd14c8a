/*
 * Runs a two-step password reset. Step one takes an email, validates it and asks SBCPortalRequests
 * to send a verification code. On success the form switches to step two: the email field is locked
 * and the code and password fields appear. Step two checks the code and both passwords and sends
 * them with confirmResetPassword. It then sets a flag through SharePrefsDataProvider and shows a
 * message whose OK finishes the screen. Server errors from either request show the "response" text
 * of the error body. An intent extra "isCodeSent" opens the screen directly at step two, using the
 * stored WebSync email. ForgotPasswordAsyncTask requests a reset through WebSyncRPCWrap instead
 * and reports the outcome in a dialog.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.util.CBFont;
import com.fenbetec.request.SBCPortalRequests;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.websync.WebSyncRPCWrap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSyncForgotPassword extends ParentActionBarActivity {

    /**
     * Takes the email as its first parameter and returns the text to show. That is a fixed
     * confirmation on success, the exception's message on failure, or a connectivity message when
     * that message is null or empty.
     */
    class ForgotPasswordAsyncTask extends AsyncTask<String, Void, String> {

        ProgressDialog mProgressDialog = null;

        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled, so the user waits until onPostExecute
            // dismisses it.
            mProgressDialog = ProgressDialog.show(WebSyncForgotPassword.this, getString(R.string.processing), getString(R.string.please_wait), false, false);
        }

        @Override
        protected String doInBackground(String... email) {

            String response = null;

            try {
                // A new WebSyncRPCWrap is built here rather than taken from WebSyncManager, and
                // only email[0] is used.
                new WebSyncRPCWrap().forgotPassword(email[0]);
                response = "A new password will be emailed to you shortly.";
            }

            catch (Exception e) {
                e.printStackTrace();
                response = e.getMessage();
                // For example, an exception whose message is null or "" falls back to the
                // connectivity message, so the dialog never shows blank text.
                if (response == null || response.length() == 0) {
                    response = "Connection to WebSync has failed. Please verify that you are connected to the internet.";
                }
            }

            return response;
        }


        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The showing check avoids dismissing a dialog that is already gone. onPostExecute
            // runs on the UI thread, so the result dialog can be shown straight away.
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            displayDialog(response);
        }
    }

    /**
     * Shows a non-cancelable alert with the message in the Museo 300 font and an OK button that
     * only dismisses it. Nothing is shown if the activity is finishing, so no dialog is attached
     * to a closing window.
     */
    private void displayDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebSyncForgotPassword.this);
        builder.setMessage(CBFont.getMuseo300Font(message));
        builder.setCancelable(false);
        builder.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        if (!WebSyncForgotPassword.this.isFinishing())
            builder.show();
    }

    /**
     * Progress dialog shared by both request steps. Each click replaces it, and the Volley
     * callbacks dismiss it through DialogUtils before doing anything else.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Each field label is shown only while its field has non-blank text, driven by the text
     * watchers below. labelHeader carries the instruction for the current step.
     */
    private TextView labelHeader, labelEmail, labelVerificationCode, labelPassword, labelConfirmPassword;
    private EditText textEmail, textVerificationCode, textPassword, textConfirmPassword;
    private Button sendVerificationCode, resetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        initializeActionBar(true);
        setActionTitle("Forgot Password");

        labelHeader = (TextView) findViewById(R.id.lblHeader);

        labelEmail = (TextView) findViewById(R.id.lblEmail);
        textEmail = (EditText) findViewById(R.id.txtEmail);
        labelVerificationCode = (TextView) findViewById(R.id.lblVerificationCode);
        textVerificationCode = (EditText) findViewById(R.id.txtVerificationCode);
        labelPassword = (TextView) findViewById(R.id.lblPassword);
        textPassword = (EditText) findViewById(R.id.txtPassword);
        labelConfirmPassword = (TextView) findViewById(R.id.lblConfirmPassword);
        textConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);

        sendVerificationCode = (Button) findViewById(R.id.btnSendPass);
        resetPassword = (Button) findViewById(R.id.btnResetPass);

        sendVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed before the checks, so surrounding spaces neither fail the
                // pattern nor reach the server.
                String emailAddress = textEmail.getText().toString().trim();
                String errorMsg = null;
                if (emailAddress.length() == 0) {
                    errorMsg = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.please_enter_correct_email);
                }
                else if (emailAddress.length() <= 4 || !emailAddress.matches("^[a-zA-Z0-9]+(?:[-_\\.+]{1}[a-zA-Z0-9]+)*@[a-zA-Z0-9]+(?:[-_\\.]{1}[a-zA-Z0-9]+)*\\.[a-zA-Z]{2,}$")) {
                    errorMsg = "Please enter a valid email address.";
                }
                else {
                    // The dialog is shown before the request starts so it covers the whole wait;
                    // both callbacks dismiss it first.
                    mProgressDialog = ProgressDialog.show(WebSyncForgotPassword.this, "", CBFont.getMuseo300Font(R.string.please_wait));
                    SBCPortalRequests.getVerificationCode(emailAddress, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DialogUtils.dismissProgressDialog(mProgressDialog);
                            // Switching to step two. Clearing the input type and focusability
                            // locks the email field, so the reset request later reads the same
                            // address the code was sent to.
                            labelHeader.setText("Enter verification code and new password");
                            
                            textEmail.setInputType(0);
                            textEmail.setFocusable(false);
                            textEmail.setFocusableInTouchMode(false);

                            textVerificationCode.setVisibility(View.VISIBLE);
                            textPassword.setVisibility(View.VISIBLE);
                            textConfirmPassword.setVisibility(View.VISIBLE);

                            // The send button is hidden and the reset button shown, so the next
                            // click goes through the reset handler.
                            sendVerificationCode.setVisibility(View.GONE);
                            resetPassword.setVisibility(View.VISIBLE);
                            textVerificationCode.requestFocus();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                DialogUtils.dismissProgressDialog(mProgressDialog);
                                // Error bodies are parsed as JSON with a "response" text. Without
                                // a network response, for example when no reply arrived, only the
                                // progress dialog is dismissed.
                                if (error.networkResponse != null) {
                                    JSONObject jsonResponse = new JSONObject(new String(error.networkResponse.data));
                                    displayDialog(jsonResponse.getString("response"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // errorMsg is set only by failed validation; a request that has started reports
                // through its callbacks instead.
                if (errorMsg != null) {
                    displayDialog(errorMsg);
                }
            }
        });

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every value is trimmed, so a password with leading or trailing spaces is
                // compared and sent without them.
                String email = textEmail.getText().toString().trim();
                String verificationCode = textVerificationCode.getText().toString().trim();
                String password = textPassword.getText().toString().trim();
                String confirmPassword = textConfirmPassword.getText().toString().trim();

                String errorMsg = null;
                // The checks stop at the first failure, in this order: code, password,
                // confirmation, then equality. For example, a filled code and password with an
                // empty confirmation reports the confirmation prompt.
                if (verificationCode.length() == 0) {
                    errorMsg = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.please_enter_verification_code);
                }
                else if (password.length() == 0) {
                    errorMsg = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.please_enter_password);
                }
                else if (confirmPassword.length() == 0) {
                    errorMsg = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.please_enter_confirm_password);
                }
                else if (!password.equals(confirmPassword)) {
                    errorMsg = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.password_not_match);
                }
                else {
                    mProgressDialog = ProgressDialog.show(WebSyncForgotPassword.this, "", CBFont.getMuseo300Font(R.string.please_wait));
                    SBCPortalRequests.confirmResetPassword(email, verificationCode, password, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                DialogUtils.dismissProgressDialog(mProgressDialog);
                                // The flag is set before the message is read. If the success body
                                // lacks "response", the exception is logged and no finishing
                                // dialog appears, even though the flag is already set.
                                SharePrefsDataProvider.getInstance().setHideForceResetMTDialog();
                                displayDialogWithFinish(response.getString("response"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                DialogUtils.dismissProgressDialog(mProgressDialog);
                                if (error.networkResponse != null) {
                                    JSONObject jsonResponse = new JSONObject(new String(error.networkResponse.data));
                                    displayDialog(jsonResponse.getString("response"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                if (errorMsg != null) {
                    displayDialog(errorMsg);
                }
            }
        });
        
        // Each watcher toggles its field's label from the trimmed text, so a field holding only
        // spaces keeps its label hidden.
        textEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                labelEmail.setVisibility(!isEmpty(text) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // setFilters replaces any filters the layout defined with the CommonUtils filter alone;
        // the same is done for every field below.
        textEmail.setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });

        textVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                labelVerificationCode.setVisibility(!isEmpty(text) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        textVerificationCode.setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });
        
        textPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                labelPassword.setVisibility(!isEmpty(text) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        textPassword.setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });
        
        textConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                labelConfirmPassword.setVisibility(!isEmpty(text) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        textConfirmPassword.setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });
        
        // When the extra isCodeSent is true, step one is skipped. The email comes from the
        // WEBSYNC_EMAIL preference, or is empty if unset. The form is then put into the same state
        // a successful code request produces.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(
                "isCodeSent")) {
            labelHeader.setText("Enter verification code and new password");
            
            textEmail.setText(ScanBizCardApplication.getInstance().getSharedPreferences().getString(WebSyncChangePasswordActivity.WEBSYNC_EMAIL, ""));
            textEmail.setInputType(0);
            textEmail.setFocusable(false);
            textEmail.setFocusableInTouchMode(false);

            textVerificationCode.setVisibility(View.VISIBLE);
            textPassword.setVisibility(View.VISIBLE);
            textConfirmPassword.setVisibility(View.VISIBLE);

            sendVerificationCode.setVisibility(View.GONE);
            resetPassword.setVisibility(View.VISIBLE);
            textVerificationCode.requestFocus();
        }
    }

    /**
     * Same alert as displayDialog, except that OK also finishes the activity; it is used only
     * after a successful reset.
     */
    private void displayDialogWithFinish(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebSyncForgotPassword.this);
        builder.setMessage(CBFont.getMuseo300Font(message));
        builder.setCancelable(false);
        builder.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        if (!WebSyncForgotPassword.this.isFinishing())
            builder.show();
    }

    /**
     * Null-safe emptiness test, applied by the text watchers to text that is already trimmed.
     */
    private boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button closes the screen before the parent handles the item.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

}
