// Part of the CameraX stand-in (no such class in CameraX): a camera frame made from a Bitmap, in YUV_420_888
// as a camera delivers it, offered both as ImageProxy planes and as an android.media.Image.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

final class BitmapImageProxy implements ImageProxy {
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final long timestamp = System.nanoTime();
    /** Y, U and V; U and V at half width and height. */
    private final ByteBuffer[] buffers = new ByteBuffer[3];
    private final int[] rowStrides;
    private final Consumer<ImageProxy> onClose;
    private Rect cropRect;
    private boolean closed;

    BitmapImageProxy(Bitmap frame, int rotationDegrees, Consumer<ImageProxy> onClose) {
        width = frame.getWidth();
        height = frame.getHeight();
        this.rotationDegrees = rotationDegrees;
        this.onClose = onClose;
        cropRect = new Rect(0, 0, width, height);
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        rowStrides = new int[] {width, cw, cw};
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] y = new byte[width * height], u = new byte[cw * ch], v = new byte[cw * ch];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[row * width + col] = (byte) clamp((77 * r + 150 * g + 29 * b) >> 8);
                if ((row & 1) == 0 && (col & 1) == 0) { // BT.601 full range, chroma from each 2x2 block's corner
                    u[(row / 2) * cw + col / 2] = (byte) clamp(((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                    v[(row / 2) * cw + col / 2] = (byte) clamp(((128 * r - 107 * g - 21 * b) >> 8) + 128);
                }
            }
        }
        buffers[0] = ByteBuffer.wrap(y);
        buffers[1] = ByteBuffer.wrap(u);
        buffers[2] = ByteBuffer.wrap(v);
    }

    private static int clamp(int x) {
        return Math.max(0, Math.min(255, x));
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        onClose.accept(this);
    }

    @Override
    public synchronized void setCropRect(Rect rect) {
        cropRect = rect == null ? new Rect(0, 0, width, height) : new Rect(rect);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        PlaneProxy[] planes = new PlaneProxy[3];
        for (int i = 0; i < 3; i++) {
            ByteBuffer buffer = buffers[i];
            int stride = rowStrides[i];
            planes[i] = new PlaneProxy() {
                @Override public ByteBuffer getBuffer() { return buffer; }
                @Override public int getRowStride() { return stride; }
            };
        }
        return planes;
    }

    @Override
    public ImageInfo getImageInfo() {
        return () -> rotationDegrees;
    }

    @Override
    public Image getImage() {
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return timestamp; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Rect getCropRect() { return new Rect(cropRect); }
            // Closing this Image does nothing here, whereas android.media.Image.close frees the
            // image's buffers.
            @Override public void close() {}

            @Override
            public Plane[] getPlanes() {
                Plane[] planes = new Plane[3];
                for (int i = 0; i < 3; i++) {
                    ByteBuffer buffer = buffers[i];
                    int stride = rowStrides[i];
                    planes[i] = new Plane() {
                        @Override public int getRowStride() { return stride; }
                        @Override public int getPixelStride() { return 1; }
                        @Override public ByteBuffer getBuffer() { return buffer; }
                    };
                }
                return planes;
            }
        };
    }
}
