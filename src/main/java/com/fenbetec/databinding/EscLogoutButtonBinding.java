/*
 * Turns the esc_logout_button layout into a binding with one settings_logout button under a
 * RelativeLayout root. inflate builds the tree and bind finds the button, storing the root both as
 * rootView and as logoutLayout.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class EscLogoutButtonBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout logoutLayout;

  @NonNull
  public final Button settingsLogout;

  private EscLogoutButtonBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout logoutLayout, @NonNull Button settingsLogout) {
    this.rootView = rootView;
    this.logoutLayout = logoutLayout;
    this.settingsLogout = settingsLogout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EscLogoutButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EscLogoutButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, since addView below is called on it.
    View root = inflater.inflate(R.layout.esc_logout_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EscLogoutButtonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root itself is logoutLayout, so no lookup is made for it and it cannot be reported
      // missing. The cast throws ClassCastException before the button search if the root is not a
      // RelativeLayout.
      RelativeLayout logoutLayout = (RelativeLayout) rootView;

      id = R.id.settings_logout;
      Button settingsLogout = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogout == null) {
        break missingId;
      }

      return new EscLogoutButtonBinding((RelativeLayout) rootView, logoutLayout, settingsLogout);
    }
    // Only settings_logout can reach this point, so it is the only id ever named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
