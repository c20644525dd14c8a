/*
 * Moves Salesforce export settings between the app and an XML file. importSettings reads an XML
 * stream with a pull parser. It writes scalar options straight into shared preferences and hands
 * each campaign, user or queue, and lead or contact field element to a builder, which consumes
 * events up to its closing tag and commits a data-store record; fields call makeFieldValue for
 * each picklist value. exportSettings writes the same preferences and the data store's campaigns,
 * users and custom fields to sf_settings.xml in the external cache directory, then offers it
 * through a send intent. Import depends on each builder returning with the parser on its own
 * closing tag.
 */
package com.fenbetec.salesforce;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Xml;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.U;
import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SettingsHelper {

	/**
	 * Returns false without reading the stream when no access token is stored, and false after a
	 * parse or read error; otherwise true. Each preference and record is committed as soon as it
	 * is read, so a failure part-way leaves the earlier entries saved.
	 */
	public static boolean importSettings(Context context, InputStream is) {
		boolean ret = true;
		if (SharePrefsDataProvider.getInstance().getAccessToken() == null) {
			SBCLog.i("Salesforce-skipping import, no access token found");
			return false;
		}
		
		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		
		XmlPullParser pp;
		try {
			pp = XmlPullParserFactory.newInstance().newPullParser();
			pp.setInput(is, "UTF-8");
			
			String tag = null;
			// tag holds the element whose text is expected; it is cleared on every END_TAG so
			// whitespace between elements is not taken as a value.
			for (int eventType = pp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pp.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = pp.getName();
					if (tag.equals("campaign")) {
						// The builder consumes events through </campaign> and returns with the
						// parser on that closing tag; the loop's next() then moves past it.
						makeCampaign(pp);
					} else if (tag.equals("user") || tag.equals("queue")) {
						makeUser(pp);
					} else if (tag.equals("leadField")) {
						// The export-as preference is read as each field starts, so a "lead"
						// element earlier in the document decides which field set is imported;
						// exportSettings writes "lead" before the fields. Fields of the other type
						// are left to this loop, and their child names match none of the option
						// names below.
						String exportOption = prefs.getString("fenbetec__Export_as__c", "Lead");
						if (exportOption.equals("Lead")) {
							makeField(pp);
						}
					} else if (tag.equals("contactField")) {
						String exportOption = prefs.getString("fenbetec__Export_as__c", "Lead");
						if (exportOption.equals("Contact")) {
							makeField(pp);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tag = null;
				} else if (eventType == XmlPullParser.TEXT) {
					String text = pp.getText();
					if (!U.isEmpty(tag)) {
						if (tag.equals("lead")) {
							String export_as;
							// "1" maps to Lead and any other text to Contact, the inverse of what
							// exportSettings writes.
							if (text.equals("1")) {
								export_as = "Lead";
							} else {
								export_as = "Contact";
							}
							prefs.edit().putString("fenbetec__Export_as__c", export_as).commit();
							SBCLog.i("salesforce.import-export type");
						} else if (tag.equals("tradeshow_mode")) {
							// Each flag is true only for the exact text "1"; "true" or " 1" store
							// false.
							prefs.edit().putBoolean("fenbetec__Export_after_scan__c", (text.equals("1") ? true : false)).commit();
							SBCLog.i("salesforce.import-tradeshow mode");
						} else if (tag.equals("attach_image")) {
							prefs.edit().putBoolean("fenbetec__Attach_image_to_export__c", (text.equals("1") ? true : false)).commit();
							SBCLog.i("salesforce.import-image upload");
						} else if (tag.equals("prompt_later")) {
							prefs.edit().putBoolean("fenbetec__Prompt_to_export_later__c", (text.equals("1") ? true : false)).commit();
							SBCLog.i("salesforce.import-prompt later");
						} else if (tag.equals("update_dupes")) {
							prefs.edit().putBoolean("fenbetec__Update_duplicates__c", (text.equals("1") ? true : false)).commit();
							SBCLog.i("salesfoce.import-update dupes");
						} else if (tag.equals("country_code")) {
							prefs.edit().putBoolean("fenbetec__Use_2_letter_country_code__c", (text.equals("1") ? true : false)).commit();
							SBCLog.i("salesforce.import-country code");
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
			SBCLog.e("Salesforce.importing settings-", e);
			ret = false;
		} catch (IOException e) {
			SBCLog.e("Salesforce.importing settings-", e);
			ret = false;
		}
		
		return ret;
	}
	
	public static void makeCampaign(XmlPullParser pp) throws XmlPullParserException, IOException {
		BizCardDataStore ds = ScanBizCardApplication.getInstance().getDataStore();
		String id = null;
		String name = null;
		boolean enabled = false;
		boolean autoSet = false;
		
		// Entered with the parser on <campaign>, so the first pass records "campaign" in tag and
		// the loop runs until the matching END_TAG.
		int eventType = pp.getEventType();
		String tag = "";
		// at an END_TAG, tag holds the closing element's name so the loop stops at </campaign>
		while (eventType != XmlPullParser.END_TAG || !tag.equals("campaign")) {
			if (eventType == XmlPullParser.START_TAG) {
				tag = pp.getName();
			} else if (eventType == XmlPullParser.TEXT) {
				// tag is not cleared on END_TAG, so indentation after </id> would arrive with tag
				// still "id" and overwrite the value; empty text, or whitespace around a line
				// break, is skipped. This branch must update tag itself because continue bypasses
				// the advance at the loop's end.
				if (pp.getText().matches("\\s*\\r?\\n\\s*") || U.isEmpty(pp.getText())) {
					eventType = pp.next();
					if (eventType == XmlPullParser.END_TAG) tag = pp.getName();
					continue;
				}
				if (tag.equals("id")) {
					id = pp.getText();
				} else if (tag.equals("name")) {
					name = pp.getText();
				} else if (tag.equals("enabled")) {
					enabled = (pp.getText().equals("1") ? true : false);
				} else if (tag.equals("autoSet")) {
					autoSet = (pp.getText().equals("1") ? true : false);
				}
			}
			eventType = pp.next();
			if (eventType == XmlPullParser.END_TAG) tag = pp.getName();
		}
		// A campaign missing its id or name is dropped silently; enabled and autoSet stay false
		// when absent.
		if (U.isEmpty(id) || U.isEmpty(name)) return;

		BizCardDataStore.SalesforceCampaign campaign = ds.new SalesforceCampaign(id, name);
		campaign.enabled = enabled;
		campaign.autoAssign = autoSet;
		campaign.commit();
		SBCLog.i("Salesforce.import campaign-"+campaign.name);
	}
	
	public static void makeUser(XmlPullParser pp) throws XmlPullParserException, IOException {
		BizCardDataStore ds = ScanBizCardApplication.getInstance().getDataStore();
		String id = null;
		String name = null;
		String email = null;
		
		int eventType = pp.getEventType();
		String tag = "";
		// Stops at whichever of </user> or </queue> comes first.
		while (eventType != XmlPullParser.END_TAG || (!tag.equals("user") && !tag.equals("queue"))) {
			if (eventType == XmlPullParser.START_TAG) {
				tag = pp.getName();
			} else if (eventType == XmlPullParser.TEXT) {
				if (pp.getText().matches("\\s*\\r?\\n\\s*") || U.isEmpty(pp.getText())) {
					eventType = pp.next();
					if (eventType == XmlPullParser.END_TAG) tag = pp.getName();
					continue;
				}
				if (tag.equals("id")) {
					id = pp.getText();
				} else if (tag.equals("name")) {
					name = pp.getText();
				} else if (tag.equals("email")) {
					email = pp.getText();
				}
			}
			eventType = pp.next();
			if (eventType == XmlPullParser.END_TAG) tag = pp.getName();
		}
		// id, name and email must all be non-empty; an empty element written by addTag yields no
		// value, so such a record is not imported.
		if (U.isEmpty(id) || U.isEmpty(name) || U.isEmpty(email)) return;

		BizCardDataStore.SalesforceUser user = ds.new SalesforceUser(id, name, email);
		// After the loop tag holds the closing element name, "user" or "queue", which becomes the
		// record type that addUsers reads back.
		user.type = tag; 
		user.commit();
		SBCLog.i("Salesforce.import user-"+user.name);
	}
	
	public static void makeField(XmlPullParser pp) throws XmlPullParserException, IOException {
		BizCardDataStore ds = ScanBizCardApplication.getInstance().getDataStore();
		String label = null;
		String apiName = null;
		String controller = null;
		boolean prompt = false;
		boolean required = false;
		String type = null;
		String defaultValue = null;
		ArrayList<BizCardDataStore.SalesforceFieldValue> picklistValues = new ArrayList<BizCardDataStore.SalesforceFieldValue>();
		BizCardDataStore.SalesforceField field = null;
		
		int eventType = pp.getEventType();
		String tag = "";
		while (eventType != XmlPullParser.END_TAG || (!tag.equals("leadField") && !tag.equals("contactField"))) {
			if (eventType == XmlPullParser.START_TAG) {
				tag = pp.getName();
				if (tag.equals("picklistValue")) {
					// The field record is created at the first picklist value so each value can be
					// committed against it. It takes the label, API name, required and prompt
					// flags read so far, so those elements must precede the values, as addFields
					// writes them.
					if (field == null) field = ds.new SalesforceField(label, apiName, required, prompt, null);
					BizCardDataStore.SalesforceFieldValue v = makeFieldValue(pp, field);
					picklistValues.add(v);
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (pp.getText().matches("\\s*\\r?\\n\\s*") || U.isEmpty(pp.getText())) {
					eventType = pp.next();
					if (eventType == XmlPullParser.END_TAG) tag = pp.getName();
					continue;
				}
				if (tag.equals("friendly_name")) {
					label = pp.getText();
				} else if (tag.equals("include")) {
					pp.getText().equals("1");
				} else if (tag.equals("param_name")) {
					apiName = pp.getText();
				} else if (tag.equals("prompt")) {
					prompt = (pp.getText().equals("1") ? true : false);
				} else if (tag.equals("required")) {
					required = (pp.getText().equals("1") ? true : false);
				} else if (tag.equals("type")) {
					type = pp.getText();
				} else if (tag.equals("default")) {
					defaultValue = pp.getText();
				} else if (tag.equals("controllerName")) {
					controller = pp.getText();
				}
			}
			eventType = pp.next();
			if (eventType == XmlPullParser.END_TAG) tag = pp.getName();
		}
		// Reuses the field made for picklist values if there is one. Only a field created here
		// gets the defaultValue read by this loop; a picklist's default is set by makeFieldValue.
		if (field == null) field = ds.new SalesforceField(label, apiName, required, prompt, defaultValue);
		field.type = type;
		field.controller = controller;
		// Collected values are attached only when the type contains "picklist"; for other types
		// they are dropped here, though makeFieldValue has already committed each one.
		if (!U.isEmpty(type) && type.contains("picklist")) field.picklistValues = picklistValues;
		field.commit();
		SBCLog.i("Salesforce.import field-"+field.apiName);
	}
	
	/**
	 * Called with the parser on <picklistValue>; returns with it on </picklistValue>. The "label"
	 * element written by addFields is not read; value serves as both.
	 */
	public static BizCardDataStore.SalesforceFieldValue makeFieldValue(XmlPullParser pp, BizCardDataStore.SalesforceField field) throws XmlPullParserException, IOException {
		BizCardDataStore ds = ScanBizCardApplication.getInstance().getDataStore();
		boolean defaultValue = false;
		String value = null;
		String validFor = null;
		boolean included = false;
		
		int eventType = pp.getEventType();
		String tag = "";
		while (eventType != XmlPullParser.END_TAG || !tag.equals("picklistValue")) {
			if (eventType == XmlPullParser.START_TAG) {
				tag = pp.getName();
			} else if (eventType == XmlPullParser.TEXT) {
				if (pp.getText().matches("\\s*\\r?\\n\\s*") || U.isEmpty(pp.getText())) {
					eventType = pp.next();
					if (eventType == XmlPullParser.END_TAG) tag = pp.getName();
					continue;
				}
				if (tag.equals("default")) {
					defaultValue = (pp.getText().equals("1") ? true : false);
				} else if (tag.equals("value")) {
					value = pp.getText();
				} else if (tag.equals("included")) {
					included = (pp.getText().equals("1") ? true : false);
				} else if (tag.equals("validFor")) {
					validFor = pp.getText();
				}
			}
			eventType = pp.next();
			if (eventType == XmlPullParser.END_TAG) tag = pp.getName();
		}

		BizCardDataStore.SalesforceFieldValue fv = ds.new SalesforceFieldValue(field, value);
		fv.enabled = included;
		fv.validFor = validFor;
		fv.commit();
		// A value flagged default becomes the field's default; when several are flagged, the last
		// one read wins.
		if (defaultValue) field.defaultValue = value;
		SBCLog.i("Salesforce.import field value-"+fv.value);
		return fv;
	}

	
	/**
	 * Writes to a fixed file name, replacing any earlier export. The send intent starts only after
	 * the file is closed; any serializer or I/O error is printed and the method returns without
	 * starting it.
	 */
	public static void exportSettings(Context context) {
		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();

		XmlSerializer xml = Xml.newSerializer();
		File file = new File(ScanBizCardApplication.getExternalCacheDirectory(), "sf_settings.xml");
		FileOutputStream fs;
		try {
			fs = new FileOutputStream(file);
			xml.setOutput(fs, "UTF-8");
			xml.startDocument("UTF-8", null);
			xml.startTag("", "settings");
			// Writes "1" for Lead and "0" otherwise, which importSettings maps back to Lead or
			// Contact.
			addTag(xml, "lead", (prefs.getString("fenbetec__Export_as__c", "Lead").equals("Lead") ? "1" : "0"));
			addTag(xml, "tradeshow_mode", (prefs.getBoolean("fenbetec__Export_after_scan__c", false)?"1":"0"));
			addTag(xml, "attach_image", (prefs.getBoolean("fenbetec__Attach_image_to_export__c", false)?"1":"0"));
			addTag(xml, "country_code", (prefs.getBoolean("fenbetec__Use_2_letter_country_code__c", false)?"1":"0"));
			addTag(xml, "prompt_later", (prefs.getBoolean("fenbetec__Prompt_to_export_later__c", false)?"1":"0"));
			addTag(xml, "update_dupes", (prefs.getBoolean("fenbetec__Update_duplicates__c", false)?"1":"0"));
			addCampaigns(xml);
			addUsers(xml);
			addFields(xml);
			xml.endTag("", "settings");
			xml.endDocument();
			fs.flush();
			fs.close();

			// The file is offered as a single stream in a multiple-send intent with a plain-text
			// type, for whichever app the user picks.
			Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
			i.setType("text/plain");
			ArrayList<Uri> emailUris = new ArrayList<Uri>(1);
			emailUris.add(Uri.fromFile(file));
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, emailUris);
			context.startActivity(i);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private static void addCampaigns(XmlSerializer xml) throws IllegalArgumentException,
	IllegalStateException, IOException {
		BizCardDataStore ds = ScanBizCardApplication.getInstance().getDataStore();
		ArrayList<BizCardDataStore.SalesforceCampaign> campaigns = ds.getSalesforceCampaigns();
		for (BizCardDataStore.SalesforceCampaign campaign : campaigns) {
			xml.startTag("", "campaign");
			addTag(xml, "id", campaign.campaignId);
			addTag(xml, "name", campaign.name);
			addTag(xml, "enabled", (campaign.enabled ? "1" : "0"));
			addTag(xml, "autoSet", (campaign.autoAssign ? "1" : "0"));
			xml.endTag("", "campaign");
		}
	}

	private static void addUsers(XmlSerializer xml) throws IllegalArgumentException,
	IllegalStateException, IOException {
		BizCardDataStore ds = ScanBizCardApplication.getInstance().getDataStore();
		ArrayList<BizCardDataStore.SalesforceUser> users = ds.getSalesforceUsers();
		for (BizCardDataStore.SalesforceUser user : users) {
			String userOrQueue = "user";
			// Only a type equal to "queue", in any case, is written as a queue element; a null,
			// empty or other type becomes a user element.
			if (!U.isEmpty(user.type) && user.type.equalsIgnoreCase("queue")) userOrQueue = "queue";
			xml.startTag("", userOrQueue);
			addTag(xml, "id", user.userId);
			addTag(xml, "name", user.name);
			addTag(xml, "email", user.email);
			xml.endTag("", userOrQueue);
		}
	}

	private static void addFields(XmlSerializer xml) throws IllegalArgumentException,
	IllegalStateException, IOException {
		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		BizCardDataStore ds = ScanBizCardApplication.getInstance().getDataStore();
		
		String exportFieldPrefName = ScanBizCardApplication.getInstance().getApplicationContext().getString(R.string.key_sf_exported_custom_field);
		// Exports only the custom fields of the current export-as type.
		ArrayList<BizCardDataStore.SalesforceField> fields = ds.getSfCustomFields2(prefs.getString("fenbetec__Export_as__c", "Lead"), 1);
		for (BizCardDataStore.SalesforceField field : fields) {
			// The element name is the export-as value followed by "Field".
			String tag = prefs.getString("fenbetec__Export_as__c", "Lead")+"Field";
			xml.startTag("", tag);
			addTag(xml, "custom", "1");
			addTag(xml, "friendly_name", field.label);
			// The include flag comes from a per-field preference keyed by the string resource plus
			// the API name, and is true when unset.
			addTag(xml, "include", (prefs.getBoolean((exportFieldPrefName+field.apiName), true) ? "1" : "0"));
			addTag(xml, "param_name", field.apiName);
			addTag(xml, "prompt", (field.prompt ? "1" : "0"));
			addTag(xml, "required", (field.required ? "1" : "0"));
			addTag(xml, "controllerName", field.controller);
			addTag(xml, "type", field.type);
			if (field.type.contains("picklist")) {
				for (BizCardDataStore.SalesforceFieldValue value : field.picklistValues) {
					xml.startTag("", "picklistValue");
					// The default marker is written for each value only when the field has a
					// default; the matching value gets "1", the rest "0".
					if (field.defaultValue != null) addTag(xml, "default", (field.defaultValue.equals(value.value) ? "1" : "0"));
					addTag(xml, "label", value.value);
					addTag(xml, "value", value.value);
					addTag(xml, "included", (value.enabled ? "1" : "0"));
					addTag(xml, "validFor", value.validFor);
					xml.endTag("", "picklistValue");
				}
			} else {
				// Non-picklist fields carry their default directly; a null or empty default
				// becomes an empty element.
				addTag(xml, "default", field.defaultValue);
			}
			xml.endTag("", tag);
		}
	}

	private static void addTag(XmlSerializer xml, String tag) throws IllegalArgumentException,
	IllegalStateException, IOException {
		addTag(xml, tag, null);
	}

	/**
	 * Null or empty text produces an empty element such as <id/>, which the importers treat as no
	 * value.
	 */
	private static void addTag(XmlSerializer xml, String tag, String text) throws IllegalArgumentException,
	IllegalStateException, IOException {
		xml.startTag("", tag);
		if (!U.isEmpty(text)) xml.text(text);
		xml.endTag("", tag);
	}

}
