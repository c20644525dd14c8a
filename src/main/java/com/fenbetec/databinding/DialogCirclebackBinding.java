/*
 * Turns the dialog_circleback layout into typed fields: inflate builds the view tree from that
 * layout resource and always passes its root to bind. bind finds the message and title text views,
 * the logo image and the no, remindLater and yes buttons by id. bind can also be called on a tree
 * inflated elsewhere. An instance only holds these view references.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class DialogCirclebackBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView dMessage;

  @NonNull
  public final TextView dTitle;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final Button no;

  @NonNull
  public final Button remindLater;

  @NonNull
  public final Button yes;

  private DialogCirclebackBinding(@NonNull RelativeLayout rootView, @NonNull TextView dMessage,
      @NonNull TextView dTitle, @NonNull ImageView logo, @NonNull Button no,
      @NonNull Button remindLater, @NonNull Button yes) {
    this.rootView = rootView;
    this.dMessage = dMessage;
    this.dTitle = dTitle;
    this.logo = logo;
    this.no = no;
    this.remindLater = remindLater;
    this.yes = yes;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCirclebackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCirclebackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends its layout parameters here; attaching is left to addView below, so
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_circleback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCirclebackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup, so a break leaves id naming the missing view; if
    // d_title and logo are both absent, checking stops at d_title and only it is reported.
    missingId: {
      id = R.id.d_message;
      TextView dMessage = ViewBindings.findChildViewById(rootView, id);
      if (dMessage == null) {
        break missingId;
      }

      id = R.id.d_title;
      TextView dTitle = ViewBindings.findChildViewById(rootView, id);
      if (dTitle == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.no;
      Button no = ViewBindings.findChildViewById(rootView, id);
      if (no == null) {
        break missingId;
      }

      id = R.id.remindLater;
      Button remindLater = ViewBindings.findChildViewById(rootView, id);
      if (remindLater == null) {
        break missingId;
      }

      id = R.id.yes;
      Button yes = ViewBindings.findChildViewById(rootView, id);
      if (yes == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a RelativeLayout, and it runs only
      // after all six views were found.
      return new DialogCirclebackBinding((RelativeLayout) rootView, dMessage, dTitle, logo, no,
          remindLater, yes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
