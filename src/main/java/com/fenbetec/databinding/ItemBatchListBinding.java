/*
 * Wraps an inflated item_batch_list row and binds one BatchListModel to it. The model arrives
 * through setModel, or through setVariable under BR.model. executeBindings later copies its name,
 * post and company into the text views and hands its bitmap to BatchListModel.load for the image.
 * bind first finds the four views by id and throws on the first one missing.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.BR;
import com.fenbetec.R;
import com.fenbetec.batchExport.batchList.BatchListModel;

/**
 * Data binding for item_batch_list, one recognised card of a batch scan. Its variable model (a
 * BatchListModel) fills name, post and company, and its bitmap goes to image through the
 * loadBitmap binding adapter.
 */
public final class ItemBatchListBinding extends ViewDataBinding {
  @NonNull
  public final TextView company;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView post;

  /**
   * Stays null until a model is set; while it is null, executeBindings leaves the views as they
   * are.
   */
  @Nullable
  private BatchListModel mModel;

  private ItemBatchListBinding(@NonNull View rootView, @NonNull TextView company,
      @NonNull ImageView image, @NonNull TextView name, @NonNull TextView post) {
    super(null, rootView, 0);
    this.company = company;
    this.image = image;
    this.name = name;
    this.post = post;
  }

  /**
   * Only stores the model; the views change when executeBindings next runs.
   */
  public void setModel(@Nullable BatchListModel model) {
    mModel = model;
  }

  @Nullable
  public BatchListModel getModel() {
    return mModel;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object value) {
    // BR.model is the one variable handled. Its value is cast to BatchListModel, so an object of
    // another type throws ClassCastException; any other id returns false with nothing stored.
    if (BR.model == variableId) {
      setModel((BatchListModel) value);
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // Read into a local once, so the null check and the four reads below all use the same model.
    BatchListModel model = mModel;
    if (model != null) {
      name.setText(model.getName());
      post.setText(model.getPost());
      company.setText(model.getCompany());
      BatchListModel.load(image, model.getBitmap());
    }
  }

  @NonNull
  public static ItemBatchListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and then added by hand, so bind gets the row's own root. An
    // attachToParent of true needs a parent.
    View root = inflater.inflate(R.layout.item_batch_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBatchListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.company;
      TextView company = ViewBindings.findChildViewById(rootView, id);
      if (company == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.post;
      TextView post = ViewBindings.findChildViewById(rootView, id);
      if (post == null) {
        break missingId;
      }

      return new ItemBatchListBinding(rootView, company, image, name, post);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
