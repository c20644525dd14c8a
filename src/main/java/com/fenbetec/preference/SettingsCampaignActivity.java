/*
 * Rebuilds the campaign list on every change of the search text. showCampaigns clears the
 * container, loads the campaigns anew and inflates one row per name that matches. Each row's field
 * and switches write straight into their campaign object and call commit on every change, so there
 * is no separate save step.
 */
package com.fenbetec.preference;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.fenbetec.BizCardDataStore;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;

/**
 * The campaigns an export can add its record to: per campaign its opt-in question, whether it is
 * offered (enabled) and whether it is chosen without asking (automatically assigned). The search
 * box narrows the list by name.
 */
public class SettingsCampaignActivity extends ParentActionBarActivity {

	private LinearLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getString(R.string.pref_sf_campaigns_title));
		setContentView(R.layout.salesforce_campaigns_new);
		content = (LinearLayout) findViewById(R.id.esc_details_scroll_content);
		((SearchView) findViewById(R.id.search)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String filter) {
				showCampaigns(filter);
				return true;
			}
		});
		// An empty filter matches every name, so all campaigns show at first.
		showCampaigns("");
	}

	private void showCampaigns(String filter) {
		// Old rows are removed first, so rows never repeat across rebuilds.
		content.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (final BizCardDataStore.SalesforceCampaign campaign : new SalesForceManager(SharePrefsDataProvider.getInstance()).getCampaigns()) {
			// A case-insensitive substring match: the filter "spr" keeps a campaign named "Spring
			// Expo" and drops one named "Winter".
			if (!campaign.name.toLowerCase().contains(filter.toLowerCase())) continue;
			View row = inflater.inflate(R.layout.layout_sf_campaign_settings_item, content, false);
			((TextView) row.findViewById(R.id.title)).setText(campaign.name);
			((TextView) row.findViewById(R.id.question_title)).setText("Opt-in question");
			EditText question = (EditText) row.findViewById(R.id.question);
			// Filled before the watcher is added, so showing the stored question does not trigger
			// a commit.
			question.setText(campaign.question);
			question.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// an empty question means the default one
					campaign.question = s.length() == 0 ? null : s.toString();
					campaign.commit();
				}
			});
			final Switch enabled = (Switch) row.findViewById(R.id.enabled);
			final Switch autoSet = (Switch) row.findViewById(R.id.auto_set);
			enabled.setText("Enabled");
			autoSet.setText("Automatically assign");
			// Both switches get their stored state before their listeners are set, so filling the
			// row commits nothing.
			enabled.setChecked(campaign.enabled);
			autoSet.setChecked(campaign.autoAssign);
			// Automatic assignment can only be changed while the campaign is enabled.
			autoSet.setEnabled(campaign.enabled);
			enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					campaign.enabled = checked;
					// a campaign not offered is not assigned either
					if (!checked) {
						campaign.autoAssign = false;
						// Unchecking the switch also fires its own listener, which stores false
						// and commits, so disabling a campaign leads to two commits.
						autoSet.setChecked(false);
					}
					autoSet.setEnabled(checked);
					campaign.commit();
				}
			});
			autoSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					campaign.autoAssign = checked;
					campaign.commit();
				}
			});
			content.addView(row);
		}
		// The empty view shows when no campaign matches the filter, or when there are no campaigns
		// at all.
		findViewById(R.id.empty).setVisibility(content.getChildCount() == 0 ? View.VISIBLE : View.GONE);
	}
}
