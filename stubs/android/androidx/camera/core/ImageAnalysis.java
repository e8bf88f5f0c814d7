// Stands in for androidx.camera.core.ImageAnalysis (CameraX, not on Maven Central).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;
import android.view.Surface;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final ResolutionSelector resolutionSelector;
    private final int backpressureStrategy;
    private Executor executor;
    private Analyzer analyzer;
    /** The image handed to the analyzer and not closed yet; while there is one, the next ones wait. */
    private ImageProxy analyzing;
    private final ArrayDeque<ImageProxy> waiting = new ArrayDeque<>();

    private ImageAnalysis(Builder b) {
        super(b.targetRotation);
        resolutionSelector = b.resolutionSelector;
        backpressureStrategy = b.backpressureStrategy;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    /** Null while the use case is not bound to a camera. */
    public ResolutionInfo getResolutionInfo() {
        return boundTo == null ? null : new ResolutionInfo();
    }

    @Override
    void onFrame(Bitmap sensorImage, int sensorRotationDegrees) {
        // The camera streams at a size near the selector's bound size: larger frames are scaled down to it.
        Size bound = resolutionSelector == null || resolutionSelector.getResolutionStrategy() == null
                ? null : resolutionSelector.getResolutionStrategy().getBoundSize();
        Bitmap frame = sensorImage;
        if (bound != null) {
            float scale = Math.max(bound.getWidth(), bound.getHeight())
                    / (float) Math.max(sensorImage.getWidth(), sensorImage.getHeight());
            if (scale < 1f) {
                frame = Bitmap.createScaledBitmap(sensorImage, Math.max(1, Math.round(sensorImage.getWidth() * scale)),
                        Math.max(1, Math.round(sensorImage.getHeight() * scale)), true);
            }
        }
        offer(new BitmapImageProxy(frame, relativeRotation(sensorRotationDegrees), this::onImageClosed));
    }

    private void offer(ImageProxy image) {
        Executor ex;
        Analyzer an;
        synchronized (this) {
            if (analyzer == null || boundTo == null) {
                image.close();
                return;
            }
            if (analyzing != null) {
                // With STRATEGY_KEEP_ONLY_LATEST only the newest waiting image survives.
                if (backpressureStrategy == STRATEGY_KEEP_ONLY_LATEST) {
                    while (!waiting.isEmpty()) waiting.poll().close();
                }
                waiting.add(image);
                return;
            }
            analyzing = image;
            ex = executor;
            an = analyzer;
        }
        try {
            ex.execute(() -> an.analyze(image));
        } catch (RejectedExecutionException e) {
            image.close();
        }
    }

    private void onImageClosed(ImageProxy image) {
        ImageProxy next;
        synchronized (this) {
            if (image != analyzing) return; // a waiting image dropped unseen
            analyzing = null;
            next = waiting.poll();
        }
        if (next != null) offer(next);
    }

    @Override
    synchronized void onUnbound() {
        while (!waiting.isEmpty()) waiting.poll().close();
    }

    public static final class Builder {
        /**
         * Defaults to ROTATION_0 here; CameraX, when no target rotation is set, uses the default
         * display's rotation.
         */
        private int targetRotation = Surface.ROTATION_0;
        private ResolutionSelector resolutionSelector;
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
