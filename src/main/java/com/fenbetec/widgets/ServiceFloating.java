package com.fenbetec.widgets;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenbetec.WebsyncRegisterActivity;

/**
 * Floating notice shown over the app while it is open when WebSync found the saved password
 * wrong. Tapping it opens the WebSync login; the app stops the service when the user leaves.
 */
public class ServiceFloating extends Service {

	private WindowManager windowManager;
	private TextView notice;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Without leave to draw over other apps there is nothing to show.
		if (!Settings.canDrawOverlays(this)) {
			stopSelf();
			return;
		}
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		notice = new TextView(this);
		notice.setText("WebSync: your password is incorrect. Tap to log in again.");
		notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent login = new Intent(ServiceFloating.this, WebsyncRegisterActivity.class);
				login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(login);
				stopSelf();
			}
		});
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.START;
		windowManager.addView(notice, params);
	}

	@Override
	public void onDestroy() {
		if (notice != null) {
			windowManager.removeView(notice);
			notice = null;
		}
		super.onDestroy();
	}
}
