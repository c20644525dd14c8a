/*
 * Binds the activity_smart_ocr_optin layout: an allow and a deny button, an image, a title, a
 * prompt, a description and a privacy label inside an inner LinearLayout, all under a ScrollView
 * root. inflate builds the tree and passes it to bind. bind checks the eight children in field
 * order and either returns a fully populated binding or throws naming the first ID it could not
 * find.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivitySmartOcrOptinBinding implements ViewBinding {
  /**
   * The root is a ScrollView and is exposed only through getRoot; bind's cast requires the
   * layout's top element to be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button smartOcrAllow;

  @NonNull
  public final Button smartOcrDeny;

  @NonNull
  public final TextView smartOcrDescription;

  @NonNull
  public final ImageView smartOcrImage;

  /**
   * Required like the others, even though it only contains the visible views; removing it from the
   * layout makes bind throw.
   */
  @NonNull
  public final LinearLayout smartOcrInnerFrame;

  @NonNull
  public final TextView smartOcrPrivacy;

  @NonNull
  public final TextView smartOcrPrompt;

  @NonNull
  public final TextView smartOcrTitle;

  /**
   * Private, so each instance comes from bind, with every argument already checked for null.
   */
  private ActivitySmartOcrOptinBinding(@NonNull ScrollView rootView,
      @NonNull Button smartOcrAllow, @NonNull Button smartOcrDeny,
      @NonNull TextView smartOcrDescription, @NonNull ImageView smartOcrImage,
      @NonNull LinearLayout smartOcrInnerFrame, @NonNull TextView smartOcrPrivacy,
      @NonNull TextView smartOcrPrompt, @NonNull TextView smartOcrTitle) {
    this.rootView = rootView;
    this.smartOcrAllow = smartOcrAllow;
    this.smartOcrDeny = smartOcrDeny;
    this.smartOcrDescription = smartOcrDescription;
    this.smartOcrImage = smartOcrImage;
    this.smartOcrInnerFrame = smartOcrInnerFrame;
    this.smartOcrPrivacy = smartOcrPrivacy;
    this.smartOcrPrompt = smartOcrPrompt;
    this.smartOcrTitle = smartOcrTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySmartOcrOptinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySmartOcrOptinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is built with attach forced to false, and addView below attaches it only on
    // request; attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_smart_ocr_optin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySmartOcrOptinBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error code with id still
    // naming that view. Lookups run in field order, so if both deny and title are missing only
    // smart_ocr_deny is reported.
    missingId: {
      id = R.id.smart_ocr_allow;
      Button smartOcrAllow = ViewBindings.findChildViewById(rootView, id);
      if (smartOcrAllow == null) {
        break missingId;
      }

      id = R.id.smart_ocr_deny;
      Button smartOcrDeny = ViewBindings.findChildViewById(rootView, id);
      if (smartOcrDeny == null) {
        break missingId;
      }

      id = R.id.smart_ocr_description;
      TextView smartOcrDescription = ViewBindings.findChildViewById(rootView, id);
      if (smartOcrDescription == null) {
        break missingId;
      }

      id = R.id.smart_ocr_image;
      ImageView smartOcrImage = ViewBindings.findChildViewById(rootView, id);
      if (smartOcrImage == null) {
        break missingId;
      }

      id = R.id.smart_ocr_inner_frame;
      LinearLayout smartOcrInnerFrame = ViewBindings.findChildViewById(rootView, id);
      if (smartOcrInnerFrame == null) {
        break missingId;
      }

      id = R.id.smart_ocr_privacy;
      TextView smartOcrPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (smartOcrPrivacy == null) {
        break missingId;
      }

      id = R.id.smart_ocr_prompt;
      TextView smartOcrPrompt = ViewBindings.findChildViewById(rootView, id);
      if (smartOcrPrompt == null) {
        break missingId;
      }

      id = R.id.smart_ocr_title;
      TextView smartOcrTitle = ViewBindings.findChildViewById(rootView, id);
      if (smartOcrTitle == null) {
        break missingId;
      }

      // All lookups succeeded; a root that is not a ScrollView throws ClassCastException here
      // rather than a missing-view error.
      return new ActivitySmartOcrOptinBinding((ScrollView) rootView, smartOcrAllow, smartOcrDeny,
          smartOcrDescription, smartOcrImage, smartOcrInnerFrame, smartOcrPrivacy, smartOcrPrompt,
          smartOcrTitle);
    }
    // Builds the message from the resource name, for example com.fenbetec:id/smart_ocr_allow.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
