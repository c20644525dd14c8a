/*
 * Runs Home against the replacement app-info server and checks its update prompt and its
 * notification bell. freshStart starts and resets the replacement and nulls
 * SharePrefsDataProvider's static instance_, so the provider is rebuilt for each test's
 * application. openHome builds Home, then sleeps and idles the main looper until the bell shows,
 * which marks the end of the version check. updatePrompt searches every shown dialog for one whose
 * title starts with "New version available". Each test sets the server's latest version or adds a
 * message before it opens Home.
 */
package com.fenbetec.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetec.HomeActivity;
import com.fenbetec.R;
import com.fenbetec.WebViewActivity;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import replacement.ReplacementServer;

/** Home's version check and bell, against the app-info replacement (replacement.AppStoreApi). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /** The provider forgets the preferences an earlier test's application had. */
    @Before
    public void freshStart() throws Exception {
        ReplacementServer.start();
        // The reset runs after start so that the version, messages and received requests from an
        // earlier test do not carry over.
        ReplacementServer.reset();
        Field instance = SharePrefsDataProvider.class.getDeclaredField("instance_");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Job: a newer version on the server gives Home's update prompt; the running version gives none. */
    @Test
    public void newerVersionOnTheServerPromptsForTheUpdate() {
        ReplacementServer.appStore().setLatestVersion("99.0", "Faster scanning");
        openHome();
        AlertDialog prompt = updatePrompt();
        // The prompt's title carries the server's version in parentheses, and its message is the
        // text set with that version.
        assertEquals("New version available (99.0)", shadowOf(prompt).getTitle().toString());
        assertEquals("Faster scanning", shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void sameVersionOnTheServerGivesNoPrompt() {
        ReplacementServer.appStore().setLatestVersion("1.0", "");    // the manifest's versionName
        openHome();
        assertNull(updatePrompt());
        // Exactly one request reached the server, so Home checked the version once.
        assertEquals(1, ReplacementServer.appStore().received().size());
    }

    /** Job: Home's bell lists appInfo.json's messages; a message's link opens WebViewActivity on it. */
    @Test
    public void bellShowsTheMessagesAndOpensTheirLink() {
        // Locale.US keeps the digits of the date ASCII whatever the default locale is, and the
        // message is dated today.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        ReplacementServer.appStore().addMessage("m1", "Spring release", "Cards now sync faster.",
                "https://news.example/spring", "Read more", today);
        HomeActivity home = openHome();

        View bell = home.findViewById(R.id.notifications);
        assertEquals(View.VISIBLE, bell.getVisibility());
        bell.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.notificationList);
        // One message was added, so the list has one row.
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the row opens its detail inside the same dialog, where the title and link views
        // are then found.
        list.performItemClick(null, 0, 0);
        assertEquals("Spring release", ((TextView) dialog.findViewById(R.id.descriptiveTitle)).getText().toString());
        dialog.findViewById(R.id.descriptiveViewLink).performClick();

        // The link's activity is started from the application, so the application's shadow holds
        // the intent, not Home's.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
        // The WebView is the first child of the content view, so the cast breaks if
        // WebViewActivity adds another view before it.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://news.example/spring", shadowOf(webView).getLastLoadedUrl());
    }

    /** Opens Home and waits for its version check (an AsyncTask) to finish. */
    private static HomeActivity openHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // appInfo.json is written before onPostExecute runs; that one shows the prompt (if any) and then the bell
        for (int i = 0; i < 600 && home.findViewById(R.id.notifications).getVisibility() != View.VISIBLE; i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return home;
    }

    private static AlertDialog updatePrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null title into "null", so dialogs without a title are
            // skipped rather than throwing.
            if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).startsWith("New version available")) {
                return (AlertDialog) dialog;
            }
        }
        // null means no update prompt was shown, which the same-version test expects.
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interruption fails the test as an AssertionError instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
