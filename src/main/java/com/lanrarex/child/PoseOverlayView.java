/*
 * Draws a framing guide and a partial skeleton over a camera preview. updatePose stores the latest
 * pose and source image size and schedules a redraw. onDraw then paints a dashed rounded box
 * coloured by framedOk. When a pose is set, it maps selected landmark points from image space into
 * view space, scaled to fill the view, centred, and mirrored for the front camera.
 */
package com.lanrarex.child;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseLandmark;

import kotlin.Pair;

public final class PoseOverlayView extends View {

    private final Paint boxPaint;
    private final Paint linePaint;
    private final Paint dotPaint;

    private Pose pose;
    private int imgW = 1;
    private int imgH = 1;
    private boolean isFrontCamera = true;
    private boolean framedOk;

    public PoseOverlayView(Context context) {
        this(context, null);
    }

    public PoseOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6f);
        boxPaint.setPathEffect(new DashPathEffect(new float[]{22f, 14f}, 0f));
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(7f);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.parseColor("#8EE3B0"));
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.parseColor("#F4B254"));
    }

    public final void updatePose(Pose pose, int imgW, int imgH, boolean isFrontCamera, boolean framedOk) {
        this.pose = pose;
        // Sizes are clamped to at least 1 so the divisions in onDraw never divide by zero.
        this.imgW = imgW < 1 ? 1 : imgW;
        this.imgH = imgH < 1 ? 1 : imgH;
        this.isFrontCamera = isFrontCamera;
        this.framedOk = framedOk;
        // postInvalidate rather than invalidate lets this be called off the UI thread.
        postInvalidate();
    }

    private float mapX(float sx, float scale, float offX) {
        float x = sx * scale + offX;
        // Front-camera points are mirrored across the view's width, so x = 100 in a 1080-wide view
        // lands at 980.
        return isFrontCamera ? getWidth() - x : x;
    }

    private float mapY(float sy, float scale, float offY) {
        return sy * scale + offY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boxPaint.setColor(Color.parseColor(framedOk ? "#6CB88C" : "#E8913A"));
        boolean landscape = getWidth() > getHeight();
        // Landscape views get wider side insets and a taller box: in a 1920x1080 view the box
        // spans x 460.8 to 1459.2 and y 129.6 to 950.4.
        float insetF = getWidth() * (landscape ? 0.24f : 0.14f);
        float top = getHeight() * (landscape ? 0.12f : 0.18f);
        float bottom = getHeight() * (landscape ? 0.88f : 0.84f);
        canvas.drawRoundRect(new RectF(insetF, top, getWidth() - insetF, bottom),
                36f, 36f, boxPaint);

        Pose p = pose;
        if (p == null) {
            return;
        }
        // The larger of the two ratios fills the view and crops the overflow evenly on both sides:
        // a 480x640 image in a 1080x1920 view gives scale max(2.25, 3.0) = 3.0, scaled width 1440,
        // offX = (1080 - 1440) / 2 = -180 and offY = 0.
        float scale = Math.max(getWidth() / (float) imgW, getHeight() / (float) imgH);
        float offX = (getWidth() - imgW * scale) * 0.5f;
        float offY = (getHeight() - imgH * scale) * 0.5f;
        /* Landmark index pairs: shoulders, torso sides, hips, and both arms. */
        Pair[] bones = {
                new Pair<>(PoseLandmark.LEFT_SHOULDER, PoseLandmark.RIGHT_SHOULDER),
                new Pair<>(PoseLandmark.LEFT_SHOULDER, PoseLandmark.LEFT_HIP),
                new Pair<>(PoseLandmark.RIGHT_SHOULDER, PoseLandmark.RIGHT_HIP),
                new Pair<>(PoseLandmark.LEFT_HIP, PoseLandmark.RIGHT_HIP),
                new Pair<>(PoseLandmark.LEFT_SHOULDER, PoseLandmark.LEFT_ELBOW),
                new Pair<>(PoseLandmark.LEFT_ELBOW, PoseLandmark.LEFT_WRIST),
                new Pair<>(PoseLandmark.RIGHT_SHOULDER, PoseLandmark.RIGHT_ELBOW),
                new Pair<>(PoseLandmark.RIGHT_ELBOW, PoseLandmark.RIGHT_WRIST)
        };
        for (Pair bone : bones) {
            PoseLandmark a = p.getPoseLandmark(((Number) bone.getFirst()).intValue());
            if (a == null) {
                continue;
            }
            PoseLandmark b = p.getPoseLandmark(((Number) bone.getSecond()).intValue());
            // A bone is drawn only when both ends exist and both have an in-frame likelihood of at
            // least 0.4; the same 0.4 threshold gates the dots below.
            if (b == null || a.getInFrameLikelihood() < 0.4f || b.getInFrameLikelihood() < 0.4f) {
                continue;
            }
            canvas.drawLine(
                    mapX(a.getPosition().x, scale, offX), mapY(a.getPosition().y, scale, offY),
                    mapX(b.getPosition().x, scale, offX), mapY(b.getPosition().y, scale, offY),
                    linePaint);
        }
        /* Shoulder and hip landmarks get a dot. */
        for (int type : new int[]{PoseLandmark.LEFT_SHOULDER, PoseLandmark.RIGHT_SHOULDER, PoseLandmark.LEFT_HIP, PoseLandmark.RIGHT_HIP}) {
            PoseLandmark lm = p.getPoseLandmark(type);
            if (lm == null || lm.getInFrameLikelihood() < 0.4f) {
                continue;
            }
            canvas.drawCircle(
                    mapX(lm.getPosition().x, scale, offX), mapY(lm.getPosition().y, scale, offY),
                    11f, dotPaint);
        }
    }
}
