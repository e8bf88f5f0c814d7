// Stands in for androidx.camera.core.UseCase (CameraX, not on Maven Central): what Preview and ImageAnalysis share.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.view.Surface;

public abstract class UseCase {
    /** A Surface.ROTATION_* value: how the display is turned. */
    volatile int targetRotation;
    /** The lens this use case is bound to, or null while it is not bound. */
    volatile CameraSelector boundTo;

    UseCase(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    /** Clockwise degrees that turn a sensor image upright on a display at targetRotation, as CameraX works it out. */
    int relativeRotation(int sensorRotationDegrees) {
        int display = targetRotation == Surface.ROTATION_90 ? 90
                : targetRotation == Surface.ROTATION_180 ? 180 : targetRotation == Surface.ROTATION_270 ? 270 : 0;
        boolean front = boundTo == CameraSelector.DEFAULT_FRONT_CAMERA;
        return ((front ? sensorRotationDegrees + display : sensorRotationDegrees - display) % 360 + 360) % 360;
    }

    /** A camera frame reaches the bound use case. */
    abstract void onFrame(Bitmap sensorImage, int sensorRotationDegrees);

    /** The use case was unbound. */
    void onUnbound() {}
}
