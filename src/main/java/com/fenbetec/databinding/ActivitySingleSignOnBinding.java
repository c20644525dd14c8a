/*
 * Gives typed access to the activity_single_sign_on layout: the title and description, the
 * coming-soon label, the onboarding terms-and-policy text pieces, and three option rows, each row
 * paired with its own label. inflate builds the tree from the layout resource and passes it to
 * bind. bind looks up fourteen children in a fixed order and stops at the first one it cannot
 * find. The root must be a LinearLayout, because bind casts it before calling the private
 * constructor. Each field is final and never null once construction succeeds.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivitySingleSignOnBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView onboardingAnd;

  @NonNull
  public final TextView onboardingPolicy;

  @NonNull
  public final TextView onboardingProceed;

  @NonNull
  public final TextView onboardingTerms;

  @NonNull
  public final TextView ssoComingSoon;

  @NonNull
  public final TextView ssoDescription;

  /**
   * The Exchange, Google and Microsoft options each come as two required views: a LinearLayout row
   * and a TextView label inside or beside it. Changing either one in the layout means changing
   * both the field and its lookup.
   */
  @NonNull
  public final LinearLayout ssoOptionExchange;

  @NonNull
  public final TextView ssoOptionExchangeText;

  @NonNull
  public final LinearLayout ssoOptionGoogle;

  @NonNull
  public final TextView ssoOptionGoogleText;

  @NonNull
  public final LinearLayout ssoOptionMicrosoft;

  @NonNull
  public final TextView ssoOptionMicrosoftText;

  @NonNull
  public final LinearLayout ssoOptions;

  @NonNull
  public final TextView ssoTitle;

  private ActivitySingleSignOnBinding(@NonNull LinearLayout rootView,
      @NonNull TextView onboardingAnd, @NonNull TextView onboardingPolicy,
      @NonNull TextView onboardingProceed, @NonNull TextView onboardingTerms,
      @NonNull TextView ssoComingSoon, @NonNull TextView ssoDescription,
      @NonNull LinearLayout ssoOptionExchange, @NonNull TextView ssoOptionExchangeText,
      @NonNull LinearLayout ssoOptionGoogle, @NonNull TextView ssoOptionGoogleText,
      @NonNull LinearLayout ssoOptionMicrosoft, @NonNull TextView ssoOptionMicrosoftText,
      @NonNull LinearLayout ssoOptions, @NonNull TextView ssoTitle) {
    this.rootView = rootView;
    this.onboardingAnd = onboardingAnd;
    this.onboardingPolicy = onboardingPolicy;
    this.onboardingProceed = onboardingProceed;
    this.onboardingTerms = onboardingTerms;
    this.ssoComingSoon = ssoComingSoon;
    this.ssoDescription = ssoDescription;
    this.ssoOptionExchange = ssoOptionExchange;
    this.ssoOptionExchangeText = ssoOptionExchangeText;
    this.ssoOptionGoogle = ssoOptionGoogle;
    this.ssoOptionGoogleText = ssoOptionGoogleText;
    this.ssoOptionMicrosoft = ssoOptionMicrosoft;
    this.ssoOptionMicrosoftText = ssoOptionMicrosoftText;
    this.ssoOptions = ssoOptions;
    this.ssoTitle = ssoTitle;
  }

  /**
   * Narrowed to LinearLayout, so callers can use layout-specific methods on the root without
   * casting it.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySingleSignOnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySingleSignOnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params. It is attached below only when
    // attachToParent is true, and in that case a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.activity_single_sign_on, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySingleSignOnBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress. When one returns null, the break skips the constructor and
    // leaves id set to that view's ID for the message below.
    missingId: {
      // findChildViewById searches the subtrees under the root's children, not the root itself, so
      // none of these IDs may sit on the root view.
      id = R.id.onboarding_and;
      TextView onboardingAnd = ViewBindings.findChildViewById(rootView, id);
      if (onboardingAnd == null) {
        break missingId;
      }

      id = R.id.onboarding_policy;
      TextView onboardingPolicy = ViewBindings.findChildViewById(rootView, id);
      if (onboardingPolicy == null) {
        break missingId;
      }

      id = R.id.onboarding_proceed;
      TextView onboardingProceed = ViewBindings.findChildViewById(rootView, id);
      if (onboardingProceed == null) {
        break missingId;
      }

      id = R.id.onboarding_terms;
      TextView onboardingTerms = ViewBindings.findChildViewById(rootView, id);
      if (onboardingTerms == null) {
        break missingId;
      }

      // This ID is written ssoComingSoon in the layout, unlike its underscored neighbours, so the
      // lookup fails if the layout renames it to match the others.
      id = R.id.ssoComingSoon;
      TextView ssoComingSoon = ViewBindings.findChildViewById(rootView, id);
      if (ssoComingSoon == null) {
        break missingId;
      }

      id = R.id.sso_description;
      TextView ssoDescription = ViewBindings.findChildViewById(rootView, id);
      if (ssoDescription == null) {
        break missingId;
      }

      id = R.id.sso_option_exchange;
      LinearLayout ssoOptionExchange = ViewBindings.findChildViewById(rootView, id);
      if (ssoOptionExchange == null) {
        break missingId;
      }

      id = R.id.sso_option_exchange_text;
      TextView ssoOptionExchangeText = ViewBindings.findChildViewById(rootView, id);
      if (ssoOptionExchangeText == null) {
        break missingId;
      }

      id = R.id.sso_option_google;
      LinearLayout ssoOptionGoogle = ViewBindings.findChildViewById(rootView, id);
      if (ssoOptionGoogle == null) {
        break missingId;
      }

      id = R.id.sso_option_google_text;
      TextView ssoOptionGoogleText = ViewBindings.findChildViewById(rootView, id);
      if (ssoOptionGoogleText == null) {
        break missingId;
      }

      id = R.id.sso_option_microsoft;
      LinearLayout ssoOptionMicrosoft = ViewBindings.findChildViewById(rootView, id);
      if (ssoOptionMicrosoft == null) {
        break missingId;
      }

      id = R.id.sso_option_microsoft_text;
      TextView ssoOptionMicrosoftText = ViewBindings.findChildViewById(rootView, id);
      if (ssoOptionMicrosoftText == null) {
        break missingId;
      }

      // sso_options is looked up after the rows it likely contains. The order affects only which
      // missing ID gets reported, not whether a view is found.
      id = R.id.sso_options;
      LinearLayout ssoOptions = ViewBindings.findChildViewById(rootView, id);
      if (ssoOptions == null) {
        break missingId;
      }

      id = R.id.sso_title;
      TextView ssoTitle = ViewBindings.findChildViewById(rootView, id);
      if (ssoTitle == null) {
        break missingId;
      }

      // Only reached once all fourteen lookups succeed. The cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivitySingleSignOnBinding((LinearLayout) rootView, onboardingAnd,
          onboardingPolicy, onboardingProceed, onboardingTerms, ssoComingSoon, ssoDescription,
          ssoOptionExchange, ssoOptionExchangeText, ssoOptionGoogle, ssoOptionGoogleText,
          ssoOptionMicrosoft, ssoOptionMicrosoftText, ssoOptions, ssoTitle);
    }
    // getResourceName yields the package:type/entry form, for example
    // com.fenbetec:id/sso_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
