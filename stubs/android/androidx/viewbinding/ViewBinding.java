// Stands in for androidx.viewbinding.ViewBinding (viewbinding library, not on Maven Central).
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
