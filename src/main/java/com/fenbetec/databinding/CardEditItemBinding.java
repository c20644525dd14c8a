/*
 * inflate builds the card_edit_item tree and always routes it through bind. bind checks cross,
 * item and spinner in that order before building the holder. A missing child ends binding with a
 * NullPointerException carrying that id's resource name, so a partly filled holder is never
 * returned.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * Binds card_edit_item: a RelativeLayout root holding the cross image and a LinearLayout with the
 * item EditText and a Spinner.
 */
public final class CardEditItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView cross;

  @NonNull
  public final EditText item;

  @NonNull
  public final Spinner spinner;

  private CardEditItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView cross,
      @NonNull EditText item, @NonNull Spinner spinner) {
    this.rootView = rootView;
    this.cross = cross;
    this.item = item;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardEditItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardEditItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater give the root layout params suited to
    // that parent without adding it yet.
    View root = inflater.inflate(R.layout.card_edit_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardEditItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cross;
      // The lookup takes the local's declared type. If the view with this id is not an ImageView,
      // the assignment throws ClassCastException rather than yielding null.
      ImageView cross = ViewBindings.findChildViewById(rootView, id);
      if (cross == null) {
        break missingId;
      }

      id = R.id.item;
      EditText item = ViewBindings.findChildViewById(rootView, id);
      if (item == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded, so every field is non-null as annotated.
      return new CardEditItemBinding((RelativeLayout) rootView, cross, item, spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
