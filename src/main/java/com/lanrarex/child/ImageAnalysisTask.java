/*
 * Runs one of three deferred jobs, picked by the constructor used: an ApiClient request, an
 * ApiClient JSON binary post, or delivery of an image with frame info to a listener. Each
 * constructor stores its arguments in Object fields whose names fit only some modes. run() casts
 * them back by mode. In mode 2 the outcome reported to the callback depends on useCase.e0.
 */
package com.lanrarex.child;

import android.graphics.Matrix;
import android.graphics.Rect;

import e3.l_2;

import java.io.File;

import org.json.JSONObject;

import y.h0_2;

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
            String owner,
            File payload,
            ApiClient handler,
            String metadata,
            String matrix,
            String secondary,
            e3.p_2 callback
    ) {
        // Mode 0 keeps the File in payload and the three Strings in metadata, matrix and
        // secondary. This is the order run() reads them back for performJsonBinaryPost.
        this.mode = 0;
        this.owner = owner;
        this.payload = payload;
        this.handler = handler;
        this.metadata = metadata;
        this.matrix = matrix;
        this.secondary = secondary;
        this.callback = callback;
    }

    /**
     * Request task
     */
    public ImageAnalysisTask(
            String owner,
            String metadata,
            ApiClient handler,
            String matrix,
            String secondary,
            JSONObject payload,
            l_2 callback
    ) {
        // Mode 1 reuses payload for the JSONObject. owner, metadata, matrix and secondary carry
        // the four Strings to performRequest in that order.
        this.mode = 1;
        this.owner = owner;
        this.metadata = metadata;
        this.handler = handler;
        this.matrix = matrix;
        this.secondary = secondary;
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * Image analysis task
     */
    public ImageAnalysisTask(
            w.C_2 owner,
            w.M_2 metadata,
            Matrix matrix,
            w.M_2 sourceContainer,
            Rect payload,
            w.v_2 handler,
            N.i_2 callback
    ) {
        // metadata and secondary both take a w.M_2. Swapping the imageProxy and sourceContainer
        // arguments compiles, but changes which one supplies the frame data and which one is
        // wrapped.
        this.mode = 2;
        this.owner = owner;
        this.metadata = metadata;
        this.matrix = matrix;
        this.secondary = sourceContainer;
        this.payload = payload;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {

        switch (mode) {

            case 1 -> ApiClient.performRequest(
                    (String) owner,
                    (String) metadata,
                    (ApiClient) handler,
                    (String) matrix,
                    (String) secondary,
                    (JSONObject) payload,
                    (l_2) callback
            );

            case 0 -> ApiClient.performJsonBinaryPost(
                    (String) owner,
                    (File) payload,
                    (ApiClient) handler,
                    (String) metadata,
                    (String) matrix,
                    (String) secondary,
                    (e3.p_2) callback
            );

            default -> {

                w.C_2 useCase = (w.C_2) owner;

                w.M_2 imageProxy = (w.M_2) metadata;

                Matrix sensorTransform = (Matrix) matrix;

                w.M_2 sourceContainer = (w.M_2) secondary;

                Rect cropRect = (Rect) payload;

                w.v_2 listener = (w.v_2) handler;

                N.i_2 analyzerCallback = (N.i_2) callback;

                // Frame info is built and the listener called only when useCase.e0 is true.
                if (useCase.e0) {

                    h0_2 tagBundle = imageProxy.t().b();

                    long timestamp = imageProxy.t().c();

                    // When useCase.Q is true the rotation is forced to 0. With Q false and N at
                    // 90, the rotation is 90.
                    int rotation = useCase.Q ? 0 : useCase.N;

                    w.f frameInfo = new w.f(tagBundle, timestamp, rotation, sensorTransform);

                    w.W_2 imageInfo = new w.W_2(sourceContainer, frameInfo);

                    // Rect.isEmpty is true when the width or height is zero or negative, so a
                    // 0-by-0 rect leaves the crop unset.
                    if (!cropRect.isEmpty())
                        imageInfo.k(cropRect);

                    listener.e(imageInfo);

                    // Success is reported only after listener.e has returned; if e throws, this
                    // call never happens.
                    analyzerCallback.a(null);
                } else {

                    analyzerCallback.b(new H0.c_2("ImageAnalysis is detached"));
                }
            }
        }
    }
}
