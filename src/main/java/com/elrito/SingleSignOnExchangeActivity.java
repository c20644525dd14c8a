/*
 * Hosts SingleSignOnExchangeFragment for an Exchange sign-on, forwarding the intent's action,
 * view, email, ESC opt-in and context type value as fragment arguments. On Back it finishes as
 * usual, then sends a "network authorization completed" event with error "cancel" through
 * SBCAnalytics. The event's properties come from the same values plus the connected
 * signature-capture accounts.
 */
package com.elrito;

import android.os.Bundle;

import com.elrito.data.CBSigCapData;
import com.elrito.fragment.SingleSignOnExchangeFragment;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.util.SBCAnalytics;

import ezvcard.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleSignOnExchangeActivity extends ParentActionBarActivity
{

    private static final String TAG = "current_frag";
    /**
     * actionType and view start empty and are overwritten only when the intent has the extra, so
     * they stay empty rather than null when it is absent.
     */
    private String actionType = "", view = "", email;
    private boolean optEsc;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        setContentView(R.layout.activity_sig_cap_welcome);

        setActionTitle(getResources().getString(R.string.sso_option_exchange));
        setIcon();

        email = getIntent().getStringExtra(getString(R.string.email));
        optEsc = getIntent().getBooleanExtra(getString(R.string.esc_opt_value), false);

        if (getIntent().hasExtra(getString(R.string.action)))
        {
            actionType = getIntent().getStringExtra(getString(R.string.action));
        }
        if (getIntent().hasExtra(getString(R.string.view_key)))
        {
            view = getIntent().getStringExtra(getString(R.string.view_key));
        }

        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.action), actionType);
        bundle.putString(getString(R.string.view_key), view);
        bundle.putBoolean(getString(R.string.esc_opt_value), optEsc);
        bundle.putString(getString(R.string.email), email);
        // When the caller gives no context type value, the default depends on the opt-in: 280 with
        // it, 260 without.
        bundle.putInt(getString(R.string.context_type_value), getIntent().getIntExtra(getString(R.string.context_type_value), optEsc ? 280 : 260));

        SingleSignOnExchangeFragment singleSignOnExchangeFragment = new SingleSignOnExchangeFragment();
        singleSignOnExchangeFragment.setArguments(bundle);

        // replace with no savedInstanceState check means a recreation swaps the restored fragment
        // for a fresh one built from the same intent.
        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out).replace(R.id.container, singleSignOnExchangeFragment, TAG).commit();
    }

    @Override
    public void onBackPressed()
    {
        // super runs first and finishes the activity; the event is logged afterwards from this
        // instance's fields and intent.
        super.onBackPressed();
        JSONObject properties = new JSONObject();
        try
        {
            // An empty action is reported as type "new".
            properties.put("type", actionType.isEmpty() ? "new" : actionType);
            properties.put("sso", "true");
            properties.put("registration", getIntent().getBooleanExtra(getString(R.string.registration_key), false));
            properties.put("enablesigcapture", optEsc);
            properties.put("view", view);
            properties.put("network", "exchange");
            properties.put("error", "cancel");
            properties.put("new user", false);
            // Account entries are joined with ", "; for example, two accounts a and b give "a, b".
            properties.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
        }
        catch (JSONException e)
        {
            // A JSON failure only prints the trace; the event is still sent with whatever
            // properties were set before it.
            e.printStackTrace();
        }
        SBCAnalytics.getInstance().addMixpanelWithParam("network authorization completed", properties);
    }
}
