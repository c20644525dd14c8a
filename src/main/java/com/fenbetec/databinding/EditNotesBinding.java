/*
 * Turns the edit_notes layout into typed fields: a bottom toolbar LinearLayout, an EditText field
 * named EditText and an ok button under a LinearLayout root. inflate builds the tree and always
 * routes through bind, which checks each view by id and throws NullPointerException naming the
 * first absent one.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class EditNotesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout BottomToolBar;

  @NonNull
  public final EditText EditText;

  @NonNull
  public final Button ok;

  private EditNotesBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout BottomToolBar,
      @NonNull EditText EditText, @NonNull Button ok) {
    this.rootView = rootView;
    this.BottomToolBar = BottomToolBar;
    this.EditText = EditText;
    this.ok = ok;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditNotesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so attachToParent true with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.edit_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditNotesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order is BottomToolBar, EditText, ok, and id is assigned before each lookup, so if only
    // ok is missing the message names R.id.ok after both earlier views were found.
    missingId: {
      id = R.id.BottomToolBar;
      LinearLayout BottomToolBar = ViewBindings.findChildViewById(rootView, id);
      if (BottomToolBar == null) {
        break missingId;
      }

      id = R.id.EditText;
      EditText EditText = ViewBindings.findChildViewById(rootView, id);
      if (EditText == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      // The root cast throws ClassCastException for any root that is not a LinearLayout.
      return new EditNotesBinding((LinearLayout) rootView, BottomToolBar, EditText, ok);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
