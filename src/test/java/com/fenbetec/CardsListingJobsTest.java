/*
 * Drives the card list screens through their activities under Robolectric, using BrowseChecks
 * helpers to open a folder's list, wait on asynchronous work and compare the visible rows.
 * makeCards gives each test a fresh application holding three cards made a few milliseconds apart,
 * which fixes the order the date sorts must show. The tests sort and filter the list, search from
 * an ACTION_SEARCH intent, and open a card's detail screen and its More menu. They also move and
 * copy selected cards through the folder chooser, delete from a row menu, open the cover flow and
 * check the menus offered. Every follow-on screen is built from the intent the previous activity
 * started, read with getNextStartedActivity.
 */
package com.fenbetec;

import static com.fenbetec.BrowseChecks.assertRows;
import static com.fenbetec.BrowseChecks.card;
import static com.fenbetec.BrowseChecks.openList;
import static com.fenbetec.BrowseChecks.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.example.coverflow.CoverFlow;
import com.fenbetec.ScanItem.Type;
import com.fenbetec.listing.CardsListingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Browsing cards: a folder's cards sorted, filtered and searched, a card shown, moved, deleted, the cover flow. */
@RunWith(RobolectricTestRunner.class)
public class CardsListingJobsTest {
  /**
   * Made anew for each test; asserts compare them with what folders return, so BizCard equality
   * decides those checks.
   */
  private BizCard zoe, ann, bob;

  @Before
  public void makeCards() throws Exception {
    // Reset first, so the lists below show exactly these three cards.
    BrowseChecks.freshApp();
    // made one after the other, so oldest first is Zoe, Ann, Bob
    zoe = card("Zoe Adams", "Beta Inc", "555-0103", Type.OCRElementTypePhoneWork);
    // The 5 ms pauses keep creation times apart so the newest-first and oldest-first sorts have
    // one strict order.
    Thread.sleep(5);
    // ann alone has a cell phone and a work e-mail; the detail screen test reads both back.
    ann = card("Ann Lee", "Cyan Ltd", "555-0101", Type.OCRElementTypePhoneCell, "ann@cyan.example", Type.OCRElementTypeEmailWork);
    Thread.sleep(5);
    bob = card("Bob Stone", "Acme", "555-0102", Type.OCRElementTypePhoneWork);
  }

  /**
   * Name-sorted lists interleave letter headers, so ann is position 1, bob 3 and zoe 5.
   * RecyclerView only binds holders for laid-out rows, so the list scrolls there first and settle
   * waits until the holder exists.
   */
  private static RecyclerView.ViewHolder row(final CardsListingActivity list, final int position) throws Exception {
    final RecyclerView view = list.getCardsListingBinding().recyclerView;
    view.scrollToPosition(position);
    settle(() -> view.findViewHolderForAdapterPosition(position) != null);
    return view.findViewHolderForAdapterPosition(position);
  }

  /**
   * The value text of one row, by index, inside a LinearLayout container of the detail screen.
   */
  private static String rowValue(View activity, int container, int row) {
    return ((TextView) ((LinearLayout) activity.findViewById(container)).getChildAt(row).findViewById(R.id.value)).getText().toString();
  }

  @Test
  public void folderCardsAreSortedAndFiltered() throws Exception {
    CardsListingActivity list = openList(new Folder(), Folder.SPECIAL_TYPE_ALL);
    // Name sorts group rows under letter headers, written as [A] here; the date sorts below show
    // no headers.
    assertRows(list, "[A]", "Ann Lee", "[B]", "Bob Stone", "[Z]", "Zoe Adams");
    list.onContextItemSelected(new RoboMenuItem(R.id.name_desc));
    assertRows(list, "[Z]", "Zoe Adams", "[B]", "Bob Stone", "[A]", "Ann Lee");
    list.onContextItemSelected(new RoboMenuItem(R.id.company_asc));
    // Company sort keeps the names on the rows but takes the headers from company initials, so
    // bob, whose company starts with A, leads.
    assertRows(list, "[A]", "Bob Stone", "[B]", "Zoe Adams", "[C]", "Ann Lee");
    list.onContextItemSelected(new RoboMenuItem(R.id.new_asc));
    // new_asc is newest first and old_asc oldest first, matching the creation order in makeCards.
    assertRows(list, "Bob Stone", "Ann Lee", "Zoe Adams");
    list.onContextItemSelected(new RoboMenuItem(R.id.old_asc));
    assertRows(list, "Zoe Adams", "Ann Lee", "Bob Stone");
    // the order is kept for the next time the list opens
    assertEquals(2, ScanBizCardApplication.getInstance().getSharedPreferences().getInt("MT_LIST_SORT_ORDER", 0));

    // A contact id marks ann as saved to contacts, which the save_ab filter then selects.
    ann.setContactId(Uri.parse("content://com.android.contacts/contacts/7"));
    list.onOptionsItemSelected(new RoboMenuItem(R.id.save_ab));
    assertRows(list, "Ann Lee");
    list.onOptionsItemSelected(new RoboMenuItem(R.id.no_save_ab));
    // The other two cards, still in the oldest-first order chosen above.
    assertRows(list, "Zoe Adams", "Bob Stone");
    list.onOptionsItemSelected(new RoboMenuItem(R.id.no_filter));
    assertRows(list, "Zoe Adams", "Ann Lee", "Bob Stone");
  }

  @Test
  public void searchFromHomeListsTheCardsOfThatName() throws Exception {
    // A lower-case query with spaces around it still finds the card, so the search trims the query
    // and ignores case.
    Intent search = new Intent(Intent.ACTION_SEARCH).setClass(ScanBizCardApplication.getInstance(), SearchListingActivity.class)
        .putExtra(SearchManager.QUERY, " stone ");
    final SearchListingActivity found = Robolectric.buildActivity(SearchListingActivity.class, search).setup().get();
    assertRows(found, "[B]", "Bob Stone");
    // The search results screen hides the bottom bar.
    assertEquals(View.GONE, found.findViewById(R.id.bottom).getVisibility());
  }

  @Test
  public void aTappedCardShowsItsFieldsAndItsActions() throws Exception {
    CardsListingActivity list = openList(new Folder(), Folder.SPECIAL_TYPE_ALL);
    assertRows(list, "[A]", "Ann Lee", "[B]", "Bob Stone", "[Z]", "Zoe Adams");
    row(list, 1).itemView.performClick();
    Intent show = shadowOf(list).getNextStartedActivity();
    assertEquals(ShowCardActivity.class.getName(), show.getComponent().getClassName());

    ShowCardActivity card = Robolectric.buildActivity(ShowCardActivity.class, show).setup().get();
    View screen = card.getWindow().getDecorView();
    assertEquals("Ann Lee", rowValue(screen, R.id.namecontainer, 0));
    assertEquals("Cyan Ltd", rowValue(screen, R.id.companycontainer, 0));
    assertEquals("555-0101", rowValue(screen, R.id.phonecontainer, 0));
    assertEquals("ann@cyan.example", rowValue(screen, R.id.emailcontainer, 0));
    assertEquals(View.GONE, card.findViewById(R.id.addresslayout).getVisibility());
    // A card never filed shows the default folder's name.
    assertEquals(Folder.SPECIAL_TYPE_DEFAULT, ((TextView) card.findViewById(R.id.foldername)).getText().toString());

    // a phone row dials, More > Edit Card opens the review screen on the card
    ((LinearLayout) card.findViewById(R.id.phonecontainer)).getChildAt(0).performClick();
    assertEquals(Uri.parse("tel:555-0101"), shadowOf(card).getNextStartedActivity().getData());
    card.findViewById(R.id.more).performClick();
    // Item 0 of the More dialog is Edit Card; item 2 further down is Delete Card.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent edit = shadowOf(card).getNextStartedActivity();
    assertEquals(ReviewScannedDataActivity.class.getName(), edit.getComponent().getClassName());
    // The edit intent carries the card's id and edit_card set to true.
    assertEquals(ann.getId(), edit.getLongExtra("card_id", -1));
    assertTrue(edit.getBooleanExtra("edit_card", false));

    // More > Delete Card, confirmed, deletes it and closes the screen
    card.findViewById(R.id.more).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper(); // the dialog posts its click
    assertTrue(card.isFinishing());
    // The unfiled list no longer holds ann.
    assertFalse(new Folder().getItemsList().contains(ann));
  }

  @Test
  public void twoCardsMoveToANewFolderAndASecondFolderNeedsPremium() throws Exception {
    CardsListingActivity list = openList(new Folder(), Folder.SPECIAL_TYPE_ALL);
    assertRows(list, "[A]", "Ann Lee", "[B]", "Bob Stone", "[Z]", "Zoe Adams");
    list.onContextItemSelected(new RoboMenuItem(R.id.move_to)); // every card selected
    // Position 5 is zoe's row after the [Z] header, so ann and bob stay selected.
    row(list, 5).itemView.performClick(); // Zoe unselected
    // The bottom action opens the folder chooser for the selected cards.
    list.getCardsListingBinding().bottomAction.performClick();

    AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
    ListView choices = (ListView) shadowOf(folders).getView();
    // The chooser's last entry is the new-folder item; its row view is built from the adapter,
    // clicked directly, and kept for the second attempt below.
    View newFolder = choices.getAdapter().getView(choices.getCount() - 1, null, choices);
    newFolder.performClick();
    AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(name).getView()).setText("Clients");
    name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idled so the posted click runs and the folder exists before the check.
    ShadowLooper.idleMainLooper();
    assertTrue(Folder.isFolderExists("Clients"));

    // without premium (trial over) only one folder of one's own is allowed
    newFolder.performClick();
    name = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(name).getView()).setText("Partners");
    name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The second folder is refused, and the dialog now showing holds a yes button.
    assertFalse(Folder.isFolderExists("Partners"));
    assertTrue(ShadowAlertDialog.getLatestDialog().findViewById(R.id.yes) != null); // the upgrade offer

    // Checking entry 0 and confirming must file both cards in Clients, as the wait below requires.
    choices.setItemChecked(0, true);
    folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // Clients was made inside the dialog, so its id is looked up by name through the store.
    final Folder clients = new Folder(ScanBizCardApplication.getInstance().getDataStore().getFolderId("Clients"));
    final View bottomAction = list.getCardsListingBinding().bottomAction;
    settle(() -> clients.getItemsList().size() == 2 && bottomAction.getVisibility() == View.GONE); // the move ends edit mode
    // Compared as sets, so the folder's list order does not matter.
    assertEquals(new HashSet<BizCard>(Arrays.asList(ann, bob)), new HashSet<BizCard>(clients.getItemsList()));
  }

  @Test
  public void cardsCopiedFromTwoFoldersStayOutOfEachOthersFolders() throws Exception {
    // ann starts in Alpha and bob in Beta, while zoe stays unfiled.
    Folder alpha = Folder.createNew("Alpha");
    Folder beta = Folder.createNew("Beta");
    final Folder gamma = Folder.createNew("Gamma");
    ann.moveToFolder(alpha);
    bob.moveToFolder(beta);
    CardsListingActivity list = openList(new Folder(), Folder.SPECIAL_TYPE_ALL);
    assertRows(list, "[A]", "Ann Lee", "[B]", "Bob Stone", "[Z]", "Zoe Adams");
    list.onContextItemSelected(new RoboMenuItem(R.id.copy_to)); // every card selected
    list.getCardsListingBinding().bottomAction.performClick();

    AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
    ListView choices = (ListView) shadowOf(folders).getView();
    // The last entry, the new-folder item, is left out so only Folder entries are cast; just Gamma
    // is checked.
    for (int i = 0; i < choices.getCount() - 1; i++) {
      if ("Gamma".equals(((Folder) choices.getAdapter().getItem(i)).getName())) choices.setItemChecked(i, true);
    }
    folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    final View bottomAction = list.getCardsListingBinding().bottomAction;
    // Gamma must get all three cards while Alpha and Beta keep only their own, so copying adds to
    // the target without crossing cards between the source folders.
    settle(() -> new Folder(gamma.getId()).getItemsList().size() == 3 && bottomAction.getVisibility() == View.GONE);
    assertEquals(Arrays.asList(ann), new Folder(alpha.getId()).getItemsList());
    assertEquals(Arrays.asList(bob), new Folder(beta.getId()).getItemsList());
  }

  @Test
  public void aCardIsDeletedFromItsRowMenu() throws Exception {
    CardsListingActivity list = openList(new Folder(), Folder.SPECIAL_TYPE_ALL);
    assertRows(list, "[A]", "Ann Lee", "[B]", "Bob Stone", "[Z]", "Zoe Adams");
    // Position 3 is bob; his row's more button is clicked, then delete_card is selected on the
    // list by hand.
    row(list, 3).itemView.findViewById(R.id.more).performClick();
    list.onContextItemSelected(new RoboMenuItem(R.id.delete_card));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The [B] header goes too, having no other row.
    assertRows(list, "[A]", "Ann Lee", "[Z]", "Zoe Adams");
    assertEquals(Arrays.asList(ann, zoe), new Folder().getItemsList());
  }

  @Test
  public void coverFlowShowsTheFolderCards() throws Exception {
    CardsListingActivity list = openList(new Folder(), Folder.SPECIAL_TYPE_ALL);
    // dView opens the cover flow as a separate activity.
    list.onContextItemSelected(new RoboMenuItem(R.id.dView));
    Intent flow = shadowOf(list).getNextStartedActivity();
    assertEquals(ListCardsCoverFlowActivity.class.getName(), flow.getComponent().getClassName());

    final ListCardsCoverFlowActivity covers = Robolectric.buildActivity(ListCardsCoverFlowActivity.class, flow).setup().get();
    CoverFlow cover = covers.findViewById(R.id.coverflow);
    assertEquals(3, cover.getCount());
    final TextView info = covers.findViewById(R.id.info);
    // The info text fills asynchronously, so settle waits for any text first.
    settle(() -> info.getText().length() > 0);
    assertEquals("Bob Stone\nAcme", info.getText().toString()); // newest first

    // In newest-first order position 1 is ann, and her id is passed as the click id; the card
    // screen opens on that id.
    cover.performItemClick(null, 1, ann.getId());
    Intent show = shadowOf(covers).getNextStartedActivity();
    assertEquals(ShowCardActivity.class.getName(), show.getComponent().getClassName());
    assertEquals(ann.getId(), show.getLongExtra("card_id", -1));
    // update edits the card shown at position 0, still bob.
    covers.findViewById(R.id.update).performClick();
    Intent edit = shadowOf(covers).getNextStartedActivity();
    assertEquals(ReviewScannedDataActivity.class.getName(), edit.getComponent().getClassName());
    assertEquals(bob.getId(), edit.getLongExtra("card_id", -1));
  }

  @Test
  public void coverFlowOfAUserFolderShowsItsCards() throws Exception {
    Folder clients = Folder.createNew("Clients");
    ann.moveToFolder(clients);
    bob.moveToFolder(clients);
    // A user folder is opened with no special type.
    CardsListingActivity list = openList(new Folder(clients.getId()), null);
    list.onContextItemSelected(new RoboMenuItem(R.id.dView));

    ListCardsCoverFlowActivity covers = Robolectric.buildActivity(ListCardsCoverFlowActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    // Only the folder's two cards, without the unfiled zoe.
    assertEquals(2, ((CoverFlow) covers.findViewById(R.id.coverflow)).getCount());
  }

  /** The list's menus offer just what the list does. */
  @Test
  public void theListMenusHoldOnlyItemsTheListHandles() throws Exception {
    CardsListingActivity list = openList(new Folder(), Folder.SPECIAL_TYPE_ALL);
    // A plain MenuBuilder to fill, so the items can be listed without an action bar.
    Menu options = new MenuBuilder(list);
    list.onCreateOptionsMenu(options);
    Menu filters = options.findItem(R.id.filter).getSubMenu();
    // Compared in order, so adding, removing or reordering any item fails the test.
    assertEquals(Arrays.asList(R.id.search, R.id.filter, R.id.select), ids(options));
    assertEquals(Arrays.asList(R.id.no_filter, R.id.save_ab, R.id.no_save_ab, R.id.exp_sf, R.id.not_exp_sf_not), ids(filters));

    Menu row = new MenuBuilder(list);
    list.getMenuInflater().inflate(R.menu.list_cards_context_menu, row);
    assertEquals(Arrays.asList(R.id.edit_card, R.id.delete_card, R.id.send_to_friend, R.id.quick_intro, R.id.export_connect,
        R.id.change_folder), ids(row));
  }

  /**
   * Item ids in menu order; an overload of ids for menus.
   */
  private static List<Integer> ids(Menu menu) {
    List<Integer> ids = new ArrayList<Integer>();
    for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
    return ids;
  }
}
