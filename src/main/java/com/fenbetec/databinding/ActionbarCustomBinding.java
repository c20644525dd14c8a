/*
 * Binds the actionbar_custom layout: a LinearLayout root holding a done button, two text views and
 * a separator view. Instances are only built by bind, reached directly or through either inflate
 * overload, and only after all four children are found. A lookup miss ends the labelled block and
 * turns into a NullPointerException carrying the resource name of that ID.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActionbarCustomBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton customDoneButton;

    @NonNull
    public final TextView customTitleEsc;

    @NonNull
    public final TextView customTitleText;

    /**
     * Typed as plain View, so any view class carrying this ID satisfies the lookup.
     */
    @NonNull
    public final View viewSeperator;

    private ActionbarCustomBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton customDoneButton, @NonNull TextView customTitleEsc,
            @NonNull TextView customTitleText, @NonNull View viewSeperator) {
        this.rootView = rootView;
        this.customDoneButton = customDoneButton;
        this.customTitleEsc = customTitleEsc;
        this.customTitleText = customTitleText;
        this.viewSeperator = viewSeperator;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActionbarCustomBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActionbarCustomBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false and then added by hand, so a null parent combined with
        // attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.actionbar_custom, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActionbarCustomBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in declaration order and id always holds the ID just searched. For example,
        // if custom_title_text is missing, the error names it even when viewSeperator is missing
        // too.
        missingId: {
            id = R.id.custom_done_button;
            // findChildViewById is generic, so a view with this ID but a different class fails
            // with ClassCastException at this assignment rather than returning null.
            ImageButton customDoneButton = ViewBindings.findChildViewById(rootView, id);
            if (customDoneButton == null) {
                break missingId;
            }

            id = R.id.custom_title_esc;
            TextView customTitleEsc = ViewBindings.findChildViewById(rootView, id);
            if (customTitleEsc == null) {
                break missingId;
            }

            id = R.id.custom_title_text;
            TextView customTitleText = ViewBindings.findChildViewById(rootView, id);
            if (customTitleText == null) {
                break missingId;
            }

            id = R.id.viewSeperator;
            View viewSeperator = ViewBindings.findChildViewById(rootView, id);
            if (viewSeperator == null) {
                break missingId;
            }

            return new ActionbarCustomBinding((LinearLayout) rootView, customDoneButton,
                    customTitleEsc, customTitleText, viewSeperator);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
