/*
 * Binds the activity_sugar_user layout: a ListView, an empty-state label, and title and user-count
 * labels, each with its own RelativeLayout wrapper, all under a RelativeLayout root. inflate
 * builds the tree and passes it to bind. bind resolves six children in order, mixing platform and
 * app IDs, and throws naming the first one it cannot find.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivitySugarUserBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView noUser;

  /**
   * Found by the platform ID android.R.id.title, not an app ID of the same name.
   */
  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleLayout;

  @NonNull
  public final TextView usersCount;

  @NonNull
  public final RelativeLayout usersCountLayout;

  private ActivitySugarUserBinding(@NonNull RelativeLayout rootView, @NonNull ListView list,
      @NonNull TextView noUser, @NonNull TextView title, @NonNull RelativeLayout titleLayout,
      @NonNull TextView usersCount, @NonNull RelativeLayout usersCountLayout) {
    this.rootView = rootView;
    this.list = list;
    this.noUser = noUser;
    this.title = title;
    this.titleLayout = titleLayout;
    this.usersCount = usersCount;
    this.usersCountLayout = usersCountLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySugarUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySugarUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent; the view is added only after inflation
    // finishes.
    View root = inflater.inflate(R.layout.activity_sugar_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySugarUserBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Platform IDs resolve to the android package, so a missing list is reported as
      // android:id/list, while missing app views report the app's package.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.noUser;
      TextView noUser = ViewBindings.findChildViewById(rootView, id);
      if (noUser == null) {
        break missingId;
      }

      // Framework ID again; a layout that declares the title with an app ID named title fails this
      // lookup.
      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      RelativeLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.usersCount;
      TextView usersCount = ViewBindings.findChildViewById(rootView, id);
      if (usersCount == null) {
        break missingId;
      }

      id = R.id.usersCountLayout;
      RelativeLayout usersCountLayout = ViewBindings.findChildViewById(rootView, id);
      if (usersCountLayout == null) {
        break missingId;
      }

      // Every lookup succeeded; the root is cast to RelativeLayout and throws ClassCastException
      // if it is another type.
      return new ActivitySugarUserBinding((RelativeLayout) rootView, list, noUser, title,
          titleLayout, usersCount, usersCountLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
