/*
 * Wraps lead_owner_selection, a RelativeLayout containing a TextView empty, a ListView list and an
 * EditText search. inflate creates the tree and hands it to bind, which resolves those three IDs
 * in order and builds the holder. The returned fields are fixed for the life of the binding.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LeadOwnerSelectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView list;

  @NonNull
  public final EditText search;

  /**
   * Private, so the only way to get an instance is through bind, which passes in only views it has
   * checked for null.
   */
  private LeadOwnerSelectionBinding(@NonNull RelativeLayout rootView, @NonNull TextView empty,
      @NonNull ListView list, @NonNull EditText search) {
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
  public static LeadOwnerSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LeadOwnerSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attaching happens below, so attachToParent true with a
    // null parent throws NullPointerException from addView.
    View root = inflater.inflate(R.layout.lead_owner_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LeadOwnerSelectionBinding bind(@NonNull View rootView) {
    int id;
    // With empty present but list missing, id is R.id.list at the break and the exception names
    // list; search is then not checked.
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      return new LeadOwnerSelectionBinding((RelativeLayout) rootView, empty, list, search);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
