/*
 * Turns the disconnect_sig_cap layout into typed fields: inflate builds the tree and passes its
 * root to bind, which finds an icon image, a line view and a title text under a RelativeLayout
 * root. The root itself is also stored as disconnectSigCap, so that field and getRoot return the
 * same object.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class DisconnectSigCapBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout disconnectSigCap;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final View line;

  @NonNull
  public final TextView title;

  private DisconnectSigCapBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout disconnectSigCap, @NonNull ImageView icon, @NonNull View line,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.disconnectSigCap = disconnectSigCap;
    this.icon = icon;
    this.line = line;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DisconnectSigCapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DisconnectSigCapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView below, so passing attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.disconnect_sig_cap, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DisconnectSigCapBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is cast first, before any lookup, so a root of another type throws
      // ClassCastException even if all children exist.
      RelativeLayout disconnectSigCap = (RelativeLayout) rootView;

      // icon and title are looked up by the platform's android.R.id values and line by the app's
      // R.id, so the layout must give its views those ids for the lookups to succeed.
      id = android.R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DisconnectSigCapBinding((RelativeLayout) rootView, disconnectSigCap, icon, line,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
