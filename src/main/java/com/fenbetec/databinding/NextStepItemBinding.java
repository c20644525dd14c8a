/*
 * Gives typed access to the next_step_item layout: bind finds arrow, description, icon, img_right
 * and title under the RelativeLayout root in that order, and the binding keeps them as final
 * fields next to the root that getRoot() returns. Both inflate overloads end in bind, so the two
 * ways in run the same checks.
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

public final class NextStepItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView imgRight;

  @NonNull
  public final TextView title;

  private NextStepItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView arrow,
      @NonNull TextView description, @NonNull ImageView icon, @NonNull ImageView imgRight,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.description = description;
    this.icon = icon;
    this.imgRight = imgRight;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NextStepItemBinding inflate(@NonNull LayoutInflater inflater) {
    // The no-parent form leaves the root detached and without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NextStepItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; the explicit addView below does that only on
    // request, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.next_step_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NextStepItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A lookup that finds nothing jumps past the return to the throw, with id naming the view that
    // was not found.
    missingId: {
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The lookup uses the resource id img_right, while the field is called imgRight; only the id
      // decides which view is found.
      id = R.id.img_right;
      ImageView imgRight = ViewBindings.findChildViewById(rootView, id);
      if (imgRight == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after all five lookups succeed, so a missing child
      // is reported before a wrong root type.
      return new NextStepItemBinding((RelativeLayout) rootView, arrow, description, icon, imgRight,
          title);
    }
    // If arrow, description and icon are found but img_right is not, id was last set to
    // R.id.img_right, so the message shows img_right and not the field name imgRight.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
