/*
 * Wraps the inflated layout_sf_custom_field_dialog_item view tree, holding its root LinearLayout
 * plus two children found by ID. Both inflate overloads end in bind, which looks up lytDefault and
 * then separator, and builds the instance only when both exist; otherwise it throws, naming the
 * first missing ID.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LayoutSfCustomFieldDialogItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout lytDefault;

  @NonNull
  public final LinearLayout separator;

  private LayoutSfCustomFieldDialogItemBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout lytDefault, @NonNull LinearLayout separator) {
    this.rootView = rootView;
    this.lytDefault = lytDefault;
    this.separator = separator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSfCustomFieldDialogItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSfCustomFieldDialogItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while always giving false lets the inflater take layout params from parent
    // without attaching the root. Attaching is then done by hand, so attachToParent true with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.layout_sf_custom_field_dialog_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSfCustomFieldDialogItemBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so on break it still holds the ID that failed; e.g.
    // with lytDefault present and separator absent, the message ends in the resource name of
    // separator.
    missingId: {
      id = R.id.lytDefault;
      RelativeLayout lytDefault = ViewBindings.findChildViewById(rootView, id);
      if (lytDefault == null) {
        break missingId;
      }

      id = R.id.separator;
      LinearLayout separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      return new LayoutSfCustomFieldDialogItemBinding((LinearLayout) rootView, lytDefault,
          separator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
