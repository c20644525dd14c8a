/*
 * Tests the WebSync settings screen and the change e-mail screen against a replacement server with
 * the app already signed in. Before each test, setUp clears the app's singletons, adds the test
 * user on the server and logs in. It then waits until the sync worker thread sleeps between
 * passes, so its first pass is over before a test acts. Tests click buttons and poll until the
 * worker's result shows in the data store, the preferences or the manager. tearDown waits for that
 * sleeping state again before stopping the worker.
 */
package com.fenbetec;

import static com.fenbetec.WebSyncTestSupport.PASSWORD;
import static com.fenbetec.WebSyncTestSupport.USER;
import static com.fenbetec.WebSyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenbetec.websync.WebSyncManager;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.ReplacementServer;
import replacement.WebSyncApi;

/** The WebSync settings screen (pause/resume, sync now, change password) and the change e-mail screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebSyncManagementJobsTest {
  /**
   * Users and cards added here are what the worker fetches when it syncs.
   */
  private WebSyncApi server;
  /**
   * The test reads this store's web-id to local-id mapping to see whether a server card has
   * arrived.
   */
  private BizCardDataStore store;

  /** Signed in to WebSync as the app's WebSync log-in does it, its sync worker through its first pass. */
  @Before
  public void setUp() throws Exception {
    // This must run before the log-in, so the WebSyncManager and request queue are built anew for
    // this test.
    WebSyncTestSupport.freshStart();
    server = ReplacementServer.webSync();
    store = ScanBizCardApplication.getInstance().getDataStore();
    server.addUser(USER, PASSWORD);
    // Calls the activity's log-in directly instead of filling in its form.
    Robolectric.buildActivity(WebsyncRegisterActivity.class).setup().get().loginToWebSync(USER, PASSWORD);
    waitFor(() -> workerIs(Thread.State.TIMED_WAITING)); // waiting for the next sync
  }

  @After
  public void tearDown() throws Exception {
    waitFor(() -> workerIs(Thread.State.TIMED_WAITING)); // not stopped inside a pass, which would leave it marked running
    WebSyncTestSupport.stopSyncWorker();
  }

  /**
   * Scans all live threads for the worker by its name. Returns false while no such thread exists,
   * so waiting on it also waits for the worker to start.
   */
  private static boolean workerIs(Thread.State state) {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("WebSync work thread") && t.getState() == state) return true;
    }
    return false;
  }

  /** A card put on the server (from another device); returns its web id. */
  private int serverCard() {
    // The card carries one data field keyed 1, and the returned web id is what later lookups use.
    return server.addCard(USER, "", WebSyncTestSupport.jpeg(WebSyncTestSupport.cardImage()), Map.of(1, "Bo Chan"));
  }

  @Test
  public void syncNowBringsTheServersNewCard() throws Exception {
    WebSyncManagementActivity screen = Robolectric.buildActivity(WebSyncManagementActivity.class).setup().get();
    assertEquals(USER, ((TextView) screen.findViewById(R.id.emailTxt)).getText().toString());
    int webId = serverCard();
    screen.findViewById(R.id.syncNow).performClick();
    // getLocalId gives -1 for an unknown web id, as the pause test shows, and a positive id once
    // the sync has stored the card.
    waitFor(() -> store.getLocalId(BizCardDataStore.WebIdObjectType.CARD, webId) > 0);
  }

  @Test
  public void pausedSyncWaitsUntilResumed() throws Exception {
    WebSyncManagementActivity screen = Robolectric.buildActivity(WebSyncManagementActivity.class).setup().get();
    ToggleButton toggle = screen.findViewById(R.id.websyncToggleWork);
    // Checked and enabled is the active state the first click turns into a pause.
    assertTrue(toggle.isChecked() && toggle.isEnabled());

    toggle.performClick();
    assertTrue(WebSyncManager.getInstance().isPaused());
    assertEquals("Pause", ((TextView) screen.findViewById(R.id.statusView)).getHint().toString());
    int webId = serverCard();
    screen.findViewById(R.id.syncNow).performClick();
    // Untimed WAITING differs from the TIMED_WAITING of a normal sleep, so the store check below
    // runs only after the worker has stopped here.
    waitFor(() -> workerIs(Thread.State.WAITING)); // held by the pause
    assertEquals(-1, store.getLocalId(BizCardDataStore.WebIdObjectType.CARD, webId));

    // No further sync-now click follows, so the card can only come from the resumed worker.
    toggle.performClick();
    assertEquals("Active", ((TextView) screen.findViewById(R.id.statusView)).getHint().toString());
    waitFor(() -> store.getLocalId(BizCardDataStore.WebIdObjectType.CARD, webId) > 0);
  }

  @Test
  public void changePasswordOpensItsScreen() throws Exception {
    WebSyncManagementActivity screen = Robolectric.buildActivity(WebSyncManagementActivity.class).setup().get();
    screen.findViewById(R.id.change_passwd).performClick();
    // Only the started intent's target class is checked; Robolectric records the intent without
    // running that screen.
    assertEquals(WebSyncChangePasswordActivity.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void changedEmailSignsTheSyncInAgainUnderIt() throws Exception {
    // The account must exist on the server under the new address, and its id is what the worker
    // must end up signed in as.
    int renamed = server.addUser("ann.new@acme.test", PASSWORD); // the address as changed on the account
    WebSyncChangeEmailActivity screen = Robolectric.buildActivity(WebSyncChangeEmailActivity.class).setup().get();
    EditText email = screen.findViewById(R.id.change_email_text);
    email.setText("ann.new@acme");
    screen.findViewById(R.id.change_email_button).performClick();
    // The malformed address brings up this dialog and leaves the stored e-mail unchanged.
    assertEquals("Invalid Email Address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertEquals(USER, ScanBizCardApplication.getInstance().getSharedPreferences().getString("websync_email", ""));

    email.setText("ann.new@acme.test");
    screen.findViewById(R.id.change_email_button).performClick();
    assertEquals("ann.new@acme.test", ScanBizCardApplication.getInstance().getSharedPreferences().getString("websync_email", ""));
    assertTrue(screen.isFinishing());
    WebSyncManager manager = WebSyncManager.getInstance();
    // The re-sign-in runs on the worker thread, so the test polls, and the null check covers the
    // time while webSyncLogic is not yet set.
    waitFor(() -> manager.webSyncLogic != null && manager.webSyncLogic.webSyncRpcWrap.userData.userId == renamed);
  }

  @Test
  public void emailChangedToALongDomainThenALogInKeepsOneSyncWorker() throws Exception {
    int renamed = server.addUser("ann.new@acme.travel", PASSWORD);
    WebSyncChangeEmailActivity screen = Robolectric.buildActivity(WebSyncChangeEmailActivity.class).setup().get();
    ((EditText) screen.findViewById(R.id.change_email_text)).setText("ann.new@acme.travel");
    screen.findViewById(R.id.change_email_button).performClick();
    assertEquals("ann.new@acme.travel", ScanBizCardApplication.getInstance().getSharedPreferences().getString("websync_email", ""));
    WebSyncManager manager = WebSyncManager.getInstance();
    waitFor(() -> manager.webSyncLogic != null && manager.webSyncLogic.webSyncRpcWrap.userData.userId == renamed);

    // A second log-in with the changed address while the existing worker is still alive.
    Robolectric.buildActivity(WebsyncRegisterActivity.class).setup().get().loginToWebSync("ann.new@acme.travel", PASSWORD);
    // Counts every live thread with the worker's name; exactly one must remain.
    assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("WebSync work thread")).count());
  }
}
