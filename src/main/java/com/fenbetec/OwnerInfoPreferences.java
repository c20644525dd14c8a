/*
 * Preference screen for the owner's name, email, phone, intro message and photo, loaded from the
 * owner_info_preference XML. Each keyed entry is passed to the inherited addPref, and tapping the
 * photo entry opens OwnerPicture.
 */
package com.fenbetec;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

public class OwnerInfoPreferences extends SummaryPreference {

	Preference name;
	Preference email;
	Preference phone;
	Preference msg;

	/**
	 * These keys must match those in the XML, because findPreference returns null for an absent
	 * key.
	 */
	public static final String NAME_KEY = "ownerName";
	public static final String EMAIL_KEY = "ownerEmail";
	public static final String PHONE_KEY = "ownerPhone";
	public static final String MSG_KEY = "introMsg";
	public static final String PHOTO_KEY = "ownerPhoto";
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.owner_info_preference);
      
        addPref(getPreferenceScreen().findPreference(NAME_KEY));        
        addPref(getPreferenceScreen().findPreference(EMAIL_KEY));
        addPref(getPreferenceScreen().findPreference(PHONE_KEY));
        addPref(getPreferenceScreen().findPreference(MSG_KEY));
        addPref(getPreferenceScreen().findPreference(PHOTO_KEY));
        getPreferenceScreen().findPreference(PHOTO_KEY)
        	.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	     
            public boolean onPreferenceClick(Preference preference) {
				        Intent ownerIntent = new Intent(
				                OwnerInfoPreferences.this, OwnerPicture.class);
				        startActivity(ownerIntent);
                // Returning false reports the click as not handled, so the preference's default
                // click handling still runs.
                return false;
            }
		});
        
    }
}
