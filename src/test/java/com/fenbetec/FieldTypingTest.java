/*
 * Draws business-card images with CardImages and runs them through ImageProcessor under
 * Robolectric with native graphics, so real bitmaps are rendered and recognised. It then checks
 * the ScanItem type that each recognised line gets. Each test maps trimmed line text to type, so a
 * line recognised twice keeps only the type of its last occurrence, and a line that is not
 * recognised gives null and fails its assertion. Addresses are compared as an ordered list because
 * joining street lines changes their text.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;

import com.fenbelix.imageProcessor.ImageProcessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The types ImageProcessor gives recognised lines: the number kinds by their labels, email, web site, name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ScanBizCardApplication.class)
public class FieldTypingTest {

  @Test
  public void linesAreTypedByTheirLabelsAndForm() {
    // getResults returns the typed items recognised from the preset card drawn into a bitmap.
    List<ScanItem> items = new ImageProcessor(RuntimeEnvironment.getApplication(), CardImages.draw(CardImages.CARD)).getResults();
    Map<String, ScanItem.Type> typeOf = new HashMap<>();
    // Trimming matters because the lookup keys below carry no surrounding whitespace, so
    // recognised text with stray spaces would otherwise miss.
    for (ScanItem item : items) typeOf.put(item.getData().trim(), item.getType());

    assertEquals(ScanItem.Type.OCRElementTypeFirstNameLastName, typeOf.get("John Smith"));
    // The four numbers share one form and differ only in their last digits, so the digits alone
    // cannot tell phone, fax, cell and work apart.
    assertEquals(ScanItem.Type.OCRElementTypePhoneNumber, typeOf.get("+1-415-555-0100"));
    assertEquals(ScanItem.Type.OCRElementTypePhoneFax, typeOf.get("+1-415-555-0101"));
    assertEquals(ScanItem.Type.OCRElementTypePhoneCell, typeOf.get("+1-415-555-0199"));
    assertEquals(ScanItem.Type.OCRElementTypePhoneWork, typeOf.get("+1-415-555-0102"));
    assertEquals(ScanItem.Type.OCRElementTypeEmailWork, typeOf.get("john.smith@acme.com"));
    assertEquals(ScanItem.Type.OCRElementTypeURL, typeOf.get("www.acme.com"));
    assertEquals(ScanItem.Type.OCRElementTypeTitle, typeOf.get("Sales Manager"));
    assertEquals(ScanItem.Type.OCRElementTypeCompany, typeOf.get("Acme Corporation"));
  }

  @Test
  public void aThirdNumberKeepsItsOwnLabelAndASuiteLineJoinsTheStreet() {
    // The fourth drawn line holds three numbers. The cell and fax numbers must still get their own
    // types rather than the type of the first number on the line.
    List<ScanItem> items = new ImageProcessor(RuntimeEnvironment.getApplication(), CardImages.draw("John Smith", "Sales Manager",
        "Acme Corporation", "T: +1-415-555-0100 M: +1-415-555-0199 F: +1-415-555-0101", "john.smith@acme.com", "100 Main Street",
        "Suite 200", "San Francisco, CA 94105")).getResults();
    Map<String, ScanItem.Type> typeOf = new HashMap<>();
    for (ScanItem item : items) typeOf.put(item.getData().trim(), item.getType());
    assertEquals(ScanItem.Type.OCRElementTypePhoneCell, typeOf.get("+1-415-555-0199"));
    assertEquals(ScanItem.Type.OCRElementTypePhoneFax, typeOf.get("+1-415-555-0101"));
    // The suite line on its own is joined to the street with ", " into one address item, and the
    // city line below it is not included.
    assertEquals(Arrays.asList("100 Main Street, Suite 200"), addresses(items));

    // the city line after the street holds its own zip code, so it is not joined to the street
    items = new ImageProcessor(RuntimeEnvironment.getApplication(), CardImages.draw("John Smith", "Sales Manager", "Acme Corporation",
        "john.smith@acme.com", "100 Main Street", "San Francisco, CA 94105", "PO Box 12345")).getResults();
    // The list is compared with equality, so the box line after the city must not produce an
    // address item either.
    assertEquals(Arrays.asList("100 Main Street"), addresses(items));
  }

  @Test
  public void aOneWordCityBeforeItsZipCodeIsTakenAsTheCity() {
    List<ScanItem> items = new ImageProcessor(RuntimeEnvironment.getApplication(), CardImages.draw("John Smith", "Sales Manager",
        "Acme Corporation", "john.smith@acme.com", "100 Main Street, Springfield IL 62701")).getResults();
    Map<String, ScanItem.Type> typeOf = new HashMap<>();
    for (ScanItem item : items) typeOf.put(item.getData().trim(), item.getType());
    // Street, city, state and zip sit on one line. The single word before the state and zip must
    // be split off and typed as the city.
    assertEquals(ScanItem.Type.OCRElementTypeCity, typeOf.get("Springfield"));
  }

  /**
   * Keeps recognition order and only address-typed items, so an extra, missing or reordered
   * address fails the equality checks.
   */
  private static List<String> addresses(List<ScanItem> items) {
    List<String> addresses = new ArrayList<>();
    for (ScanItem item : items) {
      if (item.getType() == ScanItem.Type.OCRElementTypeAddress) addresses.add(item.getData().trim());
    }
    return addresses;
  }
}
