package com.elrito;

import android.app.Activity;
import android.os.Bundle;

import com.elrito.fragment.ESCEducationalFragment;
import com.elrito.util.CBPreferences;
import com.fenbetec.R;

/**
 * The tour of the email-signature-capture screens, one ESCEducationalFragment page at a time.
 * Opening it counts as having seen the help.
 */
public class ESCEducationalActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_esc_education);
        CBPreferences.saveEscHelpSeen(true);

        if (savedInstanceState == null)
        {
            // Each page carries its own index in its arguments; the first page has none and
            // counts as index 2. screenIndex only mirrors the page last created.
            ESCEducationalFragment.screenIndex = 1;
            getFragmentManager().beginTransaction()
                    .add(R.id.container, ESCEducationalFragment.newInstance(R.layout.fragment_help_esc2), ESCEducationalFragment.TAG)
                    .commit();
        }
    }
}
