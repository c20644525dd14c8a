/*
 * Binds the language_manager layout: a RelativeLayout root holding a ListView, a nested
 * RelativeLayout and a TextView. inflate builds the tree and delegates to bind, which resolves the
 * three children in order and throws on the first one absent. The list and the TextView are
 * matched by platform IDs from android.R, and the nested layout by the app's own title ID.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LanguageManagerBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ListView list;

    @NonNull
    public final RelativeLayout title;

    @NonNull
    public final TextView title1;

    private LanguageManagerBinding(@NonNull RelativeLayout rootView, @NonNull ListView list,
            @NonNull RelativeLayout title, @NonNull TextView title1) {
        this.rootView = rootView;
        this.list = list;
        this.title = title;
        this.title1 = title1;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LanguageManagerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LanguageManagerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only shapes the root's layout params here; it is attached below when
        // attachToParent is true, which then needs a non-null parent.
        View root = inflater.inflate(R.layout.language_manager, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LanguageManagerBinding bind(@NonNull View rootView) {
        // Look up each required child; on the first missing one, report its resource name.
        int id;
        missingId: {
            // This is the platform ID, so the layout's ListView must carry @android:id/list or the
            // lookup returns null.
            id = android.R.id.list;
            ListView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            // R.id.title and android.R.id.title are distinct resources, so this lookup and the
            // next one can find two different views in the same tree.
            id = R.id.title;
            RelativeLayout title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = android.R.id.title;
            TextView title1 = ViewBindings.findChildViewById(rootView, id);
            if (title1 == null) {
                break missingId;
            }

            // The root itself must be a RelativeLayout for this cast; only its descendants were
            // searched above.
            return new LanguageManagerBinding((RelativeLayout) rootView, list, title, title1);
        }
        // A failure on a platform ID yields a name in the android package, e.g. android:id/title
        // when the TextView is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
