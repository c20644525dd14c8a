/*
 * Wraps the view tree of the fragment_human_transcription_settings layout, whose root is a
 * LinearLayout, in one object holding its text views, info image and SwitchCompat toggle. inflate
 * builds the tree and passes the root to bind; bind looks up the eight children in a fixed order
 * and returns the holder only if all are present, otherwise it throws a NullPointerException
 * naming the first absent id. All fields are final and filled once through the private
 * constructor, so a caller that gets an instance can use every field without null checks.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentHumanTranscriptionSettingsBinding implements ViewBinding {
  /**
   * Exposed via getRoot, which narrows the return type to LinearLayout to match this layout's
   * root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView credits;

  @NonNull
  public final TextView em;

  @NonNull
  public final TextView email;

  @NonNull
  public final TextView hint;

  @NonNull
  public final ImageView info;

  @NonNull
  public final TextView logOut;

  @NonNull
  public final TextView title;

  @NonNull
  public final SwitchCompat toggle;

  private FragmentHumanTranscriptionSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView credits, @NonNull TextView em, @NonNull TextView email,
      @NonNull TextView hint, @NonNull ImageView info, @NonNull TextView logOut,
      @NonNull TextView title, @NonNull SwitchCompat toggle) {
    this.rootView = rootView;
    this.credits = credits;
    this.em = em;
    this.email = email;
    this.hint = hint;
    this.info = info;
    this.logOut = logOut;
    this.title = title;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHumanTranscriptionSettingsBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, the LayoutInflater cannot build layout params for the root, so the root's
    // layout_ attributes are dropped until a container assigns params when the view is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHumanTranscriptionSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached; if attachToParent is true the view is added by the addView below, which
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_human_transcription_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHumanTranscriptionSettingsBinding bind(@NonNull View rootView) {
    // Resolves each required child view; the first missing one is reported by its id.
    int id;
    // Eight lookups run in the order of the constructor arguments; a null at any step jumps past
    // the return with id still set to that step, so when both hint and toggle are absent the
    // message names hint.
    missingId: {
      id = R.id.credits;
      TextView credits = ViewBindings.findChildViewById(rootView, id);
      if (credits == null) {
        break missingId;
      }

      id = R.id.em;
      TextView em = ViewBindings.findChildViewById(rootView, id);
      if (em == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.info;
      ImageView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.logOut;
      TextView logOut = ViewBindings.findChildViewById(rootView, id);
      if (logOut == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toggle;
      SwitchCompat toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; a different root type throws
      // ClassCastException even after all eight lookups succeed.
      return new FragmentHumanTranscriptionSettingsBinding((LinearLayout) rootView, credits, em,
          email, hint, info, logOut, title, toggle);
    }
    // getResourceName maps the failing id to a package:type/name string; it throws
    // Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
