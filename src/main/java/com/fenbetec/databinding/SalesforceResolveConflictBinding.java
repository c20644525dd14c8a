/*
 * Binds a RelativeLayout root and six required children: three LinearLayouts, an ImageView and two
 * Buttons. The inflate overloads create the tree and delegate to bind. bind looks each child up by
 * id in a fixed order and either returns the complete binding or throws for the first id it cannot
 * find. Two fields have capitalised names, and one of them shares its name with the ImageView
 * type.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * All six child fields are final and set only by the private constructor, which bind calls after
 * every lookup has succeeded.
 */
public final class SalesforceResolveConflictBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout BottomToolBar;

  /**
   * The field named ImageView compiles beside the ImageView type because Java keeps type names and
   * variable names in separate namespaces.
   */
  @NonNull
  public final ImageView ImageView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final Button ok;

  private SalesforceResolveConflictBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout BottomToolBar, @NonNull ImageView ImageView, @NonNull Button cancel,
      @NonNull LinearLayout listContainer, @NonNull LinearLayout mainLayout, @NonNull Button ok) {
    this.rootView = rootView;
    this.BottomToolBar = BottomToolBar;
    this.ImageView = ImageView;
    this.cancel = cancel;
    this.listContainer = listContainer;
    this.mainLayout = mainLayout;
    this.ok = ok;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SalesforceResolveConflictBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SalesforceResolveConflictBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; with attachToParent true it must be non-null,
    // because addView is called on it directly.
    View root = inflater.inflate(R.layout.salesforce_resolve_conflict, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SalesforceResolveConflictBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the error below.
    int id;
    // Six lookups follow in the order BottomToolBar, ImageView, cancel, listContainer,
    // main_layout, ok. The first one that returns null ends the search, so later children are
    // never checked.
    missingId: {
      id = R.id.BottomToolBar;
      LinearLayout BottomToolBar = ViewBindings.findChildViewById(rootView, id);
      if (BottomToolBar == null) {
        break missingId;
      }

      id = R.id.ImageView;
      // The local variable hides the type name from here to the end of the block, which still
      // compiles because the type is not needed again afterwards.
      ImageView ImageView = ViewBindings.findChildViewById(rootView, id);
      if (ImageView == null) {
        break missingId;
      }

      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.listContainer;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.main_layout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; if it is not, the cast throws after all six children
      // have been found.
      return new SalesforceResolveConflictBinding((RelativeLayout) rootView, BottomToolBar,
          ImageView, cancel, listContainer, mainLayout, ok);
    }
    // id holds the last value assigned before the break. For example, a layout missing only ok
    // reports the ok id after the first five lookups succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
