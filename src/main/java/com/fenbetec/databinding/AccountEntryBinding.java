/*
 * Holds typed references to the views of the account_entry layout: a RelativeLayout root, an icon
 * and two text lines. Both inflate overloads end in bind, which can also be called on a view
 * inflated elsewhere. bind either returns a binding with every view present or throws.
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

public final class AccountEntryBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView accountIcon;

    @NonNull
    public final TextView firstAccountLine;

    @NonNull
    public final TextView secondAccountLine;

    /**
     * Private, so every instance comes from bind after all three lookups have succeeded.
     */
    private AccountEntryBinding(@NonNull RelativeLayout rootView, @NonNull ImageView accountIcon,
            @NonNull TextView firstAccountLine, @NonNull TextView secondAccountLine) {
        this.rootView = rootView;
        this.accountIcon = accountIcon;
        this.firstAccountLine = firstAccountLine;
        this.secondAccountLine = secondAccountLine;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AccountEntryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AccountEntryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater gets attachToRoot false, so parent only supplies layout parameters. The
        // view is added by hand afterwards, which needs a non-null parent whenever attachToParent
        // is true.
        View root = inflater.inflate(R.layout.account_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccountEntryBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its ID in id before searching, so a break leaves id naming the first
        // missing view. For example, if firstAccountLine is absent, the exception names that ID
        // and secondAccountLine is never looked up.
        missingId: {
            id = R.id.accountIcon;
            ImageView accountIcon = ViewBindings.findChildViewById(rootView, id);
            if (accountIcon == null) {
                break missingId;
            }

            id = R.id.firstAccountLine;
            TextView firstAccountLine = ViewBindings.findChildViewById(rootView, id);
            if (firstAccountLine == null) {
                break missingId;
            }

            id = R.id.secondAccountLine;
            TextView secondAccountLine = ViewBindings.findChildViewById(rootView, id);
            if (secondAccountLine == null) {
                break missingId;
            }

            // Throws ClassCastException when the root view is not a RelativeLayout.
            return new AccountEntryBinding((RelativeLayout) rootView, accountIcon, firstAccountLine,
                    secondAccountLine);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
