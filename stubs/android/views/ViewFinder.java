// Stands in for an old name of androidx.viewbinding.ViewBindings.findChildViewById used by the bindings.
package views;

import android.view.View;
import androidx.viewbinding.ViewBindings;

public final class ViewFinder {
    public static <T extends View> T findView(View root, int id) { return ViewBindings.findChildViewById(root, id); }
    public static <T extends View> T findChildView(View root, int id) { return ViewBindings.findChildViewById(root, id); }
}
