/*
 * Binds the contact edit layout (R.layout.activity_contact_edit): a RelativeLayout root holding a
 * card image area and a ScrollView with a LinearLayout content area. bind resolves the four
 * children and throws a NullPointerException naming the first missing id. The inflate methods
 * reach bind after inflating the layout, attaching it by hand only when asked.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivityContactEditBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final RelativeLayout cardImageLayout;

  @NonNull
  public final ScrollView list;

  @NonNull
  public final LinearLayout scrollContent;

  private ActivityContactEditBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView cardImage, @NonNull RelativeLayout cardImageLayout,
      @NonNull ScrollView list, @NonNull LinearLayout scrollContent) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.cardImageLayout = cardImageLayout;
    this.list = list;
    this.scrollContent = scrollContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_contact_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactEditBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      // The field cardImage comes from the snake_case id card_image, and scroll_content maps to
      // scrollContent the same way.
      id = R.id.card_image;
      ImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.cardImageLayout;
      RelativeLayout cardImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardImageLayout == null) {
        break missingId;
      }

      // The only lookup that uses the framework R class. If this view is missing, the name
      // reported below is a framework resource name, not one from the app's package.
      id = android.R.id.list;
      ScrollView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.scroll_content;
      LinearLayout scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      return new ActivityContactEditBinding((RelativeLayout) rootView, cardImage, cardImageLayout,
          list, scrollContent);
    }
    // id is the last value assigned before the break, so the message names the view whose lookup
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
