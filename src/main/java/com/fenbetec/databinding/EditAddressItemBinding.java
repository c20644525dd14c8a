/*
 * Turns the edit_address_item layout into typed fields for one address entry: street, city, state
 * and zip edit texts, a country spinner, a cross image and an inner layout under a LinearLayout
 * root. inflate builds the tree and always hands the root to bind, which throws
 * NullPointerException naming the first view it cannot find.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class EditAddressItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText city;

  @NonNull
  public final Spinner country;

  @NonNull
  public final ImageView cross;

  @NonNull
  public final LinearLayout innerlayout;

  @NonNull
  public final EditText state;

  @NonNull
  public final EditText street;

  @NonNull
  public final EditText zip;

  private EditAddressItemBinding(@NonNull LinearLayout rootView, @NonNull EditText city,
      @NonNull Spinner country, @NonNull ImageView cross, @NonNull LinearLayout innerlayout,
      @NonNull EditText state, @NonNull EditText street, @NonNull EditText zip) {
    this.rootView = rootView;
    this.city = city;
    this.country = country;
    this.cross = cross;
    this.innerlayout = innerlayout;
    this.state = state;
    this.street = street;
    this.zip = zip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditAddressItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the returned root belongs to no container until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditAddressItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed, so attaching happens only through addView below, which requires
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.edit_address_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditAddressItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Views are checked in the order city, country, cross, innerlayout, state, street, zip, and id
    // is set before each lookup. The first null breaks out with id naming that view, for example
    // R.id.state when the first four exist but state does not.
    missingId: {
      id = R.id.city;
      EditText city = ViewBindings.findChildViewById(rootView, id);
      if (city == null) {
        break missingId;
      }

      id = R.id.country;
      Spinner country = ViewBindings.findChildViewById(rootView, id);
      if (country == null) {
        break missingId;
      }

      id = R.id.cross;
      ImageView cross = ViewBindings.findChildViewById(rootView, id);
      if (cross == null) {
        break missingId;
      }

      id = R.id.innerlayout;
      LinearLayout innerlayout = ViewBindings.findChildViewById(rootView, id);
      if (innerlayout == null) {
        break missingId;
      }

      id = R.id.state;
      EditText state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.street;
      EditText street = ViewBindings.findChildViewById(rootView, id);
      if (street == null) {
        break missingId;
      }

      id = R.id.zip;
      EditText zip = ViewBindings.findChildViewById(rootView, id);
      if (zip == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; a root that is not a LinearLayout then throws
      // ClassCastException.
      return new EditAddressItemBinding((LinearLayout) rootView, city, country, cross, innerlayout,
          state, street, zip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
