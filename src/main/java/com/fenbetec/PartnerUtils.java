package com.fenbetec;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/**
 * Checks for partner devices that get their own settings.
 */
public class PartnerUtils {
	/** A Sony device with a large or extra-large screen. */
	public static boolean isSonyTablet() {
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return "sony".equalsIgnoreCase(Build.MANUFACTURER) && size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
