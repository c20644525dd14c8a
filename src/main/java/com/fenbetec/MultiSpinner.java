package com.fenbetec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Spinner for a multi-select picklist: a tap opens a dialog with a check box per item, and the
 * field shows the chosen items joined by "; ". Values are given and read as Salesforce writes a
 * multi-select value, "A;B".
 */
public class MultiSpinner extends Spinner {
	private final List<String> items = new ArrayList<String>();
	private final Set<String> selected = new HashSet<String>();
	/** True while the selection comes from setSelectedValues (or the constructor) with values. */
	private boolean defaultSet;

	public MultiSpinner(Context context, String selectedValues) {
		super(context);
		setSelectedValues(selectedValues);
	}

	/** Chooses the items named in values ("A;B"); null or "" chooses none. */
	public void setSelectedValues(String values) {
		selected.clear();
		if (values != null) {
			for (String v : values.split(";")) {
				if (v.trim().length() > 0) selected.add(v.trim());
			}
		}
		defaultSet = !selected.isEmpty();
		showSelection();
	}

	public boolean isDefaultSet() {
		return defaultSet;
	}

	/** The items of adapter become the choices; chosen values not among them are not reported. */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		items.clear();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			items.add(String.valueOf(adapter.getItem(i)));
		}
		showSelection();
	}

	/** The chosen items in list order, joined by delimiter; "" when none. */
	public String getSelectedItemsDelimited(String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (selected.contains(item)) {
				if (sb.length() > 0) sb.append(delimiter);
				sb.append(item);
			}
		}
		return sb.toString();
	}

	@Override
	public boolean performClick() {
		final boolean[] checked = new boolean[items.size()];
		for (int i = 0; i < checked.length; i++) checked[i] = selected.contains(items.get(i));
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items.toArray(new CharSequence[0]), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) selected.add(items.get(i));
							else selected.remove(items.get(i));
						}
						showSelection();
					}
				}).show();
		return true;
	}

	private void showSelection() {
		super.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				Arrays.asList(getSelectedItemsDelimited("; "))));
	}
}
