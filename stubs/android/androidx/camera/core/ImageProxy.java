// Stands in for androidx.camera.core.ImageProxy (CameraX, not on Maven Central).
package androidx.camera.core;

import android.graphics.Rect;
import android.media.Image;
import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    void setCropRect(Rect rect);

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    Image getImage();

    /**
     * Lacks getPixelStride, which CameraX's PlaneProxy has.
     */
    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();
    }
}
