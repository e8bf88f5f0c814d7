/*
 * Runs one of three deferred jobs, picked by the constructor used: an ApiClient request, an
 * ApiClient JSON binary post, or delivery of an image with frame info to a listener. Each
 * constructor stores its arguments in Object fields whose names fit only some modes. run() casts
 * them back by mode. In mode 2 the outcome reported to the callback depends on useCase being bound.
 */
package com.lanrarex.child;

import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.os.OperationCanceledException;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public final class ImageAnalysisTask implements Runnable {

    /**
     * What a field holds depends on the mode. For example, matrix holds a String in modes 0 and 1
     * and a Matrix only in mode 2.
     */
    public final int mode;
    public final Object owner;
    public final Object payload;
    public final Object metadata;
    public final Object matrix;
    public final Object secondary;
    public final Object handler;
    public final Object callback;

    /**
     * Binary upload task
     */
    public ImageAnalysisTask(
            String fullUrl,
            File destFile,
            ApiClient client,
            String token,
            String baseUrl,
            String payload,
            Function2 callback
    ) {
        // Mode 0 keeps the File in payload and the three Strings in metadata, matrix and
        // secondary. This is the order run() reads them back for postJsonForBinary.
        this.mode = 0;
        this.owner = fullUrl;
        this.payload = destFile;
        this.handler = client;
        this.metadata = token;
        this.matrix = baseUrl;
        this.secondary = payload;
        this.callback = callback;
    }

    /**
     * Request task
     */
    public ImageAnalysisTask(
            String baseUrl,
            String path,
            ApiClient client,
            String method,
            String token,
            JSONObject json,
            Function1 callback
    ) {
        // Mode 1 reuses payload for the JSONObject. owner, metadata, matrix and secondary carry
        // the four Strings to sendRequest in that order.
        this.mode = 1;
        this.owner = baseUrl;
        this.metadata = path;
        this.handler = client;
        this.matrix = method;
        this.secondary = token;
        this.payload = json;
        this.callback = callback;
    }

    /**
     * Image analysis task
     */
    public ImageAnalysisTask(
            ImageAnalysis useCase,
            ImageProxy imageProxy,
            Matrix sensorTransform,
            ImageProxy sourceContainer,
            Rect cropRect,
            ImageAnalysis.Analyzer listener,
            CallbackToFutureAdapter.Completer<Void> analyzerCallback
    ) {
        // metadata and secondary both take an ImageProxy. Swapping the imageProxy and sourceContainer
        // arguments compiles, but changes which one supplies the frame data and which one is
        // wrapped.
        this.mode = 2;
        this.owner = useCase;
        this.metadata = imageProxy;
        this.matrix = sensorTransform;
        this.secondary = sourceContainer;
        this.payload = cropRect;
        this.handler = listener;
        this.callback = analyzerCallback;
    }

    @Override
    public void run() {

        switch (mode) {

            case 1 -> ((ApiClient) handler).sendRequest(
                    (String) owner,
                    (String) metadata,
                    (ApiClient) handler,
                    (String) matrix,
                    (String) secondary,
                    (JSONObject) payload,
                    (Function1) callback
            );

            case 0 -> ApiClient.postJsonForBinary(
                    (String) owner,
                    (File) payload,
                    (ApiClient) handler,
                    (String) metadata,
                    (String) matrix,
                    (String) secondary,
                    (Function2) callback
            );

            default -> {

                ImageAnalysis useCase = (ImageAnalysis) owner;

                ImageProxy sourceContainer = (ImageProxy) secondary;

                Rect cropRect = (Rect) payload;

                ImageAnalysis.Analyzer listener = (ImageAnalysis.Analyzer) handler;

                @SuppressWarnings("unchecked")
                CallbackToFutureAdapter.Completer<Void> analyzerCallback = (CallbackToFutureAdapter.Completer<Void>) callback;

                // The listener is called only while useCase is bound (it has resolution info).
                if (useCase.getResolutionInfo() != null) {

                    // Rect.isEmpty is true when the width or height is zero or negative, so a
                    // 0-by-0 rect leaves the crop unset.
                    if (!cropRect.isEmpty())
                        sourceContainer.setCropRect(cropRect);

                    listener.analyze(sourceContainer);

                    // Success is reported only after listener.analyze has returned; if it throws,
                    // this call never happens.
                    analyzerCallback.set(null);
                } else {

                    analyzerCallback.setException(new OperationCanceledException("ImageAnalysis is detached"));
                }
            }
        }
    }
}
