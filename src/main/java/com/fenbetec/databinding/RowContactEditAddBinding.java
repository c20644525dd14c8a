/*
 * Holds typed references for the row_contact_edit_add layout. An inflate overload builds the tree
 * and hands the root RelativeLayout to bind. bind requires one addnew Button and also stores the
 * root as contactDetails. If the button is missing, it throws a NullPointerException naming that
 * ID.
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

@SuppressWarnings("ConstantConditions")
public final class RowContactEditAddBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button addnew;

  /**
   * Same object as rootView; it is filled by casting the root, not by a lookup.
   */
  @NonNull
  public final RelativeLayout contactDetails;

  private RowContactEditAddBinding(@NonNull RelativeLayout rootView, @NonNull Button addnew,
      @NonNull RelativeLayout contactDetails) {
    this.rootView = rootView;
    this.addnew = addnew;
    this.contactDetails = contactDetails;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowContactEditAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowContactEditAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lets the root's layout_ attributes resolve without attaching; attachToParent true
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.row_contact_edit_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowContactEditAddBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      Button addnew = ViewBindings.findChildViewById(rootView, R.id.addnew);
      if (addnew == null) {
        // Assigned only on the failing path, which is the only path that reaches the throw.
        id = R.id.addnew;
        break missingId;
      }
      RelativeLayout contactDetails = (RelativeLayout) rootView;

      return new RowContactEditAddBinding((RelativeLayout) rootView, addnew, contactDetails);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
