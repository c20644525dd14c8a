/*
 * Binds the fragment_sig_cap_welcome layout: a RelativeLayout root holding two Buttons,
 * description and title TextViews, and an ImageView. inflate creates the tree and hands it to
 * bind. bind looks up the five children in order and returns a binding only when all of them
 * exist. Otherwise it throws a NullPointerException with the name of the first missing ID.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentSigCapWelcomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final Button btnLearnMore;

  @NonNull
  public final TextView desc;

  @NonNull
  public final ImageView graphic;

  @NonNull
  public final TextView title;

  private FragmentSigCapWelcomeBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnConnect, @NonNull Button btnLearnMore, @NonNull TextView desc,
      @NonNull ImageView graphic, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnLearnMore = btnLearnMore;
    this.desc = desc;
    this.graphic = graphic;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSigCapWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSigCapWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only provides layout parameters at this step; attaching is done just below
    // and then requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_sig_cap_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSigCapWelcomeBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      // The order is btnConnect, btnLearnMore, desc, graphic, title. Example: for a layout missing
      // only desc and title, id is R.id.desc at the break, so desc is the one named.
      id = R.id.btnConnect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnLearnMore;
      Button btnLearnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnLearnMore == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.graphic;
      ImageView graphic = ViewBindings.findChildViewById(rootView, id);
      if (graphic == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Every lookup above passed, so all five children are non-null, as the NonNull annotations
      // on the fields promise.
      return new FragmentSigCapWelcomeBinding((RelativeLayout) rootView, btnConnect, btnLearnMore,
          desc, graphic, title);
    }
    // Only reached through a break, with id holding the first child that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
