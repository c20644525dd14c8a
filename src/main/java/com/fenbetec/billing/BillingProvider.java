package com.fenbetec.billing;

/**
 * A screen that sells the premium upgrade: it hands out its BillingManager and tells whether the
 * premium product has been bought.
 */
public interface BillingProvider {
    BillingManager getBillingManager();

    boolean isPremiumPurchased();
}
