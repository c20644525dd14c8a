/*
 * Turns the esc_sf_export_popup layout into typed fields: description and title text views,
 * exportCancel and exportDone image buttons and an icon image under a RelativeLayout root. inflate
 * builds the tree and passes its root to bind, which checks five views by id and throws
 * NullPointerException naming the first absent one.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class EscSfExportPopupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageButton exportCancel;

  @NonNull
  public final ImageButton exportDone;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  private EscSfExportPopupBinding(@NonNull RelativeLayout rootView, @NonNull TextView description,
      @NonNull ImageButton exportCancel, @NonNull ImageButton exportDone, @NonNull ImageView icon,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.exportCancel = exportCancel;
    this.exportDone = exportDone;
    this.icon = icon;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EscSfExportPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach; the caller places the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EscSfExportPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; addView below does when asked, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.esc_sf_export_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EscSfExportPopupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order is description, exportCancel, exportDone, icon, title; if both exportDone and
    // title are missing, the break happens at exportDone and title is never searched.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.exportCancel;
      ImageButton exportCancel = ViewBindings.findChildViewById(rootView, id);
      if (exportCancel == null) {
        break missingId;
      }

      id = R.id.exportDone;
      ImageButton exportDone = ViewBindings.findChildViewById(rootView, id);
      if (exportDone == null) {
        break missingId;
      }

      // icon and title here use the app's R.id, not the platform's android.R.id, so they match
      // only views declared with the app's ids.
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout; it is reached only
      // once all five views are found.
      return new EscSfExportPopupBinding((RelativeLayout) rootView, description, exportCancel,
          exportDone, icon, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
