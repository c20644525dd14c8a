/*
 * Request model that combines app and device details, gathered at construction, with a public
 * contacts list that callers fill. It reads the user id from CircleBackPreferences, and unlike
 * NabHeader it keeps no device id.
 */
package com.telsavex

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import com.zaldenex.nab.CircleBackPreferences
import com.fenbetec.ScanBizCardApplication

class NabRequestBean @Throws(PackageManager.NameNotFoundException::class) constructor(appName: String) {
    private val appName: String
    private var userId = ""
    private var countryCode = ""
    private var appVersion = ""
    private var appDevice = ""
    private var appOS = "Android"
    private var appOSVersion = ""
    var contacts: MutableList<Contact> = ArrayList()

    init {
        this.appName = appName
        this.userId = ""
        this.countryCode = ""
        this.appVersion = ""
        this.appDevice = ""
        this.appOS = "Android"
        this.appOSVersion = ""
        // Replaces the list set by the property initializer, so each new instance starts with an
        // empty contact list.
        this.contacts = ArrayList()

        val context = ScanBizCardApplication.getInstance().applicationContext

        // Read once here, so a user id stored later is not seen by this instance.
        this.userId = CircleBackPreferences.getTelsaVexUserId()

        this.appOSVersion = android.os.Build.VERSION.SDK_INT.toString()
        this.appDevice = android.os.Build.MODEL

        val telMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        this.countryCode = telMgr.networkCountryIso.toUpperCase()

        // Can throw NameNotFoundException, declared by @Throws on the constructor. A null
        // versionName becomes an empty string.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        this.appVersion = version ?: ""
    }
}
