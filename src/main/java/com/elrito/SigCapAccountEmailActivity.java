/*
 * Hosts the account-email fragment for connecting a different email. It passes the launching
 * intent's action string both into the fragment's arguments and into the static optionType. It
 * watches request code 1000: a child's RESULT_OK, or the accountConnected flag from the sign-on
 * login, makes it return RESULT_OK and finish.
 */
package com.elrito;

import android.content.Intent;
import android.os.Bundle;

import com.elrito.fragment.SigCapAccountEmailFragment;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;

public class SigCapAccountEmailActivity extends ParentActionBarActivity
{

    private static final String TAG = "current_frag";
    private static SigCapAccountEmailActivity sigCapAccountEmailActivity;
    public static final int RESULT_CODE_ACCOUNT_EMAIL = 1000;
    /**
     * Static value shared across the app; this class only declares it.
     */
    public static int contextTypeValue = 0;
    /**
     * Overwritten with the action extra on each onCreate, and becomes null when the intent carries
     * no such extra.
     */
    public static String optionType = "";

    public static SigCapAccountEmailActivity getInstance()
    {
        return sigCapAccountEmailActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        setContentView(R.layout.activity_sig_cap_welcome);

        setActionTitle(getResources().getString(R.string.cs_connect_different_email));

        setIcon();
        sigCapAccountEmailActivity = this;
        optionType = getIntent().getStringExtra(getString(R.string.action));
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.action), getIntent().getStringExtra(getString(R.string.action)));

        SigCapAccountEmailFragment sigCapAccountEmailFragment = new SigCapAccountEmailFragment();
        sigCapAccountEmailFragment.setArguments(bundle);

        // Uses replace with no savedInstanceState check, so after recreation a fresh faded-in
        // fragment replaces the restored one instead of stacking on it.
        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out).replace(R.id.container, sigCapAccountEmailFragment, TAG).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case RESULT_CODE_ACCOUNT_EMAIL:
                if (requestCode == RESULT_CODE_ACCOUNT_EMAIL && (resultCode == RESULT_OK || SingleSignOnLoginActivity.accountConnected))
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
