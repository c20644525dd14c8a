/*
 * Starts the launcher screen under Robolectric with ReplacementServer reset and the test state
 * cleared, then checks which screen it routes to. launch builds the package's launch intent,
 * copies in any extras and data, and runs the main looper until the splash screen starts
 * something, returning that intent. Preferences written before launch choose the route: without
 * websync_email the launch goes to onboarding, with one it goes to Home, and the action and type
 * extras pick other screens.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.elrito.SigCapTestState;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.fenbelix.camera.CardCaptureActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.CircleBackApi;
import replacement.ReplacementServer;

/** The launcher's routing: onboarding, Home, push extras and actions. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
  /**
   * The app's shared preferences, fetched again before each test. Tests write routing flags with
   * commit, so the flags are stored before launch reads them.
   */
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    ReplacementServer.start();
    ReplacementServer.reset();
    SigCapTestState.clear();
    prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
  }

  /** The older onboarding screen opens on the app's export targets, in bold, and Next goes on to WebSync. */
  @Test
  public void olderOnboardingShowsTheExportTargetsThenWebSync() {
    OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
    TextView info = onboarding.findViewById(R.id.appInfoLayout_middle_lyt_3_text);
    Spanned text = (Spanned) info.getText();
    // Takes the first bold span and checks that exactly the export-target words are bold.
    StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
    assertEquals("SalesForce and SugarCRM", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());

    onboarding.findViewById(R.id.appInfoLayout_btnNext).performClick();
    assertEquals(View.VISIBLE, onboarding.findViewById(R.id.webSyncInfoLayout).getVisibility());
  }

  @Test
  public void freshInstallOpensOnboardingAndOptingOutLeadsHomeNextTime() throws Exception {
    // A null argument gives a plain start from the launcher.
    Intent first = launch(null);
    assertEquals(OnBoarding2Activity.class.getName(), first.getComponent().getClassName());
    OnBoarding2Activity onboarding = Robolectric.buildActivity(OnBoarding2Activity.class, first).setup().get();
    onboarding.findViewById(R.id.launchHome).performClick();
    assertEquals(HomeActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    // The opt-out is sent in the background, so the test polls up to 1000 times, 20 ms apart
    // (about 20 s), for the vendor to record it. The single value recorded is 1.
    for (int i = 0; i < 1000 && ReplacementServer.vendor().optIns().isEmpty(); i++) Thread.sleep(20);
    assertEquals(Collections.singletonList(1), new ArrayList<>(ReplacementServer.vendor().optIns().values()));

    // The second launch's intent carries existing set to true.
    assertTrue(launch(null).getBooleanExtra("existing", false));
  }

  @Test
  public void registeredUserGoesHome() throws Exception {
    prefs.edit().putString("websync_email", "ann@acme.example").commit();
    assertEquals(HomeActivity.class.getName(), launch(null).getComponent().getClassName());
  }

  @Test
  public void pushTypeAndTrialActionOpenHomeWithTheirExtras() throws Exception {
    prefs.edit().putString("websync_email", "ann@acme.example").commit();
    // The first segment of the data path, card42, reaches Home as notificationSegment, and the
    // type extra is kept.
    Intent push = launch(new Intent().putExtra("type", "transcription")
        .setData(Uri.parse("https://app.example/card42/x")));
    assertEquals(HomeActivity.class.getName(), push.getComponent().getClassName());
    assertEquals("transcription", push.getStringExtra("type"));
    assertEquals("card42", push.getStringExtra("notificationSegment"));

    Intent trial = launch(new Intent().putExtra("action", "SBC_PREM_TRIAL"));
    assertEquals(HomeActivity.class.getName(), trial.getComponent().getClassName());
    assertEquals("SBC_PREM_TRIAL", trial.getStringExtra("action"));
  }

  @Test
  public void otherActionsOpenScanRegisterOrTheStore() throws Exception {
    prefs.edit().putString("websync_email", "ann@acme.example").commit();
    assertEquals(CardCaptureActivity.class.getName(),
        launch(new Intent().putExtra("action", "scan")).getComponent().getClassName());
    assertEquals(WebsyncRegisterActivity.class.getName(),
        launch(new Intent().putExtra("action", "Register")).getComponent().getClassName());
    // rate opens the store listing for the app's package through ACTION_VIEW.
    Intent rate = launch(new Intent().putExtra("action", "rate"));
    assertEquals(Intent.ACTION_VIEW, rate.getAction());
    assertEquals(Uri.parse("market://details?id=com.fenbetec"), rate.getData());
  }

  @Test
  public void unreachableServerStillRoutesHome() throws Exception {
    // a signed-in user with a live session, so routing goes on to fetch the connected mailboxes
    CircleBackApi server = ReplacementServer.circleBack();
    server.addUser("ann@acme.example", "pw");
    CBPreferences.saveNewLogin(server.issueToken("ann@acme.example", 3_600_000), "ann@acme.example", "pw");
    prefs.edit().putBoolean("UserOptForAccCreation", false).putBoolean("isUSAStore", true).commit();
    // Every request on this queue is rewritten to port 1 on localhost, so each one fails to
    // connect. The queue replaces CBUtil's static queue through reflection.
    RequestQueue offline = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(url -> "http://127.0.0.1:1/")));
    offline.start();
    Field queue = CBUtil.class.getDeclaredField("mRequestQueue");
    queue.setAccessible(true);
    queue.set(null, offline);

    assertEquals(HomeActivity.class.getName(), launch(null).getComponent().getClassName());
    // After the failed fetch, the isUSAStore flag set to true above has been turned off, and
    // routing still reaches Home.
    assertFalse(prefs.getBoolean("isUSAStore", true));
    SigCapTestState.clear();   // stops the offline queue installed above, so later tests don't inherit it
  }

  /** Starts SplashScreen from the launcher with these extras and data; the screen it opens. */
  private static Intent launch(Intent extras) throws Exception {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // Extras are merged into the launch intent and the data is copied separately, because
    // putExtras does not carry data.
    if (extras != null) intent.putExtras(extras).setData(extras.getData());
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
    Intent next = null;
    // Up to 1000 rounds, each of 200 ms of looper time plus a 20 ms sleep, so both delayed posts
    // and background answers get through.
    for (int i = 0; i < 1000 && (next = shadowOf(splash).getNextStartedActivity()) == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      Thread.sleep(20);
    }
    assertNotNull("the splash screen routed nowhere", next);
    return next;
  }
}
