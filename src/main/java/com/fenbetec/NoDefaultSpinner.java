package com.fenbetec;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A Spinner that starts with nothing chosen: after setAdapter (or setSelection(-1)) its field is
 * empty, getSelectedItem() is null and no item is reported selected until one is chosen.
 */
public class NoDefaultSpinner extends Spinner {
	private boolean chosen;

	public NoDefaultSpinner(Context context) {
		super(context);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		chosen = false;
		super.setAdapter(adapter == null ? null : new BlankWhileUnchosen(adapter));
	}

	@Override
	public void setSelection(int position) {
		boolean wasUnchosen = !chosen;
		chosen = position >= 0;
		if (!chosen) {
			requestLayout();
			return;
		}
		// The empty view shown so far must not be reused for the chosen item.
		if (wasUnchosen) removeAllViewsInLayout();
		super.setSelection(position);
	}

	/** INVALID_POSITION while nothing is chosen, so getSelectedItem() is null then. */
	@Override
	public int getSelectedItemPosition() {
		return chosen ? super.getSelectedItemPosition() : INVALID_POSITION;
	}

	/** The caller's adapter, but the closed field is empty while nothing is chosen. */
	private class BlankWhileUnchosen implements SpinnerAdapter {
		private final SpinnerAdapter adapter;

		BlankWhileUnchosen(SpinnerAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = adapter.getView(position, convertView, parent);
			if (!chosen && view instanceof TextView) ((TextView) view).setText("");
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return adapter.getDropDownView(position, convertView, parent);
		}

		@Override public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
		@Override public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
		@Override public int getCount() { return adapter.getCount(); }
		@Override public Object getItem(int position) { return adapter.getItem(position); }
		@Override public long getItemId(int position) { return adapter.getItemId(position); }
		@Override public boolean hasStableIds() { return adapter.hasStableIds(); }
		@Override public int getItemViewType(int position) { return adapter.getItemViewType(position); }
		@Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
		@Override public boolean isEmpty() { return adapter.isEmpty(); }
	}
}
