/*
 * Feeds an expandable list from GroupCards, with one header per group showing its title in the
 * platform's simple list item. Each child card is drawn by CardItemsListAdapter.cardRow, together
 * with this adapter's own edit flag and selected card ids. That selection is kept apart from the
 * flat adapter's, and the setters do not redraw the list.
 */
package com.fenbetec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The grouped card list of ListCardsActivity (name and company orders): one group per letter
 * section, its cards as list_cards_item rows (see CardItemsListAdapter.cardRow).
 */
public class CardListAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final List<GroupCards> groups;
	private final ArrayList<Long> selectedCards = new ArrayList<Long>();
	private boolean edit = false;

	public CardListAdapter(Context context, List<GroupCards> groups) {
		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is only its position, so it shifts whenever groups are added or removed.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is the card's own id, as in the flat list.
		return groups.get(groupPosition).getItems().get(childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		// Reports ids as not stable, so the list does not use them to match groups or children
		// again after the data changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled header is reused; its title is still set on every call, because the view
			// may have shown another group.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(groups.get(groupPosition).getGroupTitle());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Children are BizCards, so the cast holds, and each row takes its checked state from this
		// adapter's selection.
		return CardItemsListAdapter.cardRow(context, (BizCard) getChild(groupPosition, childPosition), convertView, parent,
				edit, selectedCards);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child clicks through to the list's child click listener.
		return true;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public void setSelectedCard(long cardId) {
		// The contains check keeps each card id in the selection only once.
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
}
