// Stands in for an old name of androidx.viewbinding.ViewBindings.findChildViewById used by the bindings.
package viewlookup;

import android.view.View;
import androidx.viewbinding.ViewBindings;

public final class ViewFinder {
    public static <T extends View> T findView(View root, int id) { return ViewBindings.findChildViewById(root, id); }
}
