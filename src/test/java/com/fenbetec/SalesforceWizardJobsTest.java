/*
 * Drives the app's Salesforce screens under Robolectric against an org emptied before each test,
 * then checks what reached the org or what a screen handed on. Each test seeds the org with
 * fields, record types, users or package settings, signs in through SalesforceTestSupport, and
 * then either walks a chain of screens started for result or builds one screen directly. A chain
 * is unwound through Step.done from the innermost screen outward, so each caller receives its
 * child's result before its own result goes back. requiredFieldsScreen builds the required-fields
 * screen directly, preparing the lead data that the export screen would otherwise pass it.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.fenbetec.preference.SettingFieldDetailActivity;
import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SalesforceBatchExportScreen;
import com.fenbetec.salesforce.SettingsHelper;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.camera.TakePictureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import replacement.SalesforceApi;

/** The Salesforce jobs (the export wizard, batch export, the Salesforce1 link, settings) and the field rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScanBizCardApplication.class)
public class SalesforceWizardJobsTest {
  /**
   * The org for the running test. setUp replaces it, and freshOrg also clears the app's cached
   * Salesforce state, so records and settings from an earlier test are gone.
   */
  private SalesforceApi org;

  @Before
  public void setUp() throws Exception {
    org = SalesforceTestSupport.freshOrg();
  }

  /** The row the required-fields screen shows for a field (its tag is [apiName, required]). */
  private static LinearLayout row(android.app.Activity screen, String apiName) {
    // Rows are matched by their tag, not their position. A child counts only when its tag is a
    // List whose first item is the API name; children with any other tag, or none, are passed
    // over.
    LinearLayout rows = screen.findViewById(R.id.esc_details_scroll_content);
    for (int i = 0; i < rows.getChildCount(); i++) {
      if (rows.getChildAt(i).getTag() instanceof List && apiName.equals(((List<?>) rows.getChildAt(i).getTag()).get(0))) {
        return (LinearLayout) rows.getChildAt(i);
      }
    }
    // Failing here, instead of returning null, turns a missing field into a clear assertion
    // message rather than a NullPointerException in the caller.
    throw new AssertionError("no row for " + apiName);
  }

  /**
   * The field's input view is the first child of the row's second child. Each test casts it to the
   * widget that suits the field type it created: EditText, TextView, CheckBox or Spinner.
   */
  private static android.view.View input(android.app.Activity screen, String apiName) {
    return ((LinearLayout) row(screen, apiName).getChildAt(1)).getChildAt(0);
  }

  @Test
  public void aLeadGoesThroughConflictsCampaignRecordTypeRequiredFieldOwnerAndTask() throws Exception {
    // Seeds one Lead record type, a required custom field, a campaign and a second user. The
    // settings turn on the follow-up task, enable that user as a lead owner, and offer the
    // campaign with an opt-in text and auto-set off.
    String recordType = org.addRecordType("Lead", "Trade Show", false);
    org.addField("Lead", "Budget__c", "Budget", "string").required();
    String campaign = org.addRecord("Campaign", Map.of("Name", "Spring Expo"));
    String kim = org.addUser("kim@example.com", "Kim", "Park", "kim@example.com");
    // The campaign entry copies the campaign's LastModifiedDate from the org, so the settings
    // carry the same date as the stored record.
    settings(org, "{\"fenbetec__Add_Task_to_Lead_Contact__c\": \"yes\","
        + " \"fenbetec__LeadOwners__r\": {\"records\": [{\"OwnerId\": \"" + kim + "\", \"fenbetec__Enabled__c\": true,"
        + " \"fenbetec__OwnerType__c\": \"User\"}]},"
        + " \"fenbetec__Campaigns__r\": {\"records\": [{\"fenbetec__ParentCampaign__c\": \"" + campaign + "\","
        + " \"fenbetec__Opt_in_Text__c\": \"Join the expo list?\", \"fenbetec__Enabled__c\": true, \"fenbetec__Auto_set__c\": false,"
        + " \"fenbetec__ParentCampaign__r\": {\"LastModifiedDate\": \"" + org.record(campaign).get("LastModifiedDate") + "\"}}]}}");
    signIn();
    BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
    // The owner list and the task status options arrive after signIn returns, so the test waits
    // for both before starting an export that offers them.
    waitFor(() -> !store.getSalesforceUsers().isEmpty()
        && SharePrefsDataProvider.getInstance().getStringList("taskStatusOptions") != null);
    // The two work phones make a conflict, which is why the first screen the export starts is the
    // conflicts screen.
    BizCard card = card("Ann Lee", "Acme", new ScanItem("555 0100", ScanItem.Type.OCRElementTypePhoneWork),
        new ScanItem("555 0199", ScanItem.Type.OCRElementTypePhoneWork));

    SalesForceActivity export = export(card);
    SalesforceTestSupport.Step<SalesForceResolveConflictsActivity> conflicts = next(export, SalesForceResolveConflictsActivity.class);
    ((RadioGroup) conflicts.screen.findViewById(R.id.radioGroup)).check(1); // the second phone
    conflicts.screen.findViewById(R.id.ok).performClick();
    // Hands the chosen phone back to the export screen, which then starts the campaign screen.
    conflicts.done();

    SalesforceTestSupport.Step<SalesForceCampaignActivity> campaigns = next(export, SalesForceCampaignActivity.class);
    ListView list = campaigns.screen.findViewById(R.id.list);
    // Selects the first campaign row, the one the settings enabled, passing a row view built by
    // the adapter.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    campaigns.screen.findViewById(R.id.cancel).performClick(); // Next
    // Each later screen is started by the screen before it, not by the export screen, so next
    // watches the previous step's screen.
    SalesforceTestSupport.Step<SalesForceRecordTypeActivity> types = next(campaigns.screen, SalesForceRecordTypeActivity.class);
    ListView typeList = types.screen.findViewById(R.id.list);
    typeList.performItemClick(null, 0, 0);
    SalesforceTestSupport.Step<SalesForceRequiredFieldsActivity> required = next(types.screen, SalesForceRequiredFieldsActivity.class);
    // The rows appear after the screen is shown, so the test waits for at least one before it
    // looks up the Budget row.
    waitFor(() -> ((LinearLayout) required.screen.findViewById(R.id.esc_details_scroll_content)).getChildCount() > 0);
    ((EditText) input(required.screen, "Budget__c")).setText("5000");
    required.screen.findViewById(R.id.cancel).performClick(); // Export
    SalesforceTestSupport.Step<SalesForceLeadOwnerActivity> owners = next(required.screen, SalesForceLeadOwnerActivity.class);
    ListView ownerList = owners.screen.findViewById(R.id.list);
    ownerList.performItemClick(null, 0, 0); // Kim, the only owner offered
    owners.screen.findViewById(R.id.cancel).performClick(); // Next
    // The task screen is started by the required-fields screen only after the owner result comes
    // back, so owners.done must run before next looks for it.
    owners.done();
    SalesforceTestSupport.Step<SalesForceCreateTaskActivity> task = next(required.screen, SalesForceCreateTaskActivity.class);
    ((EditText) task.screen.findViewById(R.id.subject)).setText("Send the brochure");
    task.screen.findViewById(R.id.cancel).performClick(); // Done
    task.done();
    // The remaining steps unwind innermost first: required fields back to record types, then to
    // campaigns, then to the export screen.
    required.done();
    types.done();
    campaigns.done();
    waitFor(() -> finished(export)); // the export, then its task, done

    // Each assertion traces one screen's choice: the second phone from conflicts, the record type,
    // the typed budget, the chosen owner, the campaign membership, and the follow-up task tied to
    // the lead through WhoId.
    Map<String, String> lead = org.record(SalesForceManager.getSalesForceLeadId(card));
    assertEquals("555 0199", lead.get("Phone"));
    assertEquals(recordType, lead.get("RecordTypeId"));
    assertEquals("5000", lead.get("Budget__c"));
    assertEquals(kim, lead.get("OwnerId"));
    assertEquals(lead.get("Id"), org.records("CampaignMember").get(0).get("LeadId"));
    Map<String, String> followUp = org.records("Task").get(0);
    assertEquals("Send the brochure", followUp.get("Subject"));
    assertEquals(lead.get("Id"), followUp.get("WhoId"));
  }

  @Test
  public void threeCardsAreBatchExportedWithASummary() throws Exception {
    settings(org, "{}"); // an enterprise user: no monthly limit of premium exports
    signIn();
    VersionUtils.setUpgradeDate(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)); // past the Lite limit of 2
    // Only card ids go to the batch screen, as a list extra.
    ArrayList<Long> cards = new ArrayList<>();
    for (String name : new String[] {"Ann Lee", "Bo Chen", "Cy Diaz"}) {
      cards.add(card(name, "Acme").getId());
    }

    SalesforceBatchExportScreen batch = Robolectric.buildActivity(SalesforceBatchExportScreen.class,
        new Intent().putExtra("cardIds", cards)).setup().get();
    // The batch screen starts one export screen per card, one at a time. Each pass waits until the
    // card is marked exported and the OK button shows, presses OK and returns the result, after
    // which the batch starts the next card.
    for (int i = 0; i < 3; i++) {
      SalesforceTestSupport.Step<SalesForceActivity> one = next(batch, SalesForceActivity.class);
      // The card id is read from the started intent, so the loop doesn't depend on which card the
      // batch starts first.
      long id = one.screen.getIntent().getLongExtra("card_id", -1);
      waitFor(() -> SalesForceManager.isSalesForceExported(BizCard.instance(id)));
      waitFor(() -> finished(one.screen));
      one.screen.findViewById(R.id.ok).performClick();
      one.done();
    }

    assertEquals(3, org.records("Lead").size());
    // With three successes the summary reads 3 cards successfully exported, followed by a newline.
    AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("3 cards successfully exported\n", shadowOf(summary).getMessage().toString());
  }

  @Test
  public void aBatchScreenRecreatedAfterItsExportKeepsItsResult() throws Exception {
    settings(org, "{}");
    signIn();
    BizCard card = card("Ann Lee", "Acme");
    ActivityController<SalesforceBatchExportScreen> batch = Robolectric.buildActivity(SalesforceBatchExportScreen.class,
        new Intent().putExtra("cardIds", new ArrayList<>(Arrays.asList(card.getId())))).setup();
    SalesforceTestSupport.Step<SalesForceActivity> one = next(batch.get(), SalesForceActivity.class);
    waitFor(() -> SalesForceManager.isSalesForceExported(card) && finished(one.screen));
    one.screen.findViewById(R.id.ok).performClick();
    one.done();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the summary

    batch.recreate(); // e.g. rotated
    // The recreated batch screen starts no new export. Its single stored row keeps result 1, and
    // the org still holds one lead.
    assertNull(shadowOf(batch.get()).getNextStartedActivityForResult());
    android.database.Cursor rows = new SalesForceManager(SharePrefsDataProvider.getInstance()).getSfBatchExportCards();
    assertEquals(1, rows.getCount());
    rows.moveToFirst();
    assertEquals(1, rows.getInt(rows.getColumnIndex("result")));
    rows.close();
    assertEquals(1, org.records("Lead").size());
  }

  @Test
  public void theSalesforce1LinkOpensTheCameraForItsAccount() {
    // The permission is granted first, so no permission request sits between the link and the
    // camera intent the test reads next.
    shadowOf(ScanBizCardApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
    Salesforce1Activity link = Robolectric.buildActivity(Salesforce1Activity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("salesforce1://accountId=001000000000042"))).setup().get();

    // The id after accountId= in the URI is kept on ExternalAppHelper, and the camera intent
    // carries isFromSalesforce set to true.
    assertEquals("001000000000042", ExternalAppHelper.getInstance().getSalesforceAccount());
    Intent camera = shadowOf(link).getNextStartedActivity();
    assertEquals(TakePictureActivity.class.getName(), camera.getComponent().getClassName());
    assertTrue(camera.getBooleanExtra("isFromSalesforce", false));
  }

  @Test
  public void aDefaultChangedInSettingsIsUsedByTheNextExport() throws Exception {
    // The field is optional and the card holds no value for it, so the lead's value has to come
    // from the default set below.
    org.addField("Lead", "Source_Detail__c", "Source Detail", "string");
    settings(org, "{}");
    signIn();
    // Opens the detail screen for one Lead field as the settings list would, with the label, the
    // API name, the export type and an argument of 1.
    SettingFieldDetailActivity detail = Robolectric.buildActivity(SettingFieldDetailActivity.class, new Intent()
        .putExtra("label", "Source Detail").putExtra("api_name", "Source_Detail__c").putExtra("export_type", "Lead")
        .putExtra("argument", 1)).setup().get();
    // The preference fragment is added through a transaction, so pending transactions are run
    // before it is looked up.
    detail.getFragmentManager().executePendingTransactions();
    PreferenceFragment fragment = (PreferenceFragment) detail.getFragmentManager().findFragmentById(android.R.id.content);
    PreferenceCategory category = (PreferenceCategory) fragment.findPreference("category_Source_Detail__c");
    EditTextPreference defaultValue = null;
    // The default value is the category's EditTextPreference and is found by type. The switch is
    // taken as the category's first preference.
    for (int i = 0; i < category.getPreferenceCount(); i++) {
      if (category.getPreference(i) instanceof EditTextPreference) defaultValue = (EditTextPreference) category.getPreference(i);
    }
    // The listeners are called directly, as a user edit would call them, so the screen's own
    // handling of the new default and of enabling runs.
    defaultValue.getOnPreferenceChangeListener().onPreferenceChange(defaultValue, "Trade show booth");
    SwitchPreference enabled = (SwitchPreference) category.getPreference(0);
    enabled.getOnPreferenceChangeListener().onPreferenceChange(enabled, true);
    BizCard card = card("Ann Lee", "Acme");

    SalesForceActivity screen = export(card);
    waitFor(() -> SalesForceManager.isSalesForceExported(card) // stored; then the screen's own end (onPostExecute)
        && finished(screen));

    assertEquals("Trade show booth", org.record(SalesForceManager.getSalesForceLeadId(card)).get("Source_Detail__c"));
  }

  @Test
  public void theSettingsExportWritesTheCustomFields() throws Exception {
    // Sign-in loads the org's Lead fields, including Budget__c, which the exported settings file
    // should then list.
    org.addField("Lead", "Budget__c", "Budget", "string");
    signIn();
    android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();

    // exportSettings starts a send intent whose EXTRA_STREAM list holds the written file. The test
    // reads the first file from disk and looks for the field's param_name element.
    SettingsHelper.exportSettings(screen);
    Intent send = shadowOf(screen).getNextStartedActivity();
    Uri file = (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
    assertTrue(new String(Files.readAllBytes(Paths.get(file.getPath())), StandardCharsets.UTF_8)
        .contains("<param_name>Budget__c</param_name>"));
  }

  private SalesForceRequiredFieldsActivity requiredFieldsScreen(BizCard card) throws InterruptedException {
    // Builds the screen without the export chain. The lead data comes from prepareCardAsLead using
    // the card's items from both sides, and responses start empty.
    ContactInfo info = new SalesForceManager(SharePrefsDataProvider.getInstance())
        .prepareCardAsLead(card.getScannedItemsFromBothSides(), null, card.getId());
    SalesForceRequiredFieldsActivity screen = Robolectric.buildActivity(SalesForceRequiredFieldsActivity.class, new Intent()
        .putExtra("card_id", card.getId()).putExtra("contact_info", info).putExtra("responses", new HashMap<String, String>())
        .putExtra("export_type", "Lead")).setup().get();
    waitFor(() -> ((LinearLayout) screen.findViewById(R.id.esc_details_scroll_content)).getChildCount() > 0);
    return screen;
  }

  @Test
  public void aRequiredFieldMustBeFilledBeforeTheExportGoesOn() throws Exception {
    org.addField("Lead", "Budget__c", "Budget", "string").required();
    signIn();
    SalesForceRequiredFieldsActivity screen = requiredFieldsScreen(card("Ann Lee", "Acme"));

    // With the required field empty, Export shows the message and starts no screen.
    screen.findViewById(R.id.cancel).performClick(); // Export with the field empty
    assertEquals("You must enter a value for all required custom fields.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertNull(shadowOf(screen).getNextStartedActivity());

    ((EditText) input(screen, "Budget__c")).setText("5000");
    // Once the field has a value, Export starts the owner screen and passes the typed value in
    // responses under the field's API name.
    screen.findViewById(R.id.cancel).performClick();
    Intent owners = shadowOf(screen).getNextStartedActivity();
    assertEquals(SalesForceLeadOwnerActivity.class.getName(), owners.getComponent().getClassName());
    assertEquals("5000", ((HashMap<?, ?>) owners.getSerializableExtra("responses")).get("Budget__c"));
  }

  @Test
  public void aDatetimeIsSentWithTheOffsetOfItsDate() throws Exception {
    // The default zone is set for the whole JVM, so it is restored in finally even when an
    // assertion fails.
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns")); // -03:30, summer time -02:30
    try {
      org.addField("Lead", "Meet__c", "Meet", "datetime").required();
      signIn();
      SalesForceRequiredFieldsActivity screen = requiredFieldsScreen(card("Ann Lee", "Acme"));

      ((android.widget.TextView) input(screen, "Meet__c")).setText("2024-07-01 10:00:00");
      screen.findViewById(R.id.cancel).performClick();
      Intent owners = shadowOf(screen).getNextStartedActivity();
      assertEquals("2024-07-01T10:00:00-02:30", ((HashMap<?, ?>) owners.getSerializableExtra("responses")).get("Meet__c"));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void aDependentPicklistOffersTheValuesItsControllerAllows() throws Exception {
    // The controller is a required boolean. Meeting__c allows Call only when it is true, Visit
    // only when it is false, and Lunch in both cases.
    org.addField("Lead", "Follow_Up__c", "Follow up", "boolean").required();
    org.addField("Lead", "Meeting__c", "Meeting", "picklist").required().picklist("Call", "Visit", "Lunch")
        .dependsOn("Follow_Up__c").validFor("Call", "true").validFor("Visit", "false").validFor("Lunch", "true", "false");
    settings(org, "{\"fenbetec__Custom_Fields__r\": {\"records\": [" // the admin has both asked for
        + "{\"Name\": \"Follow_Up__c\", \"fenbetec__SObjectType__c\": \"Lead\", \"fenbetec__Include__c\": true,"
        + " \"fenbetec__Prompt_for_Value__c\": true, \"fenbetec__Sort_Order__c\": 1, \"fenbetec__FieldType__c\": \"boolean\"},"
        + " {\"Name\": \"Meeting__c\", \"fenbetec__SObjectType__c\": \"Lead\", \"fenbetec__Include__c\": true,"
        + " \"fenbetec__Prompt_for_Value__c\": true, \"fenbetec__Sort_Order__c\": 2, \"fenbetec__FieldType__c\": \"picklist\"}]}}");
    signIn();
    SalesForceRequiredFieldsActivity screen = requiredFieldsScreen(card("Ann Lee", "Acme"));
    Spinner meeting = (Spinner) input(screen, "Meeting__c");

    // Unchecked counts as false, which offers Visit and Lunch. Checking it swaps Visit for Call
    // and keeps Lunch.
    assertEquals(Arrays.asList("Visit", "Lunch"), values(meeting)); // follow up unchecked
    ((CheckBox) input(screen, "Follow_Up__c")).setChecked(true);
    assertEquals(Arrays.asList("Call", "Lunch"), values(meeting));
  }

  /**
   * Copies the spinner adapter's items in order, so the assertions compare both the offered values
   * and their order.
   */
  private static List<Object> values(Spinner spinner) {
    List<Object> values = new ArrayList<>();
    for (int i = 0; i < spinner.getAdapter().getCount(); i++) values.add(spinner.getAdapter().getItem(i));
    return values;
  }
}
