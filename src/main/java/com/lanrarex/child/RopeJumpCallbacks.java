/*
 * Sends two callback interfaces to handlers on one RopeJumpActivity: onActivityResult gives a
 * Boolean result to onCameraPermissionResult and analyze passes its frame to analyzeImage.
 */
package com.lanrarex.child;

import androidx.activity.result.ActivityResultCallback;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

public final class RopeJumpCallbacks implements ActivityResultCallback, ImageAnalysis.Analyzer {
    public final RopeJumpActivity activity;

    public RopeJumpCallbacks(RopeJumpActivity ropeJumpActivity) {
        this.activity = ropeJumpActivity;
    }

    @Override
    public void onActivityResult(Object result) {
        // The cast throws ClassCastException for a non-Boolean value, and unboxing throws
        // NullPointerException on null.
        this.activity.onCameraPermissionResult(((Boolean) result).booleanValue());
    }

    @Override
    public void analyze(ImageProxy image) {
        this.activity.analyzeImage(image);
    }
}
