package com.elrito;

import android.content.Intent;
import android.os.Bundle;

import com.elrito.fragment.ESCProblemFragment;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;

/**
 * Lets the user report a problem with a captured signature: not a contact, or incorrect details.
 * Either screen's RESULT_OK closes this one with RESULT_OK.
 */
public class ESCProblemActivity extends ParentActionBarActivity
{

    private static final String TAG = "current_frag";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setIcon();

        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ESCProblemFragment(), TAG)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
