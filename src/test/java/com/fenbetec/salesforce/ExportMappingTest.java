/*
 * Checks SalesForceManager's conversion of a card's scan items into Lead and Contact fields, and
 * the conflict checks on ContactInfo. cardItems builds one card with work, cell and home phones
 * and two address blocks. prepareCardAsLead and prepareCardAsContact turn those items into a
 * ContactInfo, and createLeadSoapList and createContactSoapList turn that into field maps read
 * through getFields. Where a field has several candidate values the ContactInfo reports a
 * conflict. The tests clear it either by answers keyed conflict:<field> or by removing values
 * until one is left.
 */
package com.fenbetec.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Which card fields fill which Lead and Contact fields, and when a card's values conflict. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScanBizCardApplication.class)
public class ExportMappingTest {
  /**
   * The manager reads its settings from the provider singleton, the same preferences the title
   * switch below writes.
   */
  private final SalesForceManager manager = new SalesForceManager(SharePrefsDataProvider.getInstance());

  private static List<ScanItem> cardItems() {
    // The third ScanItem argument groups address parts: block 1 has street, suite, city, state and
    // zip, and block 2 has only "1 Side Rd".
    return Arrays.asList(new ScanItem("Ann Lee", ScanItem.Type.OCRElementTypeFirstNameLastName),
        new ScanItem("Acme", ScanItem.Type.OCRElementTypeCompany), new ScanItem("Buyer", ScanItem.Type.OCRElementTypeTitle),
        new ScanItem("555 0100", ScanItem.Type.OCRElementTypePhoneWork), new ScanItem("555 0101", ScanItem.Type.OCRElementTypePhoneCell),
        new ScanItem("555 0102", ScanItem.Type.OCRElementTypePhoneHome), new ScanItem("ann@acme.test", ScanItem.Type.OCRElementTypeEmailWork),
        new ScanItem("www.acme.test", ScanItem.Type.OCRElementTypeURL), new ScanItem("12 Main St", ScanItem.Type.OCRElementTypeAddress, 1),
        new ScanItem("Suite 4", ScanItem.Type.OCRElementTypeAddress, 1), new ScanItem("Boston", ScanItem.Type.OCRElementTypeCity, 1),
        new ScanItem("Massachusetts", ScanItem.Type.OCRElementTypeState, 1), new ScanItem("02110", ScanItem.Type.OCRElementTypeZipCode, 1),
        new ScanItem("1 Side Rd", ScanItem.Type.OCRElementTypeAddress, 2));
  }

  @Test
  public void cardFieldsFillTheLeadAndContactFields() {
    ScanBizCardApplication app = ScanBizCardApplication.getInstance();
    // commit writes synchronously, so the title switch is already off when the mapping runs.
    app.getSharedPreferences().edit().putBoolean(app.getString(R.string.key_sf_exported_field_title), false).commit();

    // The second argument becomes Description in the lead's fields.
    ContactInfo lead = manager.prepareCardAsLead(cardItems(), "Met at the expo", 7);
    // For a lead the work and home numbers both go to phones, in item order, while the cell number
    // goes to MobilePhone.
    assertEquals(Arrays.asList("555 0100", "555 0102"), lead.phones); // a lead's home phone is a phone
    // Removing index 1 leaves one phone, so Phone gets "555 0100".
    lead.phones.remove(1);
    Map<String, String> l = manager.createLeadSoapList(lead).get(0).getFields();
    assertEquals("Ann", l.get("FirstName"));
    assertEquals("Lee", l.get("LastName"));
    assertEquals("Acme", l.get("Company"));
    assertFalse(l.containsKey("Title")); // not exported by the user's choice
    assertEquals("555 0100", l.get("Phone"));
    assertEquals("555 0101", l.get("MobilePhone"));
    assertEquals("ann@acme.test", l.get("Email"));
    assertEquals("www.acme.test", l.get("Website"));
    // Block 1's two street lines are joined with ", ", and block 2's street does not appear.
    assertEquals("12 Main St, Suite 4", l.get("Street")); // the street lines of the first address block
    assertEquals("Boston", l.get("City"));
    assertEquals("Massachusetts", l.get("State"));
    assertEquals("02110", l.get("PostalCode"));
    assertEquals("Met at the expo", l.get("Description"));

    ContactInfo contact = manager.prepareCardAsContact(cardItems(), null, 7);
    Map<String, String> c = manager.createContactSoapList(contact).get(0).getFields();
    assertEquals("555 0100", c.get("Phone"));
    assertEquals("555 0102", c.get("HomePhone"));
    // A contact's fields have no Company entry.
    assertNull(c.get("Company")); // a contact's company is its account
    assertEquals("12 Main St, Suite 4", c.get("MailingStreet"));
    // With no home address, the block 1 street fills OtherStreet as well as MailingStreet.
    assertEquals("12 Main St, Suite 4", c.get("OtherStreet"));
    assertEquals("02110", c.get("OtherPostalCode"));
  }

  @Test
  public void fieldsWithSeveralValuesConflictUntilOneIsChosen() {
    ContactInfo contact = manager.prepareCardAsContact(cardItems(), null, 7);
    assertTrue(contact.hasConflict());
    // A contact conflicts only on addresses, because its work and home phones go to the separate
    // Phone and HomePhone fields.
    assertEquals(Arrays.asList("addresses"), Arrays.asList(contact.getConflictingFields().keySet().toArray()));
    // toString joins street lines, city, state and zip of block 1 with ", ".
    assertEquals("12 Main St, Suite 4, Boston, Massachusetts, 02110", contact.addresses.get(0).toString());

    ContactInfo lead = manager.prepareCardAsLead(cardItems(), null, 7);
    // The key order is checked too: phones before addresses.
    assertEquals(Arrays.asList("phones", "addresses"), Arrays.asList(lead.getConflictingFields().keySet().toArray()));
    HashMap<String, String> responses = new HashMap<>();
    responses.put("conflict:phones", "555 0102");
    // checkForConflict returns true while any conflicting field has no answer; here phones are
    // answered but addresses are not.
    assertTrue(lead.checkForConflict(responses)); // the address is still to choose
    responses.put("conflict:addresses", "1 Side Rd");
    assertFalse(lead.checkForConflict(responses));
    // hasConflict reads the lists themselves, not the answers: dropping block 2 and "555 0100"
    // leaves one address and "555 0102", the answered phone.
    lead.addresses.remove(1);
    lead.phones.remove(0);
    assertFalse(lead.hasConflict());
  }
}
