/*
 * Wraps the activity_sig_cap_welcome layout, whose root RelativeLayout is the only view exposed.
 * Unlike the other bindings, bind searches for no children; it only checks the root and casts it.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenbetec.R;

public final class ActivitySigCapWelcomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  private ActivitySigCapWelcomeBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySigCapWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySigCapWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sig_cap_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySigCapWelcomeBinding bind(@NonNull View rootView) {
    // An explicit null check makes a null root fail with the message "rootView" instead of failing
    // later inside the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // container and rootView are the same object. A root that is not a RelativeLayout throws
    // ClassCastException here.
    RelativeLayout container = (RelativeLayout) rootView;

    return new ActivitySigCapWelcomeBinding((RelativeLayout) rootView, container);
  }
}
