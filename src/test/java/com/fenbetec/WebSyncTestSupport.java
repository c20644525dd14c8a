package com.fenbetec;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/** Helper of the WebSync and transcription tests (not a test): server, statics, waiting, images. */
public final class WebSyncTestSupport {
  public static final String USER = "ann@acme.test";
  public static final String PASSWORD = "secret77";

  private WebSyncTestSupport() {
  }

  /** Starts the replacement servers, empties them and forgets the app's singletons of an earlier test. */
  public static void freshStart() throws Exception {
    ReplacementServer.start();
    ReplacementServer.reset();
    String[][] statics = {{"com.fenbetec.websync.WebSyncManager", "_instance"},
        {"com.fenbetec.ManualTranscriptionManager", "_instance"}, {"com.fenbetec.util.SBCUtil", "mRequestQueue"},
        {"com.fenbetec.manualtranscription.ManualTranscriptionSyncManager", "_instance"}};
    for (String[] s : statics) {
      Field f = Class.forName(s[0]).getDeclaredField(s[1]);
      f.setAccessible(true);
      f.set(null, null);
    }
  }

  /**
   * Ends the WebSync worker a register or log-in started: by design it outlives a log-out (to sign in
   * again with changed credentials), so it would go on syncing the data of later tests in this JVM.
   */
  @SuppressWarnings("removal")
  public static void stopSyncWorker() throws InterruptedException {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("WebSync work thread")) {
        t.setUncaughtExceptionHandler((thread, e) -> { }); // Mixpanel's default handler would end the JVM on the ThreadDeath
        t.stop();
        t.join(5000);
      }
    }
  }

  /** The app signed in as USER, as a register or log-in leaves it. */
  public static void signedIn(int userId) {
    ScanBizCardApplication.getInstance().getSharedPreferences().edit().putString("websync_email", USER)
        .putString("websync_password", PASSWORD).putInt("websync_user_id", userId).commit();
  }

  /** Runs the main looper until done holds (answers arrive on other threads), at most 10 s. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 30_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static Bitmap cardImage() {
    Bitmap image = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
    new Canvas(image).drawColor(Color.rgb(240, 230, 200));
    return image;
  }

  public static byte[] jpeg(Bitmap image) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }
}
