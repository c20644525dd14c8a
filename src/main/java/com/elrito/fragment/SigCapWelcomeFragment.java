/*
 * Shows a welcome screen with connect and learn-more buttons, both hidden whenever the action
 * argument is non-empty. Views are bound in onCreateView and their listeners are attached later in
 * onActivityCreated. Connect starts the single sign-on activity with action "add_esc" for a
 * result, and learn-more opens the educational activity.
 */
package com.elrito.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrito.ESCEducationalActivity;
import com.elrito.SigCapWelcomeActivity;
import com.elrito.SingleSignOnActivity;
import com.elrito.util.CBFont;
import com.fenbetec.R;

public class SigCapWelcomeFragment extends Fragment {

    /**
     * Held in fields so onActivityCreated can attach listeners to the views bound in onCreateView.
     */
    private Button btnConnect;
    private Button btnLearnMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sig_cap_welcome, container, false);

        ((TextView) view.findViewById(androidx.media.R.id.title)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) view.findViewById(R.id.desc)).setTypeface(CBFont.TYPEFACE.museoSans300());

        btnConnect = ((Button) view.findViewById(R.id.btnConnect));
        btnConnect.setTypeface(CBFont.TYPEFACE.museoSans300());

        btnLearnMore = ((Button) view.findViewById(R.id.btnLearnMore));
        btnLearnMore.setTypeface(CBFont.TYPEFACE.museoSans300());

        // The action argument must be present and non-null, because isEmpty is called on it
        // directly.
        if (!getArguments().getString(getString(R.string.action)).isEmpty()) {
            btnConnect.setVisibility(View.GONE);
            btnLearnMore.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SingleSignOnActivity.class);
                // The result is returned to the hosting activity, not to this fragment.
                intent.putExtra(getString(R.string.action), "add_esc");
                getActivity().startActivityForResult(intent, SigCapWelcomeActivity.RESULT_CODE_WELCOME);
            }
        });

        btnLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started from the fragment with no result expected, unlike the connect flow.
                startActivity(new Intent(getActivity(), ESCEducationalActivity.class));
            }
        });
    }
}
