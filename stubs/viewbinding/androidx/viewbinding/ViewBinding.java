// Stand-in for androidx.viewbinding (the view-binding runtime, which Maven Central does not serve):
// only the members the app's generated binding classes use.
package androidx.viewbinding;

import android.view.View;

/** A class that holds the views of one layout; getRoot gives the layout's outermost view. */
public interface ViewBinding {
  View getRoot();
}
