/*
 * Checks SugarUtils.getValues, which takes a card id and returns Sugar field names mapped to
 * values. The card helper builds a BizCard and sets its scanned items, and only the card's id is
 * passed to getValues. The tests cover which of the generic, work and home addresses fill the
 * primary and alt address streets. They also cover how a front and back linked by setOtherSideId
 * merge, and which phone ends up in phone_work.
 */
package com.fenbetec.sugar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenbetec.BizCard;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.ScanItem.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** How SugarUtils.getValues maps a card (and its other side) onto Sugar's Lead/Contact fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScanBizCardApplication.class)
public class SugarFieldMappingTest {

	private static BizCard card(boolean firstSide, ScanItem... items) {
		// The boolean picks a first or second side; the second flag stays false in every test.
		BizCard card = new BizCard(firstSide, false);
		// The items are copied into a new mutable ArrayList, because Arrays.asList alone has a
		// fixed size.
		card.setScannedItems(new ArrayList<ScanItem>(Arrays.asList(items)));
		return card;
	}

	private static ScanItem item(String data, Type type) {
		return new ScanItem(data, type);
	}

	@Test
	public void genericAddressIsPrimaryAndWorkAddressGoesToAltDroppingHome() {
		BizCard c = card(true, item("Jane Roe", Type.OCRElementTypeFirstNameLastName), item("1 Main St", Type.OCRElementTypeAddress),
				item("9 Office Rd", Type.OCRElementTypeAddressWork), item("5 Home Ln", Type.OCRElementTypeAddressHome));
		// Generic "1 Main St" takes primary and work "9 Office Rd" takes alt, so home "5 Home Ln"
		// has no slot left and is dropped.
		Map<String, String> m = SugarUtils.getValues(c.getId());
		assertEquals("1 Main St", m.get("primary_address_street"));
		assertEquals("9 Office Rd", m.get("alt_address_street"));
		// "Jane Roe" is split into first and last name, "Roe" being the last name.
		assertEquals("Roe", m.get("last_name"));
	}

	@Test
	public void workAddressTakesPrimaryAndHomeGoesToAltOrAloneToPrimary() {
		Map<String, String> m = SugarUtils.getValues(card(true, item("Jane Roe", Type.OCRElementTypeFirstNameLastName),
				item("9 Office Rd", Type.OCRElementTypeAddressWork), item("5 Home Ln", Type.OCRElementTypeAddressHome)).getId());
		// With no generic address, work takes primary and home moves to alt.
		assertEquals("9 Office Rd", m.get("primary_address_street"));
		assertEquals("5 Home Ln", m.get("alt_address_street"));

		m = SugarUtils.getValues(card(true, item("Jane Roe", Type.OCRElementTypeFirstNameLastName),
				item("5 Home Ln", Type.OCRElementTypeAddressHome)).getId());
		assertEquals("5 Home Ln", m.get("primary_address_street"));
		// A home address alone goes to primary, and the alt street key is then absent, not empty.
		assertFalse(m.containsKey("alt_address_street"));
	}

	@Test
	public void otherSideIsMergedUnderTheCardsOwnValuesAndAnUntypedPhoneBecomesWorkPhone() {
		BizCard front = card(true, item("Jane Roe", Type.OCRElementTypeFirstNameLastName), item("CTO", Type.OCRElementTypeTitle),
				item("555-0199", Type.OCRElementTypePhoneOther));
		BizCard back = card(false, item("Chief Technology Officer", Type.OCRElementTypeTitle), item("Acme", Type.OCRElementTypeCompany));
		// The link is set on both cards, so each side can find the other.
		front.setOtherSideId(back.getId());
		back.setOtherSideId(front.getId());
		Map<String, String> m = SugarUtils.getValues(front.getId());
		// The front's "CTO" wins over the back's longer title, while the back fills account_name,
		// which the front lacks.
		assertEquals("CTO", m.get("title"));
		assertEquals("Acme", m.get("account_name"));
		// The untyped PhoneOther number is written as phone_work.
		assertEquals("555-0199", m.get("phone_work"));
		assertEquals("Jane", m.get("first_name"));
	}

	@Test
	public void aWorkPhoneIsKeptWhenTheCardAlsoHasAHomePhoneAndNoMobile() {
		Map<String, String> m = SugarUtils.getValues(card(true, item("Jane Roe", Type.OCRElementTypeFirstNameLastName),
				item("555-0100", Type.OCRElementTypePhoneWork), item("555-0222", Type.OCRElementTypePhoneHome)).getId());
		// A home phone alongside a work phone, with no mobile, does not push the work number out
		// of phone_work.
		assertEquals("555-0100", m.get("phone_work"));
	}
}
