/*
 * Wraps the view tree of the fragment_settings layout in one object with final fields for the
 * changePassword and webSyncDetailsLayout containers, the email text and a ListView. inflate
 * builds the tree and passes the root to bind, which looks up the four children in order and
 * either returns the full holder or throws on the first one it cannot find. The list is found
 * under the platform id android.R.id.list rather than one of this app's own ids.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout changePassword;

  @NonNull
  public final TextView email;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout webSyncDetailsLayout;

  private FragmentSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout changePassword, @NonNull TextView email, @NonNull ListView list,
      @NonNull LinearLayout webSyncDetailsLayout) {
    this.rootView = rootView;
    this.changePassword = changePassword;
    this.email = email;
    this.list = list;
    this.webSyncDetailsLayout = webSyncDetailsLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached; when attachToParent is true the addView below does the attaching
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Resolves each required child view; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.changePassword;
      LinearLayout changePassword = ViewBindings.findChildViewById(rootView, id);
      if (changePassword == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      // The list uses the framework id, so the layout must declare it as @android:id/list for this
      // lookup to succeed.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.webSyncDetailsLayout;
      LinearLayout webSyncDetailsLayout = ViewBindings.findChildViewById(rootView, id);
      if (webSyncDetailsLayout == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; any other root type throws
      // ClassCastException here even though all four children were found.
      return new FragmentSettingsBinding((RelativeLayout) rootView, changePassword, email, list,
          webSyncDetailsLayout);
    }
    // For the framework id the resource name resolves to android:id/list, so a missing list is
    // reported under the android package rather than this app's.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
