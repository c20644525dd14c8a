/*
 * Gathers app and device details once, at construction. It stores the given app name, the OS API
 * level, the device model, ANDROID_ID, the upper-cased network country ISO and the app's version
 * name in private fields.
 */
package com.telsavex

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.TelephonyManager
import com.fenbetec.ScanBizCardApplication

class NabHeader @Throws(PackageManager.NameNotFoundException::class) constructor(appName: String) {
    private var appName = ""
    private var countryCode = ""
    private var appVersion = ""
    private var appDevice = ""
    private var appOS = "Android"
    private var appOSVersion = ""
    private var deviceId = ""

    init {
        this.appName = appName
        // Repeats the property initializers, so every field starts from a known value before the
        // device lookups run.
        this.countryCode = ""
        this.appVersion = ""
        this.appDevice = ""
        this.appOS = "Android"
        this.appOSVersion = ""
        this.deviceId = ""

        val context = ScanBizCardApplication.getInstance().applicationContext

        this.appOSVersion = android.os.Build.VERSION.SDK_INT.toString()
        this.appDevice = android.os.Build.MODEL
        this.deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        val telMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // For example, "us" becomes "US".
        this.countryCode = telMgr.networkCountryIso.toUpperCase()

        // getPackageInfo can throw NameNotFoundException, which the constructor's @Throws declares
        // to Java callers. A null versionName is stored as an empty string.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        this.appVersion = version ?: ""
    }
}
