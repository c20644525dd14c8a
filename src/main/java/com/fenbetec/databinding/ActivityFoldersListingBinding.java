/*
 * Binds the activity_folders_listing layout: a list view, a floating add button, a bottom bar with
 * delete and rename buttons, and the root itself exposed as topLayout. bind looks up five children
 * by id, then casts the root once for both the root field and topLayout; both inflation paths also
 * end in bind. A missing child is reported by its full resource name in a NullPointerException.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenbetec.R;

public final class ActivityFoldersListingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * FloatingActionButton comes from the Material Components library, so that dependency is needed
   * for this binding to compile.
   */
  @NonNull
  public final FloatingActionButton addFolder;

  @NonNull
  public final LinearLayout bottonBar;

  @NonNull
  public final Button delete;

  /**
   * Found by the framework id android.R.id.list rather than an app id.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final Button rename;

  /**
   * Same object as the private root, assigned from the one cast in bind.
   */
  @NonNull
  public final RelativeLayout topLayout;

  private ActivityFoldersListingBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton addFolder, @NonNull LinearLayout bottonBar,
      @NonNull Button delete, @NonNull ListView list, @NonNull Button rename,
      @NonNull RelativeLayout topLayout) {
    this.rootView = rootView;
    this.addFolder = addFolder;
    this.bottonBar = bottonBar;
    this.delete = delete;
    this.list = list;
    this.rename = rename;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFoldersListingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFoldersListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout parameters; the root is attached below only when asked, and then
    // parent must not be null.
    View root = inflater.inflate(R.layout.activity_folders_listing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFoldersListingBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      id = R.id.addFolder;
      FloatingActionButton addFolder = ViewBindings.findChildViewById(rootView, id);
      if (addFolder == null) {
        break missingId;
      }

      id = R.id.bottonBar;
      LinearLayout bottonBar = ViewBindings.findChildViewById(rootView, id);
      if (bottonBar == null) {
        break missingId;
      }

      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      // This is a framework id, so when this child is missing getResourceName yields
      // android:id/list instead of a com.fenbetec name.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.rename;
      Button rename = ViewBindings.findChildViewById(rootView, id);
      if (rename == null) {
        break missingId;
      }

      // This cast comes after the lookups, so a root of another type throws ClassCastException
      // only once all five children have been found.
      RelativeLayout topLayout = (RelativeLayout) rootView;

      return new ActivityFoldersListingBinding((RelativeLayout) rootView, addFolder, bottonBar,
          delete, list, rename, topLayout);
    }
    // id holds the first failed lookup, for example com.fenbetec:id/rename.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
