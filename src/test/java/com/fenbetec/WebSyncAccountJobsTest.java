/*
 * Exercises WebSync registration, login, logout, forgot-password and change-password through their
 * screens against the WebSync replacement server. Each test starts from
 * WebSyncTestSupport.freshStart, seeds users or credits on the server as it needs, fills and
 * submits a screen, then waits for shared preferences or the server's record to change. The sync
 * worker is stopped after every test.
 */
package com.fenbetec;

import static com.fenbetec.WebSyncTestSupport.PASSWORD;
import static com.fenbetec.WebSyncTestSupport.USER;
import static com.fenbetec.WebSyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrito.util.CBCryptoUtils;
import com.fenbetec.preference.SettingsTranscriptionActivity;
import com.fenbetec.websync.WebSyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;
import replacement.WebSyncApi;

/** The WebSync account jobs, through the screens, against the WebSync/portal replacement. */
@RunWith(RobolectricTestRunner.class)
public class WebSyncAccountJobsTest {
  private WebSyncApi server;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    WebSyncTestSupport.freshStart();
    server = ReplacementServer.webSync();
    prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
  }

  @After
  public void tearDown() throws Exception {
    // Stops the sync worker so that it does not keep running into the next test.
    WebSyncTestSupport.stopSyncWorker();
  }

  /**
   * Registration and login share one screen; the button id chooses which of the two is submitted.
   */
  private WebsyncRegisterActivity submit(String email, String password, int button) {
    WebsyncRegisterActivity screen = Robolectric.buildActivity(WebsyncRegisterActivity.class).setup().get();
    ((EditText) screen.findViewById(R.id.email)).setText(email);
    ((EditText) screen.findViewById(R.id.password)).setText(password);
    screen.findViewById(button).performClick();
    return screen;
  }

  @Test
  public void registerMakesTheAccountAndSignsIn() throws Exception {
    submit(USER, PASSWORD, R.id.register);
    // The stored websync_email equal to the user marks a finished sign-in.
    waitFor(() -> USER.equals(prefs.getString("websync_email", "")));

    // The user id stored locally must be the one the server assigned.
    assertEquals(server.userId(USER), prefs.getInt("websync_user_id", 0));
    assertEquals(PASSWORD, server.password(USER));
    assertEquals(0, ManualTranscriptionManager.getInstance().getCredits()); // the server grants none
  }

  @Test
  public void logOutThenLogInAgain() throws Exception {
    server.addUser(USER, PASSWORD);
    server.setCredits(USER, 4);
    // Starts signed in as the seeded user, who has 4 credits on the server.
    WebSyncTestSupport.signedIn(server.userId(USER));

    SettingsTranscriptionActivity settings = Robolectric.buildActivity(SettingsTranscriptionActivity.class).setup().get();
    // Logging out clears the stored email and closes the settings screen.
    settings.findViewById(R.id.logOut).performClick();
    assertEquals("", prefs.getString("websync_email", ""));
    assertTrue(settings.isFinishing());

    submit(USER, PASSWORD, R.id.login);
    waitFor(() -> USER.equals(prefs.getString("websync_email", "")));
    // The stored password differs from the typed one but decrypts back to it.
    assertNotEquals(PASSWORD, prefs.getString("websync_password", "")); // not kept as plain text
    assertEquals(PASSWORD, CBCryptoUtils.decrypt(prefs.getString("websync_password", "")));
    // The 4 credits seeded on the server are loaded on login.
    assertEquals(4, ManualTranscriptionManager.getInstance().getCredits());
  }

  @Test
  public void aWrongPasswordGetsTheCodesMessage() throws Exception {
    server.addUser(USER, PASSWORD);
    submit(USER, "not-the-password", R.id.login);
    // Waits for a dialog that has a message view, not just for any dialog.
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Login Failed. Please check again credentials.",
        ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    // A failed login stores no email.
    assertEquals("", prefs.getString("websync_email", ""));
  }

  @Test
  public void forgotPasswordSetsTheNewPasswordWithTheMailedCode() throws Exception {
    server.addUser(USER, PASSWORD);
    WebSyncForgotPassword screen = Robolectric.buildActivity(WebSyncForgotPassword.class).setup().get();
    ((EditText) screen.findViewById(R.id.txtEmail)).setText(USER);
    screen.findViewById(R.id.btnSendPass).performClick();
    // The reset button becomes visible once the code has been sent.
    waitFor(() -> screen.findViewById(R.id.btnResetPass).getVisibility() == View.VISIBLE);

    // Keeps only the digits of the mailed text, so a text such as "code 1234." gives 1234.
    String code = server.lastMail(USER).replaceAll("\\D", "");
    ((EditText) screen.findViewById(R.id.txtVerificationCode)).setText(code);
    ((EditText) screen.findViewById(R.id.txtPassword)).setText("brand-new-9");
    ((EditText) screen.findViewById(R.id.txtConfirmPassword)).setText("brand-new-9");
    screen.findViewById(R.id.btnResetPass).performClick();
    // The test passes once the server holds the new password.
    waitFor(() -> "brand-new-9".equals(server.password(USER)));
  }

  @Test
  public void forgotPasswordWorksForAnAddressWithAPlus() throws Exception {
    // An address with a plus sign has to reach the server unchanged, both when the code is
    // requested and when the password is reset.
    String user = "ann+cards@acme.test";
    server.addUser(user, PASSWORD);
    WebSyncForgotPassword screen = Robolectric.buildActivity(WebSyncForgotPassword.class).setup().get();
    ((EditText) screen.findViewById(R.id.txtEmail)).setText(user);
    screen.findViewById(R.id.btnSendPass).performClick();
    waitFor(() -> screen.findViewById(R.id.btnResetPass).getVisibility() == View.VISIBLE);

    ((EditText) screen.findViewById(R.id.txtVerificationCode)).setText(server.lastMail(user).replaceAll("\\D", ""));
    ((EditText) screen.findViewById(R.id.txtPassword)).setText("brand-new-9");
    ((EditText) screen.findViewById(R.id.txtConfirmPassword)).setText("brand-new-9");
    screen.findViewById(R.id.btnResetPass).performClick();
    waitFor(() -> "brand-new-9".equals(server.password(user)));
  }

  @Test
  public void changePasswordChangesItOnTheServerAndHere() throws Exception {
    server.addUser(USER, PASSWORD);
    WebSyncTestSupport.signedIn(server.userId(USER));
    // Sets up the sync logic with the current login before the change-password screen is opened.
    WebSyncManager.getInstance().initWebSyncLogic(USER, PASSWORD);

    WebSyncChangePasswordActivity screen = Robolectric.buildActivity(WebSyncChangePasswordActivity.class).setup().get();
    ((TextView) screen.findViewById(R.id.newPassword)).setText("changed-pw-1");
    ((TextView) screen.findViewById(R.id.confirmPassword)).setText("changed-pw-1");
    screen.findViewById(R.id.submit).performClick();
    // The locally stored password, once decrypted, must become the new one.
    waitFor(() -> "changed-pw-1".equals(CBCryptoUtils.decrypt(prefs.getString("websync_password", ""))));

    assertEquals("changed-pw-1", server.password(USER));
    // The screen stays open after the change, showing its confirmation dialog.
    assertFalse(screen.isFinishing()); // the "password changed" dialog is up
  }
}
