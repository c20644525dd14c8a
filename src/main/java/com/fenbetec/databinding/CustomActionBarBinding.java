/*
 * Wraps an inflated custom_action_bar view and hands out its four TextViews as fields. Either
 * inflate call inflates the layout and passes the root to bind. bind looks up each child by id and
 * throws as soon as one is missing, so a returned binding always has every field set.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * Binds custom_action_bar, the custom action bar view with the cancel, cropit, done and retake
 * texts.
 */
public final class CustomActionBarBinding implements ViewBinding {
  /**
   * The inflated layout's root. bind casts it to RelativeLayout, so a layout whose root is another
   * type fails there with a ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView cropit;

  @NonNull
  public final TextView done;

  @NonNull
  public final TextView retake;

  private CustomActionBarBinding(@NonNull RelativeLayout rootView, @NonNull TextView cancel,
      @NonNull TextView cropit, @NonNull TextView done, @NonNull TextView retake) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.cropit = cropit;
    this.done = done;
    this.retake = retake;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and attaches by hand afterwards, so the view handed to
    // bind is the layout's own root rather than the parent. A true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.custom_action_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomActionBarBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before the lookup, so when a lookup returns null and breaks out of the
    // block, id still names the missing view for the message below.
    missingId: {
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.cropit;
      TextView cropit = ViewBindings.findChildViewById(rootView, id);
      if (cropit == null) {
        break missingId;
      }

      id = R.id.done;
      TextView done = ViewBindings.findChildViewById(rootView, id);
      if (done == null) {
        break missingId;
      }

      id = R.id.retake;
      TextView retake = ViewBindings.findChildViewById(rootView, id);
      if (retake == null) {
        break missingId;
      }

      return new CustomActionBarBinding((RelativeLayout) rootView, cancel, cropit, done, retake);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
