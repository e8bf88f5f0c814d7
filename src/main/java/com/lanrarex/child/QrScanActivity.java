/*
 * Scans a QR code from the live camera or from a picked image and returns the decoded text to the
 * caller as the activity result. onCreate inflates the layout and creates the analysis thread. It
 * then either starts the camera or first asks for camera permission. bindCamera attaches a preview
 * and an analysis use case; each frame reaches scanFrame on cameraExecutor through
 * QrScanCallbacks, and a hit is posted back to the UI thread. Both the camera and gallery paths
 * end in deliverResult, whose handled flag lets only the first decoded text through before the
 * activity finishes.
 */
package com.lanrarex.child;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanrarex.child.databinding.ActivityQrScanBinding;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

/**
 * 扫描好友二维码：CameraX 预览 + ZXing 解码，
 * 也可从相册选图识别。结果通过 setResult 回传。
 */
public final class QrScanActivity extends AppCompatActivity {

    public static final String EXTRA_QR_RESULT = "extra_qr_result";
    public static final Companion Companion = new Companion();

    private ActivityQrScanBinding binding;
    private ExecutorService cameraExecutor;

    private final QRCodeReader qrReader = new QRCodeReader();
    /**
     * A single TRY_HARDER hint, shared by camera and gallery decoding.
     */
    private final Map<DecodeHintType, Boolean> decodeHints = MapsKt.mapOf(
            new Pair<>(DecodeHintType.TRY_HARDER, Boolean.TRUE)
    );

    /**
     * Flips to true on the first delivered result; scanFrame then drops frames and deliverResult
     * ignores later calls.
     */
    private final AtomicBoolean handled = new AtomicBoolean(false);

    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;

    /**
     * Both launchers report through QrScanCallbacks: index 0 forwards the permission answer and
     * index 1 the picked image Uri.
     */
    private final ActivityResultLauncher<String> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new QrScanCallbacks(this, 0));

    private final ActivityResultLauncher<String> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new QrScanCallbacks(this, 1));

    /* ------------------------------------------------------------------
     * Lifecycle
     * ------------------------------------------------------------------ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityQrScanBinding binding = ActivityQrScanBinding.inflate(getLayoutInflater());
        this.binding = binding;
        setContentView(binding.getRoot());

        // One thread for frame analysis, so frames are decoded one at a time; onDestroy stops it
        // with shutdownNow.
        cameraExecutor = Executors.newSingleThreadExecutor();

        binding.btnQrClose.setOnClickListener(new QrScanClickListener(this, 0));
        binding.btnQrGallery.setOnClickListener(new QrScanClickListener(this, 1));

        // Without PERMISSION_GRANTED the camera starts only after handlePermissionResult sees a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            permLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new display rotation to each stored use case.
        int rotation = currentRotation();
        Preview previewUseCase = this.previewUseCase;
        if (previewUseCase != null) {
            previewUseCase.setTargetRotation(rotation);
        }
        ImageAnalysis imageAnalysisUseCase = this.analysisUseCase;
        if (imageAnalysisUseCase != null) {
            imageAnalysisUseCase.setTargetRotation(rotation);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.cameraExecutor != null) {
            this.cameraExecutor.shutdownNow();
        }
    }

    /* ------------------------------------------------------------------
     * Camera
     * ------------------------------------------------------------------ */

    private void startCamera() {
        // Nothing is bound here; binding waits for the listener attached to the provider future.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(new DispatchRunnable(future, 8, this), ContextCompat.getMainExecutor(this));
    }

    private static final void bindCamera(ListenableFuture<ProcessCameraProvider> future, QrScanActivity activity) {
        ProcessCameraProvider cameraProvider;
        try {
            // Any failure from get() is rethrown unchecked rather than wrapped.
            cameraProvider = future.get();
        } catch (Throwable th) {
            throw rethrow(th);
        }

        CameraSelector lensFacing;
        int rotation = activity.currentRotation();

        Preview.Builder previewBuilder = new Preview.Builder();
        previewBuilder.setTargetRotation(rotation);
        Preview preview = previewBuilder.build();
        preview.setSurfaceProvider(activity.binding.qrPreviewView.getSurfaceProvider());

        /* Analysis use case targets a 720x960 resolution. */
        AspectRatioStrategy aspectRatioStrategy = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
        ResolutionStrategy resolutionStrategy = new ResolutionStrategy(new Size(720, 960),
                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER);
        ResolutionSelector resolutionSelector = new ResolutionSelector.Builder()
                .setAspectRatioStrategy(aspectRatioStrategy).setResolutionStrategy(resolutionStrategy).build();
        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder();
        analysisBuilder.setTargetRotation(rotation);
        analysisBuilder.setResolutionSelector(resolutionSelector);
        analysisBuilder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
        ImageAnalysis analysisUseCase = analysisBuilder.build();

        // Frames go to QrScanCallbacks index 2 on cameraExecutor, so scanFrame runs on that
        // executor rather than the UI thread.
        analysisUseCase.setAnalyzer(activity.cameraExecutor, new QrScanCallbacks(activity, 2));
        // Kept so onConfigurationChanged can pass later rotations to them.
        activity.previewUseCase = preview;
        activity.analysisUseCase = analysisUseCase;
        try {
            cameraProvider.unbindAll();
            // Starts with the back lens and falls back to the front one when the provider has no
            // back camera.
            lensFacing = CameraSelector.DEFAULT_BACK_CAMERA;
            if (!cameraProvider.hasCamera(lensFacing)) {
                lensFacing = CameraSelector.DEFAULT_FRONT_CAMERA;
            }
            cameraProvider.bindToLifecycle(activity, lensFacing, preview, analysisUseCase);
        } catch (Exception e) {
            Toast.makeText(activity, "打开摄像头失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * API 30 and above reads the activity's own display; older versions use the window manager's
     * default display. A null display yields rotation 0.
     */
    private int currentRotation() {
        Display display;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = getDisplay();
            if (display == null) return 0;
        } else {
            display = getWindowManager().getDefaultDisplay();
            if (display == null) return 0;
        }
        return display.getRotation();
    }

    private void scanFrame(ImageProxy image) {
        try {
            // Once a result is delivered, any remaining queued frames are closed unread.
            if (this.handled.get()) {
                image.close();
                return;
            }
            try {
                ImageProxy.PlaneProxy[] planes = image.getPlanes();
                ImageProxy.PlaneProxy plane = planes.length == 0 ? null : planes[0];
                /* Luminance (Y) plane. */
                if (plane != null) {
                    ByteBuffer buffer = plane.getBuffer();
                    int rowStride = plane.getRowStride();
                    int width = image.getWidth();
                    int height = image.getHeight();

                    // luma holds the Y plane tightly packed, width bytes per row, with any row
                    // padding dropped.
                    byte[] luma = new byte[width * height];
                    // Equal stride means no padding, so one bulk read fills luma; otherwise each
                    // row is read separately. With width 640 and rowStride 704, row i starts at
                    // buffer offset i * 704 and its first 640 bytes land at luma[i * 640].
                    if (rowStride == width) {
                        buffer.get(luma);
                    } else {
                        byte[] row = new byte[rowStride];
                        for (int i = 0; i < height; i++) {
                            ((Buffer)buffer).position(i * rowStride);
                            // The last row may end before a full stride, so the read is capped by
                            // what remains in the buffer.
                            buffer.get(row, 0, Math.min(rowStride, buffer.remaining()));
                            System.arraycopy(row, 0, luma, i * width, width);
                        }
                    }
                    PlanarYUVLuminanceSource luminanceSource = new PlanarYUVLuminanceSource(
                            luma, width, height, 0, 0, width, height, false);
                    // A decoding failure, including a frame with no code, throws and is swallowed
                    // by the catch below; the frame is still closed in finally.
                    Result result = this.qrReader.decode(
                            new BinaryBitmap(new HybridBinarizer(luminanceSource)), this.decodeHints);
                    String text = result.getText();
                    if (text != null && !StringsKt.isBlank(text)) {
                        // Delivery touches the activity, so it is posted to the UI thread; handled
                        // is checked again there, so several queued hits still yield one result.
                        runOnUiThread(new DispatchRunnable(this, 9, result));
                        return;
                    }
                    return;
                }
            } catch (Exception e) {
                return;
            } finally {
                // Closing the image on every exit path lets the analyzer receive the next frame.
                image.close();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /* Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so a checked exception passes through
        // untouched; the RuntimeException return type lets callers write throw rethrow(th) to end
        // the block.
        throw (T) thrown;
    }

    /* ------------------------------------------------------------------
     * Result delivery
     * ------------------------------------------------------------------ */

    private void deliverResult(String raw) {
        // compareAndSet lets only the first caller, camera or gallery, proceed; every later call
        // returns here.
        if (!this.handled.compareAndSet(false, true)) {
            return;
        }
        // The text is trimmed before being stored under EXTRA_QR_RESULT.
        Intent data = new Intent().putExtra(EXTRA_QR_RESULT, StringsKt.trim(raw).toString());
        setResult(RESULT_OK, data);
        finish();
    }

    private static final void deliverScanResult(QrScanActivity activity, Result result) {
        activity.deliverResult(result.getText());
    }

    private static final void closeWithoutResult(QrScanActivity activity, View v) {
        // No data intent is attached.
        activity.setResult(RESULT_CANCELED);
        activity.finish();
    }

    private static final void openGallery(QrScanActivity activity, View v) {
        activity.galleryLauncher.launch("image/*");
    }

    private static final void handlePermissionResult(QrScanActivity activity, boolean granted) {
        // On denial the camera is never started; the long toast says camera permission is needed
        // and points to picking an image from the album instead.
        if (granted) {
            activity.startCamera();
        } else {
            Toast.makeText(activity, "需要摄像头权限才能扫码，也可点击右上角从相册选择图片", Toast.LENGTH_LONG).show();
        }
    }

    private static final void handleGalleryUri(QrScanActivity activity, Uri uri) {
        // A null Uri means no image was picked, and the method returns silently.
        if (uri == null) {
            return;
        }
        try {
            InputStream stream = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = null;
            if (stream != null) {
                try {
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (Throwable error) {
                    CloseableKt.closeFinally(stream, error);
                    throw error;
                }
                CloseableKt.closeFinally(stream, null);
            }
            // Missing or undecodable image data shows a short toast saying the image could not be
            // read.
            if (bitmap == null) {
                Toast.makeText(activity, "未能读取图片", Toast.LENGTH_SHORT).show();
                return;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Pixels are copied out as ARGB ints before recycle frees the bitmap; the decoder then
            // works only from this array.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.recycle();

            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)));
            // Unlike in scanFrame, a failed decode here is reported: the catch shows a toast
            // saying no valid friend QR code was found.
            Result result = activity.qrReader.decode(binaryBitmap, activity.decodeHints);
            activity.deliverResult(result.getText());
        } catch (Exception e) {
            Toast.makeText(activity, "未在图片中识别到有效的好友二维码", Toast.LENGTH_SHORT).show();
        }
    }

    /* ------------------------------------------------------------------
     * Entry points for the listener and runnable classes
     * ------------------------------------------------------------------ */

    public static void onPermissionResult(QrScanActivity activity, boolean granted) {
        handlePermissionResult(activity, granted);
    }

    public static void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> future, QrScanActivity activity) {
        bindCamera(future, activity);
    }

    public static void onScanResult(QrScanActivity activity, Result result) {
        deliverScanResult(activity, result);
    }

    public static void onGalleryResult(QrScanActivity activity, Uri uri) {
        handleGalleryUri(activity, uri);
    }

    public static void onGalleryClicked(QrScanActivity activity, View view) {
        openGallery(activity, view);
    }

    public static void onFrameAnalyzed(QrScanActivity activity, ImageProxy frame) {
        activity.scanFrame(frame);
    }

    public static void onCloseClicked(QrScanActivity activity, View view) {
        closeWithoutResult(activity, view);
    }

    public static final class Companion {
        private Companion() {}
    }
}
