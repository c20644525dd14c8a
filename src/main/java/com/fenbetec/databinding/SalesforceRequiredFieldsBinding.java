/*
 * Gives typed access to a LinearLayout root and three required children: an ImageView, a
 * LinearLayout and a ScrollView. Inflation builds the tree, and bind checks the children in the
 * fixed order image, content layout, scroll view. bind returns a binding only when all three
 * exist; otherwise it throws naming the first missing id.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * The private constructor is reached only from bind, so the three public fields are always the
 * views found under the bound root.
 */
public final class SalesforceRequiredFieldsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final LinearLayout escDetailsScrollContent;

  @NonNull
  public final ScrollView escDetailsScrollview;

  private SalesforceRequiredFieldsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView cardImage, @NonNull LinearLayout escDetailsScrollContent,
      @NonNull ScrollView escDetailsScrollview) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.escDetailsScrollContent = escDetailsScrollContent;
    this.escDetailsScrollview = escDetailsScrollview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SalesforceRequiredFieldsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SalesforceRequiredFieldsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to create layout parameters at inflation time; attaching is done
    // separately, so the flag and a non-null parent must go together.
    View root = inflater.inflate(R.layout.salesforce_required_fields, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SalesforceRequiredFieldsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the error below.
    int id;
    // Because the image is looked up first, a layout missing both the image and the scroll view
    // reports only the image's id.
    missingId: {
      id = R.id.card_image;
      ImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.esc_details_scroll_content;
      // A view with this id whose type is not LinearLayout fails with ClassCastException on
      // assignment, not with the missing-id error.
      LinearLayout escDetailsScrollContent = ViewBindings.findChildViewById(rootView, id);
      if (escDetailsScrollContent == null) {
        break missingId;
      }

      id = R.id.esc_details_scrollview;
      ScrollView escDetailsScrollview = ViewBindings.findChildViewById(rootView, id);
      if (escDetailsScrollview == null) {
        break missingId;
      }

      // The root view itself must be a LinearLayout; a different root type throws here after all
      // three lookups have succeeded.
      return new SalesforceRequiredFieldsBinding((LinearLayout) rootView, cardImage,
          escDetailsScrollContent, escDetailsScrollview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
