/*
 * Gives typed access to the camera_suggestion_dialog layout: a RelativeLayout root holding a
 * Button, an ImageView, a ScrollView and a TextView. Either inflate overload produces the view
 * tree. bind then fetches the four children in a fixed order (button, image, ScrollView, text) and
 * constructs the holder only once each is found. The first absent id stops the search, and its
 * resource name goes into the NullPointerException message. The fields are final and set once by
 * the private constructor.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class CameraSuggestionDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cameraSuggestionDialogButton;

  @NonNull
  public final ImageView cameraSuggestionDialogImage;

  @NonNull
  public final ScrollView cameraSuggestionDialogScrollView;

  @NonNull
  public final TextView cameraSuggestionDialogText;

  private CameraSuggestionDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull Button cameraSuggestionDialogButton, @NonNull ImageView cameraSuggestionDialogImage,
      @NonNull ScrollView cameraSuggestionDialogScrollView,
      @NonNull TextView cameraSuggestionDialogText) {
    this.rootView = rootView;
    this.cameraSuggestionDialogButton = cameraSuggestionDialogButton;
    this.cameraSuggestionDialogImage = cameraSuggestionDialogImage;
    this.cameraSuggestionDialogScrollView = cameraSuggestionDialogScrollView;
    this.cameraSuggestionDialogText = cameraSuggestionDialogText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraSuggestionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraSuggestionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent here only supplies layout params, and addView below does the attaching. So
    // attachToParent true with a null parent throws.
    View root = inflater.inflate(R.layout.camera_suggestion_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraSuggestionDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.camera_suggestion_dialog_button;
      Button cameraSuggestionDialogButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraSuggestionDialogButton == null) {
        break missingId;
      }

      id = R.id.camera_suggestion_dialog_image;
      ImageView cameraSuggestionDialogImage = ViewBindings.findChildViewById(rootView, id);
      if (cameraSuggestionDialogImage == null) {
        break missingId;
      }

      // The id keeps the capitalised ScrollView spelling, so this lookup must match the layout's
      // id exactly; the Java field uses its own camel-case name.
      id = R.id.camera_suggestion_dialog_ScrollView;
      ScrollView cameraSuggestionDialogScrollView = ViewBindings.findChildViewById(rootView, id);
      if (cameraSuggestionDialogScrollView == null) {
        break missingId;
      }

      id = R.id.camera_suggestion_dialog_text;
      TextView cameraSuggestionDialogText = ViewBindings.findChildViewById(rootView, id);
      if (cameraSuggestionDialogText == null) {
        break missingId;
      }

      return new CameraSuggestionDialogBinding((RelativeLayout) rootView,
          cameraSuggestionDialogButton, cameraSuggestionDialogImage, cameraSuggestionDialogScrollView,
          cameraSuggestionDialogText);
    }
    // Example: if the image and the text are both missing, the block stops at the image check, so
    // only the image id's name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
