/*
 * Stand-in for androidx.databinding.ViewDataBinding (databinding-runtime is not served by a registry
 * reached here): the base of the binding classes of data-binding layouts, with the members called.
 * Bindings run when executePendingBindings is called.
 */
package androidx.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public abstract class ViewDataBinding implements ViewBinding {
  private final View mRoot;

  protected ViewDataBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount) {
    mRoot = root;
  }

  @Override
  @NonNull
  public View getRoot() {
    return mRoot;
  }

  /** Sets the layout variable with this BR id; false when the layout has no such variable. */
  public abstract boolean setVariable(int variableId, @Nullable Object value);

  protected abstract void executeBindings();

  public void executePendingBindings() {
    executeBindings();
  }
}
