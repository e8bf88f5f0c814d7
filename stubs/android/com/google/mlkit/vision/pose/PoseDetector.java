// Stands in for com.google.mlkit.vision.pose.PoseDetector (ML Kit pose detection, not on Maven Central).
package com.google.mlkit.vision.pose;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface PoseDetector {
    Task<Pose> process(InputImage image);

    void close();
}
