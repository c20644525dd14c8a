/*
 * Shows the screen for an unrecognized email, handing the intent's email and ESC opt-in flag to
 * SigCapEmailNotRecognizeFragment. The live instance is exposed statically, so showAccountList can
 * be called from outside to rebuild the fragment. Whichever way it closes, by Back or by a result
 * on request code 1004, it reports RESULT_OK to its caller.
 */
package com.elrito;

import android.content.Intent;
import android.os.Bundle;

import com.elrito.fragment.SigCapEmailNotRecognizeFragment;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;

public class SigCapEmailNotRecognizeActivity extends ParentActionBarActivity
{

    private static final String TAG = "current_frag";
    private static SigCapEmailNotRecognizeActivity sigCapEmailNotRecognizeActivity;
    public static final int RESULT_CODE_EMAIL_NOT_RECOGNIZE = 1004;

    public static SigCapEmailNotRecognizeActivity getInstance()
    {
        return sigCapEmailNotRecognizeActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        setContentView(R.layout.activity_sig_cap_welcome);

        setActionTitle(getResources().getString(R.string.cs_connect_different_email));

        setIcon();
        sigCapEmailNotRecognizeActivity = this;
        showAccountList();
    }

    /**
     * Each call replaces the container's fragment with a fresh one built from the original intent
     * extras, so repeated calls reset the fragment's state. The opt-in flag defaults to false when
     * absent.
     */
    public void showAccountList()
    {
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.email), getIntent().getStringExtra(getString(R.string.email)));
        bundle.putBoolean(getString(R.string.esc_opt_value), getIntent().getBooleanExtra(getString(R.string.esc_opt_value), false));

        SigCapEmailNotRecognizeFragment sigCapEmailNotRecognizeFragment = new SigCapEmailNotRecognizeFragment();
        sigCapEmailNotRecognizeFragment.setArguments(bundle);

        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out).replace(R.id.container, sigCapEmailNotRecognizeFragment, TAG).commit();
    }

    @Override
    protected void onDestroy()
    {
        if (sigCapEmailNotRecognizeActivity == this)
        {
            sigCapEmailNotRecognizeActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The result must be set before super, which finishes the activity and delivers whatever
        // result is set at that point.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Any result for this request code closes the screen, whatever the child's result code
            // was; the case then falls into default's break.
            case RESULT_CODE_EMAIL_NOT_RECOGNIZE:
                setResult(RESULT_OK);
                finish();
            default:
                break;
        }
    }
}
