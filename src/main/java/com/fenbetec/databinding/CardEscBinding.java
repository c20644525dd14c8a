/*
 * Binds the card_esc layout: a RelativeLayout root with fourteen required descendants. They are
 * three LinearLayouts, a second RelativeLayout, seven TextViews, two ImageViews and a plain View.
 * inflate passes the new tree to bind, which looks each id up in alphabetical order of id names
 * and builds the holder only when all fourteen exist. The first missing id in that order becomes
 * the message of a NullPointerException, so one call reports at most one missing view.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class CardEscBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout cardContent;

  @NonNull
  public final ImageView checkbox;

  @NonNull
  public final ImageView dogEar;

  @NonNull
  public final TextView emailLabel;

  @NonNull
  public final TextView emailValue;

  /**
   * A RelativeLayout inside the RelativeLayout root; it is a separate view from rootView, which is
   * what getRoot returns.
   */
  @NonNull
  public final RelativeLayout escCardBackgroundContainer;

  @NonNull
  public final LinearLayout escCardJobContent;

  /**
   * Declared as a plain View, so the lookup accepts whatever view class carries this id.
   */
  @NonNull
  public final View gutter;

  @NonNull
  public final TextView jobCompany;

  @NonNull
  public final TextView jobLabel;

  @NonNull
  public final TextView jobTitle;

  @NonNull
  public final LinearLayout mainCardContent;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView updateCount;

  private CardEscBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout cardContent,
      @NonNull ImageView checkbox, @NonNull ImageView dogEar, @NonNull TextView emailLabel,
      @NonNull TextView emailValue, @NonNull RelativeLayout escCardBackgroundContainer,
      @NonNull LinearLayout escCardJobContent, @NonNull View gutter, @NonNull TextView jobCompany,
      @NonNull TextView jobLabel, @NonNull TextView jobTitle,
      @NonNull LinearLayout mainCardContent, @NonNull TextView name,
      @NonNull TextView updateCount) {
    this.rootView = rootView;
    this.cardContent = cardContent;
    this.checkbox = checkbox;
    this.dogEar = dogEar;
    this.emailLabel = emailLabel;
    this.emailValue = emailValue;
    this.escCardBackgroundContainer = escCardBackgroundContainer;
    this.escCardJobContent = escCardJobContent;
    this.gutter = gutter;
    this.jobCompany = jobCompany;
    this.jobLabel = jobLabel;
    this.jobTitle = jobTitle;
    this.mainCardContent = mainCardContent;
    this.name = name;
    this.updateCount = updateCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardEscBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardEscBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated detached even when attachToParent is true. The explicit addView below
    // attaches it before bind runs, and in that case parent must be non-null.
    View root = inflater.inflate(R.layout.card_esc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardEscBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checks run in alphabetical id order. Example: with both gutter and name absent, gutter is
      // checked eighth and name thirteenth, so the exception names gutter.
      id = R.id.card_content;
      LinearLayout cardContent = ViewBindings.findChildViewById(rootView, id);
      if (cardContent == null) {
        break missingId;
      }

      id = R.id.checkbox;
      ImageView checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      // Each lookup casts to the declared local type, so a view with this id but of another class
      // throws ClassCastException instead of breaking out.
      id = R.id.dog_ear;
      ImageView dogEar = ViewBindings.findChildViewById(rootView, id);
      if (dogEar == null) {
        break missingId;
      }

      id = R.id.email_label;
      TextView emailLabel = ViewBindings.findChildViewById(rootView, id);
      if (emailLabel == null) {
        break missingId;
      }

      id = R.id.email_value;
      TextView emailValue = ViewBindings.findChildViewById(rootView, id);
      if (emailValue == null) {
        break missingId;
      }

      id = R.id.esc_card_background_container;
      RelativeLayout escCardBackgroundContainer = ViewBindings.findChildViewById(rootView, id);
      if (escCardBackgroundContainer == null) {
        break missingId;
      }

      id = R.id.esc_card_job_content;
      LinearLayout escCardJobContent = ViewBindings.findChildViewById(rootView, id);
      if (escCardJobContent == null) {
        break missingId;
      }

      id = R.id.gutter;
      View gutter = ViewBindings.findChildViewById(rootView, id);
      if (gutter == null) {
        break missingId;
      }

      id = R.id.job_company;
      TextView jobCompany = ViewBindings.findChildViewById(rootView, id);
      if (jobCompany == null) {
        break missingId;
      }

      id = R.id.job_label;
      TextView jobLabel = ViewBindings.findChildViewById(rootView, id);
      if (jobLabel == null) {
        break missingId;
      }

      id = R.id.job_title;
      TextView jobTitle = ViewBindings.findChildViewById(rootView, id);
      if (jobTitle == null) {
        break missingId;
      }

      id = R.id.main_card_content;
      LinearLayout mainCardContent = ViewBindings.findChildViewById(rootView, id);
      if (mainCardContent == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.update_count;
      TextView updateCount = ViewBindings.findChildViewById(rootView, id);
      if (updateCount == null) {
        break missingId;
      }

      // Positional arguments must stay in the constructor's order. Many are TextViews or
      // LinearLayouts, so a swap still compiles but puts the wrong views in the fields.
      return new CardEscBinding((RelativeLayout) rootView, cardContent, checkbox, dogEar, emailLabel,
          emailValue, escCardBackgroundContainer, escCardJobContent, gutter, jobCompany, jobLabel,
          jobTitle, mainCardContent, name, updateCount);
    }
    // Reached only via a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
