/*
 * Activity whose only work on creation is showing the add-calendar-event layout; it adds no other
 * behavior.
 */
package com.fenbetec;

import android.app.Activity;
import android.os.Bundle;

public class AddCalendarEventActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_calendar_event);
    }
}
