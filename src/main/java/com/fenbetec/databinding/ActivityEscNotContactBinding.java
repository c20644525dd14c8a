/*
 * Binds the activity_esc_not_contact layout: a RelativeLayout root, exposed both through getRoot
 * and as container, plus eleven required children, including five numbered text items, a comments
 * field and a submit button. The inflate overloads create the tree and call bind. bind casts the
 * root, then looks up each child by id in declaration order and builds the binding only when all
 * of them are present. A missing child stops the lookups and is reported by its full resource name
 * in a NullPointerException.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivityEscNotContactBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as the private root; bind assigns both from one cast.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final TextView escNotContactAdditionalComments;

  @NonNull
  public final EditText escNotContactComments;

  @NonNull
  public final TextView escNotContactFooter;

  /**
   * Items 0 to 4 are five separate fields, each with its own id, not an array, so adding an item
   * means a new field, a constructor parameter and a lookup.
   */
  @NonNull
  public final TextView escNotContactItem0;

  @NonNull
  public final TextView escNotContactItem1;

  @NonNull
  public final TextView escNotContactItem2;

  @NonNull
  public final TextView escNotContactItem3;

  @NonNull
  public final TextView escNotContactItem4;

  @NonNull
  public final Button escNotContactSubmit;

  @NonNull
  public final TextView escNotContactTitle;

  private ActivityEscNotContactBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container, @NonNull TextView escNotContactAdditionalComments,
      @NonNull EditText escNotContactComments, @NonNull TextView escNotContactFooter,
      @NonNull TextView escNotContactItem0, @NonNull TextView escNotContactItem1,
      @NonNull TextView escNotContactItem2, @NonNull TextView escNotContactItem3,
      @NonNull TextView escNotContactItem4, @NonNull Button escNotContactSubmit,
      @NonNull TextView escNotContactTitle) {
    this.rootView = rootView;
    this.container = container;
    this.escNotContactAdditionalComments = escNotContactAdditionalComments;
    this.escNotContactComments = escNotContactComments;
    this.escNotContactFooter = escNotContactFooter;
    this.escNotContactItem0 = escNotContactItem0;
    this.escNotContactItem1 = escNotContactItem1;
    this.escNotContactItem2 = escNotContactItem2;
    this.escNotContactItem3 = escNotContactItem3;
    this.escNotContactItem4 = escNotContactItem4;
    this.escNotContactSubmit = escNotContactSubmit;
    this.escNotContactTitle = escNotContactTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEscNotContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEscNotContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching happens on the next line and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_esc_not_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEscNotContactBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of the wrong type fails with ClassCastException
      // even when children are also missing; the RelativeLayout cast at construction then
      // succeeds, since it is the same object.
      RelativeLayout container = (RelativeLayout) rootView;

      // This is the first lookup; because id is reassigned before each search, the order here
      // decides which missing child is reported when several are absent.
      id = R.id.esc_not_contact_additional_comments;
      TextView escNotContactAdditionalComments = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactAdditionalComments == null) {
        break missingId;
      }

      id = R.id.esc_not_contact_comments;
      EditText escNotContactComments = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactComments == null) {
        break missingId;
      }

      id = R.id.esc_not_contact_footer;
      TextView escNotContactFooter = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactFooter == null) {
        break missingId;
      }

      // Items are checked from 0 upward, so with items 1 and 3 both missing the message names item
      // 1.
      id = R.id.esc_not_contact_item_0;
      TextView escNotContactItem0 = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactItem0 == null) {
        break missingId;
      }

      id = R.id.esc_not_contact_item_1;
      TextView escNotContactItem1 = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactItem1 == null) {
        break missingId;
      }

      id = R.id.esc_not_contact_item_2;
      TextView escNotContactItem2 = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactItem2 == null) {
        break missingId;
      }

      id = R.id.esc_not_contact_item_3;
      TextView escNotContactItem3 = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactItem3 == null) {
        break missingId;
      }

      id = R.id.esc_not_contact_item_4;
      TextView escNotContactItem4 = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactItem4 == null) {
        break missingId;
      }

      id = R.id.esc_not_contact_submit;
      // Declared as Button, so the view with this id must be a Button or a subclass, or the
      // assignment throws ClassCastException instead of taking the missing-id path.
      Button escNotContactSubmit = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactSubmit == null) {
        break missingId;
      }

      id = R.id.esc_not_contact_title;
      TextView escNotContactTitle = ViewBindings.findChildViewById(rootView, id);
      if (escNotContactTitle == null) {
        break missingId;
      }

      // Reached only after all ten id lookups succeed; container is the root cast at the start.
      return new ActivityEscNotContactBinding((RelativeLayout) rootView, container,
          escNotContactAdditionalComments, escNotContactComments, escNotContactFooter,
          escNotContactItem0, escNotContactItem1, escNotContactItem2, escNotContactItem3,
          escNotContactItem4, escNotContactSubmit, escNotContactTitle);
    }
    // id holds the first failed lookup, for example com.fenbetec:id/esc_not_contact_submit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
