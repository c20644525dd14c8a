/*
 * Gives typed access to the views of the show_card layout: inflate builds the tree from
 * R.layout.show_card and passes its root to bind, which resolves thirty-one children by ID, checks
 * each for null and stores them in final fields. The root must be a RelativeLayout and doubles as
 * topLayout. The first child found missing ends the search and raises an error naming it, so every
 * field of a constructed binding refers to a view that was found.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ShowCardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as AppCompatImageView; the view carrying ID CardWebView must be that class or a
   * subclass, or the lookup in bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatImageView CardWebView;

  @NonNull
  public final LinearLayout addresscontainer;

  @NonNull
  public final LinearLayout addresslayout;

  /**
   * A RelativeLayout child separate from the root; unlike topLayout it is found by ID.
   */
  @NonNull
  public final RelativeLayout bottombar;

  @NonNull
  public final LinearLayout companycontainer;

  @NonNull
  public final LinearLayout companylayout;

  @NonNull
  public final LinearLayout deptcontainer;

  @NonNull
  public final LinearLayout deptlayout;

  @NonNull
  public final LinearLayout emailcontainer;

  @NonNull
  public final LinearLayout emaillayout;

  @NonNull
  public final TextView flipcard;

  @NonNull
  public final LinearLayout folderlayout;

  @NonNull
  public final TextView foldername;

  @NonNull
  public final RelativeLayout mainCardViewLayout;

  @NonNull
  public final Button merge;

  @NonNull
  public final ImageView more;

  @NonNull
  public final ImageView nab;

  @NonNull
  public final LinearLayout namecontainer;

  @NonNull
  public final LinearLayout namelayout;

  @NonNull
  public final TextView notes;

  @NonNull
  public final LinearLayout noteslayout;

  @NonNull
  public final LinearLayout phonecontainer;

  @NonNull
  public final LinearLayout phonelayout;

  @NonNull
  public final LinearLayout socialcontainer;

  @NonNull
  public final LinearLayout sociallayout;

  @NonNull
  public final LinearLayout titlecontainer;

  @NonNull
  public final LinearLayout titlelayout;

  /**
   * Not a child: bind assigns the root itself here, so topLayout and getRoot() return the same
   * RelativeLayout.
   */
  @NonNull
  public final RelativeLayout topLayout;

  @NonNull
  public final Button transcribe;

  @NonNull
  public final LinearLayout webcontainer;

  @NonNull
  public final LinearLayout weblayout;

  /**
   * zoomcard, more and nab are plain ImageViews, unlike CardWebView, which needs the AppCompat
   * subclass.
   */
  @NonNull
  public final ImageView zoomcard;

  /**
   * Only reached from bind once all thirty-one lookups have succeeded; the argument order matches
   * the field order, and rootView and topLayout get the same object.
   */
  private ShowCardBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView CardWebView, @NonNull LinearLayout addresscontainer,
      @NonNull LinearLayout addresslayout, @NonNull RelativeLayout bottombar,
      @NonNull LinearLayout companycontainer, @NonNull LinearLayout companylayout,
      @NonNull LinearLayout deptcontainer, @NonNull LinearLayout deptlayout,
      @NonNull LinearLayout emailcontainer, @NonNull LinearLayout emaillayout,
      @NonNull TextView flipcard, @NonNull LinearLayout folderlayout, @NonNull TextView foldername,
      @NonNull RelativeLayout mainCardViewLayout, @NonNull Button merge, @NonNull ImageView more,
      @NonNull ImageView nab, @NonNull LinearLayout namecontainer, @NonNull LinearLayout namelayout,
      @NonNull TextView notes, @NonNull LinearLayout noteslayout,
      @NonNull LinearLayout phonecontainer, @NonNull LinearLayout phonelayout,
      @NonNull LinearLayout socialcontainer, @NonNull LinearLayout sociallayout,
      @NonNull LinearLayout titlecontainer, @NonNull LinearLayout titlelayout,
      @NonNull RelativeLayout topLayout, @NonNull Button transcribe,
      @NonNull LinearLayout webcontainer, @NonNull LinearLayout weblayout,
      @NonNull ImageView zoomcard) {
    // Fields are assigned straight from the arguments, so each field is the live view object
    // inside the inflated tree.
    this.rootView = rootView;
    this.CardWebView = CardWebView;
    this.addresscontainer = addresscontainer;
    this.addresslayout = addresslayout;
    this.bottombar = bottombar;
    this.companycontainer = companycontainer;
    this.companylayout = companylayout;
    this.deptcontainer = deptcontainer;
    this.deptlayout = deptlayout;
    this.emailcontainer = emailcontainer;
    this.emaillayout = emaillayout;
    this.flipcard = flipcard;
    this.folderlayout = folderlayout;
    this.foldername = foldername;
    this.mainCardViewLayout = mainCardViewLayout;
    this.merge = merge;
    this.more = more;
    this.nab = nab;
    this.namecontainer = namecontainer;
    this.namelayout = namelayout;
    this.notes = notes;
    this.noteslayout = noteslayout;
    this.phonecontainer = phonecontainer;
    this.phonelayout = phonelayout;
    this.socialcontainer = socialcontainer;
    this.sociallayout = sociallayout;
    this.titlecontainer = titlecontainer;
    this.titlelayout = titlelayout;
    this.topLayout = topLayout;
    this.transcribe = transcribe;
    this.webcontainer = webcontainer;
    this.weblayout = weblayout;
    this.zoomcard = zoomcard;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout, so callers can use the root without
   * casting.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShowCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root receives no container layout params and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShowCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params, with attaching turned off;
    // addView below attaches instead, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.show_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the root of an inflated show_card layout; a root of another class, or a child of the
   * wrong class, throws ClassCastException, while an absent child throws the NullPointerException
   * built at the end.
   */
  @NonNull
  public static ShowCardBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be named in the error.
    int id;
    // A break from a null check leaves this labeled block without reaching the return; the code
    // after it then reports the ID stored by the last assignment to id.
    missingId: {
      // Checks run top to bottom and stop at the first miss; for example, with addresslayout and
      // zoomcard both absent, id ends as R.id.addresslayout and zoomcard is never looked up.
      id = R.id.CardWebView;
      AppCompatImageView CardWebView = ViewBindings.findChildViewById(rootView, id);
      if (CardWebView == null) {
        break missingId;
      }

      id = R.id.addresscontainer;
      LinearLayout addresscontainer = ViewBindings.findChildViewById(rootView, id);
      if (addresscontainer == null) {
        break missingId;
      }

      id = R.id.addresslayout;
      LinearLayout addresslayout = ViewBindings.findChildViewById(rootView, id);
      if (addresslayout == null) {
        break missingId;
      }

      id = R.id.bottombar;
      RelativeLayout bottombar = ViewBindings.findChildViewById(rootView, id);
      if (bottombar == null) {
        break missingId;
      }

      id = R.id.companycontainer;
      LinearLayout companycontainer = ViewBindings.findChildViewById(rootView, id);
      if (companycontainer == null) {
        break missingId;
      }

      id = R.id.companylayout;
      LinearLayout companylayout = ViewBindings.findChildViewById(rootView, id);
      if (companylayout == null) {
        break missingId;
      }

      id = R.id.deptcontainer;
      LinearLayout deptcontainer = ViewBindings.findChildViewById(rootView, id);
      if (deptcontainer == null) {
        break missingId;
      }

      id = R.id.deptlayout;
      LinearLayout deptlayout = ViewBindings.findChildViewById(rootView, id);
      if (deptlayout == null) {
        break missingId;
      }

      id = R.id.emailcontainer;
      LinearLayout emailcontainer = ViewBindings.findChildViewById(rootView, id);
      if (emailcontainer == null) {
        break missingId;
      }

      id = R.id.emaillayout;
      LinearLayout emaillayout = ViewBindings.findChildViewById(rootView, id);
      if (emaillayout == null) {
        break missingId;
      }

      id = R.id.flipcard;
      // flipcard and foldername are TextViews, while folderlayout between them is a LinearLayout;
      // each lookup's expected type comes from its local variable's declared type.
      TextView flipcard = ViewBindings.findChildViewById(rootView, id);
      if (flipcard == null) {
        break missingId;
      }

      id = R.id.folderlayout;
      LinearLayout folderlayout = ViewBindings.findChildViewById(rootView, id);
      if (folderlayout == null) {
        break missingId;
      }

      id = R.id.foldername;
      TextView foldername = ViewBindings.findChildViewById(rootView, id);
      if (foldername == null) {
        break missingId;
      }

      id = R.id.mainCardViewLayout;
      // A RelativeLayout found by ID, separate from the root that topLayout holds.
      RelativeLayout mainCardViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainCardViewLayout == null) {
        break missingId;
      }

      id = R.id.merge;
      // The merge and transcribe lookups expect Button or a subclass; a different view class with
      // these IDs fails in the cast, not in the null check.
      Button merge = ViewBindings.findChildViewById(rootView, id);
      if (merge == null) {
        break missingId;
      }

      id = R.id.more;
      ImageView more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.nab;
      ImageView nab = ViewBindings.findChildViewById(rootView, id);
      if (nab == null) {
        break missingId;
      }

      id = R.id.namecontainer;
      LinearLayout namecontainer = ViewBindings.findChildViewById(rootView, id);
      if (namecontainer == null) {
        break missingId;
      }

      id = R.id.namelayout;
      LinearLayout namelayout = ViewBindings.findChildViewById(rootView, id);
      if (namelayout == null) {
        break missingId;
      }

      id = R.id.notes;
      TextView notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.noteslayout;
      LinearLayout noteslayout = ViewBindings.findChildViewById(rootView, id);
      if (noteslayout == null) {
        break missingId;
      }

      id = R.id.phonecontainer;
      LinearLayout phonecontainer = ViewBindings.findChildViewById(rootView, id);
      if (phonecontainer == null) {
        break missingId;
      }

      id = R.id.phonelayout;
      LinearLayout phonelayout = ViewBindings.findChildViewById(rootView, id);
      if (phonelayout == null) {
        break missingId;
      }

      id = R.id.socialcontainer;
      LinearLayout socialcontainer = ViewBindings.findChildViewById(rootView, id);
      if (socialcontainer == null) {
        break missingId;
      }

      id = R.id.sociallayout;
      LinearLayout sociallayout = ViewBindings.findChildViewById(rootView, id);
      if (sociallayout == null) {
        break missingId;
      }

      id = R.id.titlecontainer;
      LinearLayout titlecontainer = ViewBindings.findChildViewById(rootView, id);
      if (titlecontainer == null) {
        break missingId;
      }

      id = R.id.titlelayout;
      LinearLayout titlelayout = ViewBindings.findChildViewById(rootView, id);
      if (titlelayout == null) {
        break missingId;
      }

      // Taken from the root itself, so it needs no null check; its position among the lookups has
      // no effect on which missing ID is reported.
      RelativeLayout topLayout = (RelativeLayout) rootView;

      id = R.id.transcribe;
      Button transcribe = ViewBindings.findChildViewById(rootView, id);
      if (transcribe == null) {
        break missingId;
      }

      id = R.id.webcontainer;
      LinearLayout webcontainer = ViewBindings.findChildViewById(rootView, id);
      if (webcontainer == null) {
        break missingId;
      }

      id = R.id.weblayout;
      LinearLayout weblayout = ViewBindings.findChildViewById(rootView, id);
      if (weblayout == null) {
        break missingId;
      }

      // zoomcard is the last lookup, so reaching the return below means every one of the
      // thirty-one children was found.
      id = R.id.zoomcard;
      ImageView zoomcard = ViewBindings.findChildViewById(rootView, id);
      if (zoomcard == null) {
        break missingId;
      }

      // The root is cast a second time for the root field; the earlier topLayout cast already
      // proved it a RelativeLayout, so this cast cannot fail.
      return new ShowCardBinding((RelativeLayout) rootView, CardWebView, addresscontainer,
          addresslayout, bottombar, companycontainer, companylayout, deptcontainer, deptlayout,
          emailcontainer, emaillayout, flipcard, folderlayout, foldername, mainCardViewLayout, merge,
          more, nab, namecontainer, namelayout, notes, noteslayout, phonecontainer, phonelayout,
          socialcontainer, sociallayout, titlecontainer, titlelayout, topLayout, transcribe,
          webcontainer, weblayout, zoomcard);
    }
    // Resources.getResourceName converts the stored int into its package:type/entry form, so the
    // message shows the ID name of the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
