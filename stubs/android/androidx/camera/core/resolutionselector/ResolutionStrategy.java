// Stands in for androidx.camera.core.resolutionselector.ResolutionStrategy (CameraX, not on Maven Central).
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;

    private final Size boundSize;

    /** The stand-in camera scales larger frames down to the bound size, so no fallback rule is needed. */
    public ResolutionStrategy(Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
    }

    public Size getBoundSize() {
        return boundSize;
    }
}
