/*
 * Shows a searchable checklist of the campaigns handed over by the launching screen and stores
 * each tick as "true" or "false", keyed by campaign id, in the shared responses map. Pressing Next
 * routes to one screen, tried in this order: the record-type picker, the required-fields screen or
 * the lead-owner picker. If none of them applies, it returns at once. A result from any child
 * screen is passed back to the caller, and a cancel is passed back as a cancel. The list adapter
 * reads and writes that same map, so ticks survive filtering and row recycling.
 */
package com.fenbetec;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.fenbetec.beans.CampaignBean;
import com.fenbetec.beans.RecordTypeBean;
import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SalesForceCampaignActivity extends ParentActionBarActivity {

	private CampaignAdapter adapter;
	private SalesForceManager mSalesforceManager = new SalesForceManager(
			SharePrefsDataProvider.getInstance());

	/**
	 * The required-fields screen is also started with this code, so onActivityResult relays its
	 * result the same way as the record-type picker's.
	 */
	private static final int REQUEST_SF_RECORD_TYPE = 1001;
	private static final int REQUEST_SF_LEAD_OWNER = 1002;

	private long cardId;

	private ArrayList<RecordTypeBean> recordTypes;
	private BizCard card;

	private ContactInfo mContactInfo;

	/**
	 * Holds campaign opt-ins (campaign id to "true"/"false") and field values keyed by API name in
	 * one map. The list, the adapter and the default-filling loop all write to it. It comes from
	 * the caller's intent and must be present, because it is written to without a null check.
	 */
	private HashMap<String, String> customFieldResponses;
	private HashMap<String, String> customFieldResponsesForAcc;

	private String exportType;
	private boolean silentMode;

	@Override
	protected void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);
		setContentView(R.layout.salesforce_campaigns);
		
		// Falls back to -1 when the caller sends no card id.
		cardId = getIntent().getLongExtra("card_id", -1);
		card = BizCard.instance(cardId);

		ArrayList<CampaignBean> campaigns = (ArrayList<CampaignBean>) getIntent().getSerializableExtra("campaign_list");
		recordTypes = (ArrayList<RecordTypeBean>) getIntent().getSerializableExtra("record_type_list");
		mContactInfo = (ContactInfo) getIntent().getSerializableExtra("contact_info");
		customFieldResponses = (HashMap<String, String>) getIntent().getSerializableExtra("responses");
		customFieldResponsesForAcc = (HashMap<String, String>) getIntent().getSerializableExtra("responses_for_account");
		exportType = getIntent().getStringExtra("export_type");
		silentMode = getIntent().getBooleanExtra("silent_mode", false);

		LayoutInflater inflator = LayoutInflater.from(this);
		View customView = inflator.inflate(R.layout.custom_action_bar_export, null);

		ImageView backView = (ImageView) customView.findViewById(R.id.back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		TextView titleView = (TextView) customView.findViewById(R.id.title);
		titleView.setText(R.string.campaign_optin);

		TextView seletDoneView = (TextView) customView.findViewById(R.id.cancel);
		seletDoneView.setVisibility(View.VISIBLE);
		seletDoneView.setText(R.string.next);

		seletDoneView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The default record type is stored per export type, so a Lead export and a
				// Contact export can each have their own.
				String defRecordTypeId = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportType);

				// The picker is only shown when record types exist and no default has been saved.
				// With a saved default the user is never asked. recordTypes must have been
				// supplied by the caller.
				if (recordTypes.size() > 0 && CommonUtils.isEmpty(defRecordTypeId)) {
					Intent intent = new Intent(SalesForceCampaignActivity.this, SalesForceRecordTypeActivity.class);
					intent.putExtra("card_id", cardId);
					intent.putExtra("record_type_list", recordTypes);
					intent.putExtra("contact_info", mContactInfo);
					intent.putExtra("responses", customFieldResponses);
					intent.putExtra("responses_for_account", customFieldResponsesForAcc);
					intent.putExtra("export_type", exportType);
					intent.putExtra("silent_mode", silentMode);
					intent.putExtra("check_export_type", getIntent().getBooleanExtra("check_export_type", false));
					intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
					startActivityForResult(intent, REQUEST_SF_RECORD_TYPE);
				}
				else {
					// Puts the saved default on the outgoing record as RecordTypeId, in place of
					// the picker's choice.
					if (!CommonUtils.isEmpty(defRecordTypeId))
						mContactInfo.additionalFields.put("RecordTypeId", defRecordTypeId);

					// Falls back to the general record-type id when no per-type default exists.
					// For example, with no Lead default but a global id saved, the fields are
					// loaded for that global id. With neither, the fields are loaded for the
					// export type alone.
					defRecordTypeId = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportType);
					if (CommonUtils.isEmpty(defRecordTypeId))
						defRecordTypeId = SharePrefsDataProvider.getInstance().getSfRecordTypeId();

					List<BizCardDataStore.SalesforceField> fields;

					if (!CommonUtils.isEmpty(defRecordTypeId)) {
						fields = mSalesforceManager.getSalesforceFields2(SalesForceCampaignActivity.this.exportType, defRecordTypeId);
					} else {
						fields = mSalesforceManager.getSalesforceFields2(SalesForceCampaignActivity.this.exportType);
					}

					// One field with prompt set is enough to send the user to the required-fields
					// screen. In that branch no default or mapped values are filled in here.
					boolean promptRequiredFields = false;
					for (BizCardDataStore.SalesforceField field : fields) {
						if (field.prompt) {
							promptRequiredFields = true;
							break;
						}
					}
					if (promptRequiredFields) {
						//prompt user with required fields
						Intent intent = new Intent(SalesForceCampaignActivity.this, SalesForceRequiredFieldsActivity.class);
						intent.putExtra("card_id", cardId);
						intent.putExtra("contact_info", mContactInfo);
						intent.putExtra("responses", customFieldResponses);
						intent.putExtra("responses_for_account", customFieldResponsesForAcc);
						intent.putExtra("export_type", exportType);
						intent.putExtra("silent_mode", silentMode);
						intent.putExtra("check_export_type",getIntent().getBooleanExtra("check_export_type", false));
						intent.putExtra("id_to_update",getIntent().getStringExtra("id_to_update"));
						startActivityForResult(intent, REQUEST_SF_RECORD_TYPE);
					}
					else {
						//take default values
						for (BizCardDataStore.SalesforceField field : fields) {
							// The default value is written first and the mapped value second, so a
							// mapping always wins. For example, with default "X" and mapping
							// "Email", the entry ends up holding the card's Work Email, or null if
							// the card has none.
							if (!CommonUtils.isEmpty(field.defaultValue)) {
								customFieldResponses.put(field.apiName, field.defaultValue);
							}
							if (!CommonUtils.isEmpty(field.mappingApiName)) {
								String value = getMappedValue(field.mappingApiName);
								customFieldResponses.put(field.apiName, value);
							}
						}


						// The export type is compared ignoring case, so "lead" and "LEAD" also get
						// the user list that includes queues. Other types get the list without
						// queues.
						final List<?> users = exportType.equalsIgnoreCase("Lead")? mSalesforceManager.getUsersWhileExporting():mSalesforceManager.getUsersWithoutQueueExporting();
						if (users.size() > 0) {
							Intent intent = new Intent(SalesForceCampaignActivity.this, SalesForceLeadOwnerActivity.class);
							intent.putExtra("contact_info", mContactInfo);
							intent.putExtra("responses", customFieldResponses);
							intent.putExtra("responses_for_account", getIntent().getSerializableExtra("responses_for_account"));
							intent.putExtra("export_type", exportType);
							intent.putExtra("silent_mode", silentMode);
							intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
							startActivityForResult(intent, REQUEST_SF_LEAD_OWNER);
						}
						else {
							// With no candidate owners there is nothing to choose, so the current
							// data is returned straight away.
							navigateToMain();
						}
					}
				}
			}
		});

		ActionBar actionBar = getSupportActionBar();

		if (null != actionBar) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(customView);
			actionBar.setBackgroundDrawable(
					new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_color)));
		}

		final ListView list = (ListView) findViewById(R.id.list);
		list.setBackgroundColor(getResources().getColor(R.color.white));

		adapter = new CampaignAdapter(this, campaigns);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.empty));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CampaignBean campaignObj = (CampaignBean) parent.getItemAtPosition(position);

				CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
				// Writes the opposite of the checkbox's current state and redraws. getView then
				// sets the box from the map, so the map, not the widget, decides what is shown.
				customFieldResponses.put(campaignObj.campaignId,(Boolean.toString(!cb.isChecked())));
				adapter.notifyDataSetChanged();
			}

		});

		final SearchView searchView = (SearchView) findViewById(R.id.search);
		searchView.setQueryHint("Search for campaigns");

		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the search field on a tap anywhere on the view, not only on its icon.
				searchView.setIconified(false);
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Filters on every keystroke. Returning false leaves the SearchView's own handling
				// in place.
				adapter.getFilter().filter(newText);
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any non-cancel result is treated as success. data is read without a null check, so child
		// screens must always return an intent with RESULT_OK.
		if (requestCode == REQUEST_SF_RECORD_TYPE  || requestCode == REQUEST_SF_LEAD_OWNER) {
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			} else {

				Intent intent = new Intent();
				intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
				intent.putExtra("responses", data.getSerializableExtra("responses"));
				intent.putExtra("responses_for_account", data.getSerializableExtra("responses_for_account"));
				intent.putExtra("id_to_update", data.getStringExtra("id_to_update"));
				setResult(RESULT_OK, intent);

				finish();
			}
		}
	}

	/**
	 * Resolves a field name through getMapKey. It first checks it against the name, address, notes
	 * and title keys, taking address parts only from the first address. Otherwise it searches the
	 * card's scanned items for a matching type label and returns the first match. The result is
	 * null when nothing matches or the address list is empty.
	 */
	private String getMappedValue(String apiName){
		String key = getMapKey(apiName);
		String value = null;

		if(key.equalsIgnoreCase(getString(R.string.firstname)))
			value = mContactInfo.firstName;
		else if(key.equalsIgnoreCase(getString(R.string.lastname)))
			value = mContactInfo.lastName;
		else if(key.equalsIgnoreCase(getString(R.string.street_address))){
			if(mContactInfo.addresses != null && !mContactInfo.addresses.isEmpty())
				value = mContactInfo.addresses.get(0).street;
		}
		else if(key.equalsIgnoreCase("State")){
			//state
			if(mContactInfo.addresses != null && !mContactInfo.addresses.isEmpty())
				value = mContactInfo.addresses.get(0).state;
		}
		else if(key.equalsIgnoreCase("Country")){
			//country
			if(mContactInfo.addresses != null && !mContactInfo.addresses.isEmpty())
				value = mContactInfo.addresses.get(0).country;
		}
		else if(key.equalsIgnoreCase(getString(R.string.notes)) || key.equalsIgnoreCase("Notes")){
			//notes
			value = card.getNotes();
		}
		else if(key.equalsIgnoreCase("Title"))
			value = mContactInfo.title;
		else{
			// match the key against the labels of the card's scanned items
			List<ScanItem> items = card.getScannedItemsFromBothSides();
			for (Iterator<ScanItem> iterator = items.iterator(); iterator.hasNext();) {
				ScanItem scanItem = iterator.next();
				ScanItem.Type type = scanItem.getType();
				String label = null;
				// Only item types with a string resource get a label. Others keep null, which
				// equalsIgnoreCase never matches.
				if(type.getStringId() != null)
					label = ScanBizCardApplication.getInstance().getApplicationContext().getResources().getString(type.getStringId().intValue());
				if(type != null && key.equalsIgnoreCase(label)){
					value = scanItem.getData();
					return value;
				}
			}


		}

		return value;
	}

	// Translates Salesforce field names to the labels used for scanned items
	private String getMapKey(String apiName) {
		// For example, "Main Phone" becomes "Phone", "Email" becomes "Work Email" and "Mobile
		// Phone" becomes "Mobile". Any other name is returned unchanged.
		if (apiName.equalsIgnoreCase("Main Phone"))
			return "Phone";
		if (apiName.equalsIgnoreCase("Email"))
			return "Work Email";
		return apiName.equalsIgnoreCase("Mobile Phone") ? "Mobile" : apiName;
	}

	/**
	 * Returns the same four extras that onActivityResult relays, so the caller gets one result
	 * shape whichever path was taken.
	 */
	private void navigateToMain() {
		Intent intent = new Intent();
		intent.putExtra("contact_info", mContactInfo);
		intent.putExtra("responses", customFieldResponses);
		intent.putExtra("responses_for_account", customFieldResponsesForAcc);
		intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * mData is the list currently displayed, and mStringFilterList is the full list that every
	 * search runs against. Both start as the same list.
	 */
	public class CampaignAdapter extends BaseAdapter implements Filterable  {
		private Context mContext;
		List<CampaignBean> mData = null; // adapter data
		List<CampaignBean> mStringFilterList = null;
		ValueFilter valueFilter;
		CampaignAdapter(Context context, List<CampaignBean> data) {
			super();
			mContext = context;
			mData = data;
			mStringFilterList = data;
		}

		@Override
		public Filter getFilter() {
			// Created lazily and then reused, so all queries go through a single filter.
			if (valueFilter==null) {
				valueFilter=new ValueFilter();
			}
			return valueFilter;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public CampaignBean getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is the position in the current filtered list, so it changes when the filter
			// changes.
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rootView = null;
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
				Context activityContext = mContext;
				LayoutInflater inflater = LayoutInflater.from(activityContext);
				rootView =
						inflater.inflate(R.layout.layout_sf_campaign_dialog_item, null);
			} else {
				rootView = convertView;
			}

			((TextView) rootView.findViewById(R.id.name)).setText(getItem(position).name);

			TextView descriptionTV = (TextView) rootView.findViewById(R.id.description);
			// Hides the description line when the campaign has no question, so the row does not
			// show an empty gap.
			descriptionTV.setVisibility(CommonUtils.isEmpty(getItem(position).question) ? View.GONE : View.VISIBLE);
			descriptionTV.setText(getItem(position).question);

			CheckBox cb = (CheckBox) rootView.findViewById(R.id.checkbox);
			// Must be set on every bind because recycled rows keep their old state. A campaign
			// missing from the map, or holding anything other than "true" (any case), shows
			// unchecked.
			cb.setChecked(customFieldResponses.containsKey(getItem(position).campaignId) ? customFieldResponses.get(getItem(position).campaignId).equalsIgnoreCase("true") : false);

			// Replaced on every bind so that position refers to the row now shown. A tap directly
			// on the box records the box's new state in the map.
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
					customFieldResponses.put(getItem(position).campaignId,(Boolean.toString(checkBox.isChecked())));

				}
			});

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				}
			});

			return rootView;
		}


		private class ValueFilter extends Filter {
			//Invoked in a worker thread to filter the data according to the constraint.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results=new FilterResults();
				// Matching is a case-insensitive substring test done by upper-casing both sides.
				// For example, "sum" matches "Summer Expo". A null or empty query restores the
				// full list.
				if(constraint != null && constraint.length()>0){
					List<CampaignBean> filterList = new ArrayList<CampaignBean>();
					for(int i=0;i<mStringFilterList.size();i++){
						if(mStringFilterList.get(i).name.toUpperCase().contains(constraint.toString().toUpperCase())){
							filterList.add(mStringFilterList.get(i));
						}
					}
					results.count = filterList.size();
					results.values = filterList;
				}
				else{
					results.count = mStringFilterList.size();
					results.values = mStringFilterList;
				}
				return results;
			}

			//Invoked in the UI thread to publish the filtering results in the user interface.
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only mData is swapped, and mStringFilterList keeps the full list. Because of
				// this, deleting characters from the query widens the results again.
				mData=(List<CampaignBean>) results.values;
				notifyDataSetChanged();
			}
		}

	}
}
