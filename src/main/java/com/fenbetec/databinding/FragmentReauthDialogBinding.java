/*
 * Wraps the view tree of the fragment_reauth_dialog layout in one object with final fields for its
 * description and title texts and its dialogClose and reconnectButton buttons. inflate builds the
 * tree and hands the root to bind, which finds the four children by id and either returns the full
 * holder or throws on the first absent one.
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

public final class FragmentReauthDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final Button dialogClose;

  @NonNull
  public final Button reconnectButton;

  @NonNull
  public final TextView title;

  /**
   * Private, so the only way to get an instance is through bind, which guarantees every argument
   * is non-null.
   */
  private FragmentReauthDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView description, @NonNull Button dialogClose,
      @NonNull Button reconnectButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.dialogClose = dialogClose;
    this.reconnectButton = reconnectButton;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReauthDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReauthDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so parent only provides layout params; attaching is the separate
    // addView below, which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_reauth_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReauthDialogBinding bind(@NonNull View rootView) {
    // Resolves each required child view; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // dialog_close and reconnect_button are snake_case ids held in the camelCase fields
      // dialogClose and reconnectButton.
      id = R.id.dialog_close;
      Button dialogClose = ViewBindings.findChildViewById(rootView, id);
      if (dialogClose == null) {
        break missingId;
      }

      id = R.id.reconnect_button;
      Button reconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (reconnectButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException after all four lookups succeed.
      return new FragmentReauthDialogBinding((RelativeLayout) rootView, description, dialogClose,
          reconnectButton, title);
    }
    // id still holds the lookup that broke out of the block, so if both description and title are
    // absent the message names description, which is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
