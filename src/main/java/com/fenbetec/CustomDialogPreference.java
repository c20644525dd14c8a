package com.fenbetec;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A preference row that asks for confirmation in a dialog and runs the confirm listener when the
 * positive button is pressed. It stores no value.
 */
@SuppressWarnings("deprecation")
public class CustomDialogPreference extends DialogPreference {

	private DialogInterface.OnClickListener confirmListener;

	public CustomDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreferenceConfirmListener(DialogInterface.OnClickListener listener) {
		confirmListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_POSITIVE && confirmListener != null) {
			confirmListener.onClick(dialog, which);
		}
	}
}
