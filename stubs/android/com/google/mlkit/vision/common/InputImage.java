// Stands in for com.google.mlkit.vision.common.InputImage (ML Kit vision-common). The served vision-common runs
// under Robolectric only once MlKitContext is initialized, which on a device ML Kit's MlKitInitProvider does from
// the AAR manifests that a Gradle build merges; Robolectric reads the app's manifest alone and installs no content
// providers, so InputImage.fromMediaImage throws "MlKitContext has not been initialized". Hence this stand-in.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

public class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    /** A YUV_420_888 camera image and the clockwise degrees that turn it upright. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees > 270) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 is supported by this stand-in");
        }
        return new InputImage(image, rotationDegrees);
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public int getWidth() {
        return mediaImage.getWidth();
    }

    public int getHeight() {
        return mediaImage.getHeight();
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
