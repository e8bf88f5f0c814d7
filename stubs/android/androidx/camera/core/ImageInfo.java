// Stands in for androidx.camera.core.ImageInfo (CameraX, not on Maven Central).
package androidx.camera.core;

public interface ImageInfo {
    /** Clockwise degrees that turn the image upright. */
    int getRotationDegrees();
}
