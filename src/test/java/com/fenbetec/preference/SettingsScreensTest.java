/*
 * Walks from Home's Settings tile through the settings list into each screen an entry opens.
 * freshStart starts the replacement server so Home's version check has something to call. It also
 * nulls SharePrefsDataProvider's static instance_, so the provider is rebuilt for the current
 * application. settingsOf finds the list by the fragment tag current_frag, and click calls a
 * preference's click listener directly, without the list view. Each test reads the started intent
 * through Robolectric's shadow activity and then builds the target activity from that intent.
 */
package com.fenbetec.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import com.fenbetec.HomeActivity;
import com.fenbetec.MyCardActivity;
import com.fenbetec.R;
import com.fenbetec.WebsyncRegisterActivity;
import com.fenbetec.googledrive.main.DriveActivity;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import java.util.LinkedHashMap;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import replacement.ReplacementServer;

/** Home's Settings tile, the settings list and the screens each entry opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

  /** Home's version check goes to the replacement; the provider forgets an earlier test's preferences. */
  @Before
  public void freshStart() throws Exception {
    ReplacementServer.start();
    Field instance = SharePrefsDataProvider.class.getDeclaredField("instance_");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private static PreferenceFragment settingsOf(Activity activity) {
    // Returns null when no fragment has that tag, and the callers then fail with
    // NullPointerException.
    return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("current_frag");
  }

  private static void click(PreferenceFragment fragment, String key) {
    Preference pref = fragment.findPreference(key);
    // This throws NullPointerException if the key is absent or the preference has no click
    // listener, which makes a missing entry fail the test.
    pref.getOnPreferenceClickListener().onPreferenceClick(pref);
  }

  @Test
  public void settingsTileOnHomeOpensSettings() {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    // getNextStartedActivity removes each intent it returns, so the empty loop drains what Home
    // started by itself and the next read sees only the tile's intent.
    while (shadowOf(home).getNextStartedActivity() != null) {
      // whatever Home opened by itself on start
    }
    home.findViewById(R.id.settings).performClick();
    Intent next = shadowOf(home).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

    Activity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    PreferenceFragment fragment = settingsOf(settings);
    // Each key is also the assertion message, so a failure names the missing entry.
    for (String key : new String[] {"salesforce", "sugar", "transcription", "backup", "myContactInfo", "quickIntro"}) {
      assertTrue(key, fragment.findPreference(key) != null);
    }
    assertNull(fragment.findPreference("websync")); // the code always takes it out
  }

  @Test
  public void eachEntryOpensItsScreen() {
    Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // A LinkedHashMap keeps insertion order, so the clicks happen in this order on the same
    // activity.
    Map<String, Class<? extends Activity>> screens = new LinkedHashMap<>();
    screens.put("salesforce", SettingsSalesforceActivity.class);
    screens.put("sugar", SettingsSugarActivity.class);
    screens.put("transcription", WebsyncRegisterActivity.class); // no sync registered yet
    screens.put("backup", DriveActivity.class);
    screens.put("myContactInfo", MyCardActivity.class);
    screens.put("quickIntro", SettingsQuickIntroActivity.class);
    for (Map.Entry<String, Class<? extends Activity>> screen : screens.entrySet()) {
      click(settingsOf(activity), screen.getKey());
      // Each click starts one activity, taken off the queue here so the next iteration reads its
      // own intent.
      Intent next = shadowOf(activity).getNextStartedActivity();
      assertEquals(screen.getKey(), screen.getValue().getName(), next.getComponent().getClassName());
      // Building the target from the real intent and checking isFinishing catches screens that
      // close themselves at once for want of an extra.
      assertFalse(screen.getKey(), Robolectric.buildActivity(screen.getValue(), next).setup().get().isFinishing());
    }
  }

  @Test
  public void escEntryNeedsEnterpriseLicenceAndEscSettingsAndSetsAutoExport() {
    SharePrefsDataProvider sf = SharePrefsDataProvider.getInstance();
    sf.setAccessToken("token");
    // The token, a non-enterprise flag of false and the enterprise licence are set first; the
    // entry is still absent because ESC settings are not yet active.
    sf.setLoginWithNonEnterpriseUser(false);
    sf.setSFEnterpriseLicenseStatus(true);
    assertNull(settingsOf(Robolectric.buildActivity(SettingsActivity.class).setup().get()).findPreference("esc"));

    sf.setESCSettingsActive(true); // as the signature screen's Salesforce prompt does
    Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    click(settingsOf(activity), "esc");
    // The ESC screen is opened for a result with request code 100, so the shadow's for-result
    // queue is read, not the plain one.
    ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(SettingsESCActivity.class.getName(), next.intent.getComponent().getClassName());
    assertEquals(100, next.requestCode);

    // Building from the forwarded intent gives the ESC screen the same extras the settings list
    // sent.
    Activity esc = Robolectric.buildActivity(SettingsESCActivity.class, next.intent).setup().get();
    ((PreferenceFragment) esc.getFragmentManager().findFragmentById(android.R.id.content))
        .getPreferenceScreen().onItemClick(null, null, 0, 0);
    // Clicking row 0 toggles the switch; the idle lets the change reach the provider.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(sf.getESCAutoExportSF()); // what the signature cards screen reads on save
  }
}
