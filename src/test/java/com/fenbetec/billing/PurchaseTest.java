/*
 * Exercises in-app purchase handling with no Play Store present. Purchase updates are fed straight
 * into BillingManager.onPurchasesUpdated, and the resulting premium state is read from
 * InAppViewController, HomeActivity and VersionUtils. One test follows premium into batch
 * add-to-contacts, counting the raw contacts written to a replacement contacts provider. The
 * @Before and @After methods null two static fields by reflection, because a cached preferences
 * provider or premium answer would otherwise carry from one test into the next in the same JVM.
 */
package com.fenbetec.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenbetec.AddToContactsActivity;
import com.fenbetec.BizCard;
import com.fenbetec.HomeActivity;
import com.fenbetec.R;
import com.fenbetec.ScanItem;
import com.fenbetec.VersionUtils;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import replacement.ContactsProvider;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** Home's version check goes to the replacement; the provider forgets an earlier test's preferences. */
    @Before
    public void freshStart() throws Exception {
        // Must start before HomeActivity is built in a test, since Home's version check calls it.
        ReplacementServer.start();
        // Nulling the static singleton makes the next access build a new provider over this test's
        // preferences.
        Field instance = SharePrefsDataProvider.class.getDeclaredField("instance_");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** VersionUtils keeps a premium answer in a static field: forget it, as a new install would. */
    @After
    public void forgetPremium() throws Exception {
        // The field holds a reference, since setting null would fail on a primitive; false would
        // instead be a remembered non-premium answer.
        Field premium = VersionUtils.class.getDeclaredField("_isPremium");
        premium.setAccessible(true);
        premium.set(null, null);
    }

    /** Job: Home's Purchase button. Play Billing finds no Play Store here: nothing is bought. */
    @Test
    public void purchaseFromHomeTakesTheUnpaidPath() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View purchase = home.findViewById(R.id.purchase);

        purchase.performClick();
        // The click's billing work is posted to the main looper and runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // The billing client's setup answer is BILLING_UNAVAILABLE here, so no purchase flow
        // starts and every premium flag stays false.
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, home.getBillingManager().getBillingClientResponseCode());
        assertFalse(home.isPremiumPurchased());
        assertFalse(VersionUtils.isPremium());
        // The Purchase button is still shown because the app is not premium.
        assertEquals(View.VISIBLE, purchase.getVisibility());
    }

    /** A purchase reported by Play (here: the test's own call) makes premium only when it is the premium product, bought. */
    @Test
    public void onlyABoughtPremiumProductCounts() throws JSONException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppViewController controller = new InAppViewController();
        // The manager reports purchases to the controller's listener, so the controller's flag
        // reflects what onPurchasesUpdated accepted.
        BillingManager manager = new BillingManager(activity, controller.getUpdateListener());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        // State 4 is pending, so the right product alone is not enough.
        manager.onPurchasesUpdated(ok, Collections.singletonList(purchase("premium", 4)));    // pending
        assertFalse(controller.isPremiumPurchased());
        // Bought, but under a different product id.
        manager.onPurchasesUpdated(ok, Collections.singletonList(purchase("credits", 0)));
        assertFalse(controller.isPremiumPurchased());
        // A cancelled result with a null list must neither throw nor set premium.
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        assertFalse(controller.isPremiumPurchased());

        // Only the premium id together with state 0 turns the flag on.
        manager.onPurchasesUpdated(ok, Collections.singletonList(purchase("premium", 0)));
        assertTrue(controller.isPremiumPurchased());
    }

    /** Job: a purchase Play reports as completed to Home's billing makes the app premium, and premium-only work runs. */
    @Test
    public void aCompletedPurchaseOnHomeUnlocksPremiumWork() throws JSONException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Home's own billing manager is used, so the answer reaches the static premium flag in
        // VersionUtils.
        home.getBillingManager().onPurchasesUpdated(ok, Collections.singletonList(purchase("premium", 0)));
        assertTrue(VersionUtils.isPremium());

        // adding several cards to the address book at once, outside the US store, is premium work
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Both contact permissions are granted so the save can write and the test can query.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        long[] cards = new long[2];
        for (int i = 0; i < cards.length; i++) {
            // Each card is created with one name item, and its id is collected for the batch
            // extra.
            BizCard card = new BizCard(true, true);
            card.setScannedItems(new ArrayList<>(Collections.singletonList(new ScanItem("Person " + i, ScanItem.Type.OCRElementTypeFirstNameLastName))));
            cards[i] = card.getId();
        }
        // The batch flag and a long array of card ids open the screen for both cards at once.
        Intent add = new Intent(home, AddToContactsActivity.class).putExtra("isBatchMode", true).putExtra("card_id", cards);
        AddToContactsActivity screen = Robolectric.buildActivity(AddToContactsActivity.class, add).setup().get();
        screen.findViewById(R.id.contactSaveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Two raw contacts, one per card, show that the whole batch was saved.
        try (Cursor c = screen.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    /** Play's purchase JSON: purchaseState 0 is bought, 4 pending. */
    private static Purchase purchase(String productId, int state) throws JSONException {
        // Minimal purchase JSON; the token is derived from the product id, and acknowledged is set
        // true.
        JSONObject json = new JSONObject().put("productId", productId).put("purchaseState", state)
                .put("purchaseToken", "token-" + productId).put("acknowledged", true);
        return new Purchase(json.toString(), "");
    }
}
