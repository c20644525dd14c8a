/*
 * Gives typed access to the onboarding2 layout, whose views are a checkbox, two buttons, an image,
 * three text views and two nested RelativeLayouts besides the root. bind searches for each one by
 * id in the order the fields are declared, leaves at the first that is absent, and only a complete
 * set reaches the private constructor. inflate builds the tree from the layout resource and passes
 * it to bind, so both entry points run the same checks.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class Onboarding2Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Found by id beneath the root, so it is held apart from rootView although both are
   * RelativeLayouts.
   */
  @NonNull
  public final RelativeLayout buttonLayout;

  @NonNull
  public final CheckBox chkOptOCR;

  @NonNull
  public final ImageView graphicScan;

  @NonNull
  public final Button launchHome;

  @NonNull
  public final Button launchSalesforce;

  @NonNull
  public final TextView ocrMsg;

  @NonNull
  public final TextView terms;

  @NonNull
  public final TextView title;

  /**
   * Filled from the resource id webSyncRegisterLayout_smart_ocr_lyt; only that id, not this field
   * name, decides which view is found.
   */
  @NonNull
  public final RelativeLayout webSyncRegisterLayoutSmartOcrLyt;

  private Onboarding2Binding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout buttonLayout, @NonNull CheckBox chkOptOCR,
      @NonNull ImageView graphicScan, @NonNull Button launchHome,
      @NonNull Button launchSalesforce, @NonNull TextView ocrMsg, @NonNull TextView terms,
      @NonNull TextView title, @NonNull RelativeLayout webSyncRegisterLayoutSmartOcrLyt) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.chkOptOCR = chkOptOCR;
    this.graphicScan = graphicScan;
    this.launchHome = launchHome;
    this.launchSalesforce = launchSalesforce;
    this.ocrMsg = ocrMsg;
    this.terms = terms;
    this.title = title;
    this.webSyncRegisterLayoutSmartOcrLyt = webSyncRegisterLayoutSmartOcrLyt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Onboarding2Binding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Onboarding2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the tree detached; parent, if given, only supplies
    // layout params for the root.
    View root = inflater.inflate(R.layout.onboarding2, parent, false);
    // Needs a non-null parent; the root is added before bind runs, so a failing bind leaves it
    // already in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Onboarding2Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Falling out of this block at any lookup skips the return and goes to the exception with the
    // last id tried.
    missingId: {
      id = R.id.buttonLayout;
      RelativeLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.chkOptOCR;
      // A view under chkOptOCR must be a CheckBox or a subclass, or this assignment throws
      // ClassCastException.
      CheckBox chkOptOCR = ViewBindings.findChildViewById(rootView, id);
      if (chkOptOCR == null) {
        break missingId;
      }

      id = R.id.graphicScan;
      ImageView graphicScan = ViewBindings.findChildViewById(rootView, id);
      if (graphicScan == null) {
        break missingId;
      }

      id = R.id.launchHome;
      // Both Button fields are typed as Button, so any view under these ids must be a Button or a
      // subclass.
      Button launchHome = ViewBindings.findChildViewById(rootView, id);
      if (launchHome == null) {
        break missingId;
      }

      id = R.id.launchSalesforce;
      Button launchSalesforce = ViewBindings.findChildViewById(rootView, id);
      if (launchSalesforce == null) {
        break missingId;
      }

      id = R.id.ocrMsg;
      TextView ocrMsg = ViewBindings.findChildViewById(rootView, id);
      if (ocrMsg == null) {
        break missingId;
      }

      id = R.id.terms;
      TextView terms = ViewBindings.findChildViewById(rootView, id);
      if (terms == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The lookup uses this mixed camel-case and underscore id exactly as written, and a miss
      // reports it in that form.
      id = R.id.webSyncRegisterLayout_smart_ocr_lyt;
      RelativeLayout webSyncRegisterLayoutSmartOcrLyt = ViewBindings.findChildViewById(rootView, id);
      if (webSyncRegisterLayoutSmartOcrLyt == null) {
        break missingId;
      }

      // All nine lookups succeeded by this point; the root cast throws ClassCastException if the
      // layout's top element is not a RelativeLayout.
      return new Onboarding2Binding((RelativeLayout) rootView, buttonLayout, chkOptOCR, graphicScan,
          launchHome, launchSalesforce, ocrMsg, terms, title, webSyncRegisterLayoutSmartOcrLyt);
    }
    // If every view through terms is found but title is not, id is R.id.title and the message ends
    // in id/title; the last lookup is never reached.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
