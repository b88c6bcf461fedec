// Stand-in for androidx.viewbinding, which no registry serves: only the members the app calls.
package androidx.viewbinding;

import android.view.View;

/** A generated binding that holds the root view of its layout. */
public interface ViewBinding {
    View getRoot();
}
