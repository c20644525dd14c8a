/*
 * Adds business cards to the device address book. onCreate reads the card ids from the intent and
 * fills the account spinner with the phone (a null entry) plus each account whose type has an
 * uploading contacts sync adapter; every account selection reloads that account's groups into a
 * multiple-choice list. save passes the add gate, then builds one provider batch per card, whose
 * first operation inserts the raw contact and whose later operations add data rows that
 * back-reference it, and stores the resulting contact URI on the card. The accounts list shares
 * positions with the spinner's names, and groupIds shares positions with the group list rows.
 */
package com.fenbetec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.fenbetec.billing.BillingManager;
import com.fenbetec.billing.BillingProvider;
import com.fenbetec.billing.InAppViewController;
import com.fenbetec.databinding.AddToContactsBinding;
import com.fenbetec.util.SBCLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adds one card (extra card_id) or, with isBatchMode, several (card_id as long[]) to the address
 * book through the contacts provider: into the phone or a contacts account, and into the groups
 * chosen. Each card keeps the link to its new contact. Returns RESULT_OK with numOk and numFail,
 * and for one card the contact's URI as data.
 */
public class AddToContactsActivity extends ParentActionBarActivity implements BillingProvider {

	private AddToContactsBinding binding;
	/**
	 * True when the caller passed several ids; it decides how card_id is read and whether the
	 * result carries a contact URI.
	 */
	private boolean isBatchMode;
	/**
	 * In single mode this holds one id, -1 when card_id is absent; in batch mode it is the long
	 * array the intent carries.
	 */
	private long[] cardIds;
	/** The accounts contacts can be saved in; null is the phone itself. */
	private final List<Account> accounts = new ArrayList<Account>();
	/**
	 * Group row ids in the same order as the rows of the group list, so checked position i stands
	 * for groupIds.get(i); loadGroups refills both together.
	 */
	private final List<Long> groupIds = new ArrayList<Long>();
	private InAppViewController mViewController;
	private BillingManager mBillingManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = AddToContactsBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initializeActionBar(true);
		setActionTitle(getString(R.string.menu_add_to_address_book));
		mViewController = new InAppViewController();

		isBatchMode = getIntent().getBooleanExtra("isBatchMode", false);
		cardIds = isBatchMode ? getIntent().getLongArrayExtra("card_id")
				: new long[] { getIntent().getLongExtra("card_id", -1) };

		List<String> accountNames = new ArrayList<String>();
		// The null entry at index 0 pairs with the "Phone" name at index 0, so every spinner
		// position indexes both lists.
		accounts.add(null);
		accountNames.add("Phone");
		Set<String> contactTypes = new HashSet<String>();
		// Only account types whose contacts-authority sync adapter supports uploading are
		// collected, so only those accounts appear on the spinner.
		SyncAdapterType[] syncTypes = ContentResolver.getSyncAdapterTypes();
		// (none at all on a host without sync adapters)
		for (int i = 0; syncTypes != null && i < syncTypes.length; i++) {
			if (ContactsContract.AUTHORITY.equals(syncTypes[i].authority) && syncTypes[i].supportsUploading()) {
				contactTypes.add(syncTypes[i].accountType);
			}
		}
		// Accounts are appended in AccountManager's order after the phone entry, matching
		// accountNames one for one.
		for (Account account : AccountManager.get(this).getAccounts()) {
			if (contactTypes.contains(account.type)) {
				accounts.add(account);
				accountNames.add(account.name);
			}
		}
		ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountNames);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		binding.accountSpinner.setAdapter(accountAdapter);
		// Every selection rebuilds the group list, which also drops any groups checked under the
		// previous account.
		binding.accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				loadGroups();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		binding.contactGroupsLabel.setText("Groups");
		binding.empty.setText("No groups");
		binding.contactGroups.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		binding.contactGroups.setEmptyView(binding.empty);
		binding.createGroup.setText("New Group");
		binding.createGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createGroup();
			}
		});
		binding.contactSaveButton.setText(R.string.menu_add_to_address_book);
		binding.contactSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// Fills the list for the initial phone selection without waiting for a selection callback.
		loadGroups();
	}

	/**
	 * Position 0 (the phone) and the no-selection position -1 both give null, which the queries
	 * and inserts treat as storage without an account.
	 */
	private Account selectedAccount() {
		int position = binding.accountSpinner.getSelectedItemPosition();
		return position > 0 ? accounts.get(position) : null;
	}

	/** The selected account's groups, as a check list. */
	private void loadGroups() {
		Account account = selectedAccount();
		List<String> titles = new ArrayList<String>();
		groupIds.clear();
		// Phone groups are those with no account name; an account's groups must match both its
		// name and its type; groups flagged deleted are left out, and rows come sorted by title.
		Cursor c = getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.TITLE },
				account == null ? Groups.ACCOUNT_NAME + " IS NULL AND " + Groups.DELETED + " = 0"
						: Groups.ACCOUNT_NAME + " = ? AND " + Groups.ACCOUNT_TYPE + " = ? AND " + Groups.DELETED + " = 0",
				account == null ? null : new String[] { account.name, account.type }, Groups.TITLE);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					groupIds.add(c.getLong(0));
					titles.add(c.getString(1));
				}
			} finally {
				c.close();
			}
		}
		// A fresh adapter clears all checked states, so checks never carry over to another
		// account's groups.
		binding.contactGroups.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));
	}

	private void createGroup() {
		// The input filter keeps emoji out of group names.
		final EditText input = new EditText(this);
		input.setFilters(new android.text.InputFilter[] { CommonUtils.getFilterSmileys() });
		new AlertDialog.Builder(this).setTitle("New Group").setMessage("Group Name").setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String title = input.getText().toString().trim();
						// A blank or whitespace-only name creates nothing.
						if (title.length() > 0) {
							Account account = selectedAccount();
							ContentValues values = new ContentValues();
							values.put(Groups.TITLE, title);
							values.put(Groups.ACCOUNT_NAME, account == null ? null : account.name);
							values.put(Groups.ACCOUNT_TYPE, account == null ? null : account.type);
							// The group goes into the currently selected account (null name and
							// type for the phone); reloading shows it but also clears the checks.
							getContentResolver().insert(Groups.CONTENT_URI, values);
							loadGroups();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * The gate: a batch needs the US store or premium, as the list screens check before starting
	 * this one, and every add the contacts allowance.
	 */
	private boolean mayAdd() {
		// Both conditions must hold: the default locale reads en_US (case ignored) and the stored
		// isUSAStore flag is set.
		boolean usStore = Locale.getDefault().toString().equalsIgnoreCase("en_US")
				&& ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("isUSAStore", false);
		// Example: a single card only needs the allowance for 1; a batch of 5 needs the allowance
		// for 5 and then either the US store or premium.
		return VersionUtils.mayUserAddToContacts(cardIds.length) && (!isBatchMode || usStore || VersionUtils.isPremium());
	}

	private void save() {
		if (!mayAdd()) {
			VersionUtils.showUpgradeDialog(this);
			return;
		}
		// Collects the ids of the checked rows once, so every card joins the same groups.
		List<Long> groups = new ArrayList<Long>();
		for (int i = 0; i < groupIds.size(); i++) {
			if (binding.contactGroups.isItemChecked(i)) {
				groups.add(groupIds.get(i));
			}
		}
		int numOk = 0;
		int numFail = 0;
		Uri contact = null;
		// Each card gets its own batch, so a card that fails is counted and the loop goes on with
		// the next one.
		for (long cardId : cardIds) {
			BizCard card = BizCard.instance(cardId);
			contact = addCard(card, selectedAccount(), groups);
			if (contact != null) {
				// Stores the link on the card; a failed card keeps whatever link it had.
				card.setContactId(contact);
				numOk++;
			} else {
				numFail++;
			}
		}
		Intent result = new Intent();
		result.putExtra("numOk", numOk);
		result.putExtra("numFail", numFail);
		// In single mode the result data is the one contact URI, or null when that add failed.
		if (!isBatchMode) {
			result.setData(contact);
		}
		setResult(RESULT_OK, result);
		finish();
	}

	/** Writes the card as a new raw contact; the contact's URI, or null when the provider refused. */
	private Uri addCard(BizCard card, Account account, List<Long> groups) {
		// The raw contact insert must stay at index 0: every data row built by data() takes its
		// raw contact id from result 0.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type)
				.withValue(RawContacts.ACCOUNT_NAME, account == null ? null : account.name).build());

		BizCardName name = card.getBizCardName();
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, card.getNameAsOnCard())
				.withValue(StructuredName.GIVEN_NAME, name.getFirstName())
				.withValue(StructuredName.FAMILY_NAME, name.getLastName()).build());

		// Only the first department item reaches the contact.
		List<ScanItem> departments = card.getAllDepertment();
		ops.add(data(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, card.getCompany())
				.withValue(Organization.TITLE, card.getJobTitle())
				.withValue(Organization.DEPARTMENT, departments.isEmpty() ? null : departments.get(0).getData())
				.withValue(Organization.TYPE, Organization.TYPE_WORK).build());

		for (ScanItem phone : card.getPhones()) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone.getData())
					.withValue(Phone.TYPE, phoneType(phone.getType())).build());
		}
		for (ScanItem email : card.getEmailItems()) {
			// Only the home email type maps to a home email; every other email item is stored as
			// work.
			ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email.getData())
					.withValue(Email.TYPE, email.getType() == ScanItem.Type.OCRElementTypeEmailHome ? Email.TYPE_HOME : Email.TYPE_WORK).build());
		}
		for (ScanItem web : card.getWebsiteItems()) {
			ops.add(data(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, web.getData())
					.withValue(Website.TYPE, Website.TYPE_WORK).build());
		}
		// Skype items become instant messaging entries; every other social item becomes a profile
		// website.
		for (ScanItem social : card.getSocialItems()) {
			if (social.getType() == ScanItem.Type.OCRElementTypeSkype) {
				ops.add(data(Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, social.getData())
						.withValue(Im.PROTOCOL, Im.PROTOCOL_SKYPE).build());
			} else {
				ops.add(data(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, social.getData())
						.withValue(Website.TYPE, Website.TYPE_PROFILE).build());
			}
		}
		for (ScanItem[] parts : card.getAddresses1().values()) {
			// slots: street, city, state, zip, country
			boolean home = false;
			ContentProviderOperation.Builder address = data(StructuredPostal.CONTENT_ITEM_TYPE);
			String[] columns = { StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION,
					StructuredPostal.POSTCODE, StructuredPostal.COUNTRY };
			for (int i = 0; i < parts.length; i++) {
				if (parts[i] != null) {
					address.withValue(columns[i], parts[i].getData());
					// The address counts as home as soon as one filled part's type name ends in
					// "Home"; with none, it is stored as work.
					home |= parts[i].getType().name().endsWith("Home");
				}
			}
			ops.add(address.withValue(StructuredPostal.TYPE, home ? StructuredPostal.TYPE_HOME : StructuredPostal.TYPE_WORK).build());
		}
		String notes = card.getNotes();
		if (!U.isEmpty(notes)) {
			ops.add(data(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, notes).build());
		}
		Bitmap image = card.getCardImage();
		if (image != null) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// The photo row holds the card image as a JPEG at quality 50 of 100.
			image.compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
			ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, jpeg.toByteArray()).build());
		}
		for (Long group : groups) {
			ops.add(data(GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID, group).build());
		}

		try {
			// Result 0 answers the raw contact insert made first, so its URI is the new raw
			// contact's.
			ContentProviderResult[] results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			Uri rawContact = results[0].uri;
			// Reads the aggregated contact the provider joined the raw contact to; when none can
			// be read, the raw contact URI is returned instead.
			Cursor c = getContentResolver().query(rawContact, new String[] { RawContacts.CONTACT_ID }, null, null, null);
			try {
				return c != null && c.moveToFirst()
						? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0)) : rawContact;
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} catch (Exception e) {
			// Any exception while applying or querying counts as a failed add: it is logged, and
			// null tells save to count a failure.
			SBCLog.e("Could not add card " + card.getId() + " to the contacts", e);
			return null;
		}
	}

	/** A data row of the raw contact inserted first in the batch. */
	private static ContentProviderOperation.Builder data(String mimeType) {
		// The back reference fills RAW_CONTACT_ID from the result of operation 0, which addCard
		// makes the raw contact insert.
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType);
	}

	/**
	 * Cell, home, fax and other phone types map one to one; every other phone type is stored as
	 * work.
	 */
	private static int phoneType(ScanItem.Type type) {
		switch (type) {
		case OCRElementTypePhoneCell:
			return Phone.TYPE_MOBILE;
		case OCRElementTypePhoneHome:
			return Phone.TYPE_HOME;
		case OCRElementTypePhoneFax:
			return Phone.TYPE_FAX_WORK;
		case OCRElementTypePhoneOther:
			return Phone.TYPE_OTHER;
		default:
			return Phone.TYPE_WORK;
		}
	}

	@Override
	public BillingManager getBillingManager() {
		// Made only when the upgrade dialog asks for it.
		if (mBillingManager == null) {
			// The update listener comes from the view controller, so purchase updates reach the
			// same controller that isPremiumPurchased reads.
			mBillingManager = new BillingManager(this, mViewController.getUpdateListener());
		}
		return mBillingManager;
	}

	@Override
	public boolean isPremiumPurchased() {
		return mViewController.isPremiumPurchased();
	}
}
