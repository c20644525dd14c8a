/*
 * Tests Google Drive backup and restore against a replacement Drive server and a replacement
 * documents provider. setUp resets the Drive replacement, adds a Google account to AccountManager
 * and registers the provider that serves Drive files by URI. The round-trip test fills the data
 * store, signs in through DriveActivity and backs up. It then reads the uploaded zip, wipes the
 * cards and restores from the picked file. The other tests put crafted or truncated zips on Drive,
 * or block the zip's path, then start BackupRestoreService directly with extras. runService builds
 * the service and idles the main looper until the service stops itself.
 */
package com.fenbetec.googledrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.R;
import com.fenbetec.Rect;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.googledrive.main.DriveActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import replacement.DriveDocumentsProvider;
import replacement.ReplacementServer;

/** Google Drive backup and restore: Settings -> backup, BackupManager, BackupRestoreService, the Drive replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScanBizCardApplication.class)
public class BackupRestoreTest {

  /**
   * Added to AccountManager in setUp and expected as the screen's backup title.
   */
  private static final String ACCOUNT = "tester@example.com";

  @Before
  public void setUp() {
    ReplacementServer.start();
    // Leaves Drive empty, so any file found afterwards came from this test's backup.
    ReplacementServer.drive().reset();
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
    // The restore opens the picked document URI through this provider.
    Robolectric.setupContentProvider(DriveDocumentsProvider.class, DriveDocumentsProvider.AUTHORITY);
  }

  @Test
  public void backupToDriveThenRestoreBringsBackCardsFoldersAndItems() throws Exception {
    BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
    long folder = store.createNewFolder("Clients", false);
    long ann = store.createNewBizcard();
    // The restore check later expects confidence 0.5, and line, column and position 2, 3, 4, from
    // these arguments.
    store.addCardScanItem(ann, new ScanItem("Ann Lee", null, ScanItem.Type.OCRElementTypeFirstNameLastName.getRawType(),
        Arrays.asList(new Rect(10, 20, 300, 40)), true, 0.5f, 1, 2, 3, 4, 0));
    store.addCardScanItem(ann, new ScanItem("ann@cyan.example", ScanItem.Type.OCRElementTypeEmailAddress));
    store.setNotes(ann, "met at the fair");
    store.moveCardToFolder(ann, folder);
    // Web id 4711 is recorded so the test can check that the card's mapping survives the round
    // trip.
    store.insertLocalId(BizCardDataStore.WebIdObjectType.CARD, 4711, ann);
    long bob = store.createNewBizcard();
    store.addCardScanItem(bob, new ScanItem("Bob Stone", ScanItem.Type.OCRElementTypeFirstNameLastName));
    byte[] image = {1, 2, 3, 4};
    // Only Ann gets an image file, so the zip holds an image entry for her card and none for
    // Bob's.
    Files.write(store.getImagePath(ann).toPath(), image);

    // Settings -> backup: sign in with the device's Google account, then back up.
    DriveActivity screen = Robolectric.buildActivity(DriveActivity.class).setup().get();
    Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
    // The sign-in request is answered with itself as the result data, which the screen takes as a
    // successful sign-in.
    shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, signIn);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ACCOUNT, text(screen, R.id.backupTitle));
    assertEquals("Last backup: Never", text(screen, R.id.backupDate));
    screen.findViewById(R.id.settingsBackup).performClick();
    runService(shadowOf(screen).getNextStartedService());

    Map<String, String> onDrive = ReplacementServer.drive().names();
    // A single file is the one backup zip; its id is used to read it back.
    assertEquals(1, onDrive.size());
    String fileId = onDrive.keySet().iterator().next();
    Set<String> entries = new HashSet<String>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ReplacementServer.drive().content(fileId)))) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
    }
    // Each card gives an id.json entry, and an id.jpg entry only if it has an image. With Ann as 1
    // and Bob as 2, that is backup.json, 1.json, 1.jpg and 2.json.
    assertEquals(new HashSet<String>(Arrays.asList("backup.json", ann + ".json", ann + ".jpg", bob + ".json")), entries);

    // Back on the screen: the last backup's date, size and account.
    DriveActivity again = Robolectric.buildActivity(DriveActivity.class).setup().get();
    assertFalse(text(again, R.id.backupDate).endsWith("Never"));
    // The size text must have two decimals and a KB unit; the failure message is the text itself.
    assertTrue(text(again, R.id.backupSize), text(again, R.id.backupSize).matches("Backup size: \\d*\\.\\d\\d KB"));
    assertEquals(View.VISIBLE, again.findViewById(R.id.backupSize).getVisibility());
    assertEquals(ACCOUNT, text(again, R.id.backupTitle));

    // Wipe the cards, then restore from the backup file picked on Drive.
    store.deleteCards(new ArrayList<Long>(Arrays.asList(ann, bob)));
    store.deleteJustTheFolder(folder);
    // Zero cards before the restore makes its effect measurable.
    assertEquals(0, store.getNumberOfCards());
    again.findViewById(R.id.settingsRestore).performClick();
    // Confirms the restore warning, after which the screen opens the document picker.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent pick = shadowOf(again).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    // The picker is answered with the URI of the uploaded backup.
    shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DriveDocumentsProvider.documentUri(fileId)));
    runService(shadowOf(again).getNextStartedService());

    // The restored cards, folder and items are looked up under their old ids, so the restore keeps
    // the local ids.
    assertEquals(2, store.getNumberOfCards());
    assertEquals("met at the fair", store.getNotes(ann));
    assertEquals("Clients", store.getFolderName(folder));
    assertEquals(Long.valueOf(folder), store.getFolderId(ann));
    assertEquals(4711, store.getWebId(ann));
    List<ScanItem> items = store.getCardScanItems(ann);
    assertEquals(2, items.size());
    ScanItem name = items.get(0);
    assertEquals("Ann Lee", name.getData());
    assertEquals(ScanItem.Type.OCRElementTypeFirstNameLastName, name.getType());
    assertEquals(0.5f, name.getConfidence(), 0f);
    assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(name.getLine(), name.getColumn(), name.getPosition()));
    Rect rect = name.getRects().get(0);
    assertEquals(Arrays.asList(10, 20, 300, 40), Arrays.asList(rect.x, rect.y, rect.width, rect.height));
    assertEquals("ann@cyan.example", items.get(1).getData());
    assertEquals("Bob Stone", store.getCardScanItems(bob).get(0).getData());
    // The image comes back byte for byte.
    assertArrayEquals(image, Files.readAllBytes(store.getImagePath(ann).toPath()));
  }

  /** Zip entries whose path leads out of the restore or image folder are skipped; the others are written. */
  @Test
  public void restoreSkipsZipEntriesThatLeaveTheirFolder() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Only 7.jpg stays in its folder; the other two names climb out of it, one and two levels.
      for (String name : new String[] {"7.jpg", "../escaped.jpg", "../../escaped.json"}) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(new byte[] {9});
      }
    }
    String fileId = ReplacementServer.drive().addFile("crafted.sbcbackup", bytes.toByteArray());
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    Intent signIn = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
    // The service needs a signed-in account in its extras, taken from the sign-in intent.
    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(signIn).getResult();

    // isBackUp false selects a restore of the file at uri.
    runService(new Intent().putExtra("isBackUp", false).putExtra("googleAccount", account)
        .putExtra("uri", DriveDocumentsProvider.documentUri(fileId)));

    File storage = ScanBizCardApplication.getExternalStorageDirectory();
    // The plain entry is written to the SD files folder, proving the extraction itself ran.
    assertTrue(new File(ScanBizCardApplication.getSDFilesDirectory(), "7.jpg").exists());
    assertFalse(new File(storage, "escaped.jpg").exists());
    // Neither escaping entry appears next to the storage folder or one level above it.
    assertFalse(new File(storage.getParentFile(), "escaped.json").exists());
  }

  @Test
  public void aBackupWhoseZipCannotBeWrittenIsNotRecordedAsDone() throws Exception {
    BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
    store.addCardScanItem(store.createNewBizcard(), new ScanItem("Ann Lee", ScanItem.Type.OCRElementTypeFirstNameLastName));
    // The backup zip's name carries today's date in this format, so the blocking folder must use
    // the same date.
    String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    File zipPath = new File(ScanBizCardApplication.getInstance().getFilesDir(), "sbc_backup_" + day + ".sbcbackup");
    // A non-empty folder takes the zip's path, so writing the zip there fails.
    assertTrue(zipPath.mkdirs() && new File(zipPath, "notes.txt").createNewFile());

    DriveActivity screen = Robolectric.buildActivity(DriveActivity.class).setup().get();
    Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
    shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, signIn);
    shadowOf(Looper.getMainLooper()).idle();
    // The date shown before the failed backup, compared after it.
    String lastBackup = text(screen, R.id.backupDate);
    screen.findViewById(R.id.settingsBackup).performClick();
    runService(shadowOf(screen).getNextStartedService());

    assertTrue(ReplacementServer.drive().names().isEmpty());
    // A fresh screen still shows the old date, so the failed backup was not recorded.
    assertEquals(lastBackup, text(Robolectric.buildActivity(DriveActivity.class).setup().get(), R.id.backupDate));
  }

  @Test
  public void aRestoreWhoseExtractionFailsKeepsTheCards() throws Exception {
    BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
    store.addCardScanItem(store.createNewBizcard(), new ScanItem("Ann Lee", ScanItem.Type.OCRElementTypeFirstNameLastName));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("backup.json"));
      zip.write("{\"folders\":[]}".getBytes("UTF-8"));
      zip.putNextEntry(new ZipEntry("9.jpg"));
      // 64 KiB of seeded random bytes barely compress, so the entry fills most of the zip.
      byte[] image = new byte[64 * 1024];
      new Random(9).nextBytes(image);
      zip.write(image);
    }
    // Halving the zip cuts inside the image entry and drops the end of the archive, so extraction
    // fails partway.
    byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2);
    String fileId = ReplacementServer.drive().addFile("sbc_backup_20240101.sbcbackup", cut);
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    Intent signIn = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(signIn).getResult();

    runService(new Intent().putExtra("isBackUp", false).putExtra("googleAccount", account)
        .putExtra("uri", DriveDocumentsProvider.documentUri(fileId)));

    // The card from before the restore is still there.
    assertEquals(1, store.getNumberOfCards());
  }

  @Test
  public void aRestoreWhoseExtractionFailsKeepsTheCardImages() throws Exception {
    BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
    long ann = store.createNewBizcard();
    byte[] image = {1, 2, 3, 4};
    Files.write(store.getImagePath(ann).toPath(), image);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("9.jpg"));
      byte[] other = new byte[64 * 1024];
      new Random(9).nextBytes(other);
      zip.write(other);
    }
    // The only entry is the random image, and half the zip cuts off its data before it ends.
    String fileId = ReplacementServer.drive().addFile("sbc_backup_20240101.sbcbackup", Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    Intent signIn = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(signIn).getResult();

    runService(new Intent().putExtra("isBackUp", false).putExtra("googleAccount", account)
        .putExtra("uri", DriveDocumentsProvider.documentUri(fileId)));

    // The card's image file keeps its old four bytes after the failed restore.
    assertArrayEquals(image, Files.readAllBytes(store.getImagePath(ann).toPath()));
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Starts the service with the intent and waits until it stops itself (backup uploaded, restore done). */
  private static void runService(Intent intent) throws InterruptedException {
    // The intent goes to the service as built, with start flags 0 and start id 1.
    BackupRestoreService service = Robolectric.buildService(BackupRestoreService.class, intent).create().startCommand(0, 1).get();
    // Polls at most 600 times with 50 ms sleeps, about 30 s, idling the main looper so the
    // service's posted steps run.
    for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // Fails the test when the service has not stopped itself in that time.
    assertTrue(shadowOf(service).isStoppedBySelf());
    shadowOf(Looper.getMainLooper()).idle();
  }
}
