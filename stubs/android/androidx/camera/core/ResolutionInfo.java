// Stands in for androidx.camera.core.ResolutionInfo (CameraX, not on Maven Central); its getters are not called.
package androidx.camera.core;

public final class ResolutionInfo {
    ResolutionInfo() {}
}
