/*
 * Holds typed references to the views of the row_contact_details_header layout. An inflate
 * overload builds the tree and passes the root LinearLayout to bind. bind requires a header
 * TextView and a separator view and throws a NullPointerException naming the first one it cannot
 * find.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

@SuppressWarnings("ConstantConditions")
public final class RowContactDetailsHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView header;

  /**
   * Typed as plain View, so any view class under the separator ID satisfies bind.
   */
  @NonNull
  public final View separator;

  private RowContactDetailsHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView header,
      @NonNull View separator) {
    this.rootView = rootView;
    this.header = header;
    this.separator = separator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowContactDetailsHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowContactDetailsHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root's layout_ attributes resolve; a null parent with attachToParent
    // true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.row_contact_details_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowContactDetailsHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The header lookup runs first, so if both views are missing, only header is reported.
      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, R.id.header);
      if (header == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, R.id.separator);
      if (separator == null) {
        break missingId;
      }

      // Neither field aliases the root here; a root that is not a LinearLayout throws
      // ClassCastException at this cast.
      return new RowContactDetailsHeaderBinding((LinearLayout) rootView, header, separator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
