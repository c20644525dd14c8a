/*
 * Binds the layout_sf_campaign_dialog_item layout: a CheckBox and two TextViews under a
 * RelativeLayout root. Either inflate overload passes the new tree to bind. bind looks up
 * checkbox, description and name in that order and returns an instance only when all three are
 * found. Otherwise it throws an exception naming the first missing ID.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LayoutSfCampaignDialogItemBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final CheckBox checkbox;

    @NonNull
    public final TextView description;

    @NonNull
    public final TextView name;

    /**
     * Private; the only caller is bind, after all three lookups have succeeded.
     */
    private LayoutSfCampaignDialogItemBinding(@NonNull RelativeLayout rootView,
            @NonNull CheckBox checkbox, @NonNull TextView description, @NonNull TextView name) {
        this.rootView = rootView;
        this.checkbox = checkbox;
        this.description = description;
        this.name = name;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutSfCampaignDialogItemBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is supplied, so attaching getRoot is left to the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutSfCampaignDialogItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false gives the root suitable layout params; the actual add below
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.layout_sf_campaign_dialog_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutSfCampaignDialogItemBinding bind(@NonNull View rootView) {
        // Look up each required child; on the first missing one, report its resource name.
        int id;
        // id records each ID before its lookup. For example, if checkbox is present but
        // description is null, the message names R.id.description and name is never looked up.
        missingId: {
            id = R.id.checkbox;
            CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
            if (checkbox == null) {
                break missingId;
            }

            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            // The cast requires a RelativeLayout root; otherwise it throws ClassCastException.
            return new LayoutSfCampaignDialogItemBinding((RelativeLayout) rootView, checkbox,
                    description, name);
        }
        // Reached only by break, so id is the first ID that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
