/*
 * Lets the user create or edit a calendar reminder that is linked to one or more contacts. The
 * "type" extra chooses the mode. Add and card modes build a new Reminder with default start and
 * end times, and card mode also prefills it from a BizCard. Edit mode (2) loads a stored reminder
 * by id. The date and time pickers change the fromDate and toDate calendars, and setFromdate and
 * setTodate copy each change into the reminder and the labels. configureAccounts fills the
 * calendar spinner, and onDoneCalled checks the form before it adds or updates the event and
 * stores its contacts.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;

import com.fenbetec.Reminder.ReminderConatct;
import com.fenbetec.util.SBCAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AddReminderActivity extends ParentActionBarActivity implements
		OnClickListener {

	/**
	 * Request code for the contact picker started in onClick; onActivityResult only handles
	 * results that carry this code.
	 */
	private static final int PICK_CONTACT = 1000;
	/**
	 * Values of the "type" extra. Edit mode is tested as the literal 2 in onCreate and as
	 * TYPE_EDIT in onDoneCalled.
	 */
	public final static int TYPE_ADD = 1;
	public final static int TYPE_EDIT = 2;
	public final static int TYPE_CARD = 3;
	/**
	 * Holds the "type" extra, or 0 when the extra is absent. It picks the setup branch in
	 * onCreate, the spinner preselection, the save path and the analytics event name.
	 */
	private int SCREEN_MODE = 0;
	/**
	 * Only set when the "card" extra is above 0. Once set, it prefills the form and gets the new
	 * event URI after an add.
	 */
	BizCard card = null;
	private Spinner spinnerAccounts = null;
	private Reminder reminder = null;
	/**
	 * Working copies of the start and end; every change is pushed into reminder and the labels
	 * through setFromdate or setTodate.
	 */
	private Calendar fromDate = null;
	private Calendar toDate = null;
	private TextView fromDateTxt = null, fromTimeTxt = null;
	private EditText toDateTxt = null, toTimeTxt = null;
	/**
	 * Parallel lists: the same index names and identifies one calendar. The spinner adapter is
	 * built from accountName, so a spinner position also indexes accountID.
	 */
	ArrayList<String> accountName = new ArrayList<String>();
	ArrayList<Integer> accountID = new ArrayList<Integer>();
	/**
	 * True unless the system TIME_12_24 setting is "12" or empty, for example "24" gives true; it
	 * picks both the picker mode and the label format.
	 */
	boolean is24HourView = false;
	// the "to" listeners only act once per dialog opened from onClick
	private boolean isCodeExecutionNeeded = false;
	/**
	 * Set when the primary calendar query throws. onDoneCalled then saves through
	 * CommonUtils.AddtoCalendar and skips the per-contact rows.
	 */
	private boolean isHTC=false;
	
	

	private boolean addreminderInLiteVersion=true;

	/**
	 * The reminder must exist before setFromdate and setTodate run, because both write into it.
	 * configureAccounts runs last, because in edit mode it selects the loaded reminder's account.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_reminder);
		initializeActionBar(true);
		setActionTitle("Add Reminder");

		SCREEN_MODE = getIntent().getIntExtra("type", 0);
		findViewById(R.id.done).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		fromDateTxt = (TextView) findViewById(R.id.frmDate);
		fromDateTxt.setOnClickListener(this);
		findViewById(R.id.contact_list).setOnClickListener(this);
		fromTimeTxt = (TextView) findViewById(R.id.frmTime);
		fromTimeTxt.setOnClickListener(this);
		toDateTxt = (EditText) findViewById(R.id.toDate);
		toDateTxt.setOnClickListener(this);
		toTimeTxt = (EditText) findViewById(R.id.toTime);
		toTimeTxt.setOnClickListener(this);
		((EditText) findViewById(R.id.title)).setFilters((new InputFilter[]{CommonUtils.getFilterSmileys()}));
		((EditText) findViewById(R.id.location)).setFilters((new InputFilter[]{CommonUtils.getFilterSmileys()}));
		((EditText) findViewById(R.id.description)).setFilters((new InputFilter[]{CommonUtils.getFilterSmileys()}));
		
		// Swaps the action bar for a custom view that holds the calendar spinner; spinnerAccounts
		// must be assigned before configureAccounts fills it.
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View v = LayoutInflater.from(this).inflate(
				R.layout.custom_reminder_action_bar, null);
		spinnerAccounts = (Spinner) v.findViewById(R.id.accounts);
		actionbar.setCustomView(v);

		// A null or empty setting counts as 12-hour; any other value than "12" (case-insensitive)
		// counts as 24-hour.
		String value = Settings.System.getString(getContentResolver(),
				Settings.System.TIME_12_24);
		is24HourView = !CommonUtils.isEmpty(value) ? !value
				.equalsIgnoreCase("12") : false;

		// New-reminder branch. The start comes from CommonUtils.getNextDayDate(0) and the end from
		// getNextDayDate(15), and both are written into the new reminder.
		if (SCREEN_MODE == TYPE_CARD || SCREEN_MODE == TYPE_ADD) {
			reminder = new Reminder();
			fromDate = Calendar.getInstance();
			fromDate.setTimeInMillis(CommonUtils.getNextDayDate(0));
			setFromdate(fromDate.getTimeInMillis());
			toDate = Calendar.getInstance();
			toDate.setTimeInMillis(CommonUtils.getNextDayDate(15));
			setTodate(toDate.getTimeInMillis());
			// A card id of 0 or less (also the default when the extra is missing) skips the card
			// prefill.
			long card_id = getIntent().getLongExtra("card", 0);
			if (card_id > 0) {
				card = BizCard.instance(card_id);
				configureCard();
			}
			
			// Preselects both alert spinners from saved preferences, with defaults "None" and "15
			// minutes before", mapped to positions by CommonUtils.getReminderInterval.
			String alarmSetting =ScanBizCardApplication.getInstance().getSharedPreferences().getString("reminder_alert",
					"None");
			((Spinner) findViewById(R.id.alarmBefore)).setSelection(CommonUtils.getReminderInterval(this,alarmSetting));
			
			String secondAlarmSetting = ScanBizCardApplication.getInstance().getSharedPreferences().getString(
							"reminder_second_alert", "15 minutes before");
			((Spinner) findViewById(R.id.secondalarmBefore)).setSelection(CommonUtils.getReminderInterval(this, secondAlarmSetting));
			
		} else if (SCREEN_MODE == 2) {
			int id = getIntent().getIntExtra("reminder_id", 0);
			reminder = ScanBizCardApplication.getInstance().getDataStore()
					.getReminderByID(id);

			fromDate = Calendar.getInstance();
			fromDate.setTimeInMillis(reminder.getFromDate());
			setFromdate(fromDate.getTimeInMillis());
			toDate = Calendar.getInstance();
			toDate.setTimeInMillis(reminder.getToDate());
			setTodate(reminder.getToDate());
			// configureReminder sets the same start and end again, then fills the remaining
			// fields.
			configureReminder();

		}
		configureAccounts();
	}

	/**
	 * Alert spinner positions are restored straight from the stored values, which onDoneCalled
	 * saves as spinner positions. Each contact becomes a button, and tapping a button removes that
	 * contact from the reminder and from the layout.
	 */
	private void configureReminder() {
		((TextView) findViewById(R.id.title)).setText(reminder.getTitle());
		((TextView) findViewById(R.id.location)).setText(reminder
				.getLocation());
		setFromdate(reminder.getFromDate());
		setTodate(reminder.getToDate());

		((Spinner) findViewById(R.id.alarmBefore)).setSelection(reminder
				.getAlertTime());
		((Spinner) findViewById(R.id.secondalarmBefore)).setSelection(reminder
				.getSecondAlertTime());

		((TextView) findViewById(R.id.description)).setText(reminder
				.getDescription());
		final LinearLayout text = (LinearLayout) findViewById(R.id.contact_list);
		// Clears old buttons first so that a rebuild does not duplicate them.
		text.removeAllViews();
		ArrayList<ReminderConatct> contacts = reminder.getContact();

		for (final ReminderConatct con : contacts) {
			// Final copy captured by the listener, so each button removes its own contact object.
			final ReminderConatct removable = con;
			Button button = new Button(this);
			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(params);
			button.setText(con.getName());
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					reminder.getContact().remove(removable);
					text.removeView(v);

				}
			});
			text.addView(button);
		}
		
	}

	/**
	 * Reads visible calendars (id, display name) from the calendar provider. Any exception moves
	 * to a second query on the URI base from CommonUtils.getCalendarUriBase, using the "name"
	 * column and "selected=1", and sets isHTC. Both lists are appended to and never cleared.
	 */
	void configureAccounts() {

		try {
			Cursor cursor = getContentResolver()
					.query(Uri
							.parse("content://com.android.calendar/calendars"),
									new String[] { "_id", "calendar_displayName" }, "visible='1'",
							null, null);

			// A null cursor throws here as well, so it also lands in the fallback branch.
			while (cursor.moveToNext()) {
				accountName.add(cursor.getString(1));
				accountID.add(cursor.getInt(0));
			}

		} catch (Exception e) {
			// From here on the whole activity uses the fallback save path in onDoneCalled.
			isHTC = true;
			String[] projection = new String[] { 
					"_id", "name" }; 
			String contentProvider = CommonUtils.getCalendarUriBase(); 
			Uri calendars = Uri.parse(contentProvider + "calendars");
            Cursor managedCursor =
                getContentResolver().query(calendars,
                        projection,
                        "selected=1",
                        null,
                        null);
            if (managedCursor!= null) {
                while (managedCursor.moveToNext()) {

                    // Rows with an empty name are skipped entirely, so the two lists stay the same
                    // length.
                    String cal_id = managedCursor.getString(1);
                    if (!CommonUtils.isEmpty(cal_id)) {
                    	accountID.add(managedCursor.getInt(0));
                    	accountName.add(managedCursor.getString(1));
                    } 
                }
            }
		}

		// With no calendars the spinner gets no adapter, so its selected position stays -1 and
		// onDoneCalled shows the configure-account dialog.
		if (!accountName.isEmpty()) {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, accountName);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAccounts.setAdapter(dataAdapter);

			if (SCREEN_MODE == TYPE_ADD || SCREEN_MODE == TYPE_CARD) {
				// preselect default calender here
				String calendarName = ScanBizCardApplication.getInstance().getSharedPreferences().getString(
						"reminder_target_calender", "My Calendar");
				// Matches the preferred calendar by display name, default "My Calendar"; with no
				// match the spinner keeps its first item.
				int index = accountName.indexOf(calendarName);
				if (index >= 0) {
					spinnerAccounts.setSelection(index);
				}
			} else {
				// Edit mode finds the position by the stored account id, using the parallel
				// accountID list.
				spinnerAccounts.setSelection(accountID.indexOf(reminder
						.getAccount()));
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dispatches by view id. Each picker opens at the current value of its calendar. The contact
	 * list area also acts as the button that adds a contact.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.done) {
			onDoneCalled();
		} else if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.frmDate) {
			DatePickerDialog d = new DatePickerDialog(this,
					fromDateListener, fromDate.get(Calendar.YEAR),
					fromDate.get(Calendar.MONTH),
					fromDate.get(Calendar.DAY_OF_MONTH));
			d.show();
		} else if (v.getId() == R.id.frmTime) {
			AlertDialog d = getTimePickerDialog(this, fromTimeListener,
					fromDate.get(Calendar.HOUR_OF_DAY),
					fromDate.get(Calendar.MINUTE), is24HourView);
			d.show();
		} else if (v.getId() == R.id.toDate) {
			DatePickerDialog d = new DatePickerDialog(this, toDateListener,
					toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH),
					toDate.get(Calendar.DAY_OF_MONTH));
			// Armed just before showing, so toDateListener handles one confirmation of this
			// dialog.
			isCodeExecutionNeeded = true;
			d.show();
		} else if (v.getId() == R.id.toTime) {
			AlertDialog d = getTimePickerDialog(this, toTimeListener,
					toDate.get(Calendar.HOUR_OF_DAY), toDate.get(Calendar.MINUTE),
					is24HourView);
			isCodeExecutionNeeded = true;
			d.show();
		} else if (v.getId() == R.id.contact_list) {
			// The picked contact comes back in onActivityResult under PICK_CONTACT.
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
		}

	}

	/**
	 * Moves the end to the chosen day as well, keeping the end's time of day. Example: start 10:00
	 * and end 10:15 on the 3rd; picking the 5th gives 10:00 and 10:15 on the 5th. The end is not
	 * checked against the start here.
	 */
	private OnDateSetListener fromDateListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			fromDate.set(Calendar.YEAR, selectedYear);
			fromDate.set(Calendar.MONTH, selectedMonth);
			fromDate.set(Calendar.DATE, selectedDay);
			setFromdate(fromDate.getTimeInMillis());

			// also move to date for suggestion
			toDate.set(Calendar.YEAR, selectedYear);
			toDate.set(Calendar.MONTH, selectedMonth);
			toDate.set(Calendar.DATE, selectedDay);
			setTodate(toDate.getTimeInMillis());
		}
	};

	/**
	 * Sets the start time and puts the end 15 minutes later on the end's own date. Calendar is
	 * lenient by default, so 10:50 sets minute 65, which normalizes to 11:05.
	 */
	private OnTimeSetListener fromTimeListener = new OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {

			fromDate.set(Calendar.HOUR_OF_DAY, selectedHour);
			// also move to time for suggestion!
			toDate.set(Calendar.HOUR_OF_DAY, selectedHour);
			fromDate.set(Calendar.MINUTE, selectedMinute);
			setFromdate(fromDate.getTimeInMillis());

			// also move to time for suggestion!
			toDate.set(Calendar.MINUTE, selectedMinute + 15);
			setTodate(toDate.getTimeInMillis());
		}
	};

	private OnDateSetListener toDateListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {

			if (isCodeExecutionNeeded) {
				isCodeExecutionNeeded = false;
				// Only year, month and day are replaced here, so the other fields of temp come
				// from the current end (toDate).
				Calendar temp = Calendar.getInstance();
				temp.setTimeInMillis(toDate.getTimeInMillis());
				temp.set(Calendar.YEAR, selectedYear);
				temp.set(Calendar.MONTH, selectedMonth);
				temp.set(Calendar.DATE, selectedDay);

				long endT = temp.getTimeInMillis();
				long startT = fromDate.getTimeInMillis();

				// Equal times are rejected too. Example: start on the 5th at 10:00 and end time
				// 10:15; picking the 4th gives a temp of the 4th at 10:15, so the alert shows and
				// toDate stays unchanged.
				if (endT > startT) {
					toDate.set(Calendar.YEAR, selectedYear);
					toDate.set(Calendar.MONTH, selectedMonth);
					toDate.set(Calendar.DATE, selectedDay);
					setTodate(toDate.getTimeInMillis());
				} else {
					showDateAlert();
				}
			}

		}

	};

	/**
	 * Same check as toDateListener, but only the hour and minute change on the end's current date.
	 * Example: both on the 5th with start 10:00; picking 09:30 shows the alert.
	 */
	private OnTimeSetListener toTimeListener = new OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			if (isCodeExecutionNeeded) {
				isCodeExecutionNeeded = false;
				Calendar temp = Calendar.getInstance();
				temp.setTimeInMillis(toDate.getTimeInMillis());
				temp.set(Calendar.HOUR_OF_DAY, selectedHour);
				temp.set(Calendar.MINUTE, selectedMinute);

				long endT = temp.getTimeInMillis();
				long startT = fromDate.getTimeInMillis();

				if (endT > startT) {
					toDate.set(Calendar.HOUR_OF_DAY, selectedHour);
					toDate.set(Calendar.MINUTE, selectedMinute);
					setTodate(toDate.getTimeInMillis());
				} else {
					showDateAlert();
				}
			}
		}
	};

	/**
	 * Builds an AlertDialog that hosts a TimePicker. OK passes the picker's current hour and
	 * minute to the listener, if there is one.
	 */
	public static AlertDialog getTimePickerDialog(Context context,
			final OnTimeSetListener listener, int hour, int minute,
			boolean is24HFormat) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Set Time");

		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(is24HFormat);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

		builder.setView(timePicker);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onTimeSet(timePicker,
									timePicker.getCurrentHour(),
									timePicker.getCurrentMinute());
						}
					}
				});
		// Cancel only dismisses, so the listener is not called and neither calendar changes.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	/**
	 * The rejected pick is not applied; the user has to open the picker again.
	 */
	private void showDateAlert() {
		new AlertDialog.Builder(this).setTitle("")
				.setMessage("Choose an end date/time after the start date/time")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				}).show();
	}

	/**
	 * Checks run in this order: the lite-edition limit, at least one contact, a selected calendar.
	 * Only then are the form fields copied into the reminder and saved.
	 */
	void onDoneCalled() {
		ArrayList<Reminder> reminders = ScanBizCardApplication.getInstance().getDataStore().getReminders();

		boolean liteEdition = VersionUtils.getEdition().equalsIgnoreCase(
				ScanBizCardApplication.getInstance().getString(R.string.lite_edition));

		// In the lite edition, any stored reminder blocks a new add. For example, one stored
		// reminder with TYPE_ADD shows the upgrade dialog, while TYPE_EDIT passes.
		if ((liteEdition) && (reminders != null) && (reminders.size() > 0) && (SCREEN_MODE != TYPE_EDIT)) {
			VersionUtils.showUpgradeDialog(this, R.string.upgarde_reminder);
		} else {
			int size = reminder.getContact().size();
			if (size > 0) {
				// The position is -1 when the spinner has no adapter because no calendar was
				// found.
				int index = spinnerAccounts.getSelectedItemPosition();
				if (index > -1) {

					int id = accountID.get(index);
					reminder.setAccount(id);
					reminder.setAlertTime(((Spinner) findViewById(R.id.alarmBefore))
							.getSelectedItemPosition());
					reminder.setSecondAlertTime(((Spinner) findViewById(R.id.secondalarmBefore))
							.getSelectedItemPosition());
					reminder.setTitle(((EditText) findViewById(R.id.title))
							.getText().toString());
					reminder.setLocation(((EditText) findViewById(R.id.location))
							.getText().toString());
					reminder.setDescription(((EditText) findViewById(R.id.description))
							.getText().toString());
					
					
					// Edit path. On the primary provider, the stored contact rows are deleted and
					// re-added, each one tagged with the last path segment of the reminder's
					// calendar URI; a URI ending in /events/42 gives "42".
					if (SCREEN_MODE != TYPE_ADD && SCREEN_MODE != TYPE_CARD) {
						reminder.update();
						if(!isHTC){
							reminder.deleteContactFromDataBase();	
							ArrayList<ReminderConatct> arr=reminder.getContact();
							for(ReminderConatct c:arr){
								c.setEventID(Uri.parse(reminder.getCalenderUri()).getLastPathSegment());
								ScanBizCardApplication.getInstance().getDataStore().addReminderContact(c);
							}
							
						}
						
					} else {
						// Add path. On the primary provider, reminder.add returns the new event
						// URI, and its last segment tags every contact row.
						Uri uri = null;
						if (!isHTC) {
							 uri = reminder.add(this);
							 // Returns without finishing, so the form stays open and the user can
							 // try again.
							 if (uri == null) {
								 new Builder(this).setMessage("Could not add the reminder to the calendar.")
										 .setPositiveButton(R.string.ok, null).create().show();
								 return;
							 }
							 ArrayList<ReminderConatct> arr=reminder.getContact();
								for(ReminderConatct c:arr){
									c.setEventID(uri.getLastPathSegment());
									ScanBizCardApplication.getInstance().getDataStore().addReminderContact(c);
								}
						} else {// fallback calendar provider: add the event through CommonUtils
							
								// Fallback provider: the event is created from the reminder's
								// fields, the reminder is stored with addReminder, and no separate
								// contact rows are written.
								uri = CommonUtils.AddtoCalendar(
										reminder.getAccount(),
										reminder.getTitle(),
										reminder.getLocation(),
										reminder.getDescription(), 0,
										reminder.getFromDate(),
										reminder.getToDate(), 0);
								
								ScanBizCardApplication.getInstance().getDataStore().addReminder(reminder);
						}
						// UPDATE URI id for this card
						if (card != null) {
							// Links the card to the new event by saving the URI string against the
							// card id.
							ScanBizCardApplication.getInstance().getDataStore().updatecalenderUri(card.getId(),
											uri.toString());
						}

					
						// TRACKING
						if (SCREEN_MODE == TYPE_ADD) {
							// Any add that is not TYPE_ADD here is TYPE_CARD, which logs the
							// card-details event name.
							SBCAnalytics.getInstance().addEvent("Reminder_Add");
						} else {
							SBCAnalytics.getInstance().addEvent("CardDetails_AddReminder");
						}

					}
					// Reached after both the edit and the add path; the early return above skips
					// it when the add fails.
					finish();
				} else {
					// Its only button closes the whole screen, not just the dialog.
					new AlertDialog.Builder(this)
							.setTitle("")
							.setMessage(
									"Please configure an account in calender to add reminder.")
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface d,
												int which) {							
										AddReminderActivity.this.finish();
										}
									}).show();
				}

			} else {
				// Shown when the reminder has no contacts; the screen stays open.
				new Builder(this).setMessage("Please add atleast one contact")
						.setPositiveButton(R.string.ok, null).create().show();

			}

		}
	}

	/**
	 * Writes the start into the reminder, then shows the date as "EEE, MMM dd, yyyy" and the time
	 * as "HH:mm" or "hh:mm a" in the default locale. Example: 14:05 shows as "14:05" or "02:05
	 * PM".
	 */
	void setFromdate(long datetime) {
		reminder.setFromDate(datetime);
		fromDateTxt.setText(new SimpleDateFormat("EEE, MMM dd, yyyy")
				.format(new Date(datetime)));
		fromTimeTxt.setText(new SimpleDateFormat(is24HourView ? "HH:mm"
				: "hh:mm a").format(new Date(datetime)));
	}

	/**
	 * Same formatting as setFromdate, applied to the end labels and the reminder's end.
	 */
	void setTodate(long datetime) {
		reminder.setToDate(datetime);

		toDateTxt.setText(new SimpleDateFormat("EEE, MMM dd, yyyy")
				.format(new Date(datetime)));
		toTimeTxt.setText(new SimpleDateFormat(is24HourView ? "HH:mm"
				: "hh:mm a").format(new Date(datetime)));
	}

	/**
	 * resultCode is not checked; a cancelled pick normally returns null data, which skips
	 * everything.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (PICK_CONTACT):
			// The first row gives the contact's _ID and DISPLAY_NAME. Only a non-empty name is
			// added, with flag 0 (configureCard passes 1).
			if (data != null) {
				Uri contactData = data.getData();
				Cursor c = getContentResolver().query(contactData, null, null, null, null);
				if (c != null && c.moveToFirst()) {
					String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					if (!CommonUtils.isEmpty(name)) {
						reminder.addContact(name, id, 0);
						// Appends the name to the title with a comma, for example "Ann" plus "Bob"
						// gives "Ann,Bob"; an empty title becomes just "Bob".
						String prevData = ((EditText) findViewById(R.id.title)).getText().toString();
						((EditText) findViewById(R.id.title))
								.setText(!CommonUtils.isEmpty(prevData) ? (prevData
										+ "," + name) : name);
					}
				}

				// The buttons are rebuilt whenever data is present, even if no contact was added.
				final LinearLayout text = (LinearLayout) findViewById(R.id.contact_list);
				text.removeAllViews();
				ArrayList<ReminderConatct> contacts = reminder.getContact();
				for (final ReminderConatct con : contacts) {
					final ReminderConatct removable = con;
					Button button = new Button(this);
					LayoutParams params = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					button.setLayoutParams(params);
					button.setText(con.getName());
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							reminder.getContact().remove(removable);
							text.removeView(v);
						}
					});
					text.addView(button);
				}

			}
			break;

		default:
			break;
		}

	}

	/**
	 * Prefills the form from the card. The name (or "") is added as a contact keyed by the card id
	 * with flag 1. The title and a multi-line description are then built from the card's fields.
	 */
	private void configureCard() {
		String name = !CommonUtils.isEmpty(card.getNameAsOnCard()) ? card
				.getNameAsOnCard()
				: "";
		reminder.addContact(name, card.getId() + "", 1);
		final LinearLayout text= (LinearLayout) findViewById(R.id.contact_list);
		text.removeAllViews();
		ArrayList<ReminderConatct> contacts = reminder.getContact();
		for (final ReminderConatct con : contacts) {
			final ReminderConatct removable = con;
			Button button = new Button(this);
			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(params);
			button.setText(con.getName());
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					reminder.getContact().remove(removable);
					text.removeView(v);
				}
			});
			text.addView(button);
		}
		((EditText) findViewById(R.id.title)).setText(card.getNameAsOnCard());

		// Each list section is one line, "Label : a, b". Addresses put each item on its own line
		// with blank lines after each address and after the section. Phones, emails, websites and
		// social items each take a line labelled by their type's string resource.
		StringBuilder builder = new StringBuilder();
		builder.append(name + "\n");
		List<ScanItem> list = card.getAllCompany();

		if (!list.isEmpty()) {
			builder.append("Company : ");
			for (ScanItem item : list) {
				builder.append(item.getData() + ", ");
			}
			// Drops the last comma but keeps the space: "Company : A, B, " becomes "Company : A, B
			// " before the newline.
			builder.deleteCharAt(builder.length() - 2);
			builder.append("\n");
		}

		list = card.getAllTitle();
		if (!list.isEmpty()) {
			builder.append("Job Title : ");
			for (ScanItem item : list) {
				builder.append(item.getData() + ", ");
			}
			builder.deleteCharAt(builder.length() - 2);
			builder.append("\n");
		}

		list = card.getAllDepertment();
		if (!list.isEmpty()) {
			builder.append("Department : ");
			for (ScanItem item : list) {
				builder.append(item.getData() + ", ");
			}
			builder.deleteCharAt(builder.length() - 2);
			builder.append("\n");
		}

		// Null address groups and null items are skipped.
		HashMap<Integer, ScanItem[]> addresses = card.getAddresses1();
		if (!addresses.isEmpty()) {
			builder.append("Address : ");
			for (ScanItem[] data : addresses.values()) {
				if (data != null) {
					for (ScanItem item : data) {
						if (item != null) {
							String itemData = item.getData();
							builder.append(itemData + "\n");
						}
					}
					builder.append("\n");
				}
			}
			builder.append("\n");
		}

		// These sections have no header; each item is labelled by its own type.
		List<ScanItem> phones = card.getPhones();
		if (!phones.isEmpty()) {
			for (ScanItem item : phones) {
				builder.append(getString(item.getType().getStringId())
						+ " : " + item.getData() + "\n");
			}
		}

		List<ScanItem> emails = card.getEmailItems();
		if (!emails.isEmpty()) {
			for (ScanItem item : emails) {
				builder.append(getString(item.getType().getStringId())
						+ " : " + item.getData() + "\n");
			}
		}

		List<ScanItem> urls = card.getWebsiteItems();
		if (!urls.isEmpty()) {
			for (ScanItem item : urls) {
				builder.append(getString(item.getType().getStringId())
						+ " : " + item.getData() + "\n");
			}
		}

		List<ScanItem> social = card.getSocialItems();
		if (!social.isEmpty()) {
			for (ScanItem item : social) {
				builder.append(getString(item.getType().getStringId())
						+ " : " + item.getData() + "\n");
			}
		}

		// Notes go last, under their own header line, with no newline after them.
		if (!U.isEmpty(card.getNotes())) {
			builder.append("Notes : \n");
			builder.append(card.getNotes());
		}
		((EditText) findViewById(R.id.description)).setText(builder.toString());
	}

}
