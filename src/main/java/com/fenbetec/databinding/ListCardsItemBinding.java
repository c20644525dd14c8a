/*
 * Binds list_cards_item, a CheckableLayout root with thirteen children found by ID: a nested
 * binding for CardCheckBox, three TextViews, eight ImageViews and a RelativeLayout frame. inflate
 * creates the tree and calls bind. bind checks the IDs in a fixed order, wraps CardCheckBox in
 * SimpleListItemMultipleChoiceBinding, and constructs the holder only when every lookup has
 * succeeded.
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

import com.fenbetec.CheckableLayout;
import com.fenbetec.R;

public final class ListCardsItemBinding implements ViewBinding {
  @NonNull
  private final CheckableLayout rootView;

  /**
   * Unlike the other fields, this holds a binding object, not a view; it is built from the view
   * found under R.id.CardCheckBox.
   */
  @NonNull
  public final SimpleListItemMultipleChoiceBinding CardCheckBox;

  @NonNull
  public final TextView Company;

  @NonNull
  public final TextView Date;

  @NonNull
  public final ImageView GoToContacts;

  @NonNull
  public final TextView Name;

  @NonNull
  public final ImageView cardThumbnail;

  @NonNull
  public final ImageView customIcon;

  @NonNull
  public final RelativeLayout frame;

  @NonNull
  public final ImageView jigsawInfo;

  @NonNull
  public final ImageView linkedinInfo;

  @NonNull
  public final ImageView salesforceInfo;

  @NonNull
  public final ImageView sugarInfo;

  @NonNull
  public final ImageView zohoInfo;

  /**
   * Fourteen arguments in the same order as the fields; bind passes them by position, so
   * reordering parameters here needs the same change in bind's return statement.
   */
  private ListCardsItemBinding(@NonNull CheckableLayout rootView,
      @NonNull SimpleListItemMultipleChoiceBinding CardCheckBox, @NonNull TextView Company,
      @NonNull TextView Date, @NonNull ImageView GoToContacts, @NonNull TextView Name,
      @NonNull ImageView cardThumbnail, @NonNull ImageView customIcon,
      @NonNull RelativeLayout frame, @NonNull ImageView jigsawInfo,
      @NonNull ImageView linkedinInfo, @NonNull ImageView salesforceInfo,
      @NonNull ImageView sugarInfo, @NonNull ImageView zohoInfo) {
    this.rootView = rootView;
    this.CardCheckBox = CardCheckBox;
    this.Company = Company;
    this.Date = Date;
    this.GoToContacts = GoToContacts;
    this.Name = Name;
    this.cardThumbnail = cardThumbnail;
    this.customIcon = customIcon;
    this.frame = frame;
    this.jigsawInfo = jigsawInfo;
    this.linkedinInfo = linkedinInfo;
    this.salesforceInfo = salesforceInfo;
    this.sugarInfo = sugarInfo;
    this.zohoInfo = zohoInfo;
  }

  @Override
  @NonNull
  public CheckableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListCardsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListCardsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lends layout params; attachment is the separate addView step, taken only when
    // attachToParent is true and failing with NullPointerException if parent is then null.
    View root = inflater.inflate(R.layout.list_cards_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListCardsItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.CardCheckBox;
      // Looked up as a plain View because the field type is a binding rather than a widget, so no
      // cast to a specific widget happens here.
      View CardCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (CardCheckBox == null) {
        break missingId;
      }
      // The nested bind runs at once, before Company is looked up, so anything it throws surfaces
      // ahead of any later missing ID.
      SimpleListItemMultipleChoiceBinding binding_CardCheckBox = SimpleListItemMultipleChoiceBinding.bind(CardCheckBox);

      id = R.id.Company;
      TextView Company = ViewBindings.findChildViewById(rootView, id);
      if (Company == null) {
        break missingId;
      }

      id = R.id.Date;
      TextView Date = ViewBindings.findChildViewById(rootView, id);
      if (Date == null) {
        break missingId;
      }

      id = R.id.GoToContacts;
      ImageView GoToContacts = ViewBindings.findChildViewById(rootView, id);
      if (GoToContacts == null) {
        break missingId;
      }

      id = R.id.Name;
      TextView Name = ViewBindings.findChildViewById(rootView, id);
      if (Name == null) {
        break missingId;
      }

      id = R.id.cardThumbnail;
      ImageView cardThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (cardThumbnail == null) {
        break missingId;
      }

      id = R.id.custom_icon;
      ImageView customIcon = ViewBindings.findChildViewById(rootView, id);
      if (customIcon == null) {
        break missingId;
      }

      id = R.id.frame;
      // frame is a RelativeLayout inside the CheckableLayout root; it is found like the other
      // children and is not what getRoot returns.
      RelativeLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.jigsawInfo;
      // The five image views ending in Info are checked in the order jigsawInfo, linkedinInfo,
      // salesforceInfo, sugarInfo, zohoInfo; with all five absent, only jigsawInfo is reported.
      ImageView jigsawInfo = ViewBindings.findChildViewById(rootView, id);
      if (jigsawInfo == null) {
        break missingId;
      }

      id = R.id.linkedinInfo;
      ImageView linkedinInfo = ViewBindings.findChildViewById(rootView, id);
      if (linkedinInfo == null) {
        break missingId;
      }

      id = R.id.salesforceInfo;
      ImageView salesforceInfo = ViewBindings.findChildViewById(rootView, id);
      if (salesforceInfo == null) {
        break missingId;
      }

      id = R.id.sugarInfo;
      ImageView sugarInfo = ViewBindings.findChildViewById(rootView, id);
      if (sugarInfo == null) {
        break missingId;
      }

      id = R.id.zohoInfo;
      ImageView zohoInfo = ViewBindings.findChildViewById(rootView, id);
      if (zohoInfo == null) {
        break missingId;
      }

      // Passes binding_CardCheckBox, not the raw view, for the CardCheckBox field; the root is
      // cast to CheckableLayout, which throws ClassCastException for any other root type.
      return new ListCardsItemBinding((CheckableLayout) rootView, binding_CardCheckBox, Company,
          Date, GoToContacts, Name, cardThumbnail, customIcon, frame, jigsawInfo, linkedinInfo,
          salesforceInfo, sugarInfo, zohoInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the resource held in id; e.g. a missing Name view gives "Missing required
    // view with ID: " followed by its package:id/Name resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
