// Part of the CameraX stand-in (no such class in CameraX): the camera there is not. ProcessCameraProvider binds use
// cases here, and a run or a test puts frames in with feed(); with none fed the analyzer gets none.
package androidx.camera.core;

import android.graphics.Bitmap;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StandInCamera {
    private static final Set<Integer> lensFacings = new HashSet<>(List.of(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT));
    private static final List<UseCase> bound = new ArrayList<>();
    private static final List<LifecycleOwner> owners = new ArrayList<>();

    private StandInCamera() {}

    /** Which lenses the device has (CameraSelector.LENS_FACING_*); both unless set. */
    public static synchronized void setLensFacings(int... facings) {
        lensFacings.clear();
        for (int f : facings) lensFacings.add(f);
    }

    public static synchronized boolean hasCamera(CameraSelector selector) {
        return lensFacings.contains(selector.lensFacing);
    }

    /** Binds the use cases to the lens: they get frames while owner is started, and are unbound when it is destroyed. */
    public static synchronized void bind(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (!hasCamera(selector)) throw new IllegalArgumentException("No available camera can be found");
        for (UseCase useCase : useCases) {
            if (bound.contains(useCase) && owners.get(bound.indexOf(useCase)) != owner) {
                throw new IllegalStateException("Use case already bound to a different lifecycle.");
            }
        }
        for (UseCase useCase : useCases) {
            if (bound.contains(useCase)) continue;
            useCase.boundTo = selector;
            bound.add(useCase);
            owners.add(owner);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) unbindOwner(source);
        });
    }

    public static synchronized void unbindAll() {
        for (UseCase useCase : bound) unbind(useCase);
        bound.clear();
        owners.clear();
    }

    private static synchronized void unbindOwner(LifecycleOwner owner) {
        for (int i = bound.size() - 1; i >= 0; i--) {
            if (owners.get(i) != owner) continue;
            unbind(bound.remove(i));
            owners.remove(i);
        }
    }

    private static void unbind(UseCase useCase) {
        useCase.boundTo = null;
        useCase.onUnbound();
    }

    /**
     * Puts one camera frame in: the sensor image and the clockwise degrees that turn it upright on a display in its
     * natural orientation (each use case takes its target rotation off that, as CameraX does). Every bound use case
     * whose owner is started gets it: Preview shows it, ImageAnalysis hands it to its analyzer on the analyzer's
     * executor as a YUV_420_888 ImageProxy. Returns how many use cases got it.
     */
    public static int feed(Bitmap sensorImage, int sensorRotationDegrees) {
        List<UseCase> live = new ArrayList<>();
        synchronized (StandInCamera.class) {
            for (int i = 0; i < bound.size(); i++) {
                if (owners.get(i).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) live.add(bound.get(i));
            }
        }
        for (UseCase useCase : live) useCase.onFrame(sensorImage, sensorRotationDegrees);
        return live.size();
    }
}
