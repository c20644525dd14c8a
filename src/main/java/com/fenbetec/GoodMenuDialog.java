package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A titled list of actions: each entry is a string resource and the Runnable run when it is chosen,
 * listed in the map's order.
 */
public class GoodMenuDialog {
	public static AlertDialog showMenu(Activity activity, int titleId, Map<Integer, Runnable> items) {
		final List<Runnable> actions = new ArrayList<Runnable>(items.values());
		CharSequence[] labels = new CharSequence[actions.size()];
		int i = 0;
		for (Integer stringId : items.keySet()) {
			labels[i++] = activity.getString(stringId);
		}
		return new AlertDialog.Builder(activity).setTitle(titleId)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						actions.get(which).run();
					}
				}).show();
	}
}
