/*
 * Central constants for the ESC side of the app: service hosts and API path pieces, app identity,
 * legal page links, per-kind account caps, request fragments and the log tag. OS_NAME is read from
 * the running application's string resources when the class is first loaded, so
 * ScanBizCardApplication must already have its instance set by then.
 */
package com.elrito;

import android.os.Build;

import com.elrito.util.CBUtil;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;

public class CBConfig {

	// APP URLs
    public static final String ESC_HOST = "https://mobilebackend-api.contacts.example/";
	public static final String NAB_HOST = "https://nab.contacts.example/";
	public static final String HOST = "https://svc.contacts.example";

	public static final String CORE_API_VERSION = "/v1_6/";
	public static final String AUTH_URL = "https://app.contacts.example/";
	public static final String AUTH_URL_SUFFIX = "externalauth/start?contextId=";

	//APP SPECIFIC Info
	public static final String APP_NAME = "ScanBizCardESC";
	public static final String HMAC_KEY = "YOUR_HMAC_KEY";

	public static final String OS_NAME = ScanBizCardApplication.getInstance().getResources().getString(R.string.os_name);

	public static final String CB_TERMS_URL= "http://contacts.example/mobile-tou.php";
	public static final String CB_PRIVACY_POLICY_URL = "http://contacts.example/mobile-privacy.php";

	public static final int SIG_CAP_ACCOUNTS = 5;
	public static final int SIG_CAP_MICROSOFT_ACCOUNTS = 5;
	public static final int SIG_CAP_EXCHANGE_ACCOUNTS = 5;

	/**
	 * REQ_OS_NAME begins with "&", so it is meant to follow REQ_APP_NAME in a query string, giving
	 * "applicationName=ScanBizCardESC&osName=" plus the resource value.
	 */
	public static final String REQ_APP_NAME = "applicationName="+ APP_NAME;
	public static final String REQ_OS_NAME = "&osName=" + OS_NAME;
	/**
	 * Built once at class load from the app version, OS_NAME and the platform release, in the form
	 * "ScanBizCardESC <version> (<os name> <release>)".
	 */
	public static final String REQ_USER_AGENT = APP_NAME + " " + CBUtil.getVersion() + " (" + OS_NAME + " " + Build.VERSION.RELEASE+")";

	public static final String APPTAG = "log.contacts";

}
