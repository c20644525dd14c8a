/*
 * ArrayAdapter of text rows that sets the face from CBFont.TYPEFACE.museoSans300() on each row, in
 * the closed spinner and in its drop-down list.
 */
package com.elrito.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrito.util.CBFont;

/**
 * Spinner adapter over a string-array resource whose rows use the app's light font.
 */
public class CBSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public CBSpinnerAdapter(Context context, int resource, CharSequence[] objects) {
        super(context, resource, objects);
    }

    public static CBSpinnerAdapter createFromResource(Context context, int textArrayResId, int textViewResId) {
        // textViewResId is a layout, not a view id: its root must be a TextView, since the base
        // adapter then fills the whole view and the casts below rely on it.
        return new CBSpinnerAdapter(context, textViewResId, context.getResources().getTextArray(textArrayResId));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(CBFont.TYPEFACE.museoSans300());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down uses the same layout unless setDropDownViewResource sets another, which
        // must also be a TextView.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(CBFont.TYPEFACE.museoSans300());
        return view;
    }
}
