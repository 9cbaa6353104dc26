// Stand-in for androidx.databinding:viewbinding (served only from Google's repository, which this build does not
// reach): the one interface PermissionX's generated bindings implement, for its permission rationale dialog.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
