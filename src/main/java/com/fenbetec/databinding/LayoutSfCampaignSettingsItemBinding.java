/*
 * Binds the layout_sf_campaign_settings_item layout: two Switches, an EditText and two TextViews
 * under a LinearLayout root. The inflate overloads build the tree and call bind. bind resolves the
 * five children in the order auto_set, enabled, question, question_title, title and stops at the
 * first missing one with an exception naming it. On success, callers read or set the two switches
 * and the EditText through the public fields and change the text of the labels.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LayoutSfCampaignSettingsItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Switch autoSet;

    @NonNull
    public final Switch enabled;

    @NonNull
    public final EditText question;

    @NonNull
    public final TextView questionTitle;

    @NonNull
    public final TextView title;

    /**
     * Private, so every instance comes from bind with all five views already confirmed non-null.
     */
    private LayoutSfCampaignSettingsItemBinding(@NonNull LinearLayout rootView,
            @NonNull Switch autoSet, @NonNull Switch enabled, @NonNull EditText question,
            @NonNull TextView questionTitle, @NonNull TextView title) {
        this.rootView = rootView;
        this.autoSet = autoSet;
        this.enabled = enabled;
        this.question = question;
        this.questionTitle = questionTitle;
        this.title = title;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutSfCampaignSettingsItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the caller must attach getRoot itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutSfCampaignSettingsItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is used only for layout params; attaching happens below, only when asked and only
        // with a non-null parent.
        View root = inflater.inflate(R.layout.layout_sf_campaign_settings_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutSfCampaignSettingsItemBinding bind(@NonNull View rootView) {
        // Look up each required child; on the first missing one, report its resource name.
        int id;
        // The order of checks fixes which ID is reported. If both enabled and title are missing,
        // the exception names enabled, because it is checked earlier.
        missingId: {
            id = R.id.auto_set;
            Switch autoSet = ViewBindings.findChildViewById(rootView, id);
            if (autoSet == null) {
                break missingId;
            }

            id = R.id.enabled;
            Switch enabled = ViewBindings.findChildViewById(rootView, id);
            if (enabled == null) {
                break missingId;
            }

            id = R.id.question;
            EditText question = ViewBindings.findChildViewById(rootView, id);
            if (question == null) {
                break missingId;
            }

            id = R.id.question_title;
            TextView questionTitle = ViewBindings.findChildViewById(rootView, id);
            if (questionTitle == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // All five children exist here; the root must be a LinearLayout or the cast throws
            // ClassCastException.
            return new LayoutSfCampaignSettingsItemBinding((LinearLayout) rootView, autoSet, enabled,
                    question, questionTitle, title);
        }
        // id holds the ID whose lookup returned null, turned into its package:id/entry name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
