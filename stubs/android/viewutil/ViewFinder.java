// Stands in for an old name of androidx.viewbinding.ViewBindings.findChildViewById used by the bindings.
package viewutil;

import android.view.View;
import androidx.viewbinding.ViewBindings;

public final class ViewFinder {
    public static <T extends View> T findChildViewById(View root, int id) { return ViewBindings.findChildViewById(root, id); }
}
