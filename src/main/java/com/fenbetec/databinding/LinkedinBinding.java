/*
 * Binds the linkedin layout: a LinearLayout root holding a Spinner, a WebView, an inner
 * LinearLayout, an EditText and two Buttons. Both inflate overloads call bind, which looks them up
 * in the order emailSelector, linkedin_browser, linkedin_config, linkedin_message, reset_message,
 * send_invitation. It returns a holder only if all six are found. Field names are camel-cased
 * forms of the snake_case resource IDs, so linkedinBrowser comes from R.id.linkedin_browser.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class LinkedinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner emailSelector;

  @NonNull
  public final WebView linkedinBrowser;

  /**
   * linkedinConfig is a LinearLayout child, distinct from the root LinearLayout returned by
   * getRoot.
   */
  @NonNull
  public final LinearLayout linkedinConfig;

  @NonNull
  public final EditText linkedinMessage;

  @NonNull
  public final Button resetMessage;

  @NonNull
  public final Button sendInvitation;

  private LinkedinBinding(@NonNull LinearLayout rootView, @NonNull Spinner emailSelector,
      @NonNull WebView linkedinBrowser, @NonNull LinearLayout linkedinConfig,
      @NonNull EditText linkedinMessage, @NonNull Button resetMessage,
      @NonNull Button sendInvitation) {
    this.rootView = rootView;
    this.emailSelector = emailSelector;
    this.linkedinBrowser = linkedinBrowser;
    this.linkedinConfig = linkedinConfig;
    this.linkedinMessage = linkedinMessage;
    this.resetMessage = resetMessage;
    this.sendInvitation = sendInvitation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinkedinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LinkedinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but false gives the root parent layout params; the flag then decides
    // whether addView attaches it.
    View root = inflater.inflate(R.layout.linkedin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinkedinBinding bind(@NonNull View rootView) {
    int id;
    // The six lookups share one failure path: on the first null, the break leaves id at that
    // view's ID. For example, a missing reset_message is reported even if send_invitation is also
    // absent.
    missingId: {
      id = R.id.emailSelector;
      Spinner emailSelector = ViewBindings.findChildViewById(rootView, id);
      if (emailSelector == null) {
        break missingId;
      }

      id = R.id.linkedin_browser;
      // A view with this ID that is not a WebView makes the inferred cast throw ClassCastException
      // instead of reaching the null check.
      WebView linkedinBrowser = ViewBindings.findChildViewById(rootView, id);
      if (linkedinBrowser == null) {
        break missingId;
      }

      id = R.id.linkedin_config;
      LinearLayout linkedinConfig = ViewBindings.findChildViewById(rootView, id);
      if (linkedinConfig == null) {
        break missingId;
      }

      id = R.id.linkedin_message;
      EditText linkedinMessage = ViewBindings.findChildViewById(rootView, id);
      if (linkedinMessage == null) {
        break missingId;
      }

      id = R.id.reset_message;
      Button resetMessage = ViewBindings.findChildViewById(rootView, id);
      if (resetMessage == null) {
        break missingId;
      }

      id = R.id.send_invitation;
      Button sendInvitation = ViewBindings.findChildViewById(rootView, id);
      if (sendInvitation == null) {
        break missingId;
      }

      return new LinkedinBinding((LinearLayout) rootView, emailSelector, linkedinBrowser,
          linkedinConfig, linkedinMessage, resetMessage, sendInvitation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name from getResourceName rather than the numeric ID, so
    // the failing view is named instead of shown as a number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
