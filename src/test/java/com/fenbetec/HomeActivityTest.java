/*
 * Starts HomeActivity with camera and contacts permissions granted, clicks each tile, and reads
 * from the Robolectric shadow which activity was started. The replacement server and
 * signature-capture test state are reset first, so nothing from an earlier test carries over.
 * assertTile clears the started-activity queue before each click, so a leftover intent from one
 * tile cannot satisfy the next check.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elrito.SigCapTestState;
import com.elrito.SigCapWelcomeActivity;
import com.fenbetec.camera.TakePictureActivity;
import com.fenbetec.preference.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;

/** Home starts and each of its tiles opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Before
  public void setUp() throws Exception {
    ReplacementServer.start();
    ReplacementServer.reset();
    SigCapTestState.clear();
  }

  @Test
  public void eachTileOpensItsScreen() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    assertTile(home, R.id.total_contacts, FoldersListingActivity.class);
    assertTile(home, R.id.settings, SettingsActivity.class);
    assertTile(home, R.id.email_capture, SigCapWelcomeActivity.class);
    // No transcription account is signed in here, so this tile leads to registration rather than
    // the transcription screen.
    assertTile(home, R.id.manual_transcription, WebsyncRegisterActivity.class);
    assertTile(home, R.id.scan, TakePictureActivity.class);
    // a badge scan needs a transcription account first
    home.findViewById(R.id.conference_contacts).performClick();
    // Robolectric shows no permission dialog, so the grant is delivered by calling the result
    // callback directly with Home's camera request code.
    home.onRequestPermissionsResult(100, // Home's camera request
        new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(WebsyncRegisterActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  private static void assertTile(HomeActivity home, int tile, Class<?> screen) {
    shadowOf(home).clearNextStartedActivities();
    home.findViewById(tile).performClick();
    // The main looper is idled because a tile may post its start instead of starting at once.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }
}
