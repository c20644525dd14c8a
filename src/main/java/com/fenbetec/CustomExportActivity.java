package com.fenbetec;

/**
 * The custom export screen's state that ConfigurationTweaksHandler reads: the card being exported
 * (null when none).
 */
public class CustomExportActivity extends ParentActivity {

	public static Long mCardId;
}
