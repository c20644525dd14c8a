package com.fenbetec;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class ParentActivity extends AppCompatActivity {
	/**
	 * False once the screen is finishing or destroyed, so work that ends late (a task, a callback)
	 * shows nothing on it.
	 */
	public boolean isActivityExists() {
		return !isFinishing() && !isDestroyed();
	}
}
