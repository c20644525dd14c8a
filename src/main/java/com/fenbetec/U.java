package com.fenbetec;

/**
 * Short string checks.
 */
public class U {
	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
