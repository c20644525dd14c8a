/*
 * Runs manual transcription end to end against the replacement WebSync and portal servers. setUp
 * resets state, takes both server fakes and the app's data store, and signs in a user; each test
 * then builds a queued card through queuedCard. The first test gives the user three credits and
 * seeds a portal transcription keyed by the card's local id. It then runs
 * SBCPortalRequests.updateCards to upload the card, starts HTranscriptionService and waits until
 * the transcribed fields are in the store. The second test sets no server credits and checks that
 * updateCards uploads nothing.
 */
package com.fenbetec.manualtranscription;

import static com.fenbetec.WebSyncTestSupport.PASSWORD;
import static com.fenbetec.WebSyncTestSupport.USER;
import static com.fenbetec.WebSyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenbetec.BizCard;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.Folder;
import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.WebSyncTestSupport;
import com.fenbetec.request.SBCPortalRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import replacement.PortalApi;
import replacement.ReplacementServer;
import replacement.WebSyncApi;

/** Manual transcription: send a card, the portal transcribes it, the app pulls it into Transcriptions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranscriptionJobTest {
  /**
   * Account side of the replacement server: users, credits and the uploaded cards, read back in
   * the assertions.
   */
  private WebSyncApi accounts;
  /**
   * Portal side of the replacement server, where the transcription result for a card is seeded
   * before the service asks for it.
   */
  private PortalApi portal;
  private BizCardDataStore store;

  @Before
  public void setUp() throws Exception {
    WebSyncTestSupport.freshStart();
    accounts = ReplacementServer.webSync();
    portal = ReplacementServer.portal();
    store = ScanBizCardApplication.getInstance().getDataStore();
    // The user must exist on the replacement before sign-in, so addUser runs first and its result
    // is passed straight to signedIn.
    WebSyncTestSupport.signedIn(accounts.addUser(USER, PASSWORD));
  }

  /** A card queued for transcription as the capture screens queue it, a credit used here. */
  private BizCard queuedCard() {
    // The card is created with the same two flags the sync tests use for a first-side card.
    BizCard card = new BizCard(true, false);
    card.setCardImage(WebSyncTestSupport.cardImage());
    // 15 is the status the no-credit test reads back unchanged, the queued state that updateCards
    // looks for.
    card.setManualTranscriptionStatus(15);
    // The local credit count drops by one here, before any upload, so in the first test it goes
    // from 3 to 2 at this point.
    ManualTranscriptionManager.getInstance().useCreditLocally();
    return card;
  }

  @Test
  public void aCardSentForTranscriptionComesBackTranscribed() throws Exception {
    // Server and local counts both start at 3 so that each can be checked at 2 after one card is
    // sent.
    accounts.setCredits(USER, 3);
    ManualTranscriptionManager.getInstance().setCredits(3);
    BizCard card = queuedCard();
    // The JSON is keyed by the local card id; its firstName and lastName come back below as one
    // FirstNameLastName value "Cara Diaz", and companyNames as the Company value.
    portal.seedTranscription(card.getId(), "{\"firstName\":\"Cara\",\"lastName\":\"Diaz\","
        + "\"companyNames\":[{\"value\":\"Acme\"}],\"emails\":[{\"type\":\"work\",\"value\":\"cara@acme.test\"}]}");

    SBCPortalRequests.updateCards();

    // The web id is the server id the card got on upload; it is cast to int because the
    // replacement indexes cards by int.
    long webId = store.getWebId(BizCardDataStore.WebIdObjectType.CARD, card.getId());
    assertEquals("COMPLETED", accounts.card((int) webId).get("state").getAsString());
    // After updateCards the status is 1, and the service later moves it to 3.
    assertEquals(1, store.getManualTranscriptionStatus(card.getId())); // sent
    // The server took one of its 3 credits for the completed card.
    assertEquals(2, accounts.credits(USER));
    assertEquals(2, ManualTranscriptionManager.getInstance().getCredits());

    // Flags 0 and start id 1 are passed to onStartCommand; the service works asynchronously, so
    // the test polls instead of asserting at once.
    HTranscriptionService service = Robolectric.buildService(HTranscriptionService.class).create().startCommand(0, 1).get();
    // the status is set before the items are saved, and the service goes on until it stops itself
    waitFor(() -> store.getManualTranscriptionStatus(card.getId()) == 3 && Shadows.shadowOf(service).isStoppedBySelf());

    assertEquals(Collections.singletonList("Cara Diaz"),
        store.getCardData_(card.getId(), ScanItem.Type.OCRElementTypeFirstNameLastName));
    assertEquals(Collections.singletonList("Acme"), store.getCardData_(card.getId(), ScanItem.Type.OCRElementTypeCompany));
    // A bare Folder with the transcriptions special type lists the cards that the Transcriptions
    // view shows.
    Folder transcriptions = new Folder();
    transcriptions.setSpecialType(Folder.SPECIAL_TYPE_TRANSCRIPTIONS);
    List<Long> listed = new ArrayList<>();
    for (BizCard c : transcriptions.getItemsList()) listed.add(c.getId());
    assertTrue(listed.contains(card.getId()));
  }

  @Test
  public void withoutCreditsOnTheServerTheCardStaysQueued() throws Exception {
    BizCard card = queuedCard();

    SBCPortalRequests.updateCards();

    // Without server credits the card stays at the queued status 15.
    assertEquals(15, store.getManualTranscriptionStatus(card.getId()));
    // -1 from getWebId means the card never got a server id.
    assertEquals(-1, store.getWebId(BizCardDataStore.WebIdObjectType.CARD, card.getId()));
    assertTrue(accounts.cardIds(USER).isEmpty());
  }
}
