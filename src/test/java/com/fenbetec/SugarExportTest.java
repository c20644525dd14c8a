/*
 * Drives the Sugar login, export, record-creation and settings screens under Robolectric against
 * the replacement server's Sugar endpoint, which setUp resets and gives a single user before each
 * test. The helpers build a card, start its export, log in on the login screen the export opens
 * and hand that screen's result back to the export activity. They then wait on the main looper for
 * the module pickers to fill and click records by name. Assertions read the created records back
 * from the server side and from the app's data store.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fenbetec.ScanItem.Type;
import com.fenbetec.preference.SettingsSugarActivity;
import com.fenbetec.sugar.SugarBean;
import com.fenbetec.sugar.SugarCore;
import com.fenbetec.sugar.SugarCreateModuleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;
import replacement.SugarApi;

/** The SugarCRM jobs against the replacement server, from a user below the free export limit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScanBizCardApplication.class)
public class SugarExportTest {
	/**
	 * The one user setUp registers, and the login every helper types.
	 */
	private static final String USER = "sally";
	private static final String PASSWORD = "s3cret";

	private SugarApi sugar;
	private String url;

	@Before
	public void setUp() {
		// The login screen later rewrites this typed address to end in /service/v4/rest.php, as
		// the login tests assert.
		url = ReplacementServer.start() + "/sugar";
		sugar = ReplacementServer.sugar();
		// The server object is shared by every test in the run, so users and records left by an
		// earlier test are cleared before this one's user is added.
		sugar.reset();
		sugar.addUser(USER, PASSWORD, "Sally", "Sales");
	}

	/**
	 * Alternates idling the main looper with 20 ms of real sleep so that background requests can
	 * finish and post back, and fails once 30 s of wall-clock time have passed. A condition that
	 * already holds returns at once, without idling.
	 */
	private static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The latest dialog on screen that is not a progress dialog, or null. */
	private static AlertDialog shownAlert() {
		// The latest dialog can be one that was already dismissed, hence the isShowing check, and
		// ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	private static long card(String first, String last) {
		// The card gets three scanned items, a full name, a company and an email address, which
		// the export tests expect to see mapped onto the server record.
		BizCard card = new BizCard(true, false);
		card.setScannedItems(new ArrayList<ScanItem>(Arrays.asList(new ScanItem(first + " " + last, Type.OCRElementTypeFirstNameLastName),
				new ScanItem("Acme Corp", Type.OCRElementTypeCompany), new ScanItem("jane@acme.example", Type.OCRElementTypeEmailAddress))));
		return card.getId();
	}

	/** Types the login into the login screen and presses Log in. */
	private static void typeLogin(Activity login, String url, String password) {
		((EditText) login.findViewById(R.id.url)).setText(url);
		((EditText) login.findViewById(R.id.username)).setText(USER);
		((EditText) login.findViewById(R.id.password)).setText(password);
		shadowOf(login).setCurrentFocus(login.findViewById(R.id.password));
		login.findViewById(R.id.login).performClick();
	}

	/** Starts the export of a card and logs in on the login screen it opens (Contacts when asContact). */
	private SugarActivity exportWithLogin(long cardId, boolean asContact) {
		// The card id travels in the card_id extra, and with no login saved the export first opens
		// the login screen for a result.
		SugarActivity export = Robolectric.buildActivity(SugarActivity.class, new Intent().putExtra("card_id", cardId)).setup().get();
		// Reading the started-for-result intent also removes it from the shadow's list.
		Intent loginIntent = shadowOf(export).getNextStartedActivityForResult().intent;
		assertEquals(SugarLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		SugarLoginActivity login = Robolectric.buildActivity(SugarLoginActivity.class, loginIntent).setup().get();
		((Switch) login.findViewById(R.id.exportType)).setChecked(asContact);
		typeLogin(login, url, PASSWORD);
		await(login::isFinishing);
		// Robolectric does not route results between separately built activities, so the login's
		// result code and data are delivered to the export by hand.
		shadowOf(export).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return export;
	}

	/** Waits for the picker of the module to list its records and returns it. */
	private static SugarQueryDialogFragment picker(Activity activity, String module) {
		// A one-element array lets the lambda below store the fragment it finds.
		SugarQueryDialogFragment[] found = new SugarQueryDialogFragment[1];
		await(() -> {
			for (Fragment f : activity.getFragmentManager().getFragments()) {
				// Only fragments for the requested module count, and only once their dialog lists
				// at least one record, so the wait also covers the records loading.
				if (!(f instanceof SugarQueryDialogFragment) || !module.equals(f.getArguments().getString("module")))
					continue;
				AlertDialog dialog = (AlertDialog) ((SugarQueryDialogFragment) f).getDialog();
				if (dialog != null && dialog.getListView().getCount() > 0)
					found[0] = (SugarQueryDialogFragment) f;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void pick(Activity activity, String module, String name) {
		AlertDialog dialog = (AlertDialog) picker(activity, module).getDialog();
		ListView list = dialog.getListView();
		// Linear search by record name; fails the test if no row matches.
		for (int i = 0; i < list.getCount(); i++)
			if (((SugarBean) list.getItemAtPosition(i)).getName().equals(name)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		fail(name + " not offered");
	}

	/**
	 * Fails unless exactly one record exists, then returns it.
	 */
	private static Map<String, String> only(List<Map<String, String>> entries) {
		assertEquals(1, entries.size());
		return entries.get(0);
	}

	/**
	 * Returns null when no record of the module has that name.
	 */
	private String idOf(String module, String name) {
		for (Map<String, String> e : sugar.entries(module))
			if (name.equals(e.get("name")))
				return e.get("id");
		return null;
	}

	@Test
	public void wrongPasswordGetsTheLoginMessageThenTheRightOneLogsIn() {
		// A wrong password must show the login-failed alert and save nothing; after the alert is
		// confirmed, the right password finishes the screen with RESULT_OK and a sessionId extra.
		SugarLoginActivity login = Robolectric.buildActivity(SugarLoginActivity.class).setup().get();
		typeLogin(login, url, "wrong");
		await(() -> shownAlert() != null);
		assertEquals(login.getString(R.string.sugar_loginfailed_both_reason_msg), shadowOf(shownAlert()).getMessage().toString());
		assertFalse(SugarCore.isLoginInfoSaved());

		shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		typeLogin(login, url, PASSWORD);
		await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().hasExtra("sessionId"));
		assertTrue(SugarCore.isLoginInfoSaved());
		// The typed base address gains the REST path, for example url + "/sugar" becomes url +
		// "/sugar/service/v4/rest.php".
		assertEquals(url + "/service/v4/rest.php", ((EditText) login.findViewById(R.id.url)).getText().toString());
	}

	@Test
	public void anAddressWithAPortAndAFileNameLogsIn() {
		SugarLoginActivity login = Robolectric.buildActivity(SugarLoginActivity.class).setup().get();
		// The typed address ends in /index.php, and the assertion below expects that file name to
		// be replaced by the REST path.
		typeLogin(login, url + "/index.php", PASSWORD);
		// Waiting for either outcome lets a failed login show up as an alert instead of a timeout,
		// which assertNull then rejects.
		await(() -> login.isFinishing() || shownAlert() != null);
		assertNull(shownAlert());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(SugarCore.isLoginInfoSaved());
		assertEquals(url + "/service/v4/rest.php", ((EditText) login.findViewById(R.id.url)).getText().toString());
	}

	@Test
	public void cardIsExportedAsLeadWithCampaignPicked() {
		// The picker's second line shows the campaign's start and end dates with slashes in place
		// of the dashes given here.
		sugar.addEntry("Campaigns", "name", "Spring Expo", "start_date", "2025-03-01", "end_date", "2025-03-31");
		long cardId = card("Jane", "Roe");
		// false leaves the export-type switch off, so the card goes out as a Lead.
		SugarActivity export = exportWithLogin(cardId, false);
		// Leads get no Accounts picker; the Campaigns one lists the server's campaigns with their dates
		assertEquals("2025/03/01 - 2025/03/31", ((SugarBean) ((AlertDialog) picker(export, "Campaigns").getDialog()).getListView()
				.getItemAtPosition(0)).secondLine());
		pick(export, "Campaigns", "Spring Expo");
		await(export::isFinishing);

		// The full-name item provides last_name, the company item account_name and the email item
		// email.
		Map<String, String> lead = only(sugar.entries("Leads"));
		assertEquals("Roe", lead.get("last_name"));
		assertEquals("Acme Corp", lead.get("account_name"));
		assertEquals("jane@acme.example", lead.get("email"));
		assertEquals(idOf("Campaigns", "Spring Expo"), lead.get("campaign_id"));
		BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
		// The data store keeps the server's id and module for the card after the export.
		assertEquals(lead.get("id"), store.getSugarId(cardId));
		assertEquals("Leads", store.getSugarType(cardId));
	}

	@Test
	public void cardIsExportedAsContactWithAccountAndCampaignPicked() {
		sugar.addEntry("Accounts", "name", "Acme Corp");
		sugar.addEntry("Campaigns", "name", "Spring Expo");
		long cardId = card("Jane", "Roe");
		// As a Contact, the Accounts picker comes before the Campaigns one.
		SugarActivity export = exportWithLogin(cardId, true);
		pick(export, "Accounts", "Acme Corp");
		pick(export, "Campaigns", "Spring Expo");
		await(export::isFinishing);

		Map<String, String> contact = only(sugar.entries("Contacts"));
		assertEquals("Jane", contact.get("first_name"));
		assertEquals(idOf("Accounts", "Acme Corp"), contact.get("account_id"));
		assertEquals(idOf("Campaigns", "Spring Expo"), contact.get("campaign_id"));
		// Exporting as a Contact must not create a Lead as well.
		assertTrue(sugar.entries("Leads").isEmpty());
		assertEquals("Contacts", ScanBizCardApplication.getInstance().getDataStore().getSugarType(cardId));
	}

	@Test
	public void accountCreatedFromTheQueryDialogIsPickedForTheExport() {
		sugar.addEntry("Accounts", "name", "Acme Corp");
		sugar.addEntry("Campaigns", "name", "Spring Expo");
		SugarActivity export = exportWithLogin(card("Jane", "Roe"), true);
		AlertDialog accounts = (AlertDialog) picker(export, "Accounts").getDialog();
		// The picker's neutral button opens the create form for its module, for a result.
		accounts.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		Intent createIntent = shadowOf(export).getNextStartedActivityForResult().intent;
		assertEquals("Accounts", createIntent.getStringExtra("module"));
		SugarCreateModuleActivity create = Robolectric.buildActivity(SugarCreateModuleActivity.class, createIntent).setup().get();
		LinearLayout form = create.findViewById(R.id.scroll_content);
		// Accounts need only a name: one row, then the Create button
		assertEquals(2, form.getChildCount());
		((EditText) form.getChildAt(0).findViewById(R.id.text2)).setText("Globex");
		// The second row's view with id settings_logout is the Create button here.
		form.getChildAt(1).findViewById(R.id.settings_logout).performClick();
		await(create::isFinishing);
		// The create result is handed back by hand, with no data, so the export reloads its
		// Accounts picker.
		shadowOf(export).receiveResult(createIntent, Activity.RESULT_OK, null);

		// The reloaded picker lists both the seeded account and the one just created.
		await(() -> ((AlertDialog) picker(export, "Accounts").getDialog()).getListView().getCount() == 2);
		pick(export, "Accounts", "Globex");
		((AlertDialog) picker(export, "Campaigns").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(export::isFinishing);
		Map<String, String> contact = only(sugar.entries("Contacts"));
		assertEquals(idOf("Accounts", "Globex"), contact.get("account_id"));
		assertNull(contact.get("campaign_id"));
	}

	@Test
	public void aRecordTheServerDoesNotCreateKeepsTheCreateFormOpenWithAMessage() throws Exception {
		// Logs in directly and stores the Accounts field definitions in the data store, so the
		// create form can be built without going through an export.
		assertTrue(SugarCore.getInstance().login(url + "/service/v4/rest.php", USER, PASSWORD) != null);
		ScanBizCardApplication.getInstance().getDataStore().insertSugarFields("Accounts", SugarCore.getInstance().getModuleFields("Accounts").getModuleFields());
		SugarCreateModuleActivity create = Robolectric.buildActivity(SugarCreateModuleActivity.class, new Intent().putExtra("module", "Accounts")).setup().get();
		LinearLayout form = create.findViewById(R.id.scroll_content);
		((EditText) form.getChildAt(0).findViewById(R.id.text2)).setText("Globex");
		// the server no longer knows the user, so the record is not created
		sugar.reset();
		// The click comes after the reset, so the create request fails on the server side.
		form.getChildAt(1).findViewById(R.id.settings_logout).performClick();
		await(() -> create.isFinishing() || shownAlert() != null);
		// On failure the form stays open with its typed value kept, so the user can try again.
		assertFalse(create.isFinishing());
		assertEquals("The record could not be created. Please try again.", shadowOf(shownAlert()).getMessage().toString());
		assertEquals("Globex", ((EditText) form.getChildAt(0).findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void logoutInSettingsClearsTheLoginAndOpensTheLoginScreen() {
		// Logs in directly so that the settings screen has a user to show.
		assertTrue(SugarCore.getInstance().login(url + "/service/v4/rest.php", USER, PASSWORD) != null);
		SettingsSugarActivity settings = Robolectric.buildActivity(SettingsSugarActivity.class).setup().get();
		assertEquals(USER, ((TextView) settings.findViewById(R.id.user)).getText().toString());
		ListView types = settings.findViewById(R.id.typeList);
		// The type list's item at position 1 stores Contacts under sugarExportType in the shared
		// preferences.
		shadowOf(types).performItemClick(1);
		assertEquals("Contacts", ScanBizCardApplication.getInstance().getSharedPreferences().getString("sugarExportType", null));

		// Logout clears the saved login, opens the login screen for a result and finishes the
		// settings screen.
		settings.findViewById(R.id.logout).performClick();
		assertFalse(SugarCore.isLoginInfoSaved());
		assertEquals(SugarLoginActivity.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}
}
