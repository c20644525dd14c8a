/*
 * Wraps the activity_human_transcription_detail layout, whose root is a CoordinatorLayout, in
 * final typed view references. The inflate overloads inflate the layout and pass the root to bind.
 * bind resolves each required ID in sequence and builds the object only when all are found; the
 * first missing ID aborts with a NullPointerException carrying its resource name.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * Instances come only from inflate or bind through the private constructor, so every public field
 * refers to a view that was present in the hierarchy.
 */
public final class ActivityHumanTranscriptionDetailBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout, and bind casts the supplied root to that class only after all
   * child lookups pass.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView action;

  @NonNull
  public final Button addCredits;

  @NonNull
  public final ImageView back;

  @NonNull
  public final LinearLayout bottomActionpref;

  @NonNull
  public final TextView credits;

  @NonNull
  public final TextView creditsRemaining;

  @NonNull
  public final TextView deselectAll;

  @NonNull
  public final TextView email;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView manageTranscription;

  @NonNull
  public final TextView moreOptions;

  @NonNull
  public final ProgressBar progress;

  /**
   * The androidx RecyclerView class; a framework or other list view with this ID fails the
   * implicit cast in bind.
   */
  @NonNull
  public final RecyclerView recyclerView;

  /**
   * R.id constants are shared across the module's layouts, so this is the same search ID that the
   * home binding resolves to a SearchView; here the view must be an EditText.
   */
  @NonNull
  public final EditText search;

  @NonNull
  public final ImageView searchIcon;

  @NonNull
  public final LinearLayout selectionOptions;

  @NonNull
  public final ImageButton settings;

  @NonNull
  public final TextView sortCards;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleLayout;

  /**
   * The androidx.appcompat Toolbar, so the layout must use that class rather than
   * android.widget.Toolbar.
   */
  @NonNull
  public final Toolbar toolBar;

  private ActivityHumanTranscriptionDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView action, @NonNull Button addCredits, @NonNull ImageView back,
      @NonNull LinearLayout bottomActionpref, @NonNull TextView credits,
      @NonNull TextView creditsRemaining, @NonNull TextView deselectAll, @NonNull TextView email,
      @NonNull TextView empty, @NonNull LinearLayout header, @NonNull TextView manageTranscription,
      @NonNull TextView moreOptions, @NonNull ProgressBar progress,
      @NonNull RecyclerView recyclerView, @NonNull EditText search, @NonNull ImageView searchIcon,
      @NonNull LinearLayout selectionOptions, @NonNull ImageButton settings,
      @NonNull TextView sortCards, @NonNull TextView title, @NonNull RelativeLayout titleLayout,
      @NonNull Toolbar toolBar) {
    this.rootView = rootView;
    this.action = action;
    this.addCredits = addCredits;
    this.back = back;
    this.bottomActionpref = bottomActionpref;
    this.credits = credits;
    this.creditsRemaining = creditsRemaining;
    this.deselectAll = deselectAll;
    this.email = email;
    this.empty = empty;
    this.header = header;
    this.manageTranscription = manageTranscription;
    this.moreOptions = moreOptions;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.search = search;
    this.searchIcon = searchIcon;
    this.selectionOptions = selectionOptions;
    this.settings = settings;
    this.sortCards = sortCards;
    this.title = title;
    this.titleLayout = titleLayout;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHumanTranscriptionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and stays detached until the
    // caller places getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHumanTranscriptionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that LayoutInflater returns the layout root itself; a given parent
    // is used only to build the root's layout params.
    View root = inflater.inflate(R.layout.activity_human_transcription_detail, parent, false);
    // Requires a non-null parent when true, because addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHumanTranscriptionDetailBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this block to the single throw below, with id still holding
    // the ID that was not found.
    missingId: {
      id = R.id.action;
      // The generic lookup casts to TextView on assignment, and it searches only beneath the root,
      // so the root's own ID would never match.
      TextView action = ViewBindings.findChildViewById(rootView, id);
      // The order of these checks decides which ID is reported: if both action and toolBar are
      // absent, the message names action.
      if (action == null) {
        break missingId;
      }

      id = R.id.add_credits;
      Button addCredits = ViewBindings.findChildViewById(rootView, id);
      if (addCredits == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bottomActionpref;
      LinearLayout bottomActionpref = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionpref == null) {
        break missingId;
      }

      id = R.id.credits;
      TextView credits = ViewBindings.findChildViewById(rootView, id);
      if (credits == null) {
        break missingId;
      }

      id = R.id.credits_remaining;
      TextView creditsRemaining = ViewBindings.findChildViewById(rootView, id);
      if (creditsRemaining == null) {
        break missingId;
      }

      id = R.id.deselectAll;
      TextView deselectAll = ViewBindings.findChildViewById(rootView, id);
      if (deselectAll == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.manageTranscription;
      TextView manageTranscription = ViewBindings.findChildViewById(rootView, id);
      if (manageTranscription == null) {
        break missingId;
      }

      id = R.id.moreOptions;
      TextView moreOptions = ViewBindings.findChildViewById(rootView, id);
      if (moreOptions == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchIcon;
      ImageView searchIcon = ViewBindings.findChildViewById(rootView, id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.selectionOptions;
      LinearLayout selectionOptions = ViewBindings.findChildViewById(rootView, id);
      if (selectionOptions == null) {
        break missingId;
      }

      id = R.id.settings;
      ImageButton settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.sort_cards;
      TextView sortCards = ViewBindings.findChildViewById(rootView, id);
      if (sortCards == null) {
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

      id = R.id.toolBar;
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      // Runs only after all lookups succeed; the root is cast to CoordinatorLayout here, after the
      // child checks.
      return new ActivityHumanTranscriptionDetailBinding((CoordinatorLayout) rootView, action,
          addCredits, back, bottomActionpref, credits, creditsRemaining, deselectAll, email, empty,
          header, manageTranscription, moreOptions, progress, recyclerView, search, searchIcon,
          selectionOptions, settings, sortCards, title, titleLayout, toolBar);
    }
    // Converts the failing numeric ID into its package:type/entry name so the exception message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
