/*
 * Exposes a RelativeLayout root with two Buttons and an EditText, found once by id. The inflate
 * overloads build the layout and always return through bind. bind checks cancel, then search, then
 * the text field, and either constructs the binding or throws naming the first missing id.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * The constructor is private and only bind calls it, so a binding exists only when all three
 * children are present.
 */
public final class SalesforceSearchAccountBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button search;

  @NonNull
  public final EditText searchField;

  private SalesforceSearchAccountBinding(@NonNull RelativeLayout rootView, @NonNull Button cancel,
      @NonNull Button search, @NonNull EditText searchField) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.search = search;
    this.searchField = searchField;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SalesforceSearchAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SalesforceSearchAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used to derive layout parameters and is attached to manually below. A null
    // parent is allowed only while attachToParent is false.
    View root = inflater.inflate(R.layout.salesforce_search_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SalesforceSearchAccountBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.search;
      // The search id must resolve to a Button; a view of another type with that id throws
      // ClassCastException on this assignment.
      Button search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.search_field;
      EditText searchField = ViewBindings.findChildViewById(rootView, id);
      if (searchField == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout makes this cast throw, even after every child lookup
      // has succeeded.
      return new SalesforceSearchAccountBinding((RelativeLayout) rootView, cancel, search,
          searchField);
    }
    // The message carries the full resource name of whichever id failed first, because each lookup
    // overwrote id before running.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
