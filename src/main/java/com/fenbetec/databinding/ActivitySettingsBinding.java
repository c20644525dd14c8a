/*
 * Holds typed references to the views of the activity_settings layout, so callers can reach the
 * backup date, size and title labels, the description, the drive-controls row and the backup and
 * restore buttons without doing their own lookups. Both inflate overloads build the view tree and
 * pass it to bind. bind finds each required child by ID, casts the root and throws if any child is
 * absent. Every field is final and set once by the private constructor, so a binding stays tied to
 * the one tree it was built from.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView backupDate;

  @NonNull
  public final TextView backupSize;

  @NonNull
  public final TextView backupTitle;

  /**
   * container is the same object as rootView: bind casts the root for both, so it is not a
   * separate child view.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final TextView description;

  @NonNull
  public final LinearLayout driveControls;

  @NonNull
  public final Button settingsBackup;

  @NonNull
  public final Button settingsRestore;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked every
   * argument.
   */
  private ActivitySettingsBinding(@NonNull FrameLayout rootView, @NonNull TextView backupDate,
      @NonNull TextView backupSize, @NonNull TextView backupTitle, @NonNull FrameLayout container,
      @NonNull TextView description, @NonNull LinearLayout driveControls,
      @NonNull Button settingsBackup, @NonNull Button settingsRestore) {
    this.rootView = rootView;
    this.backupDate = backupDate;
    this.backupSize = backupSize;
    this.backupTitle = backupTitle;
    this.container = container;
    this.description = description;
    this.driveControls = driveControls;
    this.settingsBackup = settingsBackup;
    this.settingsRestore = settingsRestore;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the inflater build layout params from the
    // parent without adding the view. The add then happens below only when asked. With
    // attachToParent true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID being tried, so a null lookup breaks out with id naming that view.
    // Lookups run in field order, so only the first absent view is reported: if backupSize and
    // description are both missing, the message names backupSize.
    missingId: {
      id = R.id.backupDate;
      TextView backupDate = ViewBindings.findChildViewById(rootView, id);
      if (backupDate == null) {
        break missingId;
      }

      id = R.id.backupSize;
      TextView backupSize = ViewBindings.findChildViewById(rootView, id);
      if (backupSize == null) {
        break missingId;
      }

      id = R.id.backupTitle;
      TextView backupTitle = ViewBindings.findChildViewById(rootView, id);
      if (backupTitle == null) {
        break missingId;
      }

      // container needs no lookup because the root itself fills it. A root that is not a
      // FrameLayout throws ClassCastException here.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.driveControls;
      LinearLayout driveControls = ViewBindings.findChildViewById(rootView, id);
      if (driveControls == null) {
        break missingId;
      }

      id = R.id.settingsBackup;
      Button settingsBackup = ViewBindings.findChildViewById(rootView, id);
      if (settingsBackup == null) {
        break missingId;
      }

      id = R.id.settingsRestore;
      Button settingsRestore = ViewBindings.findChildViewById(rootView, id);
      if (settingsRestore == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((FrameLayout) rootView, backupDate, backupSize,
          backupTitle, container, description, driveControls, settingsBackup, settingsRestore);
    }
    // Reached only through a break, with id still set to the ID that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
