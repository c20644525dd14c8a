/*
 * Shows every language from the language manager in a list, greyed unless installed and ticked
 * when it is the default. A tap goes through selectLanguage. An installed language becomes the
 * default at once. Otherwise an install task runs, and its callback sets the language as default
 * only if the install left it installed. Both paths end with notifyDataSetChanged, so ticks and
 * greying are redrawn from the manager's current state; the adapter keeps no copy of its own.
 */
package com.fenbetec;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.fenbetec.databinding.LanguageManagerBinding;
import com.fenbetec.databinding.LanguageManagerItemBinding;

/**
 * Lists the recognition languages with the default one ticked. Tapping a language makes it the
 * default; a language not yet installed is downloaded first.
 */
public class LanguageManagerActivity extends ParentActionBarListActivity {
	private final LanguageManager languageManager = LanguageManager.getInstance();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LanguageManagerBinding binding = LanguageManagerBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initializeActionBar(true);
		setActionTitle(getString(R.string.pref_language_title));

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return languageManager.getLanguages().length;
			}

			@Override
			public String getItem(int position) {
				return languageManager.getLanguages()[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is rebound instead of inflated again, so scrolling reuses row
				// views.
				LanguageManagerItemBinding item = convertView == null
						? LanguageManagerItemBinding.inflate(getLayoutInflater(), parent, false)
						: LanguageManagerItemBinding.bind(convertView);
				String lang = getItem(position);
				item.languageName.setText(languageManager.getPrettyName(lang));
				// Languages still to be downloaded are shown greyed.
				item.languageName.setEnabled(languageManager.isInstalled(lang));
				item.isDefault.setImageResource(R.drawable.ic_action_checkedblue);
				// INVISIBLE rather than GONE keeps the tick's space, so names line up whether or
				// not they are ticked.
				item.isDefault.setVisibility(lang.equals(languageManager.getDefaultLang(LanguageManagerActivity.this)) ? View.VISIBLE : View.INVISIBLE);
				return item.getRoot();
			}
		};
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectLanguage(languageManager.getLanguages()[position]);
			}
		});
	}

	private void selectLanguage(final String lang) {
		if (languageManager.isInstalled(lang)) {
			languageManager.setDefaultLang(this, lang);
			adapter.notifyDataSetChanged();
		} else {
			new InstallLangAsyncTask(this, new Runnable() {
				@Override
				public void run() {
					// The install may end without the language installed; the list is refreshed
					// either way, so a new install loses its grey.
					if (languageManager.isInstalled(lang))
						languageManager.setDefaultLang(LanguageManagerActivity.this, lang);
					adapter.notifyDataSetChanged();
				}
			}).execute(lang);
		}
	}
}
