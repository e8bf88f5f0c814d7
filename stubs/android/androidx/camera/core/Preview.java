// Stands in for androidx.camera.core.Preview (CameraX, not on Maven Central).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Surface;

/**
 * Where CameraX gives the provider a SurfaceRequest to draw into, this stub draws each frame
 * itself and hands the provider a new Bitmap.
 */
public final class Preview extends UseCase {
    /** Stand-in only: instead of a Surface, the provider is handed each frame turned upright (mirrored for the front lens). */
    public interface SurfaceProvider {
        void onFrame(Bitmap uprightFrame);
    }

    private volatile SurfaceProvider surfaceProvider;

    private Preview(int targetRotation) {
        super(targetRotation);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    @Override
    void onFrame(Bitmap sensorImage, int sensorRotationDegrees) {
        SurfaceProvider provider = surfaceProvider;
        if (provider == null) return;
        Matrix m = new Matrix();
        m.postRotate(relativeRotation(sensorRotationDegrees));
        if (boundTo == CameraSelector.DEFAULT_FRONT_CAMERA) m.postScale(-1f, 1f);
        provider.onFrame(Bitmap.createBitmap(sensorImage, 0, 0, sensorImage.getWidth(), sensorImage.getHeight(), m, true));
    }

    public static final class Builder {
        private int targetRotation = Surface.ROTATION_0;

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(targetRotation);
        }
    }
}
