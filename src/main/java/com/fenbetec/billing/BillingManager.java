/*
 * The constructor builds the client and connects at once. On the first successful connection it
 * tells the update listener that setup is done, fetches the premium product's details into
 * mPremiumDetails and queries the owned purchases. Later requests go through
 * executeServiceRequest, which reconnects when the client has dropped. Owned purchases collect in
 * mPurchases: a query rebuilds it from scratch, a finished purchase flow adds to it, and both pass
 * that same list to the update listener. All of Play's answers arrive in asynchronous callbacks,
 * so no method here returns a result directly.
 */
package com.fenbetec.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's wrapper of Play Billing: connects a BillingClient, looks up the premium product (its
 * price goes to the SkuListener), starts a product's purchase flow, and reports the purchases owned
 * to the BillingUpdatesListener after every query and every finished purchase flow. Only purchases
 * in the PURCHASED state count; a pending one is reported once Play finishes it.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * The product looked up on connection; InAppViewController looks for the same id among the
     * purchases.
     */
    private static final String PREMIUM_PRODUCT = "premium";

    /** Told when the client is connected and whenever the purchases owned are known anew. */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /** Told the premium product's details (its price) once they are known. */
    public interface SkuListener {
        void onSkuDetailsLoaded(ProductDetails productDetails);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    /**
     * Holds the purchases in the PURCHASED state. queryPurchases clears and refills it, and a
     * finished purchase flow adds to what the last query left.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Set true only by a setup that answers OK and false on a disconnect; executeServiceRequest
     * reads it to decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;
    /** The result of the last connection attempt; not OK until the client has connected. */
    private int mBillingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
    private SkuListener mSkuListener;
    private ProductDetails mPremiumDetails;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Enabling pending one-time purchases lets Play report a purchase that is not yet paid;
        // handlePurchase skips it until it comes back in the PURCHASED state.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // This runs only if the first connection answers OK. If it fails, the update listener is
        // never told that setup finished, and no details or purchases are loaded until a later
        // request reconnects.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                queryProductDetails(PREMIUM_PRODUCT, BillingClient.ProductType.INAPP, new ProductDetailsListener() {
                    @Override
                    public void onProductDetails(ProductDetails details) {
                        // Cached so that a SkuListener set after the details arrive still gets
                        // them, through setSkuListener.
                        mPremiumDetails = details;
                        if (mSkuListener != null) {
                            mSkuListener.onSkuDetailsLoaded(details);
                        }
                    }
                });
                queryPurchases();
            }
        });
    }

    /**
     * A listener set before the details arrive is told when they come; one set after is told at
     * once from the cache.
     */
    public void setSkuListener(SkuListener skuListener) {
        mSkuListener = skuListener;
        if (mPremiumDetails != null) {
            skuListener.onSkuDetailsLoaded(mPremiumDetails);
        }
    }

    /**
     * Stays SERVICE_DISCONNECTED until the first connection attempt has finished.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /** Starts Play's purchase screen for the product, once its details are known. */
    public void initiatePurchaseFlow(final String productId, final String productType) {
        // The product's details are fetched anew on every call. If Play returns none, no purchase
        // screen opens and only a warning is logged.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                queryProductDetails(productId, productType, new ProductDetailsListener() {
                    @Override
                    public void onProductDetails(ProductDetails details) {
                        BillingFlowParams params = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(details).build()))
                                .build();
                        // The result only tells whether the screen opened; the outcome of the
                        // purchase itself comes later to onPurchasesUpdated.
                        BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "Purchase flow of " + productId + " not started: " + result);
                        }
                    }
                });
            }
        });
    }

    /** Asks Play for the one-time products owned and reports them. */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build();
                mBillingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                    // On a failed query the list and the listener are left as they were.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.w(TAG, "Purchases query failed: " + billingResult);
                        return;
                    }
                    // Cleared first so the list holds just what Play reports as owned now. For
                    // example, one PURCHASED and one PENDING purchase leave one entry.
                    mPurchases.clear();
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                    // The listener receives the manager's own list, which the next query clears
                    // and refills.
                    mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
                });
            }
        });
    }

    /** Play's answer to a purchase flow. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // Only an OK answer with a purchase list updates the list and the listener; cancelling and
        // errors are logged only.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "Purchase flow cancelled by the user");
        } else {
            Log.w(TAG, "Purchase flow ended without a purchase: " + billingResult);
        }
    }

    /** Keeps a bought product; Play refunds one that is not acknowledged within three days. */
    private void handlePurchase(Purchase purchase) {
        // Pending purchases, and any other state that is not PURCHASED, are left out of the list.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        mPurchases.add(purchase);
        // The purchase stays in the list even if the acknowledgement then fails; that failure is
        // only logged.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.acknowledgePurchase(params, result -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Purchase not acknowledged: " + result);
                }
            });
        }
    }

    private interface ProductDetailsListener {
        void onProductDetails(ProductDetails details);
    }

    /**
     * Asks for one product; the listener is called only on an OK answer with at least one detail,
     * and then with the first one.
     */
    private void queryProductDetails(final String productId, String productType, final ProductDetailsListener listener) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(productType).build()))
                .build();
        mBillingClient.queryProductDetailsAsync(params, (billingResult, detailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList.isEmpty()) {
                Log.w(TAG, "No details of product " + productId + ": " + billingResult);
                return;
            }
            listener.onProductDetails(detailsList.get(0));
        });
    }

    /** Runs the request now if the client is connected, else after connecting; not at all if that fails. */
    private void executeServiceRequest(Runnable request) {
        // After a disconnect the flag is false, so the request waits for a new connection and is
        // dropped if that connection fails.
        if (mIsServiceConnected) {
            request.run();
        } else {
            startServiceConnection(request);
        }
    }

    /**
     * Each call starts a new connection attempt; onConnected runs only when the attempt answers
     * OK.
     */
    private void startServiceConnection(final Runnable onConnected) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Recorded on every attempt, so getBillingClientResponseCode shows the latest
                // outcome, whether OK or not.
                mBillingClientResponseCode = billingResult.getResponseCode();
                if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                } else {
                    Log.w(TAG, "Billing unavailable: " + billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Makes the next request go through startServiceConnection again.
                mIsServiceConnected = false;
            }
        });
    }
}
