package com.fenbetec;

/**
 * Device models known to need the app to work around them.
 */
public class DeviceQuirks {
	/** No device known here breaks the automatic orientation detection of scans. */
	public static boolean isOrientationDetectionBroken() {
		return false;
	}
}
