/*
 * Gives typed access to the views of the settings layout: inflate builds the view tree from
 * R.layout.settings and hands its root to bind, which finds each required child by ID and stores
 * it in a final field. The root must be a RelativeLayout and is exposed both through getRoot and
 * through topLayout. If a required child is absent, bind stops at the first one and throws with
 * that child's resource name, so a binding is only built when all fifteen looked-up views are
 * present.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class SettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout emailcontainer;

  @NonNull
  public final TextView evernoteSetting;

  @NonNull
  public final LinearLayout featureLaqyout;

  @NonNull
  public final LinearLayout featurecontainer;

  @NonNull
  public final TextView jigsawSetting;

  @NonNull
  public final TextView language;

  @NonNull
  public final TextView linkedinSetting;

  @NonNull
  public final TextView manualtransSetting;

  @NonNull
  public final TextView myinfoSetting;

  @NonNull
  public final LinearLayout personallayout;

  @NonNull
  public final TextView quickintroSetting;

  @NonNull
  public final LinearLayout scanLayout;

  @NonNull
  public final TextView sfSetting;

  @NonNull
  public final TextView sugarSetting;

  @NonNull
  public final RelativeLayout topLayout;

  @NonNull
  public final TextView websyncSetting;

  /**
   * Only bind calls this, after every lookup has succeeded; rootView and topLayout receive the
   * same RelativeLayout.
   */
  private SettingsBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout emailcontainer,
      @NonNull TextView evernoteSetting, @NonNull LinearLayout featureLaqyout,
      @NonNull LinearLayout featurecontainer, @NonNull TextView jigsawSetting,
      @NonNull TextView language, @NonNull TextView linkedinSetting,
      @NonNull TextView manualtransSetting, @NonNull TextView myinfoSetting,
      @NonNull LinearLayout personallayout, @NonNull TextView quickintroSetting,
      @NonNull LinearLayout scanLayout, @NonNull TextView sfSetting,
      @NonNull TextView sugarSetting, @NonNull RelativeLayout topLayout,
      @NonNull TextView websyncSetting) {
    this.rootView = rootView;
    this.emailcontainer = emailcontainer;
    this.evernoteSetting = evernoteSetting;
    this.featureLaqyout = featureLaqyout;
    this.featurecontainer = featurecontainer;
    this.jigsawSetting = jigsawSetting;
    this.language = language;
    this.linkedinSetting = linkedinSetting;
    this.manualtransSetting = manualtransSetting;
    this.myinfoSetting = myinfoSetting;
    this.personallayout = personallayout;
    this.quickintroSetting = quickintroSetting;
    this.scanLayout = scanLayout;
    this.sfSetting = sfSetting;
    this.sugarSetting = sugarSetting;
    this.topLayout = topLayout;
    this.websyncSetting = websyncSetting;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given the parent but is always told not to attach, so the root can take
    // layout params from that parent; the explicit addView afterwards does the attaching, so
    // attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each child is cast to its local variable's type by the generic lookup, so a view with the
   * right ID but another class fails with a ClassCastException rather than the missing-view error.
   */
  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be named in the error.
    int id;
    // A failed lookup breaks out of this labeled block and skips the return, so control reaches
    // the throw below with id still holding the ID that was not found.
    missingId: {
      // Lookups run in this fixed order; for example, if both evernote_setting and sugar_setting
      // are absent, the checks stop at evernote_setting and only that name is reported.
      id = R.id.emailcontainer;
      LinearLayout emailcontainer = ViewBindings.findChildViewById(rootView, id);
      if (emailcontainer == null) {
        break missingId;
      }

      id = R.id.evernote_setting;
      TextView evernoteSetting = ViewBindings.findChildViewById(rootView, id);
      if (evernoteSetting == null) {
        break missingId;
      }

      id = R.id.featureLaqyout;
      LinearLayout featureLaqyout = ViewBindings.findChildViewById(rootView, id);
      if (featureLaqyout == null) {
        break missingId;
      }

      id = R.id.featurecontainer;
      LinearLayout featurecontainer = ViewBindings.findChildViewById(rootView, id);
      if (featurecontainer == null) {
        break missingId;
      }

      id = R.id.jigsaw_setting;
      TextView jigsawSetting = ViewBindings.findChildViewById(rootView, id);
      if (jigsawSetting == null) {
        break missingId;
      }

      id = R.id.language;
      TextView language = ViewBindings.findChildViewById(rootView, id);
      if (language == null) {
        break missingId;
      }

      id = R.id.linkedin_setting;
      TextView linkedinSetting = ViewBindings.findChildViewById(rootView, id);
      if (linkedinSetting == null) {
        break missingId;
      }

      id = R.id.manualtrans_setting;
      TextView manualtransSetting = ViewBindings.findChildViewById(rootView, id);
      if (manualtransSetting == null) {
        break missingId;
      }

      id = R.id.myinfo_setting;
      TextView myinfoSetting = ViewBindings.findChildViewById(rootView, id);
      if (myinfoSetting == null) {
        break missingId;
      }

      id = R.id.personallayout;
      LinearLayout personallayout = ViewBindings.findChildViewById(rootView, id);
      if (personallayout == null) {
        break missingId;
      }

      id = R.id.quickintro_setting;
      TextView quickintroSetting = ViewBindings.findChildViewById(rootView, id);
      if (quickintroSetting == null) {
        break missingId;
      }

      id = R.id.scanLayout;
      LinearLayout scanLayout = ViewBindings.findChildViewById(rootView, id);
      if (scanLayout == null) {
        break missingId;
      }

      id = R.id.sf_setting;
      TextView sfSetting = ViewBindings.findChildViewById(rootView, id);
      if (sfSetting == null) {
        break missingId;
      }

      id = R.id.sugar_setting;
      TextView sugarSetting = ViewBindings.findChildViewById(rootView, id);
      if (sugarSetting == null) {
        break missingId;
      }

      // The top layout is the root itself, not a child lookup, so it needs no null check, but a
      // root of another class makes this cast throw ClassCastException.
      RelativeLayout topLayout = (RelativeLayout) rootView;

      // websync_setting is checked last; only once it is found are all fifteen children known to
      // be present.
      id = R.id.websync_setting;
      TextView websyncSetting = ViewBindings.findChildViewById(rootView, id);
      if (websyncSetting == null) {
        break missingId;
      }

      return new SettingsBinding((RelativeLayout) rootView, emailcontainer, evernoteSetting,
          featureLaqyout, featurecontainer, jigsawSetting, language, linkedinSetting,
          manualtransSetting, myinfoSetting, personallayout, quickintroSetting, scanLayout,
          sfSetting, sugarSetting, topLayout, websyncSetting);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message names
    // the missing view readably instead of as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
