/*
 * Wraps a layout whose root is a single TextView with no child lookups. Inflation creates that
 * TextView, and bind only checks for null and casts, so no missing-id error is possible.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenbetec.R;

/**
 * The root is the only view held, so getRoot returns the TextView itself rather than a container.
 */
public final class SalesforceRequiredFieldsSpinnerItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private SalesforceRequiredFieldsSpinnerItemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SalesforceRequiredFieldsSpinnerItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SalesforceRequiredFieldsSpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent must be non-null, since the root is added by hand
    // after inflation.
    View root = inflater.inflate(R.layout.salesforce_required_fields_spinner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SalesforceRequiredFieldsSpinnerItemBinding bind(@NonNull View rootView) {
    // The annotation does not stop a null argument at run time, so this explicit check throws a
    // NullPointerException whose message is rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any view passed in must be a TextView; another type throws ClassCastException here.
    return new SalesforceRequiredFieldsSpinnerItemBinding((TextView) rootView);
  }
}
