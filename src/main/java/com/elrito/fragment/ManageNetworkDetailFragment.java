/*
 * Shows one connected email account in a preference screen and lets the user reauthorize or remove
 * it. newInstance packs the account values into arguments, onCreate reads them and loads the
 * preference XML, onCreateView wires the buttons, and onActivityCreated fills in the account row.
 * Reauthorize confirms with a dialog, then starts the sign-on screen from the host activity.
 * Remove confirms with a dialog, asks the server to delete the principal, clears local data and
 * the saved selection, starts polling until the principal disappears, and finishes the host
 * activity with RESULT_OK, or with RESULT_CANCELED on error.
 */
package com.elrito.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.ManageNetworkDetailActivity;
import com.elrito.SingleSignOnLoginActivity;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.core.CBSigCapManager;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;

import java.util.List;

public class ManageNetworkDetailFragment extends PreferenceFragment {
    private static final int POLL_INTERVAL = 2000;
    private String contextType;
    private String email;
    private String principalId;
    private String accessToken;
    private ListView list;
    View sigCapView;
    private TextView sigCapTitle;
    View reauthorizeSigCap;
    Button reauthorize;
    View removeSigCap;
    Button remove;
    private ProgressDialog progress = null;
    /**
     * Retry limit for the disconnect poll; the post-increment test in checkNetworkDisconnected
     * allows up to seven fetches while the principal is still present.
     */
    private final int MAX_RETRY = 5;
    /**
     * Set on each poll result and cleared once the principal is gone or the retry limit is passed;
     * it decides whether another poll is scheduled.
     */
    private boolean isFetchNeeded = false;
    /**
     * Counts polls that still found the principal; it is never reset, so the limit applies for the
     * whole life of this fragment instance.
     */
    private int errorCount = 0;

    public ManageNetworkDetailFragment() {
    }

    /**
     * Arguments are set only here, and the keys must match the ones onCreate reads back.
     */
    public static ManageNetworkDetailFragment newInstance(String contextType, String email, String principalID, String accessToken) {
        ManageNetworkDetailFragment fragment = new ManageNetworkDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putString("contextType", contextType);
        arguments.putString("email", email);
        arguments.putString("principalId", principalID);
        arguments.putString("accessToken", accessToken);
        fragment.setArguments(arguments);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent; the layout holds the preference list plus the reauthorize
        // and remove rows looked up below.
        View view = inflater.inflate(R.layout.fragment_settings_detail, null);
        if (view != null) {
            this.list = (ListView) view.findViewById(android.R.id.list);
            // Adds 16dp left and right padding to the preference list, converted to pixels for the
            // current screen density.
            this.list.setPadding(CBUtil.convertDpToPixels(16.0F, this.getActivity()), 0, CBUtil.convertDpToPixels(16.0F, this.getActivity()), 0);
            this.sigCapView = view.findViewById(R.id.disconnect_sig_cap);
            this.sigCapTitle = (TextView) view.findViewById(android.R.id.title);
            this.sigCapTitle.setText(CBFont.getMuseo300Font(R.string.disconnect_sig_cap_title));
            this.reauthorizeSigCap = view.findViewById(R.id.reauthorize_sig_cap);
            this.reauthorize = (Button) view.findViewById(R.id.reauthorize);
            this.reauthorize.setText(CBFont.getMuseo300Font(R.string.reauthorize));
            this.reauthorize.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ManageNetworkDetailFragment.this.accessRequired();
                }
            });
            this.removeSigCap = view.findViewById(R.id.remove_sig_cap);
            this.remove = (Button) view.findViewById(R.id.remove);
            this.remove.setText(CBFont.getMuseo300Font(R.string.remove_network));
            this.remove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The master (SSO) account cannot be removed; explain instead of deleting
                    if (CBPreferences.getSigCapMasterEmail().equalsIgnoreCase(ManageNetworkDetailFragment.this.email)) {
                        (new AlertDialog.Builder(ManageNetworkDetailFragment.this.getActivity())).setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle(CBFont.getMuseo700Font(R.string.sso_account_removal_title)).setMessage(CBFont.getMuseo300Font(R.string.sso_account_removal_message)).setCancelable(false).create().show();
                    } else {
                        // Only non-master accounts reach the removal flow; the master account gets
                        // the explanatory dialog above.
                        ManageNetworkDetailFragment.this.deleteAccount();
                    }

                }
            });
            // The master account's remove button is restyled gray with white text, but it stays
            // clickable so the user sees why removal is refused.
            if (CBPreferences.getSigCapMasterEmail().equalsIgnoreCase(this.email)) {
                this.remove.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.white));
                this.remove.setBackgroundResource(R.drawable.drawable_button_gray_2);
            }
        }

        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded here so that onActivityCreated can find "connectedNetwork" and
        // "currentNetwork" by key.
        this.addPreferencesFromResource(R.xml.manage_network_preference_details);
        // Without arguments all four fields stay null.
        if (this.getArguments() != null) {
            this.contextType = this.getArguments().getString("contextType");
            this.email = this.getArguments().getString("email");
            this.principalId = this.getArguments().getString("principalId");
            this.accessToken = this.getArguments().getString("accessToken");
        }

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PreferenceCategory connectedNetwork = (PreferenceCategory) this.findPreference("connectedNetwork");
        connectedNetwork.setTitle(CBFont.getMuseo700Font(R.string.account));
        Preference currentNetwork = this.findPreference("currentNetwork");
        // Splits the email at the first "@": for "name@host" the title becomes "name" and the
        // summary "@host", keeping the "@". An empty email gives blank title and summary.
        String usernameText = CBUtil.isEmpty(this.email) ? "" : this.email.substring(0, this.email.indexOf("@"));
        String emailText = CBUtil.isEmpty(this.email) ? "" : this.email.substring(this.email.indexOf("@"), this.email.length());
        currentNetwork.setTitle(CBFont.getMuseo300Font(usernameText));
        currentNetwork.setSummary(CBFont.getMuseo300Font(emailText));
        // contextType must be non-null here. It is matched case-insensitively, and an unknown type
        // keeps whatever icon the preference XML sets.
        if (this.contextType.equalsIgnoreCase("EmailScanGmail")) {
            currentNetwork.setIcon(R.drawable.network_gmail);
        } else if (this.contextType.equalsIgnoreCase("EmailScanExchange")) {
            currentNetwork.setIcon(R.drawable.network_exchange);
        } else if (this.contextType.equalsIgnoreCase("EmailScanMicrosoftGraph")) {
            currentNetwork.setIcon(R.drawable.network_microsoft);
        }

        // accessToken doubles as a status marker: the reauthorize row appears only when it equals
        // "JobFailed_NeedsReoauth", and a null or any other token hides it.
        if (this.accessToken == null || !this.accessToken.equals("JobFailed_NeedsReoauth")) {
            this.reauthorizeSigCap.setVisibility(View.GONE);
        } else {
            this.reauthorizeSigCap.setVisibility(View.VISIBLE);
        }

    }

    private void accessRequired() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE, so only the Reauthorize button acts and
                // the No button just closes the dialog.
                if (which == -1) {
                    // The static flag is cleared before launch so the sign-on screen runs as a
                    // reauthorization, not as part of registration.
                    SingleSignOnLoginActivity.isRegistrationProcess = false;
                    Intent signOnIntent = new Intent(ManageNetworkDetailFragment.this.getActivity(), SingleSignOnLoginActivity.class);
                    signOnIntent.putExtra(ManageNetworkDetailFragment.this.getString(R.string.view_key), "network detail");
                    signOnIntent.putExtra(ManageNetworkDetailFragment.this.getString(R.string.registration_key), false);
                    signOnIntent.putExtra(ManageNetworkDetailFragment.this.getString(R.string.action), "reauth");
                    // Exchange sends domain type 3, Microsoft Graph 2 and Gmail 1. Any other
                    // context type sends no domain type extra.
                    if (ManageNetworkDetailFragment.this.contextType.equalsIgnoreCase("EmailScanExchange")) {
                        signOnIntent.putExtra(ManageNetworkDetailFragment.this.getString(R.string.domain_type), 3);
                    } else if (ManageNetworkDetailFragment.this.contextType.equalsIgnoreCase("EmailScanMicrosoftGraph")) {
                        signOnIntent.putExtra(ManageNetworkDetailFragment.this.getString(R.string.domain_type), 2);
                    } else if (ManageNetworkDetailFragment.this.contextType.equalsIgnoreCase("EmailScanGmail")) {
                        signOnIntent.putExtra(ManageNetworkDetailFragment.this.getString(R.string.domain_type), 1);
                    }

                    signOnIntent.putExtra(ManageNetworkDetailFragment.this.getString(R.string.email), ManageNetworkDetailFragment.this.email);
                    // Launched from the host activity, so the result comes back to the
                    // activity's onActivityResult, not to this fragment.
                    ManageNetworkDetailFragment.this.getActivity().startActivityForResult(signOnIntent, ManageNetworkDetailActivity.RESULT_CODE_MANAGE_NETWORK_DETAIL);
                }

            }
        };
        (new AlertDialog.Builder(this.getActivity())).setMessage(CBFont.getMuseo300Font(R.string.reauthorize_network_message)).setTitle(CBFont.getMuseo700Font(R.string.reauthorize_network_title)).setPositiveButton(CBFont.getMuseo300Font(R.string.reauthorize), dialogClickListener).setNegativeButton(CBFont.getMuseo300Font(R.string.no), dialogClickListener).show();
    }

    private void deleteAccount() {
        String cancelMessage;
        String removeMessage;
        String contextType = this.contextType;

        // Matched exactly here, not ignoring case. Gmail and Microsoft Graph share the same two
        // format strings with a different inserted name, while every other type, Exchange
        // included, gets the generic remove texts.
        if (contextType.equals("EmailScanGmail")) {
            cancelMessage = String.format(this.getString(R.string.remove_gmail_network), this.getString(R.string.connect_gmail));
            removeMessage = String.format(this.getString(R.string.remove_gmail_with_sig_cap_network_message), this.getString(R.string.connect_gmail));
        } else if (contextType.equals("EmailScanMicrosoftGraph")) {
            cancelMessage = String.format(this.getString(R.string.remove_gmail_network), this.getString(R.string.cs_connect_different_microsoft));
            removeMessage = String.format(this.getString(R.string.remove_gmail_with_sig_cap_network_message), this.getString(R.string.cs_connect_different_microsoft));
        } else {
            cancelMessage = this.getString(R.string.remove_network);
            removeMessage = this.getString(R.string.remove_network_message);
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Positive button only: the progress dialog is shown before the request starts,
                // and the success listener dismisses it.
                if (which == -1) {
                    ManageNetworkDetailFragment.this.progress = ProgressDialog.show(ManageNetworkDetailFragment.this.getActivity(), "", CBFont.getMuseo300Font("Removing"));
                    ManageNetworkDetailFragment.this.deleteExternalSource();
                }

            }
        };
        (new AlertDialog.Builder(this.getActivity())).setMessage(CBFont.getMuseo300Font(removeMessage)).setTitle(CBFont.getMuseo700Font(cancelMessage)).setPositiveButton(CBFont.getMuseo300Font(R.string.remove), dialogClickListener).setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener).show();
    }

    private void deleteExternalSource() {
        // The server delete runs asynchronously, and the local data is touched only after the
        // server reports success.
        CBSigCapRequests.deleteExternalPrincipals(this.principalId, new Response.Listener<Boolean>() {
            public void onResponse(Boolean response) {
                if (ManageNetworkDetailFragment.this.progress != null && ManageNetworkDetailFragment.this.progress.isShowing()) {
                    ManageNetworkDetailFragment.this.progress.dismiss();
                    ManageNetworkDetailFragment.this.progress = null;
                }

                // Removes the principal's account and history rows from the local cache so the UI
                // no longer lists them.
                CBSigCapData.getInstance().deleteAccountByPrincipalId(ManageNetworkDetailFragment.this.principalId);
                CBSigCapData.getInstance().deleteAccountHistoryByPrincipalId(ManageNetworkDetailFragment.this.principalId);
                List<CBExternalPrincipal> principals = CBSigCapData.getInstance().getPrincipals();
                // With no principals left, both saved selections fall back to the "all captured
                // signatures" label; otherwise the first remaining principal becomes the selected
                // one.
                if (principals.isEmpty()) {
                    CBPreferences.saveSigCapSelectedEmail(ScanBizCardApplication.getInstance().getString(R.string.all_captured_signatures));
                    CBPreferences.saveSigCapSelectedPrincipalId(ScanBizCardApplication.getInstance().getString(R.string.all_captured_signatures));
                } else {
                    CBPreferences.saveSigCapSelectedEmail(principals.get(0).oAuthUserId);
                    CBPreferences.saveSigCapSelectedPrincipalId(principals.get(0).externalPrincipalId);
                }

                // Polling starts before the host activity finishes and keeps rescheduling itself
                // through this fragment afterward.
                ManageNetworkDetailFragment.this.checkNetworkDisconnected();
                // getActivity may already be null if the fragment was detached while the request
                // ran, so the result is set only when an activity exists.
                Activity activity = ManageNetworkDetailFragment.this.getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // RESULT_CANCELED here and RESULT_OK on success let the caller tell whether the
                // removal succeeded.
                Activity activity = ManageNetworkDetailFragment.this.getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            }
        });
    }

    // Polls the server until the removed principal is gone, giving up after a few attempts
    private void checkNetworkDisconnected() {
        // Each round refreshes the external sources, then checks the refreshed local data for the
        // removed principal.
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            public void fetched() {
                // Defaults to polling again, and the checks below clear it when the loop should
                // stop.
                ManageNetworkDetailFragment.this.isFetchNeeded = true;
                CBExternalPrincipal principal = CBSigCapData.getInstance().getPrincipalById(ManageNetworkDetailFragment.this.principalId);
                // A null lookup means the server no longer reports the principal, so polling stops
                // and a general update fetch is triggered once.
                if (principal == null) {
                    ManageNetworkDetailFragment.this.isFetchNeeded = false;
                    CBSigCapManager.fetchUpdatesFromServer();
                } else if (ManageNetworkDetailFragment.this.errorCount++ > MAX_RETRY) {
                    ManageNetworkDetailFragment.this.isFetchNeeded = false;
                }

                if (ManageNetworkDetailFragment.this.isFetchNeeded) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            ManageNetworkDetailFragment.this.checkNetworkDisconnected();
                        }
                    };
                    // A Handler made with no Looper posts to the calling thread's looper, so the
                    // next round runs there after two seconds.
                    Handler handler = new Handler();
                    handler.postDelayed(runnable, 2000L);
                }

            }

            // Errors are ignored and schedule nothing, so a failed fetch ends the polling loop.
            public void error(int code) {
            }
        });
    }
}
