/*
 * Checks that three settings paths write the values the scan and export code later read. Before
 * each test, reflection nulls SharePrefsDataProvider's static instance_, so getInstance builds a
 * new provider on the current test's application. One test marks a German language file as present
 * and picks it in the language list. One turns tradeshow mode on and off through the dupont and
 * undupont tweaks. The last enables advanced rows through tradeshow mode and clicks the
 * export-after-scan row in the Salesforce details screen.
 */
package com.fenbetec.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import com.fenbetec.ConfigurationTweaksHandler;
import com.fenbetec.FenbeTecCore;
import com.fenbetec.LanguageManager;
import com.fenbetec.LanguageManagerActivity;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings the scan and export code read: OCR language, tradeshow mode and export after scan. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFlagsTest {

  /** The provider keeps the preferences of the first test's application: forget it. */
  @Before
  public void forgetPrefsProvider() throws Exception {
    // The field name must match the private static field exactly, or getDeclaredField throws
    // NoSuchFieldException and every test fails in setup.
    Field instance = SharePrefsDataProvider.class.getDeclaredField("instance_");
    instance.setAccessible(true);
    // The first null is the target object, which a static field ignores; the second clears the
    // cached provider.
    instance.set(null, null);
  }

  /** Job: the language screen (the crop screen's language button) sets the language the scan reads. */
  @Test
  public void ocrLanguageChosenIsWhatTheScanReads() throws Exception {
    // createNewFile leaves an existing file as it is, so this step does not fail if the file is
    // already present.
    new File(FenbeTecCore.getTessDataDir(), "deu.traineddata").createNewFile(); // as a finished download leaves it
    LanguageManagerActivity activity = Robolectric.buildActivity(LanguageManagerActivity.class).setup().get();
    // Before any choice the default language is eng.
    assertEquals("eng", LanguageManager.getInstance().getDefaultLang(activity));
    ListView list = activity.getListView();
    // Position 1 with id 1 is the German row; the view argument is null because only the position
    // and id are used.
    list.performItemClick(null, 1, 1); // German
    assertEquals("deu", LanguageManager.getInstance().getDefaultLang(activity)); // CropActivity's OCR language
  }

  @Test
  public void tradeshowModeGivesAdvancedFeaturesUntilTurnedOff() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SharePrefsDataProvider sf = SharePrefsDataProvider.getInstance();
    // With version features and the managed-package licence both off, tradeshow mode is the only
    // thing left that can grant advanced features.
    sf.setUserGetsVersionFeatures(false);
    sf.setManagedPackageLicense(false);
    assertFalse(sf.getCanUseAdvancedFeatures());

    // Tweaks are plain strings passed to handleTweak, and the opposite tweak string undoes this
    // one.
    ConfigurationTweaksHandler.getInstance().handleTweak(activity, "dupont");
    assertTrue(ScanBizCardApplication.getInstance().isTradeshowModeEnabled());
    assertTrue(sf.getCanUseAdvancedFeatures());

    ConfigurationTweaksHandler.getInstance().handleTweak(activity, "undupont");
    assertFalse(sf.getCanUseAdvancedFeatures());
  }

  @Test
  public void exportAfterScanSwitchIsWhatTheScanCodeReads() {
    Activity home = Robolectric.buildActivity(Activity.class).setup().get();
    SharePrefsDataProvider sf = SharePrefsDataProvider.getInstance();
    // The token is set and version features are turned off before the screen opens, so the
    // advanced rows come only from tradeshow mode.
    sf.setAccessToken("token");
    sf.setUserGetsVersionFeatures(false);
    ConfigurationTweaksHandler.getInstance().handleTweak(home, "dupont"); // advanced rows through tradeshow mode
    assertFalse(ScanBizCardApplication.getInstance().isExportAfterScanEnabled());

    Intent open = new Intent(home, SettingsSalesforceActivity.class).putExtra("isLogin", true);
    Activity activity = Robolectric.buildActivity(SettingsSalesforceActivity.class, open).setup().get();
    PreferenceScreen screen = null;
    // The loop keeps the last matching fragment; if none matches, screen stays null and the next
    // loop throws NullPointerException.
    for (Fragment fragment : activity.getFragmentManager().getFragments()) {
      if (fragment instanceof SettingsSalesforceDetailFragment) {
        screen = ((PreferenceFragment) fragment).getPreferenceScreen();
      }
    }
    // The root adapter flattens categories, so a row's adapter position can differ from the
    // preference's index inside its group. Matching by identity against findPreference finds the
    // position to click.
    for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
      if (screen.getRootAdapter().getItem(i) == screen.findPreference("fenbetec__Export_after_scan__c")) {
        screen.onItemClick(null, null, i, 0);
      }
    }
    // Idling lets the preference change be written before the application flag is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ScanBizCardApplication.getInstance().isExportAfterScanEnabled()); // CropActivity's check
  }
}
