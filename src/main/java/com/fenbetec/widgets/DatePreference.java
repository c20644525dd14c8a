package com.fenbetec.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A preference that picks a date in a dialog. It takes its value as "yyyy.MM.dd" (or with '-'
 * separators) and reports a picked date as "yyyy-MM-dd", the form Salesforce date fields use.
 */
@SuppressWarnings("deprecation")
public class DatePreference extends DialogPreference {

	private String value;
	private DatePicker picker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The Calendar for text in either form; today when the text is empty or not a date. */
	static Calendar toCalendar(String text, String pattern) {
		Calendar calendar = Calendar.getInstance();
		if (text != null) {
			try {
				calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(text.replace("-", ".")));
			} catch (ParseException e) {
				// keeps today
			}
		}
		return calendar;
	}

	@Override
	protected View onCreateDialogView() {
		picker = new DatePicker(getContext());
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		Calendar calendar = toCalendar(value, "yyyy.MM.dd");
		picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult) return;
		Calendar calendar = Calendar.getInstance();
		calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		String newValue = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
		if (callChangeListener(newValue)) {
			value = newValue;
			persistString(newValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		value = restorePersistedValue ? getPersistedString(value) : (String) defaultValue;
	}
}
