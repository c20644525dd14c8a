package com.fenbetec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that can be checked: its checked state is passed on to the Checkable views inside it
 * (the row's check box).
 */
public class CheckableLayout extends LinearLayout implements Checkable {
	private boolean checked;

	public CheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		setCheckedInside(this, checked);
	}

	private static void setCheckedInside(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			} else if (child instanceof ViewGroup) {
				setCheckedInside((ViewGroup) child, checked);
			}
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
