/*
 * Runs WebSyncLogic sync passes against the replacement WebSync server and checks both the
 * server's records and the app's data store. setUp resets state and takes the server fake and the
 * data store. signedInLogic adds and signs in the user and builds a WebSyncLogic with the same
 * credentials; each iterateOnce call is one sync pass. The tests cover uploading a local card with
 * its photo and items, and downloading a server card. They also cover server edits that win only
 * when newer, server deletions, and WebSyncRPCWrap turning service error codes into the app's
 * exceptions.
 */
package com.fenbetec.websync;

import static com.fenbetec.WebSyncTestSupport.PASSWORD;
import static com.fenbetec.WebSyncTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenbetec.BizCard;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.WebSyncTestSupport;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import replacement.ReplacementServer;
import replacement.WebSyncApi;

/** Two-way card sync (WebSyncLogic over WebSyncRPCWrap) against the WebSync replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebSyncSyncTest {
  private WebSyncApi server;
  private BizCardDataStore store;

  @Before
  public void setUp() throws Exception {
    WebSyncTestSupport.freshStart();
    server = ReplacementServer.webSync();
    store = ScanBizCardApplication.getInstance().getDataStore();
  }

  private WebSyncLogic signedInLogic() throws Exception {
    WebSyncTestSupport.signedIn(server.addUser(USER, PASSWORD));
    // The logic logs in with the same user and password the server just registered.
    return new WebSyncLogic(USER, PASSWORD);
  }

  private List<String> names(long localId) {
    return store.getCardData_(localId, ScanItem.Type.OCRElementTypeFirstNameLastName);
  }

  @Test
  public void aCardMadeHereAppearsOnTheServerWithItsPhoto() throws Exception {
    WebSyncLogic logic = signedInLogic();
    BizCard card = new BizCard(true, false);
    card.setCardImage(WebSyncTestSupport.cardImage());
    // The items are passed in a new mutable list, together with a true flag.
    card.setScannedItems(new ArrayList<>(Arrays.asList(new ScanItem("Ann Lee", ScanItem.Type.OCRElementTypeFirstNameLastName),
        new ScanItem("Acme", ScanItem.Type.OCRElementTypeCompany))), true);
    card.setManualTranscriptionStatus(1); // the sync sends cards that have a manual status

    // A single pass is enough here to create the card on the server and send its photo.
    logic.iterateOnce();

    List<Integer> onServer = server.cardIds(USER);
    assertEquals(1, onServer.size());
    // The store's web id for the local card is the id of the only card on the server.
    assertEquals(onServer.get(0).longValue(), store.getWebId(BizCardDataStore.WebIdObjectType.CARD, card.getId()));
    byte[] photo = server.photo(onServer.get(0));
    // The first two bytes FF D8 are the JPEG start marker, and the length check rules out a
    // near-empty upload.
    assertTrue(photo.length > 100 && (photo[0] & 0xff) == 0xff && (photo[1] & 0xff) == 0xd8); // a JPEG, not empty
    List<String> values = new ArrayList<>();
    for (JsonElement item : server.card(onServer.get(0)).getAsJsonArray("items")) {
      values.add(item.getAsJsonObject().get("value").getAsString());
    }
    // The server keeps the items in the order they were set on the card.
    assertEquals(Arrays.asList("Ann Lee", "Acme"), values);
  }

  @Test
  public void aCardPutOnTheServerAppearsHere() throws Exception {
    WebSyncLogic logic = signedInLogic();
    // The item under key 1 is what the test reads back as the card's FirstNameLastName value.
    int webId = server.addCard(USER, "", WebSyncTestSupport.jpeg(WebSyncTestSupport.cardImage()),
        Map.of(1, "Bo Chan", 15, "bo@acme.test"));

    logic.iterateOnce();

    // getLocalId maps the server id back to the new local card; a value above 0 means one was
    // created.
    long local = store.getLocalId(BizCardDataStore.WebIdObjectType.CARD, webId);
    assertTrue(local > 0);
    assertEquals(Collections.singletonList("Bo Chan"), names(local));
    // The image was downloaded along with the items.
    assertTrue(store.isCardImageExists(local));
    assertNull(store.getFolderId(local)); // in the default folder, no longer parked until its image came
  }

  @Test
  public void serverChangesWinOnlyWhenNewerAndServerDeletionsReachHere() throws Exception {
    WebSyncLogic logic = signedInLogic();
    int webId = server.addCard(USER, "", WebSyncTestSupport.jpeg(WebSyncTestSupport.cardImage()), Map.of(1, "Bo Chan"));
    logic.iterateOnce();
    long local = store.getLocalId(BizCardDataStore.WebIdObjectType.CARD, webId);
    // The local modification time is the baseline the server edits below are stamped against.
    long localModified = store.getCardModificationDate(local).getTime();

    // Stamped one minute older than the local edit, this change must be ignored.
    server.putItem(webId, 1, "Older Edit", localModified - 60_000);
    logic.iterateOnce();
    assertEquals(Collections.singletonList("Bo Chan"), names(local));

    // Stamped one minute in the future, this change is newer and replaces the name.
    server.putItem(webId, 1, "Newer Edit", System.currentTimeMillis() + 60_000);
    logic.iterateOnce();
    assertEquals(Collections.singletonList("Newer Edit"), names(local));

    server.removeCard(webId);
    logic.iterateOnce();
    // A null modification date means the local card is gone after the server deleted it.
    assertNull(store.getCardModificationDate(local));
  }

  @Test
  public void serviceErrorCodesBecomeTheAppsExceptions() throws Exception {
    // The user exists on the server, but the wrap is built directly and not logged in until the
    // checks that need a session.
    server.addUser(USER, PASSWORD);
    WebSyncRPCWrap wrap = new WebSyncRPCWrap();

    IncorrectPasswordException wrong = assertThrows(IncorrectPasswordException.class, () -> wrap.loginUser(USER, "wrong-pass"));
    // The wrap carries the service's message text in the exception.
    assertEquals("The e-mail address or password is incorrect.", wrong.getMessage());
    assertThrows(WebSyncUserExistsException.class, () -> wrap.createUser(USER, PASSWORD, 31, 31));
    // A new address with the password "short" gets the too-short error, not the user-exists one.
    assertThrows(PasswordTooShortException.class, () -> wrap.createUser("new@acme.test", "short", 31, 31));

    wrap.loginUser(USER, PASSWORD);
    // 9999 is an id the server never issued, for both the card and the folder.
    assertThrows(InvalidCardIdException.class, () -> wrap.deleteCard(9999));
    assertThrows(InvalidFolderIdException.class, () -> wrap.deleteFolder(9999));
    // With nothing on the server changed since the Date(0) given here, getAllCards throws instead
    // of returning an empty result.
    assertThrows(NoChangesInServerException.class, () -> wrap.getAllCards(new Date(0), 0));
  }
}
