/*
 * Works on copies of one card side's scanned items. Each edit, add or delete changes the list of
 * copies and then rebuilds every section from it in showItems. Only saveItems hands the list back
 * to the card, and it also writes the notes to the first side. Done and "add other side" call
 * saveItems, while cancel, rescan and delete leave the copies unsaved. The address section is
 * shown one row per block and is edited one part at a time through pickAddressPart, so the block
 * numbers on items decide how addresses are grouped.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fenbetec.ScanItem.Type;
import com.fenbetec.databinding.CustomActionBarBinding;
import com.fenbetec.databinding.EditScannedItemBinding;
import com.fenbetec.databinding.ReviewScannedItemsBinding;
import com.fenbetec.databinding.ScannedItemAddressStubBinding;
import com.fenbetec.databinding.ScannedItemBinding;
import com.fenbetec.databinding.ScannedItemSimpleStubBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a card side's recognised fields grouped by type (name, title, company, department, phones,
 * emails, web sites, social, addresses, and the text nothing was recognised in), lets the user
 * correct, retype, delete and add fields and write notes, and saves them to the card. The side shown
 * is card_id's, or its other side when first_side_display is false. Started without a card but with
 * an image (a new picture from the camera), it has the image recognised first by ScanCardActivity.
 * After saving, a new scan goes on to NextStepActivity, an "sf_export" review to SalesForceActivity
 * (its result going back to this screen's caller), an edit just closes.
 */
public class ReviewScannedDataActivity extends AbstractScanCardActivity {
	private ReviewScannedItemsBinding binding;
	private long cardId;
	private BizCard firstSide;
	private BizCard card;
	/** Copies of the card's items, written back only on save. */
	private final List<ScanItem> items = new ArrayList<ScanItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A negative id, including the -1 default, means there is no card yet. The screen hands
		// off to scanning and closes, so back does not return to an empty review.
		cardId = getIntent().getLongExtra("card_id", -1);
		if (cardId < 0) {
			// The caller's intent is copied, so every extra it carried, the image among them,
			// reaches ScanCardActivity unchanged.
			Intent scanIntent = new Intent(getIntent());
			scanIntent.setClass(this, ScanCardActivity.class);
			startActivity(scanIntent);
			finish();
			return;
		}
		firstSide = BizCard.instance(cardId);
		card = firstSide;
		// When the card has no back side (null), a request for the other side still shows the
		// first side.
		Long otherSideId = firstSide.getOtherSideId();
		if (!getIntent().getBooleanExtra("first_side_display", true) && otherSideId != null)
			card = BizCard.instance(otherSideId);
		// Every field, the id included, is copied, so setScannedItems can match the copies back to
		// the stored items. Closing with cancel drops all edits.
		for (ScanItem item : card.getScannedItems()) {
			items.add(new ScanItem(item.getData(), item.getCustomLabel(), item.getRawType(), item.getRects(), item.isUserValidated(),
					item.getConfidence(), item.getBlock(), item.getLine(), item.getColumn(), item.getPosition(), item.getId()));
		}

		binding = ReviewScannedItemsBinding.inflate(getLayoutInflater());
		// The bound layout is wrapped in a ScrollView so that long lists of fields can scroll.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(binding.getRoot());
		setContentView(scrollView);
		initActionBar();

		binding.cardImage.setImageBitmap(card.getCardImage());
		// Notes always belong to the first side, even while the back side is shown.
		binding.notes.setText(firstSide.getNotes());
		initAddButton(binding.addName, R.string.name, Type.OCRElementTypeFirstNameLastName);
		initAddButton(binding.addtitle, R.string.title, Type.OCRElementTypeTitle);
		initAddButton(binding.addcompany, R.string.company, Type.OCRElementTypeCompany);
		initAddButton(binding.adddept, R.string.department, Type.OCRElementTypeDepartment);
		initAddButton(binding.addPhone, R.string.phone, Type.OCRElementTypePhoneNumber);
		initAddButton(binding.addEmail, R.string.email, Type.OCRElementTypeEmailWork);
		initAddButton(binding.addWeb, R.string.url, Type.OCRElementTypeURL);
		initAddButton(binding.addSocial, R.string.linkedin, Type.OCRElementTypeLinkedin);
		initAddButton(binding.addAddress, R.string.address, Type.OCRElementTypeAddress);

		binding.rescan.setText(R.string.rescan);
		binding.rescan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rescan();
			}
		});
		// Only a first side without a back side can get one.
		binding.addanotherside.setVisibility(card == firstSide && otherSideId == null ? View.VISIBLE : View.GONE);
		binding.addanotherside.setText(R.string.add_other_side);
		binding.addanotherside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOtherSide();
			}
		});
		binding.delete.setText(R.string.delete_card);
		binding.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		// The shared layout also holds crop and transcription controls, which this screen hides.
		for (View unused : new View[] { binding.cropView, binding.crop, binding.rotate, binding.remove, binding.reportproblem, binding.transcribe })
			unused.setVisibility(View.GONE);

		showItems();

		// An optional message from the caller is shown once, after the fields are on screen.
		String message = getIntent().getStringExtra("message");
		if (message != null)
			new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * The body is empty and the parent's implementation is not called from here.
	 */
	@Override
	protected void onResumeCalled() {
	}

	/**
	 * Cancel closes the screen without saving. Done saves and moves on. When there is no support
	 * action bar, neither button is shown.
	 */
	private void initActionBar() {
		CustomActionBarBinding bar = CustomActionBarBinding.inflate(getLayoutInflater());
		bar.retake.setVisibility(View.GONE);
		bar.cancel.setVisibility(View.VISIBLE);
		bar.cancel.setText(R.string.cancel);
		bar.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bar.done.setText(R.string.done);
		bar.done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(bar.getRoot());
		}
	}

	private void initAddButton(TextView button, int labelId, final Type type) {
		button.setText("+ " + getString(labelId));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new address gets a block of its own, so its parts group apart from the others.
				int block = 0;
				for (ScanItem item : items)
					block = Math.max(block, item.getBlock() + 1);
				// The new item does not join items yet. editItem adds it only when it is saved
				// with text.
				editItem(new ScanItem("", type, block), true);
			}
		});
	}

	/** The section a type is shown in; the address parts go to the address section. */
	private LinearLayout containerFor(Type type) {
		// The default branch catches every type not listed here, which sends all the address
		// variants (street, line, city and the like) to the address section.
		switch (type) {
			case OCRElementTypeFirstNameLastName:
			case OCRElementTypeLastNameFirstName:
			case OCRElementTypeFirstName:
			case OCRElementTypeLastName:
				return binding.namecontainer;
			case OCRElementTypeTitle:
				return binding.titlecontainer;
			case OCRElementTypeCompany:
				return binding.companycontainer;
			case OCRElementTypeDepartment:
				return binding.deptcontainer;
			case OCRElementTypePhoneNumber:
			case OCRElementTypePhoneCell:
			case OCRElementTypePhoneWork:
			case OCRElementTypePhoneHome:
			case OCRElementTypePhoneFax:
			case OCRElementTypePhoneOther:
				return binding.phonecontainer;
			case OCRElementTypeEmailAddress:
			case OCRElementTypeEmailWork:
			case OCRElementTypeEmailHome:
				return binding.emailcontainer;
			case OCRElementTypeURL:
				return binding.webcontainer;
			case OCRElementTypeSkype:
			case OCRElementTypeTwitter:
			case OCRElementTypeLinkedin:
				return binding.socialcontainer;
			case OCRElementTypeUnknown:
			case OCRElementTypeCountryCodeString:
			case OCRElementTypeAddedToNotes:
				return binding.ignoredFieldContainer;
			default:
				return binding.addresscontainerReviewScreen;
		}
	}

	/**
	 * Every section is cleared and filled again from items, so this method is safe to call after
	 * any change to the list.
	 */
	private void showItems() {
		LinearLayout[] containers = { binding.namecontainer, binding.titlecontainer, binding.companycontainer, binding.deptcontainer,
				binding.phonecontainer, binding.emailcontainer, binding.webcontainer, binding.socialcontainer,
				binding.addresscontainerReviewScreen, binding.ignoredFieldContainer };
		for (LinearLayout container : containers)
			container.removeAllViews();

		// Address parts are shown one address a block.
		Map<Integer, List<ScanItem>> addresses = new LinkedHashMap<Integer, List<ScanItem>>();
		for (final ScanItem item : items) {
			LinearLayout container = containerFor(item.getType());
			if (container == binding.addresscontainerReviewScreen) {
				List<ScanItem> parts = addresses.get(item.getBlock());
				if (parts == null) {
					parts = new ArrayList<ScanItem>();
					addresses.put(item.getBlock(), parts);
				}
				parts.add(item);
			} else if (!U.isEmpty(item.getData())) {
				ScannedItemBinding row = ScannedItemBinding.inflate(getLayoutInflater(), container, false);
				row.TextMetaData.setText(label(item));
				ScannedItemSimpleStubBinding.bind(row.simpleStub.inflate()).TextData.setText(item.getData());
				row.getRoot().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editItem(item, false);
					}
				});
				container.addView(row.getRoot());
			}
		}
		for (final List<ScanItem> parts : addresses.values()) {
			StringBuilder street = new StringBuilder();
			StringBuilder place = new StringBuilder();
			for (ScanItem part : parts) {
				if (U.isEmpty(part.getData()))
					continue;
				// Street types are joined by line breaks and all other parts by commas. Example:
				// an AddressLine1 part "1 Main St", an Address part "Suite 2" and two other parts
				// "Springfield" and "12345" give the street "1 Main St\nSuite 2" and the place
				// "Springfield, 12345".
				boolean isStreet = part.getType() == Type.OCRElementTypeAddress || part.getType() == Type.OCRElementTypeAddressWork
						|| part.getType() == Type.OCRElementTypeAddressHome || part.getType() == Type.OCRElementTypeAddressLine1;
				StringBuilder sb = isStreet ? street : place;
				if (sb.length() > 0)
					sb.append(isStreet ? "\n" : ", ");
				sb.append(part.getData());
			}
			// A block whose parts are all empty gets no row, so its parts cannot be picked for
			// editing.
			if (street.length() == 0 && place.length() == 0)
				continue;
			ScannedItemBinding row = ScannedItemBinding.inflate(getLayoutInflater(), binding.addresscontainerReviewScreen, false);
			row.TextMetaData.setText(R.string.address);
			ScannedItemAddressStubBinding address = ScannedItemAddressStubBinding.bind(row.addressStub.inflate());
			address.StreetTextData.setText(street);
			address.AddressTextData.setText(place);
			row.getRoot().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickAddressPart(parts);
				}
			});
			binding.addresscontainerReviewScreen.addView(row.getRoot());
		}
	}

	/**
	 * A custom label takes priority. Otherwise the type's string is used, and a type with no
	 * string id gets an empty label.
	 */
	private String label(ScanItem item) {
		if (!U.isEmpty(item.getCustomLabel()))
			return item.getCustomLabel();
		Integer stringId = item.getType().getStringId();
		return stringId != null ? getString(stringId) : "";
	}

	/** An address is edited a part at a time: street, city, state, zip code or country. */
	private void pickAddressPart(final List<ScanItem> parts) {
		// Each part, including an empty one, gets one dialog entry shaped "label: data". The
		// chosen index maps straight back into parts.
		String[] names = new String[parts.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = label(parts.get(i)) + ": " + parts.get(i).getData();
		new AlertDialog.Builder(this).setTitle(R.string.address).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editItem(parts.get(which), false);
			}
		}).show();
	}

	/** Edits an item's text and type, or deletes it; a new item is added when saved with text. */
	private void editItem(final ScanItem item, final boolean isNew) {
		final EditScannedItemBinding edit = EditScannedItemBinding.inflate(getLayoutInflater());
		// Only the visible types are offered. If the item's type is not among them, selected stays
		// at 0, so the first visible type is preselected and is written to the item on save.
		final Type[] types = Type.visibleValues();
		String[] labels = new String[types.length];
		int selected = 0;
		for (int i = 0; i < types.length; i++) {
			labels[i] = getString(types[i].getStringId());
			if (types[i] == item.getType())
				selected = i;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		edit.Category.setAdapter(adapter);
		edit.Category.setSelection(selected);
		edit.EditData.setText(item.getData());
		// The dialog shows the same drawable as the card image above the fields.
		edit.BizCardImageView.setImageDrawable(binding.cardImage.getDrawable());
		edit.SaveChangesButton.setText(R.string.ok);
		edit.DeleteFieldButton.setText(R.string.delete);
		edit.DeleteFieldButton.setVisibility(isNew ? View.GONE : View.VISIBLE);

		final AlertDialog dialog = new AlertDialog.Builder(this).setView(edit.getRoot()).create();
		edit.SaveChangesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, and the item in the list is changed in place. An existing
				// item edited down to empty stays in items. A new item saved empty is dropped.
				String data = edit.EditData.getText().toString().trim();
				item.setData(data);
				item.setType(types[edit.Category.getSelectedItemPosition()]);
				if (isNew && data.length() > 0)
					items.add(item);
				dialog.dismiss();
				showItems();
			}
		});
		edit.DeleteFieldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed and the sections are rebuilt, so the deleted field
				// disappears at once.
				items.remove(item);
				dialog.dismiss();
				showItems();
			}
		});
		dialog.show();
	}

	/**
	 * The shown side gets the edited copies and status 1, while the notes field goes to the first
	 * side. Both done and addOtherSide call this method.
	 */
	private void saveItems() {
		card.setScannedItems(items);
		firstSide.setNotes(binding.notes.getText().toString());
		card.setCardStatus(1);
	}

	private void save() {
		hideKeyboard();
		saveItems();
		// The extra must hold the value "sf_export" itself. FLAG_ACTIVITY_FORWARD_RESULT lets
		// SalesForceActivity's result reach this screen's caller, because this screen finishes
		// right after.
		if ("sf_export".equals(getIntent().getStringExtra("sf_export"))) {
			Intent intent = new Intent(this, SalesForceActivity.class);
			intent.putExtra("card_id", cardId);
			intent.putExtra("batch_export", getIntent().getBooleanExtra("batch_export", false));
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
		} else if (getIntent().getBooleanExtra("isInitialScan", false)) {
			Intent intent = new Intent(this, NextStepActivity.class);
			intent.putExtra("card_id", cardId);
			// With export-after-scan enabled, NextStepActivity receives the same "sf_export"
			// marker.
			if (ScanBizCardApplication.getInstance().isExportAfterScanEnabled())
				intent.putExtra("sf_export", "sf_export");
			startActivity(intent);
		}
		finish();
	}

	/** Scans the side's image again, through the crop screen. */
	private void rescan() {
		// The image is cached in the application for CropActivity. The id sent is the shown side's
		// own id, not cardId, so the rescan works on that side.
		ScanBizCardApplication.getInstance().cacheWorkingImage(card.getCardImage());
		Intent intent = new Intent(this, CropActivity.class);
		intent.putExtra("card_id", card.getId());
		intent.putExtra("isInitialScan", getIntent().getBooleanExtra("isInitialScan", false));
		startActivity(intent);
		finish();
	}

	/** The other side is taken with the camera or imported; its review follows. */
	private void addOtherSide() {
		// Edits are saved before the menu appears, because the snap action closes this screen.
		// cardId, the first side, is passed to setFirstSideId before the new picture is taken or
		// imported.
		saveItems();
		setFirstSideId(cardId);
		// The LinkedHashMap keeps the menu in the order snap, import, cancel. Unlike snap, the
		// import action leaves this screen open.
		Map<Integer, Runnable> actions = new LinkedHashMap<Integer, Runnable>();
		actions.put(R.string.snap_another_photo, new Runnable() {
			@Override
			public void run() {
				takeNewPicture();
				finish();
			}
		});
		actions.put(R.string.import_another_photo, new Runnable() {
			@Override
			public void run() {
				chooseExistingPicture();
			}
		});
		actions.put(R.string.cancel, new Runnable() {
			@Override
			public void run() {
			}
		});
		GoodMenuDialog.showMenu(this, R.string.actions_title, actions);
	}

	/**
	 * Choosing no closes the dialog and leaves the card as it is.
	 */
	private void confirmDelete() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.delete_card)
				.setMessage(R.string.confirm_delete_caadd_tord)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The back side alone goes when it is the side shown; the first side takes both.
						if (card == firstSide)
							firstSide.delete();
						else
							firstSide.deleteOtherSide();
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}
}
