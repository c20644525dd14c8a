/*
 * Binds the fragment_sig_cap_none layout: a RelativeLayout root with an ImageView, two TextViews
 * and two Buttons. inflate builds the tree and hands it to bind. bind checks the five children in
 * a fixed order, takes the sigCapNone field from the root itself, and throws a
 * NullPointerException naming the first child it cannot find.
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

public final class FragmentSigCapNoneBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView graphics;

  @NonNull
  public final Button sigCapDashboardButton;

  /**
   * Refers to the same RelativeLayout as rootView, so changes made through either field affect one
   * view.
   */
  @NonNull
  public final RelativeLayout sigCapNone;

  @NonNull
  public final TextView sigCapNoneTextOne;

  @NonNull
  public final TextView sigCapNoneTextTwo;

  @NonNull
  public final Button sigCapViewAllButton;

  private FragmentSigCapNoneBinding(@NonNull RelativeLayout rootView, @NonNull ImageView graphics,
      @NonNull Button sigCapDashboardButton, @NonNull RelativeLayout sigCapNone,
      @NonNull TextView sigCapNoneTextOne, @NonNull TextView sigCapNoneTextTwo,
      @NonNull Button sigCapViewAllButton) {
    this.rootView = rootView;
    this.graphics = graphics;
    this.sigCapDashboardButton = sigCapDashboardButton;
    this.sigCapNone = sigCapNone;
    this.sigCapNoneTextOne = sigCapNoneTextOne;
    this.sigCapNoneTextTwo = sigCapNoneTextTwo;
    this.sigCapViewAllButton = sigCapViewAllButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSigCapNoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSigCapNoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent here only supplies layout parameters; the root is attached below only when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_sig_cap_none, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSigCapNoneBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in this order: graphics, the dashboard button, the two texts, then the
      // view-all button. Example: with the dashboard button and the second text both missing, id
      // holds sigCapDashboardButton when the block is left, so that button is named.
      id = R.id.graphics;
      ImageView graphics = ViewBindings.findChildViewById(rootView, id);
      if (graphics == null) {
        break missingId;
      }

      id = R.id.sigCapDashboardButton;
      Button sigCapDashboardButton = ViewBindings.findChildViewById(rootView, id);
      if (sigCapDashboardButton == null) {
        break missingId;
      }

      // Sits between the lookups but needs no ID. Because it is the root it cannot be missing, and
      // id keeps the last checked ID.
      RelativeLayout sigCapNone = (RelativeLayout) rootView;

      id = R.id.sigCapNoneTextOne;
      TextView sigCapNoneTextOne = ViewBindings.findChildViewById(rootView, id);
      if (sigCapNoneTextOne == null) {
        break missingId;
      }

      id = R.id.sigCapNoneTextTwo;
      TextView sigCapNoneTextTwo = ViewBindings.findChildViewById(rootView, id);
      if (sigCapNoneTextTwo == null) {
        break missingId;
      }

      id = R.id.sigCapViewAllButton;
      Button sigCapViewAllButton = ViewBindings.findChildViewById(rootView, id);
      if (sigCapViewAllButton == null) {
        break missingId;
      }

      // rootView is cast a second time here; both casts yield the same object, which ends up in
      // both rootView and sigCapNone.
      return new FragmentSigCapNoneBinding((RelativeLayout) rootView, graphics,
          sigCapDashboardButton, sigCapNone, sigCapNoneTextOne, sigCapNoneTextTwo,
          sigCapViewAllButton);
    }
    // Only a failed lookup reaches here, with id set to the missing child's ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
