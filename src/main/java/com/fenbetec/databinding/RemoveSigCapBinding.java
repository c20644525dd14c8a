/*
 * Wraps the remove_sig_cap layout: an inflate overload builds the view tree and passes its root to
 * bind, which finds the one required child and returns an instance holding typed references. The
 * root RelativeLayout is also stored as removeSigCap, so getRoot and removeSigCap return the same
 * object.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

@SuppressWarnings("ConstantConditions")
public final class RemoveSigCapBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button remove;

  @NonNull
  public final RelativeLayout removeSigCap;

  private RemoveSigCapBinding(@NonNull RelativeLayout rootView, @NonNull Button remove,
      @NonNull RelativeLayout removeSigCap) {
    this.rootView = rootView;
    this.remove = remove;
    this.removeSigCap = removeSigCap;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoveSigCapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoveSigCapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching still lets the root's layout_ attributes resolve against
    // the parent's LayoutParams. The attach is then done by hand, so attachToParent true with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.remove_sig_cap, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoveSigCapBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      Button remove = ViewBindings.findChildViewById(rootView, R.id.remove);
      if (remove == null) {
        // id is set only on this failing path, which is enough because the throw below is
        // reachable only through this break.
        id = R.id.remove;
        break missingId;
      }
      RelativeLayout removeSigCap = (RelativeLayout) rootView;

      return new RemoveSigCapBinding((RelativeLayout) rootView, remove, removeSigCap);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
