/*
 * Binds the layout_batch_export_item_view layout: an ImageView and three TextViews under a
 * LinearLayout root. Both inflate paths hand the tree to bind, which looks the four children up in
 * the order cardImg, lblCompany, lblMsg, lblName. Any null stops the sequence and raises an
 * exception naming that ID.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LayoutBatchExportItemViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView cardImg;

    @NonNull
    public final TextView lblCompany;

    @NonNull
    public final TextView lblMsg;

    @NonNull
    public final TextView lblName;

    /**
     * Private; bind is the only caller and passes four views it has already checked for null.
     */
    private LayoutBatchExportItemViewBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView cardImg, @NonNull TextView lblCompany, @NonNull TextView lblMsg,
            @NonNull TextView lblName) {
        this.rootView = rootView;
        this.cardImg = cardImg;
        this.lblCompany = lblCompany;
        this.lblMsg = lblMsg;
        this.lblName = lblName;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutBatchExportItemViewBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the caller attaches getRoot and any XML layout parameters stay
        // unresolved until then.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutBatchExportItemViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent lets the inflater choose layout params for the root without adding it; the add
        // happens only when attachToParent is true.
        View root = inflater.inflate(R.layout.layout_batch_export_item_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutBatchExportItemViewBinding bind(@NonNull View rootView) {
        // Look up each required child; on the first missing one, report its resource name.
        int id;
        // id is updated before each lookup so the catch-all below can name the failure. For
        // example, with cardImg and lblCompany present but lblMsg missing, the message ends with
        // the name of R.id.lblMsg.
        missingId: {
            id = R.id.cardImg;
            ImageView cardImg = ViewBindings.findChildViewById(rootView, id);
            if (cardImg == null) {
                break missingId;
            }

            id = R.id.lblCompany;
            TextView lblCompany = ViewBindings.findChildViewById(rootView, id);
            if (lblCompany == null) {
                break missingId;
            }

            id = R.id.lblMsg;
            TextView lblMsg = ViewBindings.findChildViewById(rootView, id);
            if (lblMsg == null) {
                break missingId;
            }

            id = R.id.lblName;
            TextView lblName = ViewBindings.findChildViewById(rootView, id);
            if (lblName == null) {
                break missingId;
            }

            // All four children exist; a root that is not a LinearLayout throws ClassCastException
            // here.
            return new LayoutBatchExportItemViewBinding((LinearLayout) rootView, cardImg,
                    lblCompany, lblMsg, lblName);
        }
        // getResourceName turns the numeric id into its package:type/entry form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
