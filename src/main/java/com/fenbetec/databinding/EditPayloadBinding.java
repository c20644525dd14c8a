/*
 * Turns the edit_payload layout into typed fields: a description text view and a payloadText edit
 * text under a LinearLayout root. inflate builds the tree and passes its root to bind, which
 * throws NullPointerException naming whichever view it could not find.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class EditPayloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final EditText payloadText;

  private EditPayloadBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull EditText payloadText) {
    this.rootView = rootView;
    this.description = description;
    this.payloadText = payloadText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditPayloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditPayloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; addView below attaches only when asked, and parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.edit_payload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditPayloadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // If description exists but payload_text does not, id still holds R.id.payload_text when the
      // break lands, and that is the name reported.
      id = R.id.payload_text;
      EditText payloadText = ViewBindings.findChildViewById(rootView, id);
      if (payloadText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new EditPayloadBinding((LinearLayout) rootView, description, payloadText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
