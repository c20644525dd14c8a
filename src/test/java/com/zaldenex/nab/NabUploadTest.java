/*
 * Drives the app's address-book and scanned-card upload end to end under Robolectric against an
 * in-process replacement server, then checks what its contacts and sync services received. Each
 * test seeds contacts through the content resolver and cards through BizCard. It starts a run from
 * the opt-in screen, from the home screen or with CircleBackTasks.startTasks, then polls the main
 * looper until the run is over. setUp resets the server and, by reflection, the static state of
 * CircleBackTasks and SBCUtil, so each test starts fresh. Assertions compare sorted "first last"
 * names, per-call batch sizes and the sync service's job reports.
 */
package com.zaldenex.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.fenbetec.BizCard;
import com.fenbetec.HomeActivity;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.TestApplication;
import com.fenbetec.ScanItem;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.ContactsProvider;
import replacement.ContactsApi;
import replacement.ReplacementServer;
import replacement.SyncServiceApi;

/** Address-book (NAB) and scanned-card upload to the replacement contacts and sync services. */
@RunWith(RobolectricTestRunner.class)
public class NabUploadTest {
    /**
     * Views of the replacement server's two services, taken again after each reset.
     */
    private ContactsApi contacts;
    private SyncServiceApi sync;

    @Before
    public void setUp() throws Exception {
        // reset follows start so each test's asserts see only its own requests.
        ReplacementServer.start();
        ReplacementServer.reset();
        contacts = ReplacementServer.contacts();
        sync = ReplacementServer.syncService();
        // Without this, a singleton or a RUNNING flag left true by an earlier test would carry
        // over, and the waits below could see a run as still going.
        clearStatic(CircleBackTasks.class, "_instance", null);
        clearStatic(CircleBackTasks.class, "RUNNING", false);
        // Looked up by name, since the class is not imported; its cached request queue goes with
        // the rest of the static state.
        clearStatic(Class.forName("com.fenbetec.util.SBCUtil"), "mRequestQueue", null);
        // Reads of the address book and the person helper's inserts both go to this provider,
        // registered for the contacts authority.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Context app = ScanBizCardApplication.getInstance();
        // The upload reads the address book, so READ_CONTACTS is granted before any run.
        shadowOf(ScanBizCardApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @Test
    public void allowingOnTheOptInScreenUploadsTheAddressBookAndTheCards() throws Exception {
        long ann = person("Ann", "Lee", "ann@acme.test");
        person("Bob", "Roy", "bob@acme.test");
        card("Cid Kay", "cid@acme.test");

        // setup brings the activity to resumed so the button exists; this test has no startTasks
        // call, so the click is what starts the run.
        Robolectric.buildActivity(SmartOcrOptinActivity.class).setup().get()
                .findViewById(R.id.smart_ocr_allow).performClick();
        // One run means one download GET seen by the sync service.
        waitForRun(1);

        assertTrue(CircleBackPreferences.getOptin());
        assertEquals(Arrays.asList("Ann Lee", "Bob Roy"), names(contacts.contacts(ContactsApi.NAB)));
        assertEquals(Arrays.asList("Cid Kay"), names(contacts.contacts(ContactsApi.SBC)));
        assertEquals(Arrays.asList("Ann Lee", "Bob Roy"), names(sync.contacts("Android")));
        // Both address-book contacts went out as a single job of one block.
        assertEquals(Arrays.asList("Android JobCompleted blocks=1 contacts=2"), sync.jobs());
        // the sync service's ids came back to the device
        assertEquals(sync.contacts("Android").get(0).get("contactId").getAsString(),
                CircleBackDB.getInstance(ScanBizCardApplication.getInstance()).getCirclebackId(ann));
        assertEquals(1, ReplacementServer.contactsApp().stats().size());
    }

    @Test
    public void aSecondRunFromHomeSendsOnlyWhatChanged() throws Exception {
        CircleBackPreferences.setOptin(true);
        long ann = person("Ann", "Lee", "ann@acme.test");
        person("Bob", "Roy", "bob@acme.test");
        card("Cid Kay", "cid@acme.test");
        // Starts a run with no screen involved; this first run only sets the baseline for the
        // changed-only upload.
        CircleBackTasks.getInstance().startTasks(false);
        waitForRun(1);

        ContentValues newName = new ContentValues();
        newName.put(StructuredName.FAMILY_NAME, "Lee-Smith");
        // Rewrites only Ann's structured-name row, matched by raw contact id and MIME type; her
        // e-mail and Bob are untouched.
        resolver().update(Data.CONTENT_URI, newName, Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[] {String.valueOf(ann), StructuredName.CONTENT_ITEM_TYPE});
        card("Dee Fox", "dee@acme.test");
        // Just creating the home screen starts the second run; waitForRun(2) waits for its
        // download.
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitForRun(2);

        // Per-call sizes in order: the first run sent 2 contacts and the second sent only the
        // renamed Ann. Cards follow the same pattern: Cid, then only the new Dee.
        assertEquals(Arrays.asList(2, 1), contacts.batches(ContactsApi.NAB));
        assertEquals(Arrays.asList(1, 1), contacts.batches(ContactsApi.SBC));
        assertEquals(Arrays.asList("Android JobCompleted blocks=1 contacts=2", "Android JobCompleted blocks=1 contacts=1"),
                sync.jobs());
        // Ann's new name replaced the old one on the sync service rather than adding a second
        // entry.
        assertEquals(Arrays.asList("Ann Lee-Smith", "Bob Roy"), names(sync.contacts("Android")));
    }

    @Test
    public void denyingOnTheOptInScreenStopsTheUpload() throws Exception {
        // Opt-in starts true, so the deny click has to be what turns it off.
        CircleBackPreferences.setOptin(true);
        person("Ann", "Lee", "ann@acme.test");
        Robolectric.buildActivity(SmartOcrOptinActivity.class).setup().get()
                .findViewById(R.id.smart_ocr_deny).performClick();

        // No download happens to count, so the wait is on the home screen finishing its start
        // instead.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's start is over (its version check shows the bell) and no upload run is going on
        waitFor(() -> home.findViewById(R.id.notifications).getVisibility() == View.VISIBLE && !running());

        assertEquals(Collections.emptyList(), contacts.received());
        assertEquals(Collections.emptyList(), sync.received());
    }

    @Test
    public void aCardNameOutsideLatin1ArrivesIntact() throws Exception {
        // Turns on the card upload that lands under "SBCScanDeviceStored" in the assert below.
        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("enable_sbc_mongo_upload", true).commit();
        CircleBackPreferences.setOptin(true);
        card("Łukasz Żak", "lukasz@acme.test");

        CircleBackTasks.getInstance().startTasks(false);
        waitForRun(1);

        // Ł and Ż have no Latin-1 code, so they would not survive a Latin-1 encoding on the way.
        assertEquals(Arrays.asList("Łukasz Żak"), names(sync.contacts("SBCScanDeviceStored")));
    }

    @Test
    public void contactsAndCardsGoOutInBatchesOf250() throws Exception {
        CircleBackPreferences.setOptin(true);
        for (int i = 1; i <= 501; i++) person("First" + i, "Last" + i, "p" + i + "@acme.test");
        for (int i = 1; i <= 251; i++) card("Card Person" + i, "c" + i + "@acme.test");

        CircleBackTasks.getInstance().startTasks(false);
        waitForRun(1);

        // 501 = 250 + 250 + 1 and 251 = 250 + 1; each count is one past a batch boundary, so each
        // last batch holds a single item.
        assertEquals(Arrays.asList(250, 250, 1), contacts.batches(ContactsApi.NAB));
        assertEquals(Arrays.asList(250, 1), contacts.batches(ContactsApi.SBC));
        // blocks=3 matches the three address-book batches, and contacts=501 counts no cards.
        assertEquals(Arrays.asList("Android JobCompleted blocks=3 contacts=501"), sync.jobs());
    }

    @Test
    public void aDownloadTheServerCachedIsClearedWithTheUsersCredentials() throws Exception {
        CircleBackPreferences.setOptin(true);
        // 501 is one more than the maxRecords=500 of the download request.
        for (int i = 1; i <= 501; i++) person("First" + i, "Last" + i, "p" + i + "@acme.test");

        CircleBackTasks.getInstance().startTasks(false);
        waitForRun(1);

        // the server's cache of the 501 contacts was deleted at the first try, so no download was repeated
        assertEquals(1, Collections.frequency(sync.received(), "GET /contacts?maxRecords=500"));
    }

    @Test
    public void cardsOfAFailedUploadGoOutOnTheNextRun() throws Exception {
        CircleBackPreferences.setOptin(true);
        card("Cid Kay", "cid@acme.test");
        String url = System.getProperty("bizcard.contacts.url");
        // The run takes the contacts service URL from this property, so a path that fails makes
        // this first card upload fail.
        System.setProperty("bizcard.contacts.url", url + "-down");
        try {
            CircleBackTasks.getInstance().startTasks(false);
            // waitForRun is not used because a failed run need not reach the download GET.
            waitFor(() -> !running() && TestApplication.tasksIdle());
        } finally {
            // Restored in finally, so a timeout does not leave the failing URL for the second run
            // or for later tests.
            System.setProperty("bizcard.contacts.url", url);
        }

        CircleBackTasks.getInstance().startTasks(false);
        waitFor(() -> !running() && TestApplication.tasksIdle());

        assertEquals(Arrays.asList("Cid Kay"), names(contacts.contacts(ContactsApi.SBC)));
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static ContentResolver resolver() {
        return ScanBizCardApplication.getInstance().getContentResolver();
    }

    /** A raw contact with a name and a work e-mail in the address book; its raw id. */
    private static long person(String first, String last, String email) {
        // The returned URI carries the new raw contact's id, which the two data rows below refer
        // to.
        long rawId = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, rawId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, first);
        name.put(StructuredName.FAMILY_NAME, last);
        resolver().insert(Data.CONTENT_URI, name);
        ContentValues mail = new ContentValues();
        mail.put(Data.RAW_CONTACT_ID, rawId);
        mail.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        mail.put(Email.ADDRESS, email);
        mail.put(Email.TYPE, Email.TYPE_WORK);
        resolver().insert(Data.CONTENT_URI, mail);
        return rawId;
    }

    private static void card(String name, String email) {
        // The card is built but not kept; the SBC asserts show that setScannedItems with true is
        // enough for the upload to find it.
        BizCard card = new BizCard(true, true);
        card.setScannedItems(new ArrayList<>(Arrays.asList(new ScanItem(name, ScanItem.Type.OCRElementTypeFirstNameLastName),
                new ScanItem(email, ScanItem.Type.OCRElementTypeEmailWork))), true);
    }

    private static List<String> names(List<JsonObject> list) {
        List<String> names = new ArrayList<>();
        for (JsonObject o : list) names.add(o.get("firstName").getAsString() + " " + o.get("lastName").getAsString());
        // Sorting makes the asserts independent of the order in which the server stored the
        // contacts.
        Collections.sort(names);
        return names;
    }

    /** Runs the main looper until the n-th run downloaded from the sync service and finished, with the reports it sent unawaited (on the app's task pool). */
    private void waitForRun(int n) throws Exception {
        // A download count alone is not enough: the run must be over and the task pool idle as
        // well.
        waitFor(() -> Collections.frequency(sync.received(), "GET /contacts?maxRecords=500") >= n && !running() && TestApplication.tasksIdle());
    }

    private static boolean running() {
        try {
            Field f = CircleBackTasks.class.getDeclaredField("RUNNING");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            // A missing field makes the test fail outright instead of reading a wrong value.
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A run that never finishes fails with "timed out" after 30 s instead of hanging the
        // suite.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs work posted to the main thread; the sleep then gives background threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            // do-while makes at least one pass, so idle(20) runs the looper once or twice.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static void clearStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // The receiver is null because the field is static.
        f.set(null, value);
    }
}
