/*
 * Shows the card image and, for each contact list holding more than one value, a radio group of
 * those values with the first one checked. Each group keeps its backing list as its tag and each
 * button keeps its value as its tag. done() reduces every such list to the checked value and
 * returns the contact as RESULT_OK, while cancel returns RESULT_CANCELED with no data. An
 * explanation dialog opens on each creation.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.util.ObjectListWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * For each contact field with more than one value, asks the user to choose one of them with radio buttons.
 */
public class SalesForceResolveConflictsActivity extends ParentActionBarActivity {

	/**
	 * Key used both to read the contact from the starting intent and to return it in the result.
	 */
	public static final String CONTACT_INFO_EXTRA = "contactInfo";
	private LayoutInflater inflater;

	/**
	 * Every radio group added, in order; done() walks this list.
	 */
	private ArrayList<RadioGroup> lists = new ArrayList<RadioGroup>();

	/**
	 * Next radio button id, counted from 0 across all groups.
	 */
	private int nextButtonId = 0;
	
	private ViewGroup listViewGroup;

	private ContactInfo ci;

	private static final int DIALOG_EXPLAIN = 0;

	/**
	 * Lists with zero or one entry need no choice and get no group.
	 */
	private void addList(List<String> list, int labelResId) {
		if (list.size() > 1) {
			addListOfConflicts(labelResId, new ObjectListWrapper<String>(list));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(false);
		setActionTitle(getString(R.string.app_name));
		setContentView(R.layout.salesforce_resolve_conflict);

		ci = (ContactInfo)getIntent().getSerializableExtra(CONTACT_INFO_EXTRA);
		long cardId = getIntent().getLongExtra("card_id", -1);
		// The image shows only when a card id was passed (missing gives -1). Its height is capped
		// at a third of the screen, e.g. 640 px on a 1920 px tall display.
		if (cardId >= 0)
		{
			ImageView iv = (ImageView)findViewById(R.id.ImageView);
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			iv.setMaxHeight(metrics.heightPixels/3);
			Bitmap bm = BizCard.instance(cardId).getCardImage();
			if (bm != null)
			{
				iv.setImageBitmap(bm);
				iv.setAdjustViewBounds(true);
			}
		}
		inflater = getLayoutInflater();
		listViewGroup = (ViewGroup) findViewById(R.id.listContainer);
		
		if (ci != null) {
			addList(ci.phones, R.string.phone);
			addList(ci.homePhones, R.string.homephone);
			addList(ci.otherPhones, R.string.otherphone);
			addList(ci.mobiles, R.string.mobile);
			addList(ci.faxes, R.string.fax);
			addList(ci.emails, R.string.email);
			addList(ci.urls, R.string.url);
			
			// Addresses are handled here rather than through addList because they are not strings.
			if (ci.addresses.size() > 1) {

				addListOfConflicts(R.string.address, new ObjectListWrapper<ContactInfo.Address>(ci.addresses));
			}
		}

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				done();
			}
		});

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setResult(RESULT_CANCELED);
                finish();
            }
        });

        showDialog(DIALOG_EXPLAIN);
	}

	/**
	 * Inflates a heading plus a radio group, adds one button per value, and records the group in
	 * lists for done().
	 */
	void addListOfConflicts(int heading, List<Object> list) {
		View v = inflater.inflate(R.layout.radios_with_heading, null);

		((TextView)v.findViewById(R.id.heading)).setText(heading);

		final RadioGroup radioGroup = ((RadioGroup) v.findViewById(R.id.radioGroup));
		// done() reads this tag back to clear the list and store the chosen value in it.
		radioGroup.setTag(list);
		int cnt = 0;

		for (Object o : list) {
			RadioButton button = new RadioButton(this);
            button.setText((o.toString()));
            // Button ids are unique across all groups; done() finds the chosen value through the
            // checked button's tag.
            button.setId(nextButtonId++);
            button.setTag(o);
            button.setChecked(cnt == 0);
            cnt++;
            radioGroup.addView(button, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		listViewGroup.addView(v);
		lists.add(radioGroup);
	}

	/**
	 * For each group, replaces the tagged list's contents with the single value of the checked
	 * button, then returns the contact. A group always starts with its first button checked.
	 */
	void done () {

		for (RadioGroup list : lists) {
			// The checked button carries its value as its tag.
			int selected = list.getCheckedRadioButtonId();

			List<Object> objects = (List<Object>)list.getTag();
			Object btnObj = list.findViewById(selected).getTag();
			objects.clear();
			objects.add(btnObj);
		}
		Intent result = new Intent();
		result.putExtra(CONTACT_INFO_EXTRA, ci);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Only DIALOG_EXPLAIN is built here; its OK button only dismisses. Other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case DIALOG_EXPLAIN:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.salesforce_conflict_explain)
				  .setPositiveButton(R.string.ok, null); // do nothing, dialog will dismiss
				return builder.create();
			default:
				;
		}
		return super.onCreateDialog(id);
	}
}
