/*
 * Binds the language_manager_item layout, exposing an ImageView and a TextView under a
 * RelativeLayout root. Both inflate overloads end in bind, which looks up the two children in
 * order, and an instance exists only when both were found.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LanguageManagerItemBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView isDefault;

    @NonNull
    public final TextView languageName;

    /**
     * Reachable only from bind, so both child fields are never null in a constructed instance.
     */
    private LanguageManagerItemBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageView isDefault, @NonNull TextView languageName) {
        this.rootView = rootView;
        this.isDefault = isDefault;
        this.languageName = languageName;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LanguageManagerItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LanguageManagerItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies layout params without attaching; the explicit addView below attaches
        // only when requested.
        View root = inflater.inflate(R.layout.language_manager_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LanguageManagerItemBinding bind(@NonNull View rootView) {
        // Look up each required child; on the first missing one, report its resource name.
        int id;
        // is_default is checked before language_name, so if both are absent the exception names
        // is_default.
        missingId: {
            id = R.id.is_default;
            ImageView isDefault = ViewBindings.findChildViewById(rootView, id);
            if (isDefault == null) {
                break missingId;
            }

            id = R.id.language_name;
            TextView languageName = ViewBindings.findChildViewById(rootView, id);
            if (languageName == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a RelativeLayout; another root type throws
            // ClassCastException.
            return new LanguageManagerItemBinding((RelativeLayout) rootView, isDefault,
                    languageName);
        }
        // Reached only through a break, with id set to the first ID whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
