/*
 * Wraps an inflated fragment_batch_review view as a ViewDataBinding without variables. inflate
 * inflates the layout and passes its root to bind, which looks up the seven views by id in
 * alphabetical order and fails on the first one absent, so a returned binding never has a null
 * field. setVariable and executeBindings do nothing, as there is no expression in the layout to
 * evaluate.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

/**
 * Data binding for fragment_batch_review, the review of each picture of a batch scan: a
 * RelativeLayout root with the close button, the picture and the row of actions (retake, back
 * side, next, done). The layout has no variables.
 */
public final class FragmentBatchReviewBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final Button backSide;

  @NonNull
  public final ImageView close;

  @NonNull
  public final Button done;

  @NonNull
  public final ImageView image;

  @NonNull
  public final Button next;

  @NonNull
  public final Button retake;

  private FragmentBatchReviewBinding(@NonNull View rootView, @NonNull LinearLayout actions,
      @NonNull Button backSide, @NonNull ImageView close, @NonNull Button done,
      @NonNull ImageView image, @NonNull Button next, @NonNull Button retake) {
    // Null component and no observed fields. The root is stored by the superclass and is what
    // getRoot returns.
    super(null, rootView, 0);
    this.actions = actions;
    this.backSide = backSide;
    this.close = close;
    this.done = done;
    this.image = image;
    this.next = next;
    this.retake = retake;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object value) {
    return false;
  }

  @Override
  protected void executeBindings() {
  }

  @NonNull
  public static FragmentBatchReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false and added to the parent afterwards, so bind sees the layout root.
    // A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_batch_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBatchReviewBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first sets id, so a break leaves id on the missing view. With both actions and
    // done absent, for example, only actions is reported, because it is checked first.
    missingId: {
      id = R.id.actions;
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.backSide;
      Button backSide = ViewBindings.findChildViewById(rootView, id);
      if (backSide == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.done;
      Button done = ViewBindings.findChildViewById(rootView, id);
      if (done == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.next;
      Button next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.retake;
      Button retake = ViewBindings.findChildViewById(rootView, id);
      if (retake == null) {
        break missingId;
      }

      return new FragmentBatchReviewBinding(rootView, actions, backSide, close, done, image, next,
          retake);
    }
    // getResourceName yields a package:id/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
