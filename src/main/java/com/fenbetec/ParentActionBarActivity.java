package com.fenbetec;

import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;

/**
 * Base of the screens with an action bar: its title, icon and back arrow.
 */
public class ParentActionBarActivity extends ParentActivity {
	/** Shows the action bar's back arrow when homeAsUp is true; it closes the screen. */
	protected void initializeActionBar(boolean homeAsUp) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
			actionBar.setHomeButtonEnabled(homeAsUp);
		}
	}

	protected void setActionTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	/** Shows the app icon in the action bar. */
	protected void setIcon() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(getApplicationInfo().icon);
		}
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (view != null && imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
