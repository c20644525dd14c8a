/*
 * Wraps one inflated layout and exposes its RelativeLayout root plus four children (an EditText, a
 * TextView and two Buttons) as final fields, so callers reach them without repeated lookups.
 * Either inflate overload builds the view tree and passes it to bind. bind resolves every child by
 * id and either returns a fully populated instance or throws, naming the first id it could not
 * find. Callers can therefore rely on every public field being non-null.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * The constructor is private, so instances come only from bind, after all four children have been
 * found; every field is assigned once and never reassigned.
 */
public final class SalesforceAccountCreationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText accountNameInput;

  @NonNull
  public final TextView accountNameLabel;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button exportButton;

  private SalesforceAccountCreationBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText accountNameInput, @NonNull TextView accountNameLabel,
      @NonNull Button cancelButton, @NonNull Button exportButton) {
    this.rootView = rootView;
    this.accountNameInput = accountNameInput;
    this.accountNameLabel = accountNameLabel;
    this.cancelButton = cancelButton;
    this.exportButton = exportButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload: with a null parent the root gets no layout parameters from a container
   * and stays detached from any hierarchy.
   */
  @NonNull
  public static SalesforceAccountCreationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SalesforceAccountCreationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout parameters that match it, but
    // attaching is left false and done by hand below. When attachToParent is true the parent must
    // be non-null, or addView throws.
    View root = inflater.inflate(R.layout.salesforce_account_creation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SalesforceAccountCreationBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.account_name_input;
      EditText accountNameInput = ViewBindings.findChildViewById(rootView, id);
      if (accountNameInput == null) {
        break missingId;
      }

      id = R.id.account_name_label;
      TextView accountNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (accountNameLabel == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.export_button;
      Button exportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a RelativeLayout; any other root type throws
      // ClassCastException here rather than at a later use.
      return new SalesforceAccountCreationBinding((RelativeLayout) rootView, accountNameInput,
          accountNameLabel, cancelButton, exportButton);
    }
    // id was reassigned before each lookup, so it still holds the failing one. For example, if the
    // input was found but the label was not, the message names the label's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
