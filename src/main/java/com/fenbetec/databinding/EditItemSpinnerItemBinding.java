/*
 * Turns edit_item_spinner_item into a binding with one text view, SimpleTextView, under a
 * LinearLayout root; inflate builds the tree and bind looks up that view.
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

public final class EditItemSpinnerItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView SimpleTextView;

  private EditItemSpinnerItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView SimpleTextView) {
    this.rootView = rootView;
    this.SimpleTextView = SimpleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditItemSpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attach leaves the row detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditItemSpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.edit_item_spinner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditItemSpinnerItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // With one required view, SimpleTextView is the only id the error path can name.
      id = R.id.SimpleTextView;
      TextView SimpleTextView = ViewBindings.findChildViewById(rootView, id);
      if (SimpleTextView == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new EditItemSpinnerItemBinding((LinearLayout) rootView, SimpleTextView);
    }
    // Reached only when the lookup returned null; getResourceName turns the numeric id into its
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
