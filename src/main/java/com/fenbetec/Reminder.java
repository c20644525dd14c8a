/*
 * Holds a calendar reminder and mirrors it into both the Android calendar provider and the
 * application's data store. add() inserts the event plus two alert rows through
 * IcsMakeNewCalendarEntry, then records the event URI in calenderUri and saves the object to the
 * data store. update(), deleteContactFromDataBase() and setContacts() all parse calenderUri, so
 * they need add() or setCalenderUri() first; update() also needs both alert URIs. Alert times are
 * kept as list indexes and converted to minutes by getMinsFromIndex only when written to the
 * provider. Linked contacts are kept as ReminderConatct entries.
 */
package com.fenbetec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

public class Reminder{

	/**
	 * URI of the first reminder row returned by the insert; update() writes the first alert's
	 * minutes to it.
	 */
	private String alertUri;

	/**
	 * Event URI from the provider insert. Its last path segment also serves as the data-store key
	 * for contacts.
	 */
	private String calenderUri;

	private int _id = 0;
	
	private ArrayList<ReminderConatct> contacts = new ArrayList<Reminder.ReminderConatct>();
	
	private String title = "";
	
	private String location = "";
	
	private String description = "";
	
	/**
	 * Both dates default to the creation time, so an unset event starts and ends at the same
	 * instant.
	 */
	private long fromDate = System.currentTimeMillis();
	
	private long toDate = System.currentTimeMillis();
	
	/**
	 * Both alert fields hold indexes for getMinsFromIndex, not minutes; 0 maps to 0 minutes.
	 */
	private int alertTime = 0;
	
	private int secondAlertTime = 0;
	
	/**
	 * Written to the provider as the event's CALENDAR_ID.
	 */
	private int account = 0;
	
	/**
	 * Empty until IcsMakeNewCalendarEntry inserts the second reminder.
	 */
	private String secondAlertUri = "";
	
	private int isCompleted =0;
	
	

	public int getIsCompleted() {
		return isCompleted;
	}



	public void setIsCompleted(int isCompleted) {
		this.isCompleted = isCompleted;
	}



	public int get_id() {
		return _id;
	}



	public void set_id(int _id) {
		this._id = _id;
	}



	/**
	 * Appends without a duplicate check; the contact's id and eventID stay at their defaults.
	 */
	public void addContact(String name,String id,int isNative){
		ReminderConatct contact = new ReminderConatct();
		contact.setContact_id(id);
		contact.setFromNative(isNative);
		contact.setName(name);
		contacts.add(contact);
	}
	
	public void deleteContactFromDataBase(){
		// The data store is keyed by the event id taken from the URI, e.g. ".../events/42" gives
		// "42".
		ScanBizCardApplication.getInstance().getDataStore().deleteContacts(Uri.parse(calenderUri).getLastPathSegment());
	}
	
	public ArrayList<ReminderConatct> getContact(){
		return contacts;
	}
	
	public void setContacts() {
		// Adds the stored contacts to the current list rather than replacing it, so calling this
		// twice duplicates entries.
		contacts.addAll(ScanBizCardApplication.getInstance().getDataStore().getReminderContact(Uri.parse(calenderUri)));
	}
	
	
	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public String getLocation() {
		return location;
	}


	public void setLocation(String location) {
		this.location = location;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public long getFromDate() {
		return fromDate;
	}


	public void setFromDate(long fromDate) {
		this.fromDate = fromDate;
	}


	public long getToDate() {
		return toDate;
	}


	public void setToDate(long toDate) {
		this.toDate = toDate;
	}


	public int getAlertTime() {
		return alertTime;
	}


	public void setAlertTime(int alertTime) {
		this.alertTime = alertTime;
	}


	public int getSecondAlertTime() {
		return secondAlertTime;
	}


	public void setSecondAlertTime(int secondAlertTime) {
		this.secondAlertTime = secondAlertTime;
	}


	public int getAccount() {
		return account;
	}


	public void setAccount(int account) {
		this.account = account;
	}


	public String getCalenderUri() {
		return calenderUri;
	}


	public void setCalenderUri(String calenderUri) {
		this.calenderUri = calenderUri;
	}


	public String getAlertUri() {
		return alertUri;
	}


	public void setAlertUri(String alertUri) {
		this.alertUri = alertUri;
	}
	
	public String getSecondAlertUri() {
		return secondAlertUri;
	}
	
public void setSecondAlertUri(String secondAlertUri) {
	this.secondAlertUri = secondAlertUri;
}

public void update(){
	Uri uri = Uri.parse(calenderUri);
	if(uri!=null){
		// The data store is updated before the provider. Provider errors are only printed, so
		// after a failure the two can disagree.
		ScanBizCardApplication.getInstance().getDataStore().updateReminder(this);		
	try {
		ContentResolver cr = ScanBizCardApplication.getInstance()
				.getApplicationContext().getContentResolver();

		ContentValues values = new ContentValues();
		values.put(Events.DTSTART, fromDate);
		values.put(Events.DTEND, toDate);
		values.put(Events.TITLE, title);
		values.put(Events.DESCRIPTION, description);
		values.put(Events.EVENT_LOCATION, location);
		values.put(Events.CALENDAR_ID,account);
		// Each update sets HAS_ALARM and the device's default time zone, but it never touches
		// ALL_DAY.
		values.put(Events.HAS_ALARM, true);
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault()
				.getID());
		int rows = cr.update(uri, values, null, null);
		Log.i("Reminder","Reminder Event updated :"+rows);
		values.clear();
		// Each alert index becomes minutes before it is written; for example, alertTime 4 is
		// stored as 15.
		values.put(Reminders.MINUTES, getMinsFromIndex(getAlertTime()));
		rows = cr.update(Uri.parse(getAlertUri()), values, null, null);
		Log.i("Reminder","Alert Time updated :"+rows);
		values.clear();
		values.put(Reminders.MINUTES, getMinsFromIndex(getSecondAlertTime()));
		rows = cr.update(Uri.parse(getSecondAlertUri()), values, null, null);
		Log.i("Reminder","Second Alert Time updated :"+rows);
	} catch (Exception e) {
		e.printStackTrace();
	}
	}
}
	/**
	 * The event is always created with allDay 0 and hasAlarm 1, so it is never all-day and always
	 * gets two reminders. If the insert fails, this returns null and the data store is left alone.
	 */
	public Uri add(Activity c){
		Uri uri = IcsMakeNewCalendarEntry(c, title, description,
				location, fromDate, toDate, 0, 1,account, alertTime, secondAlertTime);
		if(uri==null)
			return null;
		calenderUri = uri.toString();
		ScanBizCardApplication.getInstance().getDataStore().addReminder(this);
		return uri;
		
	}
	
	/**
	 * Inserts the event and reads its numeric id from the last segment of the returned URI. When
	 * hasAlarm is 1, it then inserts two alert reminders for that id under the base URI from
	 * getCalendarUriBase and stores their URIs in alertUri and secondAlertUri. ctx is used only
	 * for that base lookup.
	 */
	@SuppressLint("NewApi")
	public Uri IcsMakeNewCalendarEntry(Activity ctx, String title,
			String description, String location, long startTime, long endTime,
			int allDay, int hasAlarm, int calendarId, int selectedReminderValue, int secondReminderValue) {
		
		ContentResolver cr = ScanBizCardApplication.getInstance()
				.getApplicationContext().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Events.DTSTART, startTime);
		values.put(Events.DTEND, endTime);
		values.put(Events.TITLE, title);
		values.put(Events.DESCRIPTION, description);
		values.put(Events.EVENT_LOCATION, location);
		values.put(Events.CALENDAR_ID, calendarId);
		if (allDay == 1)
			values.put(Events.ALL_DAY, true);
		if (hasAlarm == 1)
			values.put(Events.HAS_ALARM, true);
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri uri = cr.insert(Events.CONTENT_URI, values);
		if (uri == null)
			return null;
		long eventID = Long.parseLong(uri.getLastPathSegment());
		if (hasAlarm == 1) {
			Uri REMINDERS_URI = Uri.parse(getCalendarUriBase(ctx)
					+ "reminders");
			ContentValues reminders = new ContentValues();
			reminders.put(Reminders.EVENT_ID, eventID);
			reminders.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			reminders.put(Reminders.MINUTES,
					getMinsFromIndex(selectedReminderValue));
			alertUri = cr.insert(REMINDERS_URI, reminders).toString();
			reminders.clear();
			reminders.put(Reminders.EVENT_ID, eventID);
			reminders.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			reminders.put(Reminders.MINUTES,
					getMinsFromIndex(secondReminderValue));
			secondAlertUri =  cr.insert(REMINDERS_URI, reminders).toString();
			
			
		}
		return uri;
	}

	private String getCalendarUriBase(Activity act) {
		String calendarUriBase = null;
		Uri calendars = Uri.parse("content://calendar/calendars");
		Cursor managedCursor = null;
		try {
			managedCursor = act.managedQuery(calendars, null, null, null, null);
		} catch (Exception e) {
		}
		if (managedCursor != null) {
			calendarUriBase = "content://calendar/";
		} else {
			calendars = Uri.parse("content://com.android.calendar/calendars");
			try {
				managedCursor = act.managedQuery(calendars, null, null, null,
						null);
			} catch (Exception e) {
			}
			if (managedCursor != null) {
				calendarUriBase = "content://com.android.calendar/";
			}
		}
		return calendarUriBase;
	}
	
	/**
	 * Converts a list index to minutes: for example, 1 gives 1, 9 gives 60, 13 gives 1440 (one
	 * day) and 15 gives 10080 (seven days). Any index outside 1 to 15 gives 0.
	 */
	private int getMinsFromIndex(int selectedIndex){
		int time = 0;
		switch(selectedIndex){
		case 1:time = 1;
			   break;
		case 2:time = 5;
		   break;
		case 3:time = 10;
		   break;
		case 4:time = 15;
		   break;
		case 5:time = 20;
		 break;
		case 6:time = 25;
		   break;
		case 7:time = 30;
		   break;
		case 8:time = 45;
		   break;
		case 9:time = 60;
		   break;
		case 10:time = 120;
		  break;
		case 11:time = 180;
		 break;
		case 12:time = 720;
		  break;
		case 13:time = 1440;
		   break;
		case 14:time = 2880;
		  break;
		case 15:time = 10080;
		 break;
		
		}
		return time;
	}
	
	/**
	 * addContact fills in the name, contact_id and fromNative; id and eventID change only through
	 * their setters.
	 */
	public class ReminderConatct {
		private int id = 0;
		private String name = "";
		private String eventID = "";

		public String getEventID() {
			return eventID;
		}

		public void setEventID(String eventID) {
			this.eventID = eventID;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getContact_id() {
			return contact_id;
		}

		public void setContact_id(String contact_id) {
			this.contact_id = contact_id;
		}

		public int getFromNative() {
			return fromNative;
		}

		public void setFromNative(int fromNative) {
			this.fromNative = fromNative;
		}

		private String contact_id = "";
		private int fromNative = 0;

	}
	
}
