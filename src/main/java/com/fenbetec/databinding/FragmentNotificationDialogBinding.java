/*
 * Wraps the view tree of the fragment_notification_dialog layout in one object with a final field
 * for each of twelve child views: the back and close images, a notification list with its
 * empty-state image, and a set of descriptive title, date, description, scroll view and link
 * button views. inflate builds the tree and hands the root to bind, which finds every child by id
 * in a fixed order and either returns the complete holder or throws on the first absent one.
 * Instances come only from bind, since the constructor is private, so no field of a returned
 * object is ever null. Callers take getRoot as the dialog's content view and act on the fields
 * directly.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class FragmentNotificationDialogBinding implements ViewBinding {
  /**
   * Private and returned through getRoot typed as RelativeLayout, the class of the layout's root.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final ImageView close;

  @NonNull
  public final TextView descriptiveDate;

  @NonNull
  public final TextView descriptiveDescription;

  @NonNull
  public final ScrollView descriptiveScrollView;

  @NonNull
  public final TextView descriptiveTitle;

  @NonNull
  public final RelativeLayout descriptiveTitleLayout;

  @NonNull
  public final Button descriptiveViewLink;

  @NonNull
  public final ImageView noNotification;

  @NonNull
  public final ListView notificationList;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleLayout;

  private FragmentNotificationDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView back, @NonNull ImageView close, @NonNull TextView descriptiveDate,
      @NonNull TextView descriptiveDescription, @NonNull ScrollView descriptiveScrollView,
      @NonNull TextView descriptiveTitle, @NonNull RelativeLayout descriptiveTitleLayout,
      @NonNull Button descriptiveViewLink, @NonNull ImageView noNotification,
      @NonNull ListView notificationList, @NonNull TextView title,
      @NonNull RelativeLayout titleLayout) {
    this.rootView = rootView;
    this.back = back;
    this.close = close;
    this.descriptiveDate = descriptiveDate;
    this.descriptiveDescription = descriptiveDescription;
    this.descriptiveScrollView = descriptiveScrollView;
    this.descriptiveTitle = descriptiveTitle;
    this.descriptiveTitleLayout = descriptiveTitleLayout;
    this.descriptiveViewLink = descriptiveViewLink;
    this.noNotification = noNotification;
    this.notificationList = notificationList;
    this.title = title;
    this.titleLayout = titleLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotificationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes have nothing to resolve against and are
    // ignored; callers who need them should use the overload that takes a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotificationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false; parent, if given, only shapes the layout params,
    // and attaching happens in the addView below, which throws NullPointerException if
    // attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_notification_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotificationDialogBinding bind(@NonNull View rootView) {
    // Resolves each required child view; the first missing one is reported by its id.
    int id;
    // Each of the twelve steps sets id before its lookup, and a null result breaks straight to the
    // throw with id unchanged; if descriptiveViewLink and notificationList are both absent, the
    // first seven lookups succeed, id is R.id.descriptiveViewLink at the break, and the remaining
    // four are never searched for.
    missingId: {
      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.descriptiveDate;
      TextView descriptiveDate = ViewBindings.findChildViewById(rootView, id);
      if (descriptiveDate == null) {
        break missingId;
      }

      id = R.id.descriptiveDescription;
      TextView descriptiveDescription = ViewBindings.findChildViewById(rootView, id);
      if (descriptiveDescription == null) {
        break missingId;
      }

      id = R.id.descriptiveScrollView;
      ScrollView descriptiveScrollView = ViewBindings.findChildViewById(rootView, id);
      if (descriptiveScrollView == null) {
        break missingId;
      }

      id = R.id.descriptiveTitle;
      TextView descriptiveTitle = ViewBindings.findChildViewById(rootView, id);
      if (descriptiveTitle == null) {
        break missingId;
      }

      id = R.id.descriptiveTitleLayout;
      RelativeLayout descriptiveTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (descriptiveTitleLayout == null) {
        break missingId;
      }

      id = R.id.descriptiveViewLink;
      Button descriptiveViewLink = ViewBindings.findChildViewById(rootView, id);
      if (descriptiveViewLink == null) {
        break missingId;
      }

      id = R.id.noNotification;
      ImageView noNotification = ViewBindings.findChildViewById(rootView, id);
      if (noNotification == null) {
        break missingId;
      }

      id = R.id.notificationList;
      ListView notificationList = ViewBindings.findChildViewById(rootView, id);
      if (notificationList == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      RelativeLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      // The cast needs the layout root to be a RelativeLayout; otherwise ClassCastException is
      // thrown here after all lookups have passed, not the missing-view exception below.
      return new FragmentNotificationDialogBinding((RelativeLayout) rootView, back, close,
          descriptiveDate, descriptiveDescription, descriptiveScrollView, descriptiveTitle,
          descriptiveTitleLayout, descriptiveViewLink, noNotification, notificationList, title,
          titleLayout);
    }
    // getResourceName converts the numeric id into a package:type/name string so the message reads
    // e.g. ...:id/notificationList rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
