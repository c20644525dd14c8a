/*
 * Opens the email signature capture welcome flow. It colours the status bar and titles the action
 * bar, may first launch the educational screen, and then hosts SigCapWelcomeFragment with the
 * intent's action string. When a child started with request code 1002 returns RESULT_OK, it closes
 * itself and opens the cards screen.
 */
package com.elrito;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.elrito.fragment.SigCapWelcomeFragment;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.fenbetec.R;

/**
 * Email Signature Capture activity, welcome screen.
 */
public class SigCapWelcomeActivity extends Activity
{

    private static final String TAG = "current_frag";

    public static final int RESULT_CODE_WELCOME = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sig_cap_welcome);

        // setStatusBarColor exists only from API 21 (Lollipop); older devices keep the default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {

            actionBar.setTitle(CBFont.forActionBar(R.string.connect_contact_saver));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        String actionType = getIntent().getStringExtra(getString(R.string.action));
        // A missing action extra becomes the empty string, so neither the isEmpty check below nor
        // the fragment argument sees null.
        if (actionType == null)
        {
            actionType = "";
        }

        // show first-time experience once
        if (!CBPreferences.isEscHelpSeen() && actionType.isEmpty())
        {
            // Started on top of this activity, which still builds its fragment underneath; nothing
            // here changes the help-seen flag.
            Intent intent = new Intent(this, ESCEducationalActivity.class);
            startActivity(intent);
        }

        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.action), actionType);

        SigCapWelcomeFragment sigCapWelcomeFragment = new SigCapWelcomeFragment();
        sigCapWelcomeFragment.setArguments(bundle);

        if (savedInstanceState == null)
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, sigCapWelcomeFragment, TAG)
                    .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case RESULT_CODE_WELCOME:
            {
                if (resultCode == RESULT_OK)
                {
                    // finish comes before startActivity. The cards screen still starts, and this
                    // one leaves the back stack, so Back from the cards does not return here.
                    finish();
                    Intent intent = new Intent(SigCapWelcomeActivity.this, ESCCardsActivity.class);
                    startActivity(intent);
                }

                break;
            }

        }
    }
}
