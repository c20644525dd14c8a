/*
 * Collects mail account credentials from a form and connects the account through one of two web
 * calls, chosen by SingleSignOnLoginActivity.isRegistrationProcess. Pressing Go on any field
 * validates the email and password, shows a progress dialog and starts the request; every response
 * path dismisses that dialog. A 401 reply or an "invalidcredentials" result sets unAuthorized and
 * reveals the username, server and domain fields, so the next attempt also sends them. An SSL
 * failure opens a dialog that can retry with bypassSslCheck set to true. On success the activity
 * gets RESULT_OK with the context type and finishes, and most outcomes are logged as a "network
 * authorization completed" analytics event.
 */
package com.elrito.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrito.CBConfig;
import com.elrito.SingleSignOnLoginActivity;
import com.elrito.core.CBAccountManager;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBSigCapUtils;
import com.elrito.util.CBUtil;
import com.fenbetec.R;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCAnalytics;

import ezvcard.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single Sign On Exchange Login view
 */
public class SingleSignOnExchangeFragment extends Fragment {

    /**
     * The username, server and domain fields are made visible only after the server rejects the
     * basic credentials. Their text is always read, but it is sent only while unAuthorized is
     * true.
     */
    private EditText editEmail, editPassword, editUsername, editServer, editDomain;
    private TextView title;

    /**
     * Both come from the fragment arguments and are copied into every analytics payload; an empty
     * actionType is reported as "new".
     */
    private String actionType = "", viewType = "";
    /**
     * Holds the dialog opened by showDialog(true) so that showDialog(false) can dismiss it; it is
     * null when no dialog has been opened yet or after a dismissal.
     */
    private ProgressDialog pDialog = null;

    /**
     * The registration request sends this value as contextId unchanged, while the external request
     * first maps it through CBSigCapUtils.getKeyFromValueScan. Either way, it is returned to the
     * caller in the result intent.
     */
    private int contextType;

    /**
     * This becomes true after a 401 reply or an "invalidcredentials" result, and nothing in this
     * class sets it back to false. While it is true, both request bodies add userName, serverUrl
     * and domain.
     */
    private boolean unAuthorized = false;

    /**
     * Requires non-null fragment arguments, because getArguments() is dereferenced directly. The
     * email argument is optional and only pre-fills the field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sso_exchange, container, false);

        // The argument keys are string resources, so the caller must build the Bundle with the
        // same resource strings.
        String email = getArguments().getString(getString(R.string.email));
        contextType = getArguments().getInt(getString(R.string.context_type_value));
        actionType = getArguments().getString(getString(R.string.action));
        viewType = getArguments().getString(getString(R.string.view_key));

        title = view.findViewById(androidx.media.R.id.title);
        title.setTypeface(CBFont.TYPEFACE.museoSans700());

        editEmail = view.findViewById(R.id.email);
        editEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        // Each field gets its own listener from the same factory, so pressing Go in any of the
        // five fields submits the whole form.
        editEmail.setOnEditorActionListener(actionListener());

        if (email != null)
            editEmail.setText(email);

        editPassword = view.findViewById(R.id.password);
        editPassword.setTypeface(CBFont.TYPEFACE.museoSans300());
        editPassword.setOnEditorActionListener(actionListener());

        editUsername = view.findViewById(R.id.username);
        editUsername.setTypeface(CBFont.TYPEFACE.museoSans300());
        editUsername.setOnEditorActionListener(actionListener());

        editServer = view.findViewById(R.id.server);
        editServer.setTypeface(CBFont.TYPEFACE.museoSans300());
        editServer.setOnEditorActionListener(actionListener());

        editDomain = view.findViewById(R.id.domain);
        editDomain.setTypeface(CBFont.TYPEFACE.museoSans300());
        editDomain.setOnEditorActionListener(actionListener());

        return view;
    }

    /**
     * To perform action on the EditText
     * @return OnEditorActionListener
     */
    private TextView.OnEditorActionListener actionListener(){

        // The listener reads the current field values each time it fires, so it always submits
        // what is on screen rather than values captured at creation.
        return new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Only the Go action is handled. Any other action returns false, which leaves the
                // platform's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_GO){

                    final String email = editEmail.getText().toString().trim();
                    final String password = editPassword.getText().toString().trim();
                    final String username = editUsername.getText().toString().trim();
                    final String server = editServer.getText().toString().trim();
                    final String domain = editDomain.getText().toString().trim();

                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    if (password.isEmpty()) {
                        Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.new_password_blank_title), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // Hides the keyboard before the progress dialog appears. It uses the window
                    // token of the field that fired the action.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

                    // Opens the progress dialog. Each success and error callback below calls
                    // showDialog(false), so it is closed on every reply.
                    showDialog(true);

                    // During registration, a domain lookup runs first. Only a domain that is not
                    // an ISP and has mx type "exchange" (compared case-insensitively) goes on to
                    // postBasicAuth; any other domain gets an alert instead.
                    if(SingleSignOnLoginActivity.isRegistrationProcess) {
                        CBSigCapRequests.getDomainType(email, response -> {
                            if(!response.isIsp && response.mxType.equalsIgnoreCase("exchange"))
                                postBasicAuth(email, password, username, server, domain, false);
                            else {
                                showDialog(false);
                                showAlert(R.string.account_already_connected_two, R.string.non_isp_account_message);
                            }
                        }, error -> {
                            // A failed domain lookup only closes the progress dialog and shows no
                            // message.
                            showDialog(false);
                        });
                    }else{
                        // Outside registration the domain lookup is skipped and the
                        // external-principal endpoint is called directly.
                        postExternalPrincipalsBasicAuth(email, password, username, server, domain, false);
                    }

                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Web service call for registered user to connect exchange account
     * @param email user email
     * @param password account password
     * @param username account username
     * @param server account server
     * @param domain account domain
     * @param bypassSslCheck bypass ssl check for account if user want consciously
     */
    private void postBasicAuth(final String email, final String password, final String username,
                               final String server, final String domain, final boolean bypassSslCheck) {

        // Builds the registration request body. The password is sent as typed after trimming,
        // together with fixed application, version and OS fields.
        JSONObject j = new JSONObject();

        try {
            j.put("email", email);
            j.put("password", password);
            j.put("contextId", contextType);
            j.put("applicationName", "ScanBizCardESC");
            j.put("applicationVersion", CBUtil.getApplicationVersion());
            j.put("osName", CBConfig.OS_NAME);
            j.put("osVersion", CBUtil.getOSVersion());
            // This is false on the first attempt. It is true only when the call comes from the
            // Connect button in showSslError.
            j.put("bypassSslCheck", bypassSslCheck);

            if(unAuthorized) {
                j.put("userName", username);
                j.put("serverUrl", server);
                j.put("domain", domain);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // In the success callback, a null response means the email already exists. That case shows
        // a long toast and sends no analytics event; only a non-null response is logged.
        CBSigCapRequests.postBasicAuth(j, response -> {

            showDialog(false);

            JSONObject json = new JSONObject();
            try {
                json.put("type", actionType.isEmpty() ? "new" :
                        actionType);
                json.put("state", "success");
                json.put("sso", "true");
                json.put("registration", true);
                json.put("enablesigcapture", true);
                json.put("view", viewType);
                json.put("network", "exchange");
                json.put("ESC connected emails",
                        StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));

                if(response == null)
                    json.put("error", "email address already exists");
            }catch (JSONException e){
                e.printStackTrace();
            }

            if(response != null)
                SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", json);

            if(response == null)
                Toast.makeText(getActivity(), "Email address already exists", Toast.LENGTH_LONG).show();
            else {
                // Performs the full login. The email is saved as the master email only when no
                // principals exist yet, so the first connected account becomes the master. The
                // token, email, password and tracking id are then handed to CBAccountManager
                // before the activity returns RESULT_OK.
                CBAccountManager.isCreateAccount = true;
                CBPreferences.saveBenefitsRemindLater();

                if(CBSigCapData.getInstance().getPrincipals().isEmpty())
                    CBPreferences.saveSigCapMasterEmail(response.email);

                CBAccountManager.loginSuccess(response.token, response.email, response.password, response.trackingId);
                SharePrefsDataProvider.getInstance().setESCFolderActive();

                Intent i = new Intent();
                i.putExtra(getString(R.string.context_type_value), contextType);
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
            }

        }, error -> {

            showDialog(false);

            // Errors with no networkResponse only close the progress dialog. A 401 reveals the
            // extra fields, a 409 is inspected for an errorCode, and any other status shows a
            // generic alert.
            if(error.networkResponse != null) {
                if(error.networkResponse.statusCode == 401) {
                    unAuthorized = true;
                    title.setVisibility(View.VISIBLE);
                    editUsername.setVisibility(View.VISIBLE);
                    editServer.setVisibility(View.VISIBLE);
                    editDomain.setVisibility(View.VISIBLE);
                }else if(error.networkResponse.statusCode == 409){
                    try {
                        // Decodes the error body with the platform default charset and expects a
                        // JSON object. A body that fails to parse is only printed.
                        JSONObject json = new JSONObject(new String(error.networkResponse.data));

                        if (json.has("errorCode")) {
                            int code = json.getInt("errorCode");

                            // Code 102 shows the multiple-user alert, 103 opens the SSL retry
                            // dialog, and 105 shows the account-exists alert. Any other code shows
                            // nothing.
                            switch (code) {
                                case 102:
                                    showAlert(R.string.account_already_connected_two, String.format(getString(R.string
                                            .account_multiple_user), getString(R.string.cs_connect_different_exchange)));
                                    break;
                                case 103:
                                    showSslError();
                                    break;
                                case 105:
                                    showAlert(R.string.account_already_connected_two, String.format(getString(R.string
                                            .account_exist), getString(R.string.cs_connect_different_exchange)));
                                    break;
                            }

                            // Only codes 102 and 105 are logged as failures, with "new user" set
                            // to false. Code 103 and unknown codes send no analytics event.
                            if (json.getInt("errorCode") == 102 || json.getInt("errorCode") == 105) {
                                JSONObject userJson = new JSONObject();
                                try {
                                    userJson.put("type", actionType.isEmpty() ? "new" :
                                            actionType);
                                    userJson.put("state", "failure");
                                    userJson.put("sso", "true");
                                    userJson.put("registration", true);
                                    userJson.put("enablesigcapture", true);
                                    userJson.put("view", viewType);
                                    userJson.put("network", "exchange");
                                    userJson.put("error", json.getInt("errorCode"));
                                    userJson.put("new user", false);
                                    userJson.put("ESC connected emails",
                                            StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }

                                SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", userJson);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two);
                }
            }
        });
    }

    /**
     * Web service call for external user to connect exchange account
     * @param email user email
     * @param password account password
     * @param username account username
     * @param server account server
     * @param domain account domain
     * @param bypassSslCheck bypass ssl check for account if user want consciously
     */
    private void postExternalPrincipalsBasicAuth(final String email, final String password, final String username,
                                                 final String server, final String domain, final boolean bypassSslCheck) {
        // Builds the external-principal body. The contextId is mapped from contextType, startJob
        // is true, and no app or OS fields are sent.
        JSONObject j = new JSONObject();

        try {
            j.put("email", email);
            j.put("password", password);
            j.put("contextId", CBSigCapUtils.getKeyFromValueScan(contextType));
            j.put("startJob", true);
            j.put("bypassSslCheck", bypassSslCheck);

            if(unAuthorized) {
                j.put("userName", username);
                j.put("serverUrl", server);
                j.put("domain", domain);
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        // Handles the success callback. If the response has no authResult, it returns after
        // closing the dialog and neither logs nor shows anything.
        CBSigCapRequests.postExternalPrincipalsBasicAuth(j, response -> {

            showDialog(false);

            try {
                if (!response.has("authResult"))
                    return;
                String authResult = response.getString("authResult");

                JSONObject json = new JSONObject();
                try {
                    json.put("type", actionType.isEmpty() ? "new" : actionType);
                    // The state is "success" only for the exact string "authSuccess". Any other
                    // result is also stored, lowercased, under "error".
                    json.put("state", authResult.equals("authSuccess") ? "success" : "failure");
                    json.put("sso", "true");
                    json.put("registration", false);
                    json.put("enablesigcapture", true);
                    json.put("view", viewType);
                    json.put("network", "exchange");
                    json.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                    if(!authResult.equals("authSuccess"))
                        json.put("error", authResult.toLowerCase());
                    json.put("new user", false);
                }catch (JSONException e){
                    e.printStackTrace();
                }

                SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", json);

                // The switch lowercases the result first, so "SslError" and "sslerror" both reach
                // the SSL dialog.
                switch (authResult.toLowerCase()){
                    case "sslerror":
                        showSslError();
                        break;
                    case "invalidcredentials":
                        // On the first "invalidcredentials" result the extra fields are simply
                        // revealed without an alert. A second such result, after the user has
                        // filled them in, also shows the invalid-credentials alert.
                        if(unAuthorized)
                            showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_invalidcredentials);
                        unAuthorized = true;
                        title.setVisibility(View.VISIBLE);
                        editUsername.setVisibility(View.VISIBLE);
                        editServer.setVisibility(View.VISIBLE);
                        editDomain.setVisibility(View.VISIBLE);
                        break;
                    // Both results share the existing-user alert.
                    case "dupedoauthuserid":
                    case "existinguser":
                        showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_existingUser);
                        break;
                    case "haspendingdelete":
                        showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_haspendingdelete);
                        break;
                    // Unlike the registration path, success here does no login and saves no master
                    // email. It only activates the folder and returns RESULT_OK with contextType.
                    case "authsuccess":
                        SharePrefsDataProvider.getInstance().setESCFolderActive();
                        Intent intent = new Intent();
                        intent.putExtra(getString(R.string.context_type_value), contextType);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                        break;
                    default:
                        showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_others);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {

            // A failed request is logged as a failure, including the lowercased error message when
            // there is one. The user sees no dialog or toast.
            showDialog(false);

            JSONObject json = new JSONObject();
            try {
                json.put("type", actionType.isEmpty() ? "new" : actionType);
                json.put("state", "failure");
                json.put("sso", "true");
                json.put("registration", false);
                json.put("enablesigcapture", true);
                json.put("view", viewType);
                json.put("network", "exchange");
                if(error != null && error.getMessage() != null)
                    json.put("error", error.getMessage().toLowerCase());
                json.put("new user", false);
                json.put("ESC connected emails",
                        StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
            }catch (JSONException e){
                e.printStackTrace();
            }

            SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", json);
        });
    }

    /**
     * Show SSL error if the account has Ssl configuration problem.
     */
    private void showSslError() {
        // Opens a non-cancelable dialog that offers to retry with SSL checks bypassed. Cancel
        // closes it and leaves the form as it is.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_ssl_error_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCancelable(false);

        // This local title belongs to the dialog layout and hides the fragment's title field
        // inside this method.
        TextView title = dialog.findViewById(androidx.media.R.id.title);
        title.setTypeface(CBFont.TYPEFACE.museoSans500());

        TextView description = dialog.findViewById(R.id.description);
        description.setTypeface(CBFont.TYPEFACE.museoSans500());

        Button cancel = dialog.findViewById(R.id.dialog_cancel);
        cancel.setTypeface(CBFont.TYPEFACE.museoSans500());
        cancel.setOnClickListener(view -> dialog.dismiss());

        Button connect = dialog.findViewById(R.id.connect);
        connect.setTypeface(CBFont.TYPEFACE.museoSans500());
        // Connect rereads the form and repeats the same request path chosen by
        // isRegistrationProcess, now with bypassSslCheck true. In the registration path the retry
        // goes straight to postBasicAuth without repeating the domain lookup.
        connect.setOnClickListener(view -> {
            dialog.dismiss();
            showDialog(true);

            if(SingleSignOnLoginActivity.isRegistrationProcess){
                postBasicAuth(editEmail.getText().toString().trim(),
                        editPassword.getText().toString().trim(), editUsername.getText().toString().trim(),
                        editServer.getText().toString().trim(), editDomain.getText().toString().trim(), true);
            }else{
                postExternalPrincipalsBasicAuth(editEmail.getText().toString().trim(),
                        editPassword.getText().toString().trim(), editUsername.getText().toString().trim(),
                        editServer.getText().toString().trim(), editDomain.getText().toString().trim(), true);
            }
        });

        dialog.show();
    }

    /**
     * Show alert dialog
     */
    private void showAlert(int title, int message){
        // Resolves both resource ids through getString and styles the title and message with
        // CBFont before showing a dialog with a single OK button.
        new AlertDialog.Builder(getActivity())
                .setTitle(CBFont.getMuseo700Font(getString(title)))
                .setMessage(CBFont.getMuseo300Font(getString(message)))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * Show alert dialog
     */
    private void showAlert(int title, String message){
        // Takes a ready-made message string, which the 409 handler builds with String.format from
        // two resources.
        new AlertDialog.Builder(getActivity())
                .setTitle(CBFont.getMuseo700Font(getString(title)))
                .setMessage(CBFont.getMuseo300Font(message))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * Loading progress bar
     * @param show true to show the progress dialog, false to dismiss it
     */
    private void showDialog(boolean show) {
        // Each call with true opens a new ProgressDialog and overwrites pDialog.
        if (show) {
            pDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading));
        } else {
            // Dismissal happens only if the dialog is still showing and the activity exists and is
            // not finishing. If any of these fails, pDialog is kept rather than cleared.
            if (pDialog != null && pDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                pDialog.dismiss();
                pDialog = null;
            }
        }
    }

}
