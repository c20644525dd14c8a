/*
 * Binds the activity_esc_thank_you layout, giving final typed fields for its six required
 * children: a done button, two images, a show-again row with its own text, and a main text view.
 * Both inflation and direct binding end in bind. bind finds the children by id in a fixed order
 * and builds the binding once all are found; otherwise it throws NullPointerException naming the
 * first missing id.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivityEscThankYouBinding implements ViewBinding {
  /**
   * Top view of the inflated tree, returned unchanged by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final ImageView escThankYouCheck;

  @NonNull
  public final ImageView graphics;

  @NonNull
  public final LinearLayout showAgain;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView textShowAgain;

  private ActivityEscThankYouBinding(@NonNull RelativeLayout rootView, @NonNull Button btnDone,
      @NonNull ImageView escThankYouCheck, @NonNull ImageView graphics,
      @NonNull LinearLayout showAgain, @NonNull TextView text, @NonNull TextView textShowAgain) {
    this.rootView = rootView;
    this.btnDone = btnDone;
    this.escThankYouCheck = escThankYouCheck;
    this.graphics = graphics;
    this.showAgain = showAgain;
    this.text = text;
    this.textShowAgain = textShowAgain;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEscThankYouBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEscThankYouBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout parameters only; the root is added to it below when requested,
    // which then needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_esc_thank_you, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEscThankYouBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      // The search order decides the report: with graphics and text both missing, only graphics is
      // named.
      id = R.id.btn_done;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.esc_thank_you_check;
      ImageView escThankYouCheck = ViewBindings.findChildViewById(rootView, id);
      if (escThankYouCheck == null) {
        break missingId;
      }

      id = R.id.graphics;
      ImageView graphics = ViewBindings.findChildViewById(rootView, id);
      if (graphics == null) {
        break missingId;
      }

      id = R.id.show_again;
      LinearLayout showAgain = ViewBindings.findChildViewById(rootView, id);
      if (showAgain == null) {
        break missingId;
      }

      id = R.id.text;
      // A view found with this id but of a type other than the declared one fails with
      // ClassCastException on assignment, not through the missing-id path.
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.text_show_again;
      TextView textShowAgain = ViewBindings.findChildViewById(rootView, id);
      if (textShowAgain == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout last, after all six lookups, so a root of another type
      // fails here with ClassCastException.
      return new ActivityEscThankYouBinding((RelativeLayout) rootView, btnDone, escThankYouCheck,
          graphics, showAgain, text, textShowAgain);
    }
    // id holds the first failed lookup, for example com.fenbetec:id/btn_done.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
