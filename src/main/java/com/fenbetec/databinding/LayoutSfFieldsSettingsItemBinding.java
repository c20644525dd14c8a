/*
 * Binds layout_sf_fields_settings_item: inflation yields a RelativeLayout root, and bind resolves
 * arrow, label and type under it, in that order, before constructing the holder. The public fields
 * are final and set once by the private constructor, so a binding always refers to the views found
 * at bind time.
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

public final class LayoutSfFieldsSettingsItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView type;

  private LayoutSfFieldsSettingsItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView arrow, @NonNull TextView label, @NonNull TextView type) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.label = label;
    this.type = type;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSfFieldsSettingsItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached tree: with no parent, the root gets no layout params from a
    // container until one adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSfFieldsSettingsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_sf_fields_settings_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSfFieldsSettingsItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first null; if both label and type are absent, only label is reported
    // because it is checked first.
    missingId: {
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.type;
      TextView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      // The cast to RelativeLayout runs only after all three children are found, and it throws
      // ClassCastException if the given root is another view type.
      return new LayoutSfFieldsSettingsItemBinding((RelativeLayout) rootView, arrow, label, type);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
