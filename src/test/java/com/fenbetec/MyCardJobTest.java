/*
 * Fills in MyCardActivity fields and taps Done, then builds a new instance to check that the
 * values were stored, not only held in the views. QuickIntro is reached from the card list: the
 * more button on a card with a work e-mail and the QuickIntro menu item pick the action, and the
 * confirm dialog starts an intent that wraps the send intent. That inner intent carries the
 * address and default message, and MyCard.vcf is written to the cache. OwnerPicture's camera flow
 * is checked by answering its capture request through Robolectric, once with no picture and once
 * after writing a JPEG to the URI it supplied.
 */
package com.fenbetec;

import static com.fenbetec.BrowseChecks.card;
import static com.fenbetec.BrowseChecks.openList;
import static com.fenbetec.BrowseChecks.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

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

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** My card: edited and saved, then sent along with a QuickIntro from a card's menu. */
@RunWith(RobolectricTestRunner.class)
public class MyCardJobTest {

  @Before
  public void freshApp() throws Exception {
    // Each test starts from a fresh app so values saved by another test do not show up on My Card.
    BrowseChecks.freshApp();
  }

  private static String text(MyCardActivity mine, int id) {
    return ((EditText) mine.findViewById(id)).getText().toString();
  }

  @Test
  public void myCardIsEditedAndGoesWithAQuickIntro() throws Exception {
    MyCardActivity mine = Robolectric.buildActivity(MyCardActivity.class).setup().get();
    ((EditText) mine.findViewById(R.id.name)).setText("Sam Owner");
    ((EditText) mine.findViewById(R.id.title)).setText("Founder");
    ((EditText) mine.findViewById(R.id.company)).setText("Owner Co");
    // Adding a phone adds a row to the phone container; the first row's item field takes the
    // number.
    mine.findViewById(R.id.addPhone).performClick();
    ((EditText) ((LinearLayout) mine.findViewById(R.id.phonecontainer)).getChildAt(0).findViewById(R.id.item)).setText("555-0199");
    // Done sits in the action bar's custom view, not in the layout.
    mine.getSupportActionBar().getCustomView().findViewById(R.id.done).performClick();
    assertTrue(mine.isFinishing());

    // A second instance reads back only what the first one saved.
    MyCardActivity again = Robolectric.buildActivity(MyCardActivity.class).setup().get();
    assertEquals("Sam Owner", text(again, R.id.name));
    assertEquals("Owner Co", text(again, R.id.company));
    assertEquals("555-0199", ((EditText) ((LinearLayout) again.findViewById(R.id.phonecontainer)).getChildAt(0).findViewById(R.id.item)).getText().toString());

    // QuickIntro from a card's menu: the intro message to the card's e-mail, my card attached
    card("Ann Lee", "Cyan Ltd", "ann@cyan.example", Type.OCRElementTypeEmailWork);
    CardsListingActivity list = openList(new Folder(), Folder.SPECIAL_TYPE_ALL);
    final RecyclerView rows = list.getCardsListingBinding().recyclerView;
    // Position 0 is the letter header, so the card sits at position 1; the wait lasts until that
    // row is bound.
    settle(() -> rows.findViewHolderForAdapterPosition(1) != null);
    rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
    list.onContextItemSelected(new RoboMenuItem(R.id.quick_intro));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper(); // the dialog posts its click

    // The started intent wraps the actual send intent under EXTRA_INTENT.
    Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] { "ann@cyan.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals(list.getString(R.string.quickintro_default_message), send.getStringExtra(Intent.EXTRA_TEXT));
    String vcf = new String(Files.readAllBytes(new File(list.getCacheDir(), "MyCard.vcf").toPath()), StandardCharsets.UTF_8);
    // The vCard lines end in "\n", the name goes in FN, and the number is typed as work voice;
    // endsWith shows the file was written through to its end.
    assertTrue(vcf, vcf.contains("FN;CHARSET=utf-8:Sam Owner\n") && vcf.contains("TEL;WORK;VOICE;CHARSET=utf-8:555-0199\n")
        && vcf.endsWith("END:VCARD\n"));
  }

  /** An address added on My Card is saved with Done and shown again on reopening. */
  @Test
  public void anAddressTypedOnMyCardIsSavedAndShownAgain() {
    MyCardActivity mine = Robolectric.buildActivity(MyCardActivity.class).setup().get();
    mine.findViewById(R.id.addaddress).performClick();
    LinearLayout address = (LinearLayout) ((LinearLayout) mine.findViewById(R.id.addresscontainer)).getChildAt(0);
    ((EditText) address.findViewById(R.id.street)).setText("1 Main St");
    ((EditText) address.findViewById(R.id.city)).setText("Springfield");
    mine.getSupportActionBar().getCustomView().findViewById(R.id.done).performClick();
    assertTrue(mine.isFinishing());

    MyCardActivity again = Robolectric.buildActivity(MyCardActivity.class).setup().get();
    address = (LinearLayout) ((LinearLayout) again.findViewById(R.id.addresscontainer)).getChildAt(0);
    assertEquals("1 Main St", ((EditText) address.findViewById(R.id.street)).getText().toString());
    assertEquals("Springfield", ((EditText) address.findViewById(R.id.city)).getText().toString());
    assertEquals("Unknown", ((Spinner) address.findViewById(R.id.country)).getSelectedItem()); // no country was chosen
  }

  /** A camera that answers OK without a picture saves no owner picture. */
  @Test
  public void aCameraResultWithoutAPictureSavesNothing() {
    OwnerPicture owner = Robolectric.buildActivity(OwnerPicture.class).setup().get();
    owner.findViewById(R.id.takeCard).performClick();
    Intent camera = shadowOf(owner).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // RESULT_OK comes with an empty Intent, as a camera that returns no picture would give.
    shadowOf(owner).receiveResult(camera, Activity.RESULT_OK, new Intent());
    // No owner picture file may be created from an empty result.
    assertFalse(MyCardActivity.OWNER_PIC_FILE.exists());
  }

  /** The camera writes its full-size photo where it is told, and that photo becomes the owner picture. */
  @Test
  public void aCameraPhotoIsSavedAtFullSize() throws Exception {
    OwnerPicture owner = Robolectric.buildActivity(OwnerPicture.class).setup().get();
    owner.findViewById(R.id.takeCard).performClick();
    Intent camera = shadowOf(owner).getNextStartedActivityForResult().intent;
    // Writes to the EXTRA_OUTPUT URI the activity supplied, as a camera app would.
    try (OutputStream out = owner.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      CardImages.draw(CardImages.CARD).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The result data is null, so the picture can only come from the file written at the output
    // URI.
    shadowOf(owner).receiveResult(camera, Activity.RESULT_OK, null);
    // The saved picture must keep the drawn card's width of 1400 pixels, showing that it is the
    // full photo and not a small thumbnail.
    assertEquals(1400, BitmapFactory.decodeFile(MyCardActivity.OWNER_PIC_FILE.getPath()).getWidth());
  }
}
