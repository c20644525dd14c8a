/*
 * Holds typed references to the views of the task-creation layout. Both inflate overloads build
 * the tree from R.layout.activity_create_task and pass its root to bind. bind can also be called
 * directly on a tree inflated elsewhere; it finds the seven required children by id and only then
 * calls the private constructor. Every field is final and set once, so a binding stays tied to the
 * tree it was built from, and a missing child makes bind throw instead of returning a partial
 * binding.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActivityCreateTaskBinding implements ViewBinding {
  /**
   * Root of the tree, returned by getRoot; bind casts it to LinearLayout, so a root of any other
   * type fails there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText comments;

  @NonNull
  public final LinearLayout datePicker;

  @NonNull
  public final TextView dueDate;

  @NonNull
  public final TextView parsonName;

  @NonNull
  public final Spinner prioritySpinner;

  @NonNull
  public final Spinner statusSpinner;

  @NonNull
  public final EditText subject;

  private ActivityCreateTaskBinding(@NonNull LinearLayout rootView, @NonNull EditText comments,
      @NonNull LinearLayout datePicker, @NonNull TextView dueDate, @NonNull TextView parsonName,
      @NonNull Spinner prioritySpinner, @NonNull Spinner statusSpinner,
      @NonNull EditText subject) {
    this.rootView = rootView;
    this.comments = comments;
    this.datePicker = datePicker;
    this.dueDate = dueDate;
    this.parsonName = parsonName;
    this.prioritySpinner = prioritySpinner;
    this.statusSpinner = statusSpinner;
    this.subject = subject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreateTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater take the root's layout parameters
    // from the parent without adding it; the attach step is done explicitly below.
    View root = inflater.inflate(R.layout.activity_create_task, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateTaskBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      // Lookups run in a fixed order, so when several children are missing only the earliest one
      // here, comments first, is reported.
      id = R.id.comments;
      EditText comments = ViewBindings.findChildViewById(rootView, id);
      if (comments == null) {
        break missingId;
      }

      id = R.id.datePicker;
      LinearLayout datePicker = ViewBindings.findChildViewById(rootView, id);
      if (datePicker == null) {
        break missingId;
      }

      id = R.id.dueDate;
      TextView dueDate = ViewBindings.findChildViewById(rootView, id);
      if (dueDate == null) {
        break missingId;
      }

      id = R.id.parsonName;
      TextView parsonName = ViewBindings.findChildViewById(rootView, id);
      if (parsonName == null) {
        break missingId;
      }

      id = R.id.prioritySpinner;
      Spinner prioritySpinner = ViewBindings.findChildViewById(rootView, id);
      if (prioritySpinner == null) {
        break missingId;
      }

      id = R.id.statusSpinner;
      Spinner statusSpinner = ViewBindings.findChildViewById(rootView, id);
      if (statusSpinner == null) {
        break missingId;
      }

      id = R.id.subject;
      EditText subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the cast to LinearLayout comes last, so a
      // wrong root type shows up as ClassCastException rather than a missing-view error.
      return new ActivityCreateTaskBinding((LinearLayout) rootView, comments, datePicker, dueDate,
          parsonName, prioritySpinner, statusSpinner, subject);
    }
    // id still holds the lookup that failed, so the message names that single child, for example
    // com.fenbetec:id/subject.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
