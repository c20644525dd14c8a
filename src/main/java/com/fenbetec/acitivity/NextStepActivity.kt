/*
 * Shows the next-steps screen after scanning, with a custom action bar and billing setup. onCreate
 * inflates a custom bar whose home button flags the scan flow in shared preferences and closes the
 * screen. It then creates InAppViewController and a BillingManager fed by the controller's update
 * listener. Each onResume refreshes purchases once the billing client reports OK, and the
 * BillingProvider methods hand the manager and the premium state to callers.
 */
package com.fenbetec.acitivity

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import com.fenbetec.ParentActionBarActivity
import com.fenbetec.R
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.billing.BillingManager
import com.fenbetec.billing.BillingProvider
import com.fenbetec.billing.InAppViewController

class NextStepActivity : ParentActionBarActivity(), AdapterView.OnItemClickListener, BillingProvider {
    private val REQUEST_ADD_CONTACT = 1001
    private val REQUEST_EXPORT = 1002
    private val REQUEST_QUICK_INTRO = 1003

    private lateinit var mBillingManager: BillingManager
    private lateinit var mViewController: InAppViewController

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_next_step)

        val inflater = LayoutInflater.from(this)
        val cv = inflater.inflate(R.layout.custom_action_bar_export, null)

        val context = this
        val reload = cv.findViewById<View>(R.id.reload) as ImageView
        reload.setImageResource(R.drawable.ic_action_home)
        reload.visibility = View.VISIBLE
        // The flag is written with apply, which saves asynchronously, before finish closes this
        // screen.
        reload.setOnClickListener {
            ScanBizCardApplication.getInstance().sharedPreferences
                    .edit()
                    .putBoolean("from_scan_flow", true)
                    .apply()
            finish()
        }

        val title = cv.findViewById<View>(R.id.title) as TextView
        title.text = "Next Steps"


        val actionBar = supportActionBar
        if (actionBar != null) {
            // Passing only DISPLAY_SHOW_CUSTOM turns off the default title and home display, so
            // only the inflated view shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            actionBar.setCustomView(cv)
            actionBar.elevation = 0f
            actionBar.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.actionbar_color)))
        }


        mViewController = InAppViewController()

        // The controller must exist first because its update listener is passed to the manager.
        mBillingManager = BillingManager(this, mViewController.getUpdateListener())

    }

    override fun onResume() {
        super.onResume()
        // 0 is the billing client's OK response code
        if (mBillingManager.billingClientResponseCode == 0) {
            mBillingManager.queryPurchases()
        }
    }

    /**
     * Calling this before onCreate throws, since mBillingManager is lateinit.
     */
    override fun getBillingManager(): BillingManager {
        return mBillingManager
    }

    override fun isPremiumPurchased(): Boolean {
        return mViewController.isPremiumPurchased
    }

}
