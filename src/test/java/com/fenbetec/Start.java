/*
 * Walks through the app's screens under Robolectric with native graphics, starting from the
 * launcher intent once the replacement servers are up. Each pass builds the activity named by the
 * current intent, lets the main looper run until that activity starts another one or the wait runs
 * out, draws its window into a PNG and takes the started intent as the next screen.
 */
package com.fenbetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import replacement.ReplacementServer;

/**
 * The README's start command (mvn -B test -Dtest=Start): the host's part. Starts the replacement
 * servers, starts the app from its launcher intent under Robolectric, follows each screen the app opens
 * and saves a picture of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void run() throws Exception {
    ReplacementServer.start();
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The screens.dir system property overrides the output directory, and mkdirs leaves an
    // existing one as it is.
    File dir = new File(System.getProperty("screens.dir", "target/screens"));
    dir.mkdirs();
    // Stops after eight screens, or as soon as a screen starts no further activity.
    for (int screen = 1; intent != null && screen <= 8; screen++) {
      Class<? extends Activity> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
      Activity activity = controller.get();
      // Up to 20 rounds of 250 ms looper time, about 5 s in all, while the real 100 ms sleeps let
      // background threads post their results.
      for (int i = 0; i < 20 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Thread.sleep(100);
      }
      File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
      save(activity.getWindow().getDecorView(), png);
      System.out.println("screen: " + png.getAbsolutePath());
      // Taking the next started intent also removes it, so the next pass sees only what the new
      // screen starts.
      intent = shadowOf(activity).getNextStartedActivity();
      // An intent with no component is implicit and resolves outside the app, so the walk ends
      // there.
      if (intent != null && intent.getComponent() == null) {
        System.out.println("leaves the app: " + intent);
        intent = null;
      }
    }
  }

  private static void save(View view, File png) throws Exception {
    // createBitmap rejects a zero width or height, so a view that was never laid out still gives a
    // 1 by 1 picture.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
        Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
