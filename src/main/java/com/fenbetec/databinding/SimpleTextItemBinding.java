/*
 * Wraps the simple_text_item layout: a LinearLayout root holding a TextView with ID
 * SimpleTextView. inflate builds the tree and hands the root to bind, which looks the TextView up
 * and fails with a named error if it is absent.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class SimpleTextItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView SimpleTextView;

  private SimpleTextItemBinding(@NonNull LinearLayout rootView, @NonNull TextView SimpleTextView) {
    this.rootView = rootView;
    this.SimpleTextView = SimpleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SimpleTextItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SimpleTextItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params; addView attaches afterward, so passing attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.simple_text_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleTextItemBinding bind(@NonNull View rootView) {
    // The lookup records its ID first so a missing view can be named in the error.
    int id;
    // With one lookup, a break here always means SimpleTextView was missing, and the error reports
    // that name.
    missingId: {
      id = R.id.SimpleTextView;
      TextView SimpleTextView = ViewBindings.findChildViewById(rootView, id);
      if (SimpleTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after the child is found, so a root of the wrong
      // class surfaces as a ClassCastException here.
      return new SimpleTextItemBinding((LinearLayout) rootView, SimpleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
