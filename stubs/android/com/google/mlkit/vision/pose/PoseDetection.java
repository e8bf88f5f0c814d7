// Stands in for com.google.mlkit.vision.pose.PoseDetection (ML Kit pose detection, not on Maven Central).
package com.google.mlkit.vision.pose;

import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

public final class PoseDetection {
    private PoseDetection() {}

    public static PoseDetector getClient(PoseDetectorOptions options) {
        return new FigurePoseDetector();
    }
}
