/*
 * Builds a settings screen where each Salesforce Account field can be configured, rebuilding the
 * dynamic part every time the fragment resumes and the user is logged in. onCreate loads the
 * static XML preferences, reads the section number and fills the type map; onResume then asks
 * SalesForceManager for the fields and appends one category per field. Each category holds an
 * enable checkbox, a prompt checkbox, a default-value editor picked by field type, a mapping list
 * for text-like fields, and a picklist submenu when choices exist. Each listener writes the change
 * back to the field object through its commit methods and most first stamp a
 * LASTMODIFIED_<apiName>_Account time in PreferencesHelper.
 */
package com.fenbetec.preference;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.MultiSelectListPreference;
import com.fenbetec.PreferencesHelper;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.widgets.DatePreference;
import com.fenbetec.widgets.DateTimePreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Preference fragment whose screen combines preferences loaded from XML with per-field categories
 * added in code on each resume.
 */
public class FragmentBusinessAccount extends PreferenceFragment {

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Section number taken from the arguments; 0 selects the "0" field query and any other value
	 * selects "1".
	 */
	private int argument = 0;
	/**
	 * Created in onCreate, so it stays null until then and rendering depends on onCreate having
	 * run first.
	 */
	private SalesForceManager mSfMgr = null;

	/**
	 * The section number goes into the argument bundle rather than a field, so onCreate can read
	 * it back through getArguments.
	 */
	public static FragmentBusinessAccount newInstance(int sectionNumber) {
		FragmentBusinessAccount fragment = new FragmentBusinessAccount();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML preferences are added before anything else, so the dynamic categories appended
		// later appear after them.
		addPreferencesFromResource(R.xml.business_account_preference);
		// Without arguments, argument keeps its initial 0 and the "0" field query is used.
		if (getArguments() != null) {
			argument = getArguments().getInt(ARG_SECTION_NUMBER);
		}
		mSfMgr = new SalesForceManager(SharePrefsDataProvider.getInstance());
		// Must run before onResume renders; with an empty map getTypeIndex returns -1 for every
		// field and all fields would get the text editor.
		initTypeIndexMap();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so categories are rebuilt each time; the removal of old categories
		// by key below keeps them from piling up.
		renderSalesforceFieldsForBusinessAccount();
	}
	
	private void renderSalesforceFieldsForBusinessAccount(){
		// When not logged in, nothing is added or removed, so categories from an earlier render
		// stay on screen.
		if(SharePrefsDataProvider.getInstance().isSalesforceLoggedIn()){
			final PreferenceScreen screen = getPreferenceScreen();
			/*
			 * The key_sf_acc_exported_field string specifies what value to use
			 * as the key prefix for the field preference.
			 * This makes it easier to use the preferences to store information
			 * to be used elsewhere in the application.
			 */
			String keyPrefix = ScanBizCardApplication.getInstance().getApplicationContext().getResources().getString(R.string.key_sf_acc_exported_field);
			// When a default Account record type id exists, fields are fetched for that record
			// type; otherwise the plain Account query is used.
			String recordType = SharePrefsDataProvider.getInstance().getDefRecordTypeID("Account");
			final ArrayList<BizCardDataStore.SalesforceField> fields;
			if(!CommonUtils.isEmpty(recordType)){
				fields = mSfMgr.getSalesforceFieldForAccountUsingRecordType(recordType, (argument == 0 ? "0" : "1"), false);
			}else{
				fields = mSfMgr.getSalesforceFieldForAccount((argument == 0 ? "0" : "1"), false);
			}
			// One builder is reused for every field's category title and cleared at the top of
			// each loop pass.
			final StringBuilder builder = new StringBuilder();
			for (final BizCardDataStore.SalesforceField field : fields) {
				
				builder.setLength(0);
				// The enable checkbox key is the prefix plus the API name, so its boolean can be
				// read from the default SharedPreferences under that key.
				String apiName = keyPrefix + field.apiName;
				
	            boolean enabled = false;
	            
	            final PreferenceCategory category = new PreferenceCategory(getActivity());
	            // field.enabled is three-way: negative means unset, and then the field starts
	            // enabled only if it is set by the system or required; 0 means off and any
	            // positive value means on. Example: enabled -1 with required true gives true,
	            // enabled 0 gives false, enabled 2 gives true.
	            if(field.enabled < 0){
	            	if(field.setBySBC || field.required){
	            		enabled = true;
	            	}
	            }else{
	            	enabled = field.enabled > 0;
	            }
	            category.setKey("category_"+field.apiName);
	            // A category with the same key from an earlier render is removed before the new
	            // one is added, so a resume replaces each field's category instead of duplicating
	            // it.
	            Preference oldCategory = screen.findPreference("category_"+field.apiName);
	            if (oldCategory != null) screen.removePreference(oldCategory);
	            screen.addPreference(category);

				final CheckBoxPreference promptPref = new CheckBoxPreference(
						getActivity());
				final CheckBoxPreference enablePref = new CheckBoxPreference(
						getActivity());
				enablePref.setKey(apiName);
				enablePref.setTitle(R.string.prefs_sf_enabled);
				SharedPreferences shardPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The computed state is written to the default SharedPreferences synchronously
				// with commit, so the stored value under this key always matches what the checkbox
				// shows after a render.
				shardPrefs.edit().putBoolean(apiName, enabled).commit();
				enablePref.setChecked(enabled);
				enablePref.setDefaultValue(enabled);
				// The enable checkbox is added first and sits at index 0; the loops in its
				// listener start at 1 to skip it.
				category.addPreference(enablePref);
				enablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The time is stamped before any check runs, so even a change rejected
						// below updates it.
						PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
						// newValue is the checkbox's new checked state; it is stored as 1 or 0,
						// replacing any unset negative value.
						field.enabled = (((Boolean) newValue) ? 1 : 0);
						boolean enabled;
						// Despite its name, this local is true when the box was just unchecked,
						// i.e. field.enabled is now 0.
						enabled = field.enabled == 0;
						// Unchecking a field set by the system is allowed with a warning: the
						// change is persisted and every other preference in the category is
						// disabled.
						if (enabled && field.setBySBC) {
	                        alertUser(R.string.salesforce_field_setBySBC_waring, R.string.alert_title_warning,false,true, null, null);
							field.commitEnabled();
							
		                    int size = category.getPreferenceCount();
		                    for (int i = 1; i < size; ++i) {
		                        Preference pref = category.getPreference(i);
		                        if (pref != null)
		                        	pref.setEnabled(false);
		                    }  	
							return true;
							
						} else if (enabled && field.required && CommonUtils.isEmpty(field.defaultValue) && CommonUtils.isEmpty(field.mappingApiName)) {
							// the user turned off the enable prefs for this field: alert him/her
	                        alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning,false,true, null, null);
	                        // Returning false rejects the change, so the checkbox stays checked.
	                        return false;		                    
		                } else {
		                	// Normal path: persist the new state, then enable or disable the
		                	// dependent preferences to match it.
		                	field.commitEnabled();
		                    int size = category.getPreferenceCount();
		                    if (field.enabled == 0) {
		                    	// disable all preferences in that category, except the "enable preference" itself
			                    for (int i = 1; i < size; ++i) {
			                        Preference pref = category.getPreference(i);
			                        if (pref != null)
			                        	pref.setEnabled(false);
			                    }
		                    } else {
		                    	// enable all preferences in the category, except the "prompt preference" if setBySBC is true
		                    	String promptText = getString(R.string.prefs_sf_prompt);
			                    for (int i = 1; i < size; ++i) {
			                        Preference pref = category.getPreference(i);
			                        if (pref != null) { // not null
			                            // The prompt checkbox is recognised by its title text,
			                            // which keeps it disabled for fields set by the system
			                            // even when the field is enabled.
			                            if (pref.getTitle().toString().equals(promptText))
			                            	pref.setEnabled(!field.setBySBC);
			                            else
			                            	pref.setEnabled(true);
			                        }
			                    }
			                    // if this field is not setBySBC, and the default value is empty, and it's not mapped: show the propmt checkbox and turn it on
			                    if (!field.setBySBC && CommonUtils.isEmpty(field.defaultValue) && CommonUtils.isEmpty(field.mappingApiName)) {
			                    	// Re-enabling a field that has neither default nor mapping and
			                    	// is not set by the system forces prompting on, so the field
			                    	// still gets a value from the user.
			                    	promptPref.setChecked(true);
			                		field.prompt = true;
			                		field.commitPrompt();
			                    }
		                    }
		                    
							return true;
		                }
					}
				});

				// prompt
				promptPref.setTitle(R.string.prefs_sf_prompt);
				// Fields set by the system never show prompt as checked, whatever field.prompt
				// holds.
				promptPref.setChecked(!field.setBySBC && field.prompt);
				promptPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						// Turning prompt on is always accepted; turning it off is accepted only
						// when a default value or a mapping exists.
						if (CommonUtils.isEmpty(field.defaultValue) && CommonUtils.isEmpty(field.mappingApiName) && newValue.equals(false)) {
	                        // the user turned off the prompt checkbox without having either a default value or mapping
	                        alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning,false,true, null, null);
	                        return false;
	                        
	                    } else {
	                    	PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
	                    	// A CheckBoxPreference delivers its new state as a Boolean, which this
	                    	// cast unboxes.
	                    	field.prompt = (Boolean)newValue;
	    					field.commitPrompt();
	                        return true;
	                    }
					}
				});
				
				
				// Added second, at index 1; it is usable only when the field is enabled and not
				// set by the system.
				promptPref.setEnabled(!field.setBySBC && enablePref.isChecked());
				category.addPreference(promptPref);

				// Becomes the second line of the category title unless the field is set by the
				// system.
				String typeAsString = "";
				// Unknown or null type strings give -1 and fall to the text editor in the default
				// branch; for example "picklist" gives 1 and "string" gives -1.
				int type = getTypeIndex(field.type);
				switch(type){				
				case 1:
					typeAsString = getString(R.string.picklist);
					final ListPreference listPref = new ListPreference(getActivity());
					listPref.setTitle("Set default");
					//display the default value
		            if (CommonUtils.isEmpty(field.defaultValue))
		            	listPref.setSummary("Currently: (none)");
		            else {
		            	listPref.setSummary("Currently: ("+field.defaultValue+")");
		            	listPref.setDefaultValue(field.defaultValue);
		            }
		            // Entries and entry values are the same strings, so the chosen label itself
		            // becomes the stored default.
		            final String[] listEntries = new String[field.picklistValues.size()];
		            for (int i = 0; i < field.picklistValues.size(); i++)
		            	listEntries[i] = field.picklistValues.get(i).value;
		            listPref.setEntries(listEntries);
		            listPref.setEntryValues(listEntries);
		            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        		@Override
		        		public boolean onPreferenceChange(Preference preference, Object newValue) {
		        			PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
		        			// ListPreference delivers the selected entry value as a String.
		        			field.defaultValue = (String)newValue;
		    				field.commit();
		    				listPref.setSummary("Currently: ("+field.defaultValue+")");
		    				listPref.setDefaultValue(field.defaultValue);
		    				return true;
		    			}
		    		});
		            listPref.setEnabled(enablePref.isChecked());
		            category.addPreference(listPref);
					break;
					
				case 2:
					typeAsString = getString(R.string.multipicklist);
					// Uses the application's own multi-select class; the listener below casts
					// newValue to String, so that class must report its selection as a single
					// String.
					final MultiSelectListPreference multiSelectListPref = new MultiSelectListPreference(getActivity());
					multiSelectListPref.setTitle("Set default");
					//display the default value
		            if (CommonUtils.isEmpty(field.defaultValue))
		            	multiSelectListPref.setSummary("Currently: (none)");
		            else {
		            	multiSelectListPref.setSummary("Currently: ("+field.defaultValue+")");
		            	multiSelectListPref.setDefaultValue(field.defaultValue);
		            }
		            final String[] multiListEntries = new String[field.picklistValues.size()];
		            for (int i = 0; i < field.picklistValues.size(); i++)
		            	multiListEntries[i] = field.picklistValues.get(i).value;
		            multiSelectListPref.setEntryValues(multiListEntries);
		            multiSelectListPref.setEntries(multiListEntries);
		            multiSelectListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        		@Override
		        		public boolean onPreferenceChange(Preference preference, Object newValue) {
		        			PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
		    				field.defaultValue = (String)newValue;
		    				field.commit();
		    				
		    				// Unlike the single picklist, the summary is recomputed here because
		    				// the selection may be empty.
		    				if (CommonUtils.isEmpty(field.defaultValue))
		    					multiSelectListPref.setSummary("Currently: (none)");
		    				else 
		    					multiSelectListPref.setSummary("Currently: ("+field.defaultValue+")");
		    				
		    				multiSelectListPref.setDefaultValue(field.defaultValue);
		    				return true;
		    			}
		    		});
		            multiSelectListPref.setEnabled(enablePref.isChecked());
		            category.addPreference(multiSelectListPref);
					break;
					
				case 3:
					typeAsString = getString(R.string.checkbox);
					final CheckBoxPreference checkBoxPreference = new CheckBoxPreference(getActivity());
					checkBoxPreference.setTitle("Set default");
					//display the default value
					if (CommonUtils.isEmpty(field.defaultValue)) {
						checkBoxPreference.setSummary("Currently: (false)");
						checkBoxPreference.setDefaultValue(false);
					}else {
						checkBoxPreference.setSummary("Currently: ("+field.defaultValue+")");
						// Boolean.valueOf yields true only for "true" in any letter case; every
						// other stored text gives false.
						checkBoxPreference.setDefaultValue(Boolean.valueOf(field.defaultValue));
					}
		            checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        		@Override
		        		public boolean onPreferenceChange(Preference preference, Object newValue) {
		        			PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
		        			// the value will be a boolean
		    				field.defaultValue = String.valueOf(newValue);
		    				field.commit();
		    	            checkBoxPreference.setSummary("Currently: ("+field.defaultValue+")");
		    	            checkBoxPreference.setDefaultValue(Boolean.valueOf(field.defaultValue));
		    				return true;
		    			}
		    		});
					checkBoxPreference.setEnabled(enablePref.isChecked());
		            category.addPreference(checkBoxPreference);
					break;
					
				case 4:
					typeAsString = getString(R.string.date);
					final DatePreference datePreference = new DatePreference(getActivity(), null);
					datePreference.setTitle("Set default");
					//display the default value
		            if (CommonUtils.isEmpty(field.defaultValue)) {
		            	datePreference.setSummary("Currently: (none)");
		            }else{
		            	datePreference.setSummary("Currently: ("+field.defaultValue+")");
		            	// The date preference gets the stored default with dashes replaced by
		            	// dots, e.g. a value shaped yyyy-MM-dd becomes yyyy.MM.dd.
		            	datePreference.setDefaultValue(field.defaultValue.replace("-", "."));
		            }		            
		            datePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        		@Override
		        		public boolean onPreferenceChange(Preference preference, Object newValue) {
		        			PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
		    				// The stored default is the string form of whatever the date
		    				// preference delivers, shown unchanged in the summary.
		    				field.defaultValue = String.valueOf(newValue);
		    				field.commit();
		    	            datePreference.setSummary("Currently: ("+field.defaultValue+")");
		    	            datePreference.setDefaultValue(field.defaultValue.replace("-", "."));
		    				return true;
		    			}
		    		});
		            datePreference.setEnabled(enablePref.isChecked());
		            category.addPreference(datePreference);
					break;
					
				case 5:
					typeAsString = getString(R.string.datetime);
					final DateTimePreference dateTimePreference = new DateTimePreference(getActivity(),null);
					dateTimePreference.setTitle("Set default");
					//display the default value
		            if (CommonUtils.isEmpty(field.defaultValue)) {
		            	dateTimePreference.setSummary("Currently: (none)");
		            }else if(field.defaultValue.indexOf("T") > 0){
		            	long time = CommonUtils.parseDateString(field.defaultValue);
		            	// A parse result of 0 is taken as failure, leaving the preference with no
		            	// summary and no default.
		            	if(time != 0){		            		
		            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		            		String timeStr = sdf.format(new Date(time));
		            		dateTimePreference.setSummary("Currently: ("+timeStr+")");
		            		dateTimePreference.setDefaultValue(timeStr);
		            	}
		            }else{
		            	// Any other non-empty value is shown and passed to the preference
		            	// unchanged.
		            	dateTimePreference.setSummary("Currently: ("+field.defaultValue+")");
		            	dateTimePreference.setDefaultValue(field.defaultValue);
		            }		            
		            dateTimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        		@Override
		        		public boolean onPreferenceChange(Preference preference, Object newValue) {
		        			PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
		          			field.defaultValue = String.valueOf(newValue);
		    				field.commit();
		    	            dateTimePreference.setSummary("Currently: ("+field.defaultValue+")");
		    	            dateTimePreference.setDefaultValue(field.defaultValue.replace("-", "."));
		    				return true;
		    			}
		    		});
		            dateTimePreference.setEnabled(enablePref.isChecked());
		            category.addPreference(dateTimePreference);
					break;					
				// Handles every type not in the map, including -1; only this branch also adds the
				// mapping list.
				default:
					typeAsString = getString(R.string.text);
					final EditTextPreference editTextPreference = new EditTextPreference(getActivity());
					editTextPreference.setTitle("Set default");
			        editTextPreference.getEditText().setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});
					
					//display the default value
		            if (CommonUtils.isEmpty(field.defaultValue))
		            	editTextPreference.setSummary("Currently: (none)");
		            else
		            	editTextPreference.setSummary("Currently: ("+field.defaultValue+")");
		            editTextPreference.setText(field.defaultValue);
		            editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        		@Override
		        		public boolean onPreferenceChange(Preference preference, Object newValue) {
		     
		               		// Clearing the default while prompting is off is accepted but forces
		               		// prompting on with a warning; this branch does not stamp the modified
		               		// time.
		               		if (CommonUtils.isEmpty(newValue.toString()) && !field.prompt) {
		                        // the user cleared the default value while prompting is off
		                        alertUser(R.string.salesforce_field_required_with_no_default, R.string.alert_title_warning,false,true, null, null);
		                        // set the prompt checkbox
		                        promptPref.setChecked(true);
		                		field.prompt = true;
		                		field.defaultValue = (String)newValue;
		                		// Empty text is stored as null so the summary check below shows
		                		// "(none)".
		                		if (CommonUtils.isEmpty(field.defaultValue)) field.defaultValue = null;
		                		field.commit();
		                        
		                    } else {
		                    	PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
		                    	field.defaultValue = (String)newValue;
		                		if (CommonUtils.isEmpty(field.defaultValue)) field.defaultValue = null;
		        				field.commit();
		                    }
		               		
	        				if (field.defaultValue == null) {
	        					editTextPreference.setSummary("Currently: (none)");
	        				}else {
	        					editTextPreference.setSummary("Currently: ("+field.defaultValue+")");
	        				}
	        				// Pushes the normalised value, possibly null, back into the edit text
	        				// preference.
	        				editTextPreference.setText(field.defaultValue);
	        				return true;
		    			}
		    		});
		            editTextPreference.setEnabled(enablePref.isChecked());
		            category.addPreference(editTextPreference);
					
		            
		            // mapping
		            final ListPreference mappingListPreference = new ListPreference(getActivity());
		            mappingListPreference.setTitle("Map from standard field");

		            //set the default text		           
		            if (CommonUtils.isEmpty(field.mappingApiName))
		            	mappingListPreference.setSummary("Currently: (none)");
		            else {
		            	mappingListPreference.setSummary("Currently: ("+field.mappingApiName+")");
		            	mappingListPreference.setValue(field.mappingApiName);
		            }
		            
						            
		            final ArrayList<String> mappingEntries = new ArrayList<String>();
		            final ArrayList<String> mappingEntrieValues = new ArrayList<String>();
		            // Mapping choices come from the data store as label/value pairs; only when it
		            // returns none is the built-in list below used.
		            final ArrayList<ContentValues> fieldsList = ScanBizCardApplication.getInstance().getDataStore().getMappingFields();
		            if (!fieldsList.isEmpty()){
		            	for (ContentValues values : fieldsList){
		            		mappingEntries.add(values.getAsString("label"));
		            		mappingEntrieValues.add(values.getAsString("value"));
		            	}
		            } else {
		            	// Built-in list: first name, last name, then each visible ScanItem type
		            	// except the two combined name orders and unknown, with label and value
		            	// the same localised text.
		            	mappingEntries.add(getString(R.string.firstname));
		            	mappingEntries.add(getString(R.string.lastname));
		            	mappingEntrieValues.add(getString(R.string.firstname));
		            	mappingEntrieValues.add(getString(R.string.lastname));
		            	for (ScanItem.Type item : ScanItem.Type.visibleValues()) {
			            	if (item.equals(ScanItem.Type.OCRElementTypeFirstNameLastName) || item.equals(ScanItem.Type.OCRElementTypeLastNameFirstName) || item.equals(ScanItem.Type.OCRElementTypeUnknown))
			            		continue;
			            	Integer sid  = item.getStringId();
			            	String value = "";
			            	// A type without a string resource is listed by its enum toString.
			            	if(sid == null) value = item.toString();
			            	else value = getResources().getString(sid.intValue());
			            	mappingEntries.add(value);			            	
			            	mappingEntrieValues.add(value);
			            }	
		            }
		            mappingListPreference.setEntries(mappingEntries.toArray(new String[0]));
		            mappingListPreference.setEntryValues(mappingEntrieValues.toArray(new String[0]));
		            mappingListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        		@Override
		        		public boolean onPreferenceChange(Preference preference, Object newValue) {
		        			PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
		        			// The selected entry value is stored as the mapping and shown in the
		        			// summary.
		        			field.mappingApiName = String.valueOf(newValue);
		    				field.commitMapping();
		    				String newValStr = field.mappingApiName;
		    				mappingListPreference.setSummary("Currently: ("+newValStr+")");
		    				return true;
		    			}
		    		});
		            mappingListPreference.setEnabled(enablePref.isChecked());
		            category.addPreference(mappingListPreference);    
								
					break;
					
				
				}
				
				// Title is the label, optional required and person-account markers, a newline,
				// then either the set-by marker or the lower-cased type name; Locale.US keeps the
				// lower-casing independent of the device locale.
				builder.append(field.label);
				if(field.required) builder.append(" ("+getString(R.string.required)+") ");
				if(field.isPersonType) builder.append(" ("+getString(R.string.personAcc)+") ");
				builder.append("\n");
				if(field.setBySBC)
					builder.append("Set By FenbeTec");
				else
					builder.append(typeAsString.toLowerCase(Locale.US));
				category.setTitle(builder.toString());
				
				/*
				 * If the field has choices, add a submenu for configuring the picklist options
				 */
			    if (field.picklistValues.size() > 0) {
			    	PreferenceScreen picklistScreen = getPreferenceManager().createPreferenceScreen(getActivity());
			    	picklistScreen.setTitle(R.string.configure_picklist);
			    	// Its enabled state is fixed here from the enable checkbox; afterwards the
			    	// enable listener toggles it along with the other category children.
			    	picklistScreen.setEnabled(enablePref.isChecked());			    	
			    	category.addPreference(picklistScreen);
			        
			    	Preference selectAllPref = new Preference(getActivity());
			    	selectAllPref.setTitle(R.string.select_all);
			    	picklistScreen.addPreference(selectAllPref);
			        
			    	Preference selectNonePref = new Preference(getActivity());
			    	selectNonePref.setTitle(R.string.select_none);
			    	picklistScreen.addPreference(selectNonePref);
			        
			    	final PreferenceCategory picklistItems = new PreferenceCategory(getActivity());
			    	picklistItems.setTitle(R.string.show_the_following_picklist_items);
			    	picklistScreen.addPreference(picklistItems);

			        // Each picklist value gets a checkbox; at click time the checkbox has already
			        // toggled, so isChecked gives the new state to store.
			        for (final BizCardDataStore.SalesforceFieldValue value : field.picklistValues) {
			        	final CheckBoxPreference chkBoxPref = new CheckBoxPreference(getActivity());
			        	chkBoxPref.setTitle(value.value);
			        	chkBoxPref.setChecked(value.enabled);
			        	picklistItems.addPreference(chkBoxPref);
			        	chkBoxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			        		@Override
			        		public boolean onPreferenceClick(Preference preference) {
			        			PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
			    				value.enabled = chkBoxPref.isChecked();
			    				value.commit();
			    				return true;
			    			}
			    		});
					}

			        selectAllPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			    		@Override
			    		public boolean onPreferenceClick(Preference preference) {
			            	PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
			            	// The cast relies on picklistItems holding only the item checkboxes
			            	// added above.
			            	int size = picklistItems.getPreferenceCount();
				            for (int i = 0; i < size; ++i) {
				            	CheckBoxPreference pref = (CheckBoxPreference) picklistItems.getPreference(i);
				            	pref.setChecked(true);
				            }
				        	// Select all commits each value separately after updating the
				        	// checkboxes.
				        	for (BizCardDataStore.SalesforceFieldValue value : field.picklistValues) {
				        		value.enabled = true;
				        		value.commit();
				        	}
				        	return false;
			    		}
			    	});

				    selectNonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			    		@Override
			    		public boolean onPreferenceClick(Preference preference) {
			    			PreferencesHelper.getInstance().putLong("LASTMODIFIED_"+field.apiName+"_Account", CommonUtils.currentUTCTime());
		            		int size = picklistItems.getPreferenceCount();
				            for (int i = 0; i < size; ++i) {
				            	CheckBoxPreference pref = (CheckBoxPreference) picklistItems.getPreference(i);
				            	pref.setChecked(false);
				            }
				            
				        	// Select none clears each flag in memory and then calls field.commit
				        	// once instead of committing each value.
				        	for (BizCardDataStore.SalesforceFieldValue value : field.picklistValues) {
				        		value.enabled = false;
				        	}
				        	field.commit();
				        	return false;
			    		}
			    	});
			    }
			}
		}
	}
	/**
	 * Shows a modal dialog; -1 skips the message or title. Every call here passes a positive
	 * button with a null listener, so that button only closes the dialog.
	 */
	private void alertUser(int messageId, int titleId, boolean showNeutral, boolean showPositive, DialogInterface.OnClickListener neutralListener,DialogInterface.OnClickListener positiveListener)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
	    if (messageId != -1)
		    //noinspection ResourceType
	        builder.setMessage(messageId);
	    
	    if (titleId != -1)
	    	builder.setTitle(titleId);
	    
	    if (showNeutral)
	        builder.setNeutralButton(R.string.no, neutralListener);
	    
	    if (showPositive)
	        builder.setPositiveButton(R.string.ok, positiveListener);
 
	    // Not cancelable, so back press or an outside touch does not close it; a button must be
	    // used.
	    builder.setCancelable(false);
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	/**
	 * Filled by initTypeIndexMap in onCreate; keys are the Salesforce type strings, values the
	 * switch cases used while rendering.
	 */
	private HashMap<String, Integer> typeIndexMap = new HashMap<String, Integer>();
	private void initTypeIndexMap(){	
		this.typeIndexMap.put("picklist", 1);
		this.typeIndexMap.put("multipicklist", 2);
		this.typeIndexMap.put("boolean", 3);
		this.typeIndexMap.put("date", 4);
		this.typeIndexMap.put("datetime", 5);
	}
	
	/**
	 * Returns -1 when the type is null or not in the map, which selects the text branch.
	 */
	private int getTypeIndex(String type){
		Integer i = this.typeIndexMap.get(type);
		return (i == null ? -1 : i.intValue());
	}

}
