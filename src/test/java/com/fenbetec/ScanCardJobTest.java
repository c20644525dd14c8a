/*
 * Runs the card scan path under Robolectric with native graphics, from a drawn card image to saved
 * scan items. Each test builds every screen from the intent the previous screen started. The
 * camera screen's gallery pick leads through the review screen to the scan screen, and the scan
 * screen's background recognition then starts the review with the new card's id. The back-side
 * test starts instead from an existing card's review and goes through an imported photo and crop
 * to scanning. The last test checks that a file that is not an image stores no card.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.fenbetec.camera.TakePictureActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Scanning a card image from the gallery: recognition, review with a correction, save; a back side through crop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ScanBizCardApplication.class)
public class ScanCardJobTest {

  /** The gallery answers the activity's pick with the image. */
  private static void pick(Activity activity, Uri image) {
    // The pick is answered with the very intent the activity started, so the result matches that
    // request, and the image goes in the result's data.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().setData(image));
  }

  /** The camera screen as Home's Scan tile opens it (GenericCamera); its gallery button picks the image. */
  private static ScanCardActivity scanFromCameraGallery(Uri image) {
    Intent camera = new Intent(ScanBizCardApplication.getInstance(), TakePictureActivity.class).putExtra("first_side_id", -1L);
    TakePictureActivity takePicture = Robolectric.buildActivity(TakePictureActivity.class, camera).setup().get();
    takePicture.findViewById(R.id.gallery).performClick();
    pick(takePicture, image);
    // The camera screen hands the image to review, which starts the scan screen after create
    // alone. Only the scan screen is fully set up, because it runs the recognition.
    Intent review = shadowOf(takePicture).getNextStartedActivity();
    Intent scan = shadowOf(Robolectric.buildActivity(ReviewScannedDataActivity.class, review).create().get()).getNextStartedActivity();
    return Robolectric.buildActivity(ScanCardActivity.class, scan).setup().get();
  }

  /** Recognition runs in the background; the review starts when it is done. */
  private static Intent nextStarted(Activity activity) throws InterruptedException {
    // Polls up to 600 times, 100 ms apart (about 60 s), running the main looper on each pass so
    // the recognition result posted there is handled.
    for (int i = 0; i < 600; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(activity).getNextStartedActivity();
      if (next != null) return next;
      Thread.sleep(100);
    }
    throw new AssertionError("nothing started");
  }

  private static Map<ScanItem.Type, String> savedItems(long cardId) {
    Map<ScanItem.Type, String> items = new HashMap<>();
    // Types are the keys, so when a card holds two items of one type only the last one read is
    // kept. Values are trimmed before they are compared.
    for (ScanItem item : ScanBizCardApplication.getInstance().getDataStore().getCardScanItems(cardId))
      items.put(item.getType(), item.getData().trim());
    return items;
  }

  @Test
  public void scannedCardIsReviewedCorrectedAndSaved() throws Exception {
    // The drawn card is saved to a file and picked from the gallery. The review intent carries the
    // id of the card the scan created.
    Intent reviewIntent = nextStarted(scanFromCameraGallery(CardImages.save(CardImages.draw(CardImages.CARD), "card.png")));
    long cardId = reviewIntent.getLongExtra("card_id", -1);
    ReviewScannedDataActivity review = Robolectric.buildActivity(ReviewScannedDataActivity.class, reviewIntent).setup().get();

    // The first row of the name container holds the recognized name. Clicking it opens an edit
    // dialog whose save button applies the correction.
    View nameRow = ((ViewGroup) review.findViewById(R.id.namecontainer)).getChildAt(0);
    assertEquals("John Smith", ((TextView) nameRow.findViewById(R.id.TextData)).getText().toString().trim());
    nameRow.performClick();
    AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) edit.findViewById(R.id.EditData)).setText("Jon Smith");
    edit.findViewById(R.id.SaveChangesButton).performClick();
    // Done sits in the action bar's custom view, not in the layout.
    review.getSupportActionBar().getCustomView().findViewById(R.id.done).performClick();

    // Saving leads to the next-step screen. The stored items then show the corrected name, and
    // every other field as it was recognized.
    assertEquals(NextStepActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    Map<ScanItem.Type, String> saved = savedItems(cardId);
    assertEquals("Jon Smith", saved.get(ScanItem.Type.OCRElementTypeFirstNameLastName));
    assertEquals("Sales Manager", saved.get(ScanItem.Type.OCRElementTypeTitle));
    assertEquals("Acme Corporation", saved.get(ScanItem.Type.OCRElementTypeCompany));
    assertEquals("+1-415-555-0100", saved.get(ScanItem.Type.OCRElementTypePhoneNumber));
    assertEquals("+1-415-555-0101", saved.get(ScanItem.Type.OCRElementTypePhoneFax));
    assertEquals("john.smith@acme.com", saved.get(ScanItem.Type.OCRElementTypeEmailWork));
    assertEquals("www.acme.com", saved.get(ScanItem.Type.OCRElementTypeURL));
    assertEquals("100 Main Street", saved.get(ScanItem.Type.OCRElementTypeAddress));
    assertEquals("94105", saved.get(ScanItem.Type.OCRElementTypeZipCode));

    // The card must also appear among all cards, found by its _id column.
    boolean listed = false;
    try (Cursor cards = ScanBizCardApplication.getInstance().getDataStore().getAllCards()) {
      while (cards.moveToNext()) listed |= cards.getLong(cards.getColumnIndexOrThrow("_id")) == cardId;
    }
    assertTrue(listed);
  }

  @Test
  public void aBackSideIsScannedOntoItsCard() throws Exception {
    // The front is a new, empty card. Its review screen offers to add another side.
    BizCard front = new BizCard(true, false);
    Intent frontReview = new Intent(ScanBizCardApplication.getInstance(), ReviewScannedDataActivity.class).putExtra("card_id", front.getId());
    ActivityController<ReviewScannedDataActivity> review = Robolectric.buildActivity(ReviewScannedDataActivity.class, frontReview).setup();
    review.get().findViewById(R.id.addanotherside).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // import another photo
    // The gallery result is delivered between pause and resume, as when returning from another
    // app, and the crop intent is read after resume.
    review.pause();
    pick(review.get(), CardImages.save(CardImages.draw("www.acme.com", "info@acme.com"), "back.png"));
    review.resume();
    Intent crop = shadowOf(review.get()).getNextStartedActivity();
    Intent scan = shadowOf(Robolectric.buildActivity(CropActivity.class, crop).create().get()).getNextStartedActivity();
    Intent reviewIntent = nextStarted(Robolectric.buildActivity(ScanCardActivity.class, scan).setup().get());

    // The review for the back keeps the front's card id with first_side_display false. The store
    // links a back-side id whose items hold the scanned email.
    assertEquals(front.getId(), reviewIntent.getLongExtra("card_id", -1));
    assertFalse(reviewIntent.getBooleanExtra("first_side_display", true));
    Long backId = ScanBizCardApplication.getInstance().getDataStore().getOtherSideId(front.getId());
    assertNotNull(backId);
    assertEquals("info@acme.com", savedItems(backId).get(ScanItem.Type.OCRElementTypeEmailWork));
  }

  @Test
  public void anUnreadableImageGivesTheFileNotFoundMessage() throws Exception {
    // A file named .png that holds plain text, so it cannot be decoded as an image.
    File notAnImage = new File(ScanBizCardApplication.getExternalCacheDirectory(), "notes.png");
    try (FileOutputStream out = new FileOutputStream(notAnImage)) {
      out.write("not an image".getBytes("UTF-8"));
    }
    ScanCardActivity scan = scanFromCameraGallery(Uri.fromFile(notAnImage));
    // One idle pass is enough for the error dialog to show. No card is stored.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(scan.getString(R.string.file_not_found),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals(0, ScanBizCardApplication.getInstance().getDataStore().getNumberOfCards());
  }
}
