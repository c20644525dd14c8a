/*
 * Binds the layout_card_2 layout: seven TextViews plus two container views, a LinearLayout and a
 * RelativeLayout, under a RelativeLayout root. Inflation leads to bind, which performs nine ID
 * lookups in a fixed sequence and returns an instance only if every one succeeds. The containers
 * are exposed alongside the labels, so callers can adjust a group or a single text. The first
 * failing lookup ends the sequence with an exception naming its ID.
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

public final class LayoutCard2Binding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView lblAddress;

    @NonNull
    public final TextView lblCompany;

    @NonNull
    public final TextView lblEmail;

    @NonNull
    public final TextView lblName;

    @NonNull
    public final TextView lblPhone;

    @NonNull
    public final TextView lblTitle;

    @NonNull
    public final TextView lblUrl;

    @NonNull
    public final LinearLayout nameLayout;

    @NonNull
    public final RelativeLayout topContainer;

    /**
     * Private so that instances come only from bind, where all nine children were confirmed
     * non-null.
     */
    private LayoutCard2Binding(@NonNull RelativeLayout rootView, @NonNull TextView lblAddress,
            @NonNull TextView lblCompany, @NonNull TextView lblEmail, @NonNull TextView lblName,
            @NonNull TextView lblPhone, @NonNull TextView lblTitle, @NonNull TextView lblUrl,
            @NonNull LinearLayout nameLayout, @NonNull RelativeLayout topContainer) {
        this.rootView = rootView;
        this.lblAddress = lblAddress;
        this.lblCompany = lblCompany;
        this.lblEmail = lblEmail;
        this.lblName = lblName;
        this.lblPhone = lblPhone;
        this.lblTitle = lblTitle;
        this.lblUrl = lblUrl;
        this.nameLayout = nameLayout;
        this.topContainer = topContainer;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutCard2Binding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent; the caller must add getRoot to a container and its XML layout
        // parameters apply only once it does.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutCard2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Giving parent but false builds layout params for that parent type without attaching;
        // when attachToParent is true, parent must be non-null for the add below.
        View root = inflater.inflate(R.layout.layout_card_2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutCard2Binding bind(@NonNull View rootView) {
        // Look up each required child; on the first missing one, report its resource name.
        int id;
        // Each lookup searches the whole subtree under the root, so labels nested inside
        // nameLayout or topContainer are still found from here.
        missingId: {
            // Lookups run in the order declared below; if several views are absent, the earliest
            // one in that order is reported.
            id = R.id.lblAddress;
            TextView lblAddress = ViewBindings.findChildViewById(rootView, id);
            if (lblAddress == null) {
                break missingId;
            }

            id = R.id.lblCompany;
            TextView lblCompany = ViewBindings.findChildViewById(rootView, id);
            if (lblCompany == null) {
                break missingId;
            }

            id = R.id.lblEmail;
            TextView lblEmail = ViewBindings.findChildViewById(rootView, id);
            if (lblEmail == null) {
                break missingId;
            }

            id = R.id.lblName;
            TextView lblName = ViewBindings.findChildViewById(rootView, id);
            if (lblName == null) {
                break missingId;
            }

            id = R.id.lblPhone;
            TextView lblPhone = ViewBindings.findChildViewById(rootView, id);
            if (lblPhone == null) {
                break missingId;
            }

            id = R.id.lblTitle;
            TextView lblTitle = ViewBindings.findChildViewById(rootView, id);
            if (lblTitle == null) {
                break missingId;
            }

            id = R.id.lblUrl;
            TextView lblUrl = ViewBindings.findChildViewById(rootView, id);
            if (lblUrl == null) {
                break missingId;
            }

            // The containers are checked after all seven labels. For example, a layout missing
            // only topContainer passes the first eight checks and then fails with id set to
            // R.id.topContainer.
            id = R.id.nameLayout;
            LinearLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
            if (nameLayout == null) {
                break missingId;
            }

            id = R.id.topContainer;
            RelativeLayout topContainer = ViewBindings.findChildViewById(rootView, id);
            if (topContainer == null) {
                break missingId;
            }

            // The root must be a RelativeLayout for this cast; other root types throw
            // ClassCastException.
            return new LayoutCard2Binding((RelativeLayout) rootView, lblAddress, lblCompany,
                    lblEmail, lblName, lblPhone, lblTitle, lblUrl, nameLayout, topContainer);
        }
        // id here is the ID of the lookup that broke out of the block.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
