/*
 * Binds card_email_detail, a RelativeLayout root with five required children: img1, l, seperator,
 * type and value. Both inflate overloads end in bind. bind looks the children up in that order and
 * builds the holder only when each is found; otherwise it throws with the first missing id's
 * resource name. Each field is spelled exactly as its id in the lookups.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class CardEmailDetailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView img1;

  @NonNull
  public final LinearLayout l;

  /**
   * Typed as a plain View, so any view class with this id passes the lookup.
   */
  @NonNull
  public final View seperator;

  @NonNull
  public final TextView type;

  @NonNull
  public final TextView value;

  private CardEmailDetailBinding(@NonNull RelativeLayout rootView, @NonNull ImageView img1,
      @NonNull LinearLayout l, @NonNull View seperator, @NonNull TextView type,
      @NonNull TextView value) {
    this.rootView = rootView;
    this.img1 = img1;
    this.l = l;
    this.seperator = seperator;
    this.type = type;
    this.value = value;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardEmailDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardEmailDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.card_email_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardEmailDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.img1;
      ImageView img1 = ViewBindings.findChildViewById(rootView, id);
      if (img1 == null) {
        break missingId;
      }

      id = R.id.l;
      LinearLayout l = ViewBindings.findChildViewById(rootView, id);
      if (l == null) {
        break missingId;
      }

      // The id is spelled seperator here and in the field. A layout using a different spelling
      // would make this lookup return null and fail binding.
      id = R.id.seperator;
      View seperator = ViewBindings.findChildViewById(rootView, id);
      if (seperator == null) {
        break missingId;
      }

      id = R.id.type;
      TextView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Two of them are TextViews, so
      // swapping type and value would still compile but cross the fields.
      return new CardEmailDetailBinding((RelativeLayout) rootView, img1, l, seperator, type, value);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
