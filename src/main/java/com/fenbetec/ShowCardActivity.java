/*
 * Shows one card. onCreate loads the card once and wires the buttons; onResume calls showCard
 * every time, so each section is rebuilt from the card's current items. showItems and
 * showAddresses fill the sections with rows made by addRow, and tapping a row goes through open.
 * shownSide decides which side's picture showImage and zoom use. The add-contact result is stored
 * on the card in onActivityResult, so the next tap on the address-book button opens that contact.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fenbetec.databinding.CardEmailDetailBinding;
import com.fenbetec.databinding.CardFullScreenBinding;
import com.fenbetec.databinding.ShowCardBinding;
import com.fenbetec.util.Toaster;

import java.util.HashMap;
import java.util.List;

/**
 * Shows one card (extra card_id): its picture, which can be zoomed and flipped to the other side,
 * and its fields by section, each row opening what it names (dial, e-mail, web page, map). The
 * address-book button adds the card to the contacts, or opens its contact once added; More offers
 * edit, export and delete.
 */
public class ShowCardActivity extends ParentActionBarActivity implements View.OnClickListener {
	/**
	 * Matched in onActivityResult to recognise the AddToContactsActivity result.
	 */
	private static final int REQUEST_ADD_CONTACT = 1001;

	private ShowCardBinding binding;
	private BizCard card;
	/**
	 * Toggled by the flip button. It changes only the picture; the field sections are always read
	 * from card.
	 */
	private boolean showingOtherSide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = ShowCardBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initializeActionBar(true);

		// The card object is kept for the activity's life, and every redraw reads from it.
		card = BizCard.instance(getIntent().getLongExtra("card_id", -1));

		binding.more.setOnClickListener(this);
		binding.nab.setOnClickListener(this);
		binding.zoomcard.setOnClickListener(this);
		binding.CardWebView.setOnClickListener(this);
		binding.flipcard.setOnClickListener(this);
		binding.flipcard.setText(R.string.menu_flip);
		binding.merge.setVisibility(View.GONE);
		binding.transcribe.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The card may have been edited on another screen.
		showCard();
	}

	private void showCard() {
		setActionTitle(card.getNameAsOnCard());
		showImage();
		// The flip button appears only when the card has another side.
		binding.flipcard.setVisibility(card.getOtherSideId() != null ? View.VISIBLE : View.GONE);

		// A null scheme makes rows that cannot be tapped. Phones get "tel:", e-mails "mailto:",
		// and websites the empty scheme, which showItems treats as a web link.
		showItems(binding.namelayout, binding.namecontainer, card.getAllNames(), null);
		showItems(binding.companylayout, binding.companycontainer, card.getAllCompany(), null);
		showItems(binding.titlelayout, binding.titlecontainer, card.getAllTitle(), null);
		showItems(binding.deptlayout, binding.deptcontainer, card.getAllDepertment(), null);
		showItems(binding.phonelayout, binding.phonecontainer, card.getPhones(), "tel:");
		showItems(binding.emaillayout, binding.emailcontainer, card.getEmailItems(), "mailto:");
		showItems(binding.weblayout, binding.webcontainer, card.getWebsiteItems(), "");
		showItems(binding.sociallayout, binding.socialcontainer, card.getSocialItems(), null);
		showAddresses();

		String notes = card.getNotes();
		binding.notes.setText(notes);
		binding.noteslayout.setVisibility(U.isEmpty(notes) ? View.GONE : View.VISIBLE);
		binding.notes.setVisibility(U.isEmpty(notes) ? View.GONE : View.VISIBLE);

		// A card with no folder shows Folder.SPECIAL_TYPE_DEFAULT. If the store returns no name
		// for a folder id, the folder row is hidden.
		Long folderId = ScanBizCardApplication.getInstance().getDataStore().getFolderId(card.getId());
		String folderName = folderId == null ? Folder.SPECIAL_TYPE_DEFAULT
				: ScanBizCardApplication.getInstance().getDataStore().getFolderName(folderId);
		binding.foldername.setText(folderName);
		binding.folderlayout.setVisibility(folderName == null ? View.GONE : View.VISIBLE);
		binding.foldername.setVisibility(folderName == null ? View.GONE : View.VISIBLE);
	}

	private BizCard shownSide() {
		Long otherId = card.getOtherSideId();
		// With no other side, this falls back to card even while the flag is set.
		return showingOtherSide && otherId != null ? BizCard.instance(otherId) : card;
	}

	private void showImage() {
		Bitmap image = shownSide().getCardImage();
		if (image != null) {
			binding.CardWebView.setImageBitmap(image);
		} else {
			// With no picture, the watermark drawable is shown instead.
			binding.CardWebView.setImageResource(R.drawable.ic_watermark);
		}
	}

	/**
	 * One card_email_detail row per item (its type and value) in container; section and container
	 * are hidden when there is none. With a scheme, tapping a row opens scheme + value.
	 */
	private void showItems(View section, LinearLayout container, List<ScanItem> items, final String scheme) {
		// Needed because showCard runs on every resume; without it, the rows would pile up again
		// each time.
		container.removeAllViews();
		for (ScanItem item : items) {
			final String value = item.getData();
			String type = item.getCustomLabel();
			// A custom label wins; otherwise the type's label is used. A type without a label
			// leaves the row's type text null.
			if (U.isEmpty(type) && item.getType().getStringId() != null) {
				type = getString(item.getType().getStringId());
			}
			View row = addRow(container, type, value);
			if (scheme != null) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						open(scheme.length() == 0 && !value.startsWith("http") ? "http://" + value : scheme + value);
					}
				});
			}
		}
		section.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
		container.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/** One row per address: street, city, state, zip and country on separate lines; tapping maps it. */
	private void showAddresses() {
		// Cleared for the same reason as in showItems.
		binding.addresscontainer.removeAllViews();
		HashMap<Integer, ScanItem[]> addresses = card.getAddresses1();
		// Rows follow the HashMap's iteration order, not the key order.
		for (ScanItem[] parts : addresses.values()) {
			StringBuilder text = new StringBuilder();
			String type = null;
			for (ScanItem part : parts) {
				// Null and empty parts are skipped. The first part that has text gives the row its
				// label.
				if (part != null && !U.isEmpty(part.getData())) {
					if (text.length() > 0) {
						text.append("\n");
					}
					text.append(part.getData());
					if (type == null) {
						type = getString(part.getType().getStringId());
					}
				}
			}
			final String address = text.toString();
			addRow(binding.addresscontainer, type, address).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Newlines become spaces before encoding, e.g. "1 Main St\nSpringfield" opens
					// "geo:0,0?q=1%20Main%20St%20Springfield".
					open("geo:0,0?q=" + Uri.encode(address.replace('\n', ' ')));
				}
			});
		}
		binding.addresslayout.setVisibility(addresses.isEmpty() ? View.GONE : View.VISIBLE);
		binding.addresscontainer.setVisibility(addresses.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private View addRow(LinearLayout container, String type, String value) {
		// Inflated against container for its layout parameters but not attached, so the addView
		// call below adds it exactly once.
		CardEmailDetailBinding row = CardEmailDetailBinding.inflate(getLayoutInflater(), container, false);
		row.type.setText(type);
		row.value.setText(value);
		container.addView(row.getRoot());
		return row.getRoot();
	}

	private void open(String uri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			// When no app handles the URI, a toast shows the URI instead of an exception ending
			// the activity.
			Toaster.t(this, uri);
		}
	}

	@Override
	public void onClick(View v) {
		// Zoom is the fallback branch, reached by both zoomcard and CardWebView, which are the
		// other views with this listener.
		if (v == binding.more) {
			showActions();
		} else if (v == binding.nab) {
			// Once a contact URI is stored, the button opens it; until then it starts
			// AddToContactsActivity and waits for the result.
			Uri contact = card.getContactId();
			if (contact != null) {
				open(contact.toString());
			} else {
				Intent intent = new Intent(this, AddToContactsActivity.class);
				intent.putExtra("card_id", card.getId());
				startActivityForResult(intent, REQUEST_ADD_CONTACT);
			}
		} else if (v == binding.flipcard) {
			// Only the picture is redrawn; the sections stay as they are.
			showingOtherSide = !showingOtherSide;
			showImage();
		} else {
			zoom();
		}
	}

	/** The picture full screen, zoomable; back closes it. */
	private void zoom() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		CardFullScreenBinding full = CardFullScreenBinding.inflate(getLayoutInflater());
		Bitmap image = shownSide().getCardImage();
		// Without a picture, the full-screen layout keeps its own default.
		if (image != null) {
			full.CardWebView.setImageBitmap(image);
		}
		full.back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(full.getRoot());
		dialog.show();
	}

	private void showActions() {
		// The array order fixes the index checks below: 0 edits, 1 exports, and any other index
		// deletes.
		final String[] actions = { getString(R.string.menu_edit_card), getString(R.string.export),
				getString(R.string.delete_card) };
		new AlertDialog.Builder(this).setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(ShowCardActivity.this, ReviewScannedDataActivity.class);
					intent.putExtra("card_id", card.getId());
					intent.putExtra("edit_card", true);
					startActivity(intent);
				} else if (which == 1) {
					Intent intent = new Intent(ShowCardActivity.this, ForwardExportActivity.class);
					intent.putExtra("card_id", card.getId());
					intent.putExtra("screen_view", "show_card");
					startActivity(intent);
				} else {
					confirmDelete();
				}
			}
		}).show();
	}

	private void confirmDelete() {
		new AlertDialog.Builder(this).setTitle(R.string.delete_card)
				.setMessage(R.string.confirm_delete_caadd_tord)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// RESULT_OK tells the calling screen that the card was deleted before this
						// one closes.
						card.delete();
						setResult(RESULT_OK);
						finish();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result that carries a data URI is stored, whatever its result code. The stored
		// contact is then used by the address-book button.
		if (requestCode == REQUEST_ADD_CONTACT && data != null && data.getData() != null) {
			card.setContactId(data.getData());
		}
	}
}
