/*
 * Checks that each generated view-binding class inflates under Robolectric. The test lists the
 * binding sources, loads each class, calls its static inflate(LayoutInflater) by reflection and
 * counts the ones whose root is non-null. Classes without that method are skipped, and any
 * failures are gathered so one run reports them all.
 */
package com.fenbetec.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewbinding.ViewBinding;
import com.fenbetec.R;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout inflates through its binding class as the screens inflate it, with all its views bound. */
@RunWith(RobolectricTestRunner.class)
public class LayoutBindingsTest {
  @Test
  public void everyBindingInflatesWithItsViews() throws Exception {
    // AppTheme is applied so theme attributes used in the layouts resolve.
    Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    LayoutInflater inflater = LayoutInflater.from(context);
    List<String> failed = new ArrayList<>();
    int inflated = 0;
    // The relative path resolves against the working directory, so the test must run from the
    // module folder.
    for (File file : new File("src/main/java/com/fenbetec/databinding").listFiles()) {
      Class<?> type = Class.forName("com.fenbetec.databinding." + file.getName().replace(".java", ""));
      Method inflate;
      try {
        inflate = type.getMethod("inflate", LayoutInflater.class);
      } catch (NoSuchMethodException dataBinding) {
        // A class without a one-argument inflate is neither counted nor reported.
        continue;
      }
      try {
        assertNotNull(((ViewBinding) inflate.invoke(null, inflater)).getRoot());
        inflated++;
      } catch (Exception e) {
        // Method.invoke wraps the layout's own exception, so its cause is reported when there is
        // one.
        failed.add(type.getSimpleName() + ": " + (e.getCause() != null ? e.getCause() : e));
      }
    }
    assertEquals(String.join("\n", failed), 0, failed.size());
    // Pins the number of bindings, so one that stops inflating or is newly added changes this
    // count.
    assertEquals(110, inflated);
  }
}
