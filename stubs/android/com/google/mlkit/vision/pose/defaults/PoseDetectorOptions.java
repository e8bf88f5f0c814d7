// Stands in for com.google.mlkit.vision.pose.defaults.PoseDetectorOptions (ML Kit pose detection, not on Maven Central).
package com.google.mlkit.vision.pose.defaults;

public final class PoseDetectorOptions {
    public static final int STREAM_MODE = 1;

    private PoseDetectorOptions() {}

    public static final class Builder {
        /** The stand-in detector finds the figure afresh in every frame, which is the same in any mode. */
        public Builder setDetectorMode(int detectorMode) {
            return this;
        }

        public PoseDetectorOptions build() {
            return new PoseDetectorOptions();
        }
    }
}
