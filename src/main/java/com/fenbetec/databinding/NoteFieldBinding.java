/*
 * Gives typed access to the note_field layout, an icon and two text views under a RelativeLayout
 * root. bind checks noteIcon, noteText and noteTitle in that order and throws at the first that is
 * absent, and inflate hands it a newly inflated root.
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

public final class NoteFieldBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView noteIcon;

  @NonNull
  public final TextView noteText;

  @NonNull
  public final TextView noteTitle;

  private NoteFieldBinding(@NonNull RelativeLayout rootView, @NonNull ImageView noteIcon,
      @NonNull TextView noteText, @NonNull TextView noteTitle) {
    this.rootView = rootView;
    this.noteIcon = noteIcon;
    this.noteText = noteText;
    this.noteTitle = noteTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NoteFieldBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoteFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached whatever the flag says; attaching, when asked for, is the
    // explicit addView below.
    View root = inflater.inflate(R.layout.note_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoteFieldBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id always holds the id of the lookup in progress, so the code after this block can name the
    // first view that was not found.
    missingId: {
      id = R.id.noteIcon;
      // The declared type is applied when this result is assigned; a view of another type under
      // noteIcon throws ClassCastException instead of reaching the missing-view message.
      ImageView noteIcon = ViewBindings.findChildViewById(rootView, id);
      if (noteIcon == null) {
        break missingId;
      }

      id = R.id.noteText;
      TextView noteText = ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = R.id.noteTitle;
      TextView noteTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteTitle == null) {
        break missingId;
      }

      // Only reached when all three views were found.
      return new NoteFieldBinding((RelativeLayout) rootView, noteIcon, noteText, noteTitle);
    }
    // If noteIcon is found but noteText is not, the block exits with id equal to R.id.noteText,
    // noteTitle is never searched, and the message ends in id/noteText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
