/*
 * Binds the layout_sf_campaign_dialog layout, which exposes no child views, only its ScrollView
 * root. Both inflate overloads end in bind, which rejects null and casts the root.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenbetec.R;

public final class LayoutSfCampaignDialogBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    private LayoutSfCampaignDialogBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutSfCampaignDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutSfCampaignDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies layout params only; attachment happens next, only on request and only
        // with a non-null parent.
        View root = inflater.inflate(R.layout.layout_sf_campaign_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutSfCampaignDialogBinding bind(@NonNull View rootView) {
        // Without this check, the cast below would let null through and create a binding whose
        // getRoot returns null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root of any type other than ScrollView throws ClassCastException here.
        return new LayoutSfCampaignDialogBinding((ScrollView) rootView);
    }
}
