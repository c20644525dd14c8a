/*
 * Shows two ESC problem choices as a preference list and sends the user to a screen for the one
 * picked. onCreateView inflates a custom layout and pads its list; onActivityCreated then loads
 * the preferences from XML, styles their text and attaches click listeners. "Not a contact" opens
 * ESCNotContactActivity and "incorrect" opens SigCapEditActivity, each given the contact id and
 * staging id from the host activity's intent.
 */
package com.elrito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrito.ESCNotContactActivity;
import com.elrito.SigCapEditActivity;
import com.elrito.util.CBFont;
import com.elrito.util.CBUtil;
import com.fenbetec.R;

/**
 * ESCProblemFragment extends the functionality of
 * class PreferenceFragments.The base class of this
 * PreferenceFragment that present a list problem to the user.
 * and additionally display a list of preferences retrieved
 * from a specific XML file.
 */
public class ESCProblemFragment extends PreferenceFragment {

    private ListView list = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A PreferenceFragment needs a ListView with id android.R.id.list in its layout, which the
        // lookup below relies on.
        View view = inflater.inflate(R.layout.fragment_settings, container,
                false);

        if (view != null) {
            list = (ListView) view.findViewById(android.R.id.list);
            // 16 dp converted to pixels for the left and right edges; top and bottom stay 0.
            list.setPadding(CBUtil.convertDpToPixels(16, getActivity()), 0,
                    CBUtil.convertDpToPixels(16, getActivity()), 0);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate so the view and the activity both exist when the
        // preferences are added.
        initialize();
    }

    @SuppressWarnings("deprecation")
    private void initialize() {

        addPreferencesFromResource(R.xml.preference_esc_problem);

        // The key must be in preference_esc_problem, or findPreference returns null and the next
        // line throws.
        Preference notAContact = findPreference("pref_esc_not_a_contact");
        notAContact.setTitle(CBFont.getMuseo300Font(R.string.pref_esc_not_a_contact_title));
        notAContact.setSummary(CBFont.getMuseo500Font(R.string.pref_esc_not_a_contact_sub));
        notAContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToNotContact();
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference incorrectCard = findPreference("pref_esc_incorrect");
        incorrectCard.setTitle(CBFont.getMuseo300Font(R.string.pref_esc_incorrect_title));
        incorrectCard.setSummary(CBFont.getMuseo500Font(R.string.pref_esc_incorrect_sub));
        incorrectCard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToEdit();
                return true;
            }
        });
    }

    private void redirectToEdit() {
        Intent i = new Intent(getActivity(),
                SigCapEditActivity.class);
        // Forwards the host intent's contact id, -1 if it has none; the staging id passes as null
        // if absent.
        i.putExtra("CONTACT_ID", getActivity().getIntent()
                .getIntExtra("CONTACT_ID", -1));
        i.putExtra("CONTACT_SYNC_STAGING_ID", getActivity()
                .getIntent().getStringExtra("CONTACT_SYNC_STAGING_ID"));
        // Started from the activity, so the result reaches the activity's onActivityResult,
        // not this fragment's.
        getActivity().startActivityForResult(i, SigCapEditActivity.CONTACT_EDIT_CODE);
    }

    private void redirectToNotContact() {
        Intent i = new Intent(getActivity(),
                ESCNotContactActivity.class);
        i.putExtra("CONTACT_ID", getActivity().getIntent()
                .getIntExtra("CONTACT_ID", -1));
        i.putExtra("CONTACT_SYNC_STAGING_ID", getActivity()
                .getIntent().getStringExtra("CONTACT_SYNC_STAGING_ID"));
        // Its own request code separates this result from the edit screen's.
        getActivity().startActivityForResult(i, ESCNotContactActivity.CODE);
    }
}
