// Stands in for an old name of androidx.viewbinding.ViewBindings.findChildViewById used by the bindings.
package views;

import android.view.View;
import androidx.viewbinding.ViewBindings;

public final class ViewLookup {
    public static <T extends View> T findChildViewById(View root, int id) { return ViewBindings.findChildViewById(root, id); }
}
