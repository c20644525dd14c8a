/*
 * Takes an email address typed by the user and routes it into one of several account-connection
 * flows. When the keyboard's Go action fires, the address is rejected if a connected principal
 * already holds it or if it fails the email pattern. Otherwise a progress dialog covers an
 * asynchronous domain lookup, and the response chooses one of three paths: single sign-on login
 * for domain types 1–3, a browser custom tab for type 4 (unless the hosting activity's option type
 * is "add_esc"), or the not-recognized screen, which is also where a failed lookup goes.
 * Suggestion labels swap whatever follows the "@" for a preset domain string. The opt-in checkbox
 * state travels with each login or not-recognized intent, and its row is hidden when the
 * fragment's action argument is "add_esc".
 */
package com.elrito.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.SigCapAccountEmailActivity;
import com.elrito.SigCapEmailNotRecognizeActivity;
import com.elrito.SigCapWelcomeActivity;
import com.elrito.SingleSignOnLoginActivity;
import com.elrito.bean.CBEmailDomainBean;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.core.CBAccountManager;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBSigCapUtils;
import com.elrito.util.CBUtil;
import com.fenbetec.CommonUtils;
import com.fenbetec.R;

public class SigCapAccountEmailFragment extends Fragment implements View.OnClickListener {

    /**
     * Email input field; the Go handler reads it and the suggestion clicks rewrite it.
     */
    private EditText editEmail;
    /**
     * Progress dialog shown during the domain lookup. It is set by showDialog(true) and reset to
     * null only when a dismissal actually happens.
     */
    private ProgressDialog pDialog = null;

    /**
     * Suggestion labels bound in setSuggestionUI. The clicked one is drawn in the 500 weight and
     * all others are reset to 300.
     */
    private TextView suggestionGmail = null;
    private TextView suggestionOutlook = null;
    private TextView suggestionHotmail = null;
    private TextView suggestionYahoo = null;
    private TextView suggestionCircleBack = null;
    private TextView suggestionAstegic = null;
    private TextView suggestionAndyCohn = null;

    /**
     * Opt-in checkbox whose checked state is copied into the intents that leave this screen.
     */
    private CheckBox optEsc = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sig_cap_account_email, container, false);

        ((TextView) view.findViewById(androidx.media.R.id.title)).setTypeface(CBFont.TYPEFACE.museoSans700());

        TextView learnText = view.findViewById(R.id.sso_learn_more);
        learnText.setTypeface(CBFont.TYPEFACE.museoSans300());

        // Opens the welcome activity with an action extra set to the learn-more string, instead of
        // starting a connection flow.
        learnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SigCapWelcomeActivity.class);
                intent.putExtra(getString(R.string.action), getString(R.string.sso_learn_more));
                startActivity(intent);
            }
        });

        optEsc = view.findViewById(R.id.sso_opt_esc);
        optEsc.setTypeface(CBFont.TYPEFACE.museoSans300());

        editEmail = view.findViewById(R.id.email);
        editEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action is handled; any other action id returns false and is left to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    final String email = editEmail.getText().toString().trim();

                    for (CBExternalPrincipal e : CBSigCapData.getInstance().getPrincipals()) {
                        if (e != null) {
                            if (!CommonUtils.isEmpty(e.oAuthUserId)) {
                                if (e.oAuthUserId.equals(email)) {
                                    showAlert(R.string.account_already_connected, R.string.account_already_connected_msg_two);
                                    return false;
                                }
                            }
                        }

                    }


                    // Check the email is valid or not.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        // Returns true so the action counts as handled, and no request is sent for
                        // an invalid address.
                        Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                        return true;
                    } else {
                        // The dialog is shown before the asynchronous request, and both the
                        // success and error listeners try to dismiss it first.
                        showDialog(true);

                        // Get email Type from the Email Address.
                        CBSigCapRequests.getDomainType(email, new Response.Listener<CBEmailDomainBean>() {
                            @Override
                            public void onResponse(CBEmailDomainBean response) {
                                // Dismissal is attempted before the isAdded check, but showDialog
                                // skips it when getActivity() is null.
                                showDialog(false);
                                // The screen was left or rotated while the lookup ran.
                                if (!isAdded()) {
                                    return;
                                }

                                // An address the lookup marks as ISP only gets an alert; no flow
                                // is started.
                                if (response.isIsp) {
                                    showAlert(R.string.account_already_connected_two, R.string.non_isp_account_message);
                                } else {
                                    // The lowercase MX type is mapped to an integer. The branches
                                    // below handle 1–3, 4, and everything else separately.
                                    final int domainType = CBSigCapUtils.domainType(response.mxType.toLowerCase());

                                    // Types 1–3 go to single sign-on login. The login activity's
                                    // static flags are reset before launch, and the address is
                                    // passed through CBUtil.emailWithStrippedPlusExtension,
                                    // whereas the not-recognized screen receives it unchanged.
                                    if (domainType == 1 || domainType == 2 || domainType == 3) {
                                        SingleSignOnLoginActivity.accountConnected = false;
                                        SingleSignOnLoginActivity.isRegistrationProcess = false;
                                        Intent intent = new Intent(getActivity(), SingleSignOnLoginActivity.class);
                                        intent.putExtra(getString(R.string.view_key), "add account");
                                        intent.putExtra(getString(R.string.registration_key), false);
                                        intent.putExtra(getString(R.string.domain_type), domainType);
                                        intent.putExtra(getString(R.string.email), CBUtil.emailWithStrippedPlusExtension(email));
                                        intent.putExtra(getString(R.string.esc_opt_value), optEsc.isChecked());
                                        // Started from the activity, so the result is
                                        // delivered to the activity's onActivityResult, not to
                                        // this fragment.
                                        getActivity().startActivityForResult(intent, SigCapAccountEmailActivity.RESULT_CODE_ACCOUNT_EMAIL);
                                    } else if (domainType == 4 && !SigCapAccountEmailActivity.optionType.equals("add_esc")) {
                                        // Type 4 opens the custom tab only when the activity's
                                        // static option type is not "add_esc"; under "add_esc" it
                                        // falls through to the not-recognized screen. optionType
                                        // must be non-null here.
                                        openCustomTab(email, domainType);
                                    } else {
                                        // Fallback for type 4 under "add_esc" and for any unmapped
                                        // type, so the user can choose a provider by hand.
                                        Intent intent = new Intent(getActivity(), SigCapEmailNotRecognizeActivity.class);
                                        intent.putExtra(getString(R.string.email), email);
                                        intent.putExtra(getString(R.string.esc_opt_value), optEsc.isChecked());
                                        getActivity().startActivityForResult(intent, SigCapAccountEmailActivity.RESULT_CODE_ACCOUNT_EMAIL);
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a failed lookup, the dialog is dismissed and the user is sent
                                // to the same not-recognized screen as an unknown domain type.
                                showDialog(false);
                                if (!isAdded()) {
                                    return;
                                }

                                Intent intent = new Intent(getActivity(), SigCapEmailNotRecognizeActivity.class);
                                intent.putExtra(getString(R.string.email), email);
                                intent.putExtra(getString(R.string.esc_opt_value), optEsc.isChecked());
                                getActivity().startActivityForResult(intent, SigCapAccountEmailActivity.RESULT_CODE_ACCOUNT_EMAIL);
                            }
                        });
                    }

                    // Every Go press past the duplicate check is consumed, whether it showed a
                    // toast or started a lookup.
                    return true;
                }
                return false;
            }
        });

        // Suggestion labels are bound here, because onClick expects every label field to be
        // non-null.
        setSuggestionUI(view);

        // Only an action of exactly "add_esc" hides the opt-in row; a null or any other action
        // leaves it visible.
        String action = getArguments().getString(getString(R.string.action));
        if (action != null) {
            if (action.equals("add_esc")) {
                view.findViewById(R.id.opt_esc_layout).setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Builds a URL only for domain type 4. For any other type, text stays empty and the final
     * check launches nothing.
     */
    private void openCustomTab(final String email, int domainType) {
        String text = "";

        if (domainType == 4) {

            // Only one account of context type 50 may be connected
            final CBExternalPrincipal principal = CBExternalPrincipalsManager.getInstance().getNetworkPrincipal(50);
            // count is 0 or 1, depending on whether a principal of context type 50 with a
            // non-empty user id is already connected, which caps that context at one account.
            int count = 0;

            if (principal != null && !CommonUtils.isEmpty(principal.oAuthUserId)) {
                count++;
            }

            // A launch needs both a token bean and no existing account. If the token bean is null,
            // the same "maximum reached" alert is shown as when an account already exists.
            if (CBAccountManager.tokenBean != null && count < 1) {
                // The context type is recorded in the activity's static field before the browser
                // opens.
                SigCapAccountEmailActivity.contextTypeValue = 50;

                // The URL carries the raw address as login hint and the current token value as a
                // query parameter.
                text = "https://app.signatures.example/externalauth/start?contextId=50&redirectUrl=circlebackauthredirect://&loginHint=" + email + "&cb_api=" + CBAccountManager.tokenBean.value;
            } else {
                showAlert(R.string.account_maximum_reached, R.string.account_maximum_reached_yahoo);
                return;
            }
        }

        if (!CommonUtils.isEmpty(text)) {

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryCB));
            builder.setShowTitle(false);
            CustomTabsIntent customTabsIntent = builder.build();
            // setFlags replaces every flag on the intent, so clear-top must be added afterwards or
            // it would be wiped out.
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // to clear top
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Launch the Url
            customTabsIntent.launchUrl(getActivity(), Uri.parse(text));

        }
    }

    /**
     * Alert with a title in the 700 weight and a message in the 300 weight; the OK button does
     * nothing beyond the default dismissal.
     */
    private void showAlert(int string1, int string2) {
        new AlertDialog.Builder(getActivity())
                .setPositiveButton(CBFont.getMuseo300Font(R.string.ok)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setTitle(CBFont.getMuseo700Font(string1))
                .setMessage(CBFont.getMuseo300Font(string2))
                .create().show();
    }

    /**
     * Shows the dialog only while the activity exists and isn't finishing. Hides it only if it is
     * showing and the activity is still alive; otherwise the reference is kept.
     */
    private void showDialog(boolean show) {
        if (show && getActivity() != null && !getActivity().isFinishing()) {
            pDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading));
        } else {
            if (pDialog != null) {
                if (pDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }
        }
    }

    /**
     * Binds seven suggestion labels to this fragment's onClick, then resets all of them to the
     * normal weight.
     */
    private void setSuggestionUI(View view) {
        suggestionGmail = view.findViewById(R.id.suggestion_gmail);
        suggestionGmail.setOnClickListener(this);
        suggestionOutlook = view.findViewById(R.id.suggestion_outlook);
        suggestionOutlook.setOnClickListener(this);
        suggestionHotmail = view.findViewById(R.id.suggestion_hotmail);
        suggestionHotmail.setOnClickListener(this);
        suggestionYahoo = view.findViewById(R.id.suggestion_yahoo);
        suggestionYahoo.setOnClickListener(this);

        suggestionCircleBack = view.findViewById(R.id.suggestion_circleback);
        suggestionCircleBack.setOnClickListener(this);
        suggestionAstegic = view.findViewById(R.id.suggestion_astegic);
        suggestionAstegic.setOnClickListener(this);
        suggestionAndyCohn = view.findViewById(R.id.suggestion_andycohn);
        suggestionAndyCohn.setOnClickListener(this);

        setSuggestionToNormal();
    }

    private void setSuggestionToNormal() {
        suggestionGmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionOutlook.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionHotmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionYahoo.setTypeface(CBFont.TYPEFACE.museoSans300());

        suggestionCircleBack.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionAstegic.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionAndyCohn.setTypeface(CBFont.TYPEFACE.museoSans300());
    }

    /**
     * Resets every label, highlights the clicked one and picks its domain string. An unrecognized
     * view id leaves the domain empty, so the field is left holding only the local part.
     */
    @Override
    public void onClick(View view) {
        setSuggestionToNormal();

        String typeDomain = "";

        int i = view.getId();
        if (i == R.id.suggestion_gmail) {
            suggestionGmail.setTypeface(CBFont.TYPEFACE.museoSans500());
            typeDomain = getString(R.string.suggestion_gmail);
        } else if (i == R.id.suggestion_outlook) {
            suggestionOutlook.setTypeface(CBFont.TYPEFACE.museoSans500());
            typeDomain = getString(R.string.suggestion_outlook);
        } else if (i == R.id.suggestion_hotmail) {
            suggestionHotmail.setTypeface(CBFont.TYPEFACE.museoSans500());
            typeDomain = getString(R.string.suggestion_hotmail);
        } else if (i == R.id.suggestion_yahoo) {
            suggestionYahoo.setTypeface(CBFont.TYPEFACE.museoSans500());
            typeDomain = getString(R.string.suggestion_yahoo);
        } else if (i == R.id.suggestion_circleback) {
            suggestionCircleBack.setTypeface(CBFont.TYPEFACE.museoSans500());
            typeDomain = getString(R.string.suggestion_circleback);
        } else if (i == R.id.suggestion_astegic) {
            suggestionAstegic.setTypeface(CBFont.TYPEFACE.museoSans500());
            typeDomain = getString(R.string.suggestion_astegic);
        } else if (i == R.id.suggestion_andycohn) {
            suggestionAndyCohn.setTypeface(CBFont.TYPEFACE.museoSans500());
            typeDomain = getString(R.string.suggestion_andycohn);
        }

        // Keeps the text before the first "@" and appends the suggestion string directly after it.
        // For example, "jane@old" becomes "jane" followed by the resource text, which must
        // therefore supply the "@" itself.
        String initialEmail = getInitialEmail(editEmail.getText().toString().trim());

        editEmail.setText(String.format("%s%s", initialEmail, typeDomain));
        // Moves the cursor to the end of the rebuilt address.
        editEmail.setSelection(editEmail.getText().length());
    }

    private String getInitialEmail(String email) {
        if (!email.contains("@")) {
            return email;
        } else {
            return email.substring(0, email.indexOf("@"));
        }
    }

}
