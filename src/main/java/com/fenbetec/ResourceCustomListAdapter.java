package com.fenbetec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A list adapter over objects whose rows are inflated from one layout resource and filled by
 * bindView, as ResourceCursorAdapter does for cursor rows.
 */
public abstract class ResourceCustomListAdapter<T> extends ArrayAdapter<T> {
	private final int layout;

	public ResourceCustomListAdapter(Context context, int layout, List<T> objects) {
		super(context, layout, objects);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		bindView(getContext(), view, getItem(position));
		return view;
	}

	/** Fills a row view for item. */
	protected abstract void bindView(Context context, View view, T item);
}
