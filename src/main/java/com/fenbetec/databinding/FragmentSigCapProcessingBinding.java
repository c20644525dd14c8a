/*
 * Binds the fragment_sig_cap_processing layout: a RelativeLayout root holding a ProgressBar, a
 * Button and a TextView. inflate builds the tree and passes it to bind. bind checks the progress
 * bar, the button and the text in that order, fills sigCapProcessing from the root without a
 * lookup, and throws a NullPointerException naming the first child it cannot find.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentSigCapProcessingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button sigCapProceessingDashboardButton;

  /**
   * The same object as rootView, taken by casting the root in bind rather than by a lookup.
   */
  @NonNull
  public final RelativeLayout sigCapProcessing;

  @NonNull
  public final TextView sigCapProcessingText;

  private FragmentSigCapProcessingBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progress, @NonNull Button sigCapProceessingDashboardButton,
      @NonNull RelativeLayout sigCapProcessing, @NonNull TextView sigCapProcessingText) {
    this.rootView = rootView;
    this.progress = progress;
    this.sigCapProceessingDashboardButton = sigCapProceessingDashboardButton;
    this.sigCapProcessing = sigCapProcessing;
    this.sigCapProcessingText = sigCapProcessingText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSigCapProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSigCapProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false only borrows its layout parameters. The addView call below
    // attaches the root when asked, so parent must not be null then.
    View root = inflater.inflate(R.layout.fragment_sig_cap_processing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSigCapProcessingBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      // Three lookups run in this order. If all three children are absent, id is still
      // R.id.progress at the break, so the message names progress.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.sigCapProceessingDashboardButton;
      Button sigCapProceessingDashboardButton = ViewBindings.findChildViewById(rootView, id);
      if (sigCapProceessingDashboardButton == null) {
        break missingId;
      }

      // Needs no check: the root is always present, so it can never be the view reported missing.
      RelativeLayout sigCapProcessing = (RelativeLayout) rootView;

      id = R.id.sigCapProcessingText;
      TextView sigCapProcessingText = ViewBindings.findChildViewById(rootView, id);
      if (sigCapProcessingText == null) {
        break missingId;
      }

      // All three lookups passed, so every field except the root aliases holds a child found by
      // ID.
      return new FragmentSigCapProcessingBinding((RelativeLayout) rootView, progress,
          sigCapProceessingDashboardButton, sigCapProcessing, sigCapProcessingText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
