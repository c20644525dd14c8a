/*
 * Shows one reminder's alert interval, contacts, time range and completion state, and lets the
 * user toggle completion, postpone it or edit it. The reminder is looked up in onResume from the
 * reminder_id extra, so it reflects changes made in the edit screen. Each change goes through
 * reminder.update() and then configureData(), which refills every view. configureStatus calls
 * invalidateOptionsMenu so the Edit item is hidden while the reminder is completed.
 */
package com.fenbetec;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbetec.util.SBCAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReminderDetailActivity extends ParentActionBarActivity implements View.OnClickListener
{

	private Reminder reminder=null;
	private TextView contactTxt=null;
	private TextView dateTimeTxt=null;
	private TextView alert=null;
	private Button btnComplete=null;
	/**
	 * Set once in onCreate from the system 12/24-hour setting, where "12" or a missing value means
	 * 12-hour time, and used by configureDateAndTime.
	 */
	boolean is24HourView=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_detail);
		contactTxt=(TextView) findViewById(R.id.contact);
		dateTimeTxt=(TextView) findViewById(R.id.datetime);
		alert=(TextView) findViewById(R.id.alert);
		findViewById(R.id.contactInfo).setOnClickListener(this);
		btnComplete=(Button) findViewById(R.id.complete);
		findViewById(R.id.complete).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		initializeActionBar(true);
		setActionTitle("Follow-Up");
		String value=android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.TIME_12_24);
		if(!CommonUtils.isEmpty(value))
		{
			if(value.equalsIgnoreCase("12"))is24HourView=false;
			else is24HourView=true;
		}
		else is24HourView=false;
		
	}

	
	@Override
	protected void onResume()
	{
		
		super.onResume();	
		// Falls back to id 0 when the extra is missing.
		int id=getIntent().getIntExtra("reminder_id", 0);
		reminder=ScanBizCardApplication.getInstance().getDataStore().getReminderByID(id);
		configureData();
	}
	
	
	private void configureData()
	{
		configureAlert();
		configureContacts();
		configureDateAndTime();
		configureStatus();

	}

	private void configureAlert()
	{
		String [] alerts=getResources().getStringArray(R.array.reminder_interval);		
		int alertInterval=reminder.getAlertTime();
		// The stored alert time is used directly as an index into the reminder_interval string
		// array.
		alert.setText(alerts[alertInterval]);
	}

	private void configureStatus()
	{
		
		if (reminder.getIsCompleted() == 1)
		{
			btnComplete.setText("Unmark  Complete");
			// A completed reminder cannot be postponed, so the postpone button is disabled until
			// it is unmarked.
			findViewById(R.id.cancel).setEnabled(false);
		}
		else
		{
			btnComplete.setText("Mark As Complete");
			findViewById(R.id.cancel).setEnabled(true);
		}
		// Rebuilds the options menu so Edit shows or hides to match the new completion state.
		invalidateOptionsMenu();
	}

	private void configureDateAndTime()
	{
		long from=reminder.getFromDate();
		long to=reminder.getToDate();
		// Four or more M letters give the full month name, for example "Monday, March 04, 2024".
		String fromDate=new SimpleDateFormat("EEEE, MMMMMMMMM dd, yyyy").format(new Date(from));
		String fromTime=new SimpleDateFormat(is24HourView?"HH:mm":"hh:mm a").format(new Date(from));
		String toDate=new SimpleDateFormat("EEEE, MMMMMMMMM dd, yyyy").format(new Date(to));
		String toTime=new SimpleDateFormat(is24HourView?"HH:mm":"hh:mm a").format(new Date(to));
		String dateTime;
		// A reminder that starts and ends on the same day shows the date once, followed by "From
		// 09:00 to 10:00". Otherwise each end is shown with its own date.
		if(fromDate.equalsIgnoreCase(toDate))
		{
			dateTime=fromDate+"\n"+"From "+fromTime+" to "+toTime;
		}
		else dateTime="From "+fromDate+ " "+fromTime+" \n\nto "+toDate+" "+toTime;
		dateTimeTxt.setText(dateTime);
		
	}

	private void configureContacts()
	{
		LinearLayout layout=(LinearLayout) findViewById(R.id.contact_show);
		ArrayList<Reminder.ReminderConatct> temp=reminder.getContact();
		String contact="";
		// With no contacts nothing is changed. One contact goes in the single tappable contactInfo
		// row. Two or more each get a tappable attendee row, and contactTxt gets the names joined
		// as "A,B," with a trailing comma.
		if(!temp.isEmpty())
		{
			if(temp.size()==1)
			{
				contactTxt.setText(temp.get(0).getName());
				findViewById(R.id.contactInfo).setVisibility(View.VISIBLE);
				findViewById(R.id.contact_header).setVisibility(View.GONE);
				layout.setVisibility(View.GONE);
				
			}
			else 
			{
				findViewById(R.id.contactInfo).setVisibility(View.GONE);
				findViewById(R.id.contact_header).setVisibility(View.VISIBLE);
				layout.setVisibility(View.VISIBLE);
				// Clears rows added by an earlier configureData call, which runs again after every
				// toggle or postpone.
				layout.removeAllViews();
				for(Reminder.ReminderConatct con: temp)
				{
					contact=contact+con.getName()+",";
					View v=LayoutInflater.from(ReminderDetailActivity.this).inflate(R.layout.reminder_attendee_item, null);
					TextView txt=(TextView) v.findViewById(R.id.name);
					txt.setText(con.getName());
					final String id=con.getContact_id();
					final int isNative=con.getFromNative();
					txt.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							// A contact flagged as native is looked up as a BizCard. If the card
							// carries a contact URI, that contact is viewed; otherwise the card
							// opens in ShowCardActivity. Any other contact id is appended to the
							// system Contacts URI and viewed.
							if(isNative==1)
							{
								BizCard card=BizCard.instance(new Long(id));
								if(card.getContactId()!=null)
								{
									Intent intent=new Intent(Intent.ACTION_VIEW);
					                intent.setData(card.getContactId());
									startActivity(intent);
								}
								else
								{
									Intent intent=new Intent(ReminderDetailActivity.this, ShowCardActivity.class);
									intent.putExtra("card_id", card.getId());
									startActivity(intent);
								}
								
							}
							
							else
							{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Uri uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
								intent.setData(uri);
								startActivity(intent);
							}
						
						}
					});
					layout.removeView(v);
					layout.addView(v);
				}
				contactTxt.setText(contact);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		
		if(v.getId()==R.id.complete)
		{
			// Toggles the flag between 0 and 1, saves it, and redraws every view, including the
			// button label and the menu.
			reminder.setIsCompleted(reminder.getIsCompleted()==1?0:1);
			reminder.update();
			configureData();
		}
		else if(v.getId()==R.id.cancel)
		{
			postpone();
			
		}
		else if(v.getId()==R.id.contactInfo)
		{
			ArrayList<Reminder.ReminderConatct> temp=reminder.getContact();
			if(!temp.isEmpty())
			{
				// Only the first contact is opened because this row is shown only when there is
				// exactly one.
				Reminder.ReminderConatct c=temp.get(0);
				String id=c.getContact_id();
				int isNative=c.getFromNative();
				if(isNative==1)
				{
					BizCard card=BizCard.instance(new Long(id));
					if(card.getContactId()!=null)
					{
						Intent intent=new Intent(Intent.ACTION_VIEW);
		                intent.setData(card.getContactId());
						startActivity(intent);
					}
					else
					{
						Intent intent=new Intent(ReminderDetailActivity.this, ShowCardActivity.class);
						intent.putExtra("card_id", card.getId());
						startActivity(intent);
					}
					
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
					intent.setData(uri);
					startActivity(intent);
				}
			}	
		}
	}
	
	private void postpone()
	{
		AlertDialog.Builder buil = new AlertDialog.Builder(this);

		buil.setItems(R.array.postpone_interval, new DialogInterface.OnClickListener()
		{
			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int item)
			{
				int intervalExtend = 0;
				
				// Items 0 to 3 add 1 hour, 1 day, 2 days or 7 days. Any other item leaves 0, so
				// the reminder starts now. Seven days is 604,800,000 ms, which still fits in an
				// int.
				if (item == 0)
				{
					intervalExtend=1000*60*60;  
				}
				else  if (item == 1)
				{
					intervalExtend = 1000*60*60*24;					
				}
				else  if (item == 2)
				{
					intervalExtend = 1000*60*60*48;
				}
				else  if (item == 3)
				{
					intervalExtend = 1000*60*60*24*7;
					
				}
				
				// keep the reminder's duration while moving its start
				long frmdate=System.currentTimeMillis();
				frmdate+=intervalExtend;
				long toDate=frmdate;
				// For example, a 30-minute reminder postponed by item 0 starts at now+3,600,000 ms
				// and ends 1,800,000 ms after that.
				toDate+=reminder.getToDate()-reminder.getFromDate();
		
				reminder.setFromDate(frmdate);
				reminder.setToDate(toDate);
				reminder.update();
				configureData();
				
			}
		});
		AlertDialog dia = buil.create();
		dia.setTitle("Postpone Until...");
		dia.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The reminder is null until onResume loads it, so no menu is inflated before then.
		if(reminder!=null)
		{
			getMenuInflater().inflate(R.menu.reminder_detail_option_menu, menu);
			MenuItem item=menu.findItem(R.id.edit);
			item.setVisible(reminder.getIsCompleted()==0);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		if (item.getItemId() == R.id.edit)
		{
			SBCAnalytics.getInstance().addEvent("Reminder_Edit");
			Intent intent=new Intent(this, AddReminderActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Type 2 with the reminder's id opens AddReminderActivity in edit mode, compared with
			// type 1 used for a new reminder.
			intent.putExtra("type", 2);
			intent.putExtra("reminder_id", reminder.get_id());
			startActivity(intent);
		}
		else if (item.getItemId() == android.R.id.home)
		{
			 finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
