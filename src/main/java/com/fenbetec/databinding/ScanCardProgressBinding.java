/*
 * Binds a layout whose LinearLayout root holds one required ImageView. The inflate overloads
 * create the tree, and bind looks up that single child. bind returns the binding if the image is
 * present and throws naming its id if it is absent.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * The private constructor means every instance comes from bind, so the image field always refers
 * to a view found under the root.
 */
public final class ScanCardProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView BizCardImageView;

  private ScanCardProgressBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView BizCardImageView) {
    this.rootView = rootView;
    this.BizCardImageView = BizCardImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanCardProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanCardProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with a parent only applies its layout parameters; the root joins the parent only
    // through the addView call when the flag is true.
    View root = inflater.inflate(R.layout.scan_card_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanCardProgressBinding bind(@NonNull View rootView) {
    // Looks up the required child; if it is missing, breaks out to the error below.
    int id;
    // This block has a single lookup, so the missing-id message can only name the image's id.
    missingId: {
      id = R.id.BizCardImageView;
      ImageView BizCardImageView = ViewBindings.findChildViewById(rootView, id);
      if (BizCardImageView == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws ClassCastException.
      return new ScanCardProgressBinding((LinearLayout) rootView, BizCardImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
