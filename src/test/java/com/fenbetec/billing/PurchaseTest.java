package com.fenbetec.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenbetec.HomeActivity;
import com.fenbetec.R;
import com.fenbetec.VersionUtils;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** Home's version check goes to the replacement; the provider forgets an earlier test's preferences. */
    @Before
    public void freshStart() throws Exception {
        ReplacementServer.start();
        Field instance = SharePrefsDataProvider.class.getDeclaredField("instance_");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Job: Home's Purchase button. Play Billing finds no Play Store here: nothing is bought. */
    @Test
    public void purchaseFromHomeTakesTheUnpaidPath() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View purchase = home.findViewById(R.id.purchase);

        purchase.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, home.getBillingManager().getBillingClientResponseCode());
        assertFalse(home.isPremiumPurchased());
        assertFalse(VersionUtils.isPremium());
        assertEquals(View.VISIBLE, purchase.getVisibility());
    }

    /** A purchase reported by Play (here: the test's own call) makes premium only when it is the premium product, bought. */
    @Test
    public void onlyABoughtPremiumProductCounts() throws JSONException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppViewController controller = new InAppViewController();
        BillingManager manager = new BillingManager(activity, controller.getUpdateListener());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        manager.onPurchasesUpdated(ok, Collections.singletonList(purchase("premium", 4)));    // pending
        assertFalse(controller.isPremiumPurchased());
        manager.onPurchasesUpdated(ok, Collections.singletonList(purchase("credits", 0)));
        assertFalse(controller.isPremiumPurchased());
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        assertFalse(controller.isPremiumPurchased());

        manager.onPurchasesUpdated(ok, Collections.singletonList(purchase("premium", 0)));
        assertTrue(controller.isPremiumPurchased());
    }

    /** Play's purchase JSON: purchaseState 0 is bought, 4 pending. */
    private static Purchase purchase(String productId, int state) throws JSONException {
        JSONObject json = new JSONObject().put("productId", productId).put("purchaseState", state)
                .put("purchaseToken", "token-" + productId).put("acknowledged", true);
        return new Purchase(json.toString(), "");
    }
}
