package com.fenbetec.billing;

import com.android.billingclient.api.Purchase;
import com.fenbetec.VersionUtils;

import java.util.List;

/**
 * Keeps what a screen shows of its in-app purchases: BillingManager reports the purchases owned to
 * the update listener, and isPremiumPurchased reads back whether the premium product is among them;
 * a bought premium product grants premium.
 */
public class InAppViewController {

    private static final String PREMIUM_PRODUCT = "premium";

    private final UpdateListener mUpdateListener = new UpdateListener();

    private boolean mIsPremium;

    public BillingManager.BillingUpdatesListener getUpdateListener() {
        return mUpdateListener;
    }

    public boolean isPremiumPurchased() {
        return mIsPremium;
    }

    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            boolean premium = false;
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(PREMIUM_PRODUCT)) {
                    premium = true;
                }
            }
            mIsPremium = premium;
            if (premium) {
                VersionUtils.setUpgradeForever();
            }
        }
    }
}
