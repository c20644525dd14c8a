/*
 * Binds a RelativeLayout root holding a TextView, two ViewStubs and two ImageViews, all required.
 * The inflate overloads build the tree and call bind. bind resolves each child by id in a fixed
 * order and returns the binding or throws naming the first id missing. The two stub fields point
 * at placeholders that still need inflating to show their content.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * All five child fields are final and filled only by bind through the private constructor, so none
 * is null.
 */
public final class ScannedItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView TextMetaData;

  /**
   * A ViewStub removes itself from the hierarchy when it is inflated. This field keeps pointing at
   * the stub object, which is no longer in the tree after that.
   */
  @NonNull
  public final ViewStub addressStub;

  @NonNull
  public final ViewStub simpleStub;

  @NonNull
  public final ImageView userEditArrow;

  @NonNull
  public final ImageView userValidatedImage;

  private ScannedItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView TextMetaData,
      @NonNull ViewStub addressStub, @NonNull ViewStub simpleStub,
      @NonNull ImageView userEditArrow, @NonNull ImageView userValidatedImage) {
    this.rootView = rootView;
    this.TextMetaData = TextMetaData;
    this.addressStub = addressStub;
    this.simpleStub = simpleStub;
    this.userEditArrow = userEditArrow;
    this.userValidatedImage = userValidatedImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScannedItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScannedItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters at inflation time; with attachToParent true it
    // must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.scanned_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScannedItemBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.TextMetaData;
      TextView TextMetaData = ViewBindings.findChildViewById(rootView, id);
      if (TextMetaData == null) {
        break missingId;
      }

      // The stubs are looked up like any child, so bind must run before either stub is inflated.
      // After that the stub is gone from the tree and this lookup fails with the missing-id error.
      id = R.id.address_stub;
      ViewStub addressStub = ViewBindings.findChildViewById(rootView, id);
      if (addressStub == null) {
        break missingId;
      }

      id = R.id.simple_stub;
      ViewStub simpleStub = ViewBindings.findChildViewById(rootView, id);
      if (simpleStub == null) {
        break missingId;
      }

      id = R.id.user_edit_arrow;
      // The lookup order is TextMetaData, address_stub, simple_stub, user_edit_arrow,
      // user_validated_image. This order decides which id is reported when several are missing.
      ImageView userEditArrow = ViewBindings.findChildViewById(rootView, id);
      if (userEditArrow == null) {
        break missingId;
      }

      id = R.id.user_validated_image;
      ImageView userValidatedImage = ViewBindings.findChildViewById(rootView, id);
      if (userValidatedImage == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws, even though every child was found.
      return new ScannedItemBinding((RelativeLayout) rootView, TextMetaData, addressStub,        simpleStub, userEditArrow, userValidatedImage);
    }
    // id still holds the value set just before the failed lookup, so the message names that view's
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
