/*
 * Wraps the view tree of the fragment_help_esc5 layout in one object whose public fields point at
 * its helpCard, helpContainer and skip views. Both inflate overloads build the tree and hand its
 * root to bind, which finds each child by id and then either returns the filled holder or throws.
 * bind can also be called on a tree that was inflated elsewhere. The private constructor is
 * reached only from bind, so every instance holds all three views.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentHelpEsc5Binding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, whose return type narrows ViewBinding's View to
   * RelativeLayout so callers need no cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton helpCard;

  @NonNull
  public final RelativeLayout helpContainer;

  @NonNull
  public final Button skip;

  private FragmentHelpEsc5Binding(@NonNull RelativeLayout rootView, @NonNull ImageButton helpCard,
      @NonNull RelativeLayout helpContainer, @NonNull Button skip) {
    this.rootView = rootView;
    this.helpCard = helpCard;
    this.helpContainer = helpContainer;
    this.skip = skip;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpEsc5Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelpEsc5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so parent only supplies layout params and the view is
    // added by hand below; passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_help_esc5, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelpEsc5Binding bind(@NonNull View rootView) {
    // Resolves each required child view; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.helpCard;
      ImageButton helpCard = ViewBindings.findChildViewById(rootView, id);
      if (helpCard == null) {
        break missingId;
      }

      id = R.id.helpContainer;
      RelativeLayout helpContainer = ViewBindings.findChildViewById(rootView, id);
      if (helpContainer == null) {
        break missingId;
      }

      id = R.id.skip;
      Button skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; any other root type throws
      // ClassCastException here even when all three children were found.
      return new FragmentHelpEsc5Binding((RelativeLayout) rootView, helpCard, helpContainer, skip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
