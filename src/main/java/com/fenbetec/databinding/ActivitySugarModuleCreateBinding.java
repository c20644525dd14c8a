/*
 * Binds the activity_sugar_module_create layout: a RelativeLayout root holding a ScrollView and
 * the LinearLayout that carries its content. inflate builds the tree and passes it to bind. bind
 * looks up both children and throws, naming the absent ID, if either is missing.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivitySugarModuleCreateBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ScrollView list;

  @NonNull
  public final LinearLayout scrollContent;

  private ActivitySugarModuleCreateBinding(@NonNull RelativeLayout rootView,
      @NonNull ScrollView list, @NonNull LinearLayout scrollContent) {
    this.rootView = rootView;
    this.list = list;
    this.scrollContent = scrollContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySugarModuleCreateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySugarModuleCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sugar_module_create, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySugarModuleCreateBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This uses the platform ID android.R.id.list, not an app ID, so the layout must declare
      // @android:id/list. If it is missing, the error message reads android:id/list.
      id = android.R.id.list;
      ScrollView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Checked only after list has been found, so when both views are absent the message names
      // list.
      id = R.id.scroll_content;
      LinearLayout scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here.
      return new ActivitySugarModuleCreateBinding((RelativeLayout) rootView, list, scrollContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
