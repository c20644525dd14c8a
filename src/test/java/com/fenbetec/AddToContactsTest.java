/*
 * Each test starts from a fresh app and registers a replacement contacts provider under the
 * contacts authority, so whatever AddToContactsActivity writes lands where the test can query it
 * back. The first test selects every card in the All list, follows the bottom action into the add
 * screen, saves, and reads each contact's data rows by raw contact id and mimetype to check what
 * each scanned item type became. The second opens the screen directly in batch mode under the UK
 * locale, sets no US store flag, and checks the save stops at an upgrade offer with no raw
 * contacts written. Both tests change the default locale, so it is put back after each one.
 */
package com.fenbetec;

import static com.fenbetec.BrowseChecks.card;
import static com.fenbetec.BrowseChecks.openList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.fenbetec.ScanItem.Type;
import com.fenbetec.listing.CardsListingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import replacement.ContactsProvider;

/** Adding cards to the address book, read back from the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class AddToContactsTest {
  /**
   * Read when JUnit builds the instance for a test, before that test changes the default, so
   * restoreLocale puts back the locale from before the test.
   */
  private final Locale locale = Locale.getDefault();

  @Before
  public void addressBook() throws Exception {
    BrowseChecks.freshApp();
    // The content resolver sends contacts URIs to this provider, so the activity's inserts and the
    // rows queries below both go to it.
    Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
  }

  @After
  public void restoreLocale() {
    Locale.setDefault(locale);
  }

  /** The card's contact's data rows of one kind: value -> type (column data2). */
  private static Map<String, Integer> rows(BizCard card, String mimeType, String valueColumn) {
    // The card keeps its contact as a URI; parseId takes the number at its end, which the query
    // uses as the raw contact id.
    long rawContact = ContentUris.parseId(card.getContactId());
    Map<String, Integer> rows = new HashMap<String, Integer>();
    try (Cursor c = ScanBizCardApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[] { valueColumn, "data2" }, "raw_contact_id = ? AND mimetype = ?",
        new String[] { String.valueOf(rawContact), mimeType }, null)) {
      while (c.moveToNext()) {
        // A null type column maps to null. If the same value appears in two rows, only the type of
        // the last row read is kept.
        rows.put(c.getString(0), c.isNull(1) ? null : c.getInt(1));
      }
    }
    return rows;
  }

  @Test
  public void twoCardsFromTheListAreAddedToTheAddressBook() throws Exception {
    Locale.setDefault(Locale.US);
    // With the US store flag set, the batch save goes ahead instead of stopping at the upgrade
    // offer that the second test expects.
    ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("isUSAStore", true).commit();
    shadowOf(ScanBizCardApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
    BizCard ann = card("Ann Lee", "Cyan Ltd", "555-0101", Type.OCRElementTypePhoneCell, "555-0109", Type.OCRElementTypePhoneFax,
        "ann@cyan.example", Type.OCRElementTypeEmailWork, "1 Main St", Type.OCRElementTypeAddressWork, "Springfield",
        Type.OCRElementTypeCityWork, "Sales Director", Type.OCRElementTypeTitle);
    BizCard bob = card("Bob Stone", "Acme", "555-0102", Type.OCRElementTypePhoneHome, "bob@home.example", Type.OCRElementTypeEmailHome);

    CardsListingActivity list = openList(new Folder(), Folder.SPECIAL_TYPE_ALL);
    list.onContextItemSelected(new RoboMenuItem(R.id.addToAddressBook)); // every card selected
    list.getCardsListingBinding().bottomAction.performClick();
    // The list starts the add screen for a result; its intent is taken from the shadow and used to
    // build that screen here.
    Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
    assertEquals(AddToContactsActivity.class.getName(), add.getComponent().getClassName());

    AddToContactsActivity screen = Robolectric.buildActivity(AddToContactsActivity.class, add).setup().get();
    screen.findViewById(R.id.contactSaveButton).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // The -1 default for numFail means a missing extra fails the check instead of passing as zero.
    assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("numOk", 0));
    assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("numFail", -1));

    // Reloaded from its id, so the contact id stored by the save is read rather than the one held
    // by the card built above.
    ann = BizCard.instance(ann.getId());
    assertNotNull(ann.getContactId());
    assertTrue(rows(ann, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME).containsKey("Ann Lee"));
    Map<String, Integer> phones = rows(ann, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER);
    // Cell maps to mobile, but fax maps to work fax, not home fax.
    assertEquals(Integer.valueOf(Phone.TYPE_MOBILE), phones.get("555-0101"));
    assertEquals(Integer.valueOf(Phone.TYPE_FAX_WORK), phones.get("555-0109"));
    assertEquals(Integer.valueOf(Email.TYPE_WORK), rows(ann, Email.CONTENT_ITEM_TYPE, Email.ADDRESS).get("ann@cyan.example"));
    assertEquals(Integer.valueOf(StructuredPostal.TYPE_WORK), rows(ann, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET).get("1 Main St"));
    // Street and city sit in the same postal row, so the city is read by querying the same
    // mimetype with another column.
    assertTrue(rows(ann, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY).containsKey("Springfield"));
    assertTrue(rows(ann, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.TITLE).containsKey("Sales Director"));

    bob = BizCard.instance(bob.getId());
    assertEquals(Integer.valueOf(Phone.TYPE_HOME), rows(bob, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER).get("555-0102"));
    assertEquals(Integer.valueOf(Email.TYPE_HOME), rows(bob, Email.CONTENT_ITEM_TYPE, Email.ADDRESS).get("bob@home.example"));
  }

  @Test
  public void aBatchNeedsTheUsStoreOrPremium() {
    Locale.setDefault(Locale.UK);
    BizCard ann = card("Ann Lee", "Cyan Ltd");
    BizCard bob = card("Bob Stone", "Acme");
    // The card ids are passed as one long array; the batch flag makes the screen save them all
    // together.
    Intent add = new Intent(ScanBizCardApplication.getInstance(), AddToContactsActivity.class).putExtra("isBatchMode", true)
        .putExtra("card_id", new long[] { ann.getId(), bob.getId() });
    AddToContactsActivity screen = Robolectric.buildActivity(AddToContactsActivity.class, add).setup().get();
    screen.findViewById(R.id.contactSaveButton).performClick();

    // The latest dialog is taken as the upgrade offer because it has a yes button.
    assertTrue(ShadowAlertDialog.getLatestDialog().findViewById(R.id.yes) != null); // the upgrade offer
    assertFalse(screen.isFinishing());
    try (Cursor c = screen.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
      // No raw contacts means neither card was written before the offer was answered.
      assertEquals(0, c.getCount());
    }
  }
}
