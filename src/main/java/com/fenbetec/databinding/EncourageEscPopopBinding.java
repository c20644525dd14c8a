/*
 * Turns the encourage_esc_popop layout into typed fields: cancel and connectEsc buttons, a
 * description text view and an icon image under a RelativeLayout root. inflate builds the view
 * tree and always routes through bind, which looks each view up by id and throws
 * NullPointerException naming the first one missing.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class EncourageEscPopopBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button connectEsc;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView icon;

  private EncourageEscPopopBinding(@NonNull RelativeLayout rootView, @NonNull Button cancel,
      @NonNull Button connectEsc, @NonNull TextView description, @NonNull ImageView icon) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.connectEsc = connectEsc;
    this.description = description;
    this.icon = icon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EncourageEscPopopBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the returned root is unattached and the layout parameters from
    // the XML root are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EncourageEscPopopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView below with NullPointerException.
    View root = inflater.inflate(R.layout.encourage_esc_popop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EncourageEscPopopBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      // The id is connect_esc and the field is connectEsc; if cancel is found but this view is
      // not, the message names connect_esc.
      id = R.id.connect_esc;
      Button connectEsc = ViewBindings.findChildViewById(rootView, id);
      if (connectEsc == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The RelativeLayout cast runs only after all four lookups succeed and throws
      // ClassCastException for another root type.
      return new EncourageEscPopopBinding((RelativeLayout) rootView, cancel, connectEsc,
          description, icon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
