/*
 * Robolectric tests that drive the app's signature-capture screens against a replacement server,
 * clicking views and handing activity results back by hand. Each test resets the server, the
 * capture state and a counter of the app's queued requests. waitFor runs the main looper until the
 * test's condition holds and that counter is back at zero, and tearDown waits the same way so that
 * a late answer can't reach the next test. Tests seed the server first, sign in through signIn or
 * expiredLogin, and follow each activity the app starts with started and open.
 */
package com.elrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBExternalSourceInfoBean;
import com.elrito.core.CBAccountManager;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.core.CBSigCapManager;
import com.elrito.data.CBSigCapData;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.fenbetec.HomeActivity;
import com.android.volley.RequestQueue;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.SplashScreen;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import replacement.CircleBackApi;
import replacement.ReplacementServer;

/** The email-signature-capture jobs, through the screens, against the CircleBack replacement. */
@RunWith(RobolectricTestRunner.class)
public class ESCJobsTest {
  /**
   * The account used throughout; signIn and expiredLogin make it both the user and that user's own
   * connected mailbox.
   */
  private static final String USER = "ann@acme.example";
  /** Requests of the app's queue not yet finished (their answers not yet handed to the app). */
  private static final AtomicInteger inFlight = new AtomicInteger();
  /**
   * The replacement server's API, reset before each test.
   */
  private CircleBackApi server;

  @Before
  public void setUp() throws Exception {
    ReplacementServer.start();
    ReplacementServer.reset();
    server = ReplacementServer.circleBack();
    SigCapTestState.clear();
    // Zeroed before the listener is added, so requests left over from an earlier test can't keep
    // the count above zero.
    inFlight.set(0);
    // Counts up when the app's request queue takes a request and down when it finishes one;
    // waitFor returns only once the count is back at zero.
    CBUtil.getRequestQueue().addRequestEventListener((request, event) -> {
      if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
      if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
    });
    CBPreferences.saveEscHelpSeen(true);
  }

  /** Lets what the last step started finish, so that none of it answers into the next test. */
  @After
  public void tearDown() throws Exception {
    // A condition that always holds, so this only waits until no request is in flight.
    waitFor(() -> true);
    // Stops the capture manager's timer so that it can't fire into the next test.
    CBSigCapManager.stopTimer();
  }

  @Test
  public void splashLooksUpGeoIpAndResumesAnExpiredSession() throws Exception {
    // The stored token has expired, so the splash flow has to resume the session.
    String expired = expiredLogin();
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("UserOptForAccCreation", false).commit();

    Robolectric.buildActivity(SplashScreen.class).setup();
    // The splash screen must start HomeActivity; otherwise started fails with a timeout.
    started(HomeActivity.class);

    assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("isUSAStore", false));
    assertTrue(server.received().contains("POST /users/resume"));
    // A changed stored token shows that the resume issued a new one.
    assertFalse(expired.equals(CBPreferences.getLoginToken()));
    assertEquals(Collections.singletonList(USER), CBSigCapData.getInstance().getAccounts());
  }

  @Test
  public void welcomeConnectsAMicrosoftMailboxAndListsItsSignatures() throws Exception {
    String mailbox = "bob@contoso.example";
    // The lookup for this domain answers with the provider type given here, which decides the
    // sign-on path the app takes.
    server.addDomain("contoso.example", "microsoft", false);
    server.addOAuthCode(mailbox, mailbox); // the ADAL stand-in's code is the address
    server.addSignature(mailbox, "Cara", "Diaz", "Acme", "CTO", "cara@acme.example", "+1 555 0100");

    SigCapWelcomeActivity welcome = Robolectric.buildActivity(SigCapWelcomeActivity.class).setup().get();
    welcome.findViewById(R.id.btnConnect).performClick();
    SingleSignOnActivity sso = open(SingleSignOnActivity.class);
    sso.findViewById(R.id.sso_option_microsoft).performClick();
    // Runs the click so the address dialog is shown before it is read.
    idle();
    // The latest alert asks for the address; its view is the EditText filled in next.
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(ask).getView()).setText(mailbox);
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    SingleSignOnLoginActivity login = open(SingleSignOnLoginActivity.class);
    // Done once the login screen has finished and the mailbox's one signature has been fetched
    // into the app.
    waitFor(() -> login.isFinishing() && CBSigCapData.getInstance().getContactCount() == 1);
    // Results go back innermost first: the login screen's to the sign-on screen, then the sign-on
    // screen's to the welcome screen.
    returnResult(sso, login);
    returnResult(welcome, sso);

    ESCCardsActivity cards = open(ESCCardsActivity.class);
    // The server now lists the new mailbox as the only principal of its own user.
    assertEquals(Collections.singletonList(mailbox), server.principals(mailbox));
    assertEquals("Cara Diaz", ((TextView) cards.cards.get(0).findViewById(R.id.name)).getText().toString().trim());
  }

  @Test
  @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS (AppAuth needs https) fails with Conscrypt's EC parameters
  public void googleOptionOfTheSignOnScreenConnectsTheMailboxThroughAppAuth() throws Exception {
    String mailbox = "gail@gsuite.example";
    server.addDomain("gsuite.example", "google", false);
    ReplacementServer.google().addAccount(mailbox);
    server.addSignature(mailbox, "Cara", "Diaz", "Acme", "CTO", "cara@acme.example", "+1 555 0100");
    // Without a browsable http/https activity, the authorization request has nothing to open in.
    installBrowser();

    SigCapWelcomeActivity welcome = Robolectric.buildActivity(SigCapWelcomeActivity.class).setup().get();
    welcome.findViewById(R.id.btnConnect).performClick();
    SingleSignOnActivity sso = open(SingleSignOnActivity.class);
    sso.findViewById(R.id.sso_option_google).performClick();
    SingleSignOnLoginActivity login = open(SingleSignOnLoginActivity.class);
    // The first login screen finishes once it has handed off to AppAuth; the redirect starts a
    // second one, which finishes the connection.
    waitFor(login::isFinishing);
    browse();
    SingleSignOnLoginActivity redirected = open(SingleSignOnLoginActivity.class);
    waitFor(() -> redirected.isFinishing() && CBSigCapData.getInstance().getContactCount() == 1);
    returnResult(sso, login);
    returnResult(welcome, sso);

    ESCCardsActivity cards = open(ESCCardsActivity.class);
    assertEquals(Collections.singletonList(mailbox), server.principals(mailbox));
    // The principal's context type shows which sign-on path connected the mailbox.
    assertEquals("EmailScanGmail", CBSigCapData.getInstance().getPrincipals().get(0).contextType);
    assertEquals("Cara Diaz", ((TextView) cards.cards.get(0).findViewById(R.id.name)).getText().toString().trim());
  }

  @Test
  public void exchangeFormOfTheSignOnScreenConnectsTheMailboxForCapture() throws Exception {
    String mailbox = "eve@exch.example";
    server.addDomain("exch.example", "exchange", false);
    server.addMailbox(mailbox, "secret", false);

    // Starts at the sign-on screen directly, without the welcome screen.
    SingleSignOnActivity sso = Robolectric.buildActivity(SingleSignOnActivity.class).setup().get();
    sso.findViewById(R.id.sso_option_exchange).performClick();
    SingleSignOnLoginActivity login = open(SingleSignOnLoginActivity.class);
    SingleSignOnExchangeActivity form = open(SingleSignOnExchangeActivity.class);
    submitExchangeForm(form, mailbox, "secret");
    waitFor(form::isFinishing);
    returnResult(login, form);
    // The login screen finishes only after it is given the form's result.
    waitFor(login::isFinishing);

    assertEquals(Collections.singletonList(mailbox), server.principals(mailbox));
    assertEquals("EmailScanExchange", CBSigCapData.getInstance().getPrincipals().get(0).contextType);
    // Read straight from the preferences file, to compare with what CBPreferences gives back.
    String storedPass = RuntimeEnvironment.getApplication().getSharedPreferences("app_preference", 0).getString("key_login_pass", null);
    assertNotNull(CBPreferences.getLoginPass());
    assertNotEquals(CBPreferences.getLoginPass(), storedPass); // kept, but not as plain text
  }

  @Test
  public void savesOneCapturedSignatureAndIgnoresTheNext() throws Exception {
    // Two signatures give two cards; ids keeps their server ids for the status checks.
    List<String> ids = signIn("Cara", "Dan");
    ESCCardsActivity cards = Robolectric.buildActivity(ESCCardsActivity.class).setup().get();
    assertEquals(2, cards.cards.size());

    cards.cards.get(0).performClick();
    idle();
    cards.findViewById(R.id.button_accept).performClick();
    // Saving one leaves one card, and one signature still waiting in the app.
    waitFor(() -> statuses(ids).contains("saved") && CBSigCapData.getInstance().getContactCount() == 1);
    idle(); // the remaining card opens by itself
    assertEquals(1, cards.cards.size());
    cards.findViewById(R.id.button_reject).performClick();
    // Rejecting the last card marks it ignored and empties the app's list.
    waitFor(() -> statuses(ids).contains("ignored") && CBSigCapData.getInstance().getContactCount() == 0);

    // Each signature ends with its own status, one saved and one ignored.
    assertEquals(new HashSet<>(Arrays.asList("saved", "ignored")), statuses(ids));
  }

  @Test
  public void notAContactSendsTheChosenReasonAndDropsTheSignature() throws Exception {
    String id = signIn("Cara").get(0);
    ESCCardsActivity cards = Robolectric.buildActivity(ESCCardsActivity.class).setup().get();
    ESCProblemActivity problem = openProblem(cards);
    click(problem, "pref_esc_not_a_contact");
    ESCNotContactActivity notContact = open(ESCNotContactActivity.class);
    // Picks the first reason; the assertion below checks that the server stored that reason's
    // text.
    notContact.findViewById(R.id.esc_not_contact_item_1).performClick();
    notContact.findViewById(R.id.esc_not_contact_submit).performClick();
    // The signature is deleted on the server and removed from the app.
    waitFor(() -> "deleted".equals(server.signatureStatus(id)) && CBSigCapData.getInstance().getContactCount() == 0);

    assertEquals(notContact.getString(R.string.esc_not_contact_item_1), server.signatureReason(id));
    returnResult(problem, notContact);
    returnResult(cards, problem);
    assertTrue(cards.cards.isEmpty());
  }

  @Test
  public void incorrectSignatureIsEditedAndSaved() throws Exception {
    String id = signIn("Cara").get(0);
    ESCCardsActivity cards = Robolectric.buildActivity(ESCCardsActivity.class).setup().get();
    ESCProblemActivity problem = openProblem(cards);
    click(problem, "pref_esc_incorrect");
    SigCapEditActivity edit = open(SigCapEditActivity.class);
    ((EditText) edit.findViewById(R.id.firstname)).setText("Carla");
    edit.getSupportActionBar().getCustomView().findViewById(R.id.custom_done_button).performClick();
    waitFor(edit::isFinishing);

    assertEquals("saved", server.signatureStatus(id));
    assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    assertEquals(0, CBSigCapData.getInstance().getContactCount());
  }

  @Test
  public void saveAnsweredInTheSalesforcePromptSavesTheContact() throws Exception {
    String id = signIn("Cara").get(0);
    // Cleared before and, in finally, after, so the provider's settings set here neither depend on
    // nor leak into other tests.
    forgetSalesforcePrefs();
    try {
      // These settings make the accept step show the dialog whose button is pressed below.
      SharePrefsDataProvider.getInstance().setAccessToken("sf-token");
      SharePrefsDataProvider.getInstance().setLoginWithNonEnterpriseUser(false);
      SharePrefsDataProvider.getInstance().setSFEnterpriseLicenseStatus(true);
      ESCCardsActivity cards = Robolectric.buildActivity(ESCCardsActivity.class).setup().get();
      cards.cards.get(0).performClick();
      idle();
      cards.findViewById(R.id.button_accept).performClick();
      // The prompt's exportCancel button is pressed, and the signature is still saved on the
      // server and leaves the app.
      ShadowDialog.getLatestDialog().findViewById(R.id.exportCancel).performClick();
      waitFor(() -> "saved".equals(server.signatureStatus(id)) && CBSigCapData.getInstance().getContactCount() == 0);
    } finally {
      forgetSalesforcePrefs();
    }
  }

  @Test
  public void entriesWithoutTypeOrValueAreShownSavedAndEdited() throws Exception {
    signIn();
    // One email lacks a type, and the next signature has only empty entries, so that showing,
    // saving and editing all meet entries without a type or a value.
    String cara = server.addSignature(USER, "{\"firstName\":\"Cara\",\"lastName\":\"Lee\",\"emails\":["
        + "{\"type\":\"work\",\"value\":\"cara@lee.example\"},{\"value\":\"cara@home.example\"}]}");
    String dan = server.addSignature(USER, "{\"firstName\":\"Dan\",\"lastName\":\"Lee\",\"emails\":[{}],\"phones\":[{}],\"urls\":[{}]}");
    // Fetches the two signatures added after sign-in.
    CBSigCapManager.fetchUpdatesFromServer();
    waitFor(() -> CBSigCapData.getInstance().getContactCount() == 2);
    ESCCardsActivity cards = Robolectric.buildActivity(ESCCardsActivity.class).setup().get();
    View caraCard = cards.cards.get(0);
    // Card order isn't fixed here, so the card is picked by its name.
    if (!((TextView) caraCard.findViewById(R.id.name)).getText().toString().contains("Cara")) caraCard = cards.cards.get(1);

    caraCard.performClick();
    idle();
    assertEquals(2, ((ViewGroup) cards.findViewById(R.id.esc_details_scroll_content)).getChildCount()); // with the personal card
    cards.findViewById(R.id.button_accept).performClick();
    waitFor(() -> "saved".equals(server.signatureStatus(cara)) && CBSigCapData.getInstance().getContactCount() == 1);
    idle(); // Dan's card opens by itself
    ESCProblemActivity problem = openProblem(cards);
    click(problem, "pref_esc_incorrect");
    SigCapEditActivity edit = open(SigCapEditActivity.class);
    // Done is pressed without any edits.
    edit.getSupportActionBar().getCustomView().findViewById(R.id.custom_done_button).performClick();
    waitFor(edit::isFinishing);

    assertEquals("saved", server.signatureStatus(dan));
    assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    assertEquals(2, ScanBizCardApplication.getInstance().getDataStore().getNumberOfCardsInFolder(997L));
  }

  @Test
  public void manageScreensRemoveAConnectedEmailAndLogOut() throws Exception {
    signIn();
    String sales = "sales@acme.example";
    // A second mailbox, so that removing it still leaves the user's own one.
    String salesId = server.addPrincipal(USER, sales, "EmailScanExchange");
    // The detail screen is opened with the extras it reads; removal then goes through the remove
    // button and its confirmation.
    Intent detail = new Intent(RuntimeEnvironment.getApplication(), ManageNetworkDetailActivity.class)
        .putExtra("contextType", "EmailScanExchange").putExtra("email", sales)
        .putExtra("principalId", salesId).putExtra("accessToken", "Completed");
    ManageNetworkDetailActivity removing = Robolectric.buildActivity(ManageNetworkDetailActivity.class, detail).setup().get();
    removing.findViewById(R.id.remove).performClick();
    confirm();
    waitFor(removing::isFinishing);
    // Only the user's own mailbox is left.
    assertEquals(Collections.singletonList(USER), server.principals(USER));

    ManageNetworkActivity manage = Robolectric.buildActivity(ManageNetworkActivity.class).setup().get();
    idle();
    manage.findViewById(R.id.settings_logout).performClick();
    confirm();
    // Logging out signs the user out on the server and clears the stored token.
    waitFor(() -> !server.isSignedIn(USER));
    assertNull(CBPreferences.getLoginToken());
  }

  @Test
  public void addAnotherEmailLooksUpTheDomainAndConnectsTheExchangeMailbox() throws Exception {
    signIn();
    String other = "ops@exch.example";
    server.addDomain("exch.example", "exchange", false);
    server.addMailbox(other, "secret", false);

    // Typing an address on the add screen looks up its domain; the exchange answer leads to the
    // login screen and then the form.
    addAnotherEmail(other);
    SingleSignOnLoginActivity login = open(SingleSignOnLoginActivity.class);
    SingleSignOnExchangeActivity form = open(SingleSignOnExchangeActivity.class);
    submitExchangeForm(form, other, "secret");
    waitFor(form::isFinishing);
    returnResult(login, form);
    waitFor(login::isFinishing);

    // The new mailbox follows the user's own, in that order.
    assertEquals(Arrays.asList(USER, other), server.principals(USER));
    assertTrue(CBSigCapData.getInstance().getAccounts().contains(other));
  }

  @Test
  public void anotherMicrosoftMailboxFromTheCardsMenuIsConnectedForCapture() throws Exception {
    signIn();
    String other = "bob@contoso.example";
    server.addDomain("contoso.example", "microsoft", false);
    server.addOAuthCode(other, other); // the ADAL stand-in's code is the address
    server.addSignature(other, "Cara", "Diaz", "Acme", "CTO", "cara@acme.example", "+1 555 0100");

    ESCCardsActivity cards = Robolectric.buildActivity(ESCCardsActivity.class).setup().get();
    // The title opens the menu that holds the connect option.
    cards.findViewById(R.id.custom_title_text).performClick();
    cards.findViewById(R.id.optionConnectAdditionalEmail).performClick();
    // The menu opens the add-mailbox screen, which is filled in and submitted.
    type(open(SigCapAccountEmailActivity.class), other);
    SingleSignOnLoginActivity login = open(SingleSignOnLoginActivity.class);
    waitFor(() -> login.isFinishing() && CBSigCapData.getInstance().getContactCount() == 1);

    assertTrue(CBSigCapData.getInstance().getAccounts().contains(other)); // listed under Manage
  }

  @Test
  public void unknownDomainOpensTheProviderList() throws Exception {
    signIn();
    addAnotherEmail("joe@nowhere.example");
    // An unknown domain opens the provider list, with the typed address passed in the extra keyed
    // by the R.string.email text.
    Intent list = started(SigCapEmailNotRecognizeActivity.class);
    assertEquals("joe@nowhere.example", list.getStringExtra(RuntimeEnvironment.getApplication().getString(R.string.email)));
  }

  @Test
  public void domainLookupAnsweredAfterTheAddScreenClosedIsDropped() throws Exception {
    signIn();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SigCapAccountEmailActivity.class);
    ActivityController<SigCapAccountEmailActivity> add = Robolectric.buildActivity(SigCapAccountEmailActivity.class, intent).setup();
    type(add.get(), "joe@nowhere.example");
    // The screen is destroyed before the lookup answers; the test passes if that answer arrives
    // and the wait returns without the app failing.
    add.pause().stop().destroy();

    // The wait also needs the request count back at zero, so the late answer has been handed over
    // before the test ends.
    waitFor(() -> server.received().contains("GET /lookup?domain=nowhere.example"));
  }

  @Test
  public void reAuthDialogOnHomeLeadsToReauthorisingTheMailbox() throws Exception {
    server.addUser(USER, "pw");
    String id = server.addPrincipal(USER, USER, "EmailScanExchange");
    // The user's job status is the reauthorisation failure, which is what makes HomeActivity show
    // the dialog with reconnect_button.
    server.setJobStatus(USER, "JobFailed_NeedsReoauth");
    server.addMailbox(USER, "secret", false);
    // signIn finds the user's principal already there and doesn't add it again.
    signIn();
    CBPreferences.saveSigCapSelectedPrincipalId(id);

    Robolectric.buildActivity(HomeActivity.class).setup();
    idle();
    Dialog reAuth = null;
    // The last shown dialog with reconnect_button is used; with none, the click below throws and
    // the test fails.
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.reconnect_button) != null) reAuth = d;
    reAuth.findViewById(R.id.reconnect_button).performClick();
    ManageNetworkDetailActivity detail = open(ManageNetworkDetailActivity.class);
    // The detail screen shows the reauthorise block for this mailbox.
    assertEquals(View.VISIBLE, detail.findViewById(R.id.reauthorize_sig_cap).getVisibility());
    detail.findViewById(R.id.reauthorize).performClick();
    confirm();
    SingleSignOnLoginActivity login = open(SingleSignOnLoginActivity.class);
    SingleSignOnExchangeActivity form = open(SingleSignOnExchangeActivity.class);
    submitExchangeForm(form, USER, "secret");
    waitFor(form::isFinishing);
    returnResult(login, form);
    waitFor(login::isFinishing);

    assertFalse(CBSigCapData.getInstance().hasAccountStatus(2));
    assertTrue(CBSigCapData.getInstance().hasAccountStatus(1));
  }

  @Test
  public void reAuthDialogOpensTheMailboxThatNeedsReconnectingNotTheSelectedOne() throws Exception {
    server.addUser(USER, "pw");
    String own = server.addPrincipal(USER, USER, "EmailScanExchange");
    String sales = server.addPrincipal(USER, "sales@acme.example", "EmailScanExchange");
    // Only the second mailbox fails while the user's own is selected, so the dialog has to point
    // at the failing one.
    server.setJobStatus("sales@acme.example", "JobFailed_NeedsReoauth");
    signIn();
    CBPreferences.saveSigCapSelectedPrincipalId(own);

    Robolectric.buildActivity(HomeActivity.class).setup();
    idle();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.findViewById(R.id.reconnect_button) != null) d.findViewById(R.id.reconnect_button).performClick();
    }

    assertEquals(sales, started(ManageNetworkDetailActivity.class).getStringExtra("principalId"));
  }

  @Test
  public void rejectedSessionShowsSessionExpiredAndLogsOut() throws Exception {
    signIn("Cara");
    ESCCardsActivity cards = Robolectric.buildActivity(ESCCardsActivity.class).setup().get();
    // Tokens are expired after the cards screen opened, so the next request the app sends is
    // rejected.
    server.expireTokens();
    cards.findViewById(R.id.custom_title_text).performClick();
    cards.findViewById(R.id.optionManageConnectedEmail).performClick();
    // The manage screen is returned cancelled, after which the app's next request meets the
    // expired token.
    shadowOf(cards).receiveResult(started(ManageNetworkActivity.class), Activity.RESULT_CANCELED, null);
    // The dialog with an ok button is the session-expired one checked below.
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);

    Dialog expired = ShadowDialog.getLatestDialog();
    assertEquals(cards.getString(R.string.session_expired), ((TextView) expired.findViewById(R.id.message)).getText().toString());
    expired.findViewById(R.id.ok).performClick();
    // Pressing ok logs out, which deletes the token on the server.
    waitFor(() -> server.received().contains("DELETE /users/token"));
    assertFalse(CBAccountManager.isLogin());
  }

  @Test
  public void requestRejectedWithAnExpiredTokenResumesTheSessionAndStaysSignedIn() throws Exception {
    // Unlike a rejected session, a token that has only expired is resumed instead of ending the
    // session.
    String expired = expiredLogin();
    // The listener does nothing; the test watches the server and the stored token instead.
    CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
      @Override public void fetched() {}
      @Override public void error(int statusCode) {}
    });
    waitFor(() -> server.received().contains("POST /users/resume"));

    assertTrue(CBAccountManager.isLogin());
    assertFalse(expired.equals(CBPreferences.getLoginToken()));
    assertTrue(server.isSignedIn(USER));
  }

  @Test
  public void aContactWithExternalSourceInfoIsSerialized() throws Exception {
    CBContactBean contact = new CBContactBean();
    CBExternalSourceInfoBean source = new CBExternalSourceInfoBean();
    source.externalSourceId = USER;
    contact.externalSourceInfoList.add(source);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(contact);
    // A round trip through Java serialization must keep the source list and its id; it throws if
    // any object in the graph is not serializable.
    CBContactBean copy = (CBContactBean) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(USER, copy.externalSourceInfoList.get(0).externalSourceId);
  }

  // ---- helpers ---------------------------------------------------------------------------------

  /** A signed-in user whose own mailbox is connected, with these signatures fetched into the app. */
  private List<String> signIn(String... firstNames) throws Exception {
    // The user and own principal are added only once, so tests that set them up earlier keep their
    // setup.
    if (server.principals(USER).isEmpty()) {
      server.addUser(USER, "pw");
      server.addPrincipal(USER, USER, "EmailScanExchange");
    }
    List<String> ids = new ArrayList<>();
    for (String name : firstNames) {
      // Each signature gets last name Lee and an address made from the first name; its server id
      // is kept for status checks.
      ids.add(server.addSignature(USER, name, "Lee", "Acme", "CTO", name.toLowerCase() + "@lee.example", "+1 555 0100"));
    }
    // A token valid for 3_600_000 ms, one hour.
    CBPreferences.saveNewLogin(server.issueToken(USER, 3_600_000), USER, "pw");
    CBPreferences.saveSigCapMasterEmail(USER);
    CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
      @Override public void fetched() {}
      @Override public void error(int statusCode) {}
    });
    // Signed in once the principals have arrived and every added signature is held by the app.
    waitFor(() -> !CBSigCapData.getInstance().getPrincipals().isEmpty()
        && CBSigCapData.getInstance().getContactCount() == firstNames.length);
    return ids;
  }

  /** A user whose own mailbox is connected, stored as signed in with a token that expired a minute ago. */
  private String expiredLogin() {
    server.addUser(USER, "pw");
    server.addPrincipal(USER, USER, "EmailScanExchange");
    String expired = server.issueToken(USER, -60_000);
    CBPreferences.saveNewLogin(expired, USER, "pw");
    return expired;
  }

  /** The Salesforce provider keeps the preferences of the application it was first made with: forget it. */
  private static void forgetSalesforcePrefs() throws Exception {
    Field provider = SharePrefsDataProvider.class.getDeclaredField("instance_");
    provider.setAccessible(true);
    // Setting the static field with a null receiver drops the cached provider instance.
    provider.set(null, null);
  }

  /** A browser on the device, so AppAuth has one to open its authorization request in. */
  private static void installBrowser() {
    ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
    PackageInfo info = new PackageInfo();
    info.packageName = browser.getPackageName();
    info.signatures = new Signature[] {new Signature("00")};
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    pm.installPackage(info);
    pm.addActivityIfNotPresent(browser);
    // ACTION_VIEW with BROWSABLE and both schemes is what the authorization URL's intent resolves
    // against.
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_BROWSABLE);
    web.addDataScheme("http");
    web.addDataScheme("https");
    pm.addIntentFilterForActivity(browser, web);
  }

  /** The browser's part: opens AppAuth's request (Google signs in at once) and follows the redirect into the app. */
  private static void browse() throws Exception {
    // The management activity the app started is built, and it in turn starts the browser's view
    // intent read next.
    ActivityController<AuthorizationManagementActivity> manager =
        Robolectric.buildActivity(AuthorizationManagementActivity.class, started(AuthorizationManagementActivity.class)).setup();
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // Fetches the authorization page without following redirects, so the Location header with the
    // app's redirect URI can be read.
    HttpURLConnection page = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
    page.setInstanceFollowRedirects(false);
    Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
    // The redirect receiver starts the management activity again, carrying the response.
    Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).create();
    Intent response = started(AuthorizationManagementActivity.class);
    // The response reaches the existing manager as a new intent, between pause and resume.
    manager.pause().newIntent(response).resume();
  }

  private SigCapAccountEmailActivity addAnotherEmail(String email) {
    // The add_esc action marks the screen as adding another mailbox.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SigCapAccountEmailActivity.class)
        .putExtra(RuntimeEnvironment.getApplication().getString(R.string.action), "add_esc");
    return type(Robolectric.buildActivity(SigCapAccountEmailActivity.class, intent).setup().get(), email);
  }

  /** Types the address into the add-mailbox screen and presses Go. */
  private static SigCapAccountEmailActivity type(SigCapAccountEmailActivity add, String email) {
    EditText field = add.findViewById(R.id.email);
    field.setText(email);
    // IME_ACTION_GO is sent to the field, as the keyboard's Go key would send it.
    field.onEditorAction(EditorInfo.IME_ACTION_GO);
    return add;
  }

  private ESCProblemActivity openProblem(ESCCardsActivity cards) throws Exception {
    // Opens the first card and then its problem screen.
    cards.cards.get(0).performClick();
    idle();
    cards.findViewById(R.id.esc_problem_button).performClick();
    return open(ESCProblemActivity.class);
  }

  private static void click(ESCProblemActivity problem, String key) {
    // The preference is found in the fragment tagged current_frag and its listener is called
    // directly, as a tap on the row would.
    Preference p = ((PreferenceFragment) problem.getFragmentManager().findFragmentByTag("current_frag")).findPreference(key);
    p.getOnPreferenceClickListener().onPreferenceClick(p);
  }

  private static void submitExchangeForm(Activity form, String email, String password) {
    ((EditText) form.findViewById(R.id.email)).setText(email);
    EditText field = form.findViewById(R.id.password);
    field.setText(password);
    // Go on the password field submits the form.
    field.onEditorAction(EditorInfo.IME_ACTION_GO);
  }

  private static void confirm() {
    // Idling first lets the confirmation dialog be shown before its positive button is pressed.
    idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  private Set<String> statuses(List<String> ids) {
    Set<String> s = new HashSet<>();
    // A set, so two signatures with the same status give a set of one.
    for (String id : ids) s.add(server.signatureStatus(id));
    return s;
  }

  /** The intent of the next activity of this type the app starts (others started before are skipped). */
  private static Intent started(Class<? extends Activity> type) throws Exception {
    Intent[] found = new Intent[1];
    waitFor(() -> {
      // Each pass drains started intents until one matches; those of other types are consumed and
      // lost, and the loop stops at the match so later intents stay queued.
      for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
        // Intents without a component, such as implicit ones, never match.
        if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
      }
      return found[0] != null;
    });
    return found[0];
  }

  private static <T extends Activity> T open(Class<T> type) throws Exception {
    // Builds the activity from the intent the app started, so it sees the extras the app set.
    return Robolectric.buildActivity(type, started(type)).setup().get();
  }

  /** Hands a finished child's result to the activity that started it, as the system does. */
  private static void returnResult(Activity parent, Activity child) {
    // The child's own start intent serves as the request intent of the result.
    shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    idle();
  }

  private static void idle() {
    // Advances the looper clock by one second and runs whatever falls due in it, delayed posts
    // included.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /**
   * Runs the main looper while Volley's threads talk to the replacement server, until done holds and
   * every request the app sent has been answered (an answer still on its way, such as a refresh of the
   * signatures, would otherwise land after the next step).
   */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // The request count and the condition must hold together.
    BooleanSupplier settled = () -> inFlight.get() == 0 && done.getAsBoolean();
    // At most 1200 passes, 100 ms of looper time each for 120 s in all, with at least 25 ms of
    // real sleep each, 30 s in all, to give Volley's threads time to deliver.
    for (int i = 0; i < 1200 && !settled.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(25);
    }
    // Checked once more after the loop, so a success on the last pass still counts.
    assertTrue("timed out", settled.getAsBoolean());
  }
}
