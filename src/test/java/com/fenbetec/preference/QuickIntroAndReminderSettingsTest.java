/*
 * Checks the QuickIntro and reminder preference screens through their own UI paths. screenOf takes
 * the PreferenceScreen of the PreferenceFragment placed in the activity's content view. tap clicks
 * a row and idles the main looper, then returns the latest dialog; confirm presses that dialog's
 * positive button and idles again so the value is written. The QuickIntro test edits the message,
 * checks preference key introMsg and the summary, then restores the default string through the
 * second row. The reminder test picks an item in the alert list and reads key reminder_alert.
 */
package com.fenbetec.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.appcompat.app.AppCompatActivity;
import com.fenbetec.R;
import com.fenbetec.ReminderSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What the QuickIntro and reminder settings screens store is what QuickIntro and new reminders read. */
@RunWith(RobolectricTestRunner.class)
public class QuickIntroAndReminderSettingsTest {

  private static PreferenceScreen screenOf(AppCompatActivity activity) {
    // The fragment is looked up by the content container id, so the cast fails if the screen puts
    // anything but a PreferenceFragment there.
    Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
    return ((PreferenceFragment) fragment).getPreferenceScreen();
  }

  private static AlertDialog tap(PreferenceScreen screen, int row) {
    // Parent and view are null and the id is 0; only the position picks the preference, counted
    // over the rows the screen shows.
    screen.onItemClick(null, null, row, 0);
    // Idling runs the pending main-looper work, so the dialog this tap opened is the latest one
    // when it is read.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void confirm(AlertDialog dialog) {
    // performClick on the positive button is what saves the preference; the idle after it lets any
    // posted work finish before the test reads the value.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void quickIntroMessageEditedThenReset() {
    AppCompatActivity activity = Robolectric.buildActivity(SettingsQuickIntroActivity.class).setup().get();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    PreferenceScreen screen = screenOf(activity);
    // The default message comes from the string resource, so the test holds whatever text the
    // resources define.
    String standard = activity.getString(R.string.quickintro_default_message);
    assertEquals(standard, screen.getPreference(0).getSummary());

    tap(screen, 0);
    ((EditTextPreference) screen.getPreference(0)).getEditText().setText("Met you at the expo");
    // The dialog from tap is ignored and read again here, after its EditText holds the new text.
    confirm((AlertDialog) ShadowDialog.getLatestDialog());
    assertEquals("Met you at the expo", prefs.getString("introMsg", standard));
    // The summary follows the stored value, not the default.
    assertEquals("Met you at the expo", screen.getPreference(0).getSummary());

    // Row 1 opens a confirmation dialog; confirming it writes the default string back under
    // introMsg.
    confirm(tap(screen, 1));
    assertEquals(standard, prefs.getString("introMsg", null));
  }

  @Test
  public void reminderAlertChosenIsStoredForNewReminders() {
    AppCompatActivity activity = Robolectric.buildActivity(ReminderSettings.class).setup().get();
    PreferenceScreen screen = screenOf(activity);
    // These are the summaries before any choice: no alert, and the 15-minute default for the
    // second row.
    assertEquals("None", screen.getPreference(0).getSummary().toString());
    assertEquals("15 minutes before", screen.getPreference(1).getSummary().toString());

    // clickOnItem picks list position 9, and the idle that follows lets the choice be saved before
    // it is read.
    shadowOf(tap(screen, 0)).clickOnItem(9); // "1 hour before"
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("1 hour before",
        PreferenceManager.getDefaultSharedPreferences(activity).getString("reminder_alert", "None"));
  }
}
