package com.fenbetec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.fenbetec.ScanItem.Type;
import com.fenbetec.listing.CardsListingActivity;
import com.fenbetec.listing.adapters.CardsAdapter;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Helper of the browse and export tests (not a test): cards made for the checks, waiting for the screens. */
final class BrowseChecks {
  private BrowseChecks() {}

  /** A visible first-side card with a name, a company and any further items (text, type pairs). */
  static BizCard card(String name, String company, Object... more) {
    BizCard card = new BizCard(true, true);
    ArrayList<ScanItem> items = new ArrayList<ScanItem>();
    items.add(new ScanItem(name, Type.OCRElementTypeFirstNameLastName));
    items.add(new ScanItem(company, Type.OCRElementTypeCompany));
    for (int i = 0; i < more.length; i += 2) {
      items.add(new ScanItem((String) more[i], (Type) more[i + 1]));
    }
    card.setScannedItems(items);
    return card;
  }

  /** Forgets what static fields keep of an earlier test's app: the preferences provider, FileProvider's file roots. */
  static void freshApp() throws Exception {
    Field provider = SharePrefsDataProvider.class.getDeclaredField("instance_");
    provider.setAccessible(true);
    provider.set(null, null);
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  /** Runs the main looper (and lets background work run) until done holds, for up to 30 s. */
  static void settle(Callable<Boolean> done) throws Exception {
    settle(done, 30);
  }

  /** As settle, for up to this many seconds (OCR is slow on a busy machine). */
  static void settle(Callable<Boolean> done, int seconds) throws Exception {
    for (int i = 0; i < seconds * 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (done.call()) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the screen did not settle");
  }

  /** The cards list opened on a folder, as the folders screen opens it, once its cards are loaded. */
  static CardsListingActivity openList(IFolder folder, String specialType) throws Exception {
    Intent intent = new Intent(ScanBizCardApplication.getInstance(), CardsListingActivity.class).putExtra("folder", folder);
    if (specialType != null) {
      intent.putExtra("specialType", specialType);
    }
    final CardsListingActivity list = Robolectric.buildActivity(CardsListingActivity.class, intent).setup().get();
    settle(() -> list.getCardsListingBinding().progress.getVisibility() == View.GONE);
    return list;
  }

  static CardsAdapter adapter(CardsListingActivity list) {
    return (CardsAdapter) list.getCardsListingBinding().recyclerView.getAdapter();
  }

  /** The rows as shown: "[X]" for the header of letter X, else the card's name. */
  static List<String> rows(CardsListingActivity list) {
    List<String> rows = new ArrayList<String>();
    CardsAdapter adapter = adapter(list);
    for (int i = 0; i < adapter.getItemCount(); i++) {
      BizCard row = adapter.getItem(i);
      rows.add(row.isHeader() ? "[" + row.getHeaderName() + "]" : row.getNameAsOnCard());
    }
    return rows;
  }

  /** Waits until the list shows these rows (a reload runs in the background). */
  static void assertRows(final CardsListingActivity list, String... expected) throws Exception {
    final List<String> want = Arrays.asList(expected);
    try {
      settle(() -> rows(list).equals(want));
    } catch (AssertionError e) {
      org.junit.Assert.assertEquals(want, rows(list));
    }
  }
}
