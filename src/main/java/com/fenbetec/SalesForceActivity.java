/*
 * Exports one scanned business card to Salesforce as a Lead or a Contact, with this activity's
 * screen showing progress and then the result. onCreate applies the build restrictions, reads the
 * launch flags and either asks for the object type or starts sfExportTask on a worker thread.
 * sfExportTask loads the card, looks for a duplicate record and posts the next step to the UI
 * thread. From there checkForIssues builds mContactInfo, and a chain of dialogs and child
 * activities (conflicts, record types, campaigns, required fields, lead owner, account choice or
 * creation) fills mContactInfo, customFieldResponses and idToUpdate; the child activities report
 * back through onActivityResult. An export that goes through ends in finishWithExport, which
 * creates or updates the record in the background and sets the result with makeSuccess,
 * makeSilentSuccess or makeFailure.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.fenbetec.BizCardDataStore.SalesforceCampaign;
import com.fenbetec.BizCardDataStore.SalesforceField;
import com.fenbetec.BizCardDataStore.SalesforceFieldValue;
import com.fenbetec.BizCardDataStore.SalesforceRecordType;
import com.fenbetec.BizCardDataStore.SalesforceUser;
import com.fenbetec.beans.CampaignBean;
import com.fenbetec.beans.RecordTypeBean;
import com.fenbetec.billing.BillingManager;
import com.fenbetec.billing.BillingProvider;
import com.fenbetec.billing.InAppViewController;
import com.fenbetec.salesforce.AnalyticsHelper;
import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.salesforce.NoRefreshTokenException;
import com.fenbetec.salesforce.SalesForceError;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SalesForceManager.ExportType;
import com.fenbetec.salesforce.SalesforceAnalyticsData;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.Base64;
import com.fenbetec.util.Base64DecoderException;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.util.SBCLog;
import com.fenbetec.util.Toaster;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.android.soap.partner.sobject.SObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BillingProvider so billing screens can reach mBillingManager and the premium flag
 * held by mViewController.
 */
public class SalesForceActivity extends ParentActivity implements BillingProvider {
	
	/**
	 * Request code for the login screen opened by firstStep; a RESULT_OK reply repeats the
	 * duplicate check before checkForIssues.
	 */
	public static final int REQUEST_SF_LOGIN = 1;
	
	/**
	 * Campaign screen request code; its reply is handled together with the record type, required
	 * field, account record type and lead owner codes, which share one result contract.
	 */
	private static final int REQUEST_SF_CAMPAIGNS = 4;
	
	/**
	 * Conflict resolution screen; RESULT_OK copies the kept values into customFieldResponses,
	 * RESULT_CANCELED fails the export.
	 */
	public static final int REQUEST_RESOLVE_CONFLICTS = 2;
	
	/**
	 * Login opened when an export throws NoRefreshTokenException; RESULT_OK retries
	 * finishWithExport.
	 */
	public static final int REQUEST_SF_LOGIN_REFRESH = 3;

	private Context context;

	/**
	 * Row id of the card, read from the "card_id" extra in sfExportTask, where a missing extra
	 * reads as -1 and ends the activity. It is put into each result intent.
	 */
	private long cardId;

	/**
	 * When set, pending campaigns are not asked for, the offline store-or-export prompt is
	 * skipped, and a success closes the activity without a message.
	 */
	private boolean silentMode = false;

	/**
	 * Contact data built from the card by checkForIssues and replaced by the copies the child
	 * screens return. Its additionalFields also carry routing markers such as RecordTypeId,
	 * AccountId, newAccountName and exportWithoutAccount.
	 */
	private ContactInfo mContactInfo;

	private SalesForceManager mSalesforceManager;

	/**
	 * Field API name to value map sent with the export. sfExportTask seeds it with values stored
	 * for the card, then campaigns, defaults, mapped card values and child screens add to it; a
	 * campaign id maps to "true".
	 */
	private HashMap<String, String> customFieldResponses;

	/**
	 * Responses for the account object, passed to child screens and to CreateAccountAsyncTask. For
	 * a person account processFieldsForAccounts makes it the same map object as
	 * customFieldResponses.
	 */
	private HashMap<String, String> customFieldResponsesForAcc;

	private BizCard card;

	/**
	 * Object being exported; the constructor starts it at LEAD, onCreate and the login reply reset
	 * it from the saved preference or the account id, and the duplicate checks and dialogs can
	 * switch it.
	 */
	private ExportType exportType;

	private static final int REQUEST_SF_RECORD_TYPE = 1001;

	private static final int REQUEST_SF_REQUIRED_FIELDS = 1002;

	private static final int REQUEST_SF_ACCOUNT_RECORD_TYPE = 1003;
	
	private static final int REQUEST_SF_LEAD_OWNER = 1004;

	/**
	 * Static, so it is shared by every instance of this activity; it is passed to exportLead and
	 * exportSomething.
	 */
	public static boolean isTaskCreated = false;

	/**
	 * Set while the background export request runs so onBackPressed ignores the back key until the
	 * request ends.
	 */
	private boolean disableBackButton = false;

	/**
	 * Set from the "sf1_callback" extra; when true the object choice dialog is skipped and a
	 * success returns to Salesforce1.
	 */
	private boolean sf1_callback = false;

	/**
	 * Set from the "sf1_post" extra; together with sf1_callback it makes a success post a feed
	 * item before returning.
	 */
	private boolean sf1_post = false;

	/**
	 * Id of an existing record to update instead of creating one. Set by the duplicate dialogs or
	 * returned by child screens; cleared when a person account is being created.
	 */
	private String idToUpdate = null;

	/**
	 * Read from a found duplicate's isPersonAccount field; both duplicate checks reset it to false
	 * before returning null for a person account.
	 */
	private boolean updateIdIsOfPersonAccount = false;

	/**
	 * Account id from the "account_id" extra; when present the export is forced to CONTACT in
	 * onCreate and again after login.
	 */
	private String accountId = null;

	/**
	 * From the "hide_success_model" extra; on success a toast replaces the success screen and the
	 * activity closes.
	 */
	private boolean hideSuccessModel = false;

	/**
	 * From the "export_esc" extra; such exports are not counted in analytics and never delete the
	 * card.
	 */
	private boolean escExport = false;

	/**
	 * From the "batch_export" extra; a batch export never deletes the card after success.
	 */
	private boolean batchExport = false;

	private BillingManager mBillingManager;
	private InAppViewController mViewController;

	/**
	 * Builds the manager from the shared preferences provider before onCreate runs; LEAD is only
	 * the starting value of exportType.
	 */
	public SalesForceActivity() {
		mSalesforceManager = new SalesForceManager(SharePrefsDataProvider.getInstance());
		exportType = ExportType.LEAD;
	}

	/**
	 * Sets up the export screen and billing, applies the Salesforce restrictions, reads the launch
	 * extras and starts the export flow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);
		mViewController = new InAppViewController();
		mBillingManager = new BillingManager(this, mViewController.getUpdateListener());


		// Restricted builds show a dialog and return here, so context, the OK listener and the
		// flags stay unset.
		if (VersionUtils.isSalesforceRestricted()) {
			if (isActivityExists()) {
				DialogUtils.exportRestrictedDialog(this, R.string.dialog_res_title,
						R.string.dialog_res_salesforce).show();
			}
			return;
		} else if (VersionUtils.isSalesforceRestrictedPremium()) {
			// The upgrade dialog is shown and onCreate returns only when unlimited export is off
			// and the isUSAStore preference is false; otherwise the export goes ahead.
			if (!CBPreferences.isUnlimitedExportSF()) {
				// a non-enterprise user without unlimited Salesforce export,
				// so show an UPGRADE message
				if (isActivityExists() && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("isUSAStore", false)) {
					exportRestrictedPremiumDialog(R.string.dialog_res_salesforce_non_enterprise_title,
							R.string.dialog_res_salesforce_non_enterprise_message);
					return;
				}
				}
		}
		context = this;
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Launch flags from the intent; each is false when its extra is missing.
		silentMode = getIntent().getBooleanExtra("silentMode", false);
		hideSuccessModel = getIntent().getBooleanExtra("hide_success_model", false);
		escExport = getIntent().getBooleanExtra("export_esc", false);
		sf1_callback = getIntent().getBooleanExtra("sf1_callback", false);
		sf1_post = getIntent().getBooleanExtra("sf1_post", false);
		batchExport = getIntent().getBooleanExtra("batch_export", false);
		// Without an exportType extra the saved "fenbetec__Export_as__c" value decides; it is
		// upper-cased with Locale.US, so "Lead" gives LEAD. A value matching no ExportType
		// constant makes valueOf throw.
		if (getIntent().getStringExtra("exportType") == null)
			exportType = ExportType.valueOf(ExportType.class,
					ScanBizCardApplication.getInstance().getSharedPreferences().getString("fenbetec__Export_as__c", "Lead").toUpperCase(Locale.US));
		
		if ((accountId = getIntent().getStringExtra("account_id")) != null) {
		    exportType = ExportType.CONTACT;
		}
		
		// Initialises the Salesforce client with the application context before any session check
		// or query below.
		Salesforce.init(getApplicationContext());

		// The object choice dialog appears only when the preference asks for it and this is
		// neither a Salesforce1 callback nor a post; both paths reach sfExportTask on a new
		// thread.
		if (ScanBizCardApplication.getInstance().getSharedPreferences()
				.getBoolean("fenbetec__Prompt_For_Object_Selection__c", false) && !sf1_callback && !sf1_post) {
			showDialogExportType();
		}else{
			// Run this off the UI thread so it won't cause an ANR
			Thread worker = new Thread(sfExportTask);
			worker.start();
		}
	}

	/**
	 * Asks whether to update the duplicate record found for the current exportType. Update stores
	 * the id and restarts at firstStep; Abort sets a failure result and shows the finished view.
	 * The dialog cannot be cancelled.
	 */
	private void showUpdateDialog(final String id) {
		DialogInterface.OnClickListener listener = new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					setToUpdate(id);
					firstStep(SharePrefsDataProvider.getInstance());
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
					makeFailure(getString(R.string.sf_msg_dup_update_abort));
					changeViewToFinish();
				}
			}
		};
		new AlertDialog.Builder(this)
				.setTitle(R.string.sf_dialog_update_title)
				.setMessage(String.format(getString(R.string.sf_dialog_update_message), exportType.toString() + " (" + card.getNameAsOnCard() + " - "
						+ card.getCompany() + ")"))
				.setPositiveButton(R.string.update, listener)
				.setNegativeButton(R.string.abort, listener)
				.setCancelable(false)
				.show();
	}

	/**
	 * Shown when the org does not support the current object. Yes flips LEAD and CONTACT, saves
	 * the new type as the default and repeats checkForIssues; No finishes. In the message {0}
	 * becomes the current type and {1} the other, e.g. 'LEAD' and 'Contact'.
	 */
	public void showInvalidTypeMsg() {
		DialogInterface.OnClickListener listener = new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					exportType = exportType.equals(ExportType.LEAD) ? ExportType.CONTACT:ExportType.LEAD;
					ScanBizCardApplication.getInstance().getSharedPreferences().edit()
							.putString("fenbetec__Export_as__c", exportType.toString()).commit();
					checkForIssues();
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
					finish();
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String str = getString(R.string.sf_switch_invalid_type_msg);
		String type = exportType.equals(ExportType.LEAD) ? "Contact":"Lead";
		builder.setMessage(
						str.replace("{0}", "'" +
								exportType + "'").
						replace("{1}", "'" + type + "'")
				).setPositiveButton(R.string.yes,listener)
				.setNegativeButton(R.string.no, listener)
				.setCancelable(false)
				.show();
	}

	/**
	 * Same choice as showUpdateDialog for a cross-object match: dupFound[0] is the record id and
	 * dupFound[1] the object type name, which becomes exportType on Update, so "CONTACT" switches
	 * a Lead export to CONTACT.
	 */
	private void showDuplicateDialog(final String[] dupFound) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					setToUpdate(dupFound[0]);
					exportType = ExportType.valueOf(ExportType.class,dupFound[1].toUpperCase(Locale.US));
					firstStep(SharePrefsDataProvider.getInstance());
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
					makeFailure(getString(R.string.sf_msg_dup_update_abort));
					changeViewToFinish();
				}
			}
		};
		new AlertDialog.Builder(this)
				.setTitle(R.string.sf_dialog_update_title)
				.setMessage(
						String.format(getString(R.string.sf_dialog_update_message), dupFound[1] + " (" + card.getNameAsOnCard() + " - " + card.getCompany() + ")"))
				.setPositiveButton(R.string.update, listener)
				.setNegativeButton(R.string.abort, listener)
				.setCancelable(false)
				.show();
	}

	private void setToUpdate(String id) {
		SBCLog.p("update id-" + id);
		idToUpdate = id;
	}

	/**
	 * Goes straight to checkForIssues only when a refresh token is stored and the session id is
	 * valid; otherwise the login screen opens and onActivityResult resumes under REQUEST_SF_LOGIN.
	 */
	private void firstStep(SharePrefsDataProvider sharePrefsDataProvider) {
		if (sharePrefsDataProvider.getRefreshToken() != null && Salesforce.isSessionIdValid()) {
			checkForIssues();
		} else {
			Intent i = new Intent(this, SalesforceLoginActivity.class);
			startActivityForResult(i, REQUEST_SF_LOGIN);
		}
	}
	
	

	/************************* DUP CHECKING *****************************/
	private String checkForDuplicationFromServer() {
		// Builds the duplicate query from the ';'-separated Duplicate_Criteria preference:
		// "LastName;Email" puts the card's last name and first email into fields. Email and Phone
		// are added only when the card's first value is non-empty, and Company only for a Lead
		// export. Called from background threads.
		HashMap<String, String> fields = new HashMap<String, String>();
		String dupCriteria = ScanBizCardApplication.getInstance().getSharedPreferences().
				getString("fenbetec__Duplicate_Criteria__c", null);
		String[] dupCriterias = new String[0];
		if(dupCriteria!= null) {
			dupCriterias = dupCriteria.split(";");
		}
		for (String dupCriteria1 : dupCriterias) {
			if (dupCriteria1.equals("FirstName")) {
				fields.put("FirstName", card.getBizCardName().firstName);
				continue;
			}
			if (dupCriteria1.equals("LastName")) {
				fields.put("LastName", card.getBizCardName().lastName);
				continue;
			}
			if (dupCriteria1.equals("Email")) {
				if (!card.getEmails().isEmpty() && !CommonUtils.isEmpty(card.getEmails().get(0))) {
					fields.put("Email", card.getEmails().get(0));
					continue;
				}
			}
			if (dupCriteria1.equals("Phone")) {
				if (!card.getPhones().isEmpty() && !CommonUtils.isEmpty(card.getPhones().get(0).getData())) {
					fields.put("Phone", card.getPhones().get(0).getData());
					continue;
				}
			}
			if (dupCriteria1.equals("Company")) {
				if (exportType.equals(ExportType.LEAD)) {
					fields.put("Company", card.getCompany());
				}
			}

		}
		// With no usable criterion no query is made, and null means no duplicate.
		if (fields.isEmpty()) {
			return null;
		}
		List<SObject> records = mSalesforceManager.queryDuplicates(fields, exportType);
		SObject result = null;
		// Only the first record counts. A person account is ignored and clears the flag; a
		// converted lead switches exportType to CONTACT and returns its ConvertedContactId so the
		// contact is updated; any other record returns its own id.
		if (records != null) {
			if (records.size() > 0) {
				result = records.get(0);
			}
			if (result != null) {
				String isPersonAccount = result.getField("isPersonAccount");
				// Boolean.valueOf is true only for "true", ignoring case; a missing field counts
				// as false.
				updateIdIsOfPersonAccount = isPersonAccount != null ? Boolean.valueOf(isPersonAccount) : false;
				if (!updateIdIsOfPersonAccount) {
					boolean isConverted = result.getField("IsConverted") != null ? Boolean.valueOf(result.getField("IsConverted")) : false;
					if (isConverted) {
						exportType = ExportType.CONTACT;
						return result.getField("ConvertedContactId");
					} else {
						return result.getId();
					}
				}
				updateIdIsOfPersonAccount = false;
			}
		}
		return null;
	}

	/**
	 * Cross-object duplicate search: name, email and phone criteria are queried against Contacts,
	 * then against Leads, with Company added for the Lead query when it is a criterion. Returns
	 * {record id, object type name} for the first match, or null.
	 */
	private String[] checkForDuplicationFromServerAcrossObjs() {
		HashMap<String, String> fields = new HashMap<String, String>();
		String dupCriteria = ScanBizCardApplication.getInstance().getSharedPreferences().
				getString("fenbetec__Duplicate_Criteria__c", null);
		String[] dupCriterias = new String[0];
		if(dupCriteria!= null) {
			dupCriterias = dupCriteria.split(";");
		}
		boolean useCompany = false;
		for (String dupCriteria1 : dupCriterias) {
			switch (dupCriteria1) {
				case "FirstName":
					fields.put("FirstName", card.getBizCardName().firstName);
					break;
				case "LastName":
					fields.put("LastName", card.getBizCardName().lastName);
					break;
				case "Email":
					if (!card.getEmails().isEmpty() && !CommonUtils.isEmpty(card.getEmails().get(0))) {
						fields.put("Email", card.getEmails().get(0));
					}
					break;
				case "Phone":
					if (!card.getPhones().isEmpty() && !CommonUtils.isEmpty(card.getPhones().get(0).getData())) {
						fields.put("Phone", card.getPhones().get(0).getData());
					}
					break;
				case "Company":
					useCompany = true;
					break;
			}
		}
		List<SObject> records = null;
		ExportType exportType1 = ExportType.CONTACT;
		// When Company is the only usable criterion, only Leads are searched, by company name.
		if (fields.isEmpty() && useCompany) {
			exportType1 = ExportType.LEAD;
			fields.put("Company", card.getCompany());
			records = mSalesforceManager.queryDuplicates(fields, exportType1);
		} else {
			records = mSalesforceManager.queryDuplicates(fields, exportType1);
			if (records == null || records.isEmpty()) {
				exportType1 = ExportType.LEAD;
				if (useCompany) {
					fields.put("Company", card.getCompany());
				}
				records = mSalesforceManager.queryDuplicates(fields, exportType1);
			}
		}
		SObject result = null;
		if (records != null) {
			if (records.size() > 0) {
				result = records.get(0);
			}
			if (result != null) {
				String isPersonAccount = result.getField("isPersonAccount");
				updateIdIsOfPersonAccount = isPersonAccount != null ? Boolean.valueOf(isPersonAccount) : false;
				if (!updateIdIsOfPersonAccount) {
					boolean isConverted = result.getField("IsConverted") != null ? Boolean.valueOf(result.getField("IsConverted")) : false;
					// Converted leads and person accounts are not offered for update here, unlike
					// checkForDuplicationFromServer, which follows a converted lead to its
					// contact.
					if (!isConverted) {
						return new String[]{result.getId(), exportType1.toString()};
					}
				}

				updateIdIsOfPersonAccount = false;
			}
		}
		return null;
	}




	/**
	 * Resumes the export when a child screen returns; each branch matches a request code started
	 * in this class. A reply that matches no branch, such as a cancelled login, finishes the
	 * activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// After a successful login exportType is recomputed as in onCreate, then the duplicate
		// check repeats on a new thread now that the session is valid; its outcome is posted back
		// to the UI thread.
		if (requestCode == REQUEST_SF_LOGIN && resultCode == RESULT_OK) {
			if (accountId != null) {
				exportType = ExportType.CONTACT;
			} else {
				exportType = ExportType.valueOf(ExportType.class,
						ScanBizCardApplication.getInstance().getSharedPreferences().getString("fenbetec__Export_as__c", "Lead").toUpperCase(Locale.US));
			}

			new Thread(new Runnable() {
			@Override
			public void run() {
			String dupUpdate;
			boolean updateDuplicates = ScanBizCardApplication.getInstance().
					getSharedPreferences().getBoolean("fenbetec__Update_duplicates__c", false);
			boolean allowSearchAcrossObj = ScanBizCardApplication.getInstance().
					getSharedPreferences().getBoolean("fenbetec__Allow_Duplicate_Search__c", false);
			String dupCriteria = ScanBizCardApplication.getInstance().getSharedPreferences().
					getString("fenbetec__Duplicate_Criteria__c", null);
			String dupOut[] = null;
			if (Salesforce.isSessionIdValid() && !CommonUtils.isEmpty(dupCriteria) && updateDuplicates) {
				if (allowSearchAcrossObj) {
					dupOut = checkForDuplicationFromServerAcrossObjs();
					dupUpdate = null;
				} else {
					dupUpdate = checkForDuplicationFromServer();
				}
			} else {
				dupUpdate = null;
			}
			if (dupOut != null) {
				final String[] dupFound = dupOut;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityExists()) {
							showDuplicateDialog(dupFound);
						}
					}
				});
			} else if (!CommonUtils.isEmpty(dupUpdate)) {
				final String updateId = dupUpdate;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityExists()) {
							showUpdateDialog(updateId);
						}
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkForIssues();
					}
				});
			}
			}
			}).start();
		} else if (requestCode == REQUEST_RESOLVE_CONFLICTS) {
			if (resultCode == RESULT_OK) {
				final ContactInfo ci = (ContactInfo) data.getSerializableExtra("contactInfo");
				// Update the field values
				for (String key : mContactInfo.getConflictingFields().keySet()) {
					List<?> values = ci.getRequiredUniqueFields().get(key);
					String saveValue;
					if (key.equals("addresses")) {
						saveValue = ((ContactInfo.Address) values.get(0)).street;
					} else {
						saveValue = (String) values.get(0);
					}
					customFieldResponses.put("conflict:" + key, saveValue);
				}
				mContactInfo = ci;
				// continue from where we left off
				continueWithExport();
			} else if (resultCode == RESULT_CANCELED) {
				makeFailure(getString(R.string.cancelled));
				changeViewToFinish();
			}
		} else if (requestCode == REQUEST_SF_LOGIN_REFRESH && resultCode == RESULT_OK) {
			finishWithExport(null);
		} else if (requestCode == REQUEST_SF_CAMPAIGNS || requestCode == REQUEST_SF_RECORD_TYPE
				|| requestCode == REQUEST_SF_REQUIRED_FIELDS || requestCode == REQUEST_SF_ACCOUNT_RECORD_TYPE
				|| requestCode == REQUEST_SF_LEAD_OWNER) {
			// These setup screens share one contract: cancel fails the export, while OK returns
			// contact info, both response maps and the id to update, and the flow resumes at
			// saveLocally.
			if (resultCode == RESULT_CANCELED) {
				makeFailure(getString(R.string.cancelled));
				changeViewToFinish();
			} else if (resultCode == RESULT_OK) {
				mContactInfo = (ContactInfo) data.getSerializableExtra("contact_info");
				customFieldResponses = (HashMap<String, String>) data.getSerializableExtra("responses");
				customFieldResponsesForAcc = (HashMap<String, String>)data.getSerializableExtra("responses_for_account");
				idToUpdate = data.getStringExtra("id_to_update");
				saveLocally();
			}
		} else {
			finish();
		}
	}

	/**
	 * Rebuilds mContactInfo from both card sides and the notes, then takes one outcome: failure
	 * when last name or company is missing, the conflict screen, the unsupported object prompt, or
	 * continueWithExport.
	 */
	void checkForIssues() {
		// First, copy all the fields from the Biz card into the contact info structure
		List<ScanItem> items = card.getScannedItemsFromBothSides();
		if (exportType == ExportType.LEAD)
			mContactInfo = mSalesforceManager.prepareCardAsLead(items, card.getNotes(), card.getId());
		else
			mContactInfo = mSalesforceManager.prepareCardAsContact(items, card.getNotes(), card.getId());
		// Make sure preparing the card gave us what we need
		boolean delayedExport = ScanBizCardApplication.getInstance().isExportAfterScanEnabled() &&
				(card.getManualTranscriptionStatus() == 1 ||
						card.getManualTranscriptionStatus() == 15);
		if (missingDetails(mContactInfo) && !delayedExport) {
			changeViewToFinish();
			makeFailure(getString(R.string.salesforce_missing_details));
		} else if (customFieldResponses.isEmpty() ? mContactInfo.hasConflict() : mContactInfo.checkForConflict(customFieldResponses)) {
			// Launch conflict resolution activity
			Intent intent = new Intent(this, SalesForceResolveConflictsActivity.class);
			// With no stored responses conflicts are judged by hasConflict; otherwise
			// checkForConflict weighs them against customFieldResponses.
			intent.putExtra("contactInfo", mContactInfo);
			intent.putExtra("card_id", cardId);
			startActivityForResult(intent, REQUEST_RESOLVE_CONFLICTS);
		} else {
			//first check to be done if object is supported or not
			if(!SharePrefsDataProvider.getInstance().isObjectSupported(exportType.toString())){
				// The object support check comes before any further setup, so an unsupported type
				// never reaches record types or campaigns.
				showInvalidTypeMsg();
			}else {
				continueWithExport();
			}
		}
	}

	/**
	 * Non-enterprise users skip record types, campaigns, fields and accounts and export at once;
	 * enterprise users continue through afterContinueWithExport.
	 */
	private void continueWithExport() {
		if (!VersionUtils.isEnterpriseUser()){
			finishWithExport(null);
		}else{
			afterContinueWithExport();
		}
	}

	/**
	 * Lists record types by name in the account row layout with its city and state line hidden;
	 * used by showContactRecordType.
	 */
	class MyListAdapter extends ArrayAdapter<SalesforceRecordType> {
		private LayoutInflater mInflater = null;

		private MyListAdapter(Context context, int textViewResourceId, List<SalesforceRecordType> objects) {
			super(context, textViewResourceId, objects);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only new rows are inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.accounts_fragment_item_view, null);
			}

			SalesforceRecordType portfolio = getItem(pos);
			TextView middleText = (TextView) convertView.findViewById(R.id.lblName);
			middleText.setText(portfolio.mRecordTypeName);

			convertView.findViewById(R.id.lblCityState).setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * Offers LEAD and CONTACT in a single choice list. Tapping one sets exportType from its label
	 * and starts sfExportTask off the UI thread; Cancel fails the export, and the dialog cannot be
	 * dismissed otherwise.
	 */
	private void showDialogExportType() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.sf_exportobj_dialog_title);
		final ListView lView = new ListView(this);
		builder.setView(lView);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lView.setLayoutParams(layoutParams);
		String objects[] = {ExportType.LEAD.toString(), ExportType.CONTACT.toString()};
		ArrayAdapter mAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, objects);
		lView.setAdapter(mAdapter);
		lView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				makeFailure(getString(R.string.cancelled));
				changeViewToFinish();
			}
		});
		builder.setCancelable(false);
		final Dialog d = builder.create();
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				d.dismiss();
				String cur = (String) parent.getItemAtPosition(position);
				exportType = ExportType.valueOf(ExportType.class, cur.toUpperCase(Locale.US));
				// Run this off the UI thread so it won't cause an ANR
				Thread worker = new Thread(sfExportTask);
				worker.start();
			}
		});
		d.show();
	}

	/**
	 * Runs on a worker thread: loads the card, reads stored responses, checks last name and
	 * company, runs the duplicate check and posts the next step to the UI thread. Each UI step
	 * goes through runOnUiThread.
	 */
	Runnable sfExportTask = new Runnable() {
		@Override
		public void run() {
			cardId = getIntent().getLongExtra("card_id", -1);
			if (cardId < 0) {
				SBCLog.wtf("Sales force activity called with no card id!");
				finish();
				return;
			}
			card = BizCard.instance(cardId);
			final SharePrefsDataProvider spdp = SharePrefsDataProvider.getInstance();
			// The license refresh for an expired enterprise trial is posted to the UI thread and
			// does not wait for the rest of this task.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (spdp.hasEntTrialExpired()) {
						mSalesforceManager.updateManagedPackageLicense(SalesForceActivity.this);
					}
				}
			});
			customFieldResponses = mSalesforceManager.getSalesforceExportValues(cardId);
			// No stored values for the card gives an empty map, which checkForIssues treats as
			// having no answers yet.
			if (customFieldResponses == null)
				customFieldResponses = new HashMap<String, String>();
			// A card without a last name or a company cannot be exported; the dialog's button ends
			// with a failure result.
			if (card.getBizCardName().getLastName().length() == 0 || U.isEmpty(card.getCompany())) {
				// Unable to export - need more details
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityExists()) {
							DialogUtils.exportUnableDialog(SalesForceActivity.this, R.string.dialog_unable_title, R.string.dialog_unable_salesforce, cardId, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									changeViewToFinish();
									makeFailure(getString(R.string.salesforce_missing_details));
								}
							}).show();
						}
					}
				});
			} else {
				final String finalCard = card.getNameAsOnCard() + " - " + card.getCompany();
				setMessage(finalCard);
				String dupUpdate;
				boolean updateDuplicates = ScanBizCardApplication.getInstance().
						getSharedPreferences().getBoolean("fenbetec__Update_duplicates__c", false);
				boolean allowSearchAcrossObj = ScanBizCardApplication.getInstance().
						getSharedPreferences().getBoolean("fenbetec__Allow_Duplicate_Search__c", false);
				String dupCriteria = ScanBizCardApplication.getInstance().getSharedPreferences().
						getString("fenbetec__Duplicate_Criteria__c", null);
				String[] dupOut = null;
				// Duplicate checking runs only with a valid session, a non-empty criteria
				// preference and Update_duplicates on; cross-object search uses the array result,
				// the other search a single id.
				if (Salesforce.isSessionIdValid() && !CommonUtils.isEmpty(dupCriteria) && updateDuplicates) {
					if (allowSearchAcrossObj) {
						dupOut = checkForDuplicationFromServerAcrossObjs();
						dupUpdate = null;
					} else {
						dupUpdate = checkForDuplicationFromServer();
					}
				} else {
					dupUpdate = null;
				}
				if (dupOut != null) {
					final String[] dupFound = dupOut;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isActivityExists()) {
								showDuplicateDialog(dupFound);
							}
						}
					});
				} else if (!CommonUtils.isEmpty(dupUpdate)) {
					// This local cardId holds a record id and hides the field only inside this
					// block.
					final String cardId = dupUpdate;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isActivityExists()) {
								showUpdateDialog(cardId);
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							firstStep(spdp);
						}
					});
				}
			}
		}
	};

	/**
	 * A default record type saved for the export object is stored and put into RecordTypeId, then
	 * the same routing runs either way: Leads go to processCampaigns and Contacts to getAccounts.
	 * When the duplicate is a person account, an account id leads to campaigns and otherwise
	 * person account fields are handled.
	 */
	private void afterContinueWithExport() {
		String myRecTypeId = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportType.toString());
		if (!CommonUtils.isEmpty(myRecTypeId)) {
			SharePrefsDataProvider.getInstance().setSfRecordTypeId(myRecTypeId);
			mContactInfo.additionalFields.put("RecordTypeId", myRecTypeId);
			if (ExportType.LEAD.equals(exportType)) {
				processCampaigns();
			} else {
				if (!updateIdIsOfPersonAccount) {
					getAccounts();
				} else {
					if (!CommonUtils.isEmpty(accountId)) {
						processCampaigns();
					} else if (updateIdIsOfPersonAccount) {
						processFieldsForAccounts(false);
					}
				}
			}
		} else {
			if (ExportType.LEAD.equals(exportType)) {
				processCampaigns();
			} else {
				if (!updateIdIsOfPersonAccount) {
					getAccounts();
				} else {
					if (!CommonUtils.isEmpty(accountId)) {
						processCampaigns();
					} else if (updateIdIsOfPersonAccount) {
						processFieldsForAccounts(false);
					}
				}
			}
		}
	}

	/**
	 * Enabled auto-assigned campaigns are marked "true" in customFieldResponses, and enabled
	 * campaigns with no answer yet become beans for the campaign screen. If any are pending and
	 * silentMode is off the campaign screen opens; otherwise record types, required fields and
	 * lead owner are handled here in turn.
	 */
	private void processCampaigns() {
		ArrayList<SalesforceCampaign> campaigns = mSalesforceManager.getCampaigns();
		ArrayList<CampaignBean> campaignBeans = new ArrayList<CampaignBean>();
		boolean show_campaigns = false;
		for (SalesforceCampaign campaign : campaigns) {
			if (campaign.enabled) {
				if (campaign.autoAssign) {
					customFieldResponses.put(campaign.campaignId, Boolean.toString(true));
				} else if (!customFieldResponses.containsKey(campaign.campaignId)) {
					CampaignBean bean = new CampaignBean();
					bean.campaignId = campaign.campaignId;
					bean.name = campaign.name;
					bean.question = campaign.question;
					bean.enabled = campaign.enabled;
					bean.autoAssign = campaign.autoAssign;
					campaignBeans.add(bean);
					show_campaigns = true;
				}
			}
		}
		// Ensures the account map is non-null before it is put into intents.
		if(customFieldResponsesForAcc == null || customFieldResponsesForAcc.isEmpty())
			customFieldResponsesForAcc = new HashMap<String, String>();
		if (!show_campaigns || silentMode) {
			List<SalesforceRecordType> recordTypes = mSalesforceManager.getRecordTypes(exportType.toString());
			// With no record types the master type is recorded with an empty id; fields then come
			// from the default record type if set, else from the stored record type id, else
			// without a record type.
			if (recordTypes.isEmpty()) {
				SharePrefsDataProvider.getInstance().setSfRecordTypeId("");
				SharePrefsDataProvider.getInstance().setSfRecordTypeName("Master");
				// Check to see if we have required fields to prompt for
				String myRecTypeIdAfter = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportType.toString());
				String prevRecTypeIdAfter = SharePrefsDataProvider.getInstance().getSfRecordTypeId();
				List<SalesforceField> fields;
				if (!CommonUtils.isEmpty(myRecTypeIdAfter))
					fields = mSalesforceManager.getSalesforceFields2(exportType.toString(),myRecTypeIdAfter);
				else if(!CommonUtils.isEmpty(prevRecTypeIdAfter))
					fields = mSalesforceManager.getSalesforceFields2(exportType.toString(),prevRecTypeIdAfter);
				else
					fields = mSalesforceManager.getSalesforceFields2(exportType.toString());
				boolean promptFields = false;
				// One field with prompt set is enough to open the required fields screen.
				for (SalesforceField field : fields) {
					if (field.prompt) {
						promptFields = true;
						break;
					}
					}
				if (promptFields) {
					// Ask for required fields
					Intent intent = new Intent(this, SalesForceRequiredFieldsActivity.class);
					intent.putExtra("card_id", getIntent().getLongExtra("card_id", -1));
					intent.putExtra("contact_info", mContactInfo);
					intent.putExtra("responses", customFieldResponses);
					intent.putExtra("responses_for_account", customFieldResponsesForAcc);
					intent.putExtra("export_type", exportType.toString());
					intent.putExtra("silent_mode", silentMode);
					intent.putExtra("check_export_type", checkExportType);
					intent.putExtra("id_to_update", idToUpdate);
					startActivityForResult(intent, REQUEST_SF_REQUIRED_FIELDS);
				} else {
					// Without prompting, each field takes its default value, and a mapped card
					// value overrides it; a mapping may store null when the card lacks that item.
					for(SalesforceField fldNew:fields){
						String defVal = fldNew.defaultValue;
						if (!CommonUtils.isEmpty(defVal)) {
							customFieldResponses.put(fldNew.apiName,defVal);
						}
						String mapping = fldNew.mappingApiName;
						if(!CommonUtils.isEmpty(mapping)) {
							String valueToMap = getMappedValue(mapping);
							customFieldResponses.put(fldNew.apiName,valueToMap);
						}
					}
					// Lead exports list users including queues, other exports users without
					// queues; a non-empty list opens the owner screen, an empty one goes on to
					// saveLocally.
					ArrayList<SalesforceUser> leadUsers = exportType.toString().equalsIgnoreCase("Lead") ?
							mSalesforceManager.getUsersWhileExporting() :  mSalesforceManager.getUsersWithoutQueueExporting();
					boolean promptLeadUser = leadUsers.size() > 0;
					if(promptLeadUser){
						// Ask for LeadOwner
						Intent intent = new Intent(this, SalesForceLeadOwnerActivity.class);
						intent.putExtra("contact_info", mContactInfo);
						intent.putExtra("responses", customFieldResponses);
						intent.putExtra("responses_for_account", customFieldResponsesForAcc);
						intent.putExtra("export_type", exportType.toString());
						intent.putExtra("silent_mode", silentMode);
						intent.putExtra("id_to_update", idToUpdate);
						startActivityForResult(intent, REQUEST_SF_LEAD_OWNER);
					} else {
						// Finish export below
						saveLocally();
					}
				}
			} else {
				// With record types present the record type screen picks one; it is not started
				// while the activity is finishing.
				if (!isFinishing()) {
					ArrayList<RecordTypeBean> beans = new ArrayList<RecordTypeBean>();
					for (SalesforceRecordType type : recordTypes) {
						RecordTypeBean bean = new RecordTypeBean();
						bean.recordTypeId = type.mRecordTypeId;
						bean.recordTypeName = type.mRecordTypeName;
						beans.add(bean);
					}
					Intent intent = new Intent(this, SalesForceRecordTypeActivity.class);
					intent.putExtra("card_id", getIntent().getLongExtra("card_id", -1));
					intent.putExtra("record_type_list", beans);
					intent.putExtra("contact_info", mContactInfo);
					intent.putExtra("responses", customFieldResponses);
					intent.putExtra("responses_for_account", customFieldResponsesForAcc);
					intent.putExtra("export_type", exportType.toString());
					intent.putExtra("silent_mode", silentMode);
					intent.putExtra("check_export_type", checkExportType);
					intent.putExtra("id_to_update", idToUpdate);
					startActivityForResult(intent, REQUEST_SF_RECORD_TYPE);
				}
			}
		} else {
			// The campaign screen receives the pending campaigns and the record types together.
			List<SalesforceRecordType> recordTypes = mSalesforceManager.getRecordTypes(exportType.toString());

			ArrayList<RecordTypeBean> recTypeBeans = new ArrayList<RecordTypeBean>();
			for (SalesforceRecordType type : recordTypes) {
				RecordTypeBean bean = new RecordTypeBean();
				bean.recordTypeId = type.mRecordTypeId;
				bean.recordTypeName = type.mRecordTypeName;
				recTypeBeans.add(bean);
			}
			Intent intent = new Intent(this, SalesForceCampaignActivity.class);
			intent.putExtra("card_id", cardId);
			intent.putExtra("campaign_list", campaignBeans);
			intent.putExtra("record_type_list", recTypeBeans);
			intent.putExtra("contact_info", mContactInfo);
			intent.putExtra("responses", customFieldResponses);
			intent.putExtra("responses_for_account", customFieldResponsesForAcc);
			intent.putExtra("export_type", exportType.toString());
			intent.putExtra("silent_mode", silentMode);
			intent.putExtra("check_export_type", checkExportType);
			intent.putExtra("id_to_update", idToUpdate);
			startActivityForResult(intent, REQUEST_SF_CAMPAIGNS);
		}
	}

	/**
	 * Case-sensitive match of parentValue against each entry's value; an empty list gives false.
	 */
	private boolean isContains(
			ArrayList<SalesforceFieldValue> arrayList,
			String parentValue) {
		for(SalesforceFieldValue value : arrayList){
			if(value.value.equals(parentValue))
				return true;
		}
		return false;
	}

	/**
	 * Nothing is shown for an empty or null field name.
	 */
	private void showAlertDialog(String parentField) {
		if (!CommonUtils.isEmpty(parentField)) {
			new AlertDialog.Builder(context).setMessage(
					"Please must select value for "+parentField+" first")
					.setNeutralButton(getString(R.string.ok), null).create().show();
		}
	}

	/**
	 * Shows the text with an OK button; empty or null text shows nothing.
	 */
	private void showMessageDialog(String format) {
		if (!CommonUtils.isEmpty(format)) {
			new AlertDialog.Builder(context).setMessage(format)
					.setNeutralButton(getString(R.string.ok), null).create().show();
		}
	}

	/**
	 * Rows show the user's name, the type in parentheses when set, and the email on a second line.
	 * Every item id is 0.
	 */
	private BaseAdapter getAdapter(final ArrayList<SalesforceUser> users) {
		return new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) { // if it's not recycled, initialize
					// some attributes
					LayoutInflater inflater = (LayoutInflater) SalesForceActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.checkedtext_item, null);
				}
				CheckedTextView view = (CheckedTextView) convertView.findViewById(android.R.id.text1);
				view.setTextColor(Color.BLACK);
				SalesforceUser user = (SalesforceUser) getItem(position);
				String userName = user.name;
				String userEmail = user.email;
				if(user.type !=null){
					userName += String.format(" (%s)",user.type);
				}
				view.setText(userName+"\n"+userEmail);
				return convertView;
			}

			@Override
			public int getCount() {
				return users.size();
			}

			@Override
			public Object getItem(int position) {
				return users.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
		};
	}

	/**
	 * With offline mode off or in silentMode the export goes on to getAccounts. Otherwise missing
	 * details store the responses for the card locally, and complete details ask whether to export
	 * now or store locally; cancelling that prompt fails the export.
	 */
	private void saveLocally() {
		if(!ScanBizCardApplication.getInstance().isSalesforceOfflineModeEnabled()){
			getAccounts();
		}else{
			if (silentMode) {
				getAccounts();
			} else if (missingDetails(mContactInfo)) {
				mSalesforceManager.storeSalesforceExportValues(cardId, customFieldResponses);
				changeViewToFinish();
				makeSuccess(getString(R.string.salesforce_stored_locally_transcription_notice));
			} else {
				String msg = "Would you like to export this " + exportType.toString() + " now, or just store it locally?";
				Dialog d = new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(R.string.export_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getAccounts();
							}
						}).setNegativeButton(R.string.store_locally, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSalesforceManager.storeSalesforceExportValues(cardId,
										customFieldResponses);
								changeViewToFinish();
								makeSuccess(getString(R.string.salesforce_stored_locally_notice));
							}
						}).create();
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						makeFailure(getString(R.string.cancelled));
						changeViewToFinish();
					}
				});
				if (!isFinishing()) {
					d.show();
				}
			}
		}
	}

	/**
	 * Leads and Contacts share the same rule here.
	 */
	private boolean missingDetails(ContactInfo info) {
		// Check to see if we have what we need to export to Salesforce
		return missingDetailsLead(info);
	}

	/**
	 * True when the last name or the company is null or empty.
	 */
	private boolean missingDetailsLead(ContactInfo info) {
		return (info.lastName == null || info.company == null || info.lastName.length() == 0 || info.company.length() == 0);
	}

	/**
	 * Last step before a Contact export: with no RecordTypeId chosen yet the org's record types
	 * are offered, or the master type is used when there are none; then finishWithExport runs.
	 */
	private void showBeforeExportFinish() {
		// Prompt for which Contact record type to use
		if (!mContactInfo.additionalFields.containsKey("RecordTypeId")) {
			List<SalesforceRecordType> recordTypes = mSalesforceManager.getRecordTypes(exportType.toString());
			if (recordTypes.isEmpty()) {
				// use the default one - just pass null
				SharePrefsDataProvider.getInstance().setSfRecordTypeId("");
				SharePrefsDataProvider.getInstance().setSfRecordTypeName("Master");
				finishWithExport(null);
			} else {
				if (!isFinishing())
					showContactRecordType(recordTypes);
			}
		} else {
			finishWithExport(null);
		}
	}

	/**
	 * Picking a row stores its id and name as the current record type, sets RecordTypeId on the
	 * contact and exports; Cancel fails the export.
	 */
	private void showContactRecordType(List<SalesforceRecordType> recordTypes) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.sf_record_type_dialog_title);
		final ListView lView = new ListView(this);
		builder.setView(lView);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lView.setLayoutParams(layoutParams);
		lView.setAdapter(new MyListAdapter(context, R.layout.accounts_fragment_item_view, recordTypes));
		lView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				makeFailure(getString(R.string.cancelled));
				changeViewToFinish();
			}
		});
		builder.setCancelable(false);
		final Dialog d = builder.create();
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharePrefsDataProvider provider = SharePrefsDataProvider.getInstance();
				SalesforceRecordType cur = (SalesforceRecordType) parent.getItemAtPosition(position);
				provider.setSfRecordTypeId(cur.mRecordTypeId);
				mContactInfo.additionalFields.put("RecordTypeId", cur.mRecordTypeId);
				provider.setSfRecordTypeName(cur.mRecordTypeName);
				d.dismiss();
				finishWithExport(null);
			}
		});
		d.show();
	}

	/**
	 * Creates or updates the record on an AsyncTask: a non-empty idToUpdate updates that record,
	 * otherwise a Lead or a Contact is created. Exceptions are returned rather than thrown so
	 * onPostExecute can show their message; the accountId argument is only used for returning to
	 * Salesforce1.
	 */
	void finishWithExport(String accountId) {
		new AsyncTask<Object, Integer, Exception>() {
			@Override
			protected Exception doInBackground(Object... params) {
				// Back is blocked while the request runs; each exit path below clears it again.
				disableBackButton = true;
				try {
					if (!U.isEmpty(idToUpdate)) {
						mSalesforceManager.updateExisting(idToUpdate, mContactInfo,customFieldResponses, cardId,
								exportType);
					} else {
						if (ExportType.LEAD.equals(exportType)) {
							mSalesforceManager.exportLead(mContactInfo, customFieldResponses, cardId, isTaskCreated);
						} else {
							mSalesforceManager.exportSomething(mContactInfo, customFieldResponses, cardId,
									ExportType.CONTACT, isTaskCreated);
						}
					}
					disableBackButton = false;
				} catch (NoRefreshTokenException exe) {
					// A missing refresh token opens a new login; on success
					// REQUEST_SF_LOGIN_REFRESH runs this method again.
					Intent i = new Intent(SalesForceActivity.this, SalesforceLoginActivity.class);
					startActivityForResult(i, REQUEST_SF_LOGIN_REFRESH);
					disableBackButton = false;
					return exe;
				} catch (Exception e) {
					disableBackButton = false;
					if (e.getMessage() != null) {
						// Check for when Salesforce doesn't support leads
						if (e.getMessage().toLowerCase().contains("sobject type 'lead' is not supported")) {
							SBCLog.v("caught Salesforce Error: " + e.getMessage());
							SBCLog.i("Could not export as type Lead to this Salesforce account.  "+
									"Notifying user and switching export type to Contact.");
							ScanBizCardApplication.getInstance().getSharedPreferences().edit()
									.putString("fenbetec__Export_as__c", "Contact").commit();
							SalesForceManager myResource = new SalesForceManager(SharePrefsDataProvider.getInstance());
							myResource.resetFields(ExportType.CONTACT);
							e = new Exception(getString(R.string.salesforce_error_noleads));
						}
						// Messages mentioning salesforce.com are replaced: with the offline mode
						// notice when offline mode is on, else with the connectivity text followed
						// by the original message.
						if (e.getMessage().toLowerCase().contains("salesforce.com")) {
							// override the error message from salesforce
							if (ScanBizCardApplication.getInstance().isSalesforceOfflineModeEnabled()) {
							e = new Exception(getString(R.string.salesforce_offline_mode_notice));
						} else {
							e = new Exception(getString(R.string.connectivity_error_please_fix) + ": " + e.getMessage());
						}
						}

						// Field type errors get a hint appended after a period.
						if (e.getMessage().toLowerCase().contains("is not valid for the type")) {
							return new Exception(e.getMessage() + ". " +
									getString(R.string.export_failed_invalid_field_type));
						}
						return e;
					}
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception result) {
				// A new login is in progress; the export is retried when it returns.
				if (result instanceof NoRefreshTokenException)
					return;
				// On success the scan count is raised before makeSuccess, whose rating dialog
				// tests that count. Then the result is chosen: a Salesforce1 callback posts to
				// Chatter or returns, hideSuccessModel shows a toast and closes, silentMode closes
				// quietly, and otherwise the success text is shown.
				changeViewToFinish();
				if (result == null) {
					AnalyticsHelper.setLastExport();
					SharePrefsDataProvider.getInstance().incNumScans(1);
					if (sf1_callback) {
						if (sf1_post)
							postToChatter();
						else
							returnToChatter(accountId);
					} else if(hideSuccessModel){
						Toast.makeText(SalesForceActivity.this,
								CBFont.getMuseo300Font("Successfully Exported to SalesForce"), Toast.LENGTH_LONG).show();
						makeSilentSuccess();
					} else {
						if (!silentMode)
							makeSuccess(getString(R.string.success));
						else
							makeSilentSuccess();
					}

					// Success analytics event with the user's email, org id and org name and a
					// count of 1; a JSONException is only logged.
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("salesforce email",SharePrefsDataProvider.getInstance().getUserEmail());
						jsonObject.put("salesforce org id,",SharePrefsDataProvider.getInstance().getUserOrgId());
						jsonObject.put("salesforce org name",SharePrefsDataProvider.getInstance().getUserOrgName());
						jsonObject.put("sf export count", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					SBCAnalytics.getInstance().addMixpanelWithParam("sf export succeeded", jsonObject);
					// ESC exports are not counted as exported cards.
					if(!escExport){
						SalesforceAnalyticsData.getInstance().addCardsExported();
					}
					SharedPreferences sp = ScanBizCardApplication.getInstance().getSharedPreferences();
					// The card is deleted only when the preference is on and this is not a batch
					// or ESC export and not an ESC card.
					if (sp.getBoolean("fenbetec__Delete_Scanned_Cards_After_Export__c", false) && !batchExport && !escExport && !card.isESCCard()) {
						BizCardDataStore dataStore = ScanBizCardApplication.getInstance().getDataStore();
						dataStore.deleteCard(cardId);
					}
				} else {
					makeFailure(result.getMessage());
				}

				// The callback URL is cleared after both success and failure, but not while a new
				// login is pending.
				ExternalAppHelper.getInstance().setCallbackUrl(null);
			}
		}.execute();
	}

	/**
	 * Swaps the progress bar for the OK button and enlarges the message; the activity stays open
	 * until OK, whose listener from onCreate finishes it.
	 */
	private void changeViewToFinish() {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(R.id.msg).setPadding(10, 0, 10, 30);
		findViewById(R.id.ok).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.msg)).setTextSize(16);
	}

	/**
	 * The screen title and message show the failure and the activity stays open for the user to
	 * read it.
	 */
	private void makeFailure(String msg) {
		setTitle(R.string.export_failed);
		((TextView) findViewById(R.id.msg)).setText("Failure: " + msg);
		Intent i = new Intent();
		i.putExtra("result", msg);
		i.putExtra("card_id", cardId);
		// RESULT_FIRST_USER lets callers tell a failure from RESULT_OK and RESULT_CANCELED. The
		// message and card id go back in the extras.
		setResult(RESULT_FIRST_USER, i);
	}

	/**
	 * May show the tradeshow and rating dialogs first, then returns RESULT_OK with the message and
	 * card id and shows the message.
	 */
	private void makeSuccess(String msg) {
		showTradeshowDialog();
		showRatingDialog();
		Intent i = new Intent();
		i.putExtra("result", msg);
		i.putExtra("card_id", cardId);
		setResult(RESULT_OK, i);
		((TextView) findViewById(R.id.msg)).setText(msg);
	}

	/**
	 * Returns RESULT_OK with only the card id and closes without showing anything.
	 */
	private void makeSilentSuccess() {
		Intent i = new Intent();
		i.putExtra("card_id", cardId);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Routes by type and by markers in additionalFields: non-Contacts export at once;
	 * exportWithoutAccount or an existing AccountId go to the record type step; newAccountName
	 * creates the account first. Otherwise an account_id extra is used directly, or the user picks
	 * from cached accounts, loaded first when none are usable.
	 */
	private void getAccounts() {
		String accountId = null;
		if (getIntent().hasExtra("account_id")) {
			accountId = getIntent().getStringExtra("account_id");
		}
		if(!ExportType.CONTACT.equals(exportType)) {
			finishWithExport(accountId);
		} else if (mContactInfo.additionalFields.containsKey("exportWithoutAccount")) {
			// Markers are removed once handled so a later pass through here does not act on them
			// again.
			mContactInfo.additionalFields.remove("exportWithoutAccount");
			showBeforeExportFinish();
		} else if (mContactInfo.additionalFields.containsKey("newAccountName")) {
			String accountName = mContactInfo.additionalFields.get("newAccountName");
			mContactInfo.additionalFields.remove("newAccountName");
			CreateAccountAsyncTask createAccountTask = new CreateAccountAsyncTask(mContactInfo,customFieldResponsesForAcc);
			createAccountTask.execute(accountName);
		} else if (mContactInfo.additionalFields.containsKey("AccountId")) {
			showBeforeExportFinish();
		} else {
			if (accountId != null) {
				mContactInfo.additionalFields.put("AccountId", accountId);
				processCampaigns();
			} else {
				// Cached accounts are shown when isSfAccountExists is true and
				// onlyExtraAccountExists is false; otherwise GetAccountsAsyncTask reloads accounts
				// with a null search and then shows the dialog.
				if (mSalesforceManager.isSfAccountExists() && !mSalesforceManager.onlyExtraAccountExists()) {
					showAccountsDialog(null);
				} else {
					// Force loading of all the accounts
					GetAccountsAsyncTask t = new GetAccountsAsyncTask();
					t.execute((String) null);
				}
			}
		}
	}

	/**
	 * isNewAcc true handles a new business account, false a person account. Fields come from the
	 * default Account or PersonAccount record type, else the saved account record type, else none.
	 * A prompted field opens the account fields screen; otherwise a person account goes to the
	 * owner step or saveLocally, and a business account to processCampaigns.
	 */
	private void processFieldsForAccounts(boolean isNewAcc) {
		String myRecTypeIdAfter = SharePrefsDataProvider.getInstance().getDefRecordTypeID(isNewAcc ? "Account" : "PersonAccount");
		String prevRecTypeIdAfter = SharePrefsDataProvider.getInstance().getSfAccountRecordTypeId();
		List<SalesforceField> fields;

		if (!CommonUtils.isEmpty(myRecTypeIdAfter)) {
				fields = isNewAcc ? mSalesforceManager.getSalesforceFieldsForBusinessAccount2(myRecTypeIdAfter)
						: mSalesforceManager.getSalesforceFieldsForPersonAccountToPrompt(myRecTypeIdAfter);
			} else if(!CommonUtils.isEmpty(prevRecTypeIdAfter))
				fields = isNewAcc ? mSalesforceManager.getSalesforceFieldsForBusinessAccount2(prevRecTypeIdAfter)
						: mSalesforceManager.getSalesforceFieldsForPersonAccountToPrompt(prevRecTypeIdAfter);
			else
				fields = isNewAcc ? mSalesforceManager.getSalesforceFieldsForBusinessAccount2()
								  : mSalesforceManager.getSalesforceFieldsForPersonAccountToPrompt();
		if(isNewAcc) {
			if (customFieldResponsesForAcc == null ||
					customFieldResponsesForAcc.isEmpty())
				customFieldResponsesForAcc = new HashMap<String, String>();
		}else{
			// For a person account both maps are the same object, so account answers land in the
			// main responses.
			customFieldResponsesForAcc = customFieldResponses;
		}
		boolean promptFields = false;
		for (SalesforceField field : fields) {
			if (field.prompt) {
				promptFields = true;
				break;
			}
		}
			if (promptFields) {
				Intent intent = new Intent(this, SalesForceAccountRequiredFieldsActivity.class);
				intent.putExtra("card_id", getIntent().getLongExtra("card_id", -1));
				intent.putExtra("contact_info", mContactInfo);
				intent.putExtra("responses", customFieldResponses);
				// Passes the responses_for_account extra this activity was started with, not
				// customFieldResponsesForAcc.
				intent.putExtra("responses_for_account", getIntent().getSerializableExtra("responses_for_account"));
				intent.putExtra("export_type", exportType.toString());
				intent.putExtra("silent_mode", silentMode);
				intent.putExtra("check_export_type", getIntent().getBooleanExtra("check_export_type", false));
				intent.putExtra("new_account", isNewAcc);
				intent.putExtra("id_to_update", idToUpdate);
				startActivityForResult(intent, REQUEST_SF_REQUIRED_FIELDS);
			} else {
				if(!isNewAcc) {
					ArrayList<SalesforceUser> leadUsers = exportType.toString().equalsIgnoreCase("Lead") ?
							mSalesforceManager.getUsersWhileExporting() :  mSalesforceManager.getUsersWithoutQueueExporting();
					boolean promptLeadUser = leadUsers.size() > 0;
					if (promptLeadUser) {
						// Ask for LeadOwner
						Intent intent = new Intent(this, SalesForceLeadOwnerActivity.class);
						intent.putExtra("contact_info", mContactInfo);
						intent.putExtra("responses", customFieldResponses);
						intent.putExtra("responses_for_account", customFieldResponsesForAcc);
						intent.putExtra("export_type", exportType.toString());
						intent.putExtra("silent_mode", silentMode);
						intent.putExtra("id_to_update", idToUpdate);
						startActivityForResult(intent, REQUEST_SF_LEAD_OWNER);
					}else {
						// Finish export below
						saveLocally();
					}
				}else{
					processCampaigns();
				}
			}
	}

	/**
	 * Passed to child screens and to getSalesforceField; showAccountsDialog sets it to false only
	 * when a new account is chosen.
	 */
	private boolean checkExportType = true;
	/**
	 * Lists cached accounts matching search (null lists them all), checks the first row, then the
	 * row of the account matched to the card's company when one is found. Select uses the checked
	 * row: empty_account exports without an account, new_account starts account creation, any
	 * other id becomes AccountId; all but new_account continue at processCampaigns.
	 */
	private void showAccountsDialog(String search) {
		final String sfAccountId = tryToMatchCompanyToAccount();
		// Ask the user which account to use
		final Dialog d = new Dialog(this);
		d.setTitle(R.string.salesforce_account_dialog_title);
		View dlgView = getLayoutInflater().inflate(R.layout.salesforce_account, null);
		TextView middleText = (TextView) dlgView.findViewById(R.id.lblCardName);
		middleText.setText(card.getNameAsOnCard() + " - " + card.getCompany());
		middleText.setSelected(true);
		final ListView mAccList = (ListView) dlgView.findViewById(R.id.account_list);
		Cursor sfAccounts = mSalesforceManager.getSfAccounts(search);
		int count = sfAccounts.getCount();
		mAccList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		MyResourceCursorAdapter myResource = new MyResourceCursorAdapter(this,
				R.layout.accounts_fragment_item_view, sfAccounts);
		mAccList.setAdapter(myResource);
		if(mAccList.getCount() > 0) {
			mAccList.setItemChecked(0, true);
		}
		if (!CommonUtils.isEmpty(sfAccountId)) {
			int cnt = ((MyResourceCursorAdapter) mAccList.getAdapter()).getItemPosition(sfAccountId);
			if (cnt != -1) {
				mAccList.setItemChecked(cnt, true);
				mAccList.setSelection(cnt);
			}
		}
		((Button)dlgView.findViewById(R.id.search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchDialog(d);
			}
		});
		((Button)dlgView.findViewById(R.id.select)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = mAccList.getCheckedItemPosition();
				// With no checked row the user is asked to confirm exporting without an account.
				if (pos == -1) {
					showAccountConformationDialog(d);
					return;
				}
				Cursor cursor = (Cursor) mAccList.getAdapter().getItem(pos);
				String accountId = cursor.getString(cursor.getColumnIndex("account_id"));
				checkExportType  = true;
				if(accountId.equals("empty_account")){
					d.dismiss();
					mContactInfo.additionalFields.put("exportWithoutAccount", "true");
					processCampaigns();
				}else if(accountId.equals("new_account")){
					checkExportType  = false;
					d.dismiss();
					showNewAccountRecordType();
				}else if (accountId.length() > 0) {
					d.dismiss();
					mContactInfo.additionalFields.put("AccountId", accountId);
					processCampaigns();
				}
			}
		});
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				makeFailure(getString(R.string.cancelled));
				changeViewToFinish();
			}
		});
		d.setContentView(dlgView);
		if (isActivityExists()) {
			d.show();
		}
		// A result of 2000 or more rows also shows a notice after the list.
		if (count >= 2000) {
			showMaximumAccountNotification();
		}
	}

	/**
	 * Picks the new account's record type: the default Account type, else the default
	 * PersonAccount type when showPersonAccountRecordType1 allows it. A person account clears
	 * idToUpdate, marks the contact and uses that type. With no default, the org's account record
	 * types are offered on another screen, or Master is used when there are none.
	 */
	private void showNewAccountRecordType() {
		String myRecTypeId = SharePrefsDataProvider.getInstance().getDefRecordTypeID("Account");
		boolean personRecord=false;
		if(CommonUtils.isEmpty(myRecTypeId) && SalesForceManager.showPersonAccountRecordType1()){
			myRecTypeId = SharePrefsDataProvider.getInstance().getDefRecordTypeID("PersonAccount");
			personRecord = true;
		}
		if (!CommonUtils.isEmpty(myRecTypeId)) {
			SharePrefsDataProvider provider = SharePrefsDataProvider.getInstance();
			provider.setSfAccountRecordTypeId(myRecTypeId);
			provider.setSfAccountRecordTypeName("");
			if(personRecord) {
				idToUpdate = null;
				mContactInfo.isPersonAccount = true;
				mContactInfo.additionalFields.put("RecordTypeId", myRecTypeId);
				showNewAccountDialog(true);
			}else {
				showNewAccountDialog(false);
			}
		} else {
			List<SalesforceRecordType> recordTypes = mSalesforceManager.getAccountRecordTypes();
			if (recordTypes.isEmpty()) {
				SharePrefsDataProvider.getInstance().setSfAccountRecordTypeId("");
				SharePrefsDataProvider.getInstance().setSfAccountRecordTypeName("Master");
				showNewAccountDialog(false);
			} else {
				ArrayList<RecordTypeBean> beans = new ArrayList<RecordTypeBean>();
				for (SalesforceRecordType type : recordTypes) {
					RecordTypeBean bean = new RecordTypeBean();
					bean.recordTypeId = type.mRecordTypeId;
					bean.recordTypeName = type.mRecordTypeName;
					bean.objectType = type.mSObjectType;
					beans.add(bean);
				}
				Intent intent = new Intent(this, SalesForceAccountRecordTypeActivity.class);
				intent.putExtra("card_id", getIntent().getLongExtra("card_id", -1));
				intent.putExtra("record_type_list", beans);
				intent.putExtra("contact_info", mContactInfo);
				intent.putExtra("responses", customFieldResponses);
				intent.putExtra("responses_for_account", customFieldResponsesForAcc);
				intent.putExtra("export_type", exportType.toString());
				intent.putExtra("silent_mode", silentMode);
				intent.putExtra("check_export_type",checkExportType);
				intent.putExtra("id_to_update", idToUpdate);
				startActivityForResult(intent, REQUEST_SF_ACCOUNT_RECORD_TYPE);
			}
		}
	}

	/**
	 * The name field starts with the card's company, or the card name for a person account. For a
	 * person account the first and last words become first and last name, so "x y z" gives x and
	 * z; fewer than two words only shows a toast and keeps the dialog open. A business name is
	 * saved as newAccountName for getAccounts to create.
	 */
	private void showNewAccountDialog(final boolean isPersonAcc) {
		// Inflate a custom account creation view into a dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.export_into_new_account_title);
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.salesforce_account_creation, null);
		builder.setView(layout);

		final AlertDialog alertDialog = builder.show();
		Button exportButton = (Button) layout.findViewById(R.id.export_button);
		Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int viewId = v.getId();
				switch (viewId) {
				case R.id.cancel_button: {
					alertDialog.dismiss();
					makeFailure(getString(R.string.cancelled));
					changeViewToFinish();
				}
					break;
				case R.id.export_button: {
					String accountName = ((EditText) (layout.findViewById(R.id.account_name_input)))
							.getText().toString();
					accountName = accountName.trim();
					if(isPersonAcc){
						String[] names = accountName.split(" ");
						if(names == null || names.length < 2){
							Toast.makeText(SalesForceActivity.this, "Please enter account first and last name followed by space", Toast.LENGTH_SHORT).show();
							return;
						}
						mContactInfo.firstName = names[0];
						mContactInfo.lastName = names[names.length - 1];
						alertDialog.dismiss();
						processFieldsForAccounts(false);
					}else {
						alertDialog.dismiss();
						mContactInfo.additionalFields.put("newAccountName", accountName);
						processFieldsForAccounts(true);
					}
					break;
				}
				}
			}
		};
		exportButton.setOnClickListener(onClickListener);
		cancelButton.setOnClickListener(onClickListener);
		DisplayMetrics metrcis = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrcis);
		int height = metrcis.heightPixels;
		int width = metrcis.widthPixels;
		EditText accountNameInput = (EditText) layout.findViewById(R.id.account_name_input);
		accountNameInput.setText(isPersonAcc?BizCard.instance(cardId).getNameAsOnCard():BizCard.instance(cardId).getCompany());
		// The input is half the screen width in landscape and the full width in portrait.
		accountNameInput.setWidth((width > height) ? (int) (width * 0.5) : width);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				makeFailure(getString(R.string.cancelled));
				changeViewToFinish();
			}
		});
	}

	/**
	 * Notice about the size of the loaded account list; OK only closes it.
	 */
	private void showMaximumAccountNotification() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.msg_sf_accounts_loading))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		if (isActivityExists()) {
			alertBuilder.show();
		}
	}

	/**
	 * Finds the cached account that best matches the card's company. One company match wins, as
	 * does the first of several when the card has no city or state. With several matches a unique
	 * company-and-city hit, then company-and-state hit, is taken; failing those, or with no match,
	 * the first company match is used. Returns null without a company or any match.
	 */
	public String tryToMatchCompanyToAccount() {
		String acctName = null;
		if (!CommonUtils.isEmpty(card.getCompany())) {
			Cursor c = mSalesforceManager.searchSfAccount(card.getCompany());
			boolean hasLocation = false;
			if (!CommonUtils.isEmpty(card.getCity()) || !CommonUtils.isEmpty(card.getState())) {
				hasLocation = true;
			}
			int resultsCnt = c.getCount();
			if (resultsCnt == 1 || (!hasLocation && resultsCnt > 1)) {
				if (c.moveToFirst()) {
					acctName = c.getString(c.getColumnIndex("account_id"));
				}
				c.close();
			} else {
				if (resultsCnt > 1) {
					// Means we didn't have a unique one to pick - check against the city
					c.close();
					if (!CommonUtils.isEmpty(card.getCity())) {
						c = mSalesforceManager.searchSfAccount(card.getCompany(), card.getCity());
						if (c.getCount() == 1 && c.moveToFirst()) {
							String id = c.getString(c.getColumnIndex("account_id"));
							c.close();
							return id;
						} else {
							c.close();
						}
					}
					// State as a backup to the city
					if (!CommonUtils.isEmpty(card.getState())) {
						c = mSalesforceManager.searchSfAccountWithState(card.getCompany(), card.getState());
						if (c.getCount() == 1 && c.moveToFirst()) {
							String id = c.getString(c.getColumnIndex("account_id"));
							c.close();
							return id;
						} else {
							c.close();
						}
					}
				}
				c = mSalesforceManager.searchSfAccount(card.getCompany());
				if (c.getCount() > 0 && c.moveToFirst()) {
					acctName = c.getString(c.getColumnIndex("account_id"));
				}
				c.close();
			}
		}
		return acctName;
	}

	/**
	 * Search closes the account list and reloads accounts filtered by the typed text;
	 * GetAccountsAsyncTask shows the list again. Cancel closes only the search dialog, leaving the
	 * list open.
	 */
	private void showSearchDialog(final Dialog oldDialog) {
		final Dialog d = new Dialog(this);
		d.setTitle(R.string.salesforce_account_search);
		View view = getLayoutInflater().inflate(R.layout.salesforce_search_account, null);
		final Button searchButton = (Button)view.findViewById(R.id.search);
		Button cancelButton = (Button)view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				oldDialog.dismiss();
				EditText field = (EditText)view.findViewById(R.id.search_field);
				GetAccountsAsyncTask t = new GetAccountsAsyncTask();
				t.execute(field.getText().toString());
				d.dismiss();
			}
		});
		d.setContentView(view);
		DisplayMetrics metrcis = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrcis);
		int height = metrcis.heightPixels;
		int width = metrcis.widthPixels;
		EditText searchField = (EditText)view.findViewById(R.id.search_field);
		searchField.setWidth((width > height)? (int)(width * 0.5) : width );
		if(isActivityExists()) {
			d.show();
		}

	}

	/**
	 * Refreshes account settings when an instance URL is stored, then queries accounts for the
	 * search text, including person accounts when the org has person account record types, and
	 * stores them for the cursor that showAccountsDialog reads. Settings errors are only logged.
	 */
	private class GetAccountsAsyncTask extends CustomAsyncTask<String, Integer, List<SObject>> {
		String mCompany = null;

		@Override
		protected List<SObject> doInBackground(String... params) {
			mCompany = params[0];
			String token = "";
			params[0] = null;
			try {
				if(!CommonUtils.isEmpty(SharePrefsDataProvider.getInstance().getInstanceUrl())) {
					String endpoint = SharePrefsDataProvider.getInstance().getInstanceUrl();
					JsonNode node = mSalesforceManager.downloadSfSettings(token, endpoint);
					ScanBizCardApplication.getInstance().getDataStore().clearOldSfAccountsSettings();
					mSalesforceManager.processAccounts(node);
				}
			} catch (SalesForceError | IOException e) {
				e.printStackTrace();
			}

			List<SObject> accounts;
			List<SObject> personAccountRecordTypeIds = mSalesforceManager.queryPersonAccountRecordTypeIds();
			if(personAccountRecordTypeIds != null && !personAccountRecordTypeIds.isEmpty()) {
				accounts = mSalesforceManager.queryAccounts(mCompany,true);
				mSalesforceManager.addSalesforceAccounts(accounts,mCompany,false);

				ScanBizCardApplication.getInstance().getDataStore().updatePersonAccountRecordType(personAccountRecordTypeIds);
			} else {
				accounts = mSalesforceManager.queryAccounts(mCompany,false);
				mSalesforceManager.addSalesforceAccounts(accounts,mCompany,false);
			}
			return accounts;
		}

		@Override
		protected void onPostExecute(List<SObject> result) {
			// The returned list is cleared; the dialog reads the stored accounts instead.
			if(result != null) {
				result.clear();
			}
			showAccountsDialog(mCompany);
		}
	}

	/**
	 * Binds cached account rows: the name, with " (Person Account)" when isPersonAcc is 1, and a
	 * line joined from non-blank billing city and state, e.g. "Austin, TX", or either part alone.
	 */
	class MyResourceCursorAdapter extends ResourceCursorAdapter {

		MyResourceCursorAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			StringBuilder text = new StringBuilder();
			String bill_city = cursor.getString(cursor.getColumnIndex("billing_city"));
			if (bill_city != null && bill_city.trim().length() > 0) {
				text.append(bill_city);
			}
			String bill_state = cursor.getString(cursor.getColumnIndex("billing_state"));
			if (bill_state != null && bill_state.trim().length() > 0) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(bill_state);
			}
			boolean isPersonAcc = cursor.getInt(cursor.getColumnIndex("isPersonAcc")) == 1;
			String name = cursor.getString(cursor.getColumnIndex("name"));
			if(isPersonAcc){
				name += " (Person Account)";
			}else{
				view.setVisibility(View.VISIBLE);
			}
			((TextView) view.findViewById(R.id.lblName)).setText(name);
			((TextView) view.findViewById(R.id.lblCityState)).setText(text);
		}


		/**
		 * Case-insensitive scan of each row's account_id; -1 when none matches.
		 */
		int getItemPosition(String accountId) {
			int cursorSize = getCount();
			for(int i=0;i<cursorSize;i++) {
				Cursor c = (Cursor)getItem(i);
				String currId = c.getString(c.getColumnIndex("account_id"));
				if (currId.equalsIgnoreCase(accountId))
					return i;
			}
			return -1;
		}
	}

	/**
	 * OK exports without an account through processCampaigns and Cancel fails the export; both
	 * close the account list as well.
	 */
	private void showAccountConformationDialog(final Dialog oldDialog) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.alert_export_without_acc);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				oldDialog.dismiss();
				dialog.dismiss();
				mContactInfo.additionalFields.put("exportWithoutAccount", "true");
				processCampaigns();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel
				oldDialog.dismiss();
				dialog.dismiss();
				makeFailure(getString(R.string.cancelled));
				changeViewToFinish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		if (isActivityExists()) {
			alertDialog.show();
		}
	}


	/**
	 * Opens Salesforce1 with FLAG_ACTIVITY_CLEAR_TOP and then finishes; a failed launch is logged
	 * and the activity still finishes.
	 */
	public void returnToChatter(String accountId) {

		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse("salesforce1:// "));
			// The below flags mean that anything above the topmost instance of
			// us in the task will be wiped out.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	/**
	 * Posts a link feed item about the exported object, parented to the account_id extra or else
	 * the last user id, linking the instance URL plus the id from getSalesForceLeadId, then
	 * returns to Salesforce1.
	 */
	public void postToChatter() {
		String recordType = exportType.toString();
		String parentId;
		String userId = getIntent().getStringExtra("account_id");
		if (userId == null)
			parentId = SharePrefsDataProvider.getInstance().getLastUserId();
		else
			parentId = userId;
		String url = SharePrefsDataProvider.getInstance().getInstanceUrl() + "/"
				+ SalesForceManager.getSalesForceLeadId(card);

		HashMap<String, String> feed = new HashMap<String, String>();
		feed.put("Body", "I just added a " + recordType + " using FenbeTec and " + "Salesforce1");
		feed.put("ParentId", parentId);
		feed.put("Type", "LinkPost");
		feed.put("Title", mContactInfo.firstName + mContactInfo.lastName);
		feed.put("LinkUrl", url);


		mSalesforceManager.createFeedItem(feed);
		returnToChatter(userId);
	}

	/**
	 * Offered at most once: only to users with advanced features who have export after scan off,
	 * and the shown flag is saved before the dialog appears, so dismissing it does not bring it
	 * back.
	 */
	private void showTradeshowDialog() {
		final SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		// Check if we should show the tradeshow dialog
		if (SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures() && !prefs.getBoolean("fenbetec__Export_after_scan__c", false)
				&& !prefs.getBoolean("tradeshowPrefsDialogShown", false)) {
			prefs.edit().putBoolean("tradeshowPrefsDialogShown", true).commit();
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						prefs.edit().putBoolean("fenbetec__Export_after_scan__c", true).commit();
					}
					dialog.dismiss();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("Would you like to enable \"Export after scanning\"?")
					.setPositiveButton("Yes", listener).setNegativeButton("No", listener);
			if (!isFinishing()) {
				builder.show();
			}
		}
	}

	/**
	 * Asks for a rating when the export count is a multiple of 10, e.g. 10, 20 or 30, advanced
	 * features are on, and the rate status is 0 or 11, the status set by "Remind Me Later".
	 */
	private void showRatingDialog() {
		boolean adv = SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures();
		int scan = SharePrefsDataProvider.getInstance().getNumScans();
		int status = RateManager.getInstance().getSFStatus();
		if ((adv && scan % 10 == 0 && status == 0)
				|| (adv && scan % 10 == 0 && status == 11)) {
			showRateDialog();
		}
	}
	/**
	 * True for null or a zero-length string.
	 */
	private boolean isEmpty(String aString) {
		return (aString == null || aString.length() == 0);
	}

	/*************** PREPARE EXPORT THROUGH CUSTOM FIELD MAPPING ****************/

	/**
	 * Returns the mapped value for the corresponding field.
	 * mapName is the name of the mapped field; getMapKey translates it
	 * to the key whose value is taken from the contact info or the card.
	 */
	private String getMappedValue(String mapName){
		// Keys are compared case-insensitively with the localized first name, last name, street
		// and notes labels and the names State, Country, Notes and Title; address keys use the
		// first address. Any other key is matched against each scanned item type's label and the
		// first match wins, so "Main Phone" becomes "Phone" and returns the first item labelled
		// Phone. Null when nothing matches.
		String mappedKey = getMapKey(mapName);
		String mappedValue = null;
		// FirstName
		if(mappedKey.equalsIgnoreCase(getString(R.string.firstname))){
			mappedValue = mContactInfo.firstName;
		}else if(mappedKey.equalsIgnoreCase(getString(R.string.lastname))){// LastName
			mappedValue = mContactInfo.lastName;
		}else if(mappedKey.equalsIgnoreCase(getString(R.string.street_address))){// Address
			if(mContactInfo.addresses != null && !mContactInfo.addresses.isEmpty()){
				mappedValue = mContactInfo.addresses.get(0).street;
			}
		}else if(mappedKey.equalsIgnoreCase("State")){// State
			if(mContactInfo.addresses != null && !mContactInfo.addresses.isEmpty()){
				mappedValue = mContactInfo.addresses.get(0).state;
			}
		}else if(mappedKey.equalsIgnoreCase("Country")){// Country
			if(mContactInfo.addresses != null && !mContactInfo.addresses.isEmpty()){
				mappedValue = mContactInfo.addresses.get(0).country;
			}
		}else if(mappedKey.equalsIgnoreCase(getString(R.string.notes)) || mappedKey.equalsIgnoreCase("Notes")){// Note
			mappedValue = card.getNotes();
		}else if(mappedKey.equalsIgnoreCase("Title")){// Title
			mappedValue = mContactInfo.title;
		}else{
			List<ScanItem> items = card.getScannedItemsFromBothSides();
			for (ScanItem item : items) {
				ScanItem.Type type = item.getType();
				if(type.getStringId() != null){
					String str = ScanBizCardApplication.getInstance().getApplicationContext()
							.getResources().getString(type.getStringId());
					if (type != null && mappedKey.equalsIgnoreCase(str)) {
						mappedValue = item.getData();
						break;
					}
				}
			}
		}
		return mappedValue;
	}

	/**
	 * Returns the map key name for a field name:
	 * 'Main Phone' is mapped to 'Phone',
	 * 'Email' is mapped to 'Work Email',
	 * 'Mobile Phone' is mapped to 'Mobile',
	 * otherwise the name remains the same
	 */
	private String getMapKey(String key){
		if(key.equalsIgnoreCase("Main Phone")){
			return "Phone";
		}else if(key.equalsIgnoreCase("Email")){
			return "Work Email";
		}else if(key.equalsIgnoreCase("Mobile Phone")){
			return "Mobile";
		}
		return key;
	}


	/****************** RATING DIALOG *********************************/

	private void showRatingPage() {
		// Opens the listing page with whatever app handles ACTION_VIEW.
		Intent intent = new Intent();
		intent.setData(Uri.parse("https://appexchange.salesforce.com/listingDetail?listingId=YOUR_LISTING_ID"));
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while an export request is running.
		if (!disableBackButton) {
			super.onBackPressed();
		}
	}

	/**
	 * Yes and No set status 8 or 9, turn sfShowRating off and open the positive or the feedback
	 * follow-up list. The dialog cannot be cancelled.
	 */
	private void showRateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("").setMessage("Please rate our app on the Salesforce AppExchange")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RateManager.getInstance().setSFStatus(8);
						ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("sfShowRating", false).commit();
						showPositiveDialog();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RateManager.getInstance().setSFStatus(9);
						ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("sfShowRating", false).commit();
						showNegDialog();
					}
				});
		if (isActivityExists()) {
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * Choices by position: 0 opens the rating page with status 10, 1 keeps sfShowRating on with
	 * status 11 so showRatingDialog can ask again, 2 sets status 12.
	 */
	private void showPositiveDialog() {
		final ListView lView = new ListView(this);
		lView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		lView.setHeaderDividersEnabled(true);
		lView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lView.setAdapter(getPosAdapter());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rate FenbeTec");
		builder.setMessage("If you enjoy using FenbeTec, would you mind taking a moment to rate it? It won't "
				+ "take more than a minute. Thanks for your support!");
		builder.setView(lView);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.show();
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					RateManager.getInstance().setSFStatus(10);
					ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("sfShowRating", false).commit();
					showRatingPage();
					dialog.dismiss();
					break;
				case 1:
					RateManager.getInstance().setSFStatus(11);
					ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("sfShowRating", true).commit();
					dialog.dismiss();
					break;
				case 2:
					RateManager.getInstance().setSFStatus(12);
					ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("sfShowRating", false).commit();
					dialog.dismiss();
					break;
				}
			}
		});
	}

	private BaseAdapter getPosAdapter() {
		return new BaseAdapter() {

			// Order must match the positions handled in showPositiveDialog.
			private String[] items = { "Rate It Now", "Remind Me Later", "No, Thanks" };

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) { // if it's not recycled, initialize
											// some attributes
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
				}
				TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
				text1.setTextColor(Color.BLACK);
				((TextView) convertView.findViewById(android.R.id.text1)).setText(items[position]);
				((TextView) convertView.findViewById(android.R.id.text1)).setGravity(Gravity.CENTER);
				return convertView;
			}

			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public Object getItem(int position) {
				return items[position];
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
		};
	}

	/**
	 * Position 0 opens the feedback email with status 13, 1 sets status 14; both turn sfShowRating
	 * off.
	 */
	private void showNegDialog() {
		final ListView lView = new ListView(this);
		lView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		lView.setHeaderDividersEnabled(true);
		lView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lView.setAdapter(getNegAdapter());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Send Us An Email");
		builder.setMessage("If you don't love using FenbeTec, would you take a moment to tell us about it? Your feedback is important.");
		builder.setCancelable(false);
		builder.setView(lView);
		final AlertDialog dialog = builder.show();
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					RateManager.getInstance().setSFStatus(13);
					ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("sfShowRating", false).commit();
					emailUS();
					dialog.dismiss();
					break;
				case 1:
					RateManager.getInstance().setSFStatus(14);
					ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("sfShowRating", false).commit();
					dialog.dismiss();
					break;
				}
			}
		});
	}

	/**
	 * The recipient depends on enterprise status; the body comes from getEmailText and a chooser
	 * picks the mail app.
	 */
	private void emailUS() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
				{(VersionUtils.isEnterpriseUser() ? "enterprise@helpdesk.example" : "support@vendor.example")});
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailText());
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_chooser_title)));
	}

	/**
	 * Leading blank lines leave room for the user's text, followed by a bracketed footer with the
	 * version, Premium or Lite, the device model and the backup email when one is saved.
	 */
	private String getEmailText() {
		final StringBuilder mail = new StringBuilder();
		mail.append("\n\n\n\n");
		mail.append("[FenbeTec Version ");
		mail.append(VersionUtils.getVersion());
		mail.append(VersionUtils.isPremium() ? " Premium" : " Lite").append("\n");
		mail.append("Android model ");
		mail.append(Build.MODEL);
		String backupEmail = ScanBizCardApplication.getInstance().getSharedPreferences().getString("websync_email", "");
		if (!CommonUtils.isEmpty(backupEmail)) {
			mail.append(" Backup User: " + backupEmail);
		}
		mail.append("]");
		return mail.toString();
	}

	private BaseAdapter getNegAdapter() {
		return new BaseAdapter() {
			// Order must match the positions handled in showNegDialog.
			private String[] items = { "Give Feedback", "No, thanks" };

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) { // if it's not recycled, initialize
											// some attributes
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
				}
				TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
				text1.setTextColor(Color.BLACK);
				((TextView) convertView.findViewById(android.R.id.text1)).setText(items[position]);
				((TextView) convertView.findViewById(android.R.id.text1)).setGravity(Gravity.CENTER);
				return convertView;
			}

			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public Object getItem(int position) {
				return items[position];
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
		};
	}
	/**
	 * Safe to call from the worker thread because the text is set on the UI thread.
	 */
	private void setMessage(final String finalCard) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)findViewById(R.id.msg)).setText(finalCard);
			}
		});
	}

	/**
	 * Upgrade opens an email draft and finishes; Cancel or dismissal also finishes, so no export
	 * starts.
	 */
	private void exportRestrictedPremiumDialog(int title, int message) {
		new AlertDialog.Builder(this).setPositiveButton(CBFont.getMuseo300Font(R.string.upgrade), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				emailInterestedEnterprise();
				finish();
			}
		}).setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// cancel pressed, so finish the export
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				finish();
			}
		}).setTitle(CBFont.getMuseo700Font(title)).setMessage(CBFont.getMuseo300Font(message)).show();
	}

	/**
	 * Prefilled enterprise request; the body comes from getInterestedEnterpriseText.
	 */
	private void emailInterestedEnterprise() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "enterprise@helpdesk.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Salesforce Enterprise Package");
		intent.putExtra(Intent.EXTRA_TEXT, getInterestedEnterpriseText());
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.email_chooser_title)));
	}

	/**
	 * Signs with the backup email when one is saved, else just "Thanks".
	 */
	private String getInterestedEnterpriseText() {
		StringBuilder builder = new StringBuilder();
		builder.append("Hi Northwind,").append("\n\n")
				.append("I am interested to your enterprise product where I can do unlimited ")
				.append("SalesForce export from FenbeTec mobile application. ")
				.append("Please reach out to me.").append("\n\n");
		String backupEmail = ScanBizCardApplication.getInstance().getSharedPreferences().getString("websync_email", "");
		if (!CommonUtils.isEmpty(backupEmail)) {
			builder.append("Thanks,").append("\n").append(backupEmail);
		} else {
			builder.append("Thanks");
		}
		return builder.toString();
	}


	/**
	 * Writes the field's default value into its settings row, found by setting_id.
	 */
	private void commitDefaultValue(SalesforceField field) {
		ContentValues values = new ContentValues();
		values.put("default_value", field.defaultValue);
		ScanBizCardApplication.getInstance().getDataStore().updateSfSetting(values, field.setting_id);
	}

	/**
	 * For a checkbox parent field, refreshes each dependent subfield's choices: a value is kept
	 * when its validFor bitset has the bit for the checkbox state, bit 1 when checked and bit 0
	 * when not. The subfield's spinner gets the kept values and is disabled when none remain, and
	 * a message is shown in that case.
	 */
	private void performChecked(CheckBox checkBox, HashMap<String, ArrayList<String>> childParentValue,
					   HashMap<String, View> mapViews, String currentField,
								String croppedTxt1) {
		boolean checked =  checkBox.isChecked();
		ArrayList<String> subfields = childParentValue.get(currentField);
		if (subfields != null && !subfields.isEmpty()) {
			ArrayList<String> values = new ArrayList<>();
			for (String subfield : subfields) {
				if(CommonUtils.isEmpty(subfield))
					continue;
				values.clear();
				checkBox.setTag(R.id.actionDone,new Boolean(true));
				SalesforceField sf_field = ScanBizCardApplication.getInstance().getDataStore()
						.getSalesforceField(subfield,exportType.toString(),checkExportType);

				if(sf_field != null) {
					ArrayList<SalesforceFieldValue> values1 = ScanBizCardApplication.getInstance().getDataStore()
							.getSalesforceFieldsValues2(sf_field, croppedTxt1, null);
					for (SalesforceFieldValue value : values1) {
						if (!value.enabled || CommonUtils.isEmpty(value.validFor))
							continue;
						try {
							byte[] mapped_bitset = Base64.decode(value.validFor);
							// Bits are read most significant first within each byte: bit n sits in
							// byte n / 8 under mask 0x80 >> (n % 8), so bit 0 is 0x80 and bit 1 is
							// 0x40 of the first byte.
							class Bitset {
								byte[] data;

								Bitset(byte[] d) {
									data = d != null ? d : new byte[0];
								}

								private boolean testBit(int bitNumber) {
									boolean ret = false;
									int index = bitNumber >> 3;
									byte checksum = data[index];
									int set = checksum & (0x80 >> bitNumber % 8);
									if (set != 0)
										ret = true;
									return ret;
								}

								public int size() {
									return data.length * 8;
								}

							}
							Bitset bits = new Bitset(mapped_bitset);
							// An empty decoded bitset keeps no value.
							if (bits.size() > 0) {
								int selectedIndex = checked ? 1 : 0;
								boolean result = bits.testBit(selectedIndex);
								if (result)
									values.add(value.value);
							}
						} catch (Base64DecoderException ex) {
							ex.printStackTrace();
						}
					}
					ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					adapter.addAll(values);
					View view = mapViews.get(subfield);
					if(view instanceof MultiSpinner){
						MultiSpinner spinner = (MultiSpinner) view;
						boolean isDefaultSet = spinner.isDefaultSet();
						if(isDefaultSet){
							spinner.setSelectedValues(null);
						}else{
							spinner.setSelectedValues(sf_field.defaultValue);
						}
						spinner.setAdapter(adapter);
						spinner.setEnabled(!values.isEmpty());
					}else if(view instanceof Spinner){
						Spinner spinner = (Spinner)view;
						spinner.setAdapter(adapter);
						spinner.setEnabled(!values.isEmpty());
						String defaultValue = sf_field.defaultValue ==null ? "":sf_field.defaultValue;
						int position = adapter.getPosition(defaultValue);
						// getPosition gives -1 when the default is not listed, so the first entry
						// is selected instead.
						spinner.setSelection(position==-1?0:position);
					}
					if (values.isEmpty())
						showMessageDialog("There is no subfields for selected Parent");
				}
			}
		}
	}

	/**************** CREATE ACCOUNTS **********************/
	private class CreateAccountAsyncTask extends AsyncTask<String, Integer, String> {
		private ContactInfo ci;
		/**
		 * Account responses from getAccounts; inside the task this field hides the activity's map
		 * of the same name.
		 */
		private HashMap<String, String> customFieldResponses;
		private Exception exception = null;

		CreateAccountAsyncTask(ContactInfo ci, HashMap<String, String> customFieldResponses){
			this.ci = ci;
			this.customFieldResponses = customFieldResponses;
		}

		/**
		 * Creates the account named by the first parameter with the contact and account responses;
		 * any exception is kept for onPostExecute and the result is null.
		 */
		@Override
		protected String doInBackground(String... params) {
			String accountId =null;
			try {
				accountId = mSalesforceManager.createAccount(params[0], ci,customFieldResponses);
			} catch (Exception e) {
				exception = e;
			}
			return accountId;
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-empty id becomes AccountId and the flow moves to the record type step;
			// otherwise the error text or a default message is shown and OK finishes the activity.
			if(!CommonUtils.isEmpty(result)){
				mContactInfo.additionalFields.put("AccountId",result);
				Toaster.t(SalesForceActivity.this,"Account created");
				showBeforeExportFinish();
			}else{
				String message = exception != null?exception.getMessage():"Account creation failed";
				if(!isFinishing())
				new AlertDialog.Builder(SalesForceActivity.this).setTitle("").setMessage(message).setPositiveButton(
						R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
			}
		}
	}
	/****************** IN APP BILLING *************************/
	@Override
	public BillingManager getBillingManager() {
		return mBillingManager;
	}

	@Override
	public boolean isPremiumPurchased() {
		return mViewController.isPremiumPurchased();
	}

}
