/*
 * Drives the capture path end to end under Robolectric. A card image is drawn, JPEG-encoded and
 * handed to a shadow camera. Each screen is then built from the intent the previous one started:
 * HomeActivity, TakePictureActivity, ReviewScannedDataActivity and finally ScanCardActivity. The
 * shadow camera reports focus success at once and returns the prepared bytes from takePicture, so
 * pressing the shutter yields a photo without hardware. Recognition finishes in the background, so
 * scan polls the main looper until ScanCardActivity starts its next activity, then loads the saved
 * card through that intent's card_id extra.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import com.fenbetec.camera.TakePictureActivity;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import replacement.ReplacementServer;

/** Home's Scan tile opens the camera; with the preview up, the shutter's picture is scanned and its card saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraScanJobTest.CardCamera.class)
public class CameraScanJobTest {

  /** Robolectric's camera, focusing at once and taking the picture it is given (its own takes no bytes). */
  @Implements(Camera.class)
  public static class CardCamera extends ShadowCamera {
    /**
     * Static because Robolectric creates the shadow instances itself; scan sets it before the
     * shutter is pressed, and every CardCamera reads the same bytes.
     */
    static byte[] picture;
    /**
     * The real Camera this shadow is attached to, injected by Robolectric and passed back in each
     * callback as the platform camera would pass itself.
     */
    @RealObject private Camera camera;

    /**
     * Calls back synchronously with success, so focusing completes inside the same call that asked
     * for it.
     */
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
      callback.onAutoFocus(true, camera);
    }

    /**
     * Only the JPEG callback is invoked, with picture as its data; the shutter and raw callbacks
     * are ignored.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      jpeg.onPictureTaken(picture, camera);
    }
  }

  /**
   * Runs before each test, starting the ReplacementServer and then resetting it, so every test
   * begins from the reset state.
   */
  @Before
  public void setUp() {
    ReplacementServer.start();
    ReplacementServer.reset();
  }

  /** Photographs a card showing these lines from Home's Scan tile; the card the scan saved. */
  private static BizCard scan(String... lines) throws Exception {
    // Quality 95 JPEG of the drawn lines; these bytes become what the camera activity receives as
    // the photo.
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    CardImages.draw(lines).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    CardCamera.picture = jpeg.toByteArray();
    // Granted up front so opening the camera screen does not stop at a permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    // Cleared so the next started activity read below is the one the Scan tile launched, not
    // anything Home started during setup.
    shadowOf(home).clearNextStartedActivities();
    home.findViewById(R.id.scan).performClick();

    TakePictureActivity camera = Robolectric.buildActivity(TakePictureActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    // Robolectric's SurfaceView creates no surface, so the fake holder's callbacks are fired by
    // hand, followed by a 1080x1920 surface change, to bring the preview up.
    FakeSurfaceHolder preview = ((ShadowSurfaceView) Shadow.extract(camera.findViewById(R.id.preview_view))).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : preview.getCallbacks()) callback.surfaceCreated(preview);
    preview.emitSurfaceChanged(PixelFormat.RGBX_8888, 1080, 1920);
    // A bare ACTION_DOWN is sent; with autofocus and takePicture both synchronous in the shadow,
    // the activity is already finishing when the next line checks.
    camera.findViewById(R.id.take_picture_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    assertTrue(camera.isFinishing());
    // The review activity is only created, not resumed; the next activity it starts is the scan
    // intent.
    Intent scan = shadowOf(Robolectric.buildActivity(ReviewScannedDataActivity.class, shadowOf(camera).getNextStartedActivity())
        .create().get()).getNextStartedActivity();
    ScanCardActivity scanning = Robolectric.buildActivity(ScanCardActivity.class, scan).setup().get();
    Intent review = null;
    // At most 600 rounds of 100 ms, about a minute, idling the main looper each round so results
    // posted from the background are delivered.
    for (int i = 0; i < 600 && review == null; i++) { // recognition runs in the background
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      review = shadowOf(scanning).getNextStartedActivity();
    }
    return BizCard.instance(review.getLongExtra("card_id", -1));
  }

  /**
   * Trimmed data of the first item of that type, or null when the card has none, so a missing
   * field fails the assert rather than throwing.
   */
  private static String item(BizCard card, ScanItem.Type type) {
    for (ScanItem item : card.getScannedItems())
      if (item.getType() == type) return item.getData().trim();
    return null;
  }

  @Test
  public void aCardPhotographedFromHomeIsScannedAndSaved() throws Exception {
    assertEquals("John Smith", item(scan(CardImages.CARD), ScanItem.Type.OCRElementTypeFirstNameLastName));
  }

  /** A job title under the name is the card's title, not its company. */
  @Test
  public void theTitleUnderTheNameIsNotTakenForTheCompany() throws Exception {
    // The title line sits between the name and the company, the order this test is about.
    BizCard card = scan("Jane Roe", "Marketing Director", "Acme Corp", "Tel: +1-415-555-0100", "jane.roe@acme.com");
    assertEquals("Acme Corp", item(card, ScanItem.Type.OCRElementTypeCompany));
    assertEquals("Marketing Director", item(card, ScanItem.Type.OCRElementTypeTitle));
  }
}
