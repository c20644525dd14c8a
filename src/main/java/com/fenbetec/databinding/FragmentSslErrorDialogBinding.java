/*
 * Binds the fragment_ssl_error_dialog layout: a RelativeLayout root holding a connect button, a
 * cancel button, a description and a title. inflate builds the tree and passes it to bind. bind
 * looks up connect, description, dialog_cancel and title in that order. It stops at the first one
 * that is absent and throws a NullPointerException with its resource name.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentSslErrorDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button connect;

  @NonNull
  public final TextView description;

  @NonNull
  public final Button dialogCancel;

  @NonNull
  public final TextView title;

  private FragmentSslErrorDialogBinding(@NonNull RelativeLayout rootView, @NonNull Button connect,
      @NonNull TextView description, @NonNull Button dialogCancel, @NonNull TextView title) {
    this.rootView = rootView;
    this.connect = connect;
    this.description = description;
    this.dialogCancel = dialogCancel;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSslErrorDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSslErrorDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the root is added to parent right after this, so parent must
    // then be non-null; otherwise parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_ssl_error_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSslErrorDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.connect;
      Button connect = ViewBindings.findChildViewById(rootView, id);
      if (connect == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // The resource ID is dialog_cancel, while the field bind fills is named dialogCancel.
      id = R.id.dialog_cancel;
      Button dialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogCancel == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed. The root cast throws ClassCastException for
      // any root that is not a RelativeLayout.
      return new FragmentSslErrorDialogBinding((RelativeLayout) rootView, connect, description,
          dialogCancel, title);
    }
    // Example: a layout with no connect button leaves id at R.id.connect, so the message names
    // connect even if the other three are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
