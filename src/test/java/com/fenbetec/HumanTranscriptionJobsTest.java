/*
 * Opens HumanTranscriptionDetailActivity the way a user does, from Home's transcription tile while
 * signed in, and exercises its list actions. setUp gives three cards the transcription statuses 3,
 * 1 and 15 and never gives the fourth a status. Only the three with a status are listed, each
 * under a letter header. The list loads in the background, so open waits for the progress view to
 * hide, and assertRows polls until the rows match. Context-menu actions are called directly with
 * RoboMenuItem and then confirmed through the action button and dialog where the screen asks.
 */
package com.fenbetec;

import static com.fenbetec.BrowseChecks.card;
import static com.fenbetec.BrowseChecks.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbetec.listing.adapters.CardsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Transcriptions screen, opened from Home: its cards listed, searched, sorted, deleted, exported, cancelled, hidden. */
@RunWith(RobolectricTestRunner.class)
public class HumanTranscriptionJobsTest {
  /**
   * The card with no transcription status is kept to show which cards the screen leaves out.
   */
  private BizCard ann, bob, zoe, plain;
  private BizCardDataStore store;

  @Before
  public void setUp() throws Exception {
    BrowseChecks.freshApp();
    WebSyncTestSupport.freshStart();
    WebSyncTestSupport.signedIn(1);
    // Kept to read statuses back from storage after an action changes them.
    store = ScanBizCardApplication.getInstance().getDataStore();
    ann = card("Ann Lee", "Cyan Ltd");
    ann.setManualTranscriptionStatus(3); // transcribed
    bob = card("Bob Stone", "Acme");
    bob.setManualTranscriptionStatus(1); // sent, not transcribed yet
    zoe = card("Zoe Adams", "Beta Inc");
    zoe.setManualTranscriptionStatus(15); // queued here
    plain = card("Cy Plain", "Delta"); // never sent: not a transcription
  }

  /** Home's transcription tile, signed in, opens the screen; returned once its cards are loaded. */
  private HumanTranscriptionDetailActivity open() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    home.findViewById(R.id.manual_transcription).performClick();
    // Idling lets the tile's posted start run, so its intent is queued for the check below.
    ShadowLooper.idleMainLooper();
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(HumanTranscriptionDetailActivity.class.getName(), intent.getComponent().getClassName());
    // The screen is built from Home's own intent so it receives whatever Home put in it;
    // windowFocusChanged(true) gives the window focus as on a device.
    final HumanTranscriptionDetailActivity screen = Robolectric.buildActivity(HumanTranscriptionDetailActivity.class, intent)
        .setup().windowFocusChanged(true).get();
    // Returns only after loading has finished and the progress view is gone.
    settle(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
    return screen;
  }

  private static List<String> rows(HumanTranscriptionDetailActivity screen) {
    CardsAdapter adapter = (CardsAdapter) ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter();
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      BizCard row = adapter.getItem(i);
      // Headers are wrapped in brackets so they cannot be mistaken for card names, giving rows
      // such as "[A]" followed by that letter's card.
      rows.add(row.isHeader() ? "[" + row.getHeaderName() + "]" : row.getNameAsOnCard());
    }
    return rows;
  }

  private static void assertRows(final HumanTranscriptionDetailActivity screen, String... expected) throws Exception {
    final List<String> want = Arrays.asList(expected);
    try {
      // settle retries until the rows match; if it gives up, the plain assertEquals reports
      // expected and actual lists instead of settle's own error.
      settle(() -> rows(screen).equals(want), 10);
    } catch (AssertionError e) {
      assertEquals(want, rows(screen));
    }
  }

  @Test
  public void homeOpensTheTranscribedAndPendingCards() throws Exception {
    ManualTranscriptionManager.getInstance().setCredits(4);
    HumanTranscriptionDetailActivity screen = open();
    // Three cards sorted by name, each preceded by its initial's header; the card never sent is
    // absent.
    assertRows(screen, "[A]", "Ann Lee", "[B]", "Bob Stone", "[Z]", "Zoe Adams");
    // The e-mail field shows the signed-in user, and credits show the value set before opening.
    assertEquals(WebSyncTestSupport.USER, ((TextView) screen.findViewById(R.id.email)).getText().toString());
    assertEquals("4", ((TextView) screen.findViewById(R.id.credits)).getText().toString());
  }

  @Test
  public void searchKeepsTheMatchingCards() throws Exception {
    HumanTranscriptionDetailActivity screen = open();
    ((EditText) screen.findViewById(R.id.search)).setText("acme");
    // The lower-case query appears only in the second card's company, so matching ignores case and
    // looks beyond the name.
    assertRows(screen, "[B]", "Bob Stone");
  }

  @Test
  public void clearingTheSearchShowsEveryCardAgain() throws Exception {
    HumanTranscriptionDetailActivity screen = open();
    EditText search = screen.findViewById(R.id.search);
    search.setText("acme");
    assertRows(screen, "[B]", "Bob Stone");
    // Emptying the field must bring back the full list rather than leave the filtered one.
    search.setText("");
    assertRows(screen, "[A]", "Ann Lee", "[B]", "Bob Stone", "[Z]", "Zoe Adams");
  }

  @Test
  public void theChosenSortOrderIsAppliedAndKept() throws Exception {
    HumanTranscriptionDetailActivity screen = open();
    screen.findViewById(R.id.sort_cards).performClick();
    // The sort button opens a popup whose list holds the orders; the row is clicked by position
    // with no view.
    ListView orders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
    orders.performItemClick(null, 1, 0); // Name (Z-A)
    assertRows(screen, "[Z]", "Zoe Adams", "[B]", "Bob Stone", "[A]", "Ann Lee");
    // The chosen order is stored in shared preferences, which is what keeps it for later openings.
    assertEquals(1, ScanBizCardApplication.getInstance().getSharedPreferences().getInt("MT_LIST_SORT_ORDER", 0));
  }

  @Test
  public void selectedCardsAreDeleted() throws Exception {
    HumanTranscriptionDetailActivity screen = open();
    screen.onContextItemSelected(new RoboMenuItem(R.id.delete)); // every card selected
    screen.findViewById(R.id.action).performClick();
    // Nothing is deleted until the confirm button of the dialog is pressed.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertRows(screen);
    // Only the never-sent card remains in the default folder, so the cards themselves were
    // deleted, not just their transcription.
    assertEquals(Arrays.asList(plain), new Folder().getItemsList());
  }

  @Test
  public void selectedCardsGoToTheBatchExport() throws Exception {
    HumanTranscriptionDetailActivity screen = open();
    screen.onContextItemSelected(new RoboMenuItem(R.id.exportTo));
    screen.findViewById(R.id.action).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent export = shadowOf(screen).getNextStartedActivity();
    assertEquals(ForwardExportBatchActivity.class.getName(), export.getComponent().getClassName());
    // The selected cards' ids go to the export as a serializable list in list order.
    assertEquals(Arrays.asList(ann.getId(), bob.getId(), zoe.getId()), export.getSerializableExtra("cardIds"));
  }

  @Test
  public void pendingRequestsAreCancelled() throws Exception {
    HumanTranscriptionDetailActivity screen = open();
    CardsAdapter adapter = (CardsAdapter) ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter();
    // The row object is remembered so that the reload can be detected when the adapter hands back
    // a different object.
    BizCard shown = adapter.getItem(1);
    screen.onContextItemSelected(new RoboMenuItem(R.id.cancel_pending_requests));
    // The transcribed card keeps status 3, while the sent and the queued card both move to 6.
    assertEquals(3, store.getManualTranscriptionStatus(ann.getId()));
    assertEquals(6, store.getManualTranscriptionStatus(bob.getId()));
    assertEquals(6, store.getManualTranscriptionStatus(zoe.getId()));
    settle(() -> adapter.getItem(1) != shown); // the list reload the cancel started (IO, then Main) is done
  }

  @Test
  public void reviewedCardsAreHidden() throws Exception {
    HumanTranscriptionDetailActivity screen = open();
    screen.onContextItemSelected(new RoboMenuItem(R.id.markReviewed));
    // Only the transcribed card is hidden and its status becomes 7; the two pending cards stay
    // listed.
    assertRows(screen, "[B]", "Bob Stone", "[Z]", "Zoe Adams");
    assertEquals(7, store.getManualTranscriptionStatus(ann.getId()));
  }
}
