/*
 * Wraps the activity_home layout in typed, final view references so callers reach each widget
 * without calling findViewById themselves. Both inflate overloads inflate the layout and hand the
 * new root to bind. bind looks up each required child ID in a fixed order. It reaches the private
 * constructor only if all of them are found; otherwise it throws a NullPointerException naming the
 * first absent ID. The resulting object never changes after construction, and getRoot returns the
 * RelativeLayout the layout was inflated into.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * Implements ViewBinding so generic code can call getRoot without knowing this layout. Because the
 * constructor is private, inflate and bind are the only ways to get an instance, and each of them
 * fills every field with a non-null view.
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns its concrete RelativeLayout type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView appType;

  /**
   * Each row container and its count, title and arrow views are all looked up from the root
   * independently, not from this container, so the binding does not depend on how they are nested.
   */
  @NonNull
  public final RelativeLayout conferenceContacts;

  @NonNull
  public final TextView conferenceCount;

  @NonNull
  public final ImageView conferenceNext;

  @NonNull
  public final TextView conferenceTitle;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final RelativeLayout emailCapture;

  @NonNull
  public final TextView emailCaptureCount;

  @NonNull
  public final TextView emailCaptureDescription;

  @NonNull
  public final ImageView emailCaptureNext;

  /**
   * Declared as plain View, so any widget class carrying this ID satisfies the binding, but only
   * the generic View API is reachable through it.
   */
  @NonNull
  public final View emailCaptureSeparator;

  @NonNull
  public final TextView emailCaptureTitle;

  @NonNull
  public final ImageView info;

  @NonNull
  public final RelativeLayout launchCircleback;

  @NonNull
  public final ImageView launchCirclebackNext;

  @NonNull
  public final View launchCirclebackSeparator;

  @NonNull
  public final TextView launchCirclebackTitle;

  @NonNull
  public final RelativeLayout manualTranscription;

  @NonNull
  public final TextView manualTranscriptionCount;

  @NonNull
  public final ImageView manualTranscriptionNext;

  @NonNull
  public final TextView manualTranscriptionTitle;

  @NonNull
  public final ImageButton notifications;

  @NonNull
  public final RelativeLayout purchase;

  @NonNull
  public final TextView purchaseText;

  @NonNull
  public final LinearLayout quickScan;

  /**
   * The androidx SwitchCompat class, so the layout must declare that class or a subclass for the
   * typed lookup in bind to succeed.
   */
  @NonNull
  public final SwitchCompat quickScanToggle;

  @NonNull
  public final Button scan;

  /**
   * The androidx.appcompat SearchView, not android.widget.SearchView; a framework SearchView with
   * this ID fails the implicit cast in bind.
   */
  @NonNull
  public final SearchView search;

  @NonNull
  public final ImageButton settings;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleLayout;

  @NonNull
  public final RelativeLayout totalContacts;

  @NonNull
  public final TextView totalContactsCount;

  @NonNull
  public final ImageView totalContactsNext;

  @NonNull
  public final TextView totalContactsTitle;

  /**
   * Only stores references; all validation happens in bind, which is its only caller.
   */
  private ActivityHomeBinding(@NonNull RelativeLayout rootView, @NonNull ImageView appType,
      @NonNull RelativeLayout conferenceContacts, @NonNull TextView conferenceCount,
      @NonNull ImageView conferenceNext, @NonNull TextView conferenceTitle,
      @NonNull FrameLayout container, @NonNull RelativeLayout emailCapture,
      @NonNull TextView emailCaptureCount, @NonNull TextView emailCaptureDescription,
      @NonNull ImageView emailCaptureNext, @NonNull View emailCaptureSeparator,
      @NonNull TextView emailCaptureTitle, @NonNull ImageView info,
      @NonNull RelativeLayout launchCircleback, @NonNull ImageView launchCirclebackNext,
      @NonNull View launchCirclebackSeparator, @NonNull TextView launchCirclebackTitle,
      @NonNull RelativeLayout manualTranscription, @NonNull TextView manualTranscriptionCount,
      @NonNull ImageView manualTranscriptionNext, @NonNull TextView manualTranscriptionTitle,
      @NonNull ImageButton notifications, @NonNull RelativeLayout purchase,
      @NonNull TextView purchaseText, @NonNull LinearLayout quickScan,
      @NonNull SwitchCompat quickScanToggle, @NonNull Button scan, @NonNull SearchView search,
      @NonNull ImageButton settings, @NonNull TextView title, @NonNull RelativeLayout titleLayout,
      @NonNull RelativeLayout totalContacts, @NonNull TextView totalContactsCount,
      @NonNull ImageView totalContactsNext, @NonNull TextView totalContactsTitle) {
    this.rootView = rootView;
    this.appType = appType;
    this.conferenceContacts = conferenceContacts;
    this.conferenceCount = conferenceCount;
    this.conferenceNext = conferenceNext;
    this.conferenceTitle = conferenceTitle;
    this.container = container;
    this.emailCapture = emailCapture;
    this.emailCaptureCount = emailCaptureCount;
    this.emailCaptureDescription = emailCaptureDescription;
    this.emailCaptureNext = emailCaptureNext;
    this.emailCaptureSeparator = emailCaptureSeparator;
    this.emailCaptureTitle = emailCaptureTitle;
    this.info = info;
    this.launchCircleback = launchCircleback;
    this.launchCirclebackNext = launchCirclebackNext;
    this.launchCirclebackSeparator = launchCirclebackSeparator;
    this.launchCirclebackTitle = launchCirclebackTitle;
    this.manualTranscription = manualTranscription;
    this.manualTranscriptionCount = manualTranscriptionCount;
    this.manualTranscriptionNext = manualTranscriptionNext;
    this.manualTranscriptionTitle = manualTranscriptionTitle;
    this.notifications = notifications;
    this.purchase = purchase;
    this.purchaseText = purchaseText;
    this.quickScan = quickScan;
    this.quickScanToggle = quickScanToggle;
    this.scan = scan;
    this.search = search;
    this.settings = settings;
    this.title = title;
    this.titleLayout = titleLayout;
    this.totalContacts = totalContacts;
    this.totalContactsCount = totalContactsCount;
    this.totalContactsNext = totalContactsNext;
    this.totalContactsTitle = totalContactsTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same root on every call; this is the view a caller hands to setContentView or
    // adds to a hierarchy.
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no layout params derived from a parent and
    // is attached nowhere; the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so LayoutInflater returns the layout's
    // own root rather than the parent, while a non-null parent still supplies the root's layout
    // params.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Whether or not the root was attached, it goes through the same validation in bind.
    return bind(root);
  }

  /**
   * Can also wrap a view inflated elsewhere, for instance by setContentView with the layout ID;
   * that view must be a RelativeLayout containing every ID checked below.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still holds the ID that was not found. It is
    // declared outside the labeled block so the error path after the block can read it.
    int id;
    // The labeled block gives every failed lookup a single exit: a break skips the return and
    // lands on the one throw below, instead of one throw per view.
    missingId: {
      id = R.id.app_type;
      // findChildViewById is generic in its return type, so the cast to ImageView happens on this
      // assignment. A view with this ID but an unrelated class throws ClassCastException instead
      // of breaking out. The search covers only the root's descendants, so an ID set on the root
      // itself never matches.
      ImageView appType = ViewBindings.findChildViewById(rootView, id);
      // Checks run in this fixed order, so when several IDs are absent only the first is reported.
      // For example, if both app_type and info are missing, the message names app_type.
      if (appType == null) {
        break missingId;
      }

      id = R.id.conference_contacts;
      RelativeLayout conferenceContacts = ViewBindings.findChildViewById(rootView, id);
      if (conferenceContacts == null) {
        break missingId;
      }

      id = R.id.conference_count;
      TextView conferenceCount = ViewBindings.findChildViewById(rootView, id);
      if (conferenceCount == null) {
        break missingId;
      }

      id = R.id.conference_next;
      ImageView conferenceNext = ViewBindings.findChildViewById(rootView, id);
      if (conferenceNext == null) {
        break missingId;
      }

      id = R.id.conference_title;
      TextView conferenceTitle = ViewBindings.findChildViewById(rootView, id);
      if (conferenceTitle == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.email_capture;
      RelativeLayout emailCapture = ViewBindings.findChildViewById(rootView, id);
      if (emailCapture == null) {
        break missingId;
      }

      id = R.id.email_capture_count;
      TextView emailCaptureCount = ViewBindings.findChildViewById(rootView, id);
      if (emailCaptureCount == null) {
        break missingId;
      }

      id = R.id.email_capture_description;
      TextView emailCaptureDescription = ViewBindings.findChildViewById(rootView, id);
      if (emailCaptureDescription == null) {
        break missingId;
      }

      id = R.id.email_capture_next;
      ImageView emailCaptureNext = ViewBindings.findChildViewById(rootView, id);
      if (emailCaptureNext == null) {
        break missingId;
      }

      id = R.id.email_capture_separator;
      View emailCaptureSeparator = ViewBindings.findChildViewById(rootView, id);
      if (emailCaptureSeparator == null) {
        break missingId;
      }

      id = R.id.email_capture_title;
      TextView emailCaptureTitle = ViewBindings.findChildViewById(rootView, id);
      if (emailCaptureTitle == null) {
        break missingId;
      }

      id = R.id.info;
      ImageView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.launch_circleback;
      RelativeLayout launchCircleback = ViewBindings.findChildViewById(rootView, id);
      if (launchCircleback == null) {
        break missingId;
      }

      id = R.id.launch_circleback_next;
      ImageView launchCirclebackNext = ViewBindings.findChildViewById(rootView, id);
      if (launchCirclebackNext == null) {
        break missingId;
      }

      id = R.id.launch_circleback_separator;
      View launchCirclebackSeparator = ViewBindings.findChildViewById(rootView, id);
      if (launchCirclebackSeparator == null) {
        break missingId;
      }

      id = R.id.launch_circleback_title;
      TextView launchCirclebackTitle = ViewBindings.findChildViewById(rootView, id);
      if (launchCirclebackTitle == null) {
        break missingId;
      }

      id = R.id.manual_transcription;
      RelativeLayout manualTranscription = ViewBindings.findChildViewById(rootView, id);
      if (manualTranscription == null) {
        break missingId;
      }

      id = R.id.manual_transcription_count;
      TextView manualTranscriptionCount = ViewBindings.findChildViewById(rootView, id);
      if (manualTranscriptionCount == null) {
        break missingId;
      }

      id = R.id.manual_transcription_next;
      ImageView manualTranscriptionNext = ViewBindings.findChildViewById(rootView, id);
      if (manualTranscriptionNext == null) {
        break missingId;
      }

      id = R.id.manual_transcription_title;
      TextView manualTranscriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (manualTranscriptionTitle == null) {
        break missingId;
      }

      id = R.id.notifications;
      ImageButton notifications = ViewBindings.findChildViewById(rootView, id);
      if (notifications == null) {
        break missingId;
      }

      id = R.id.purchase;
      RelativeLayout purchase = ViewBindings.findChildViewById(rootView, id);
      if (purchase == null) {
        break missingId;
      }

      id = R.id.purchase_text;
      TextView purchaseText = ViewBindings.findChildViewById(rootView, id);
      if (purchaseText == null) {
        break missingId;
      }

      id = R.id.quickScan;
      LinearLayout quickScan = ViewBindings.findChildViewById(rootView, id);
      if (quickScan == null) {
        break missingId;
      }

      id = R.id.quickScanToggle;
      SwitchCompat quickScanToggle = ViewBindings.findChildViewById(rootView, id);
      if (quickScanToggle == null) {
        break missingId;
      }

      id = R.id.scan;
      Button scan = ViewBindings.findChildViewById(rootView, id);
      if (scan == null) {
        break missingId;
      }

      id = R.id.search;
      SearchView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.settings;
      ImageButton settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_layout;
      RelativeLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.total_contacts;
      RelativeLayout totalContacts = ViewBindings.findChildViewById(rootView, id);
      if (totalContacts == null) {
        break missingId;
      }

      id = R.id.total_contacts_count;
      TextView totalContactsCount = ViewBindings.findChildViewById(rootView, id);
      if (totalContactsCount == null) {
        break missingId;
      }

      id = R.id.total_contacts_next;
      ImageView totalContactsNext = ViewBindings.findChildViewById(rootView, id);
      if (totalContactsNext == null) {
        break missingId;
      }

      id = R.id.total_contacts_title;
      TextView totalContactsTitle = ViewBindings.findChildViewById(rootView, id);
      if (totalContactsTitle == null) {
        break missingId;
      }

      // Reached only when every lookup has succeeded. The root is cast to RelativeLayout here,
      // after all child checks, so a root of the wrong type shows up as ClassCastException only
      // once every child is present.
      return new ActivityHomeBinding((RelativeLayout) rootView, appType, conferenceContacts,
          conferenceCount, conferenceNext, conferenceTitle, container, emailCapture,
          emailCaptureCount, emailCaptureDescription, emailCaptureNext, emailCaptureSeparator,
          emailCaptureTitle, info, launchCircleback, launchCirclebackNext, launchCirclebackSeparator,
          launchCirclebackTitle, manualTranscription, manualTranscriptionCount, manualTranscriptionNext,
          manualTranscriptionTitle, notifications, purchase, purchaseText, quickScan, quickScanToggle,
          scan, search, settings, title, titleLayout, totalContacts, totalContactsCount,
          totalContactsNext, totalContactsTitle);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, so the message ends
    // with something like id/app_type rather than a raw integer. If this view's Resources cannot
    // resolve the ID, it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers of bind and inflate need no throws clause, and the error surfaces
    // where the binding is created rather than on later field use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
