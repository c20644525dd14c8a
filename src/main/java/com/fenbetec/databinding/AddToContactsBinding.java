/*
 * Binds the add_to_contacts layout: an account spinner, a list of contact groups with its label
 * and empty-state text, save and create-group buttons, and a lower LinearLayout, all under a
 * RelativeLayout root. inflate builds the tree and passes it to bind. bind looks up seven children
 * in order and reuses the root itself for topLayout. If any lookup fails, it throws with the
 * missing view's resource name.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class AddToContactsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Spinner accountSpinner;

  @NonNull
  public final ListView contactGroups;

  @NonNull
  public final TextView contactGroupsLabel;

  @NonNull
  public final Button contactSaveButton;

  @NonNull
  public final Button createGroup;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout lowerLayout;

  /**
   * The same object as rootView: bind casts the root for this field instead of searching for a
   * child.
   */
  @NonNull
  public final RelativeLayout topLayout;

  /**
   * Private; only bind, after all lookups succeed, calls it.
   */
  private AddToContactsBinding(@NonNull RelativeLayout rootView, @NonNull Spinner accountSpinner,
      @NonNull ListView contactGroups, @NonNull TextView contactGroupsLabel,
      @NonNull Button contactSaveButton, @NonNull Button createGroup, @NonNull TextView empty,
      @NonNull LinearLayout lowerLayout, @NonNull RelativeLayout topLayout) {
    this.rootView = rootView;
    this.accountSpinner = accountSpinner;
    this.contactGroups = contactGroups;
    this.contactGroupsLabel = contactGroupsLabel;
    this.contactSaveButton = contactSaveButton;
    this.createGroup = createGroup;
    this.empty = empty;
    this.lowerLayout = lowerLayout;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddToContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddToContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent here only supplies layout params; the view is attached afterwards, and
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.add_to_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddToContactsBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the ID being tried, so a break leaves it naming the first missing view in field
    // order: if both createGroup and lowerLayout are absent, the message names createGroup.
    missingId: {
      id = R.id.accountSpinner;
      Spinner accountSpinner = ViewBindings.findChildViewById(rootView, id);
      if (accountSpinner == null) {
        break missingId;
      }

      id = R.id.contactGroups;
      ListView contactGroups = ViewBindings.findChildViewById(rootView, id);
      if (contactGroups == null) {
        break missingId;
      }

      id = R.id.contactGroupsLabel;
      TextView contactGroupsLabel = ViewBindings.findChildViewById(rootView, id);
      if (contactGroupsLabel == null) {
        break missingId;
      }

      id = R.id.contactSaveButton;
      Button contactSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (contactSaveButton == null) {
        break missingId;
      }

      id = R.id.createGroup;
      Button createGroup = ViewBindings.findChildViewById(rootView, id);
      if (createGroup == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.lowerLayout;
      LinearLayout lowerLayout = ViewBindings.findChildViewById(rootView, id);
      if (lowerLayout == null) {
        break missingId;
      }

      // topLayout needs no lookup, so a missing topLayout ID can never trigger the error. A
      // non-RelativeLayout root throws ClassCastException here.
      RelativeLayout topLayout = (RelativeLayout) rootView;

      return new AddToContactsBinding((RelativeLayout) rootView, accountSpinner, contactGroups,
          contactGroupsLabel, contactSaveButton, createGroup, empty, lowerLayout, topLayout);
    }
    // getResourceName gives the package:type/entry form, for example
    // com.fenbetec:id/accountSpinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
