/*
 * Wraps an inflated item_card_layout row of the cards list and exposes its eight child views as
 * fields. Both inflate forms inflate the layout and pass the root to bind. bind finds each child
 * by id in a fixed order, casts the root to RelativeLayout and returns the binding; the first id
 * it cannot find ends the search with an exception naming it.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * Binds item_card_layout, one card row of the cards list. Every field is non-null once bind
 * returns.
 */
public final class ItemCardLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot. A layout whose root is not a RelativeLayout fails in bind at the cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final TextView company;

  @NonNull
  public final TextView date;

  @NonNull
  public final ImageView more;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView salesforce;

  @NonNull
  public final ImageView selection;

  @NonNull
  public final TextView status;

  private ItemCardLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView cardImage,
      @NonNull TextView company, @NonNull TextView date, @NonNull ImageView more,
      @NonNull TextView name, @NonNull ImageView salesforce, @NonNull ImageView selection,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.company = company;
    this.date = date;
    this.more = more;
    this.name = name;
    this.salesforce = salesforce;
    this.selection = selection;
    this.status = status;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the row is attached nowhere and its root's layout attributes have no
   * container to apply to.
   */
  @NonNull
  public static ItemCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attach false and then added by hand, so the view passed to bind is the
    // row root rather than the parent. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_card_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id before searching the root's descendants. A null result breaks out
    // with id still on that view, so with both more and status missing, more is reported, as it is
    // searched first.
    missingId: {
      id = R.id.cardImage;
      ImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.company;
      TextView company = ViewBindings.findChildViewById(rootView, id);
      if (company == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.more;
      ImageView more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.salesforce;
      ImageView salesforce = ViewBindings.findChildViewById(rootView, id);
      if (salesforce == null) {
        break missingId;
      }

      id = R.id.selection;
      ImageView selection = ViewBindings.findChildViewById(rootView, id);
      if (selection == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      return new ItemCardLayoutBinding((RelativeLayout) rootView, cardImage, company, date, more,
          name, salesforce, selection, status);
    }
    // getResourceName gives the id as package:id/entry, which goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
