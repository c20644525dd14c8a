/*
 * Stand-in for androidx.databinding.DataBindingUtil (databinding-runtime is not served by a registry
 * reached here). inflate finds the binding class of a layout by name, as the generated mapper
 * would: layout fragment_batch_list of package com.fenbetec -> com.fenbetec.databinding
 * .FragmentBatchListBinding, and binds the inflated view through its static bind(View).
 */
package androidx.databinding;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;

public final class DataBindingUtil {
  private DataBindingUtil() {
  }

  @SuppressWarnings("unchecked")
  public static <T extends ViewDataBinding> T inflate(@NonNull LayoutInflater inflater, int layoutId,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(layoutId, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    Resources res = inflater.getContext().getResources();
    StringBuilder name = new StringBuilder(res.getResourcePackageName(layoutId)).append(".databinding.");
    for (String part : res.getResourceEntryName(layoutId).split("_")) {
      if (!part.isEmpty()) {
        name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
      }
    }
    name.append("Binding");
    try {
      return (T) Class.forName(name.toString()).getMethod("bind", View.class).invoke(null, root);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("No binding class " + name + " for layout " + layoutId, e);
    }
  }
}
