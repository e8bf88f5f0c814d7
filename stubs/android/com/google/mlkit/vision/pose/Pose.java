// Stands in for com.google.mlkit.vision.pose.Pose (ML Kit pose detection, not on Maven Central).
package com.google.mlkit.vision.pose;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Pose {
    private final Map<Integer, PoseLandmark> landmarks = new HashMap<>();

    Pose(List<PoseLandmark> landmarks) {
        for (PoseLandmark landmark : landmarks) this.landmarks.put(landmark.type, landmark);
    }

    /** Null when the pose has no such landmark (a frame with nobody in it has none). */
    public PoseLandmark getPoseLandmark(int landmarkType) {
        return landmarks.get(landmarkType);
    }
}
