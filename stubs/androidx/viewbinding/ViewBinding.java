// Stand-in for androidx.viewbinding, which no registry here serves: what the bindings call.
package androidx.viewbinding;

import android.view.View;

/** A generated view binding: the root view of the layout it binds. */
public interface ViewBinding {
  View getRoot();
}
