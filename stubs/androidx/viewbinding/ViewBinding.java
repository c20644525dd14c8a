/*
 * Stand-in for androidx.viewbinding.ViewBinding (the viewbinding runtime is not served by a registry
 * reached here): the one member the generated binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
