package com.fenbetec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;

import java.util.Arrays;
import java.util.List;

/**
 * A list preference whose dialog lets several entries be checked. Its value is one String: the
 * checked entry values in list order joined by ";" (the Salesforce multi-picklist form), "" when
 * none is checked.
 */
@SuppressWarnings("deprecation")
public class MultiSelectListPreference extends ListPreference {

	static final String SEPARATOR = ";";
	private boolean[] checked;

	public MultiSelectListPreference(Context context) {
		super(context);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		List<String> current = Arrays.asList(getValue() == null ? new String[0] : getValue().split(SEPARATOR));
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			checked[i] = current.contains(values[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) return;
		CharSequence[] values = getEntryValues();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (checked[i]) {
				if (value.length() > 0) value.append(SEPARATOR);
				value.append(values[i]);
			}
		}
		if (callChangeListener(value.toString())) {
			setValue(value.toString());
		}
	}
}
