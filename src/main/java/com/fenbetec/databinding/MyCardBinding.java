/*
 * Gives typed access to the my_card layout: inflate builds the tree, bind finds twenty-one child
 * views by id and pairs them with the RelativeLayout root, and the binding exposes them as final
 * public fields. The lookups run in a fixed order and stop at the first absent view, so a binding
 * exists only when every one was found. topLayout is not searched for; it is the root itself, so
 * getRoot() and topLayout return the same object.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class MyCardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView addEmail;

  @NonNull
  public final TextView addPhone;

  @NonNull
  public final TextView addWeb;

  @NonNull
  public final TextView addaddress;

  @NonNull
  public final LinearLayout addresscontainer;

  @NonNull
  public final LinearLayout addresslayout;

  @NonNull
  public final TextView addsocial;

  @NonNull
  public final EditText company;

  @NonNull
  public final LinearLayout emailcontainer;

  @NonNull
  public final LinearLayout emaillayout;

  @NonNull
  public final LinearLayout joblayout;

  @NonNull
  public final EditText name;

  @NonNull
  public final LinearLayout nameLayout;

  @NonNull
  public final LinearLayout phonecontainer;

  @NonNull
  public final LinearLayout phonelayout;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final LinearLayout socialcontainer;

  @NonNull
  public final LinearLayout sociallayout;

  @NonNull
  public final EditText title;

  /**
   * Same object as rootView, because bind takes it by casting the root rather than by searching,
   * so it can never be the view reported as missing.
   */
  @NonNull
  public final RelativeLayout topLayout;

  @NonNull
  public final LinearLayout webcontainer;

  @NonNull
  public final LinearLayout weblayout;

  /**
   * Private, so bind is the only way to build a binding, and the views passed in are the ones bind
   * has already checked for null.
   */
  private MyCardBinding(@NonNull RelativeLayout rootView, @NonNull TextView addEmail,
      @NonNull TextView addPhone, @NonNull TextView addWeb, @NonNull TextView addaddress,
      @NonNull LinearLayout addresscontainer, @NonNull LinearLayout addresslayout,
      @NonNull TextView addsocial, @NonNull EditText company, @NonNull LinearLayout emailcontainer,
      @NonNull LinearLayout emaillayout, @NonNull LinearLayout joblayout, @NonNull EditText name,
      @NonNull LinearLayout nameLayout, @NonNull LinearLayout phonecontainer,
      @NonNull LinearLayout phonelayout, @NonNull ImageView photo,
      @NonNull LinearLayout socialcontainer, @NonNull LinearLayout sociallayout,
      @NonNull EditText title, @NonNull RelativeLayout topLayout,
      @NonNull LinearLayout webcontainer, @NonNull LinearLayout weblayout) {
    this.rootView = rootView;
    this.addEmail = addEmail;
    this.addPhone = addPhone;
    this.addWeb = addWeb;
    this.addaddress = addaddress;
    this.addresscontainer = addresscontainer;
    this.addresslayout = addresslayout;
    this.addsocial = addsocial;
    this.company = company;
    this.emailcontainer = emailcontainer;
    this.emaillayout = emaillayout;
    this.joblayout = joblayout;
    this.name = name;
    this.nameLayout = nameLayout;
    this.phonecontainer = phonecontainer;
    this.phonelayout = phonelayout;
    this.photo = photo;
    this.socialcontainer = socialcontainer;
    this.sociallayout = sociallayout;
    this.title = title;
    this.topLayout = topLayout;
    this.webcontainer = webcontainer;
    this.weblayout = weblayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes get no container to build layout params
    // from, and the root stays detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; parent only shapes the root's layout params
    // here, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.my_card, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind, so if bind throws for a missing view, the root has already
    // been added to parent.
    return bind(root);
  }

  @NonNull
  public static MyCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each failed lookup breaks out of this block with id still holding the id just tried; only
    // the success path returns from inside it.
    missingId: {
      id = R.id.addEmail;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment;
      // a view of another type under this id throws ClassCastException instead of breaking out.
      TextView addEmail = ViewBindings.findChildViewById(rootView, id);
      if (addEmail == null) {
        break missingId;
      }

      id = R.id.addPhone;
      TextView addPhone = ViewBindings.findChildViewById(rootView, id);
      if (addPhone == null) {
        break missingId;
      }

      id = R.id.addWeb;
      TextView addWeb = ViewBindings.findChildViewById(rootView, id);
      if (addWeb == null) {
        break missingId;
      }

      id = R.id.addaddress;
      TextView addaddress = ViewBindings.findChildViewById(rootView, id);
      if (addaddress == null) {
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

      id = R.id.addsocial;
      TextView addsocial = ViewBindings.findChildViewById(rootView, id);
      if (addsocial == null) {
        break missingId;
      }

      id = R.id.company;
      // company, name and title are taken as EditText here, so the layout must use EditText, or a
      // subclass, for those ids.
      EditText company = ViewBindings.findChildViewById(rootView, id);
      if (company == null) {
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

      id = R.id.joblayout;
      LinearLayout joblayout = ViewBindings.findChildViewById(rootView, id);
      if (joblayout == null) {
        break missingId;
      }

      id = R.id.name;
      EditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.nameLayout;
      LinearLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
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

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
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

      id = R.id.title;
      EditText title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Leaves id unchanged, since no lookup happens; a root that is not a RelativeLayout throws
      // ClassCastException here, before webcontainer and weblayout are searched.
      RelativeLayout topLayout = (RelativeLayout) rootView;

      // The lookups after the root cast still set id first, so a miss in webcontainer or weblayout
      // is reported under its own id.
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

      // Reached only once all twenty-one lookups have succeeded; rootView is cast again and passed
      // as the root, next to the topLayout taken from that same object.
      return new MyCardBinding((RelativeLayout) rootView, addEmail, addPhone, addWeb, addaddress,
          addresscontainer, addresslayout, addsocial, company, emailcontainer, emaillayout,
          joblayout, name, nameLayout, phonecontainer, phonelayout, photo, socialcontainer,
          sociallayout, title, topLayout, webcontainer, weblayout);
    }
    // getResourceName turns the numeric id into its package:type/entry form; if every view up to
    // emaillayout is found but joblayout is not, id holds R.id.joblayout and the message ends in
    // id/joblayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
