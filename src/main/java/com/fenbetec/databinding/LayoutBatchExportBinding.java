/*
 * Binds the layout_batch_export layout: a LinearLayout root containing a ListView and an EditText.
 * The inflate overloads build the tree and delegate to bind, which resolves both children and
 * throws on the first one missing.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LayoutBatchExportBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ListView list;

    @NonNull
    public final EditText searchBox;

    private LayoutBatchExportBinding(@NonNull LinearLayout rootView, @NonNull ListView list,
            @NonNull EditText searchBox) {
        this.rootView = rootView;
        this.list = list;
        this.searchBox = searchBox;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutBatchExportBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutBatchExportBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false only lets the root get matching layout params; addView below
        // attaches only when asked, with parent non-null.
        View root = inflater.inflate(R.layout.layout_batch_export, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutBatchExportBinding bind(@NonNull View rootView) {
        // Look up each required child; on the first missing one, report its resource name.
        int id;
        missingId: {
            // The list is matched by the platform ID, so the layout must tag it @android:id/list.
            id = android.R.id.list;
            ListView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            // searchBox is checked after list, so if both are absent the exception reports the
            // list's ID.
            id = R.id.searchBox;
            EditText searchBox = ViewBindings.findChildViewById(rootView, id);
            if (searchBox == null) {
                break missingId;
            }

            // Both children are non-null here; the cast requires a LinearLayout root.
            return new LayoutBatchExportBinding((LinearLayout) rootView, list, searchBox);
        }
        // Only a break reaches this, so id holds the ID whose lookup failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
