/*
 * Shows the user's reminders as an expandable list of day groups and lets the user open, add or
 * delete them. Each resume reloads reminders from the application's data store into the shared
 * groups list. Groups are built by CommonUtils.convertReminderIntoGroup, sorted by the date in
 * their titles, and their children are sorted by start time. ReminderAdapter reads that same list,
 * so the click handlers can index into groups with the positions the list view reports. Deleting a
 * reminder removes its calendar entry and its stored record, then rebuilds the list.
 */
package com.fenbetec;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.widgets.ServiceFloating;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ReminderActivity extends ParentActionBarActivity  implements View.OnClickListener
{

	/**
	 * Shared by reference with every ReminderAdapter created here, so clearing or refilling it
	 * changes what the adapter shows.
	 */
	private ArrayList<ReminderGroup> groups;
	private ExpandableListView expList=null;
	private ReminderAdapter adapter=null;
	private static final String SP_KEY_OLD_UPGRADE="shown_oldUpgrade_Notice";
	
	
	public ReminderActivity()
	{
		groups=new ArrayList<ReminderGroup>();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_reminder);
		findViewById(R.id.today).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);
		expList=(ExpandableListView) findViewById(R.id.expList);
		adapter=new ReminderAdapter(ReminderActivity.this,groups);
		expList.setAdapter(adapter);
		expList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id)
			{
				SBCAnalytics.getInstance().addEvent("Reminder_View");
				// The group and child positions index straight into groups because the adapter
				// renders that same list in the same order.
				Reminder reminder=groups.get(groupPosition).getData().get(childPosition);
				int _id=reminder.get_id();
				Intent intent=new Intent(ReminderActivity.this,ReminderDetailActivity.class);
				intent.putExtra("reminder_id", _id);
				startActivity(intent);
				return true;
			}
		});
		registerForContextMenu(expList);
		initializeActionBar(true);
		setActionTitle("Calendar");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume means reminders added, edited or postponed in other screens
		// appear on return.
		refreshList();
		// commit writes synchronously; onUserLeaveHint sets the same flag back to false.
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("app_open", true).commit();
		
	}
	
	private void refreshList()
	{
		groups.clear();
		ArrayList<Reminder> reminders=ScanBizCardApplication.getInstance().getDataStore().getReminders();
		// With no reminders the old adapter is kept, but it shares the now-cleared groups list, so
		// the notify call below empties the view.
		if( !reminders.isEmpty())
		{
			groups.addAll(CommonUtils.convertReminderIntoGroup(reminders));
			Collections.sort(groups, getGoupComparator());
			for(ReminderGroup g: groups)
			{
				Collections.sort(g.getData(), getChildComparator());
			}
			// A fresh adapter is set after sorting, and expandAll opens every group so each child
			// row is visible.
			adapter = new ReminderAdapter(ReminderActivity.this, groups);
			expList.setAdapter(adapter);
			expandAll();
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		
		getMenuInflater().inflate(R.menu.reminder_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.new_reminder)
		{
			// The edition string is compared case-insensitively with the lite_edition resource.
			if(VersionUtils.getEdition().equalsIgnoreCase(ScanBizCardApplication.getInstance().getString(R.string.lite_edition)))
			{
				// the lite edition allows only one group of reminders
				if(adapter ==null || adapter.getGroupCount()<1)
				{
					onNewCalled();
				}
				else
				{
					VersionUtils.showUpgradeDialog(this,R.string.upgarde_reminder);
				}
			}
			else
			{
				onNewCalled();
			}
		}
		else if (id == android.R.id.home)
		{
			 finish();
		}
		return super.onOptionsItemSelected(item);
	}
	private boolean shouldNotifyAboutOldUpgraded()
	{
		boolean shouldNotify=false;
		if(!VersionUtils.isPremiumVersion() )
		{
			ScanBizCardApplication app=ScanBizCardApplication.getInstance();
			boolean alreadyShown=ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean(SP_KEY_OLD_UPGRADE, false);
			boolean shouldBeShownForPreviousVersion=!alreadyShown;
			if(app.isOldUpgraded()&& shouldBeShownForPreviousVersion)shouldNotify=true;
		}
		return shouldNotify;
	}
	
	void onNewCalled()
	{
		Intent intent=new Intent(ReminderActivity.this,AddReminderActivity.class);
		// Type 1 opens AddReminderActivity for a new reminder; the detail screen's edit action
		// passes type 2 with a reminder_id.
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	/**
	 * Renders each ReminderGroup as a header row and its reminders as child rows, reading from
	 * whatever list was passed in.
	 */
	public class ReminderAdapter extends BaseExpandableListAdapter
	{
		private Context mContext=null;
		private ArrayList<ReminderGroup> group=new ArrayList<ReminderGroup>();
		
		public ReminderAdapter(Context ctx, ArrayList<ReminderGroup> groupList)
		{
			mContext=ctx;
			// Keeps the caller's list rather than the empty one created in the field initializer.
			group=groupList;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			
			return group.get(groupPosition).getData().get(childPosition);
			
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			Reminder reminder=group.get(groupPosition).getData().get(childPosition);
			if (convertView == null)
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_reminder_item, null);
			}
			final TextView txtStatus=(TextView) convertView.findViewById(R.id.status);
			((TextView) convertView.findViewById(R.id.title)).setText(!CommonUtils.isEmpty(reminder.getTitle())?reminder.getTitle():"");
			((TextView) convertView.findViewById(R.id.location)).setText(!CommonUtils.isEmpty(reminder.getLocation())?reminder.getLocation():"");
			long date=reminder.getFromDate();
			
			// The system 12/24-hour setting picks the format: "12" or a missing value gives
			// 12-hour time, and any other value gives 24-hour time.
			String value=android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.TIME_12_24);
			boolean is24HourView;
			if(!CommonUtils.isEmpty(value))
			{
				if(value.equalsIgnoreCase("12"))is24HourView=false;
				else is24HourView=true;
			}
			else is24HourView=false;
			
			String sectionHeading;
			if(is24HourView)sectionHeading=new SimpleDateFormat("HH:mm").format(new Date(date));
			else sectionHeading=new SimpleDateFormat("hh:mm\na").format(new Date(date));
			((TextView) convertView.findViewById(R.id.time)).setText(CommonUtils.isEmpty(sectionHeading)?"":sectionHeading);
			// A start time before now reads Past and one after now reads Active.
			if(date < (System.currentTimeMillis()))
			{
				txtStatus.setText("Past");
				txtStatus.setTextColor(mContext.getResources().getColor(R.color.orange_3));
			}
			else if(date > System.currentTimeMillis())
			{
				txtStatus.setText("Active");
				txtStatus.setTextColor(mContext.getResources().getColor(R.color.blue));
			}
			// Checked last so Completed replaces Past or Active for a finished reminder.
			if(reminder.getIsCompleted()==1)
			{
				txtStatus.setText("Completed");
				txtStatus.setTextColor(mContext.getResources().getColor(R.color.dark_green));
			}
			convertView.setTag(reminder);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return group.get(groupPosition).getData().size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return group.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return group.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			ReminderGroup g=group.get(groupPosition);
			if (convertView == null)
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.explist_reminder_entry, null);
			}
			TextView txt = (TextView) convertView.findViewById(R.id.rowText1);
			TextView txt2 = (TextView) convertView.findViewById(R.id.rowText2);
			// The header splits the title on ":" and shows the part before it and the part after
			// it on two rows, for example "Monday" and "Mar 04, 2024".
			String [] array=g.getReminder_title().split(":");
			txt.setText(array[0]);
			txt2.setText(array[1]);
			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			
			return true;
		}
		
	}

	@Override
	public void onClick(View v)
	{
		
		if(v.getId()==R.id.today)
		{
			reachToday();
		}
		else if(v.getId()==R.id.settings)
		{
			Intent intent=new Intent(ReminderActivity.this,ReminderSettings.class);
			startActivity(intent);
		}
	}
	
	private void reachToday()
	{
		// Built in the same "day:date" shape as the group titles so today's group can be matched
		// by its title.
		String selectedDate=new SimpleDateFormat("EEEE:MMM dd, yyyy").format(new Date(System.currentTimeMillis()));
		for(ReminderGroup g : groups)
		{
			int total=0;
			int index=groups.indexOf(g);
			int items;
			// Rows are counted as if every group were expanded, which refreshList ensures with
			// expandAll. For example, if today is the second group and the first has 3 reminders,
			// total is 3+1=4 and row 4 is selected.
			for(int i=0;i<=index;i++)
			{
				
				ReminderGroup grp=groups.get(i);
				if(grp.getReminder_title().toLowerCase().equalsIgnoreCase(selectedDate.toLowerCase()))
				{
					expList.setSelection(total);
					break;
				}
				// each group occupies its header row plus one row per child
				items=grp.getData().size();
				total=total+items+1;
			}
		}
		
	}
	
	private Comparator<ReminderGroup> getGoupComparator()
	{
		Comparator<ReminderGroup> groupComparator=new Comparator<ReminderGroup>()
		{

			@Override
			public int compare(ReminderGroup object1, ReminderGroup object2)
			{

				// Sorts groups by the text after ":", which Date.parse turns into milliseconds;
				// "Mar 04, 2024" sorts before "Mar 05, 2024".
				String objString1=object1.getReminder_title().split(":")[1];
				String objString2=object2.getReminder_title().split(":")[1];
				Long date1=Date.parse(objString1);
				Long date2=Date.parse(objString2);
				return date1.compareTo(date2);
			}
		};
		return groupComparator;
	}
	
	private Comparator<Reminder> getChildComparator()
	{
		Comparator<Reminder> reminderComparator=new Comparator<Reminder>()
		{

			@Override
			public int compare(Reminder obj1, Reminder obj2)
			{

				Long frDt1 = obj1.getFromDate();
				Long frDt2 = obj2.getFromDate();

				// Reminders are ordered by start time. Ties are broken by comparing lowercase
				// titles unless U.isEmpty returns true for either title, in which case they
				// compare equal.
				int val = frDt1.compareTo(frDt2);

				if (val == 0)
				{
					String t1 = obj1.getTitle();
					String t2 = obj2.getTitle();
					if (!(U.isEmpty(t1) || U.isEmpty(t2)))
					{
						val = t1.toLowerCase().compareTo(t2.toLowerCase());
					}
				}
				return val;
			
			}
		};
		return reminderComparator;
	}
	
	private void expandAll()
	{
		int size=groups.size();
		for(int i=0;i<size;i++)
		{
			// Expanding every group keeps each child visible and keeps the flat row count in
			// reachToday accurate.
			expList.expandGroup(i);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		 ExpandableListView.ExpandableListContextMenuInfo info =(ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		 int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		 // Only child rows, meaning reminders, get the Delete item; long-pressing a group header
		 // shows no Delete option.
		 if(type==ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		 {
		   menu.add(1, 1, 1, "Delete");
		 } 
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		 ExpandableListView.ExpandableListContextMenuInfo info =(ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		 
		 int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		 int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
		 Reminder reminder = groups.get(groupPosition).getData().get(childPosition);
		 String calUri=reminder.getCalenderUri();
		 // When the reminder is linked to a calendar event, that event is deleted through the
		 // content resolver before the stored reminder is removed.
		 if(!CommonUtils.isEmpty(calUri)) 
		 { 
			 Uri uri =Uri.parse(calUri);
			 getContentResolver().delete(uri,null, null);
		 }
		 ScanBizCardApplication.getInstance().getDataStore().deleteReminder(reminder.get_id());
		 // Rebuilding puts the list back in line with the data store; deleting the last reminder
		 // takes the empty-list path in refreshList.
		 refreshList();
		 return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		
		super.onUserLeaveHint();
		// Marks the app as no longer open and stops ServiceFloating when the user leaves this
		// screen.
		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("app_open", false).commit();
		Intent intent = new Intent(ReminderActivity.this, ServiceFloating.class);
		ReminderActivity.this.stopService(intent);
	}
}
