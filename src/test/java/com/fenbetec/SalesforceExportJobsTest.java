/*
 * Runs the CRM export end to end against a local org server: sign-in, downloading the org
 * settings, exporting cards as leads or contacts, updating duplicates, reading lead status,
 * exporting from a local cache, and campaign membership. setUp resets the org and keeps a handle
 * on the app's shared preferences, which several tests edit to switch export options. Most steps
 * start background work, so the tests poll with waitFor until the store, the org's records and
 * received requests, or the latest dialog reach the expected state, and only then click or assert.
 */
package com.fenbetec;

import static com.fenbetec.SalesforceTestSupport.card;
import static com.fenbetec.SalesforceTestSupport.export;
import static com.fenbetec.SalesforceTestSupport.finished;
import static com.fenbetec.SalesforceTestSupport.next;
import static com.fenbetec.SalesforceTestSupport.settings;
import static com.fenbetec.SalesforceTestSupport.signIn;
import static com.fenbetec.SalesforceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.fenbetec.preference.SettingsSalesforceActivity;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.ApplicationConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import replacement.ReplacementServer;
import replacement.SalesforceApi;

/** The Salesforce export through the screens, against the Salesforce replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScanBizCardApplication.class)
public class SalesforceExportJobsTest {
  /**
   * The org for the current test. Its records, accepted tokens and received requests are what the
   * tests assert on.
   */
  private SalesforceApi org;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    org = SalesforceTestSupport.freshOrg();
    // Tests write export options into these preferences directly, using keys named like the org's
    // settings fields.
    prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
  }

  private BizCard annLee() {
    // A lead card with a title, a work phone and a work email. The lead test maps each one to its
    // own field.
    return card("Ann Lee", "Acme", new ScanItem("Sales Manager", ScanItem.Type.OCRElementTypeTitle),
        new ScanItem("+1 555 0100", ScanItem.Type.OCRElementTypePhoneWork),
        new ScanItem("ann@acme.test", ScanItem.Type.OCRElementTypeEmailWork));
  }

  @Test
  public void logInStoresTheSessionOfTheOrg() throws Exception {
    signIn();

    SharePrefsDataProvider session = SharePrefsDataProvider.getInstance();
    assertEquals(org.url(), session.getInstanceUrl());
    assertTrue(session.getRefreshToken().length() > 0);
    // The stored user id is the org's id for the default user name, so the session belongs to that
    // login.
    assertEquals(org.userId(SalesforceApi.DEFAULT_USERNAME), session.getLastUserId());
    assertFalse(VersionUtils.isEnterpriseUser()); // no package settings for this user
    assertFalse(session.getManagedPackageLicense()); // the licence service refuses
    // The user email is filled in asynchronously, so it is polled rather than checked at once.
    waitFor(() -> SalesforceApi.DEFAULT_USERNAME.equals(session.getUserEmail()));
    // Sign-in has also filled the stored custom-field list for Lead.
    assertFalse(ScanBizCardApplication.getInstance().getDataStore().getSfCustomFields2("Lead", 0).isEmpty());
  }

  @Test
  public void aSettingsDownloadErrorKeepsTheEnterpriseUser() throws Exception {
    // Org settings with an export target make the signed-in user an enterprise user, as the
    // contact test also checks.
    settings(org, "{\"fenbetec__Export_as__c\": \"Lead\"}");
    signIn();
    org.expireSessions(); // the download is answered [{errorCode, message}]
    SharePrefsDataProvider session = SharePrefsDataProvider.getInstance();
    new SalesForceManager(session).downloadSfSettings("", session.getInstanceUrl()); // the daily refresh is set: not thrown
    // The flag still reads false after the failed download, so the enterprise state from sign-in
    // is kept.
    assertFalse(ApplicationConstants.isloginWithNonEnterpriseUser);
  }

  @Test
  public void clearCredentialsInSettingsEndsTheSessionOnTheServer() throws Exception {
    signIn();
    SharePrefsDataProvider session = SharePrefsDataProvider.getInstance();
    String access = session.getAccessToken();
    String refresh = session.getRefreshToken();
    // Both tokens work before the logout, so their later refusal comes from the logout itself.
    assertTrue(org.accepts(access) && org.accepts(refresh));

    Activity settings = Robolectric.buildActivity(SettingsSalesforceActivity.class,
        new Intent().putExtra("isLogin", true)).setup().get();
    ListView list = settings.findViewById(android.R.id.list);
    // The logout button sits in the last row of the settings list. The row view is built straight
    // from the adapter rather than found on screen.
    list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.settings_logout).performClick();
    // Logout asks for confirmation, and the positive button carries it out.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // The server refuses the tokens asynchronously, so the test polls until both are rejected,
    // then checks that the local refresh token is null or empty.
    waitFor(() -> !org.accepts(access) && !org.accepts(refresh));
    assertTrue(session.getRefreshToken() == null || session.getRefreshToken().isEmpty());
  }

  @Test
  public void aCardIsExportedAsALead() throws Exception {
    signIn();
    BizCard card = annLee();

    SalesForceActivity screen = export(card);
    waitFor(() -> SalesForceManager.isSalesForceExported(card) // stored; then the screen's own end (onPostExecute)
        && finished(screen));

    // Exactly one lead, with the name split into first and last name and each card item in its own
    // field. The stored lead id and export type tie the card to that lead.
    List<Map<String, String>> leads = org.records("Lead");
    assertEquals(1, leads.size());
    Map<String, String> lead = leads.get(0);
    assertEquals("Ann", lead.get("FirstName"));
    assertEquals("Lee", lead.get("LastName"));
    assertEquals("Acme", lead.get("Company"));
    assertEquals("Sales Manager", lead.get("Title"));
    assertEquals("+1 555 0100", lead.get("Phone"));
    assertEquals("ann@acme.test", lead.get("Email"));
    assertEquals(lead.get("Id"), SalesForceManager.getSalesForceLeadId(card));
    assertEquals(SalesForceManager.ExportType.LEAD, SalesForceManager.getSalesForceExportType(card));
  }

  @Test
  public void aContactIsExportedIntoANewAccount() throws Exception {
    settings(org, "{\"fenbetec__Export_as__c\": \"Contact\"}");
    signIn();
    assertTrue(VersionUtils.isEnterpriseUser());
    BizCard card = card("Bo Chen", "Globex", new ScanItem("bo@globex.test", ScanItem.Type.OCRElementTypeEmailWork));

    SalesForceActivity screen = export(card);
    // A contact export first shows an account list. Its items are cursor rows, and the row whose
    // account_id is new_account leads to creating an account.
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.account_list) != null);
    Dialog accounts = ShadowDialog.getLatestDialog();
    ListView list = accounts.findViewById(R.id.account_list);
    int newAccount = -1;
    for (int i = 0; i < list.getCount(); i++) {
      android.database.Cursor row = (android.database.Cursor) list.getItemAtPosition(i);
      if ("new_account".equals(row.getString(row.getColumnIndex("account_id")))) newAccount = i;
    }
    list.setItemChecked(newAccount, true);
    accounts.findViewById(R.id.select).performClick();
    // Choosing the new account opens a name dialog prefilled with the card's company.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.account_name_input) != null);
    AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Globex", ((EditText) name.findViewById(R.id.account_name_input)).getText().toString());
    name.findViewById(R.id.export_button).performClick();
    waitFor(() -> SalesForceManager.isSalesForceExported(card) && finished(screen));

    // One account named after the company, and the contact's AccountId points at it.
    List<Map<String, String>> created = org.records("Account");
    assertEquals(1, created.size());
    assertEquals("Globex", created.get(0).get("Name"));
    Map<String, String> contact = org.records("Contact").get(0);
    assertEquals("Chen", contact.get("LastName"));
    assertEquals(created.get(0).get("Id"), contact.get("AccountId"));
    assertEquals(SalesForceManager.ExportType.CONTACT, SalesForceManager.getSalesForceExportType(card));
  }

  @Test
  public void theStatusOfALeadIsRead() throws Exception {
    signIn();
    // A lead created directly in the org and already converted, so reading its status needs no
    // export first.
    String lead = org.addRecord("Lead", Map.of("LastName", "Lee", "Company", "Acme", "IsConverted", "true", "LastActivityDate", "2024-05-02"));

    // Reads the status synchronously over REST. isConverted reflects IsConverted, and lastActivity
    // holds LastActivityDate as text.
    SalesForceManager.LeadStatus status = new SalesForceManager(SharePrefsDataProvider.getInstance()).getLeadStatusREST(lead);
    assertTrue(status.isConverted);
    assertEquals("2024-05-02", status.lastActivity);
  }

  @Test
  public void aLeadStatusRequestThatFailsLetsTheNextOneGoOut() throws Exception {
    signIn();
    BizCard card = annLee();
    SalesForceManager manager = new SalesForceManager(SharePrefsDataProvider.getInstance());
    org.removeObject("Lead"); // the status request is answered with a fault
    manager.getLeadStatus(card);
    // Waits until exactly one status read has reached the server.
    waitFor(() -> leadStatusReads() == 1);

    ReplacementServer.reset(); // the org has its leads again
    // The new sign-in gives the same manager a session on the restored org.
    signIn();
    List<Intent> statuses = new ArrayList<>();
    // Status results come back as a broadcast. The receiver is registered as not exported, so it
    // only gets broadcasts from within the app.
    ScanBizCardApplication.getInstance().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        statuses.add(intent);
      }
    }, new IntentFilter(SalesForceManager.SALESFORCE_LEAD_STATUS_INTENT), Context.RECEIVER_NOT_EXPORTED);
    // Each poll retries while the restored org has seen no status read, and the wait ends on the
    // first broadcast.
    waitFor(() -> {
      if (leadStatusReads() == 0) manager.getLeadStatus(card); // a no-op while the failed one still counts as running
      return !statuses.isEmpty();
    });
  }

  private long leadStatusReads() {
    // Counts GET requests on a Lead record that carry a fields query, which is the shape of a
    // status read. Other requests, such as exports, don't match.
    return org.received().stream().filter(r -> r.startsWith("GET ") && r.contains("/sobjects/Lead/") && r.contains("?fields=")).count();
  }

  @Test
  public void exportingTheSameCardAgainUpdatesItsLead() throws Exception {
    signIn();
    BizCard card = annLee();
    SalesForceActivity first = export(card);
    waitFor(() -> SalesForceManager.isSalesForceExported(card) && finished(first));
    String leadId = SalesForceManager.getSalesForceLeadId(card);
    // Turns on duplicate updating matched by email, so the second export finds the first lead
    // through the unchanged email.
    prefs.edit().putBoolean("fenbetec__Update_duplicates__c", true).putString("fenbetec__Duplicate_Criteria__c", "Email").commit();
    List<ScanItem> items = new ArrayList<>();
    for (ScanItem item : card.getScannedItems()) {
      // Only the title item is replaced. Name, phone and email are kept, so the duplicate match
      // still holds.
      items.add(item.getType() == ScanItem.Type.OCRElementTypeTitle ? new ScanItem("VP Sales", item.getType()) : item);
    }
    BizCard.instance(card.getId()).setScannedItems(items, true); // promoted since the first export (edited as the app does)

    SalesForceActivity again = export(card);
    // The duplicate dialog is recognized by its positive button showing the update string.
    // Clicking it updates the lead instead of creating a new one.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
        && getString(R.string.update).contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Success means the existing lead's Title now reads VP Sales, under the same id.
    waitFor(() -> "VP Sales".equals(org.record(leadId).get("Title")) && finished(again));

    assertEquals(1, org.records("Lead").size()); // updated, not created again
    assertEquals(leadId, SalesForceManager.getSalesForceLeadId(card));
  }

  @Test
  public void anExportWithoutARefreshTokenAsksForALogin() throws Exception {
    signIn();
    // Two work phones stop the export at the conflict screen, which gives a point to drop the
    // refresh token before the export continues.
    BizCard card = card("Ann Lee", "Acme", new ScanItem("555 0100", ScanItem.Type.OCRElementTypePhoneWork),
        new ScanItem("555 0199", ScanItem.Type.OCRElementTypePhoneWork));
    SalesForceActivity export = export(card);
    SalesforceTestSupport.Step<SalesForceResolveConflictsActivity> conflicts = next(export, SalesForceResolveConflictsActivity.class);
    SharePrefsDataProvider.getInstance().setRefreshToken(null); // the session has lapsed meanwhile
    // Confirming the conflicts sends the export on without a refresh token.
    conflicts.screen.findViewById(R.id.ok).performClick();
    conflicts.done();

    // The export moves to the login screen instead. Once tasks are idle, nothing has been sent or
    // marked as exported.
    next(export, SalesforceLoginActivity.class);
    waitFor(TestApplication::tasksIdle);
    assertFalse(finished(export)); // not reported as exported; it goes on after the login
    assertFalse(SalesForceManager.isSalesForceExported(card));
    assertTrue(org.records("Lead").isEmpty());
  }

  @Test
  public void anExportStoredWhileOfflineIsSentLater() throws Exception {
    // The campaign is set up first, so the later export also adds a campaign member.
    autoSetCampaign();
    signIn();
    prefs.edit().putBoolean("fenbetec__Prompt_to_export_later__c", true).commit(); // "Cache exports"
    SharePrefsDataProvider.getInstance().setInstanceUrl("http://127.0.0.1:9"); // offline: nothing answers
    BizCard card = annLee();

    export(card);
    // The store dialog's negative button keeps the export on the device.
    clickStoreChoice(false); // store it locally
    assertTrue(SalesForceManager.isSalesForceExportStoredLocally(card));
    assertTrue(org.records("Lead").isEmpty());

    SharePrefsDataProvider.getInstance().setInstanceUrl(org.url()); // back online
    // Exporting the same card again brings the store choice back, and export now sends it.
    SalesForceActivity again = export(card);
    clickStoreChoice(true); // export now
    waitFor(() -> finished(again)); // done

    String leadId = SalesForceManager.getSalesForceLeadId(card);
    // The campaign member links to the new lead, and the local copy is cleared.
    assertEquals(leadId, org.records("CampaignMember").get(0).get("LeadId"));
    assertFalse(SalesForceManager.isSalesForceExportStoredLocally(card));
  }

  @Test
  public void aLeadWhoseCampaignFailsIsStillMarkedExported() throws Exception {
    autoSetCampaign();
    org.addField("CampaignMember", "Source__c", "Source", "string").required(); // the lead is created, its campaign member refused
    signIn();
    BizCard card = annLee();

    SalesForceActivity screen = export(card);
    // The screen still finishes. No member exists, yet the card keeps the lead's id.
    waitFor(() -> finished(screen));

    assertTrue(org.records("CampaignMember").isEmpty());
    assertEquals(org.records("Lead").get(0).get("Id"), SalesForceManager.getSalesForceLeadId(card));
  }

  /** The org's settings put every export in one enabled, auto-set campaign, "Spring Expo". */
  private void autoSetCampaign() {
    // The campaign is created first so its id and LastModifiedDate can be embedded in the settings
    // JSON.
    String campaign = org.addRecord("Campaign", Map.of("Name", "Spring Expo"));
    settings(org, "{\"fenbetec__Campaigns__r\": {\"records\": [{\"fenbetec__ParentCampaign__c\": \"" + campaign + "\","
        + " \"fenbetec__Enabled__c\": true, \"fenbetec__Auto_set__c\": true, \"fenbetec__ParentCampaign__r\":"
        + " {\"LastModifiedDate\": \"" + org.record(campaign).get("LastModifiedDate") + "\"}}]}}");
  }

  /**
   * Waits for a showing dialog whose chosen button carries the expected label, so an unrelated
   * dialog that happens to be the latest one is not clicked.
   */
  private void clickStoreChoice(boolean exportNow) throws InterruptedException {
    final String label = getString(exportNow ? R.string.export_now : R.string.store_locally);
    final int button = exportNow ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && ShadowAlertDialog.getLatestAlertDialog().getButton(button) != null
        && label.contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(button).getText()));
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    waitFor(() -> true);
  }

  private static String getString(int id) {
    // String resources are read through the application instance because these tests hold no
    // activity of their own.
    return ScanBizCardApplication.getInstance().getString(id);
  }
}
