/*
 * Offers three fixed provider entries for an address that wasn't recognized and starts single
 * sign-on login for the one the user taps. The address and opt-in flag come from the fragment
 * arguments and are forwarded as-is. createUI builds the entries as principal objects: the user id
 * holds a provider keyword, and the context type picks the row's icon and subtitle in the adapter.
 * onItemClick maps the keyword to a domain type (gmail 1, microsoft 2), while the exchange entry
 * shows a "Coming Soon" toast instead.
 */
package com.elrito.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.elrito.SingleSignOnLoginActivity;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.util.CBFont;
import com.elrito.util.CBUtil;
import com.fenbetec.R;

import java.util.ArrayList;

public class SigCapEmailNotRecognizeFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Address and opt-in flag read from the arguments and passed unchanged into the login intent.
     */
    private String email;
    private boolean optEsc;
    private ListView mContainer;

    /**
     * Backing list of the three entries, cleared and refilled in createUI; the adapter holds this
     * same list reference.
     */
    private ArrayList<CBExternalPrincipal> arr = new ArrayList<>();

    private ExtAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sig_cap_email_not_recognize, container, false);

        Bundle bundle = getArguments();

        // The arguments bundle must be present, because its values are read without a null check.
        email = bundle.getString(getString(R.string.email));
        optEsc = bundle.getBoolean(getString(R.string.esc_opt_value));

        ((TextView) view.findViewById(androidx.media.R.id.title)).setTypeface(CBFont.TYPEFACE.museoSans700());

        mContainer = view.findViewById(R.id.list);
        // Single-choice mode lets setItemChecked mark exactly one row.
        mContainer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mContainer.setDividerHeight(0);
        mContainer.setOnItemClickListener(this);

        createUI();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CBExternalPrincipal object = (CBExternalPrincipal) adapter.getItem(position);

        mContainer.setItemChecked(position, true);

        // True only for an entry whose keyword contains "exchange" but neither "gmail" nor
        // "microsoft"; among the three fixed entries that is just the exchange row, which returns
        // here.
        if (!object.oAuthUserId.toLowerCase().contains("gmail") && !object.oAuthUserId.toLowerCase().contains("microsoft") && object.oAuthUserId.toLowerCase().contains("exchange")) {
            Toast.makeText(getActivity(), "Coming Soon.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The static registration flag is cleared before the login activity starts, because that
        // activity reads it.
        SingleSignOnLoginActivity.isRegistrationProcess = false;
        Intent intent = new Intent(getActivity(), SingleSignOnLoginActivity.class);
        intent.putExtra(getString(R.string.view_key),"add account");
        intent.putExtra(getString(R.string.registration_key), false);
        // The keyword picks the domain type, using the same 1–3 numbering the account-email screen
        // passes for single sign-on.
        if (object.oAuthUserId.toLowerCase().contains("gmail")) {
            intent.putExtra(getString(R.string.domain_type), 1);
        } else if (object.oAuthUserId.toLowerCase().contains("microsoft")) {
            intent.putExtra(getString(R.string.domain_type), 2);
        } else if (object.oAuthUserId.toLowerCase().contains("exchange")) {
            intent.putExtra(getString(R.string.domain_type), 3);
        }
        intent.putExtra(getString(R.string.email), email);
        intent.putExtra(getString(R.string.esc_opt_value), optEsc);
        // Request code 1000 is started from the activity, so the result is delivered to the host
        // activity.
        getActivity().startActivityForResult(intent, 1000);


        String authorizationEndpoint = "";

        if (CBUtil.isEmpty(authorizationEndpoint)) {
            return ;
        }

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
        builder.setShowTitle(false);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // to clear top
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Launch the Url
        customTabsIntent.launchUrl(getActivity(), Uri.parse(authorizationEndpoint));

    }

    /**
     * Builds the three entries in a fixed order: gmail, microsoft, exchange. That order sets the
     * row positions onItemClick reads back. Clearing first keeps a repeated call from adding
     * duplicates.
     */
    private void createUI() {
        CBExternalPrincipal object = new CBExternalPrincipal();
        object.contextType = "EmailScanGmail";
        object.oAuthUserId = "gmail";

        CBExternalPrincipal object1 = new CBExternalPrincipal();
        object1.contextType = "EmailScanMicrosoftGraph";
        object1.oAuthUserId = "microsoft";

        CBExternalPrincipal object2 = new CBExternalPrincipal();
        object2.contextType = "EmailScanExchange";
        object2.oAuthUserId = "exchange";

        arr.clear();
        arr.add(object);
        arr.add(object1);
        arr.add(object2);

        adapter = new ExtAdapter(getActivity(), arr);
        mContainer.setAdapter(adapter);

    }

    /**
     * List Adapter related Methods
     */
    private class ExtAdapter extends BaseAdapter {
        /**
         * Context used to inflate rows, and the shared entry list.
         */
        private Context mContext;
        private ArrayList<CBExternalPrincipal> mList;

        ExtAdapter(Context context, ArrayList<CBExternalPrincipal> list) {
            this.mContext = context;
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CBExternalPrincipal object = this.mList.get(i);

            if (view == null) {
                view = LayoutInflater.from(this.mContext).inflate(R.layout.cs_list_image_layout_large, viewGroup, false);
            }

            ((TextView) view.findViewById(androidx.media.R.id.title)).setText(CBFont.getMuseo500Font(object.oAuthUserId));
            ((TextView) view.findViewById(R.id.summary)).setTypeface(CBFont.TYPEFACE.museoSans300());

            // A context type that matches none of the cases leaves the icon and subtitle as the
            // recycled view had them.
            switch (object.contextType) {
                case "EmailScanGmail":
                    ((ImageView) view.findViewById(androidx.media.R.id.icon)).setImageResource(R.drawable.network_gmail);
                    view.findViewById(R.id.summary).setVisibility(View.GONE);
                    break;
                case "EmailScanExchange":
                    ((ImageView) view.findViewById(androidx.media.R.id.icon)).setImageResource(R.drawable.network_exchange);
                    ((TextView) view.findViewById(R.id.summary)).setText(R.string.cs_connect_different_exchange_sub);
                    break;
                case "EmailScanMicrosoftGraph":
                    ((ImageView) view.findViewById(androidx.media.R.id.icon)).setImageResource(R.drawable.network_microsoft);
                    ((TextView) view.findViewById(R.id.summary)).setText(R.string.cs_connect_different_microsoft_sub);
                    break;
            }

            // The check mark is fully transparent on every row.
            view.findViewById(R.id.check).setAlpha(0.0f);

            view.findViewById(R.id.summary).setVisibility(View.VISIBLE);

            // The divider is hidden only on the last row, which is position 2 with three entries.
            if (i == getCount() - 1) {
                view.findViewById(R.id.line).setAlpha(0.0f);
            } else {
                view.findViewById(R.id.line).setAlpha(1.0f);
            }

            return view;
        }
    }

}
