/*
 * Binds the fragment_sig_cap_account_email layout: a RelativeLayout root with thirteen required
 * children. These are an EditText for the address, a check box and its enclosing RelativeLayout, a
 * learn-more text, a separator view, a title and seven suggestion text views. inflate builds the
 * tree and hands it to bind, which resolves the children one at a time in a fixed order and
 * returns a binding only when every one is present. The first absent child stops the search, and
 * its resource name goes into the NullPointerException that bind throws.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentSigCapAccountEmailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText email;

  @NonNull
  public final RelativeLayout optEscLayout;

  /**
   * Typed only as View, so any widget class carrying the separator ID satisfies bind.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView ssoLearnMore;

  @NonNull
  public final CheckBox ssoOptEsc;

  /**
   * First of the seven suggestion TextViews. All seven are required, and bind checks them in the
   * order they are declared here.
   */
  @NonNull
  public final TextView suggestionAndycohn;

  @NonNull
  public final TextView suggestionAstegic;

  @NonNull
  public final TextView suggestionCircleback;

  @NonNull
  public final TextView suggestionGmail;

  @NonNull
  public final TextView suggestionHotmail;

  @NonNull
  public final TextView suggestionOutlook;

  @NonNull
  public final TextView suggestionYahoo;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind, which passes the root cast to RelativeLayout and
   * children that have each been checked non-null.
   */
  private FragmentSigCapAccountEmailBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText email, @NonNull RelativeLayout optEscLayout, @NonNull View separator,
      @NonNull TextView ssoLearnMore, @NonNull CheckBox ssoOptEsc,
      @NonNull TextView suggestionAndycohn, @NonNull TextView suggestionAstegic,
      @NonNull TextView suggestionCircleback, @NonNull TextView suggestionGmail,
      @NonNull TextView suggestionHotmail, @NonNull TextView suggestionOutlook,
      @NonNull TextView suggestionYahoo, @NonNull TextView title) {
    this.rootView = rootView;
    this.email = email;
    this.optEscLayout = optEscLayout;
    this.separator = separator;
    this.ssoLearnMore = ssoLearnMore;
    this.ssoOptEsc = ssoOptEsc;
    this.suggestionAndycohn = suggestionAndycohn;
    this.suggestionAstegic = suggestionAstegic;
    this.suggestionCircleback = suggestionCircleback;
    this.suggestionGmail = suggestionGmail;
    this.suggestionHotmail = suggestionHotmail;
    this.suggestionOutlook = suggestionOutlook;
    this.suggestionYahoo = suggestionYahoo;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSigCapAccountEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSigCapAccountEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent here only provides layout parameters; the root is added to it below only
    // when attachToParent is true, and that step needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_sig_cap_account_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSigCapAccountEmailBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      // Each lookup first stores its ID in id, so when a check breaks out of the block, id still
      // holds exactly the ID that failed. Example: a layout missing only the check box and the
      // title reports sso_opt_esc, because that lookup runs first.
      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.opt_esc_layout;
      RelativeLayout optEscLayout = ViewBindings.findChildViewById(rootView, id);
      if (optEscLayout == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.sso_learn_more;
      TextView ssoLearnMore = ViewBindings.findChildViewById(rootView, id);
      if (ssoLearnMore == null) {
        break missingId;
      }

      id = R.id.sso_opt_esc;
      CheckBox ssoOptEsc = ViewBindings.findChildViewById(rootView, id);
      if (ssoOptEsc == null) {
        break missingId;
      }

      // The seven suggestion lookups follow in a row. Any one of them missing stops the bind, even
      // when email and the controls above it were found.
      id = R.id.suggestion_andycohn;
      TextView suggestionAndycohn = ViewBindings.findChildViewById(rootView, id);
      if (suggestionAndycohn == null) {
        break missingId;
      }

      id = R.id.suggestion_astegic;
      TextView suggestionAstegic = ViewBindings.findChildViewById(rootView, id);
      if (suggestionAstegic == null) {
        break missingId;
      }

      id = R.id.suggestion_circleback;
      TextView suggestionCircleback = ViewBindings.findChildViewById(rootView, id);
      if (suggestionCircleback == null) {
        break missingId;
      }

      id = R.id.suggestion_gmail;
      TextView suggestionGmail = ViewBindings.findChildViewById(rootView, id);
      if (suggestionGmail == null) {
        break missingId;
      }

      id = R.id.suggestion_hotmail;
      TextView suggestionHotmail = ViewBindings.findChildViewById(rootView, id);
      if (suggestionHotmail == null) {
        break missingId;
      }

      id = R.id.suggestion_outlook;
      TextView suggestionOutlook = ViewBindings.findChildViewById(rootView, id);
      if (suggestionOutlook == null) {
        break missingId;
      }

      id = R.id.suggestion_yahoo;
      TextView suggestionYahoo = ViewBindings.findChildViewById(rootView, id);
      if (suggestionYahoo == null) {
        break missingId;
      }

      // The title is looked up last, so it is reported only when all twelve views before it are
      // present.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups pass. The root cast throws ClassCastException if
      // the root is not a RelativeLayout.
      return new FragmentSigCapAccountEmailBinding((RelativeLayout) rootView, email, optEscLayout,
          separator, ssoLearnMore, ssoOptEsc, suggestionAndycohn, suggestionAstegic,
          suggestionCircleback, suggestionGmail, suggestionHotmail, suggestionOutlook,
          suggestionYahoo, title);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
