/*
 * Holds the log tag, a preference key and process-wide mutable boolean flags that any code can
 * read or write; every flag starts false except isGetStartedDialogRequired, which starts true.
 */
package com.fenbetec.util;

public class ApplicationConstants {
	public static final String TAG = "LogTAG";
	public static final String SALESFORCE_LOGIN_SETTING_POPUP = "SALESFORCE_LOGIN_SETTING_POPUP";
	public static boolean isReloadCampaignsStatus;
	public static boolean isRecieverCalledInSettingsActivity;
	public static boolean isAutoRefresh;
	public static boolean isloginWithNonEnterpriseUser;
	public static boolean isCardCopied;
    public static boolean isOtherSideCardScanStatus;
    public static boolean isOtherSideCardSaveStatus;
    public static boolean isGetStartedDialogRequired = true;
}
