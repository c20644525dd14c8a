/*
 * Builds a settings screen in code with two rows: an editable intro message stored under MSG_KEY,
 * whose summary shows the current text, and a confirm dialog that puts the default message back.
 * The activity only hosts the fragment, and the fragment's listeners keep the summary in step with
 * the stored value after each edit or reset.
 */
package com.fenbetec.preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.fenbetec.CustomDialogPreference;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;

/**
 * The QuickIntro message sent with a card ("introMsg"): edit it, or restore the default.
 */
@SuppressWarnings("deprecation")
public class SettingsQuickIntroActivity extends ParentActionBarActivity {

	static final String MSG_KEY = "introMsg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getString(R.string.pref_quick_intro_title));
		// On recreation the fragment manager restores the fragment itself, so adding it again here
		// would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new QuickIntroFragment())
					.commit();
		}
	}

	public static class QuickIntroFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
			final EditTextPreference message = new EditTextPreference(getActivity());
			message.setKey(MSG_KEY);
			message.setTitle(R.string.pref_quick_intro_title);
			message.setDefaultValue(getString(R.string.quickintro_default_message));
			message.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The summary does not follow the value on its own; returning true lets the
					// new text be stored.
					message.setSummary((String) newValue);
					return true;
				}
			});
			root.addPreference(message);
			// Read after addPreference, because the stored text, or the default when none is
			// stored, is applied once the row joins the hierarchy.
			message.setSummary(message.getText());

			CustomDialogPreference reset = new CustomDialogPreference(getActivity(), null);
			reset.setTitle(R.string.pref_reset_quick_intro_title);
			reset.setDialogMessage(R.string.pref_reset_quick_intro_message);
			reset.setPositiveButtonText(R.string.ok);
			reset.setNegativeButtonText(R.string.cancel);
			reset.setOnPreferenceConfirmListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// setText stores the value without calling the change listener, so the summary
					// is set by hand.
					message.setText(getString(R.string.quickintro_default_message));
					message.setSummary(message.getText());
				}
			});
			root.addPreference(reset);
			setPreferenceScreen(root);
		}
	}
}
