/*
 * Shows a list of cards through the shared static cardRow, which CardListAdapter also uses for its
 * child rows. The edit flag and the selected card ids kept here are handed to cardRow on every
 * getView. None of the setters refreshes the list, so a change shows only once rows are drawn
 * again.
 */
package com.fenbetec;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenbetec.databinding.ListCardsItemBinding;
import com.fenbetec.salesforce.SalesForceManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The flat card list of ListCardsActivity (the date orders): one list_cards_item row per card, the
 * row's tag being its BizCard. In edit mode each row shows its check box, checked for the selected
 * cards.
 */
public class CardItemsListAdapter extends BaseAdapter {
	private final Context context;
	private final List<BizCard> cards;
	/**
	 * Holds card ids, not positions, so a selection stays with its card when the list order
	 * changes.
	 */
	private final ArrayList<Long> selectedCards = new ArrayList<Long>();
	private boolean edit = false;

	public CardItemsListAdapter(Context context, List<BizCard> cards) {
		this.context = context;
		this.cards = cards;
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the card's own id, so the list's ids follow the card and not its
		// position.
		return cards.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return cardRow(context, cards.get(position), convertView, parent, edit, selectedCards);
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public void setSelectedCard(long cardId) {
		// The contains check keeps each id in the list only once.
		if (!selectedCards.contains(cardId)) {
			selectedCards.add(cardId);
		}
	}

	public void removeSelectedCard(long cardId) {
		// Boxing explicitly picks remove(Object), so the id is removed by value and not used as an
		// index.
		selectedCards.remove(Long.valueOf(cardId));
	}

	public void resetSelectedCardList() {
		selectedCards.clear();
	}

	/**
	 * Fills a list_cards_item row (reusing convertView when it is one) with the card's picture,
	 * name, company and date, its Salesforce mark, and the link to its address-book contact.
	 */
	static View cardRow(final Context context, final BizCard card, View convertView, ViewGroup parent,
			boolean edit, List<Long> selectedCards) {
		// The binding is stored on the root under the layout id; a recycled view that lacks that
		// tag gets a fresh inflate.
		ListCardsItemBinding row = convertView != null && convertView.getTag(R.layout.list_cards_item) != null
				? (ListCardsItemBinding) convertView.getTag(R.layout.list_cards_item)
				: ListCardsItemBinding.inflate(LayoutInflater.from(context), parent, false);
		// The keyed tag holds the binding for reuse, and the plain tag holds the card for click
		// handlers.
		row.getRoot().setTag(R.layout.list_cards_item, row);
		row.getRoot().setTag(card);

		Bitmap image = card.getCardImage();
		if (image != null) {
			row.cardThumbnail.setImageBitmap(image);
		} else {
			// Set in both branches so that a recycled row never keeps the previous card's picture.
			row.cardThumbnail.setImageResource(R.drawable.ic_watermark);
		}
		row.Name.setText(card.getNameAsOnCard());
		row.Company.setText(card.getCompany());
		// Uses the locale's short date format; if the card has no creation date, the field is
		// empty.
		row.Date.setText(card.getCreationDate() == null ? ""
				: DateFormat.getDateInstance(DateFormat.SHORT).format(card.getCreationDate()));

		row.salesforceInfo.setVisibility(SalesForceManager.isSalesForceExported(card) ? View.VISIBLE : View.GONE);
		// These marks are hidden on every bind, so a recycled row cannot show a leftover mark.
		row.sugarInfo.setVisibility(View.GONE);
		row.zohoInfo.setVisibility(View.GONE);
		row.jigsawInfo.setVisibility(View.GONE);
		row.linkedinInfo.setVisibility(View.GONE);
		row.customIcon.setVisibility(View.GONE);

		if (card.getContactId() != null) {
			row.GoToContacts.setVisibility(View.VISIBLE);
			// A new listener is attached on each bind, so a click opens this card's contact and
			// not that of a card the row showed earlier.
			row.GoToContacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, card.getContactId()));
				}
			});
		} else {
			row.GoToContacts.setVisibility(View.GONE);
		}

		boolean selected = selectedCards.contains(card.getId());
		row.CardCheckBox.getRoot().setVisibility(edit ? View.VISIBLE : View.GONE);
		// Outside edit mode the row is never checked, even for cards still in the selection list.
		row.getRoot().setChecked(edit && selected);
		// The mask keeps the color's RGB and cuts its alpha; an opaque color 0xFFRRGGBB becomes
		// 0x33RRGGBB, about 20% opacity.
		row.getRoot().setBackgroundColor(edit && selected ? context.getResources().getColor(R.color.blue) & 0x33FFFFFF
				: Color.TRANSPARENT);
		return row.getRoot();
	}
}
