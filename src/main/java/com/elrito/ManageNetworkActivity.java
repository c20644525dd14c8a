/*
 * Hosts the network-management settings fragment under an action bar and exposes the live instance
 * through a static accessor. The static is set in onCreate. onDestroy clears it only if it still
 * points to this instance, so a newer instance created before an older one is destroyed stays
 * reachable.
 */
package com.elrito;

import android.os.Bundle;

import com.elrito.fragment.ManageNetworkSettingsFragment;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;

public class ManageNetworkActivity extends ParentActionBarActivity
{

    private static final String TAG = "current_frag";
    private static ManageNetworkActivity manageNetworkActivity;

    public static ManageNetworkActivity getInstance()
    {
        return manageNetworkActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        setContentView(R.layout.activity_settings);

        setActionTitle(getResources().getString(R.string.manage_network));

        setIcon();
        manageNetworkActivity = this;
        // After recreation the fragment manager restores the existing fragment, so adding one only
        // on a fresh start avoids two stacked copies.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ManageNetworkSettingsFragment(), TAG)
                    .commit();
    }

    @Override
    protected void onDestroy()
    {
        if (manageNetworkActivity == this)
        {
            manageNetworkActivity = null;
        }
        super.onDestroy();
    }
}
