package com.fenbetec;

import android.app.Activity;

/**
 * Package-private, so it is reachable only from classes in com.fenbetec.
 */
class AdUtils {
     static void loadAd(Activity activity) {
     }
}
