/*
 * Shows the details of one connected network account. It reads contextType, email, principalId and
 * accessToken from the launching intent, titles the screen by account type, and hosts a
 * ManageNetworkDetailFragment built from those values. A static reference to the live instance is
 * cleared on destroy only when it still points here. When a child started with request code 1005
 * reports success, or the sign-on login's accountConnected flag is set, it passes RESULT_OK up and
 * closes.
 */
package com.elrito;

import android.content.Intent;
import android.os.Bundle;

import com.elrito.fragment.ManageNetworkDetailFragment;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;

public class ManageNetworkDetailActivity extends ParentActionBarActivity
{

    private static final String TAG = "current_frag";

    public static final String ARG_PARAM1 = "contextType";
    public static final String ARG_PARAM2 = "email";
    public static final String ARG_PARAM3 = "principalId";
    public static final String ARG_PARAM4 = "accessToken";

    /**
     * Request code that onActivityResult checks; a successful child started with it closes this
     * screen as well.
     */
    public static final int RESULT_CODE_MANAGE_NETWORK_DETAIL = 1005;

    private static ManageNetworkDetailActivity manageNetworkDetailActivity;

    public static ManageNetworkDetailActivity getInstance()
    {
        return manageNetworkDetailActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        setContentView(R.layout.activity_settings);
        String email, contextType, principalId, accessToken;
        manageNetworkDetailActivity = this;
        email = getIntent().getStringExtra(ARG_PARAM2);
        contextType = getIntent().getStringExtra(ARG_PARAM1);
        principalId = getIntent().getStringExtra(ARG_PARAM3);
        accessToken = getIntent().getStringExtra(ARG_PARAM4);


        // Expects a non-null contextType extra. Matching ignores case, so "emailscangmail" picks
        // the Gmail string, and any unlisted type leaves the title as just "Network: ".
        setActionTitle("Network: " + (contextType.equalsIgnoreCase("EmailScanGmail") ? getString(R.string.cs_connect_different_gmail) : contextType.equalsIgnoreCase("EmailScanExchange") ? getString(R.string.cs_connect_different_exchange) : contextType.equalsIgnoreCase("EmailScanMicrosoftGraph") ? getString(R.string.cs_connect_different_microsoft) : ""));
        setIcon();

        // The fragment is built on every create but committed only on a fresh start; after
        // recreation the restored fragment keeps its saved arguments.
        ManageNetworkDetailFragment manageNetworkDetailFragment = ManageNetworkDetailFragment
                .newInstance(contextType, email, principalId, accessToken);

        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().add(R.id.container, manageNetworkDetailFragment, TAG).commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (manageNetworkDetailActivity == this)
        {
            manageNetworkDetailActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case RESULT_CODE_MANAGE_NETWORK_DETAIL:
                // Either a RESULT_OK result or the static accountConnected flag counts as success,
                // so a connect that ended with another result code still closes this screen. If
                // neither holds, control falls to default and the screen stays open.
                if (requestCode == RESULT_CODE_MANAGE_NETWORK_DETAIL && (resultCode == RESULT_OK || SingleSignOnLoginActivity.accountConnected))
                {
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
            default:
                break;
        }
    }
}
