/*
 * Builds the network settings screen: a preference list of the user's connected external accounts,
 * plus footer buttons for logging out and deleting the account. When the screen resumes while
 * online, getConnectedNetworks asks CBExternalPrincipalsManager for the principals. Its success
 * callback dismisses the loading dialog shown in onCreate, and setConnectedNetwork rebuilds one
 * row per principal from CBSigCapData, each with a status label, icon and click handler. While any
 * principal is pending removal, the fetch re-posts itself every POLL_INTERVAL milliseconds.
 * Tapping a row opens ManageNetworkDetailActivity for a result, and a RESULT_OK reply triggers
 * another fetch.
 */
package com.elrito.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.ManageNetworkDetailActivity;
import com.elrito.SigCapAccountEmailActivity;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.core.CBAccountManager;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBUtil;
import com.elrito.widgets.CBCustomPreference;
import com.fenbetec.CommonUtils;
import com.fenbetec.HomeActivity;
import com.fenbetec.R;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Network tab
 */
public class ManageNetworkSettingsFragment extends PreferenceFragment {

    /**
     * Loading dialog shown in onCreate. It is set to null once the first fetch result or an
     * offline resume dismisses it, so later refreshes, including polled ones, run without a
     * dialog.
     */
    private ProgressDialog progress = null;
    /**
     * Created on the first rebuild and reused afterwards; each rebuild adds it to or removes it
     * from the screen and replaces its rows.
     */
    private PreferenceCategory connectedCategory = null;
    /**
     * Request code for the detail screen; onActivityResult does not compare it and checks only the
     * result code.
     */
    private static final int REQUESTCODE = 100;
    /**
     * Style codes passed as the second argument of setMainTitle, one per status branch in
     * setConnectedNetwork: connected, needs reauthorization, being removed, and any other status
     * with an empty label.
     */
    public static final int CONNECTED_COLOR = 1;
    public static final int REAUTHORIZE_COLOR = 2;
    public static final int REMOVING_COLOR = 3;
    public static final int NO_TITLE_COLOR = 4;
    private Hashtable<Integer, String> connected = new Hashtable<>();
    /**
     * Delay in milliseconds before the next status fetch, so a pending removal is rechecked every
     * 2 seconds.
     */
    private static final int POLL_INTERVAL = 2000;
    /**
     * Written by setConnectedNetwork and read right after it in the fetch callback to decide
     * whether to schedule another fetch.
     */
    private boolean isFetchNeeded = false;

    /**
     * Inflates the list layout and attaches two footer rows below the preferences: the logout
     * button and the account deletion button, which starts with visibility GONE.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        if (v != null) {
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            // 16 dp is converted to pixels for the left and right padding; top and bottom stay 0.
            lv.setPadding(CBUtil.convertDpToPixels(16,getActivity()), 0, CBUtil.convertDpToPixels(16,getActivity()), 0);
            LayoutInflater myinflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View myFooterView = myinflater.inflate(R.layout.esc_logout_button, null, false);
            LayoutInflater linflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View deleteAccount = linflater.inflate(R.layout.remove_sig_cap, null, false);
            // Footers appear in the order they are added, so logout sits above delete.
            lv.addFooterView(myFooterView);
            lv.addFooterView(deleteAccount);
            final Button logout = (Button) myFooterView.findViewById(R.id.settings_logout);
            logout.setText(CBFont.getMuseo300Font(R.string.logout_esc));
            // Logout asks for confirmation first; the dialog is not cancelable, so only Yes or No
            // closes it.
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity()).
                            setPositiveButton(CBFont.getMuseo300Font(R.string.yes), new DialogInterface
                                    .OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Account state and stored accounts are cleared before
                                    // navigating, so HomeActivity starts with no logged-in user.
                                    // CLEAR_TOP removes activities above an existing HomeActivity,
                                    // and finish closes this one.
                                    CBAccountManager.doLogout();
                                    CBSigCapData.getInstance().deleteAllAccounts();
                                    Intent logoutIntent = new Intent(getActivity(), HomeActivity.class);
                                    logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(logoutIntent);
                                    getActivity().finish();
                                }
                            }).
                            setNegativeButton(CBFont.getMuseo300Font(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setTitle(CBFont.getMuseo700Font(R.string.logout_esc_title)).setMessage(CBFont.getMuseo300Font
                            (R.string.logout_esc_message)).
                            setCancelable(false).create().show();
                }
            });

            //To Remove Sig cap
            final Button removeButton = (Button) deleteAccount.findViewById(R.id.remove);
            removeButton.setText(CBFont.getMuseo300Font(R.string.delete_account));
            removeButton.setVisibility(View.GONE);


            // Deletion sends a request to the server. Success and error are handled the same way,
            // ending logout and showing the final message, so the user is logged out locally even
            // when the request fails.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity()).
                            setPositiveButton(CBFont.getMuseo300Font(R.string.delete), new DialogInterface
                                    .OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    CBSigCapRequests.deleteUsers(new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            CBAccountManager.finishLogout();
                                            showDeleteAccountMessage();
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError e) {
                                            CBAccountManager.finishLogout();
                                            showDeleteAccountMessage();
                                        }
                                    });
                                }
                            }).
                            setNegativeButton(CBFont.getMuseo300Font(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setTitle(CBFont.getMuseo700Font(R.string.delete_esc_title)).setMessage(CBFont
                            .getMuseo300Font(R.string.delete_esc_message)).
                            setCancelable(false).create().show();
                }
            });
        }

        return v;
    }

    /**
     * Loads the static preferences from XML and shows the loading dialog before any fetch starts;
     * onResume then starts the first fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.manage_network_preference);
        progress = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading));
    }
/**
 * Fetching connected networks
 * */
    private void getConnectedNetworks() {
        // Each call issues one fetch. The callback either rebuilds the rows and possibly schedules
        // the next call, or, on error, only clears the dialog, which ends any polling chain
        // because nothing is rescheduled.
        CBExternalPrincipalsManager.getInstance().
            fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
                @Override
                public void fetched() {
                    // The response can arrive after the fragment is detached. Returning here skips
                    // the rebuild and also stops polling, since no further fetch is posted.
                    if (ManageNetworkSettingsFragment.this.getActivity() == null) {
                        return;
                    }
                    // Only the first successful result finds the dialog; nulling the field makes
                    // later refreshes silent.
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                        progress = null;
                    }
                    setConnectedNetwork();
                    // Polling continues only while the last rebuild saw a "Removed" (pending
                    // delete) principal.
                    // The flag is reset in setConnectedNetwork before the rows are rebuilt, so one
                    // refresh with nothing removing ends the chain.
                    if(isFetchNeeded) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                /**
                                 * To check the connected network status
                                 * */
                                getConnectedNetworks();
                            }
                        };
                        // A Handler created without arguments posts to the looper of the thread
                        // running this callback, so the next fetch runs on that thread after 2000
                        // ms.
                        Handler handler = new Handler();
                        handler.postDelayed(runnable, POLL_INTERVAL);
                    }

                }

                @Override
                public void error(int errorCode) {
                    // Any exception from dismissing is printed and ignored, and finally clears the
                    // field in every case. This path schedules no retry.
                    try {
                        if (progress != null) {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        progress = null;
                    }
                }
            });
    }

    /**
     * Rebuilds the connected rows from the principals held by CBSigCapData and recomputes
     * isFetchNeeded as it goes.
     */
    private void setConnectedNetwork() {
        List<CBExternalPrincipal> connectedPrincipal = CBSigCapData.getInstance().getPrincipals();
        boolean isConnectedShow = false;
        // The category is built once with its key, layout, order and title; later calls reuse the
        // same instance.
        if (connectedCategory == null) {
            connectedCategory = new PreferenceCategory(getActivity());
            connectedCategory.setKey("connectedNetwork");
            connectedCategory.setLayoutResource(R.layout.preferece_category_layout);
            // Order 1 places the category among the preferences loaded from XML according to their
            // order values.
            connectedCategory.setOrder(1);
            connectedCategory.setTitle(CBFont.getMuseo700Font(R.string.connected_networks));
        }
        // The category is shown only when the list is non-empty and any principal is
        // "Completed" or "Running" (see isNetworkPresent).
        if(connectedPrincipal != null && connectedPrincipal.size() > 0 && isNetworkPresent(connectedPrincipal)) {
            isConnectedShow = true;
            getPreferenceScreen().addPreference(connectedCategory);
        }
        else {
            getPreferenceScreen().removePreference(connectedCategory);
        }

        // These are cleared before the null check, so a null list leaves the screen with no rows
        // and polling off.
        connectedCategory.removeAll();
        connected.clear();
        isFetchNeeded = false;

        if (connectedPrincipal == null) {
            return;
        }

        Iterator<CBExternalPrincipal> iterConnected = connectedPrincipal.iterator();
        while (iterConnected.hasNext()) {
            final CBExternalPrincipal principal = iterConnected.next();
            // A principal is skipped only when it has no oAuthUserId and its status is exactly
            // JobFailed_NeedsReoauth. For example, an empty id with status Completed still gets a
            // row, with an empty title and summary.
            if (!CBUtil.isEmpty(principal.oAuthUserId) || !principal.jobStatus.equals("JobFailed_NeedsReoauth")) {

            CBCustomPreference networkPreference = new CBCustomPreference(getActivity());
            networkPreference.setLayoutResource(R.layout.preferece_network_image_layout_large);//custom layout for preferece

            //To take account name and account type
            if (principal.oAuthUserId == null)
                principal.oAuthUserId = "";
            String emailid = principal.oAuthUserId;
            // The id is split at its first @. The part before it becomes the title, and the part
            // from the @ to the end becomes the summary. For a 12-character id with @ at index 5,
            // the title is characters 0 to 4 and the summary is characters 5 to 11, starting with
            // the @.
            String serviceName = CBUtil.isEmpty(emailid) ? "" : emailid.substring(0, emailid.indexOf("@"));
            String serviceEmailid = CBUtil.isEmpty(emailid) ? "" : emailid.substring(emailid.indexOf("@"), emailid
                    .length());

            SpannableString mainTitle = CBFont.getMuseo300Font(serviceName);
            SpannableString subTitle = CBFont.getMuseo300Font(serviceEmailid);

            // The reauthorization status is matched case-sensitively and the others ignore case. A
            // Removed row is disabled so it cannot be tapped while removal is pending, and it sets
            // the flag that schedules another fetch.
            if (principal.jobStatus.equals("JobFailed_NeedsReoauth")) {
                networkPreference.setEnabled(true);

                networkPreference.setMainTitle(getString(R.string.reauthorize_network), REAUTHORIZE_COLOR);
            } else if (principal.jobStatus.equalsIgnoreCase("Completed")) {
                networkPreference.setMainTitle(getString(R.string.connected_sig_cap), CONNECTED_COLOR);
            } else if (principal.jobStatus.equalsIgnoreCase("Removed")) {
                isFetchNeeded = true;
                networkPreference.setEnabled(false);
                networkPreference.setMainTitle(getString(R.string.removing), REMOVING_COLOR);
            } else {
                networkPreference.setMainTitle("", NO_TITLE_COLOR);
            }

            networkPreference.setTitle(mainTitle);
            networkPreference.setSummary(subTitle);
            // Each row captures its own principal and opens the detail screen with that
            // principal's context type, email and id. The static optionType on
            // SigCapAccountEmailActivity is set to reauth_network just before launch.
            networkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SigCapAccountEmailActivity.optionType = "reauth_network";
                    Intent intent = new Intent(getActivity(), ManageNetworkDetailActivity.class);
                    intent.putExtra("contextType", principal.contextType);
                    intent.putExtra("email", principal.oAuthUserId);
                    intent.putExtra("principalId", principal.externalPrincipalId);
                    startActivityForResult(intent, REQUESTCODE);
                    return true;
                }
            });

            // Only these three context types get an icon, matched ignoring case; any other type
            // shows none.
            if(principal.contextType.equalsIgnoreCase("EmailScanGmail")) {
                networkPreference.setIcon(R.drawable.network_gmail);
            }
            else if (principal.contextType.equalsIgnoreCase("EmailScanExchange")) {
                networkPreference.setIcon(R.drawable.network_exchange);
            }
            else if(principal.contextType.equalsIgnoreCase("EmailScanMicrosoftGraph")) {
                networkPreference.setIcon(R.drawable.network_microsoft);
            }



            // Rows are built for every principal that passes the filter but are attached only when
            // the category is shown. A list where every principal is Removed therefore shows no
            // rows, yet polling continues.
            if (isConnectedShow)
                connectedCategory.addPreference(networkPreference);
        }
    }
    }

    /**
     * Called from the delete request callbacks, which may fire after the fragment is detached,
     * hence the null check. Close is the only way out of the dialog; it returns to HomeActivity
     * with CLEAR_TOP and finishes this activity.
     */
    private void showDeleteAccountMessage() {
        if (getActivity() == null)
            return;
        new AlertDialog.Builder(getActivity()).
                setPositiveButton(CBFont.getMuseo300Font(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent logoutIntent = new Intent(getActivity(), HomeActivity.class);
                        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(logoutIntent);
                        getActivity().finish();
                    }
                }).setTitle(CBFont.getMuseo700Font(R.string.delete_esc_finish_title)).setMessage(CBFont
                .getMuseo300Font(R.string.delete_esc_finish_message)).
                setCancelable(false).create().show();
    }
    /**
     * Any RESULT_OK from a started activity triggers a refetch, whatever the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            getConnectedNetworks();
        }
    }

    /**
     * Fetches on every resume while online. When offline, the loading dialog from onCreate is
     * dismissed and dropped, the rows stay as they were, and no fetch or polling starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (CommonUtils.isNetworkOnline(getActivity())) {
            getConnectedNetworks();
        } else {
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                    progress = null;
                }
            }
        }
    }

    /**
     * Checks whether any principal is completed or running
     * */
    private boolean isNetworkPresent(List<CBExternalPrincipal> principalList){
        // Every element is checked, and an empty list returns false. The comparison is
        // case-sensitive, unlike the equalsIgnoreCase checks in setConnectedNetwork.
        Iterator<CBExternalPrincipal> iterPrincipal = principalList.iterator();
        while (iterPrincipal.hasNext()) {
            CBExternalPrincipal principal = iterPrincipal.next();
            // For statuses Removed and completed (lowercase c) this returns false, so the category
            // stays hidden even though setConnectedNetwork would label the second row as
            // connected.
            if(principal.jobStatus.equals("Completed") ||
                    principal.jobStatus.equals("Running")) {
                return true;
            }
        }
        return false;
    }

}
