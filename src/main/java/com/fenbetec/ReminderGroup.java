/*
 * Holds one titled list of reminders, used by ReminderActivity as one expandable group. getData
 * returns the live list, so callers that sort it or add to it change this group directly.
 * getSortedItems sorts that same list in place by start time, breaking ties by lowercase title,
 * and returns it.
 */
package com.fenbetec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ReminderGroup {
    private String						reminder_title		= null;
    private ArrayList<Reminder>	data				= new ArrayList<Reminder>();

    public ReminderGroup() {

    }

    public String getReminder_title() {
	return reminder_title;
    }

    public void setReminder_title(String reminder_title) {
	this.reminder_title = reminder_title;
    }

    public ArrayList<Reminder> getData() {
	return data;
    }

    /**
     * Replaces the list reference, so later setItem calls add to the caller's list.
     */
    public void setData(ArrayList<Reminder> data) {
	this.data = data;
    }

    public void setItem(Reminder r) {
	this.data.add(r);
    }

    public ArrayList<Reminder> getSortedItems() {
	Collections.sort(this.data, getReminderComparator());
	return data;
    }

    private Comparator<Reminder> getReminderComparator() {
	Comparator<Reminder> reminderComparator = new Comparator<Reminder>() {

	    @Override
	    public int compare(Reminder obj1, Reminder obj2) {

		Long frDt1 = obj1.getFromDate();
		Long frDt2 = obj2.getFromDate();

		int val = frDt1.compareTo(frDt2);

		if (val == 0) {
		    String t1 = obj1.getTitle();
		    String t2 = obj2.getTitle();
		    // Titles break a start-time tie only when U.isEmpty returns false for both; otherwise
		    // the two reminders compare equal.
		    if (!(U.isEmpty(t1) || U.isEmpty(t2))) {
			val = t1.toLowerCase().compareTo(t2.toLowerCase());
		    }
		}
		return val;
	    }
	};
	return reminderComparator;
    }

}
