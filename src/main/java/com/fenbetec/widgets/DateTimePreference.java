/*
 * Builds a dialog with a date picker and a 24-hour time picker and presets them from the stored
 * string. When the user confirms, it writes back the picked minute as a string. The pickers are
 * created in onCreateDialogView, filled in onBindDialogView and read in onDialogClosed, so the
 * fields are only valid in that order. value holds the string from onSetInitialValue or the last
 * accepted pick.
 */
package com.fenbetec.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A preference that picks a date and a time in a dialog. It takes its value as
 * "yyyy-MM-dd HH:mm:ss" (or with '.' between the date parts) and reports a picked moment as
 * "yyyy-MM-dd HH:mm:ss", which the Salesforce export turns into its date-time form.
 */
@SuppressWarnings("deprecation")
public class DateTimePreference extends DialogPreference {

	private String value;
	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(getContext());
		timePicker = new TimePicker(getContext());
		// 24-hour view matches the HH hours of the string written back.
		timePicker.setIs24HourView(true);
		layout.addView(datePicker);
		layout.addView(timePicker);
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// value may be the persisted string, the XML default or the last accepted pick.
		Calendar calendar = DatePreference.toCalendar(value, "yyyy.MM.dd HH:mm:ss");
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancelling leaves value and the stored string untouched.
		if (!positiveResult) return;
		Calendar calendar = Calendar.getInstance();
		// Seconds are set to 0, so a pick of 14:07 is written with time part "14:07:00".
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getHour(), timePicker.getMinute(), 0);
		String newValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
		// If a change listener rejects the new string, neither value nor the persisted string
		// changes.
		if (callChangeListener(newValue)) {
			value = newValue;
			persistString(newValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default stays a raw string; it is null when the attribute is absent.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// On restore, the current value is the fallback when nothing was persisted yet.
		value = restorePersistedValue ? getPersistedString(value) : (String) defaultValue;
	}
}
