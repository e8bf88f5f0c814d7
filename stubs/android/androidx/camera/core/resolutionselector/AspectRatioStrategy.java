// Stands in for androidx.camera.core.resolutionselector.AspectRatioStrategy (CameraX, not on Maven Central).
package androidx.camera.core.resolutionselector;

public final class AspectRatioStrategy {
    /** 4:3, falling back to the closest other ratio. */
    public static final AspectRatioStrategy RATIO_4_3_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy();

    private AspectRatioStrategy() {}
}
