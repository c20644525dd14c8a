/*
 * Starts the replacement server, seeds a language file or leaves it out, and taps that language's
 * row in LanguageManagerActivity. The download runs in the background and reaches the screen
 * through the main looper, so choose alternates sleeping and idling until a given condition holds.
 * On success the served bytes must land unchanged in the tess data directory and the language must
 * become the default. When the server lacks the file, a connectivity toast appears, no file is
 * left behind, and the default stays English.
 */
package com.fenbetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import replacement.ReplacementServer;

/** Choosing a language not yet installed downloads its file from the language server and makes it the default. */
@RunWith(RobolectricTestRunner.class)
public class LanguageDownloadTest {
  private LanguageManagerActivity activity;

  @Before
  public void setUp() {
    ReplacementServer.start();
    ReplacementServer.reset();
    activity = Robolectric.buildActivity(LanguageManagerActivity.class).setup().get();
  }

  /** Taps the language's row and runs the main looper until the download (a background task) is over. */
  private void choose(String lang, BooleanSupplier over) throws InterruptedException {
    // The row position is the language's index in the manager's language array; a language not in
    // the array gives -1.
    shadowOf(activity.getListView()).performItemClick(Arrays.asList(LanguageManager.getInstance().getLanguages()).indexOf(lang));
    // At most 600 rounds of 50 ms, about 30 seconds. If the condition never holds, the loop just
    // ends and the assertions below report the failure.
    for (int i = 0; i < 600 && !over.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void aChosenLanguageIsDownloadedAndBecomesTheDefault() throws Exception {
    byte[] langFile = "made-up German language data".getBytes(StandardCharsets.UTF_8);
    // Only this file is seeded; the other test seeds nothing, so its language is missing on the
    // server.
    ReplacementServer.langFiles().seed("deu.traineddata", langFile);
    choose("deu", () -> "deu".equals(LanguageManager.getInstance().getDefaultLang(activity)));

    // The installed file must match the seeded bytes exactly.
    assertArrayEquals(langFile, Files.readAllBytes(new File(FenbeTecCore.getTessDataDir(), "deu.traineddata").toPath()));
    assertEquals("deu", LanguageManager.getInstance().getDefaultLang(activity));
  }

  @Test
  public void aLanguageTheServerLacksGivesTheConnectionError() throws Exception {
    choose("fra", () -> ShadowToast.getTextOfLatestToast() != null);

    assertEquals(activity.getString(R.string.connectivity_error_please_fix), ShadowToast.getTextOfLatestToast());
    assertFalse(new File(FenbeTecCore.getTessDataDir(), "fra.traineddata").exists());
    // A failed download leaves the previous default in place.
    assertEquals("eng", LanguageManager.getInstance().getDefaultLang(activity));
  }
}
