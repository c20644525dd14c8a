/*
 * Gives typed access to the owner_picture layout: bind finds an ImageView, three Buttons, a
 * TextView and a LinearLayout under the RelativeLayout root, checks them in a fixed order and
 * throws at the first that is absent. inflate builds the tree and calls bind, and the binding
 * holds the found views as final fields for callers to read.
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

public final class OwnerPictureBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as ImageView; bind assigns whatever view carries the cardView id and casts it to that
   * type.
   */
  @NonNull
  public final ImageView cardView;

  @NonNull
  public final Button importCard;

  @NonNull
  public final Button myPhotoActions;

  @NonNull
  public final TextView myPicInfo;

  /**
   * A LinearLayout container, unlike the Button and ImageView fields around it.
   */
  @NonNull
  public final LinearLayout noCardView;

  @NonNull
  public final Button takeCard;

  private OwnerPictureBinding(@NonNull RelativeLayout rootView, @NonNull ImageView cardView,
      @NonNull Button importCard, @NonNull Button myPhotoActions, @NonNull TextView myPicInfo,
      @NonNull LinearLayout noCardView, @NonNull Button takeCard) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.importCard = importCard;
    this.myPhotoActions = myPhotoActions;
    this.myPicInfo = myPicInfo;
    this.noCardView = noCardView;
    this.takeCard = takeCard;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OwnerPictureBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the inflated root detached and without a parent container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OwnerPictureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; when attachToParent is true the root is added explicitly,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.owner_picture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OwnerPictureBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup sets id first, so breaking out of this block leaves the id of the missing view
    // for the message.
    missingId: {
      id = R.id.cardView;
      ImageView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.importCard;
      // Three separate ids resolve to Button fields here and below; any of them holding a
      // different view type throws ClassCastException at its assignment.
      Button importCard = ViewBindings.findChildViewById(rootView, id);
      if (importCard == null) {
        break missingId;
      }

      id = R.id.myPhotoActions;
      Button myPhotoActions = ViewBindings.findChildViewById(rootView, id);
      if (myPhotoActions == null) {
        break missingId;
      }

      id = R.id.myPicInfo;
      TextView myPicInfo = ViewBindings.findChildViewById(rootView, id);
      if (myPicInfo == null) {
        break missingId;
      }

      id = R.id.noCardView;
      LinearLayout noCardView = ViewBindings.findChildViewById(rootView, id);
      if (noCardView == null) {
        break missingId;
      }

      id = R.id.takeCard;
      Button takeCard = ViewBindings.findChildViewById(rootView, id);
      if (takeCard == null) {
        break missingId;
      }

      // Built only after all six lookups have found a view; the root must itself be a
      // RelativeLayout for the cast to pass.
      return new OwnerPictureBinding((RelativeLayout) rootView, cardView, importCard, myPhotoActions,
          myPicInfo, noCardView, takeCard);
    }
    // cardView is checked first, so if it is absent nothing else is searched and the message ends
    // in id/cardView, even when other views are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
