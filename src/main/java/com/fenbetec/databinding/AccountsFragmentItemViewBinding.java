/*
 * Binds the accounts_fragment_item_view layout, whose root is a CheckableLayout holding an
 * included single-choice item and two text labels. inflate inflates without attaching, optionally
 * adds the view to parent, then hands it to bind. bind resolves the children in a fixed order and
 * throws, naming the first missing ID, instead of returning a partial binding.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.CheckableLayout;
import com.fenbetec.R;

public final class AccountsFragmentItemViewBinding implements ViewBinding {
    @NonNull
    private final CheckableLayout rootView;

    /**
     * A nested binding rather than a view, built from the child view that carries the CardCheckBox
     * ID.
     */
    @NonNull
    public final SimpleListItemSingleChoiceBinding CardCheckBox;

    @NonNull
    public final TextView lblCityState;

    @NonNull
    public final TextView lblName;

    private AccountsFragmentItemViewBinding(@NonNull CheckableLayout rootView,
            @NonNull SimpleListItemSingleChoiceBinding CardCheckBox,
            @NonNull TextView lblCityState, @NonNull TextView lblName) {
        this.rootView = rootView;
        this.CardCheckBox = CardCheckBox;
        this.lblCityState = lblCityState;
        this.lblName = lblName;
    }

    @Override
    @NonNull
    public CheckableLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AccountsFragmentItemViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AccountsFragmentItemViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent, if given, only provides layout parameters here. When attachToParent is true it
        // must be non-null, because addView is then called on it.
        View root = inflater.inflate(R.layout.accounts_fragment_item_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccountsFragmentItemViewBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.CardCheckBox;
            View CardCheckBox = ViewBindings.findChildViewById(rootView, id);
            if (CardCheckBox == null) {
                break missingId;
            }
            // The nested binding is built as soon as its view is found, so anything it throws
            // surfaces before the two labels are searched.
            SimpleListItemSingleChoiceBinding binding_CardCheckBox = SimpleListItemSingleChoiceBinding.bind(CardCheckBox);

            id = R.id.lblCityState;
            TextView lblCityState = ViewBindings.findChildViewById(rootView, id);
            if (lblCityState == null) {
                break missingId;
            }

            id = R.id.lblName;
            TextView lblName = ViewBindings.findChildViewById(rootView, id);
            if (lblName == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a CheckableLayout, even after every
            // child was found.
            return new AccountsFragmentItemViewBinding((CheckableLayout) rootView,
                    binding_CardCheckBox, lblCityState, lblName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
