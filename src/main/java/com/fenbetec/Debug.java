/*
 * Reads a debug flag once from a boolean resource when the class loads; test() returns the same
 * value as yes().
 */
package com.fenbetec;

public class Debug {
    private static final Boolean DEBUG =
            ScanBizCardApplication.getInstance().getResources().getBoolean(R.bool.is_debug_version);

    public static boolean yes() { return DEBUG; }
    public static boolean no() { return !DEBUG; }
    public static boolean test() { return DEBUG; }
}
