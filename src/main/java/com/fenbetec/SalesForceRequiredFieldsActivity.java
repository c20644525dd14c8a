/*
 * Collects values for the Salesforce fields that must be answered before a card is exported, then
 * passes the gathered responses on to the lead-owner screen. onCreate reads the card, the contact
 * info, the response map and the export type from the launching intent. Unless silent mode skips
 * ahead, a background task with no work shows a progress dialog and then runs updateUI on the main
 * thread; updateUI fills non-prompted responses automatically and builds one input row per
 * prompted field. Picklists that depend on another field are refilled by performChecked for
 * checkbox controllers, and by the spinner selection listener for picklist controllers; both
 * decode each value's validFor bitmask with Bitset. The export button reads every row back into
 * the shared response map, blocks the export while a required field is empty, stores values marked
 * as default, and starts the lead-owner screen; onActivityResult then either opens the task screen
 * or returns the results to the caller.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenbetec.BizCardDataStore.SalesforceField;
import com.fenbetec.BizCardDataStore.SalesforceFieldValue;
import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.Base64;
import com.fenbetec.util.Base64DecoderException;
import com.fenbetec.widgets.DateTimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen state lives in fields that onCreate sets once; customFieldResponses is changed both by
 * updateUI and by the export button, and becomes the responses extra of the next screen.
 */
public class SalesForceRequiredFieldsActivity extends ParentActionBarActivity {

	/**
	 * Created in the constructor from the preference-backed data provider singleton, so it already
	 * exists when updateUI fetches the field list for the export type.
	 */
	private SalesForceManager mSalesforceManager;
	/**
	 * Request codes that onActivityResult uses to tell the lead-owner result from the
	 * task-creation result.
	 */
	private static final int REQUEST_SF_LEAD_OWNER = 1002;
	private static final int REQUEST_SF_CREATE_TASK = 1003;
	/**
	 * Card named by the card_id extra; it supplies the image, the notes and the scanned items that
	 * mapped fields draw from.
	 */
	private BizCard card;
	/**
	 * Contact data from the intent. Its first address supplies the State and Country mappings, and
	 * the export button writes a Description value into its notes.
	 */
	private ContactInfo mContactInfo;
	/**
	 * Container of the generated rows. It stays null until updateUI runs, so a press on export
	 * before then skips the row scan entirely.
	 */
	private LinearLayout detailsScrollContent;
	/**
	 * Maps a Salesforce api name to its value. It comes from the intent, gains automatic and
	 * user-entered values here, and is forwarded as the responses extra.
	 */
	private HashMap<String, String> customFieldResponses;
	/**
	 * Maps an api name to its value for rows whose store-as-default box was ticked at export;
	 * these values are written to the data store before moving on.
	 */
	private HashMap<String, String> defaultValues;
	private String exportType;
	/**
	 * When true, onCreate skips building the form and goes straight to the lead-owner screen.
	 */
	private boolean silentMode;
	/**
	 * Defaults to true when the extra is absent; it is only passed to the data-store lookup in
	 * performChecked.
	 */
	private boolean checkExportType;
	/**
	 * Set at the end of updateUI; while it is false, every prompted field passes the first of the
	 * showing tests.
	 */
	private boolean alreadyPrompted = false;

	public SalesForceRequiredFieldsActivity(){
        mSalesforceManager = new SalesForceManager(SharePrefsDataProvider.getInstance());
    }

	/**
	 * Reads the launch extras, shows the card image, installs the custom action bar with back and
	 * export actions, then either forwards at once in silent mode or builds the form through
	 * updateUITask. A card_id of -1, which is the default when the extra is absent, skips the
	 * image; a card without a bitmap leaves the image view empty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.salesforce_required_fields);

		long cardId = getIntent().getLongExtra("card_id", -1);
		card = BizCard.instance(cardId);
		mContactInfo = (ContactInfo) getIntent().getSerializableExtra("contact_info");
		// The caller's map is used directly, so every automatic and entered value below is added
		// to it.
		customFieldResponses =(HashMap<String, String>) getIntent().getSerializableExtra("responses");
		exportType = getIntent().getStringExtra("export_type");
		silentMode = getIntent().getBooleanExtra("silent_mode", false);
		checkExportType = getIntent().getBooleanExtra("check_export_type", true);
		defaultValues = new HashMap<String, String>();

	      if (cardId >= 0)
	      {
	         ImageView cardImageView = (ImageView) findViewById(R.id.card_image);
	         Display display = getWindowManager().getDefaultDisplay(); 
	         DisplayMetrics outMetrics = new DisplayMetrics (); 
	         display.getMetrics(outMetrics);
	         // Caps the image at a third of the screen height, e.g. 640 pixels on a display 1920
	         // pixels tall.
	         cardImageView.setMaxHeight(outMetrics.heightPixels/3);
	         
	         Bitmap cardBitmap = BizCard.instance(cardId).getCardImage();
	         if (cardBitmap != null)
	         {
	            cardImageView.setImageBitmap(cardBitmap);
	            cardImageView.setAdjustViewBounds(true);
	         }
	      }
	
		LayoutInflater inflator = LayoutInflater.from(this);
		View view = inflator.inflate(R.layout.custom_action_bar_export, null);

		ImageView backButton = (ImageView)view.findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                // Back leaves without exporting; the caller sees RESULT_CANCELED and gets no data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText(R.string.sf_required_fields_title);

		// The action bar's cancel view is reused as the export button.
		TextView cancel = (TextView)view.findViewById(R.id.cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setText(R.string.export);
		// Reads each generated row back into the responses, then either warns about missing
		// required values or saves the defaults and moves on.
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean requiredFieldsAreNotFilled = false;

				if (detailsScrollContent != null) {
					for (int i = 0; i < detailsScrollContent.getChildCount(); i++) {
						View v1 = detailsScrollContent.getChildAt(i);
						// Only LinearLayout children are rows built by updateUI; each row carries
						// the tag list of api name and required flag that updateUI set.
						if(v1 instanceof LinearLayout){
							LinearLayout customField = (LinearLayout)v1;
							String apiName = ((List<String>) ((LinearLayout) v1).getTag()).get(0);
							String sRequired = ((List<String>) ((LinearLayout) v1).getTag()).get(1);
							boolean required = Boolean.parseBoolean(sRequired);
							// Row layout: child 0 holds the label, child 1 holds the single input
							// widget, and child 2 is the store-as-default section.
							LinearLayout holderLayout = (LinearLayout) customField.getChildAt(1);
							View spinnerOrEditText = holderLayout.getChildAt(0);

							String value = null;
							// Order matters here. EditText and CheckBox are both TextView
							// subclasses, so they must be tested before the plain TextView branch,
							// and MultiSpinner, a Spinner subclass, must be tested before the
							// generic Spinner cast.
							if(spinnerOrEditText instanceof EditText){
								value = ((EditText) spinnerOrEditText).getText().toString();
							}else if(spinnerOrEditText instanceof CheckBox){
                                boolean isChecked = ((CheckBox) spinnerOrEditText).isChecked();
								value = Boolean.toString(isChecked);
							}else if(spinnerOrEditText instanceof TextView){
								value = ((TextView)spinnerOrEditText).getText().toString();
								if(value.contains(":")){
									String dateTimeFormatted = value.replace(" ", "T");
									GregorianCalendar cal = new GregorianCalendar();
									try {
										// The parse only fixes the instant used for the offset, so
										// daylight saving matches the chosen time; if the parse
										// fails, cal keeps the current time.
										cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value));
									} catch (ParseException e) {
										e.printStackTrace();
									}
									value = dateTimeFormatted+timezoneOffset(cal);
								}
							}else if(spinnerOrEditText instanceof MultiSpinner){
								MultiSpinner spinner = (MultiSpinner) spinnerOrEditText;
								if(spinner.isEnabled()){
									value = spinner.getSelectedItemsDelimited("; ");
								}
							}else{
								// A single picklist that is disabled or has no selection ends up
								// as an empty string, which the emptiness test below treats as no
								// answer.
								Spinner spinner = (Spinner) spinnerOrEditText;
								if(spinner!=null && spinner.isEnabled()){
									value = (String) spinner.getSelectedItem();
								}
								if(CommonUtils.isEmpty(value)){
									value="";
								}
							}

							// Empty values are not written, so an answer already in
							// customFieldResponses for this api name stays and still satisfies the
							// required check below.
							if (!CommonUtils.isEmpty(value)){
								// Description is not sent as a field response; it becomes the
								// notes of the contact and of the card instead.
								if (!apiName.equals("Description")) {
									customFieldResponses.put(apiName, value);
								}else{
									mContactInfo.notes = value;
									card.setNotes(value);
								}
								// The default checkbox is read only while its section is visible,
								// and updateUI controls that visibility with the
								// hide-store-as-default preference.
								View rl = customField.getChildAt(2);
								if(rl.getVisibility()==View.VISIBLE && ((CheckBox) ((RelativeLayout) rl).getChildAt(2)).isChecked()){
									defaultValues.put(apiName, value);
								}
							}

							// Whether a required field is filled is judged on the map, not on the
							// widget, so a value that came from any earlier source counts.
							if (required && CommonUtils.isEmpty(customFieldResponses.get(apiName))) {
                                requiredFieldsAreNotFilled = true;
							}
						}
					}
				}

				// While any required field is empty, nothing is saved as default and the screen
				// stays open; the values already copied into the maps remain there.
				if (requiredFieldsAreNotFilled) {
					showMessageDialog("You must enter a value for all required custom fields.");
				} else {
					// store the values marked as default
                    for ( Map.Entry<String, String> entry : defaultValues.entrySet()) {
                        // Each ticked value becomes the stored default for that field and export
                        // type, and later forms start from it.
                        ScanBizCardApplication.getInstance().getDataStore().updateSalesforceFieldDefaultValue(entry.getKey(), entry.getValue(),exportType);
                    }

					navigateToLeadOwner();
				}
			}
		});


		// Shows only the custom view, replacing the standard title and home layout.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(view);
			actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_color)));
		}

		// Silent mode forwards the intent's responses without showing or filling any field.
		if (silentMode) {
			navigateToLeadOwner();
		}else{
			new updateUITask(this).execute();
		}
	}

	/**
	 * The zone's offset at the calendar's time, daylight saving included, zero-padded with its
	 * sign: UTC+5:30 gives "+05:30", UTC-2:30 "-02:30".
	 */
	private static String timezoneOffset(GregorianCalendar cal) {
		int offset = cal.getTimeZone().getOffset(cal.getTimeInMillis());
		long offsetHours = TimeUnit.MILLISECONDS.toHours(Math.abs(offset));
		// Minutes are what remains after the whole hours: 19,800,000 ms gives 5 hours, and 330 −
		// 300 = 30 minutes.
		long offsetMinutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(offset)) - TimeUnit.HOURS.toMinutes(offsetHours);
		// The sign comes from the raw offset, because both parts were computed from its absolute
		// value.
		return (offset < 0 ? "-" : "+") + String.format(Locale.US, "%02d:%02d", offsetHours, offsetMinutes);
	}

	/**
	 * Starts the lead-owner screen with the current contact, responses and export type, and passes
	 * the account responses and the update id straight through from this screen's own intent; the
	 * answer arrives in onActivityResult under REQUEST_SF_LEAD_OWNER.
	 */
	private void navigateToLeadOwner() {
		Intent intent = new Intent(this, SalesForceLeadOwnerActivity.class);
		intent.putExtra("contact_info", mContactInfo);
		intent.putExtra("responses", customFieldResponses);
		intent.putExtra("responses_for_account", getIntent().getSerializableExtra("responses_for_account"));
		intent.putExtra("export_type", exportType);
		intent.putExtra("silent_mode", silentMode);
		intent.putExtra("id_to_update", getIntent().getStringExtra("id_to_update"));
		startActivityForResult(intent, REQUEST_SF_LEAD_OWNER);
	}

	/**
	 * This builds one input row per prompted field that is not already answered, and stores
	 * responses for fields that can be filled automatically. If no prompted field was
	 * shown, it moves straight on.
	 */
	private void updateUI() {

		// The export type's own default record type comes first and the general record type id is
		// the fallback; when neither exists, the field list is fetched without a record type.
		String defRecordTypeId = SharePrefsDataProvider.getInstance().getDefRecordTypeID(exportType);
		String rtID = CommonUtils.isEmpty(defRecordTypeId) ? SharePrefsDataProvider.getInstance().getSfRecordTypeId() : defRecordTypeId;

		ArrayList<SalesforceField> fields;
		if(!CommonUtils.isEmpty(rtID)){
			fields = mSalesforceManager.getSalesforceFields2(exportType,rtID);
		}else {
			fields = mSalesforceManager.getSalesforceFields2(exportType);
		}

		// Rows are appended to this container in field order.
		detailsScrollContent = (LinearLayout)findViewById(R.id.esc_details_scroll_content);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Read for the hide-store-as-default flag of every row that is shown.
		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		// views maps an api name to the input widget created for it, and controllers maps a
		// controller's api name to the api names of the shown fields it controls. Both grow as the
		// loop runs, so lookups made while building a row see only the rows built before it.
		HashMap<String, View> views = new HashMap<>();
		HashMap<String, ArrayList<String>> controllers = new HashMap<String, ArrayList<String>>();
		// carried over from field to field; the screen is skipped when no prompted field was shown
		boolean showSalesForceField = false;
		boolean anyFieldShown = false;
		for(final SalesforceField field:fields){

			// A field that is not prompted and has no default is filled silently from its contact
			// mapping: a field mapped to Title gets the contact's title, or an empty string when
			// the contact has none. Without a mapping, nothing is stored for it.
			if(!field.prompt && CommonUtils.isEmpty(field.defaultValue)){
				if(CommonUtils.isEmpty(field.defaultValue)&&field.prompt==false){

					if(!CommonUtils.isEmpty(field.mappingApiName)){
						String value = getMappedValue(field.mappingApiName);
						if(CommonUtils.isEmpty(value))value="";
						customFieldResponses.put(field.apiName,value);
					}
				}else if(!CommonUtils.isEmpty(field.defaultValue)&&field.prompt==false){

					if(!CommonUtils.isEmpty(field.mappingApiName)){
						String value = getMappedValue(field.mappingApiName);
						if(CommonUtils.isEmpty(value))value="";
						customFieldResponses.put(field.apiName,value);
					}else{
						customFieldResponses.put(field.apiName,field.defaultValue);
					}
				}
			}else{

				// Formula-style defaults on date fields are rewritten before use. date(Y, M, D)
				// becomes Y-M-D with the parts as written, so a one-digit month stays one digit,
				// and now() becomes today's date as yyyy-MM-dd, for datetime fields too. The
				// rewrite changes the field object itself, so later reads in this loop see the new
				// value.
				if((field.type!=null&&(field.type.equals("date")||field.type.equals("datetime"))) && field.defaultValue!=null){
					Pattern pattern = Pattern.compile("date\\(([0-9]{2,4}), *([0-9]{1,2}), *([0-9]{1,2})\\)");
					Matcher matcher = pattern.matcher(field.defaultValue);
					if(matcher.matches()) {
						field.defaultValue = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
					} else if (field.defaultValue.equalsIgnoreCase("now()")) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						field.defaultValue = sdf.format(new Date());
					}
				}

				// A non-prompted field with a default: a mapping of --None-- means the default is
				// used, any other mapping takes the contact value and ignores the default, and no
				// mapping at all uses the default.
				if(!CommonUtils.isEmpty(field.defaultValue) && field.prompt==false){
					if(!CommonUtils.isEmpty(field.mappingApiName)){
						if(field.mappingApiName.equals("--None--")) {
							customFieldResponses.put(field.apiName,field.defaultValue);
						}else{
							String value = getMappedValue(field.mappingApiName);
							if(CommonUtils.isEmpty(value))value="";
							customFieldResponses.put(field.apiName,value);
						}
					}else{
						String value = field.defaultValue;
						// A default that looks like a date and time in a year 20xx, with - or / as
						// separators and T or a space before the time, gets the T form plus the
						// local zone offset for that instant. This matches what the export button
						// produces for datetime labels.
						if(value.matches("20\\d{2}(-|\\/)((0[1-9])|(1[0-2]))(-|\\/)((0[1-9])|([1-2][0-9])|(3[0-1]))(T|\\s)(([0-1][0-9])|(2[0-3])):([0-5][0-9]):([0-5][0-9])")){
							value = value.replace(" ", "T");
							GregorianCalendar cal = new GregorianCalendar();
							try {
								cal.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value.replace('/', '-')));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							value = value+timezoneOffset(cal);
						}
						customFieldResponses.put(field.apiName,value);
					}
				}else if(CommonUtils.isEmpty(field.defaultValue) && !field.prompt) {
					if(!CommonUtils.isEmpty(field.mappingApiName)){
						String value = getMappedValue(field.mappingApiName);
						if(CommonUtils.isEmpty(value))value="";
						customFieldResponses.put(field.apiName,value);
					}
				}else{
					// Only prompted fields reach this point. updateUI runs once per screen, before
					// alreadyPrompted is set, so this first test always passes here, and whether
					// the row shows depends on the two checks that follow.
					if((field.required && (customFieldResponses.containsKey(field.apiName)==false)) || !alreadyPrompted){
						showSalesForceField = true;
					}
					// A field that already has an answer, for example from the caller's responses,
					// is not asked again.
					if(customFieldResponses.containsKey(field.apiName) ){
						showSalesForceField = false;
					}
					// The controller record is looked up for the export type; if it is missing,
					// the decision stays as it is.
					if(!CommonUtils.isEmpty(field.controller)){

						SalesforceField controllerField = ScanBizCardApplication.getInstance().getDataStore().getSalesforceField(field.controller,exportType);
						// Fields controlled by the fenbetec__FenbeTec__c field are never
						// shown here.
						if(controllerField!=null&& controllerField.apiName.equals("fenbetec__FenbeTec__c")){
							showSalesForceField = false;
						}
					}
					if(showSalesForceField) {
		                anyFieldShown = true;
		                // Every shown row is inflated from the same item layout, and the export
		                // button relies on its child positions.
		                final LinearLayout customField = (LinearLayout) inflater.inflate(R.layout.layout_sf_custom_field_dialog_item, null);


		                // The tag is [apiName, "true" or "false"], which the export button reads
		                // back with get(0) and get(1).
		                List<String> tag = new ArrayList<String>();
		                tag.add(field.apiName);
		                tag.add(Boolean.toString(field.required));
		                customField.setTag(tag);

		                // The suffix and the colour both follow field.required: red for required,
		                // gray for optional.
		                StringBuilder textRedOrBlack = new StringBuilder(field.label).append(field.required ? " (Required)" : " (Optional)");
		                ((TextView) ((LinearLayout) customField.getChildAt(0)).getChildAt(0)).setText(textRedOrBlack);
		                ((TextView) ((LinearLayout) customField.getChildAt(0)).getChildAt(0)).setTextColor(field.required ? Color.RED : Color.GRAY);

		                // The adapter starts with the field's enabled picklist values, unless the
		                // field depends on a controller that the user will pick on this form. In
		                // that case it stays empty, and the spinner is filled later by the
		                // controller's listener or by performChecked.
		                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.salesforce_required_fields_spinner_item);

		                if (field.controller == null) {
		                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                    for (SalesforceFieldValue val : field.picklistValues) {
		                        if (val.enabled) {
		                            adapter.add(val.value);
		                        }
		                    }
		                } else {
		                    // When the contact has no address, or its address has a country or
		                    // lacks a state, the choices are preloaded only if the controller is
		                    // not prompted, is disabled, or cannot be found; otherwise they wait
		                    // for the controller.
		                    if (mContactInfo.addresses == null || mContactInfo.addresses.isEmpty()) {
		                        SalesforceField controller = ScanBizCardApplication.getInstance().getDataStore().getSalesforceField(field.controller, exportType);
		                        if (controller != null) {

		                            if (!controller.prompt || controller.enabled == 0) {
		                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                                for (SalesforceFieldValue val : field.picklistValues) {
		                                    if (val.enabled) {
		                                        adapter.add(val.value);
		                                    }
		                                }
		                            }

		                        } else {
		                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                            for (SalesforceFieldValue val : field.picklistValues) {
		                                if (val.enabled) {
		                                    adapter.add(val.value);
		                                }
		                            }
		                        }
		                    } else {
		                        // An address with a state but no country always preloads every
		                        // enabled value, whatever the controller.
		                        if (CommonUtils.isEmpty(mContactInfo.addresses.get(0).country) && !CommonUtils.isEmpty(mContactInfo.addresses.get(0).state)) {
		                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                            for (SalesforceFieldValue val : field.picklistValues) {
		                                if (val.enabled) {
		                                    adapter.add(val.value);
		                                }
		                            }
		                        } else {
		                            // check controller
		                            SalesforceField controller = ScanBizCardApplication.getInstance().getDataStore().getSalesforceField(field.controller, exportType);
		                            if (controller != null) {

		                                if (!controller.prompt || controller.enabled == 0) {
		                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                                    for (SalesforceFieldValue val : field.picklistValues) {
		                                        if (val.enabled) {
		                                            adapter.add(val.value);
		                                        }
		                                    }
		                                }

		                            } else {
		                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                                for (SalesforceFieldValue val : field.picklistValues) {
		                                    if (val.enabled) {
		                                        adapter.add(val.value);
		                                    }
		                                }
		                            }

		                        }

		                    }
		                }
		                // The initial value is an existing response, else the default, possibly
		                // rewritten above; some widget branches below read the default directly
		                // instead.
		                String value = customFieldResponses.get(field.apiName);
		                if (value == null) value = field.defaultValue;

		                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		                if (field.type != null && field.type.equals("boolean")) {
		                    final CheckBox cb = new CheckBox(this);
		                    // The box is first set to the opposite of the default and the listener
		                    // is attached afterwards. The later setChecked with the default
		                    // therefore always changes the state and fires performChecked once,
		                    // which fills any dependants registered so far.
		                    Boolean value1 = Boolean.valueOf(field.defaultValue);
		                    if (value1) {
		                        cb.setChecked(false);
		                    } else {
		                        cb.setChecked(true);
		                    }
		                    cb.setText(R.string.select);
		                    cb.setButtonDrawable(R.drawable.checkbox_blue);
		                    cb.setLayoutParams(params);
		                    ((LinearLayout) customField.getChildAt(1)).addView(cb);
		                    views.put(field.apiName, cb);
		                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		                        @Override
		                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                            performChecked((CheckBox) buttonView, controllers, views, field.apiName, rtID);
		                        }

		                    });
		                    cb.setChecked(Boolean.valueOf(field.defaultValue));
		                } else if (field.type != null && field.type.equals("date")) {
		                    // Date fields use a label that cannot take focus instead of an editor,
		                    // so the value can only come from the picker or from the default.
		                    final TextView dateLbl = new TextView(this);
		                    dateLbl.setHint("Touch to enter a date");
		                    dateLbl.setFocusable(false);
		                    dateLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.salesforce_item_title));
		                    dateLbl.setLayoutParams(params);
		                    if (!CommonUtils.isEmpty(field.defaultValue)) {
		                        dateLbl.setText(field.defaultValue);
		                    }
		                    ((LinearLayout) customField.getChildAt(1)).addView(dateLbl);

		                    // The picker opens on the parsed default; a result of 0 leaves the
		                    // calendar at the current date.
		                    long dateInLong = CommonUtils.parseDateString(field.defaultValue);
		                    final Calendar myCalendar = Calendar.getInstance();
		                    if (dateInLong != 0) {
		                        myCalendar.setTimeInMillis(dateInLong);
		                    }

		                    // The chosen date is written both to the shared calendar, so the next
		                    // opening starts there, and to the label as yyyy-MM-dd. Months are
		                    // zero-based on both sides, so they pass through unchanged.
		                    dateLbl.setOnClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
		                            final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		                                @Override
		                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		                                    myCalendar.set(Calendar.YEAR, year);
		                                    myCalendar.set(Calendar.MONTH, monthOfYear);
		                                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		                                    dateLbl.setText(format.format(myCalendar.getTime()));
		                                }

		                            };
		                            DatePickerDialog dialog = new DatePickerDialog(SalesForceRequiredFieldsActivity.this, listener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
		                                    myCalendar.get(Calendar.DAY_OF_MONTH));
		                            dialog.show();
		                        }
		                    });
		                } else if (field.type != null && field.type.equals("datetime")) {
		                    // Datetime labels hold yyyy-MM-dd HH:mm:ss; the colon is what the
		                    // export button uses to tell them from date labels.
		                    final TextView dateLbl = new TextView(this);
		                    dateLbl.setHint("Touch to enter date time");
		                    dateLbl.setFocusable(false);
		                    dateLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.salesforce_item_title));
		                    dateLbl.setLayoutParams(params);
		                    ((LinearLayout) customField.getChildAt(1)).addView(dateLbl);
		                    if (!U.isEmpty(field.defaultValue)) {
		                        SimpleDateFormat format;
		                        // A default with a T after its first character is parsed and shown
		                        // again in the label format, and a parse result of 0 leaves the
		                        // label empty. Any other default is shown as it is.
		                        if (field.defaultValue.indexOf("T") > 0) {
		                            long dateInLong = CommonUtils.parseDateString(field.defaultValue);
		                            if (dateInLong != 0) {
		                                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		                                dateLbl.setText(format.format(new Date(dateInLong)));
		                            }
		                        } else {
		                            dateLbl.setText(field.defaultValue);
		                        }
		                    }
		                    dateLbl.setOnClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
		                            DateTimePicker dateTimePicker = new DateTimePicker(SalesForceRequiredFieldsActivity.this, new DateTimePicker.ICustomDateTimeListener() {

		                                @Override
		                                public void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName, String monthShortName, int monthNumber, int date, String weekDayFullName, String weekDayShortName, int hour24, int hour12,int min, int sec, String AM_PM) {
		                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		                                    dateLbl.setText(format.format(dateSelected));
		                                }
		                                @Override
		                                public void onCancel() {
		                                }
		                            });
		                            // Presets the picker from the label; an empty label, or one in
		                            // another format, fails to parse, and the picker keeps its own
		                            // starting time.
		                            try {
		                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		                                dateTimePicker.setDate(format.parse(dateLbl.getText().toString()));
		                            } catch (ParseException e) {
		                                e.printStackTrace();
		                            }
		                            dateTimePicker.showDialog();
		                        }
		                    });
		                }else if(field.type!=null&&(field.type.equals("multipicklist") || field.type.equals("picklist"))){

		                    List<String> countryCodes = null ;
		                    List<String> countryNames = null ;

		                    // Standard state and country code fields are forced onto the contact's
		                    // State or Country mapping, which changes the field object. Country
		                    // fields also load the CountryNames and CountryCodes resource arrays,
		                    // which are matched by index: the name at position i has the code at
		                    // position i.
		                    if(field.apiName.equalsIgnoreCase("StateCode")|| field.apiName.equalsIgnoreCase("MailingStateCode")|| field.apiName.equalsIgnoreCase("OtherStateCode")){
		                        field.mappingApiName = "State";

		                    }else if(field.apiName.equalsIgnoreCase("CountryCode")|| field.apiName.equalsIgnoreCase("MailingCountryCode")|| field.apiName.equalsIgnoreCase("OtherCountryCode")){
		                        field.mappingApiName = "Country";
		                        String[] cNames = getResources().getStringArray(R.array.CountryNames);
		                        countryNames = new ArrayList<>(Arrays.asList(cNames));
		                        String[] cCodes = getResources().getStringArray(R.array.CountryCodes);
		                        countryCodes = new ArrayList<>(Arrays.asList(cCodes));

		                    }

		                    // Multi-picklists use MultiSpinner and single picklists use
		                    // NoDefaultSpinner. An empty adapter, meaning the choices wait for a
		                    // controller, disables the spinner, and a tap on the row then names
		                    // the controller; the selection listener below removes that click
		                    // handler.
		                    final Spinner spinner;
		                    if(field.type!=null && field.type.equals("multipicklist")){
		                        spinner = new MultiSpinner((Context) this, (String) null);
		                        if(!adapter.isEmpty()){
		                            spinner.setAdapter(adapter);
		                        }else{
		                            spinner.setEnabled(false);
		                            final SalesforceField finalField = field;
		                            customField.setOnClickListener(new View.OnClickListener() {
		                                @Override
		                                public void onClick(View v) {

		                                    showAlertDialog(finalField.controller);
		                                }
		                            });
		                        }

		                    }else{
		                        spinner = new NoDefaultSpinner(this);
		                        if(!adapter.isEmpty()){
		                            spinner.setAdapter(adapter);
		                            // Selects the initial value; getPosition gives -1 when the
		                            // value is not among the choices.
		                            int position = adapter.getPosition(value);
		                            spinner.setSelection(position);
		                        }else{
		                            spinner.setEnabled(false);
		                            final SalesforceField finalField = field;
		                            customField.setOnClickListener(new View.OnClickListener() {
		                                @Override
		                                public void onClick(View v) {
		                                    showAlertDialog(finalField.controller);
		                                }
		                            });
		                        }
		                    }

		                    spinner.setLayoutParams(params);
		                    ((LinearLayout) customField.getChildAt(1)).addView(spinner);
		                    // Registered by api name so that controller callbacks can find this
		                    // spinner and refill it.
		                    views.put(field.apiName, spinner);

		                    // Records this field as a dependant of its controller. If a checkbox
		                    // controller's row was built earlier, its current state is applied
		                    // now, because that checkbox fired its initial setChecked before this
		                    // dependant was registered.
		                    if(field.controller!=null){
		                        ArrayList<String> dependants = controllers.get(field.controller);
		                        if(dependants==null){
		                            dependants = new ArrayList<String>();
		                        }
		                        dependants.add(field.apiName);
		                        controllers.put(field.controller,dependants);

		                        View controllerView = views.get(field.controller);
		                        if(controllerView instanceof CheckBox){
		                            performChecked((CheckBox)controllerView, controllers, views, field.controller,rtID);
		                        }
		                    }

		                    final LinearLayout finalCustomField = customField;
		                    final HashMap<String, ArrayList<String>> finalControllers = controllers;
		                    final HashMap<String, View> finalViews = views;
		                    final String finalRtID = rtID;
		                    final Spinner finalSpinner = spinner;
		                    final List<String> finalCountryNames = countryNames;
		                    final List<String> finalCountryCodes = countryCodes;
		                    // When a controlling picklist changes, every registered dependant gets
		                    // a new adapter that holds only the values valid for the selected
		                    // item.
		                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		                        @Override
		                        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		                            // A selection means choices exist, so the row no longer needs
		                            // the prompt to pick the controller first.
		                            finalCustomField.setOnClickListener(null);
		                            Bitset bits = null;
		                            ArrayList<String> values = new ArrayList<>();
		                            ArrayList<String> dependants = finalControllers.get(field.apiName);
		                            if(dependants!=null && !dependants.isEmpty()){

		                                for(String key:dependants){
		                                    values.clear();
		                                    View dependant = finalViews.get(key);
		                                    if(!CommonUtils.isEmpty(key)){
		                                        SalesforceField dependantField = ScanBizCardApplication.getInstance().getDataStore().getSalesforceField(key, exportType);
		                                        if(dependantField!=null){
		                                            // controllerValues gives the controlling field's
		                                            // values in index order, the order that the bits of
		                                            // validFor refer to. masterValues is the dependant's
		                                            // value list for the record type, and it limits the
		                                            // result when it is not empty.
		                                            ArrayList<SalesforceFieldValue> controllerValues = ScanBizCardApplication.getInstance().getDataStore().getSalesforceFieldsValues(field);
		                                            ArrayList<SalesforceFieldValue> dependantValues = ScanBizCardApplication.getInstance().getDataStore().getSalesforceFieldsValues(dependantField);
		                                            ArrayList<SalesforceFieldValue> masterValues = ScanBizCardApplication.getInstance().getDataStore().getSalesforceFieldsValues2(dependantField, finalRtID, null);

		                                            for(SalesforceFieldValue value1:dependantValues){
		                                                if(value1.enabled == true){
		                                                    try {
		                                                        // validFor is Base64 text; bit i set means the
		                                                        // dependant value is allowed when the controller
		                                                        // holds controllerValues[i]. E.g. the decoded bytes
		                                                        // 0x00 0x20 set only bit 10, since 10>>3 = 1 picks
		                                                        // byte 1 and 0x80>>2 = 0x20 picks the bit, so only
		                                                        // the eleventh controlling value enables it.
		                                                        bits = new Bitset(Base64.decode(value1.validFor));
		                                                        for(int i=0;i<bits.size();i++){

		                                                            if(bits.testBit(i)){
		                                                                SalesforceFieldValue controllingValue = controllerValues.get(i);
		                                                                String selectedItem = finalSpinner.getSelectedItem().toString();
		                                                                // For State and Country mappings, the selection is
		                                                                // compared as a code. A state name whose length is
		                                                                // not two goes through getStateCodeForStateName, and
		                                                                // a country name found in the names array is swapped
		                                                                // for the code at the same index.
		                                                                if(!CommonUtils.isEmpty(field.mappingApiName) && (field.mappingApiName.equalsIgnoreCase("State")|| field.mappingApiName.equalsIgnoreCase("Country")) ){
		                                                                    if(field.mappingApiName.equalsIgnoreCase("State")){
		                                                                        if(selectedItem.length()!=2)selectedItem = CommonUtils.getStateCodeForStateName(selectedItem.toLowerCase());
		                                                                    }else if(field.mappingApiName.equalsIgnoreCase("Country")){
		                                                                        if(finalCountryNames!=null && finalCountryNames.contains(selectedItem)) {
		                                                                            int index = finalCountryNames.indexOf(selectedItem);
		                                                                            selectedItem = finalCountryCodes.get(index);
		                                                                        }
		                                                                    }
		                                                                }

		                                                                // A value is kept when its set bit points at the
		                                                                // selected controlling value and it is in the record
		                                                                // type's list, or when that list is empty.
		                                                                if(selectedItem.equals(controllingValue.value)&&isContains(masterValues, value1.value)){
		                                                                    values.add(value1.value);
		                                                                }else if(selectedItem.equals(controllingValue.value)&&masterValues.isEmpty()){
		                                                                    values.add(value1.value);
		                                                                }
		                                                            }
		                                                        }

		                                                    } catch (Base64DecoderException e) {
		                                                        e.printStackTrace();
		                                                    }
		                                                }
		                                            }

		                                            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(SalesForceRequiredFieldsActivity.this, R.layout.salesforce_required_fields_spinner_item);
		                                            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		                                            adapter1.addAll(values);
		                                            // A MultiSpinner whose default was already applied
		                                            // has its selection cleared; otherwise the
		                                            // dependant's default is preselected before the new
		                                            // adapter goes in.
		                                            if(dependant instanceof MultiSpinner){
		                                                MultiSpinner spinner = (MultiSpinner)dependant;
		                                                if(spinner.isDefaultSet()){
		                                                    spinner.setSelectedValues(null);
		                                                }else{
		                                                    spinner.setSelectedValues(dependantField.defaultValue);
		                                                }
		                                                spinner.setAdapter(adapter1);
		                                                spinner.setEnabled(!values.isEmpty());
		                                            }else if(dependant instanceof Spinner){
		                                                Spinner spinner = (Spinner)dependant;

		                                                spinner.setAdapter(adapter1);
		                                                spinner.setEnabled(!values.isEmpty());

		                                                // State code dependants preselect the contact's
		                                                // state as an upper-case two-letter code and fall
		                                                // back to the dependant's default; when neither is
		                                                // listed, -1 is passed.
		                                                if(key.equals("StateCode")|| key.equals("MailingStateCode")|| key.equals("OtherStateCode")){
		                                                    String defaultState = getMappedValue("State");
		                                                    if(CommonUtils.isEmpty(defaultState))defaultState="";
		                                                    int pos;
		                                                    if(defaultState.length()!=2){
		                                                        defaultState = CommonUtils.getStateCodeForStateName(defaultState.toLowerCase());
		                                                        defaultState = defaultState.toUpperCase();

		                                                        pos = adapter1.getPosition(defaultState);
		                                                    }else{
		                                                        defaultState = defaultState.toUpperCase();
		                                                        pos = adapter1.getPosition(defaultState);
		                                                    }
		                                                    if(pos==-1) pos = adapter1.getPosition(dependantField.defaultValue);
		                                                    spinner.setSelection(pos);
		                                                }
		                                            }

		                                            // The user is told once for each dependant that ends
		                                            // up with no choices.
		                                            if(values.isEmpty()){
		                                                showMessageDialog("There is no subfields for selected parent");
		                                            }
		                                        }
		                                    }
		                                }

		                            }

		                        }
		                        @Override
		                        public void onNothingSelected(AdapterView<?> arg0) {
		                            //nothing to do
		                        }
		                    });

		                    // Initial selection for State and Country fields: the contact's value
		                    // when present, else the field default. The selection listener is
		                    // already attached, so choosing an item here can refill this field's
		                    // dependants.
		                    if(!CommonUtils.isEmpty(field.mappingApiName) && (field.mappingApiName.equalsIgnoreCase("State")|| field.mappingApiName.equalsIgnoreCase("Country")) ){
		                        String value1 = getMappedValue(field.mappingApiName);
		                        if(CommonUtils.isEmpty(value1))value1="";
		                        String defaultState = "";
		                        if(CommonUtils.isEmpty(value1)){
		                            defaultState = field.defaultValue;
		                        }else{
		                            defaultState = value1;
		                        }
		                        if(!CommonUtils.isEmpty(defaultState)){
		                            if(field.mappingApiName.equalsIgnoreCase("State")){
		                                // Names become upper-case codes through
		                                // getStateCodeForStateName; values of two characters are
		                                // only upper-cased.
		                                if(defaultState.length()!=2){
		                                    defaultState = CommonUtils.getStateCodeForStateName(defaultState.toLowerCase());
		                                    defaultState = defaultState.toUpperCase();

		                                    int pos = adapter.getPosition(defaultState);
		                                    spinner.setSelection(pos);

		                                }else{
		                                    defaultState = defaultState.toUpperCase();
		                                    int pos = adapter.getPosition(defaultState);
		                                    spinner.setSelection(pos);
		                                }

		                            }else if(field.mappingApiName.equalsIgnoreCase("Country")){
		                                // The country lookup first tries the code for a matching
		                                // name, then the name itself, so a spinner that lists
		                                // either codes or names finds a match. A value already
		                                // given as a code goes through its index in the same way,
		                                // and -1 means no match.
		                                int pos = -1;
		                                if(finalCountryNames!=null && finalCountryNames.contains(defaultState)) {
		                                    int index = finalCountryNames.indexOf(defaultState);
		                                    String code = finalCountryCodes.get(index);
		                                    pos = adapter.getPosition(code);
		                                    if(pos==-1){
		                                        pos = adapter.getPosition(finalCountryNames.get(index));
		                                    }
		                                }else if(finalCountryCodes != null && finalCountryCodes.contains(defaultState)) {
		                                    int index = finalCountryCodes.indexOf(defaultState);
		                                    String code = finalCountryCodes.get(index);
		                                    pos = adapter.getPosition(code);
		                                    if(pos==-1){
		                                        pos = adapter.getPosition(finalCountryNames.get(index));
		                                    }
		                                }
		                                // When the address has a state but no country, no country
		                                // is preselected.
		                                if(mContactInfo.addresses==null || mContactInfo.addresses.isEmpty()){
		                                    spinner.setSelection(pos);
		                                }else{
		                                    if(CommonUtils.isEmpty( mContactInfo.addresses.get(0).country) && !CommonUtils.isEmpty( mContactInfo.addresses.get(0).state)){
		                                        spinner.setSelection(-1);
		                                    }else{
		                                        spinner.setSelection(pos);
		                                    }
		                                }

		                            }
		                        }
		                    }

		                }else{

		                    // Any other type gets a single-line text editor.
		                    final EditText editText = new EditText(this);
		                    editText.setSingleLine();
		                    editText.setLayoutParams(params);
		                    editText.setHint(getString(R.string.enter_a_value));
		                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.salesforce_item_title));
		                    // A mapped field starts from the contact value, else from the field
		                    // default, and this replaces the value chosen above.
		                    if(!CommonUtils.isEmpty(field.mappingApiName)){
		                        String value1 = getMappedValue(field.mappingApiName);
		                        if(CommonUtils.isEmpty(value1))value1="";
		                        if(CommonUtils.isEmpty(value1))value1 = field.defaultValue;
		                        value = value1;
		                    }
		                    if(!CommonUtils.isEmpty(value)){
		                        editText.setText(value);
		                    }
		                    ((LinearLayout) customField.getChildAt(1)).addView(editText);

		                }

		                // The section is shown unless the fenbetec__Hide_store_as_default__c
		                // preference is true; the export button reads the default box only while
		                // it is visible.
		                if(!prefs.getBoolean("fenbetec__Hide_store_as_default__c", false)){
		                    customField.getChildAt(2).setVisibility(View.VISIBLE);
		                }

		                detailsScrollContent.addView(customField);
		            }else{
		                //save default value in db
		                String val = defaultValues.get(field.apiName);
		                if(!CommonUtils.isEmpty(val)){
		                    field.defaultValue=val;
		                    field.commitDefault();
		                }

		            }
				}
			}
		}

		alreadyPrompted = true;
		if(!anyFieldShown) {
			navigateToLeadOwner();
		}
	}

	/**
	 * Refills every dependant of a checkbox controller from its checked state. Values whose
	 * validFor has bit 1 set are kept when the box is checked, and those with bit 0 set when it is
	 * unchecked: a decoded first byte of 0x40 keeps a value only while checked, and 0xC0 keeps it
	 * either way. Each dependant is looked up with checkExportType, limited to the record type's
	 * values, and shown with its default selected.
	 */
	private void performChecked(CheckBox cb, HashMap<String, ArrayList<String>> controllers, HashMap<String, View> views, String controller, String rdTypeID){
		final boolean value = cb.isChecked();
		Bitset bits = null;
		ArrayList<String> values = new ArrayList<>();
		ArrayList<String> dependants = controllers.get(controller);
		if(dependants!=null && !dependants.isEmpty()){

			for(String key:dependants){
				if(!CommonUtils.isEmpty(key)){
					values.clear();
					// Marks the checkbox under the actionDone key once it has driven a dependant.
					cb.setTag(R.id.actionDone, true);
					cb.setButtonDrawable(R.drawable.checkbox_blue);
					SalesforceField field = ScanBizCardApplication.getInstance().getDataStore().getSalesforceField(key,exportType,checkExportType);
					if(field!=null){
						ArrayList<SalesforceFieldValue> fieldValues = ScanBizCardApplication.getInstance().getDataStore().getSalesforceFieldsValues2(field,rdTypeID,null);
						for(SalesforceFieldValue value1:fieldValues){
							// Values without validFor are left out entirely.
							if(value1.enabled == true && !CommonUtils.isEmpty(value1.validFor)){
								try {
									bits = new Bitset(Base64.decode(value1.validFor));
									if(bits.size()>0){
										// Only bits 0 and 1 are tested, both in the first byte, so
										// one decoded byte is enough.
										if(bits.testBit(value?1:0)){
											values.add(value1.value);
										}
									}

								} catch (Base64DecoderException e) {
									e.printStackTrace();
								}
							}
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.salesforce_required_fields_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						adapter.addAll(values);
						View dependant = views.get(key);
						// The same selection rules as in the picklist listener: a MultiSpinner
						// with a default already applied is cleared, otherwise it gets the
						// dependant's default.
						if(dependant instanceof MultiSpinner){
							MultiSpinner spinner = (MultiSpinner)dependant;
							if(spinner.isDefaultSet()){
								spinner.setSelectedValues(null);
							}else{
								spinner.setSelectedValues(field.defaultValue);
							}
							spinner.setAdapter(adapter);
							spinner.setEnabled(!values.isEmpty());
						}else if(dependant instanceof Spinner){
							Spinner spinner = (Spinner)dependant;
							spinner.setAdapter(adapter);
							spinner.setEnabled(!values.isEmpty());


							int pos;
							String defaultValue = field.defaultValue;
							if(defaultValue == null)defaultValue="";

							pos = adapter.getPosition(defaultValue);

							// A default missing from the new choices falls back to the first item;
							// a null default looks up "" and so also ends at position 0.
							if(pos==-1) pos = 0;
							spinner.setSelection(pos);

						}

						if(values.isEmpty()){
							showMessageDialog("There is no subfields for selected parent");
						}
					}

				}

			}

		}
	}

	/**
	 * Resolves a mapping name to contact or card data. Fixed names cover first and last name,
	 * street, State, Country, notes and Title. Any other name is matched against the display name
	 * of each scanned item's type on either side of the card, and the first hit wins. The result
	 * is null when nothing matches, and the address names give null when the contact has no
	 * address; callers replace null with an empty string.
	 */
	private String getMappedValue(String mappingKey){
		String value=null;
		mappingKey = getMapKey(mappingKey);
		if(mappingKey.equalsIgnoreCase(getString(R.string.firstname))){
			value = mContactInfo.firstName;
		}else if(mappingKey.equalsIgnoreCase(getString(R.string.lastname))){
			value = mContactInfo.lastName;
		}else if(mappingKey.equalsIgnoreCase(getString(R.string.street_address))){
			if(mContactInfo.addresses!=null && !mContactInfo.addresses.isEmpty())
				value = mContactInfo.addresses.get(0).street;
		}else if(mappingKey.equalsIgnoreCase("State")){
			if(mContactInfo.addresses!=null && !mContactInfo.addresses.isEmpty())
				value = mContactInfo.addresses.get(0).state;
		}else if(mappingKey.equalsIgnoreCase("Country")){
			if(mContactInfo.addresses!=null && !mContactInfo.addresses.isEmpty())
				value = mContactInfo.addresses.get(0).country;
		}else if(mappingKey.equalsIgnoreCase(getString(R.string.notes))|| mappingKey.equalsIgnoreCase("Notes")){
			value = card.getNotes();
		}else if(mappingKey.equalsIgnoreCase("Title")){
			value = mContactInfo.title;
		}else{
			for (ScanItem scanItem : card.getScannedItemsFromBothSides()) {
				ScanItem.Type type = scanItem.getType();
				if (type.getStringId() != null && mappingKey.equalsIgnoreCase(ScanBizCardApplication.getInstance().getApplicationContext().getResources().getString(type.getStringId()))) {
					value = scanItem.getData();
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Turns alias mapping names, ignoring case, into the labels that getMappedValue matches: Main
	 * Phone becomes Phone, Email becomes Work Email, Mobile Phone becomes Mobile. Any other name
	 * is returned unchanged.
	 */
	private String getMapKey(String mappingKey){
		if(mappingKey.equalsIgnoreCase("Main Phone")){
			mappingKey = "Phone";
		}else if(mappingKey.equalsIgnoreCase("Email")){
			mappingKey = "Work Email";
		}else if(mappingKey.equalsIgnoreCase("Mobile Phone")){
			mappingKey = "Mobile";
		}
		return mappingKey;
	}

	/**
	 * A linear, case-sensitive search of the list by value; an empty list gives false.
	 */
	private boolean isContains(ArrayList<SalesforceFieldValue> valuesSet, String value){
		for(SalesforceFieldValue val:valuesSet){
			if(val.value.equals(value)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells the user to pick the controller first; does nothing when the controller name is empty.
	 */
	private void showAlertDialog(String controller) {
		if (!CommonUtils.isEmpty(controller)) {
			new AlertDialog.Builder(SalesForceRequiredFieldsActivity.this)
					.setMessage("Please must select value for " + controller + " first")
					.setPositiveButton(getString(R.string.ok), null).create().show();
		}
	}

    /**
     * Shows the message with a single OK button; an empty message shows nothing.
     */
    private void showMessageDialog(String message) {
        if (!CommonUtils.isEmpty(message)) {
            new AlertDialog.Builder(SalesForceRequiredFieldsActivity.this)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok), null).create().show();
        }
    }

	/**
	 * Lead-owner results go on to the task screen when the fenbetec__Add_Task_to_Lead_Contact__c
	 * preference is on and the result marks a lead owner; otherwise they are copied into this
	 * screen's own result. Task results are copied back the same way. For both request codes, any
	 * result other than RESULT_OK cancels this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SF_LEAD_OWNER) {
			if (resultCode == RESULT_OK) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				boolean createTask = prefs.getBoolean("fenbetec__Add_Task_to_Lead_Contact__c", false);
				boolean isLeadOwner = data.getBooleanExtra("isLeadOwner", false);
				// Both conditions are needed; a result without a lead owner goes straight back to
				// the caller.
				if (createTask && isLeadOwner) {
					Intent intent = new Intent(this, SalesForceCreateTaskActivity.class);
					intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
					intent.putExtra("responses", data.getSerializableExtra("responses"));
					intent.putExtra("responses_for_account", data.getSerializableExtra("responses_for_account"));
					intent.putExtra("id_to_update", data.getStringExtra("id_to_update"));
					startActivityForResult(intent, REQUEST_SF_CREATE_TASK);
				} else {
					Intent intent = new Intent();
					intent.putExtra("isLeadOwner", data.getBooleanExtra("isLeadOwner", false));
					intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
					intent.putExtra("responses", data.getSerializableExtra("responses"));
					intent.putExtra("responses_for_account", data.getSerializableExtra("responses_for_account"));
					intent.putExtra("id_to_update", data.getStringExtra("id_to_update"));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if (requestCode == REQUEST_SF_CREATE_TASK) {
			// A task result without data is also treated as cancelled.
			if (resultCode != RESULT_OK || data == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("isLeadOwner", data.getBooleanExtra("isLeadOwner", false));
			intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
			intent.putExtra("responses", data.getSerializableExtra("responses"));
			intent.putExtra("responses_for_account", data.getSerializableExtra("responses_for_account"));
			intent.putExtra("id_to_update", data.getStringExtra("id_to_update"));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

    /**
     * Does no background work: it shows a progress dialog first, runs updateUI on the main thread
     * afterwards and then dismisses the dialog, so the dialog stays up while the whole form is
     * built.
     */
    private class updateUITask extends AsyncTask<Void, Void, Void>{
		ProgressDialog dialog;
		Activity activity;
		updateUITask(SalesForceRequiredFieldsActivity activity) {
			this.activity = activity;
			dialog = new ProgressDialog(activity);
		}
		@Override
		protected void onPreExecute() {
				dialog.setMessage(getString(R.string.sf_export_title));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

	        @Override
	        protected void onPostExecute(Void result) {
			updateUI();
			// The dialog is dismissed only if it is still showing and the activity is not
			// finishing.
			if (dialog.isShowing() && !activity.isFinishing()) {
	                    dialog.dismiss();
	                }
	        }
	    }

	/**
	 * A view of decoded validFor bytes as bits, numbered from the most significant bit of byte 0:
	 * bit 0 is 0x80 of byte 0, and bit 8 is 0x80 of byte 1.
	 */
	class Bitset{
		byte[] data;
		private Bitset(byte[] data) {
			// Null input becomes an empty array, so size() is 0 and callers skip their bit loops.
			this.data = data==null?new byte[0]:data;
		}
		private boolean testBit(int index){
			// index>>3 picks the byte and 0x80>>(index%8) picks the bit; an index at or past
			// size() throws.
			byte b = this.data[index>>3];
			byte bit = (byte) ((0x80 >> (index % 8)) & b);
			return bit!=0;
		}

		/**
		 * The number of bits available, eight per byte; 3 bytes give 24.
		 */
		public int size(){
			return data.length*8;
		}
	}

}
