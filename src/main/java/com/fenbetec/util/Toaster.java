/*
 * Toast helpers: t shows a long toast, d shows a short one only when D.y() is true, and c shows a
 * long toast centred on screen.
 */
package com.fenbetec.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.fenbetec.D;

public class Toaster {
	public static void t(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Will show the message only if the flag D.y() is true 
	 */
	public static void d(Context context, String message) {
		if(D.y()) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	public static void c(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		// Both centre flags with zero offsets move the toast from its default spot near the bottom
		// to the middle.
		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

}
