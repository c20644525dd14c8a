/*
 * Wraps the view tree of the fragment_help_esc6 layout so callers reach escRemember,
 * helpContainer, helpNext and skip through final fields instead of separate lookups. inflate
 * builds the tree from the layout and passes the root to bind, and bind either returns a holder
 * with all four views or throws on the first one it cannot find. A caller usually inflates once
 * and then uses getRoot as the screen's view while wiring listeners on the fields.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentHelpEsc6Binding implements ViewBinding {
  /**
   * Private so the root is read only through getRoot, which returns it typed as RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView escRemember;

  @NonNull
  public final RelativeLayout helpContainer;

  @NonNull
  public final Button helpNext;

  @NonNull
  public final Button skip;

  private FragmentHelpEsc6Binding(@NonNull RelativeLayout rootView, @NonNull TextView escRemember,
      @NonNull RelativeLayout helpContainer, @NonNull Button helpNext, @NonNull Button skip) {
    this.rootView = rootView;
    this.escRemember = escRemember;
    this.helpContainer = helpContainer;
    this.helpNext = helpNext;
    this.skip = skip;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpEsc6Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelpEsc6Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so that parent only provides layout params; attaching is done by the
    // explicit addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_help_esc6, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelpEsc6Binding bind(@NonNull View rootView) {
    // Resolves each required child view; the first missing one is reported by its id.
    int id;
    // id is reassigned before each lookup, so when a break leaves the block it still names the
    // lookup that failed; if helpNext is absent, for example, escRemember and helpContainer are
    // found, id equals R.id.helpNext, and skip is never searched for.
    missingId: {
      id = R.id.escRemember;
      TextView escRemember = ViewBindings.findChildViewById(rootView, id);
      if (escRemember == null) {
        break missingId;
      }

      id = R.id.helpContainer;
      RelativeLayout helpContainer = ViewBindings.findChildViewById(rootView, id);
      if (helpContainer == null) {
        break missingId;
      }

      id = R.id.helpNext;
      Button helpNext = ViewBindings.findChildViewById(rootView, id);
      if (helpNext == null) {
        break missingId;
      }

      id = R.id.skip;
      Button skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      return new FragmentHelpEsc6Binding((RelativeLayout) rootView, escRemember, helpContainer,
          helpNext, skip);
    }
    // getResourceName turns the int id into a package:type/name string, so the message names the
    // view readably, e.g. ending in id/helpNext.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
