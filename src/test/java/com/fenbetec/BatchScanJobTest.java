/*
 * Draws three card pictures, each with a name, title, company and phone number, saves them and
 * hands them to Home as if they came from the gallery picker. The test then steps through the
 * review fragment, the list of recognised cards and the save, using settle to wait at each step
 * for the fragment on top to show the expected state. At the end it checks that the folder holds
 * three cards, each with a saved photo, and that the All list shows them in name order under
 * letter headers.
 */
package com.fenbetec;

import static com.fenbetec.BrowseChecks.assertRows;
import static com.fenbetec.BrowseChecks.openList;
import static com.fenbetec.BrowseChecks.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.domain.imagePicker.MediaFile;
import com.fenbetec.batchExport.BatchListFragment;
import com.fenbetec.batchExport.BatchReviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;


/** Home's batch scan: three gallery pictures reviewed, recognised and saved as three cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchScanJobTest {

  /**
   * The last fragment in the manager's list is taken as the one on top. When there is none the
   * result is null; the settle conditions test instanceof first, so getView is not reached on
   * null.
   */
  private static Fragment top(HomeActivity home) {
    List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
    return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
  }

  @Test
  public void threePickedPicturesBecomeThreeRecognisedCards() throws Exception {
    BrowseChecks.freshApp();
    String[][] people = { { "John Smith", "Sales Manager", "Acme Corporation" },
        { "Mary Jones", "Chief Engineer", "Globex Limited" }, { "Peter Brown", "Account Director", "Initech Group" } };
    Parcelable[] files = new Parcelable[people.length];
    for (int i = 0; i < people.length; i++) {
      // Appending i gives the numbers ending 0100, 0101 and 0102, one per person.
      Uri picture = CardImages.save(CardImages.draw(people[i][0], people[i][1], people[i][2], "Tel: +1-415-555-010" + i), "batch" + i + ".png");
      files[i] = new MediaFile(new File(picture.getPath()));
    }

    // the gallery picker hands its pictures back to Home (request 3)
    final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    home.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("isFromGallery", true).putExtra("files", files));
    // The done button counts the pictures under review, so "Done(3)" shows that all three arrived.
    settle(() -> top(home) instanceof BatchReviewFragment
        && ((Button) top(home).getView().findViewById(R.id.done)).getText().toString().equals("Done(3)"));

    top(home).getView().findViewById(R.id.done).performClick();
    // Up to 300 s, because the save button appears only after recognition of all three pictures.
    settle(() -> top(home) instanceof BatchListFragment
        && top(home).getView().findViewById(R.id.save).getVisibility() == View.VISIBLE, 300);
    // One row per picture.
    assertEquals(3, ((RecyclerView) top(home).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());

    top(home).getView().findViewById(R.id.save).performClick();
    // and the card images, each written on a thread of its own (BizCard.setCardImage async), are saved
    settle(() -> new Folder().getItemsList().size() == 3 && !(top(home) instanceof BatchListFragment)
        && new Folder().getItemsList().stream().allMatch(c -> ScanBizCardApplication.getInstance().getDataStore().getPhotoModificationDate(c.getId()).getTime() > 0), 300);

    // Each name starts with a different letter, so each card gets its own header row.
    assertRows(openList(new Folder(), Folder.SPECIAL_TYPE_ALL), "[J]", "John Smith", "[M]", "Mary Jones", "[P]", "Peter Brown");
  }
}
