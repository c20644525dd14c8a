/*
 * Binds the layout_account_settings layout, whose RelativeLayout root also serves as the pager
 * field. The other four fields, two LinearLayouts and two TextViews, are found by ID beneath that
 * root. Inflation passes the root to bind, which checks the looked-up views in order and throws
 * naming the first one missing. As a result, getRoot and pager return the same object.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LayoutAccountSettingsBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final LinearLayout container;

    /**
     * Holds the same RelativeLayout as rootView, not a separate child.
     */
    @NonNull
    public final RelativeLayout pager;

    @NonNull
    public final LinearLayout tabs;

    @NonNull
    public final TextView txtCustom;

    @NonNull
    public final TextView txtStandard;

    private LayoutAccountSettingsBinding(@NonNull RelativeLayout rootView,
            @NonNull LinearLayout container, @NonNull RelativeLayout pager,
            @NonNull LinearLayout tabs, @NonNull TextView txtCustom,
            @NonNull TextView txtStandard) {
        this.rootView = rootView;
        this.container = container;
        this.pager = pager;
        this.tabs = tabs;
        this.txtCustom = txtCustom;
        this.txtStandard = txtStandard;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutAccountSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAccountSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only to generate layout params; attaching happens below and needs a
        // non-null parent when requested.
        View root = inflater.inflate(R.layout.layout_account_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutAccountSettingsBinding bind(@NonNull View rootView) {
        // Look up each required child; on the first missing one, report its resource name.
        int id;
        missingId: {
            // container is looked up first, so its absence is reported ahead of any later view.
            id = R.id.container;
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            // The pager is the root layout itself.
            RelativeLayout pager = (RelativeLayout) rootView;

            // The lookups only search below the root, which is why the root-backed pager is taken
            // by a cast rather than by ID. id still holds R.id.container until this assignment, so
            // the exception can never name the pager.
            id = R.id.tabs;
            LinearLayout tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            id = R.id.txtCustom;
            TextView txtCustom = ViewBindings.findChildViewById(rootView, id);
            if (txtCustom == null) {
                break missingId;
            }

            id = R.id.txtStandard;
            TextView txtStandard = ViewBindings.findChildViewById(rootView, id);
            if (txtStandard == null) {
                break missingId;
            }

            // rootView is passed twice, once as the root and once as pager, after the same
            // RelativeLayout cast.
            return new LayoutAccountSettingsBinding((RelativeLayout) rootView, container, pager,
                    tabs, txtCustom, txtStandard);
        }
        // After a break, id names the failing view. For example, if container and tabs exist but
        // txtCustom does not, the message names txtCustom.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
