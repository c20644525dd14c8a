package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.ApplicationConstants;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;
import replacement.SalesforceApi;

/** Helper of the Salesforce tests (not a test): the replacement org, sign-in, cards, waiting, screen steps. */
public final class SalesforceTestSupport {

  private SalesforceTestSupport() {
  }

  /** The replacement org, emptied, and the app's Salesforce singletons of an earlier test forgotten. */
  public static SalesforceApi freshOrg() throws Exception {
    ReplacementServer.start();
    ReplacementServer.reset();
    Field provider = SharePrefsDataProvider.class.getDeclaredField("instance_");
    provider.setAccessible(true);
    provider.set(null, null);
    SalesForceActivity.isTaskCreated = false;
    ApplicationConstants.isAutoRefresh = false;
    ApplicationConstants.isRecieverCalledInSettingsActivity = false;
    SettingRefreshReciever.leadDone = SettingRefreshReciever.contactDone = SettingRefreshReciever.accountDone = false;
    SettingRefreshReciever.campaignDone = false;
    return ReplacementServer.salesforce();
  }

  /** Gives the user the managed package's settings (JSON of the Settings Apex REST): an enterprise user. */
  public static void settings(SalesforceApi org, String json) {
    org.setSettings(org.userId(SalesforceApi.DEFAULT_USERNAME), JsonParser.parseString(json).getAsJsonObject());
  }

  /**
   * Signs in as the default user through the login screen and waits for the settings the app
   * downloads after the fields and campaigns it loads, and for the record types loaded after them.
   */
  public static void signIn() throws Exception {
    final AtomicInteger settingsLoaded = new AtomicInteger();
    ScanBizCardApplication.getInstance().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        settingsLoaded.incrementAndGet();
      }
    }, new IntentFilter(SalesForceManager.SALESFORCE_SETTINGS_LOADED_FROM_SERVER_INTENT), Context.RECEIVER_NOT_EXPORTED);
    SalesforceLoginActivity login = Robolectric.buildActivity(SalesforceLoginActivity.class).setup().get();
    LinearLayout form = (LinearLayout) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
    ((EditText) form.getChildAt(0)).setText(SalesforceApi.DEFAULT_USERNAME);
    form.getChildAt(1).performClick();
    waitFor(login::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
    waitFor(() -> settingsLoaded.get() > 0 && !prefs.getBoolean("TASK_STATUS_RECORD_TYPE", false));
  }

  /** A card with a name, a company and the given more items. */
  public static BizCard card(String name, String company, ScanItem... more) {
    BizCard card = new BizCard(true, false);
    ArrayList<ScanItem> items = new ArrayList<>(Arrays.asList(new ScanItem(name, ScanItem.Type.OCRElementTypeFirstNameLastName),
        new ScanItem(company, ScanItem.Type.OCRElementTypeCompany)));
    items.addAll(Arrays.asList(more));
    card.setScannedItems(items, true);
    return card;
  }

  public static SalesForceActivity export(BizCard card) {
    return Robolectric.buildActivity(SalesForceActivity.class, new Intent().putExtra("card_id", card.getId())).setup().get();
  }

  /** Whether the export screen has come to its end (its OK button shown after the export's background work). */
  public static boolean finished(SalesForceActivity screen) {
    return screen.findViewById(R.id.ok).getVisibility() == View.VISIBLE;
  }

  /** Runs the main looper until done holds (answers arrive on other threads), at most 20 s. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A screen another one started for its result, shown, so that it can hand its result back with done. */
  public static final class Step<T extends Activity> {
    public final T screen;
    private final Activity caller;
    private final Intent request;

    private Step(Activity caller, Intent request, Class<T> type) {
      this.caller = caller;
      this.request = request;
      this.screen = Robolectric.buildActivity(type, request).setup().get();
    }

    /** The result the screen set goes back to its caller (which goes on from there). */
    public void done() throws InterruptedException {
      waitFor(screen::isFinishing);
      shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The screen the caller started for result (waiting for it to be started), which must be a type. */
  public static <T extends Activity> Step<T> next(Activity caller, Class<T> type) throws InterruptedException {
    final ShadowActivity shadow = shadowOf(caller);
    final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
    waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
    assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
    return new Step<>(caller, started[0].intent, type);
  }
}
