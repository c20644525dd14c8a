/*
 * Holds typed references to every identified view in the review_scanned_items layout, whose root
 * is a LinearLayout. Either inflate overload builds the tree and passes its root to bind. bind
 * searches the root for each required ID in turn and builds the instance through the private
 * constructor only when all are found. Otherwise it throws a NullPointerException naming the first
 * ID that was missing. Once built, the object only hands out these final references and keeps no
 * other state.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.HighlightView;
import com.fenbetec.R;

@SuppressWarnings("ConstantConditions")
public final class ReviewScannedItemsBinding implements ViewBinding {
  /**
   * Returned by getRoot, and the same object as mainLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addAddress;

  @NonNull
  public final TextView addEmail;

  @NonNull
  public final TextView addName;

  @NonNull
  public final TextView addPhone;

  @NonNull
  public final TextView addSocial;

  @NonNull
  public final TextView addWeb;

  @NonNull
  public final TextView addanotherside;

  @NonNull
  public final TextView addcompany;

  @NonNull
  public final TextView adddept;

  /**
   * Looked up under the ID addresscontainer_review_screen; the field name is its camel-case form,
   * so a search for the field name will not find the ID.
   */
  @NonNull
  public final LinearLayout addresscontainerReviewScreen;

  @NonNull
  public final LinearLayout addresslayout;

  @NonNull
  public final TextView addtitle;

  /**
   * Typed AppCompatImageView, so the view under this ID must be that class or a subclass, or bind
   * fails with ClassCastException.
   */
  @NonNull
  public final AppCompatImageView cardImage;

  @NonNull
  public final LinearLayout companycontainer;

  @NonNull
  public final LinearLayout companylayout;

  @NonNull
  public final ImageView crop;

  /**
   * Typed with the project's HighlightView class; bind needs the view under cropView to be an
   * instance of it.
   */
  @NonNull
  public final HighlightView cropView;

  @NonNull
  public final Button delete;

  @NonNull
  public final LinearLayout deptcontainer;

  @NonNull
  public final LinearLayout deptlayout;

  @NonNull
  public final LinearLayout emailcontainer;

  @NonNull
  public final LinearLayout emaillayout;

  @NonNull
  public final LinearLayout ignoredFieldContainer;

  @NonNull
  public final LinearLayout ignoredLayout;

  @NonNull
  public final RelativeLayout imgLayout;

  /**
   * Not looked up: bind casts the root to fill this, so it never refers to a separate child.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final LinearLayout nameLayout;

  @NonNull
  public final LinearLayout namecontainer;

  @NonNull
  public final EditText notes;

  @NonNull
  public final LinearLayout noteslayout;

  @NonNull
  public final LinearLayout phonecontainer;

  @NonNull
  public final LinearLayout phonelayout;

  /**
   * An ImageView here, while RemoveSigCapBinding binds the same R.id.remove as a Button; each
   * lookup searches only its own root, so the two never meet.
   */
  @NonNull
  public final ImageView remove;

  @NonNull
  public final Button reportproblem;

  @NonNull
  public final TextView rescan;

  @NonNull
  public final ImageView rotate;

  @NonNull
  public final LinearLayout socialcontainer;

  @NonNull
  public final LinearLayout sociallayout;

  @NonNull
  public final LinearLayout titlecontainer;

  @NonNull
  public final LinearLayout titlelayout;

  @NonNull
  public final TextView transcribe;

  @NonNull
  public final LinearLayout webcontainer;

  @NonNull
  public final LinearLayout weblayout;

  /**
   * Private, so instances come only from bind, which passes a non-null view for every parameter.
   */
  private ReviewScannedItemsBinding(@NonNull LinearLayout rootView, @NonNull TextView addAddress,
      @NonNull TextView addEmail, @NonNull TextView addName, @NonNull TextView addPhone,
      @NonNull TextView addSocial, @NonNull TextView addWeb, @NonNull TextView addanotherside,
      @NonNull TextView addcompany, @NonNull TextView adddept,
      @NonNull LinearLayout addresscontainerReviewScreen, @NonNull LinearLayout addresslayout,
      @NonNull TextView addtitle, @NonNull AppCompatImageView cardImage,
      @NonNull LinearLayout companycontainer, @NonNull LinearLayout companylayout,
      @NonNull ImageView crop, @NonNull HighlightView cropView, @NonNull Button delete,
      @NonNull LinearLayout deptcontainer, @NonNull LinearLayout deptlayout,
      @NonNull LinearLayout emailcontainer, @NonNull LinearLayout emaillayout,
      @NonNull LinearLayout ignoredFieldContainer, @NonNull LinearLayout ignoredLayout,
      @NonNull RelativeLayout imgLayout, @NonNull LinearLayout mainLayout,
      @NonNull LinearLayout nameLayout, @NonNull LinearLayout namecontainer,
      @NonNull EditText notes, @NonNull LinearLayout noteslayout, @NonNull LinearLayout phonecontainer,
      @NonNull LinearLayout phonelayout, @NonNull ImageView remove, @NonNull Button reportproblem,
      @NonNull TextView rescan, @NonNull ImageView rotate, @NonNull LinearLayout socialcontainer,
      @NonNull LinearLayout sociallayout, @NonNull LinearLayout titlecontainer,
      @NonNull LinearLayout titlelayout, @NonNull TextView transcribe,
      @NonNull LinearLayout webcontainer, @NonNull LinearLayout weblayout) {
    this.rootView = rootView;
    this.addAddress = addAddress;
    this.addEmail = addEmail;
    this.addName = addName;
    this.addPhone = addPhone;
    this.addSocial = addSocial;
    this.addWeb = addWeb;
    this.addanotherside = addanotherside;
    this.addcompany = addcompany;
    this.adddept = adddept;
    this.addresscontainerReviewScreen = addresscontainerReviewScreen;
    this.addresslayout = addresslayout;
    this.addtitle = addtitle;
    this.cardImage = cardImage;
    this.companycontainer = companycontainer;
    this.companylayout = companylayout;
    this.crop = crop;
    this.cropView = cropView;
    this.delete = delete;
    this.deptcontainer = deptcontainer;
    this.deptlayout = deptlayout;
    this.emailcontainer = emailcontainer;
    this.emaillayout = emaillayout;
    this.ignoredFieldContainer = ignoredFieldContainer;
    this.ignoredLayout = ignoredLayout;
    this.imgLayout = imgLayout;
    this.mainLayout = mainLayout;
    this.nameLayout = nameLayout;
    this.namecontainer = namecontainer;
    this.notes = notes;
    this.noteslayout = noteslayout;
    this.phonecontainer = phonecontainer;
    this.phonelayout = phonelayout;
    this.remove = remove;
    this.reportproblem = reportproblem;
    this.rescan = rescan;
    this.rotate = rotate;
    this.socialcontainer = socialcontainer;
    this.sociallayout = sociallayout;
    this.titlecontainer = titlecontainer;
    this.titlelayout = titlelayout;
    this.transcribe = transcribe;
    this.webcontainer = webcontainer;
    this.weblayout = weblayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewScannedItemsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes produce no LayoutParams until the caller
    // adds the root somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReviewScannedItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root's layout_ attributes resolve against its LayoutParams;
    // attaching is left to the next step, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.review_scanned_items, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any attach, so if a child is missing the exception leaves the root already added
    // to parent.
    return bind(root);
  }

  @NonNull
  public static ReviewScannedItemsBinding bind(@NonNull View rootView) {
    // Always holds the ID of the lookup in progress, because each step assigns it before
    // searching, so the throw names exactly the view that failed.
    int id;
    // Any break skips the constructor call and lands on the throw after the block.
    missingId: {
      id = R.id.addAddress;
      // The lookup's result type is inferred from the variable, so a view of the wrong class under
      // this ID throws ClassCastException here rather than the NullPointerException below.
      TextView addAddress = ViewBindings.findChildViewById(rootView, R.id.addAddress);
      if (addAddress == null) {
        break missingId;
      }

      // Lookups run in field order and stop at the first gap: if both addEmail and notes are
      // missing, only addEmail is reported.
      id = R.id.addEmail;
      TextView addEmail = ViewBindings.findChildViewById(rootView, R.id.addEmail);
      if (addEmail == null) {
        break missingId;
      }

      id = R.id.addName;
      TextView addName = ViewBindings.findChildViewById(rootView, R.id.addName);
      if (addName == null) {
        break missingId;
      }

      id = R.id.addPhone;
      TextView addPhone = ViewBindings.findChildViewById(rootView, R.id.addPhone);
      if (addPhone == null) {
        break missingId;
      }

      id = R.id.addSocial;
      TextView addSocial = ViewBindings.findChildViewById(rootView, R.id.addSocial);
      if (addSocial == null) {
        break missingId;
      }

      id = R.id.addWeb;
      TextView addWeb = ViewBindings.findChildViewById(rootView, R.id.addWeb);
      if (addWeb == null) {
        break missingId;
      }

      id = R.id.addanotherside;
      TextView addanotherside = ViewBindings.findChildViewById(rootView, R.id.addanotherside);
      if (addanotherside == null) {
        break missingId;
      }

      id = R.id.addcompany;
      TextView addcompany = ViewBindings.findChildViewById(rootView, R.id.addcompany);
      if (addcompany == null) {
        break missingId;
      }

      id = R.id.adddept;
      TextView adddept = ViewBindings.findChildViewById(rootView, R.id.adddept);
      if (adddept == null) {
        break missingId;
      }

      // This ID is spelled with underscores, unlike the other IDs, which match their field names.
      id = R.id.addresscontainer_review_screen;
      LinearLayout addresscontainerReviewScreen = ViewBindings.findChildViewById(rootView, R.id.addresscontainer_review_screen);
      if (addresscontainerReviewScreen == null) {
        break missingId;
      }

      id = R.id.addresslayout;
      LinearLayout addresslayout = ViewBindings.findChildViewById(rootView, R.id.addresslayout);
      if (addresslayout == null) {
        break missingId;
      }

      id = R.id.addtitle;
      TextView addtitle = ViewBindings.findChildViewById(rootView, R.id.addtitle);
      if (addtitle == null) {
        break missingId;
      }

      id = R.id.cardImage;
      // The cast to AppCompatImageView happens on this assignment; a plain ImageView under this ID
      // fails here.
      AppCompatImageView cardImage = ViewBindings.findChildViewById(rootView, R.id.cardImage);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.companycontainer;
      LinearLayout companycontainer = ViewBindings.findChildViewById(rootView, R.id.companycontainer);
      if (companycontainer == null) {
        break missingId;
      }

      id = R.id.companylayout;
      LinearLayout companylayout = ViewBindings.findChildViewById(rootView, R.id.companylayout);
      if (companylayout == null) {
        break missingId;
      }

      id = R.id.crop;
      ImageView crop = ViewBindings.findChildViewById(rootView, R.id.crop);
      if (crop == null) {
        break missingId;
      }

      id = R.id.cropView;
      // A view under cropView that is not a HighlightView throws ClassCastException at this
      // assignment.
      HighlightView cropView = ViewBindings.findChildViewById(rootView, R.id.cropView);
      if (cropView == null) {
        break missingId;
      }

      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, R.id.delete);
      if (delete == null) {
        break missingId;
      }

      id = R.id.deptcontainer;
      LinearLayout deptcontainer = ViewBindings.findChildViewById(rootView, R.id.deptcontainer);
      if (deptcontainer == null) {
        break missingId;
      }

      id = R.id.deptlayout;
      LinearLayout deptlayout = ViewBindings.findChildViewById(rootView, R.id.deptlayout);
      if (deptlayout == null) {
        break missingId;
      }

      id = R.id.emailcontainer;
      LinearLayout emailcontainer = ViewBindings.findChildViewById(rootView, R.id.emailcontainer);
      if (emailcontainer == null) {
        break missingId;
      }

      id = R.id.emaillayout;
      LinearLayout emaillayout = ViewBindings.findChildViewById(rootView, R.id.emaillayout);
      if (emaillayout == null) {
        break missingId;
      }

      id = R.id.ignoredFieldContainer;
      LinearLayout ignoredFieldContainer = ViewBindings.findChildViewById(rootView, R.id.ignoredFieldContainer);
      if (ignoredFieldContainer == null) {
        break missingId;
      }

      id = R.id.ignoredLayout;
      LinearLayout ignoredLayout = ViewBindings.findChildViewById(rootView, R.id.ignoredLayout);
      if (ignoredLayout == null) {
        break missingId;
      }

      id = R.id.imgLayout;
      RelativeLayout imgLayout = ViewBindings.findChildViewById(rootView, R.id.imgLayout);
      if (imgLayout == null) {
        break missingId;
      }

      // id is not updated because a cast never yields null. A root that is not a LinearLayout
      // throws ClassCastException here, before nameLayout is searched.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.nameLayout;
      LinearLayout nameLayout = ViewBindings.findChildViewById(rootView, R.id.nameLayout);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.namecontainer;
      LinearLayout namecontainer = ViewBindings.findChildViewById(rootView, R.id.namecontainer);
      if (namecontainer == null) {
        break missingId;
      }

      id = R.id.notes;
      // Must be an EditText or subclass; a plain TextView under notes fails the cast.
      EditText notes = ViewBindings.findChildViewById(rootView, R.id.notes);
      if (notes == null) {
        break missingId;
      }

      id = R.id.noteslayout;
      LinearLayout noteslayout = ViewBindings.findChildViewById(rootView, R.id.noteslayout);
      if (noteslayout == null) {
        break missingId;
      }

      id = R.id.phonecontainer;
      LinearLayout phonecontainer = ViewBindings.findChildViewById(rootView, R.id.phonecontainer);
      if (phonecontainer == null) {
        break missingId;
      }

      id = R.id.phonelayout;
      LinearLayout phonelayout = ViewBindings.findChildViewById(rootView, R.id.phonelayout);
      if (phonelayout == null) {
        break missingId;
      }

      id = R.id.remove;
      // This is the same R.id.remove constant that RemoveSigCapBinding binds as a Button, but here
      // the view must be an ImageView.
      ImageView remove = ViewBindings.findChildViewById(rootView, R.id.remove);
      if (remove == null) {
        break missingId;
      }

      id = R.id.reportproblem;
      Button reportproblem = ViewBindings.findChildViewById(rootView, R.id.reportproblem);
      if (reportproblem == null) {
        break missingId;
      }

      id = R.id.rescan;
      TextView rescan = ViewBindings.findChildViewById(rootView, R.id.rescan);
      if (rescan == null) {
        break missingId;
      }

      id = R.id.rotate;
      ImageView rotate = ViewBindings.findChildViewById(rootView, R.id.rotate);
      if (rotate == null) {
        break missingId;
      }

      id = R.id.socialcontainer;
      LinearLayout socialcontainer = ViewBindings.findChildViewById(rootView, R.id.socialcontainer);
      if (socialcontainer == null) {
        break missingId;
      }

      id = R.id.sociallayout;
      LinearLayout sociallayout = ViewBindings.findChildViewById(rootView, R.id.sociallayout);
      if (sociallayout == null) {
        break missingId;
      }

      id = R.id.titlecontainer;
      LinearLayout titlecontainer = ViewBindings.findChildViewById(rootView, R.id.titlecontainer);
      if (titlecontainer == null) {
        break missingId;
      }

      id = R.id.titlelayout;
      LinearLayout titlelayout = ViewBindings.findChildViewById(rootView, R.id.titlelayout);
      if (titlelayout == null) {
        break missingId;
      }

      id = R.id.transcribe;
      TextView transcribe = ViewBindings.findChildViewById(rootView, R.id.transcribe);
      if (transcribe == null) {
        break missingId;
      }

      id = R.id.webcontainer;
      LinearLayout webcontainer = ViewBindings.findChildViewById(rootView, R.id.webcontainer);
      if (webcontainer == null) {
        break missingId;
      }

      id = R.id.weblayout;
      // The last lookup. Getting past it means every lookup in the block found its view.
      LinearLayout weblayout = ViewBindings.findChildViewById(rootView, R.id.weblayout);
      if (weblayout == null) {
        break missingId;
      }

      // Many parameters share a type (TextView, LinearLayout), so swapping two arguments still
      // compiles but binds the wrong views; this order must follow the constructor's.
      return new ReviewScannedItemsBinding((LinearLayout) rootView, addAddress, addEmail, addName,
          addPhone, addSocial, addWeb, addanotherside, addcompany, adddept,
          addresscontainerReviewScreen, addresslayout, addtitle, cardImage, companycontainer,
          companylayout, crop, cropView, delete, deptcontainer, deptlayout, emailcontainer,
          emaillayout, ignoredFieldContainer, ignoredLayout, imgLayout, mainLayout, nameLayout,
          namecontainer, notes, noteslayout, phonecontainer, phonelayout, remove, reportproblem,
          rescan, rotate, socialcontainer, sociallayout, titlecontainer, titlelayout, transcribe,
          webcontainer, weblayout);
    }
    // getResourceName gives the full "package:id/entry" form; a missing addEmail is reported as
    // its package prefix followed by :id/addEmail.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException rather than a checked exception, so the failure surfaces at the inflate
    // or bind caller without a declared throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
