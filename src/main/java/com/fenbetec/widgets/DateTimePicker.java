/*
 * Shows a dialog with a date picker above a time picker, both preset from one Calendar. On OK it
 * writes the picked minute back into that Calendar and hands the listener the moment broken into
 * parts; on Cancel it only calls onCancel. Because the Calendar lives as long as the picker, a
 * later showDialog opens on the last confirmed moment unless setDate changed it.
 */
package com.fenbetec.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.fenbetec.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A dialog that picks a date and a time together and hands the result to its listener with the
 * parts callers may want already worked out.
 */
public class DateTimePicker {

	public interface ICustomDateTimeListener {
		void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName,
				String monthShortName, int monthNumber, int date, String weekDayFullName,
				String weekDayShortName, int hour24, int hour12, int min, int sec, String AM_PM);

		void onCancel();
	}

	private final Activity activity;
	private final ICustomDateTimeListener listener;
	/**
	 * setDate, showDialog and notifySet all share this Calendar. onSet receives this same object,
	 * so a later OK or setDate also changes a Calendar the listener kept.
	 */
	private final Calendar calendar = Calendar.getInstance();

	public DateTimePicker(Activity activity, ICustomDateTimeListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/** The moment the dialog opens on; now when never set. */
	public void setDate(Date date) {
		calendar.setTime(date);
	}

	public void showDialog() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final DatePicker datePicker = new DatePicker(activity);
		final TimePicker timePicker = new TimePicker(activity);
		// Calendar and DatePicker both count months from 0, so the month needs no shift.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));
		layout.addView(datePicker);
		layout.addView(timePicker);

		new AlertDialog.Builder(activity)
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getHour(), timePicker.getMinute(), 0);
						// set(...) leaves milliseconds as they were when calendar was created.
						// Clearing them makes getTime land on a whole minute.
						calendar.set(Calendar.MILLISECOND, 0);
						notifySet();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The calendar keeps its earlier value.
						listener.onCancel();
					}
				})
				.show();
	}

	private void notifySet() {
		Date date = calendar.getTime();
		// HOUR runs from 0 to 11, and 0 is shown as 12. For example, 00:30 gives hour12 12 and
		// "AM", while 13:05 gives 1 and "PM".
		int hour12 = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
		// Names always come in US English whatever the device locale, such as "September"/"Sep"
		// and "Tuesday"/"Tue". monthNumber is Calendar.MONTH, so January is 0. sec is always 0
		// after the dialog.
		listener.onSet(calendar, date, calendar.get(Calendar.YEAR),
				new SimpleDateFormat("MMMM", Locale.US).format(date),
				new SimpleDateFormat("MMM", Locale.US).format(date),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new SimpleDateFormat("EEEE", Locale.US).format(date),
				new SimpleDateFormat("EEE", Locale.US).format(date),
				calendar.get(Calendar.HOUR_OF_DAY), hour12, calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND), calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
	}
}
