/*
 * Binds layout_sugar_settings, holding a LinearLayout root with a Button logout, a ListView
 * typeList and a TextView user, each found by ID in bind. Inflation and binding form one path:
 * both inflate overloads call bind on the fresh root, and bind either returns all three views or
 * throws.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LayoutSugarSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button logout;

  @NonNull
  public final ListView typeList;

  @NonNull
  public final TextView user;

  private LayoutSugarSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button logout,
      @NonNull ListView typeList, @NonNull TextView user) {
    this.rootView = rootView;
    this.logout = logout;
    this.typeList = typeList;
    this.user = user;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSugarSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the tree is left unattached, and its root gets no
    // parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSugarSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_sugar_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSugarSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block used as an early exit: each null lookup breaks out to the shared throw below
    // instead of repeating it per view.
    missingId: {
      id = R.id.logout;
      Button logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.typeList;
      ListView typeList = ViewBindings.findChildViewById(rootView, id);
      if (typeList == null) {
        break missingId;
      }

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; the root is cast to LinearLayout, which fails
      // with ClassCastException for any other root type.
      return new LayoutSugarSettingsBinding((LinearLayout) rootView, logout, typeList, user);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
