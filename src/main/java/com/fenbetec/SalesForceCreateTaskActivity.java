/*
 * Collects a follow-up task into the contact's taskFields map. The due date defaults to today, and
 * Status and Priority come from spinners whose options are loaded from stored preferences. Done
 * adds the subject, comments and the owner id passed in by the caller, sets the static
 * SalesForceActivity.isTaskCreated flag to true and returns the updated contact info. Skip and
 * Back clear that flag and return the contact_info extra as it was received. Every path passes
 * responses, responses_for_account and id_to_update through and finishes with RESULT_OK.
 */
package com.fenbetec;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SalesForceCreateTaskActivity extends ParentActionBarActivity {

	public static final int REQUEST_SF_TASK_DETAILS = 1003;
	private ContactInfo mContactInfo;
	private String ownerId = "";

	@Override
	protected void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);
		setContentView(R.layout.activity_create_task);

		mContactInfo = (ContactInfo) getIntent().getSerializableExtra("contact_info");
		// Replaces the empty default and becomes null if the caller sent no ownerId.
		ownerId = getIntent().getStringExtra("ownerId");

		LayoutInflater inflator = LayoutInflater.from(this);
		View customView = inflator.inflate(R.layout.custom_action_bar_export, null);

		//Skip button
		TextView skip = (TextView) customView.findViewById(R.id.skip);
		// Leaves without a task, handled by skip().
		skip.setText("Skip");
		skip.setVisibility(View.VISIBLE);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skip();
			}
		});

		LinearLayout datePicker =((LinearLayout) findViewById(R.id.datePicker));
		datePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});

		//Set today's date by default
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// Calendar.MONTH counts from 0, hence the +1. Month and day are zero-padded, so day 5 of month
		// index 2 becomes "<year>-03-05". This default stays unless a date is picked.
		mContactInfo.taskFields.put("ActivityDate", String.format(Locale.US, "%d-%02d-%02d", year, month+1, day));

		TextView titleView = (TextView) customView.findViewById(R.id.title);
		titleView.setText("Create Task");

		TextView doneButton = (TextView) customView.findViewById(R.id.cancel);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setText(R.string.done);

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadData();
			}
		});

		ActionBar actionBar = getSupportActionBar();

		if (null != actionBar) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(customView);
			actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_color)));
		}

		// Shows the signed-in user's email in the assignee field.
		String personName = SharePrefsDataProvider.getInstance().getUserEmail();
		((TextView) findViewById(R.id.parsonName)).setText(personName);

		//Drop downs
		Spinner statusSpinner = (Spinner) findViewById(R.id.statusSpinner);
		Spinner prioritySpinner = (Spinner) findViewById(R.id.prioritySpinner);

		// The same lists back both the adapters and the selection listeners, so a spinner position
		// indexes straight into its list.
		List<String> statusList = SharePrefsDataProvider.getInstance().getStringList("taskStatusOptions");
		List<String> priorityList = SharePrefsDataProvider.getInstance().getStringList("taskPriorityOptions");

		ArrayAdapter dataAdapter = new ArrayAdapter(this, R.layout.simple_text_spinner_item, statusList);
		ArrayAdapter priorityAdapter = new ArrayAdapter(this, R.layout.simple_text_spinner_item, priorityList);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		statusSpinner.setAdapter(dataAdapter);
		prioritySpinner.setAdapter(priorityAdapter);

		// A Spinner also reports its first selection after layout, so the first status option is
		// stored even if the user never touches it. The same applies to priority.
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String status = statusList.get(position);
				mContactInfo.taskFields.put("Status", status);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String priority = priorityList.get(position);
				mContactInfo.taskFields.put("Priority", priority);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void uploadData() {

		EditText subjectField = (EditText) findViewById(R.id.subject);
		EditText commentsField = (EditText) findViewById(R.id.comments);

		// Subject and comments are read only when Done is pressed. Empty fields are stored as
		// empty strings.
		mContactInfo.taskFields.put("Subject", subjectField.getText().toString());
		mContactInfo.taskFields.put("Description", commentsField.getText().toString());
		mContactInfo.taskFields.put("OwnerId", ownerId);


		// The static flag is set before finishing, so it is already updated when the previous
		// screen sees this result.
		SalesForceActivity.isTaskCreated = true;

		Intent intent = new Intent();
		intent.putExtra("isTaskCreated", true);
		intent.putExtra("responses", getIntent().getSerializableExtra("responses"));
		intent.putExtra("responses_for_account", getIntent().getSerializableExtra("responses_for_account"));
		intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
		intent.putExtra("contact_info", mContactInfo);
		setResult(RESULT_OK, intent);

		finish();
	}

	private void skip() {
		// Cleared so that a task from an earlier export is not treated as created for this one.
		SalesForceActivity.isTaskCreated = false;
		Intent intent = new Intent();
		intent.putExtra("responses", getIntent().getSerializableExtra("responses"));
		intent.putExtra("responses_for_account", getIntent().getSerializableExtra("responses_for_account"));
		intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
		intent.putExtra("contact_info", getIntent().getSerializableExtra("contact_info"));
		setResult(RESULT_OK, intent);
		finish();

	}

	@Override
	public void onBackPressed() {
		// Back is handled like Skip and returns RESULT_OK, not a cancel, so the export flow
		// carries on.
		skip();
	}

	private void showDatePickerDialog() {

        // The dialog always opens on today's date, not on a date picked earlier.
        final Calendar calendar = Calendar.getInstance();
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DAY_OF_MONTH);
		final TextView dateView = (TextView) findViewById(R.id.dueDate);

        DatePickerDialog datePicker = new DatePickerDialog(SalesForceCreateTaskActivity.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					// The date is shown as M/D/Y but stored as Y-M-D, with the month counted from
					// 1 in both; only the stored form is zero-padded.
					String date = String.format("%s/%s/%s", month+1, dayOfMonth, year);
					// For example, picking day 5 with month index 2 displays "3/5/<year>" and
					// stores "<year>-03-05".
					dateView.setText(date);
					String sfDate = String.format(Locale.US, "%d-%02d-%02d", year, month+1, dayOfMonth);
					mContactInfo.taskFields.put("ActivityDate", sfDate);
				}
			}, yy, mm, dd);

		datePicker.show();
    }

}
