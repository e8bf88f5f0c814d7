// Stands in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX, not on Maven Central): binds to the
// stand-in camera, androidx.camera.core.StandInCamera, which is fed frames by a run or a test.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(INSTANCE);
            return "ProcessCameraProvider";
        });
    }

    public boolean hasCamera(CameraSelector cameraSelector) {
        return StandInCamera.hasCamera(cameraSelector);
    }

    public void unbindAll() {
        StandInCamera.unbindAll();
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        StandInCamera.bind(lifecycleOwner, cameraSelector, useCases);
    }
}
