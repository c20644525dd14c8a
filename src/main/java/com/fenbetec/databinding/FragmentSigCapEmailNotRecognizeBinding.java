/*
 * Binds the fragment_sig_cap_email_not_recognize layout, whose root is a LinearLayout, to its
 * ListView and title TextView. inflate builds the tree and passes it to bind. bind finds the list
 * and then the title, and throws a NullPointerException naming the first of the two it cannot
 * find.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentSigCapEmailNotRecognizeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView title;

  private FragmentSigCapEmailNotRecognizeBinding(@NonNull LinearLayout rootView,
      @NonNull ListView list, @NonNull TextView title) {
    this.rootView = rootView;
    this.list = list;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSigCapEmailNotRecognizeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSigCapEmailNotRecognizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the root is added to parent right after inflation, so parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.fragment_sig_cap_email_not_recognize, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSigCapEmailNotRecognizeBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      // Uses the app's own R.id.list, not the framework android.R.id.list that the settings list
      // bindings look up, so a list declared with the framework ID would not be found here.
      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Checked only once the list exists, so when both are missing the message names the list.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, matching getRoot's return type, and the cast fails
      // for any other root class.
      return new FragmentSigCapEmailNotRecognizeBinding((LinearLayout) rootView, list, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
