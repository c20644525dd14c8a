/*
 * Drives the reminder screens against a calendar content provider registered under the standard
 * calendar authority, then checks both the app's reminder store and the provider's event rows. The
 * helpers create cards and reminders directly, read an event's dtstart or location back through
 * the reminder's calendar URI, and open the detail screen by reminder id. The tests cover adding
 * from a card, listing by day, postponing, completing, editing time and location, and deleting
 * from the list. setUp registers the provider again before each test, before any reminder is
 * written.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenbetec.ScanItem.Type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import replacement.CalendarProvider;

/** The reminder jobs against the calendar provider stand-in, in the lite edition. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScanBizCardApplication.class)
public class ReminderTest {
	/**
	 * Millisecond spans used to seed start times and to check postpone offsets. HOUR is a long
	 * through its 1000L factor, so every multiple is computed in long arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L;
	private static final long DAY = 24 * HOUR;

	/**
	 * Fetched when the test instance is built, and read after the screens have written to it.
	 */
	private final BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();

	@Before
	public void setUp() {
		// Routes every content query on the calendar authority, from the app and from the helpers
		// below, to the registered provider class. This runs before each test because Robolectric
		// resets providers between tests.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
	}

	/**
	 * Builds a card holding only a name item and returns its id, which is all the callers use.
	 */
	private static long card(String name) {
		BizCard card = new BizCard(true, false);
		card.setScannedItems(new ArrayList<ScanItem>(Arrays.asList(new ScanItem(name, Type.OCRElementTypeFirstNameLastName))));
		return card.getId();
	}

	/** Adds a reminder for the card as its calendar_event menu does, accepting the defaults. */
	private AddReminderActivity addForCard(long cardId) {
		// setup runs the screen through create, start and resume, so the form holds its defaults
		// before done is clicked. Callers check isFinishing to see that the save went through.
		Intent intent = new Intent().putExtra("type", 3).putExtra("card", cardId);
		AddReminderActivity add = Robolectric.buildActivity(AddReminderActivity.class, intent).setup().get();
		add.findViewById(R.id.done).performClick();
		return add;
	}

	private Reminder onlyReminder() {
		// Fails unless exactly one reminder is stored, then reloads it by id for the checks that
		// follow.
		assertEquals(1, store.getReminders().size());
		return store.getReminderByID(store.getReminders().get(0).get_id());
	}

	/** A reminder added the way the add screen adds it, starting at the given time. */
	private static Reminder seed(String title, long from) {
		// Each seeded reminder spans exactly one HOUR. The postpone test relies on this when it
		// checks that the duration is kept.
		Reminder r = new Reminder();
		r.setTitle(title);
		r.setAccount(1);
		r.setFromDate(from);
		r.setToDate(from + HOUR);
		r.add(Robolectric.buildActivity(Activity.class).setup().get());
		return r;
	}

	private static long eventStart(Reminder r) {
		Cursor c = ScanBizCardApplication.getInstance().getContentResolver().query(Uri.parse(r.getCalenderUri()),
				new String[] { "dtstart" }, null, null, null);
		try {
			// Returns -1 when the event row is gone, which the delete test asserts. The finally
			// block closes the cursor on both paths.
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private static String eventLocation(Reminder r) {
		Cursor c = ScanBizCardApplication.getInstance().getContentResolver().query(Uri.parse(r.getCalenderUri()),
				new String[] { "eventLocation" }, null, null, null);
		try {
			// Null when no event row matches the reminder's URI.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static ReminderDetailActivity detail(Reminder r) {
		// Each call builds a new detail activity, found through the reminder_id extra.
		return Robolectric.buildActivity(ReminderDetailActivity.class, new Intent().putExtra("reminder_id", r.get_id())).setup().get();
	}

	@Test
	public void reminderForACardAddsACalendarEventWithItsAlerts() {
		long cardId = card("Jane Roe");
		assertTrue(addForCard(cardId).isFinishing());

		Reminder r = onlyReminder();
		assertEquals("Jane Roe", r.getTitle());
		assertEquals(String.valueOf(cardId), r.getContact().get(0).getContact_id());
		assertEquals(1, r.getContact().get(0).getFromNative());
		// The accepted default start must equal CommonUtils.getNextDayDate(0) to the millisecond
		// in the event's dtstart.
		assertEquals(CommonUtils.getNextDayDate(0), eventStart(r));
		// Alerts are matched by the event id, which is the last path segment of the calendar URI,
		// and ordered by _id so they come back in insertion order.
		Cursor alerts = ScanBizCardApplication.getInstance().getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"),
				new String[] { "minutes" }, "event_id = ?", new String[] { Uri.parse(r.getCalenderUri()).getLastPathSegment() }, "_id");
		// the defaults of ReminderSettings: "None" and "15 minutes before"
		assertTrue(alerts.moveToNext());
		assertEquals(0, alerts.getInt(0));
		assertTrue(alerts.moveToNext());
		assertEquals(15, alerts.getInt(0));
		alerts.close();
	}

	@Test
	public void reminderIsListedUnderItsDayAndDaysAndTimesAreSorted() {
		// Seeds three reminders out of time order, two on the same day five hours apart and one a
		// day earlier, to check both group order and child order.
		long day = CommonUtils.getNextDayDate(0);
		seed("Late", day + 5 * HOUR);
		seed("Early", day);
		seed("Yesterday", day - DAY);
		ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		ExpandableListView expList = list.findViewById(R.id.expList);
		ExpandableListAdapter adapter = expList.getExpandableListAdapter();

		// Two groups: the earlier day at index 0 and the seeded day at index 1, so groups run
		// oldest first.
		assertEquals(2, adapter.getGroupCount());
		View group = adapter.getGroupView(1, true, null, expList);
		// The group header shows the weekday name in one text and the full date in the other, both
		// in the default locale.
		assertEquals(new SimpleDateFormat("EEEE").format(new Date(day)), ((TextView) group.findViewById(R.id.rowText1)).getText().toString());
		assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date(day)), ((TextView) group.findViewById(R.id.rowText2)).getText().toString());
		assertEquals("Yesterday", ((Reminder) adapter.getChild(0, 0)).getTitle());
		// Within the day, Early, at the day's start, comes before Late, five hours on, even though
		// Late was seeded first.
		assertEquals("Early", ((Reminder) adapter.getChild(1, 0)).getTitle());
		assertEquals("Late", ((Reminder) adapter.getChild(1, 1)).getTitle());
	}

	@Test
	public void postponeMovesTheStartFromNowByTheChosenIntervalKeepingTheDuration() {
		Reminder r = seed("Call back", CommonUtils.getNextDayDate(0));
		// Dialog item index to expected offset: 0 is one hour, 1 is a day, 2 is two days and 3 is
		// a week.
		long[] intervals = { HOUR, DAY, 2 * DAY, 7 * DAY };
		for (int item = 0; item < intervals.length; item++) {
			// Each round opens a new detail screen, because the previous round has already
			// rewritten the stored reminder.
			ReminderDetailActivity detail = detail(r);
			detail.findViewById(R.id.cancel).performClick();
			// The new start is taken from the clock at click time, so it is bounded by readings
			// just before and just after the click. For example, item 1 must land between before +
			// DAY and after + DAY.
			long before = System.currentTimeMillis();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
			long after = System.currentTimeMillis();

			Reminder moved = store.getReminderByID(r.get_id());
			assertTrue(moved.getFromDate() >= before + intervals[item] && moved.getFromDate() <= after + intervals[item]);
			// The one-hour span from seed survives every move, and the calendar event's start
			// follows the store.
			assertEquals(HOUR, moved.getToDate() - moved.getFromDate());
			assertEquals(moved.getFromDate(), eventStart(moved));
		}
	}

	@Test
	public void reminderIsMarkedCompleteAndBack() {
		Reminder r = seed("Call back", CommonUtils.getNextDayDate(0));
		ReminderDetailActivity detail = detail(r);
		Button complete = detail.findViewById(R.id.complete);
		// The button toggles. The first click marks the reminder completed, relabels the button
		// and disables the postpone (cancel) button.
		complete.performClick();
		assertEquals(1, store.getReminderByID(r.get_id()).getIsCompleted());
		// The expected label has two spaces between its words.
		assertEquals("Unmark  Complete", complete.getText().toString());
		assertFalse(detail.findViewById(R.id.cancel).isEnabled());

		complete.performClick();
		assertEquals(0, store.getReminderByID(r.get_id()).getIsCompleted());
		assertTrue(detail.findViewById(R.id.cancel).isEnabled());
	}

	@Test
	public void editedStartTimeIsSavedToTheStoreAndTheCalendar() {
		addForCard(card("Jane Roe"));
		Reminder r = onlyReminder();
		// Opened with a reminder_id in place of a card, so the screen edits the stored reminder.
		Intent intent = new Intent().putExtra("type", 2).putExtra("reminder_id", r.get_id());
		AddReminderActivity edit = Robolectric.buildActivity(AddReminderActivity.class, intent).setup().get();
		// Clicking the start time opens a dialog whose view is a TimePicker. Setting 16 and 30 and
		// then pressing the positive button applies 16:30.
		edit.findViewById(R.id.frmTime).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker time = (TimePicker) shadowOf(picker).getView();
		time.setCurrentHour(16);
		time.setCurrentMinute(30);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the posted time result reaches the form before done is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		edit.findViewById(R.id.done).performClick();

		Reminder edited = onlyReminder();
		Calendar from = Calendar.getInstance();
		from.setTimeInMillis(edited.getFromDate());
		assertEquals(16, from.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, from.get(Calendar.MINUTE));
		// the end follows the start to 15 minutes later
		Calendar to = Calendar.getInstance();
		to.setTimeInMillis(edited.getToDate());
		// 16:30 plus 15 minutes gives 16:45 for the end, and the new start is also written to the
		// event's dtstart.
		assertEquals(16, to.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, to.get(Calendar.MINUTE));
		assertEquals(edited.getFromDate(), eventStart(edited));
		// The edit keeps the single card contact instead of adding a second one.
		assertEquals(1, edited.getContact().size());
	}

	@Test
	public void locationIsWrittenToTheCalendarEventOnAddAndEdit() {
		Intent intent = new Intent().putExtra("type", 3).putExtra("card", card("Jane Roe"));
		AddReminderActivity add = Robolectric.buildActivity(AddReminderActivity.class, intent).setup().get();
		((TextView) add.findViewById(R.id.location)).setText("Room 4");
		// The location typed before done goes into the event's eventLocation column.
		add.findViewById(R.id.done).performClick();
		assertEquals("Room 4", eventLocation(onlyReminder()));

		intent = new Intent().putExtra("type", 2).putExtra("reminder_id", onlyReminder().get_id());
		AddReminderActivity edit = Robolectric.buildActivity(AddReminderActivity.class, intent).setup().get();
		((TextView) edit.findViewById(R.id.location)).setText("Room 5");
		// The edit writes the new location over the same event, and onlyReminder also confirms
		// that no second reminder was made.
		edit.findViewById(R.id.done).performClick();
		assertEquals("Room 5", eventLocation(onlyReminder()));
	}

	@Test
	public void reminderDeletedFromTheListLeavesNoEvent() {
		Reminder r = seed("Call back", CommonUtils.getNextDayDate(0));
		ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		// Targets child 0 of group 0, the only reminder, packed into one position value, with a
		// null target view.
		final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForChild(0, 0), 0);
		// This test shows that menu item id 1 removes the reminder. getMenuInfo is overridden
		// because the fake item carries no menu info of its own.
		list.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		assertTrue(store.getReminders().isEmpty());
		// -1 means the calendar query found no row, so the event was removed along with the
		// reminder.
		assertEquals(-1, eventStart(r));
		// The list adapter is rebuilt in place and is left with no day groups.
		assertEquals(0, ((ExpandableListView) list.findViewById(R.id.expList)).getExpandableListAdapter().getGroupCount());
		assertNull(store.getReminderByID(r.get_id()));
	}
}
