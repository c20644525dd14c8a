/*
 * Binds one layout whose root is a LinearLayout and exposes four children: a TextView, a nested
 * LinearLayout, a ScrollView and an appcompat SearchView. Inflating and binding always run in that
 * order: inflate creates the views, then bind finds each child by id. bind either builds the
 * immutable binding or stops at the first absent id and throws. getRoot returns the same
 * LinearLayout that bind received.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * Every field is final and set once by the private constructor, which only bind calls after a
 * successful lookup of each child.
 */
public final class SalesforceCampaignsNewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout escDetailsScrollContent;

  @NonNull
  public final ScrollView escDetailsScrollview;

  @NonNull
  public final SearchView search;

  private SalesforceCampaignsNewBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull LinearLayout escDetailsScrollContent, @NonNull ScrollView escDetailsScrollview,
      @NonNull SearchView search) {
    this.rootView = rootView;
    this.empty = empty;
    this.escDetailsScrollContent = escDetailsScrollContent;
    this.escDetailsScrollview = escDetailsScrollview;
    this.search = search;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SalesforceCampaignsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SalesforceCampaignsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only for layout parameters; attaching happens on the
    // next lines, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.salesforce_campaigns_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SalesforceCampaignsNewBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the error below.
    int id;
    // The error path relies on id being assigned before each lookup; because every break follows
    // an assignment, id is always set when control reaches the throw.
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.esc_details_scroll_content;
      LinearLayout escDetailsScrollContent = ViewBindings.findChildViewById(rootView, id);
      if (escDetailsScrollContent == null) {
        break missingId;
      }

      id = R.id.esc_details_scrollview;
      // The returned view is cast to the declared type on assignment, so a view with this id of
      // another type throws ClassCastException instead of the missing-id error.
      ScrollView escDetailsScrollview = ViewBindings.findChildViewById(rootView, id);
      if (escDetailsScrollview == null) {
        break missingId;
      }

      id = R.id.search;
      SearchView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws. Only a root whose four ids all
      // resolve reaches this line.
      return new SalesforceCampaignsNewBinding((LinearLayout) rootView, empty,
          escDetailsScrollContent, escDetailsScrollview, search);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
