/*
 * Wraps an inflated sticky_header row with its one alphabet TextView. inflate inflates the layout
 * and passes the root to bind. bind looks up alphabet by id, casts the root to LinearLayout, and
 * throws with the missing view's resource name if alphabet is absent.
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

/**
 * Binds sticky_header, the letter header row of the cards list, with its alphabet text.
 */
public final class StickyHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView alphabet;

  private StickyHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView alphabet) {
    this.rootView = rootView;
    this.alphabet = alphabet;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StickyHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StickyHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false and added to the parent by hand, so bind receives the header's
    // own root. An attachToParent of true needs a non-null parent.
    View root = inflater.inflate(R.layout.sticky_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StickyHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.alphabet;
      TextView alphabet = ViewBindings.findChildViewById(rootView, id);
      if (alphabet == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails at this cast with a ClassCastException.
      return new StickyHeaderBinding((LinearLayout) rootView, alphabet);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
