/*
 * Wraps the small activity_next_step layout in final typed references. inflate passes the new root
 * to bind, which requires three child IDs in order and throws a NullPointerException naming the
 * first one missing. The top layout is not looked up at all; it is the root itself.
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

public final class ActivityNextStepBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout topLayout;

  private ActivityNextStepBinding(@NonNull RelativeLayout rootView, @NonNull TextView description,
      @NonNull ListView list, @NonNull TextView title, @NonNull RelativeLayout topLayout) {
    this.rootView = rootView;
    this.description = description;
    this.list = list;
    this.title = title;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNextStepBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNextStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_next_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNextStepBinding bind(@NonNull View rootView) {
    int id;
    // A break from any lookup skips the return and reaches the single throw below, with id holding
    // the ID that was not found.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root view itself serves as the top layout.
      RelativeLayout topLayout = (RelativeLayout) rootView;

      // topLayout and rootView end up as the same object. It is taken from the root by cast rather
      // than by ID because findChildViewById searches only the root's descendants.
      return new ActivityNextStepBinding((RelativeLayout) rootView, description, list, title,
          topLayout);
    }
    // getResourceName turns the failing numeric ID into a readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
