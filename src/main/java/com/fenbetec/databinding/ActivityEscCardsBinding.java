/*
 * Binds the views of the activity_esc_cards layout into one object whose final fields give typed
 * access to its thirteen children. The inflate overloads build the tree and pass its root to bind.
 * bind finds each child by id in a fixed order, and for each of the three included sub-layouts it
 * wraps the found view in that sub-layout's own binding class before moving on. Only when every
 * lookup and nested bind has succeeded does it call the private constructor; the first missing id
 * ends the search and is reported in a NullPointerException.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivityEscCardsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar actionbarProgress;

  /**
   * Held as plain View, so any view type with this id satisfies the lookup; callers that need
   * widget methods must cast it themselves.
   */
  @NonNull
  public final View buttonLpIgnore;

  @NonNull
  public final View buttonLpSave;

  @NonNull
  public final TextView customSubtitleText;

  @NonNull
  public final TextView customTitleText;

  @NonNull
  public final LinearLayout escLongPressBottomNav;

  @NonNull
  public final RelativeLayout nav;

  @NonNull
  public final LinearLayout scrollContent;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView selectDeselect;

  /**
   * These are bindings for included layouts rather than raw views: each wraps the child found
   * under this root and exposes that sub-layout's own fields.
   */
  @NonNull
  public final FragmentSigCapLoadingBinding sigCapLoading;

  @NonNull
  public final FragmentSigCapNoneBinding sigCapNone;

  @NonNull
  public final FragmentSigCapProcessingBinding sigCapProcessing;

  private ActivityEscCardsBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar actionbarProgress, @NonNull View buttonLpIgnore,
      @NonNull View buttonLpSave, @NonNull TextView customSubtitleText,
      @NonNull TextView customTitleText, @NonNull LinearLayout escLongPressBottomNav,
      @NonNull RelativeLayout nav, @NonNull LinearLayout scrollContent,
      @NonNull ScrollView scrollView, @NonNull TextView selectDeselect,
      @NonNull FragmentSigCapLoadingBinding sigCapLoading,
      @NonNull FragmentSigCapNoneBinding sigCapNone,
      @NonNull FragmentSigCapProcessingBinding sigCapProcessing) {
    this.rootView = rootView;
    this.actionbarProgress = actionbarProgress;
    this.buttonLpIgnore = buttonLpIgnore;
    this.buttonLpSave = buttonLpSave;
    this.customSubtitleText = customSubtitleText;
    this.customTitleText = customTitleText;
    this.escLongPressBottomNav = escLongPressBottomNav;
    this.nav = nav;
    this.scrollContent = scrollContent;
    this.scrollView = scrollView;
    this.selectDeselect = selectDeselect;
    this.sigCapLoading = sigCapLoading;
    this.sigCapNone = sigCapNone;
    this.sigCapProcessing = sigCapProcessing;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the top view that bind received and cast, the same object each time.
    return rootView;
  }

  @NonNull
  public static ActivityEscCardsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived layout parameters and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEscCardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent supplies layout parameters during inflation; the root is added to it
    // separately, and only when attachToParent is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_esc_cards, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEscCardsBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      // Children are searched in this order, and when several are missing only the earliest one
      // here is named in the exception.
      id = R.id.actionbarProgress;
      ProgressBar actionbarProgress = ViewBindings.findChildViewById(rootView, id);
      if (actionbarProgress == null) {
        break missingId;
      }

      id = R.id.button_lp_ignore;
      View buttonLpIgnore = ViewBindings.findChildViewById(rootView, id);
      if (buttonLpIgnore == null) {
        break missingId;
      }

      id = R.id.button_lp_save;
      View buttonLpSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonLpSave == null) {
        break missingId;
      }

      id = R.id.custom_subtitle_text;
      TextView customSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (customSubtitleText == null) {
        break missingId;
      }

      id = R.id.custom_title_text;
      TextView customTitleText = ViewBindings.findChildViewById(rootView, id);
      if (customTitleText == null) {
        break missingId;
      }

      id = R.id.esc_long_press_bottom_nav;
      LinearLayout escLongPressBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (escLongPressBottomNav == null) {
        break missingId;
      }

      id = R.id.nav;
      RelativeLayout nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.scroll_content;
      LinearLayout scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.select_deselect;
      TextView selectDeselect = ViewBindings.findChildViewById(rootView, id);
      if (selectDeselect == null) {
        break missingId;
      }

      id = R.id.sigCapLoading;
      View sigCapLoading = ViewBindings.findChildViewById(rootView, id);
      if (sigCapLoading == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups, so its failure takes precedence over
      // later missing ids. If it throws, the exception leaves this method directly and bypasses
      // the missingId block and its message.
      FragmentSigCapLoadingBinding binding_sigCapLoading = FragmentSigCapLoadingBinding.bind(sigCapLoading);

      id = R.id.sigCapNone;
      View sigCapNone = ViewBindings.findChildViewById(rootView, id);
      if (sigCapNone == null) {
        break missingId;
      }
      // Same pattern: find the included root by id, break if it is absent, then wrap it in its own
      // binding.
      FragmentSigCapNoneBinding binding_sigCapNone = FragmentSigCapNoneBinding.bind(sigCapNone);

      id = R.id.sigCapProcessing;
      View sigCapProcessing = ViewBindings.findChildViewById(rootView, id);
      if (sigCapProcessing == null) {
        break missingId;
      }
      FragmentSigCapProcessingBinding binding_sigCapProcessing = FragmentSigCapProcessingBinding.bind(sigCapProcessing);

      // The RelativeLayout cast comes only after all lookups and nested binds, so a root of
      // another type fails here with ClassCastException.
      return new ActivityEscCardsBinding((RelativeLayout) rootView, actionbarProgress, buttonLpIgnore,
          buttonLpSave, customSubtitleText, customTitleText, escLongPressBottomNav, nav, scrollContent,
          scrollView, selectDeselect, binding_sigCapLoading, binding_sigCapNone, binding_sigCapProcessing);
    }
    // getResourceName gives a full name, such as com.fenbetec:id/nav for R.id.nav.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
