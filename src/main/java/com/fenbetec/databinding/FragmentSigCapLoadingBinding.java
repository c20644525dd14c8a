/*
 * Binds the fragment_sig_cap_loading layout, a RelativeLayout root holding a centertext TextView.
 * bind checks for that one child and throws a NullPointerException naming its ID if it is absent.
 * Otherwise it builds the binding, with sigCapLoading set to the root itself.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentSigCapLoadingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView centertext;

  /**
   * The same object as rootView: bind fills it by casting the root, not by a lookup.
   */
  @NonNull
  public final RelativeLayout sigCapLoading;

  private FragmentSigCapLoadingBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView centertext, @NonNull RelativeLayout sigCapLoading) {
    this.rootView = rootView;
    this.centertext = centertext;
    this.sigCapLoading = sigCapLoading;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSigCapLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSigCapLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the root is added to parent by hand after inflation, so parent
    // must be non-null in that case.
    View root = inflater.inflate(R.layout.fragment_sig_cap_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSigCapLoadingBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      // The only child looked up, so any failure message names centertext.
      id = R.id.centertext;
      TextView centertext = ViewBindings.findChildViewById(rootView, id);
      if (centertext == null) {
        break missingId;
      }

      // Taken from the root with no ID check, so this field can never be the one reported missing.
      // A root that is not a RelativeLayout fails here with ClassCastException instead.
      RelativeLayout sigCapLoading = (RelativeLayout) rootView;

      return new FragmentSigCapLoadingBinding((RelativeLayout) rootView, centertext,
          sigCapLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
