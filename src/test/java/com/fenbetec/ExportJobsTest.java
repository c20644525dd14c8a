/*
 * Checks how cards leave the app. ForwardExportActivity e-mails one card, attaching its vCard, or
 * putting its fields in the text when the card has no name. ForwardExportBatchActivity writes
 * several cards to a CSV file and shares it. ann() builds one card using most field types, so the
 * vCard test can check the label given to each phone, e-mail and address line. Each test starts
 * from BrowseChecks.freshApp, builds the export activity from an intent carrying card ids, clicks
 * a list entry and inspects the intent the activity starts.
 */
package com.fenbetec;

import static com.fenbetec.BrowseChecks.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.fenbetec.ScanItem.Type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/** Sharing and exporting cards: one card by e-mail with its vCard, three as CSV; the vCard and CSV field rules. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {

  @Before
  public void freshApp() throws Exception {
    BrowseChecks.freshApp();
  }

  /**
   * A company with embedded quotes to test escaping, three phone types, two e-mail types, a full
   * US address and a title.
   */
  private static BizCard ann() {
    return card("Ann Lee", "Cyan \"C\" Ltd", "+1 555 0101", Type.OCRElementTypePhoneCell, "555-0102", Type.OCRElementTypePhoneWork,
        "555-0109", Type.OCRElementTypePhoneFax, "ann@cyan.example", Type.OCRElementTypeEmailWork, "ann@home.example",
        Type.OCRElementTypeEmailHome, "1 Main St", Type.OCRElementTypeAddress, "Springfield", Type.OCRElementTypeCity,
        "IL", Type.OCRElementTypeStateCodeUS, "62701", Type.OCRElementTypeZipCode, "USA", Type.OCRElementTypeCountry,
        "Sales Director", Type.OCRElementTypeTitle);
  }

  @Test
  public void oneCardIsSharedByEmailWithItsVCard() throws Exception {
    BizCard ann = ann();
    // screen_view set to show_card, as when sharing from the card screen.
    Intent intent = new Intent(ScanBizCardApplication.getInstance(), ForwardExportActivity.class)
        .putExtra("card_id", ann.getId()).putExtra("screen_view", "show_card");
    ForwardExportActivity export = Robolectric.buildActivity(ForwardExportActivity.class, intent).setup().get();
    ((ListView) export.findViewById(R.id.list)).performItemClick(null, 0, 0); // Email Card

    // The started intent wraps the send intent in its EXTRA_INTENT extra, as Intent.createChooser
    // does.
    Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(export.getString(R.string.send_to_friend_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    Uri vcf = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The attached file must equal a vCard freshly built from the stored card; the \A delimiter
    // makes the Scanner return the whole stream as one token.
    try (InputStream in = export.getContentResolver().openInputStream(vcf)) {
      assertEquals(new VCard(BizCard.instance(ann.getId())).toVCF(), new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }
  }

  @Test
  public void aCardWithNoNameIsSharedWithItsText() throws Exception {
    // An empty name, so the card is shared as text holding a company line.
    BizCard acme = card("", "Acme");
    Intent intent = new Intent(ScanBizCardApplication.getInstance(), ForwardExportActivity.class)
        .putExtra("card_id", acme.getId()).putExtra("screen_view", "show_card");
    ForwardExportActivity export = Robolectric.buildActivity(ForwardExportActivity.class, intent).setup().get();
    ((ListView) export.findViewById(R.id.list)).performItemClick(null, 0, 0); // Email Card

    Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    String text = send.getStringExtra(Intent.EXTRA_TEXT);
    // The label comes from the company string resource, so the check follows whatever text that
    // resource holds.
    assertTrue(text, text.contains(export.getString(R.string.company) + ": Acme"));
  }

  @Test
  public void vCardTypesPhonesEmailsAndTheAddress() {
    // Split on newlines; apart from the first and last line, lines are checked for presence, not
    // position.
    List<String> lines = Arrays.asList(new VCard(ann()).toVCF().split("\n"));
    assertEquals("BEGIN:VCARD", lines.get(0));
    // The fax is written HOME;FAX and both e-mails PREF;INTERNET whether work or home; ADR starts
    // with two empty parts, and LABEL is quoted-printable with =0D=0A breaks.
    assertTrue(lines.containsAll(Arrays.asList("FN;CHARSET=utf-8:Ann Lee", "ORG;CHARSET=utf-8:Cyan \"C\" Ltd",
        "TITLE;CHARSET=utf-8:Sales Director", "TEL;CELL;VOICE;CHARSET=utf-8:+1 555 0101", "TEL;WORK;VOICE;CHARSET=utf-8:555-0102",
        "TEL;HOME;FAX;CHARSET=utf-8:555-0109", "EMAIL;PREF;INTERNET;CHARSET=utf-8:ann@cyan.example",
        "EMAIL;PREF;INTERNET;CHARSET=utf-8:ann@home.example", "ADR;WORK;CHARSET=utf-8:;;1 Main St;Springfield;IL;62701;USA",
        "LABEL;WORK;ENCODING=QUOTED-PRINTABLE;CHARSET=utf-8:1 Main St=0D=0ASpringfield, IL 62701=0D=0AUSA")));
    assertEquals("END:VCARD", lines.get(lines.size() - 1));
  }

  @Test
  public void threeCardsAreExportedAsCsv() throws Exception {
    // the CSV export is offered outside the Lite edition: a temporary upgrade for the next two days
    VersionUtils.setUpgradeDate(new Date(System.currentTimeMillis() + 2 * 86400000L));
    BizCard ann = ann();
    // Home, generic and other phones plus a generic e-mail, each checked below for the column it
    // lands in, if any.
    BizCard bob = card("Bob Stone", "Acme", "555-0201", Type.OCRElementTypePhoneHome, "555-0202", Type.OCRElementTypePhoneNumber);
    BizCard zoe = card("Zoe Adams", "Beta", "555-0301", Type.OCRElementTypePhoneOther, "zoe@beta.example", Type.OCRElementTypeEmailAddress);
    // A comma and quotes in the notes test CSV quoting.
    zoe.setNotes("met at the fair, \"booth 4\"");

    Intent intent = new Intent(ScanBizCardApplication.getInstance(), ForwardExportBatchActivity.class)
        .putExtra("cardIds", new ArrayList<Long>(Arrays.asList(ann.getId(), bob.getId(), zoe.getId()))).putExtra("folder_name", "All Cards");
    ForwardExportBatchActivity export = Robolectric.buildActivity(ForwardExportBatchActivity.class, intent).setup().get();
    ((ListView) export.findViewById(R.id.list)).performItemClick(null, 1, 0); // Excel

    Intent send = shadowOf(export).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("FenbeTec Contacts (All Cards)", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // The CSV is shared through a content provider URI rather than a file URI.
    assertEquals("com.fenbetec.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

    List<String> csv = Files.readAllLines(new File(ScanBizCardApplication.getSDFilesDirectory(), "fenbetec.csv").toPath(), StandardCharsets.UTF_8);
    // One header line plus one line per card.
    assertEquals(4, csv.size());
    // The -1 limit keeps trailing empty fields, so all 36 header columns are counted.
    assertEquals(36, csv.get(0).split(",", -1).length);
    assertTrue(csv.get(0).startsWith("First Name,Last Name,Company,Department,Job Title,Phone,Other Phone,Business Phone,Home Phone,Mobile Phone,Business Fax,E-mail Address"));
    // The last column is today's date as dd-MMM-yy in the US locale.
    String date = new SimpleDateFormat("dd-MMM-yy", Locale.US).format(new Date());
    // quotes doubled, "+" written "(+)", each phone type in its column, only the work e-mail, the address in the Business columns
    assertEquals("\"Ann\",\"Lee\",\"Cyan \"\"C\"\" Ltd\",,\"Sales Director\",,,\"555-0102\",,\"(+)1 555 0101\",\"555-0109\",\"ann@cyan.example\",,,"
        + "\"1 Main St\",\"Springfield\",,\"62701\",\"USA\"," + ",,,,,,,,,,,,,,," + "," + date, csv.get(1));
    // The home phone lands in Home Phone and the generic number in Phone; this row has no e-mail.
    assertEquals("\"Bob\",\"Stone\",\"Acme\",,,\"555-0202\",,,\"555-0201\",,,,,," + ",,,,,,,,,,,,,,,,,,,," + "," + date, csv.get(2));
    // The other phone lands in Other Phone, the generic e-mail is not written, and the notes,
    // quotes doubled, sit just before the date.
    assertEquals("\"Zoe\",\"Adams\",\"Beta\",,,,\"555-0301\",,,,,,,," + ",,,,,,,,,,,,,,,,,,,," + "\"met at the fair, \"\"booth 4\"\"\"," + date, csv.get(3));
  }
}
