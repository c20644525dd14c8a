/*
 * Wraps list_cards_coverflow: a RelativeLayout root with a CoverFlow, a TextView info and a Button
 * update. bind finds the three in that order and throws NullPointerException naming the first
 * missing one; both inflate overloads route through bind.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.coverflow.CoverFlow;
import com.fenbetec.R;

public final class ListCardsCoverflowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared with the CoverFlow type, so bind casts the found view to it, and a layout using
   * another class under this ID fails with ClassCastException.
   */
  @NonNull
  public final CoverFlow coverflow;

  @NonNull
  public final TextView info;

  @NonNull
  public final Button update;

  private ListCardsCoverflowBinding(@NonNull RelativeLayout rootView,
      @NonNull CoverFlow coverflow, @NonNull TextView info, @NonNull Button update) {
    this.rootView = rootView;
    this.coverflow = coverflow;
    this.info = info;
    this.update = update;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListCardsCoverflowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListCardsCoverflowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed for layout params only; attaching is done by the addView below when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.list_cards_coverflow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListCardsCoverflowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.coverflow;
      // findChildViewById searches the views below rootView, not rootView itself, so an ID set on
      // the root would not be found here.
      CoverFlow coverflow = ViewBindings.findChildViewById(rootView, id);
      if (coverflow == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.update;
      Button update = ViewBindings.findChildViewById(rootView, id);
      if (update == null) {
        break missingId;
      }

      // Only reached after all three children are found, so the returned holder never has a null
      // field.
      return new ListCardsCoverflowBinding((RelativeLayout) rootView, coverflow, info, update);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
