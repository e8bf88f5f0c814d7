// Part of the ML Kit pose stand-in (no such class in ML Kit): the PoseDetector that PoseDetection.getClient gives.
// It finds the figure as the pixels that differ from the background (the median colour of the frame's border),
// takes its bounding box in the upright image and puts the landmarks on it: the nose in the head, shoulders below
// it, hips at the middle, ankles at the feet, wrists at the outermost points of the arms, elbows between.
package com.google.mlkit.vision.pose;

import android.graphics.PointF;
import android.media.Image;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FigurePoseDetector implements PoseDetector {
    /** Frames are looked at on a grid at most this many cells across. */
    private static final int GRID = 240;
    /** Summed difference of Y, U and V from the background that makes a cell part of the figure. */
    private static final int THRESHOLD = 60;

    private volatile boolean closed;

    @Override
    public Task<Pose> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        try {
            return Tasks.forResult(detect(image));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private static Pose detect(InputImage image) {
        int w = image.getWidth(), h = image.getHeight(), step = Math.max(1, (Math.max(w, h) + GRID - 1) / GRID);
        int gw = w / step, gh = h / step, rot = image.getRotationDegrees();
        Image.Plane[] planes = image.getMediaImage().getPlanes();
        int[][] px = new int[gw * gh][];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int x = gx * step, y = gy * step;
                px[gy * gw + gx] = new int[] {at(planes[0], x, y), at(planes[1], x / 2, y / 2), at(planes[2], x / 2, y / 2)};
            }
        }
        // Background: the median of each channel over the border cells.
        int[][] border = new int[3][2 * gw + 2 * gh];
        int n = 0;
        for (int x = 0; x < gw; x++) n = addBorder(border, n, px[x], px[(gh - 1) * gw + x]);
        for (int y = 0; y < gh; y++) n = addBorder(border, n, px[y * gw], px[y * gw + gw - 1]);
        int[] bg = new int[3];
        for (int c = 0; c < 3; c++) {
            int[] values = Arrays.copyOf(border[c], n);
            Arrays.sort(values);
            bg[c] = values[n / 2];
        }
        // The figure mask, turned upright (clockwise by the image's rotation).
        boolean turned = rot == 90 || rot == 270;
        int uw = turned ? gh : gw, uh = turned ? gw : gh, count = 0;
        boolean[] fg = new boolean[uw * uh];
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                int[] p = px[y * gw + x];
                if (Math.abs(p[0] - bg[0]) + Math.abs(p[1] - bg[1]) + Math.abs(p[2] - bg[2]) <= THRESHOLD) continue;
                int ux = rot == 90 ? gh - 1 - y : rot == 180 ? gw - 1 - x : rot == 270 ? y : x;
                int uy = rot == 90 ? x : rot == 180 ? gh - 1 - y : rot == 270 ? gw - 1 - x : y;
                fg[uy * uw + ux] = true;
                count++;
            }
        }
        if (count < Math.max(4, uw * uh / 200)) return new Pose(new ArrayList<>());
        // Bounding box over the rows and columns with at least two figure cells (lone specks are noise).
        int top = -1, bottom = -1, left = uw, right = -1;
        int[] colCount = new int[uw];
        for (int y = 0; y < uh; y++) {
            int inRow = 0;
            for (int x = 0; x < uw; x++) if (fg[y * uw + x]) { inRow++; colCount[x]++; }
            if (inRow >= 2) { if (top < 0) top = y; bottom = y; }
        }
        for (int x = 0; x < uw; x++) if (colCount[x] >= 2) { left = Math.min(left, x); right = x; }
        if (top < 0 || right < 0) return new Pose(new ArrayList<>());
        int bh = bottom - top + 1, bw = right - left + 1;
        float[] head = band(fg, uw, left, right, top, top + bh * 12 / 100);
        float[] torso = band(fg, uw, left, right, top + bh * 20 / 100, top + bh * 45 / 100);
        float[] pelvis = band(fg, uw, left, right, top + bh * 45 / 100, top + bh * 55 / 100);
        float[] feet = band(fg, uw, left, right, bottom - bh * 6 / 100, bottom);
        float[] arms = band(fg, uw, left, right, top + bh * 15 / 100, top + bh * 60 / 100);
        float shoulderY = top + bh * 0.2f, hipY = top + bh * 0.5f;
        float shoulderHalf = Math.min(bw / 2f, bh * 0.11f), hipHalf = Math.min(bw / 2f, bh * 0.07f);
        boolean cutTop = top == 0, cutBottom = bottom == uh - 1, cutLeft = left == 0, cutRight = right == uw - 1;
        // The person faces the camera: their left is on the image's right.
        List<PoseLandmark> marks = new ArrayList<>();
        float[][] at = new float[29][];
        at[PoseLandmark.NOSE] = new float[] {head[0], top + bh * 0.06f, cutTop ? 1 : 0};
        at[PoseLandmark.LEFT_SHOULDER] = new float[] {torso[0] + shoulderHalf, shoulderY, cutRight ? 1 : 0};
        at[PoseLandmark.RIGHT_SHOULDER] = new float[] {torso[0] - shoulderHalf, shoulderY, cutLeft ? 1 : 0};
        at[PoseLandmark.LEFT_WRIST] = new float[] {arms[2], arms[4], cutRight ? 1 : 0};
        at[PoseLandmark.RIGHT_WRIST] = new float[] {arms[1], arms[3], cutLeft ? 1 : 0};
        at[PoseLandmark.LEFT_HIP] = new float[] {pelvis[0] + hipHalf, hipY, cutRight ? 1 : 0};
        at[PoseLandmark.RIGHT_HIP] = new float[] {pelvis[0] - hipHalf, hipY, cutLeft ? 1 : 0};
        at[PoseLandmark.LEFT_ANKLE] = new float[] {feet[2], bottom, cutBottom || cutRight ? 1 : 0};
        at[PoseLandmark.RIGHT_ANKLE] = new float[] {feet[1], bottom, cutBottom || cutLeft ? 1 : 0};
        at[PoseLandmark.LEFT_ELBOW] = mid(at[PoseLandmark.LEFT_SHOULDER], at[PoseLandmark.LEFT_WRIST]);
        at[PoseLandmark.RIGHT_ELBOW] = mid(at[PoseLandmark.RIGHT_SHOULDER], at[PoseLandmark.RIGHT_WRIST]);
        for (int type = 0; type < at.length; type++) {
            if (at[type] == null) continue;
            // From grid cells back to pixels of the upright image; a landmark on an edge the figure runs
            // off may lie outside the frame, so it is less likely in it.
            PointF p = new PointF((at[type][0] + 0.5f) * step, (at[type][1] + 0.5f) * step);
            marks.add(new PoseLandmark(type, p, at[type][2] > 0 ? 0.3f : 0.95f));
        }
        return new Pose(marks);
    }

    private static float[] mid(float[] a, float[] b) {
        return new float[] {(a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f, Math.max(a[2], b[2])};
    }

    /** Over the figure cells in rows y0..y1: {mean x, leftmost x, rightmost x, row of leftmost, row of rightmost}. */
    private static float[] band(boolean[] fg, int uw, int left, int right, int y0, int y1) {
        float sum = 0, n = 0, minX = right, maxX = left, minY = y0, maxY = y0;
        for (int y = y0; y <= y1; y++) {
            for (int x = left; x <= right; x++) {
                if (!fg[y * uw + x]) continue;
                sum += x;
                n++;
                if (x < minX) { minX = x; minY = y; }
                if (x > maxX) { maxX = x; maxY = y; }
            }
        }
        if (n == 0) return new float[] {(left + right) / 2f, (left + right) / 2f, (left + right) / 2f, y0, y0};
        return new float[] {sum / n, minX, maxX, minY, maxY};
    }

    private static int addBorder(int[][] border, int n, int[] a, int[] b) {
        for (int c = 0; c < 3; c++) { border[c][n] = a[c]; border[c][n + 1] = b[c]; }
        return n + 2;
    }

    private static int at(Image.Plane plane, int x, int y) {
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }
}
