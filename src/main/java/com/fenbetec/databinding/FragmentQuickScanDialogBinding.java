/*
 * Wraps the view tree of the fragment_quick_scan_dialog layout in one object whose final fields
 * point at its twelve child views: top and bottom containers, an icon, two message layouts with
 * their title, description and close texts, and the close and getMoreDetails buttons. inflate
 * builds the tree and passes the root to bind; bind finds every child by id in a fixed order and
 * either returns the complete holder or throws a NullPointerException naming the first id it could
 * not find. The private constructor is reached only from bind, so every instance has all twelve
 * views set.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentQuickScanDialogBinding implements ViewBinding {
  /**
   * Private so the root is read only through getRoot, which narrows ViewBinding's View type to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottom;

  @NonNull
  public final Button close;

  @NonNull
  public final Button getMoreDetails;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView mtDescription;

  @NonNull
  public final LinearLayout mtMessageLayout;

  @NonNull
  public final TextView mtOr;

  @NonNull
  public final TextView quickScanClose;

  @NonNull
  public final TextView quickScanDescription;

  @NonNull
  public final LinearLayout quickScanMessageLayout;

  @NonNull
  public final TextView quickScanTitle;

  @NonNull
  public final RelativeLayout top;

  private FragmentQuickScanDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottom, @NonNull Button close, @NonNull Button getMoreDetails,
      @NonNull ImageView icon, @NonNull TextView mtDescription,
      @NonNull LinearLayout mtMessageLayout, @NonNull TextView mtOr,
      @NonNull TextView quickScanClose, @NonNull TextView quickScanDescription,
      @NonNull LinearLayout quickScanMessageLayout, @NonNull TextView quickScanTitle,
      @NonNull RelativeLayout top) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.close = close;
    this.getMoreDetails = getMoreDetails;
    this.icon = icon;
    this.mtDescription = mtDescription;
    this.mtMessageLayout = mtMessageLayout;
    this.mtOr = mtOr;
    this.quickScanClose = quickScanClose;
    this.quickScanDescription = quickScanDescription;
    this.quickScanMessageLayout = quickScanMessageLayout;
    this.quickScanTitle = quickScanTitle;
    this.top = top;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQuickScanDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root's layout_ attributes are not applied until some
    // container gives the view layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQuickScanDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that parent only supplies layout params; the addView below
    // attaches the view and throws NullPointerException if asked to attach with a null parent.
    View root = inflater.inflate(R.layout.fragment_quick_scan_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQuickScanDialogBinding bind(@NonNull View rootView) {
    // Resolves each required child view; the first missing one is reported by its id.
    int id;
    // Each lookup first stores its id, so a break carries the failing id out of the block; when
    // mt_or is absent, bottom through mt_message_layout are found, id is R.id.mt_or at the break,
    // and the five views after it are not searched for.
    missingId: {
      id = R.id.bottom;
      LinearLayout bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.close;
      Button close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.getMoreDetails;
      Button getMoreDetails = ViewBindings.findChildViewById(rootView, id);
      if (getMoreDetails == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // From here the ids are snake_case, and the field for each takes the camelCase form, so
      // mt_description is held in mtDescription; a search for a field name must use the id's
      // spelling in the layout.
      id = R.id.mt_description;
      TextView mtDescription = ViewBindings.findChildViewById(rootView, id);
      if (mtDescription == null) {
        break missingId;
      }

      id = R.id.mt_message_layout;
      LinearLayout mtMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (mtMessageLayout == null) {
        break missingId;
      }

      id = R.id.mt_or;
      TextView mtOr = ViewBindings.findChildViewById(rootView, id);
      if (mtOr == null) {
        break missingId;
      }

      id = R.id.quick_scan_close;
      TextView quickScanClose = ViewBindings.findChildViewById(rootView, id);
      if (quickScanClose == null) {
        break missingId;
      }

      id = R.id.quick_scan_description;
      TextView quickScanDescription = ViewBindings.findChildViewById(rootView, id);
      if (quickScanDescription == null) {
        break missingId;
      }

      id = R.id.quick_scan_message_layout;
      LinearLayout quickScanMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (quickScanMessageLayout == null) {
        break missingId;
      }

      id = R.id.quick_scan_title;
      TextView quickScanTitle = ViewBindings.findChildViewById(rootView, id);
      if (quickScanTitle == null) {
        break missingId;
      }

      id = R.id.top;
      RelativeLayout top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; any other root type throws
      // ClassCastException here even though every child was found.
      return new FragmentQuickScanDialogBinding((RelativeLayout) rootView, bottom, close,
          getMoreDetails, icon, mtDescription, mtMessageLayout, mtOr, quickScanClose,
          quickScanDescription, quickScanMessageLayout, quickScanTitle, top);
    }
    // getResourceName maps the int id to a package:type/name string, so the message ends in e.g.
    // id/mt_or, the spelling used in the layout rather than the field name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
