/*
 * Binds card_full_screen: a RelativeLayout root holding a TouchImageView field named CardWebView
 * and an ImageView named back. inflate hands the new tree to bind, which requires CardWebView
 * first and back second. It throws a NullPointerException naming the first id it cannot find.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;
import com.fenbetec.TouchImageView;

public final class CardFullScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as com.fenbetec.TouchImageView. The lookup in bind casts to that type, so a view with id
   * CardWebView of any other class fails with ClassCastException.
   */
  @NonNull
  public final TouchImageView CardWebView;

  @NonNull
  public final ImageView back;

  private CardFullScreenBinding(@NonNull RelativeLayout rootView,
      @NonNull TouchImageView CardWebView, @NonNull ImageView back) {
    this.rootView = rootView;
    this.CardWebView = CardWebView;
    this.back = back;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardFullScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardFullScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.card_full_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardFullScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.CardWebView;
      TouchImageView CardWebView = ViewBindings.findChildViewById(rootView, id);
      if (CardWebView == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      // The root cast requires the layout's top view to be a RelativeLayout.
      return new CardFullScreenBinding((RelativeLayout) rootView, CardWebView, back);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
