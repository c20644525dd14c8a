/*
 * Wraps an inflated fragment_batch_list view as a ViewDataBinding with no bound variables. inflate
 * inflates the layout and hands the root to bind, which finds the four views by id in a fixed
 * order and throws on the first one absent. Unlike the plain view bindings here, the root is kept
 * as an uncast View.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * Data binding for fragment_batch_list, the recognised cards of a batch scan: a LinearLayout root
 * with the toolbar text, a progress bar, the list and the save button. The layout has no
 * variables.
 */
public final class FragmentBatchListBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button save;

  @NonNull
  public final TextView toolbarText;

  private FragmentBatchListBinding(@NonNull View rootView, @NonNull ProgressBar progress,
      @NonNull RecyclerView recyclerView, @NonNull Button save, @NonNull TextView toolbarText) {
    // No binding component and zero observed fields, since the layout has no expressions to watch.
    super(null, rootView, 0);
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.save = save;
    this.toolbarText = toolbarText;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object value) {
    // Returns false for every id, telling the caller that no variable of that id exists here.
    return false;
  }

  @Override
  protected void executeBindings() {
  }

  @NonNull
  public static FragmentBatchListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaches by hand after inflating with attach false, so bind always gets the layout root. An
    // attachToParent of true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_batch_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBatchListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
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

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.toolbarText;
      TextView toolbarText = ViewBindings.findChildViewById(rootView, id);
      if (toolbarText == null) {
        break missingId;
      }

      return new FragmentBatchListBinding(rootView, progress, recyclerView, save, toolbarText);
    }
    // Reached only through a break, with id holding the first missing view. getResourceName turns
    // it into a name of the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
