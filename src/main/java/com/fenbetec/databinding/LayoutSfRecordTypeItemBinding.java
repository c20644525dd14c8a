/*
 * Wraps layout_sf_record_type_item, whose root is a CheckableLayout holding a CheckedTextView and
 * a TextView. bind finds CardCheckBox, then name, and builds the holder from them; a missing one
 * makes it throw with that ID's resource name.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.CheckableLayout;
import com.fenbetec.R;

public final class LayoutSfRecordTypeItemBinding implements ViewBinding {
  /**
   * Typed as CheckableLayout so getRoot returns that type without callers needing a cast.
   */
  @NonNull
  private final CheckableLayout rootView;

  @NonNull
  public final CheckedTextView CardCheckBox;

  @NonNull
  public final TextView name;

  private LayoutSfRecordTypeItemBinding(@NonNull CheckableLayout rootView,
      @NonNull CheckedTextView CardCheckBox, @NonNull TextView name) {
    this.rootView = rootView;
    this.CardCheckBox = CardCheckBox;
    this.name = name;
  }

  @Override
  @NonNull
  public CheckableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSfRecordTypeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSfRecordTypeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but false lets the root pick up layout params from parent; the flag then only
    // controls the manual addView.
    View root = inflater.inflate(R.layout.layout_sf_record_type_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSfRecordTypeItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order decides which ID is named when both are missing: CardCheckBox is reported,
      // never name.
      id = R.id.CardCheckBox;
      CheckedTextView CardCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (CardCheckBox == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      return new LayoutSfRecordTypeItemBinding((CheckableLayout) rootView, CardCheckBox, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the package:type/entry form, so the message reads like "Missing
    // required view with ID: " followed by the package and id/name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
