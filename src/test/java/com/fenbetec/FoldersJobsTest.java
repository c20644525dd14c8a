/*
 * Drives FoldersListingActivity through Robolectric against a fresh app holding two cards, one of
 * them moved into a newly created folder. Rows are read by asking the adapter for each view.
 * Clicks go through performItemClick so the activity's own item listener runs. Rename and delete
 * switch on edit mode from the options menu before the folder row is selected. Dialog clicks are
 * posted, so the main looper is idled before the results are checked.
 */
package com.fenbetec;

import static com.fenbetec.BrowseChecks.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetec.listing.CardsListingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The folders screen: special and own folders with their counts, one opened, renamed, deleted with its cards. */
@RunWith(RobolectricTestRunner.class)
public class FoldersJobsTest {

  /**
   * Each row is built through the adapter, so rows outside the visible area are read too; each
   * label ends with the folder's card count.
   */
  private static List<String> shown(ListView list) {
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      names.add(((TextView) row(list, i).findViewById(R.id.SimpleTextView)).getText().toString());
    }
    return names;
  }

  /**
   * Passing no recycled view makes the adapter build a fresh row from its current data.
   */
  private static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  private static void select(ListView list, int position) {
    // Passes the adapter's own item id, as a real tap on that row would.
    list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
  }

  @Test
  public void foldersAreListedOpenedRenamedAndDeletedWithTheirCards() throws Exception {
    BrowseChecks.freshApp();
    BizCard ann = card("Ann Lee", "Cyan Ltd");
    BizCard bob = card("Bob Stone", "Acme");
    Folder clients = Folder.createNew("Clients");
    ann.moveToFolder(clients);

    FoldersListingActivity folders = Robolectric.buildActivity(FoldersListingActivity.class).setup().get();
    ListView list = folders.getListView();
    // The special folders come first in fixed order, then own folders. All and Recent count both
    // cards, while the default folder counts only the card that was not moved.
    assertEquals(Arrays.asList("All Cards (2)", "Default Folder (1)", "Transcriptions (0)", "Recent (2)", "Clients (1)"), shown(list));

    // Position 4 is the own folder; outside edit mode, selecting it starts the cards list for that
    // folder.
    select(list, 4);
    Intent open = shadowOf(folders).getNextStartedActivity();
    assertEquals(CardsListingActivity.class.getName(), open.getComponent().getClassName());
    // The extra is read with -1 as fallback, so a missing folder id fails instead of matching.
    assertEquals(clients.getId(), Long.valueOf(open.getLongExtra("folderId", -1)));

    // Edit mode is switched on before the row is selected so that the rename and delete buttons
    // act on that folder.
    folders.onOptionsItemSelected(new RoboMenuItem(R.id.edit_folder));
    select(list, 4);
    folders.findViewById(R.id.rename).performClick();
    // The rename dialog's view is the text field, prefilled with the folder's current name.
    EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertEquals("Clients", name.getText().toString());
    name.setText("Key Clients");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper(); // the dialog posts its click
    assertEquals("Key Clients (1)", shown(list).get(4));

    folders.onOptionsItemSelected(new RoboMenuItem(R.id.edit_folder));
    select(list, 4);
    folders.findViewById(R.id.delete).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // Deleting removes the folder together with its card, so the default folder keeps only the
    // other card and the list drops back to the four special rows.
    assertFalse(Folder.isFolderExists("Key Clients"));
    assertEquals(Arrays.asList(bob), new Folder().getItemsList()); // Ann went with her folder
    assertEquals(4, list.getAdapter().getCount());
  }
}
