/*
 * Binds a layout whose LinearLayout root doubles as the AddressLayout field, plus two required
 * TextViews found by id. Inflation creates the tree and bind resolves the children. bind returns
 * the binding when both text views exist and throws naming the first missing one otherwise.
 * getRoot and AddressLayout return the same object.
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
 * Built only by bind; AddressLayout and the root field always point at the same view.
 */
public final class ScannedItemAddressStubBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This field is the root view itself, not a separate child, so changing it changes the whole
   * bound layout.
   */
  @NonNull
  public final LinearLayout AddressLayout;

  @NonNull
  public final TextView AddressTextData;

  @NonNull
  public final TextView StreetTextData;

  private ScannedItemAddressStubBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout AddressLayout, @NonNull TextView AddressTextData,
      @NonNull TextView StreetTextData) {
    this.rootView = rootView;
    this.AddressLayout = AddressLayout;
    this.AddressTextData = AddressTextData;
    this.StreetTextData = StreetTextData;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScannedItemAddressStubBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScannedItemAddressStubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, since the inflater never attaches and
    // addView is called on it directly.
    View root = inflater.inflate(R.layout.scanned_item_address_stub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScannedItemAddressStubBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // findChildViewById searches only beneath the root, so a view carrying the root's own id
      // cannot be found that way and is taken by casting the root. A non-LinearLayout root throws
      // ClassCastException here, before any lookup.
      LinearLayout AddressLayout = (LinearLayout) rootView;

      id = R.id.AddressTextData;
      TextView AddressTextData = ViewBindings.findChildViewById(rootView, id);
      if (AddressTextData == null) {
        break missingId;
      }

      // Reached only after the address text view was found, so a layout missing both text views
      // reports just the first id.
      id = R.id.StreetTextData;
      TextView StreetTextData = ViewBindings.findChildViewById(rootView, id);
      if (StreetTextData == null) {
        break missingId;
      }

      return new ScannedItemAddressStubBinding((LinearLayout) rootView, AddressLayout,
          AddressTextData, StreetTextData);
    }
    // id is assigned only at the two lookups, and both breaks follow an assignment, so it always
    // holds the failing one here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
