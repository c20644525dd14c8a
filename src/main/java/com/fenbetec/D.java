package com.fenbetec;

/**
 * Short names for the debug flag of {@link Debug} (R.bool.is_debug_version).
 */
public class D extends Debug {
	public static boolean y() {
		return yes();
	}

	public static boolean isDebug() {
		return yes();
	}
}
