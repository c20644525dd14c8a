/*
 * Wraps the scanned_item_simple_stub layout, whose root is itself a TextView, so the root and the
 * TextData field are the same view object. Callers either inflate the layout or bind a view that
 * is already inflated, then reach the text through TextData.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenbetec.R;

public final class ScannedItemSimpleStubBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView TextData;

  private ScannedItemSimpleStubBinding(@NonNull TextView rootView, @NonNull TextView TextData) {
    this.rootView = rootView;
    this.TextData = TextData;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScannedItemSimpleStubBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScannedItemSimpleStubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // done by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.scanned_item_simple_stub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScannedItemSimpleStubBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView textData = (TextView) rootView;

    return new ScannedItemSimpleStubBinding((TextView) rootView, textData);
  }
}
