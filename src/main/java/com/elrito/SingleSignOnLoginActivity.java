/*
 * Connects a Google or Microsoft mail account by single sign-on, or hands off to
 * SingleSignOnExchangeActivity, depending on the domain type extra. For Google, it fetches OAuth
 * settings and starts an AppAuth browser authorization whose completion intent relaunches this
 * activity. The code that comes back is then exchanged in checkIntent. For Microsoft, it runs an
 * ADAL token request in place and receives the result through onActivityResult. The server code is
 * posted as a sign-in (postSsoOauth) when the static isRegistrationProcess flag is set, or as an
 * added external principal (postExternalPrincipalsOauth) otherwise, and a successful post leads to
 * getConnectedNetworks, which sets RESULT_OK and finishes.
 */
package com.elrito;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CBApiKeysBean;
import com.elrito.bean.CBEmailDomainBean;
import com.elrito.bean.CBExternalPrincipalsOauthBean;
import com.elrito.bean.CBPeopleMeBean;
import com.elrito.bean.CBSSOLoginBean;
import com.elrito.bean.CBUserProfilesBean;
import com.elrito.core.CBAccountManager;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.core.CBSigCapManager;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;
import com.microsoft.aad.adal.UserIdentifier;
import com.fenbetec.R;
import com.fenbetec.util.SBCAnalytics;

import ezvcard.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleSignOnLoginActivity extends Activity {

    /**
     * The one progress dialog reference used by showDialog. Each show replaces it, and it is
     * cleared only when dismissed while the activity is not finishing.
     */
    private ProgressDialog pDialog = null;
    /**
     * Defaults to the class name when no view extra is given. It is copied into every relaunch or
     * hand-off intent and into the analytics "view" property.
     */
    private String view = "SingleSignOnLoginActivity";
    /**
     * Stays empty unless an action extra is given. Analytics logs an empty value as type "new".
     */
    private String actionType = "";
    /**
     * Both default to false when the extras are missing. They are put on every intent this
     * activity builds, so the instance that completes a flow still sees the values the first
     * instance was started with.
     */
    private boolean optEsc, registration;
    /**
     * Created for each Google authorization request and each token exchange. onDestroy disposes
     * whichever instance was stored last.
     */
    private AuthorizationService authorizationService = null;
    /**
     * The delay in milliseconds that recallGetConnectedNetwork waits before refetching; 2000 means
     * a two-second wait.
     */
    private static final int POLL_INTERVAL = 2000;
    /**
     * Request code for the SingleSignOnExchangeActivity launch. onActivityResult acts only on
     * results carrying this code.
     */
    private static final int RESULT_CODE_SSO_LOGIN = 101;
    /**
     * Authority passed to the ADAL AuthenticationContext for every Microsoft sign-in.
     */
    public static final String AUTHORITY_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    /**
     * The standard out-of-band redirect URI for native OAuth 2.0 clients, sent with the ADAL token
     * request.
     */
    public static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    /**
     * Assigned only in microsoftSignInProcess. While it is non-null, onActivityResult forwards
     * every result to it so ADAL can complete its callback.
     */
    private AuthenticationContext mAuthContext;
    /**
     * Shared by all instances and never assigned in this class. It chooses between the sign-in
     * path (postSsoOauth) and the add-principal path (postExternalPrincipalsOauth), and also
     * decides which extra the Google relaunch intent carries.
     */
    public static boolean isRegistrationProcess = false;
    /**
     * Shared by all instances. It is set to true after a successful sign-in post and after
     * networks are fetched, and is never reset here.
     */
    public static boolean accountConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is missing, and then no branch below runs. The Google
        // relaunch intent puts no domain type extra, so in that instance only checkIntent, called
        // from onStart, does any work.
        int domainType = getIntent().getIntExtra(getString(R.string.domain_type), 0);
        String email = "";
        if (getIntent().hasExtra(getString(R.string.view_key))) {
            view = getIntent().getStringExtra(getString(R.string.view_key));
        }
        if (getIntent().hasExtra(getString(R.string.action))) {
            actionType = getIntent().getStringExtra(getString(R.string.action));
        }
        if (getIntent().hasExtra(getString(R.string.email))) {
            // The email is lowercased once here, so the login hint, the ADAL user identifier and
            // the forwarded extras all see the lowercase form.
            email = getIntent().getStringExtra(getString(R.string.email)).toLowerCase();
        }
        optEsc = getIntent().getBooleanExtra(getString(R.string.esc_opt_value), false);
        registration = getIntent().getBooleanExtra(getString(R.string.registration_key), false);
        // Both values fetch server OAuth settings first. connectAccount then picks the "Gmail"
        // entry for 1 and the "MicrosoftGraph" entry for 2.
        if (domainType == 1 || domainType == 2) {
            connectAccount(email, domainType);
        } else if (domainType == 3) {
            // Both branches start the exchange activity with the same five extras and the same
            // request code. Its result comes back through onActivityResult.
            if (isRegistrationProcess) {
                Intent intent = new Intent(this, SingleSignOnExchangeActivity.class);
                intent.putExtra(getString(R.string.action), actionType);
                intent.putExtra(getString(R.string.view_key), view);
                intent.putExtra(getString(R.string.registration_key), registration);
                intent.putExtra(getString(R.string.esc_opt_value), optEsc);
                intent.putExtra(getString(R.string.email), email);
                startActivityForResult(intent, RESULT_CODE_SSO_LOGIN);
            } else {
                Intent intent = new Intent(this, SingleSignOnExchangeActivity.class);
                intent.putExtra(getString(R.string.action), actionType);
                intent.putExtra(getString(R.string.view_key), view);
                intent.putExtra(getString(R.string.registration_key), registration);
                intent.putExtra(getString(R.string.esc_opt_value), optEsc);
                intent.putExtra(getString(R.string.email), email);
                startActivityForResult(intent, RESULT_CODE_SSO_LOGIN);
            }
        }
    }

    /**
     * Shows the progress dialog and requests OAuth settings. The chosen sign-in process runs only
     * inside the asynchronous success callback.
     */
    public void connectAccount(String email, int domainType) {
        showDialog(true);

        CBSigCapRequests.getOauthSettings(new Response.Listener<CBApiKeysBean>() {
            @Override
            public void onResponse(final CBApiKeysBean response) {
                // The dialog is dismissed before matching. If no item has the expected
                // contextType, nothing else happens and the activity stays open with no dialog.
                showDialog(false);

                if (domainType == 1) {
                    // The loop does not stop at the first hit, so every item whose contextType
                    // matches starts its own sign-in.
                    for (int i=0; i<response.items.size(); i++) {
                        if (response.items.get(i).contextType.equalsIgnoreCase("Gmail")) {
                            googleSignInProcess(response.items.get(i).clientKey, email, response.items.get(i).scopes);
                        }
                    }
                } else if (domainType == 2) {
                    for (int i=0; i<response.items.size(); i++) {
                        if (response.items.get(i).contextType.equalsIgnoreCase("MicrosoftGraph")) {
                            microsoftSignInProcess(response.items.get(i).clientKey, email, response.items.get(i).scopes);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showDialog(false);
                CharSequence message = CBFont.getMuseo300Font(R.string.account_signup_failed);
                // The alert cannot be cancelled, so the user must choose between retrying and
                // closing the activity.
                AlertDialog show = new AlertDialog.Builder(SingleSignOnLoginActivity.this)
                        .setPositiveButton(CBFont.getMuseo300Font(R.string.try_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying starts a fresh settings request with the same email and
                                // domain type.
                                connectAccount(email, domainType);
                            }
                        })
                        .setNegativeButton(CBFont.getMuseo300Font(R.string.whatsnew_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setTitle(CBFont.getMuseo700Font(R.string.account_already_connected_two))
                        .setMessage(message)
                        .setCancelable(false)
                        .create();
                show.show();
                error.printStackTrace();
            }
        });
    }

    private void googleSignInProcess(String clientKey, String email, List<String> scopes) {
        // Creates a new service for each request. It is disposed as soon as the request is
        // launched, a few lines below.
        authorizationService = new AuthorizationService(this);

        // The endpoints can be overridden through system properties, and the Google endpoints are
        // the defaults. The null third argument means no registration endpoint is configured.
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse(System.getProperty("bizcard.google.auth.url", "https://accounts.google.com/o/oauth2/v2/auth")), // authorization endpoint
                Uri.parse(System.getProperty("bizcard.google.token.url", "https://www.googleapis.com/oauth2/v4/token")), // token endpoint
                null);
        Map<String, String> parameters = new HashMap<>();
        // access_type "offline" asks Google for a refresh token as well. The server's clientKey is
        // sent as the audience, and the same value comes back through the client_key extra for the
        // token exchange.
        parameters.put("access_type", "offline");
        parameters.put("audience", clientKey);
        // clientId is the app's own ID from resources. It is separate from clientKey, which comes
        // from the server settings response.
        String clientId = getString(R.string.google_client_id);
        // The redirect is the resource value followed by ":/oauthredirect". Google returns the
        // response to the app only if this URI matches the one registered for the client.
        Uri redirectUri = Uri.parse(getString(R.string.google_redirect_url) + ":/oauthredirect");
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfiguration,
                clientId,
                "code",
                redirectUri);
        // The login hint is set only when an email is known; an empty email passes null. The
        // "select_account" prompt makes Google show its account chooser.
        builder.setScopes(scopes).setAdditionalParameters(parameters).setLoginHint(!email.isEmpty() ? email : null).setPrompt("select_account");
        AuthorizationRequest request = builder.build();
        // The completion intent relaunches this activity. Everything the next instance needs must
        // travel as extras, because this instance finishes right after launching the browser flow.
        Intent intent = new Intent(SingleSignOnLoginActivity.this, SingleSignOnLoginActivity.class);
        intent.putExtra(getString(R.string.view_key), view);
        intent.putExtra(getString(R.string.registration_key), registration);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // During registration it carries a context type instead of the email. For example, optEsc
        // true gives 200 and optEsc false gives 10.
        if (isRegistrationProcess) {
            intent.putExtra(getString(R.string.context_type_value), optEsc ? 200 : 10);
        } else {
            intent.putExtra(getString(R.string.email), email);
        }
        intent.putExtra(getString(R.string.esc_opt_value), optEsc);
        intent.putExtra(getString(R.string.client_key), clientKey);
        int flags = 0;
        // From Android 12 a PendingIntent must declare its mutability. It is made mutable so
        // AppAuth can add the authorization response to it before firing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        // Using the request's hash as the request code gives each authorization its own
        // PendingIntent. Otherwise an earlier one that differs only in extras could match and be
        // reused.
        PendingIntent postAuthorizationIntent = PendingIntent.getActivity(this, request.hashCode(), intent, flags);
        // The browser flow carries on outside this instance. The service is disposed and the
        // activity finished at once, and the result arrives later in the relaunched instance.
        authorizationService.performAuthorizationRequest(request, postAuthorizationIntent);
        authorizationService.dispose();
        finish();
    }

    private void microsoftSignInProcess(String clientKey, String email, List<String> scopes) {
        // Removes "offline_access" from the scope list taken from the settings response, changing
        // that list itself, before it is copied into an array.
        scopes.remove("offline_access");
        String[] mScope = scopes.toArray(new String[scopes.size()]);
        // All WebView cookies are cleared first. Together with PromptBehavior.Always, this means
        // an earlier Microsoft session is not silently reused.
        logoutMicrosoft();
        // The email must be the displayed account for the returned token.
        UserIdentifier userId = new UserIdentifier(email, UserIdentifier.UserIdentifierType.RequiredDisplayableId);
        // Authority validation is on, and no token cache is passed.
        mAuthContext = new AuthenticationContext(this, AUTHORITY_URL, true, null);
        // The outcome arrives through the callback only after onActivityResult forwards the
        // sign-in activity's result to mAuthContext.
        mAuthContext.acquireToken(
                this,
                mScope,
                null,
                clientKey,
                REDIRECT_URI,
                userId,
                PromptBehavior.Always,
                "",
                new AuthenticationCallback<AuthenticationResult>() {
                    @Override
                    public void onSuccess(AuthenticationResult result) {
                        // A null result or an empty auth code goes to the else branch, which shows
                        // an alert and logs "authcode empty".
                        if (result != null && !result.getAuthCode().isEmpty()) {
                            try {
                                showDialog(true);
                                // The Microsoft code is posted with isCbGmailApp false in both
                                // paths.
                                if (isRegistrationProcess) {
                                    postSsoOauth(result.getAuthCode(), false);
                                } else {
                                    postExternalPrincipalsOauth(result.getAuthCode(), false);
                                }
                            } catch (Exception e) {
                                // A synchronous exception while starting the post dismisses the
                                // dialog and shows an alert that finishes on OK. It also logs a
                                // failure with the lowercased message when there is one.
                                showDialog(false);
                                showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two, true);
                                e.printStackTrace();
                                JSONObject properties = new JSONObject();
                                try {
                                    properties.put("type", actionType.isEmpty() ? "new" : actionType);
                                    properties.put("state", "failure");
                                    properties.put("sso", "true");
                                    properties.put("registration", registration);
                                    properties.put("enablesigcapture", optEsc);
                                    properties.put("view", view);
                                    properties.put("network", "msgraph");
                                    if (e.getMessage() != null) {
                                        properties.put("error", e.getMessage().toLowerCase());
                                    }
                                    properties.put("new user", false);
                                    properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
                            }
                        } else {
                            showDialog(false);
                            showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two, true);
                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("type", actionType.isEmpty() ? "new" : actionType);
                                properties.put("state", "failure");
                                properties.put("sso", "true");
                                properties.put("registration", registration);
                                properties.put("enablesigcapture", optEsc);
                                properties.put("view", view);
                                properties.put("network", "msgraph");
                                properties.put("error", "authcode empty");
                                properties.put("new user", false);
                                properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
                        }
                    }

                    @Override
                    public void onError(Exception exc) {
                        showDialog(false);
                        // Only the exact message "Access denied" gets an alert, which finishes on
                        // OK. Any other error finishes at once and is logged with state "cancel".
                        if ("Access denied".equals(exc.getMessage())) {
                            showAlert(R.string.account_already_connected_two, exc.getMessage());
                        }else {
                            finish();
                        }
                        exc.printStackTrace();
                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("type", actionType.isEmpty() ? "new" : actionType);
                            properties.put("state", "Access denied".equals(exc.getMessage()) ?  "failure" : "cancel");
                            properties.put("sso", "true");
                            properties.put("registration", registration);
                            properties.put("enablesigcapture", optEsc);
                            properties.put("view", view);
                            properties.put("network", "msgraph");
                            if (exc.getMessage() != null) {
                                properties.put("error", exc.getMessage().toLowerCase());
                            }
                            properties.put("new user", false);
                            properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
                    }
                });
    }

    /**
     * Signs in with an OAuth server code. isCbGmailApp is true on the Google path and false on the
     * Microsoft path, and it also chooses the wording of the conflict alert.
     */
    private void postSsoOauth(String token, boolean isCbGmailApp) {
        JSONObject object = new JSONObject();
        try {
            // Exceptions while building the body are only printed, so the request is still sent
            // with whatever fields were added.
            object.put("oAuthAccessToken", token);
            object.put("applicationName", "ScanBizCardESC");
            object.put("applicationVersion", CBUtil.getApplicationVersion());
            object.put("osName", CBConfig.OS_NAME);
            object.put("isEmailScan", optEsc);
            object.put("osVersion", CBUtil.getOSVersion());
            object.put("isCbGmailApp", isCbGmailApp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CBSigCapRequests.postOauth(object, new Response.Listener<CBSSOLoginBean>() {
            @Override
            public void onResponse(CBSSOLoginBean response) {
                showDialog(false);
                // A null response shows a toast and leaves the activity open. No analytics event
                // is sent for it.
                if (response == null) {
                    showDialog(false);
                    Toast.makeText(SingleSignOnLoginActivity.this, "Email address already exists", Toast.LENGTH_LONG).show();
                } else {
                    // The account-created flag and preferences are saved before loginSuccess. The
                    // master email is stored only when no principals exist yet, so the first
                    // connected account becomes the master.
                    CBAccountManager.isCreateAccount = true;
                    CBPreferences.saveCBAccountCreated(registration);
                    if (CBSigCapData.getInstance().getPrincipals().isEmpty()) {
                        CBPreferences.saveSigCapMasterEmail(response.email);
                    }
                    CBPreferences.saveBenefitsRemindLater();
                    CBAccountManager.loginSuccess(response.token, response.email, response.password, response.trackingId);
                    accountConnected = true;
                    // getConnectedNetworks later finishes the activity with RESULT_OK.
                    // getUserProfiles runs alongside it and only stores preferences.
                    getConnectedNetworks();
                    getUserProfiles();
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("type", actionType.isEmpty() ? "new" : actionType);
                        properties.put("state", "success");
                        properties.put("sso", "true");
                        properties.put("registration", registration);
                        properties.put("enablesigcapture", optEsc);
                        properties.put("view", view);
                        properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                        if (response == null) {
                            properties.put("error", "email address already exists");
                        }
                        // The analytics "new user" value is taken from the server's isRegistration
                        // flag.
                        properties.put("new user", response.isRegistration);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showDialog(false);
                String multipleUserText;
                // Only a 409 status reaches the switch below, and its text names the other
                // provider type. Any other error shows the generic alert, which finishes on OK.
                if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                    if (isCbGmailApp) {
                        multipleUserText = getString(R.string.cs_connect_different_gmail);
                    } else {
                        multipleUserText = getString(R.string.cs_connect_different_microsoft);
                    }
                    switch (error.networkResponse.statusCode) {
                        case 409:
                            showAlert(R.string.account_already_connected_two,
                                    String.format(
                                            getString(R.string.account_multiple_user), multipleUserText));
                            break;
                        case 500:
                            showAlert(R.string.network_error,
                                    getString(R.string.account_signup_failed));
                            break;
                    }
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("type", actionType.isEmpty() ? "new" : actionType);
                        properties.put("state", "failure");
                        properties.put("sso", "true");
                        properties.put("registration", registration);
                        properties.put("enablesigcapture", optEsc);
                        properties.put("view", view);
                        properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
                } else {
                    showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two, true);
                }
            }
        });
    }

    /**
     * Adds the OAuth server code as another connected account. The body has the same seven fields
     * as postSsoOauth.
     */
    private void postExternalPrincipalsOauth(String token, boolean isCbGmailApp) {

        JSONObject object = new JSONObject();
        try {
            object.put("applicationName", "ScanBizCardESC");
            object.put("applicationVersion", CBUtil.getApplicationVersion());
            object.put("oAuthAccessToken", token);
            object.put("isCbGmailApp", isCbGmailApp);
            object.put("isEmailScan", optEsc);
            object.put("osName", CBConfig.OS_NAME);
            object.put("osVersion", CBUtil.getOSVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }

        CBSigCapRequests.postExternalPrincipalsOauth(object, new Response.Listener<CBExternalPrincipalsOauthBean>() {
            @Override
            public void onResponse(CBExternalPrincipalsOauthBean response) {

                // A non-empty authUserId counts as success. Otherwise a failure is logged and the
                // activity stays open once the dialog is dismissed below.
                if (!CBUtil.isEmpty(response.authUserId)) {
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("type", !actionType.isEmpty() ? actionType : "new");
                        properties.put("state", "success");
                        properties.put("sso", "true");
                        properties.put("registration", registration);
                        properties.put("enablesigcapture", optEsc);
                        properties.put("view", view);
                        properties.put("new user", false);
                        properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
                    getConnectedNetworks();
                } else {
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("type", !actionType.isEmpty() ? actionType : "new");
                        properties.put("state", "failure");
                        properties.put("sso", "true");
                        properties.put("registration", registration);
                        properties.put("enablesigcapture", optEsc);
                        properties.put("view", view);
                        properties.put("new user", false);
                        properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
                }
                // This runs for both branches. On success the dialog is shown again by nothing,
                // and getConnectedNetworks finishes the activity when its fetch completes.
                showDialog(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Request errors only dismiss the dialog. There is no alert or analytics event,
                // and the activity stays open.
                showDialog(false);
            }
        });
    }

    private void getConnectedNetworks(){
        // The fetched callback starts flashback, records the connection, sets RESULT_OK and
        // finishes. The error callback only dismisses the dialog and leaves the activity open.
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                CBSigCapManager.startFlashback();
                showDialog(false);
                accountConnected = true;
                setResult(RESULT_OK);
                SingleSignOnLoginActivity.this.finish();
            }

            @Override
            public void error(int code) {
                showDialog(false);
            }
        });
    }

    private void recallGetConnectedNetwork(int delayMs){
        // A Handler made with no arguments posts to the calling thread's looper, so the refetch
        // runs on that thread after POLL_INTERVAL milliseconds.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getConnectedNetworks();
            }
        }, POLL_INTERVAL);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // ADAL gets the result first, so its callback runs no matter which request code arrived.
        if (mAuthContext != null) {
            mAuthContext.onActivityResult(request, result, data);
        }
        // A successful exchange refreshes networks, which finishes the activity. A cancelled
        // exchange finishes at once, and any other result code is ignored.
        if (request == RESULT_CODE_SSO_LOGIN && result == RESULT_OK) {
            showDialog(true);
            getConnectedNetworks();
        } else if (request == RESULT_CODE_SSO_LOGIN && result == RESULT_CANCELED) {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the last service assigned is disposed here. Each earlier one was already disposed
        // where it was created.
        if (authorizationService != null) {
            authorizationService.dispose();
        }
    }

    /**
     * Every start checks getIntent(). onNewIntent does not replace it, so this always reads the
     * intent the instance was launched with. Its data is cleared once checked, so a returned
     * authorization is handled only once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        checkIntent(intent);
        if (intent != null) {
            // Clearing the data makes checkIntent skip this intent on later starts, since it
            // requires non-null data.
            intent.setData(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The delivered intent is checked directly. Its data is not cleared here.
        checkIntent(intent);
    }

    private void checkIntent(Intent intent) {
        // Only intents carrying data are examined. A parsed response takes precedence over a
        // parsed exception.
        if (null != intent && null != intent.getData()) {
            final AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
            final AuthorizationException error = AuthorizationException.fromIntent(intent);
            if (null != resp) {
                final Map<String, String> params = new HashMap<>();
                // The audience must equal the clientKey sent in the authorization request, and it
                // is read back from the relaunch extra.
                params.put("audience", intent.getStringExtra(getString(R.string.client_key)));
                authorizationService = new AuthorizationService(this);
                showDialog(true);
                // The token exchange is asynchronous, and the dialog shown just before stays up
                // until one of the callbacks dismisses it.
                authorizationService.performTokenRequest(resp.createTokenExchangeRequest(params),
                        new AuthorizationService.TokenResponseCallback() {
                            @Override
                            public void onTokenRequestCompleted(TokenResponse resp, AuthorizationException ex) {
                                // A failed exchange shows the error as a toast and logs a failure.
                                // The activity stays open.
                                if (null != ex) {
                                    showDialog(false);
                                    showToast(ex.getMessage());
                                    JSONObject properties = new JSONObject();
                                    try {
                                        properties.put("type", actionType.isEmpty() ? "new" : actionType);
                                        properties.put("state", "failure");
                                        properties.put("sso", "true");
                                        properties.put("registration", intent.getBooleanExtra(getString(R.string.registration_key), false));
                                        properties.put("enablesigcapture", optEsc);
                                        properties.put("view", view);
                                        properties.put("network", "gmail");
                                        if (ex.getMessage() != null) {
                                            properties.put("error", ex.getMessage().toLowerCase());
                                        }
                                        properties.put("new user", false);
                                        properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
                                } else {
                                    // Work continues only when the token response has a non-empty
                                    // "server_code" parameter. Otherwise no further step runs and
                                    // the progress dialog stays shown.
                                    if (resp != null && null != resp.additionalParameters.get("server_code") && !resp.additionalParameters.get("server_code").isEmpty()) {
                                        if (isRegistrationProcess) {
                                            // The authorization header is the token type and
                                            // access token joined by a space, for example "Bearer"
                                            // followed by the token.
                                            CBSigCapRequests.getPeopleMe(resp.tokenType + " " + resp.accessToken, new Response.Listener<CBPeopleMeBean>() {
                                                @Override
                                                public void onResponse(CBPeopleMeBean response) {
                                                    // Only the first email in the profile is checked. An
                                                    // account whose domain is not an ISP domain and
                                                    // whose mxType is "google" is signed in; any other
                                                    // account gets the non-ISP alert, which finishes on
                                                    // OK.
                                                    CBSigCapRequests.getDomainType(response.emails.get(0).value, new Response.Listener<CBEmailDomainBean>() {
                                                        @Override
                                                        public void onResponse(CBEmailDomainBean response) {
                                                            if (!response.isIsp && response.mxType.equalsIgnoreCase("google")) {
                                                                postSsoOauth(resp.additionalParameters.get("server_code"), true);
                                                            } else {
                                                                showDialog(false);
                                                                showAlert(R.string.account_already_connected_two,
                                                                        R.string.non_isp_account_message, true);
                                                            }
                                                        }
                                                    }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            // Errors from either lookup finish silently after
                                                            // dismissing the dialog.
                                                            showDialog(false);
                                                            finish();
                                                        }
                                                    });
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    showDialog(false);
                                                    finish();
                                                }
                                            });
                                        } else {
                                            // Outside registration, the server code is added as an
                                            // external principal.
                                            postExternalPrincipalsOauth(resp.additionalParameters.get("server_code"), true);
                                        }
                                    }
                                }
                            }
                        });
                // The service is disposed right after the exchange is queued.
                authorizationService.dispose();
            } else if (null != error) {
                // An authorization error always shows an alert that finishes on OK. Analytics logs
                // code 1002 as "cancel" and any other code as "failure".
                showAlert(R.string.account_already_connected_two, R.string.account_already_connected_two, true);
                JSONObject properties = new JSONObject();
                try {
                    properties.put("type", actionType.isEmpty() ? "new" : actionType);
                    properties.put("state", (error.code == 1002) ? "cancel" : "failure");
                    properties.put("sso", "true");
                    properties.put("registration", intent.getBooleanExtra(getString(R.string.registration_key), false));
                    // These values are read from the returned intent, because this instance may
                    // have been created by the relaunch.
                    properties.put("enablesigcapture", intent.getBooleanExtra(getString(R.string.esc_opt_value), false));
                    properties.put("view", view);
                    properties.put("network", "gmail");
                    if (error.getMessage() != null) {
                        properties.put("error", error.getMessage().toLowerCase());
                    }
                    properties.put("new user", false);
                    properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
            }
        }
    }

    private void showToast(String message) {
        // The message is styled with the regular font and shown for the long duration.
        Toast.makeText(this, CBFont.getMuseo300Font(message), Toast.LENGTH_LONG).show();
    }

    private void showAlert(int title, int message, boolean isFinish) {
        // Alerts are skipped while finishing, since a dialog cannot be shown on a closing
        // activity. When isFinish is false, OK only closes the dialog.
        if (!isFinishing()) {
            AlertDialog show = new AlertDialog.Builder(this)
                    .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isFinish) {
                                SingleSignOnLoginActivity.this.finish();
                            }
                        }
                    })
                    .setTitle(CBFont.getMuseo700Font(title))
                    .setMessage(CBFont.getMuseo300Font(message))
                    .setCancelable(false)
                    .create();
            show.show();
        }
    }

    private void showAlert(int title, String message) {
        // This variant takes a message string and always finishes the activity when OK is pressed.
        if (!isFinishing()) {
            AlertDialog show = new AlertDialog.Builder(this)
                    .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SingleSignOnLoginActivity.this.finish();
                        }
                    })
                    .setTitle(CBFont.getMuseo700Font(title))
                    .setMessage(CBFont.getMuseo300Font(message))
                    .setCancelable(false)
                    .create();
            show.show();
        }
    }

    private void showDialog(boolean isShow) {
        // Every show creates a new dialog and stores it in pDialog.
        if (isShow && !isFinishing()) {
            pDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(R.string.loading));
        }
        else {
            if (pDialog != null && pDialog.isShowing()) {
                // While finishing, the dismiss is skipped and pDialog keeps its reference.
                if (!isFinishing()) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }
        }
    }

    private void logoutMicrosoft() {
        // createInstance must run before CookieSyncManager.getInstance, which otherwise throws.
        // sync then writes the removal to storage.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    private void getUserProfiles() {
        CBSigCapRequests.getUserProfiles(new Response.Listener<CBUserProfilesBean>() {
            @Override
            public void onResponse(CBUserProfilesBean response) {
                // The context types are copied into a set, which drops duplicates, and saved to
                // preferences. Errors are only printed.
                Set<String> set = new HashSet<>();
                set.addAll(response.ssoContextTypes);
                CBPreferences.saveSsoContextTypes(set);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }
}
