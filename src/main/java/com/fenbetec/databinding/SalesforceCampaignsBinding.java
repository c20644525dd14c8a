/*
 * Holds the RelativeLayout root of one layout together with a TextView, a ListView and an
 * appcompat SearchView, resolved once by id. The inflate overloads produce the tree and hand it to
 * bind. bind returns a binding only when all three children exist and otherwise throws a
 * NullPointerException naming the missing id.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * Built only through bind, so a caller holding an instance can use the three child fields without
 * null checks.
 */
public final class SalesforceCampaignsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView list;

  @NonNull
  public final SearchView search;

  private SalesforceCampaignsBinding(@NonNull RelativeLayout rootView, @NonNull TextView empty,
      @NonNull ListView list, @NonNull SearchView search) {
    this.rootView = rootView;
    this.empty = empty;
    this.list = list;
    this.search = search;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SalesforceCampaignsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SalesforceCampaignsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters while attaching stays manual. A true attachToParent
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.salesforce_campaigns, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SalesforceCampaignsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the error below.
    int id;
    // Lookups run in the order empty, list, search. If several children are missing, only the
    // first in that order is reported.
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      // findChildViewById is generic, so a view with this id but a type other than ListView fails
      // with ClassCastException on this assignment, not with the missing-id error.
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search;
      SearchView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // Requires the root to be a RelativeLayout; the children themselves are passed uncast
      // because their lookups already returned typed views.
      return new SalesforceCampaignsBinding((RelativeLayout) rootView, empty, list, search);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
