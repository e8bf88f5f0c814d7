// Stands in for com.google.mlkit.vision.pose.PoseLandmark (ML Kit pose detection, not on Maven Central).
package com.google.mlkit.vision.pose;

import android.graphics.PointF;

/**
 * Defines eleven of ML Kit's 33 landmark types; the type is a package field, with no
 * getLandmarkType().
 */
public final class PoseLandmark {
    public static final int NOSE = 0;
    public static final int LEFT_SHOULDER = 11;
    public static final int RIGHT_SHOULDER = 12;
    public static final int LEFT_ELBOW = 13;
    public static final int RIGHT_ELBOW = 14;
    public static final int LEFT_WRIST = 15;
    public static final int RIGHT_WRIST = 16;
    public static final int LEFT_HIP = 23;
    public static final int RIGHT_HIP = 24;
    public static final int LEFT_ANKLE = 27;
    public static final int RIGHT_ANKLE = 28;

    final int type;
    private final PointF position;
    private final float inFrameLikelihood;

    PoseLandmark(int type, PointF position, float inFrameLikelihood) {
        this.type = type;
        this.position = position;
        this.inFrameLikelihood = inFrameLikelihood;
    }

    /** In the coordinates of the upright input image. */
    public PointF getPosition() {
        return position;
    }

    public float getInFrameLikelihood() {
        return inFrameLikelihood;
    }
}
