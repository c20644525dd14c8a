/*
 * Wraps the card scan review layout (R.layout.activity_card_scan_review) so callers get typed
 * references to its views instead of calling findViewById. A caller gets an instance from one of
 * the static inflate methods, which inflate the layout and hand the root to bind, or calls bind
 * directly on a root that was already inflated. bind resolves every required child by id and
 * passes them all to the private constructor, so any instance that exists has every field set. If
 * an id is absent, bind throws instead, so a layout edit that removes or renames a view fails at
 * binding time rather than as a later null reference.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.HighlightView;
import com.fenbetec.R;
import com.fenbetec.TouchImageView;

/**
 * Holds one final reference for each view with an id in the layout. The fields never change after
 * construction, so they stay tied to the view tree that was bound.
 */
public final class ActivityCardScanReviewBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. It is the same object as mainLayout, because bind
   * uses the root itself for that field.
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
   * Bound from the resource id addresscontainer_review_screen, whose underscores become camel case
   * in the field name.
   */
  @NonNull
  public final LinearLayout addresscontainerReviewScreen;

  @NonNull
  public final LinearLayout addresslayout;

  @NonNull
  public final TextView addtitle;

  /**
   * Typed as the app's TouchImageView, so the view under R.id.cardImage must be that class or a
   * subclass. A plain ImageView there would make the typed assignment in bind throw a
   * ClassCastException.
   */
  @NonNull
  public final TouchImageView cardImage;

  @NonNull
  public final LinearLayout companycontainer;

  @NonNull
  public final LinearLayout companylayout;

  @NonNull
  public final ImageView crop;

  /**
   * Like cardImage, this has a custom type, HighlightView, so the layout must declare that class
   * under R.id.cropView.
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
   * Not found by a child lookup: it is the root cast to LinearLayout, so it refers to the same
   * view as rootView and getRoot().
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
   * Private, so bind is the only way in, and bind calls it only after every lookup has returned
   * non-null, which is what makes the NonNull fields hold. The argument order must match bind's
   * call exactly, because many parameters share a type and a swap would still compile.
   */
  private ActivityCardScanReviewBinding(@NonNull LinearLayout rootView, @NonNull TextView addAddress,
      @NonNull TextView addEmail, @NonNull TextView addName, @NonNull TextView addPhone,
      @NonNull TextView addSocial, @NonNull TextView addWeb, @NonNull TextView addanotherside,
      @NonNull TextView addcompany, @NonNull TextView adddept,
      @NonNull LinearLayout addresscontainerReviewScreen, @NonNull LinearLayout addresslayout,
      @NonNull TextView addtitle, @NonNull TouchImageView cardImage,
      @NonNull LinearLayout companycontainer, @NonNull LinearLayout companylayout,
      @NonNull ImageView crop, @NonNull HighlightView cropView, @NonNull Button delete,
      @NonNull LinearLayout deptcontainer, @NonNull LinearLayout deptlayout,
      @NonNull LinearLayout emailcontainer, @NonNull LinearLayout emaillayout,
      @NonNull LinearLayout ignoredFieldContainer, @NonNull LinearLayout ignoredLayout,
      @NonNull RelativeLayout imgLayout, @NonNull LinearLayout mainLayout,
      @NonNull LinearLayout nameLayout, @NonNull LinearLayout namecontainer, @NonNull EditText notes,
      @NonNull LinearLayout noteslayout, @NonNull LinearLayout phonecontainer,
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

  /**
   * Returns the root typed as LinearLayout, the same type bind casts the top-level view to.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. The root's layout attributes then have no parent to
   * resolve against, and the caller must place the view itself, for example with
   * setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivityCardScanReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the given parent so the root's layout attributes are resolved, then attaches
   * by hand when asked. When attachToParent is true, parent must be non-null, because
   * parent.addView is called on it directly.
   */
  @NonNull
  public static ActivityCardScanReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops LayoutInflater from attaching the view itself. With true it would return
    // the parent instead of the layout root, and bind would then be handed the wrong view.
    View root = inflater.inflate(R.layout.activity_card_scan_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so a missing id still throws even though the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose tree already holds this layout. The root must be a LinearLayout,
   * because it is cast for mainLayout and for the constructor.
   */
  @NonNull
  public static ActivityCardScanReviewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // The only normal exit from this labeled block is the return at its end. Every break leaves id
    // set to the id whose lookup just failed, which the code after the block turns into the error
    // message.
    missingId: {
      id = R.id.addAddress;
      // Lookups run in this fixed order and stop at the first null, so when several views are
      // missing only the earliest is reported. For example, if both addEmail and notes were
      // removed, the exception names addEmail, because notes is checked much later.
      TextView addAddress = ViewBindings.findChildViewById(rootView, id);
      if (addAddress == null) {
        break missingId;
      }

      id = R.id.addEmail;
      TextView addEmail = ViewBindings.findChildViewById(rootView, id);
      if (addEmail == null) {
        break missingId;
      }

      id = R.id.addName;
      TextView addName = ViewBindings.findChildViewById(rootView, id);
      if (addName == null) {
        break missingId;
      }

      id = R.id.addPhone;
      TextView addPhone = ViewBindings.findChildViewById(rootView, id);
      if (addPhone == null) {
        break missingId;
      }

      id = R.id.addSocial;
      TextView addSocial = ViewBindings.findChildViewById(rootView, id);
      if (addSocial == null) {
        break missingId;
      }

      id = R.id.addWeb;
      TextView addWeb = ViewBindings.findChildViewById(rootView, id);
      if (addWeb == null) {
        break missingId;
      }

      id = R.id.addanotherside;
      TextView addanotherside = ViewBindings.findChildViewById(rootView, id);
      if (addanotherside == null) {
        break missingId;
      }

      id = R.id.addcompany;
      TextView addcompany = ViewBindings.findChildViewById(rootView, id);
      if (addcompany == null) {
        break missingId;
      }

      id = R.id.adddept;
      TextView adddept = ViewBindings.findChildViewById(rootView, id);
      if (adddept == null) {
        break missingId;
      }

      // The id is snake_case here, while the local variable and field use camel case.
      id = R.id.addresscontainer_review_screen;
      LinearLayout addresscontainerReviewScreen = ViewBindings.findChildViewById(rootView, id);
      if (addresscontainerReviewScreen == null) {
        break missingId;
      }

      id = R.id.addresslayout;
      LinearLayout addresslayout = ViewBindings.findChildViewById(rootView, id);
      if (addresslayout == null) {
        break missingId;
      }

      id = R.id.addtitle;
      TextView addtitle = ViewBindings.findChildViewById(rootView, id);
      if (addtitle == null) {
        break missingId;
      }

      id = R.id.cardImage;
      TouchImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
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

      id = R.id.crop;
      ImageView crop = ViewBindings.findChildViewById(rootView, id);
      if (crop == null) {
        break missingId;
      }

      id = R.id.cropView;
      HighlightView cropView = ViewBindings.findChildViewById(rootView, id);
      if (cropView == null) {
        break missingId;
      }

      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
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

      id = R.id.ignoredFieldContainer;
      LinearLayout ignoredFieldContainer = ViewBindings.findChildViewById(rootView, id);
      if (ignoredFieldContainer == null) {
        break missingId;
      }

      id = R.id.ignoredLayout;
      LinearLayout ignoredLayout = ViewBindings.findChildViewById(rootView, id);
      if (ignoredLayout == null) {
        break missingId;
      }

      id = R.id.imgLayout;
      RelativeLayout imgLayout = ViewBindings.findChildViewById(rootView, id);
      if (imgLayout == null) {
        break missingId;
      }

      // This step never breaks, since the root always exists. The cast throws ClassCastException
      // if the root is not a LinearLayout, and it does so before the remaining lookups, so a wrong
      // root type hides a missing nameLayout or later view.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.nameLayout;
      LinearLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.namecontainer;
      LinearLayout namecontainer = ViewBindings.findChildViewById(rootView, id);
      if (namecontainer == null) {
        break missingId;
      }

      id = R.id.notes;
      EditText notes = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.remove;
      ImageView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.reportproblem;
      Button reportproblem = ViewBindings.findChildViewById(rootView, id);
      if (reportproblem == null) {
        break missingId;
      }

      id = R.id.rescan;
      TextView rescan = ViewBindings.findChildViewById(rootView, id);
      if (rescan == null) {
        break missingId;
      }

      id = R.id.rotate;
      ImageView rotate = ViewBindings.findChildViewById(rootView, id);
      if (rotate == null) {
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

      id = R.id.transcribe;
      TextView transcribe = ViewBindings.findChildViewById(rootView, id);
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

      // Reached only when all lookups succeeded. rootView is cast a second time here to fill the
      // private root field.
      return new ActivityCardScanReviewBinding((LinearLayout) rootView, addAddress, addEmail,
          addName, addPhone, addSocial, addWeb, addanotherside, addcompany, adddept,
          addresscontainerReviewScreen, addresslayout, addtitle, cardImage, companycontainer,
          companylayout, crop, cropView, delete, deptcontainer, deptlayout, emailcontainer,
          emaillayout, ignoredFieldContainer, ignoredLayout, imgLayout, mainLayout, nameLayout,
          namecontainer, notes, noteslayout, phonecontainer, phonelayout, remove, reportproblem,
          rescan, rotate, socialcontainer, sociallayout, titlecontainer, titlelayout, transcribe,
          webcontainer, weblayout);
    }
    // id still holds the last value assigned before the break. getResourceName turns that failing
    // id into its full resource name, so with notes missing the message ends with the resource
    // name of R.id.notes.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException, so callers need no try block, and its message ends with
    // the resource name found above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
