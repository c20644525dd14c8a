/*
 * Writes one request through HttpLogHelper, starts HttpLogViewActivity, and reads the text shown
 * inside its scroll view. The lookup depends on the layout: the scroll view is the content frame's
 * first child and the text view is the scroll view's first child.
 */
package com.fenbetec;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The HTTP log screen shows what the app's requests wrote to the log. */
@RunWith(RobolectricTestRunner.class)
public class HttpLogViewActivityTest {
  @Test
  public void showsLoggedRequests() {
    RequestLog log = new RequestLog();
    log.setmUrl("https://api.example/v1/cards");
    log.setResponse("{\"ok\":true}");
    HttpLogHelper.getInstance().writeLogs(log);

    Activity activity = Robolectric.buildActivity(HttpLogViewActivity.class).setup().get();
    ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    String shown = ((TextView) scroll.getChildAt(0)).getText().toString();
    // The shown text is the failure message, so a mismatch prints what the screen held.
    assertTrue(shown, shown.contains("URL: https://api.example/v1/cards"));
    assertTrue(shown, shown.contains("Response: {\"ok\":true}"));
  }
}
