/*
 * Binds the cards listing layout (R.layout.activity_cards_listing), whose root is a
 * RelativeLayout, to typed fields for its bottom bar, empty text, progress bar, RecyclerView and
 * the sort and more controls. Instances come only from bind, which looks up all eight children and
 * throws a NullPointerException naming the first missing id. The inflate overloads inflate the
 * layout, optionally attach it to a parent, and then call bind.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivityCardsListingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bottom;

  @NonNull
  public final Button bottomAction;

  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout more;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout sort;

  /**
   * Private. bind passes in the views only after each of its lookups has returned non-null.
   */
  private ActivityCardsListingBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bottom, @NonNull Button bottomAction,
      @NonNull LinearLayout bottomContainer, @NonNull TextView empty, @NonNull LinearLayout more,
      @NonNull ProgressBar progress, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout sort) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.bottomAction = bottomAction;
    this.bottomContainer = bottomContainer;
    this.empty = empty;
    this.more = more;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.sort = sort;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCardsListingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCardsListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view, which would make it return parent
    // rather than the layout root. Attachment is done separately below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_cards_listing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a RelativeLayout, because it is cast for the constructor only after all
   * lookups succeed. A root of another type passes every lookup and then fails with
   * ClassCastException.
   */
  @NonNull
  public static ActivityCardsListingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // On a break, id holds the failing id. For example, if recyclerView is missing, every earlier
    // lookup has succeeded and the message ends with the resource name of R.id.recyclerView.
    missingId: {
      id = R.id.bottom;
      RelativeLayout bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.bottomAction;
      Button bottomAction = ViewBindings.findChildViewById(rootView, id);
      if (bottomAction == null) {
        break missingId;
      }

      id = R.id.bottomContainer;
      LinearLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.more;
      LinearLayout more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // The field uses the androidx RecyclerView type, so the layout must declare that class under
      // this id for the typed assignment to succeed.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.sort;
      LinearLayout sort = ViewBindings.findChildViewById(rootView, id);
      if (sort == null) {
        break missingId;
      }

      return new ActivityCardsListingBinding((RelativeLayout) rootView, bottom, bottomAction,
          bottomContainer, empty, more, progress, recyclerView, sort);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
