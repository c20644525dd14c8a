/*
 * Checks that exporting a card from the next-step screen records votes that map the card's web
 * domain to its company and its address. Each test starts from a fresh app. The export helper
 * opens the screen for one card id and clicks its export row, and the data store is then read back
 * by domain.
 */
package com.fenbetec;

import static com.fenbetec.BrowseChecks.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.fenbetec.ScanItem.Type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Next Step after a card is reviewed: its export row votes the card's web domain for its company and address. */
@RunWith(RobolectricTestRunner.class)
public class NextStepJobTest {

  @Before
  public void freshApp() throws Exception {
    BrowseChecks.freshApp();
  }

  /**
   * Puts the card's id in the card_id extra and runs the screen through setup so its list exists
   * before the row click. The click passes a null view, with position and id both 2.
   */
  private static void export(BizCard card) {
    Intent intent = new Intent(ScanBizCardApplication.getInstance(), NextStepActivity.class).putExtra("card_id", card.getId());
    NextStepActivity next = Robolectric.buildActivity(NextStepActivity.class, intent).setup().get();
    ((ListView) next.findViewById(R.id.list)).performItemClick(null, 2, 2); // Export Your Card
  }

  @Test
  public void exportVotesForCardsWithAndWithoutAnAddress() throws Exception {
    BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
    BizCard nameAndEmail = card("Ann Lee", "", "ann@cyan.example", Type.OCRElementTypeEmailWork);
    BizCard website = card("Bob Stone", "Acme", "www.acme.example", Type.OCRElementTypeURL);
    BizCard sameWebsite = card("Cy Wu", "Acme", "http://www.acme.example", Type.OCRElementTypeURL);
    BizCard address = card("Di Ng", "Beta", "di@beta.example", Type.OCRElementTypeEmailWork, "1 Main St", Type.OCRElementTypeAddress,
        "Springfield", Type.OCRElementTypeCity, "IL", Type.OCRElementTypeState, "62701", Type.OCRElementTypeZipCode);
    // All four cards are exported before any check, so the acme.example rows hold the votes of
    // both Acme cards.
    for (BizCard card : new BizCard[] { nameAndEmail, website, sameWebsite, address }) {
      export(card);
    }

    assertFalse(store.getCardVoted(nameAndEmail.getId())); // no company to vote for
    assertEquals("Acme", store.getDomainToCompanies("acme.example").get(0).company);
    List<BizCardDataStore.DomainToAddress> acme = store.getDomainToAddresses("acme.example");
    assertEquals(1, acme.size()); // the two cards without an address share one row
    // Two votes, one from each Acme card. Neither card has an address item, so the shared row's
    // address stays null.
    assertEquals(2, acme.get(0).votes);
    assertNull(acme.get(0).address);
    BizCardDataStore.DomainToAddress beta = store.getDomainToAddresses("beta.example").get(0);
    // The address card's street, city, state and zip are stored in separate fields and are joined
    // here only for the comparison.
    assertEquals("1 Main St, Springfield, IL 62701", beta.address + ", " + beta.city + ", " + beta.state + " " + beta.zip);
  }
}
