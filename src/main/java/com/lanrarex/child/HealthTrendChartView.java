/*
 * Draws a line chart of health measurements onto a Canvas. setData stores the points and metric
 * key, picks the primary line colour and schedules a redraw. onDraw then works out the value
 * range, draws the reference band, grid and axis values, and calls drawSeries once per series.
 * Last come the date labels along the bottom. The selectors PrimaryValueSelector and
 * SecondaryValueSelector feed drawSeries its values. Every pixel position comes from the xAt and
 * yAt helpers, so dots, lines and dates stay aligned.
 */
package com.lanrarex.child;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Triple;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Canvas 折线图，绘制：网格、参考范围带、一/二条数据线、日期。
 */
public final class HealthTrendChartView extends View {

    /**
     * Starts empty, so until setData is called onDraw shows only the empty-state message. setData
     * stores the given list as is.
     */
    private List<HealthTrendPoint> points = kotlin.collections.CollectionsKt.emptyList();
    /**
     * Decides the line colour, how the range is widened, which reference band is drawn and whether
     * a second series is drawn. It must not be null, because setData switches on it and onDraw
     * calls equals on it.
     */
    private String metricKey = "height";

    /**
     * Replaced by setData for each metric. The secondary colour never changes and is used only for
     * the second series.
     */
    private int primaryColor = Color.parseColor("#2F6B4F");
    private int secondaryColor = Color.parseColor("#2563EB");

    /**
     * Read once when the view is built. Every dp size below goes through dpToPx, which multiplies
     * by this value.
     */
    private final float density = getResources().getDisplayMetrics().density;

    /**
     * These paints are shared by every draw. drawSeries recolours the line, dot-stroke and label
     * paints for each series, so each call must set its colour before it paints.
     */
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint refBandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valueLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HealthTrendChartView(Context context) {
        this(context, null);
    }

    public HealthTrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gridPaint.setColor(Color.parseColor("#E6DEC8"));
        gridPaint.setStrokeWidth(dpToPx(1f));
        // Grid lines are dashed with 4dp drawn and 4dp gap.
        gridPaint.setPathEffect(new DashPathEffect(new float[] { dpToPx(4f), dpToPx(4f) }, 0f));

        refBandPaint.setColor(Color.parseColor("#55BBF7D0"));
        refBandPaint.setStyle(Paint.Style.FILL);

        axisTextPaint.setColor(Color.parseColor("#8A7E6E"));
        axisTextPaint.setTextSize(dpToPx(10.5f));

        linePaint1.setStyle(Paint.Style.STROKE);
        linePaint1.setStrokeWidth(dpToPx(2.4f));
        linePaint1.setStrokeCap(Paint.Cap.ROUND);
        linePaint1.setStrokeJoin(Paint.Join.ROUND);

        linePaint2.setStyle(Paint.Style.STROKE);
        linePaint2.setStrokeWidth(dpToPx(2.1f));
        linePaint2.setStrokeCap(Paint.Cap.ROUND);
        linePaint2.setStrokeJoin(Paint.Join.ROUND);
        // The second series uses a 6dp-on, 4dp-off dash so it stands apart from the solid primary
        // line.
        linePaint2.setPathEffect(new DashPathEffect(new float[] { dpToPx(6f), dpToPx(4f) }, 0f));

        dotFillPaint.setColor(Color.WHITE);
        dotFillPaint.setStyle(Paint.Style.FILL);

        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setStrokeWidth(dpToPx(2.2f));

        valueLabelPaint.setTextSize(dpToPx(10f));
        valueLabelPaint.setTextAlign(Paint.Align.CENTER);
        valueLabelPaint.setFakeBoldText(true);

        emptyTextPaint.setColor(Color.parseColor("#8A7E6E"));
        emptyTextPaint.setTextSize(dpToPx(13f));
        emptyTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float dpToPx(float dp) {
        return dp * density;
    }

    /**
     * Spreads points evenly across the width by their index. With 5 points, index 2 gives left +
     * 0.5*w. A single point is centred, which also avoids dividing by zero.
     */
    private static float xAt(HealthTrendChartView view, float left, float w, int index) {
        if (view.points.size() == 1) return left + w / 2f;
        return left + (index / (float) (view.points.size() - 1)) * w;
    }

    /**
     * Maps vMin to the bottom edge (top+h) and vMin+span to the top edge. For example, top 20, h
     * 100, vMin 0, span 10 and v 2.5 give 20+100-25 = 95. span must be non-zero, and onDraw's
     * padding ensures that.
     */
    private static float yAt(float top, float h, double vMin, double span, double v) {
        return (float) (top + h - ((v - vMin) / span) * h);
    }

    /**
     * A key without its own case falls back to the default colour. invalidate schedules onDraw to
     * run with the new data.
     */
    public final void setData(String metricKey, List<HealthTrendPoint> dataPoints) {
        this.metricKey = metricKey;
        points = dataPoints;

        String colorHex;
        switch (metricKey) {
            case "weight": colorHex = "#0369A1"; break;
            case "bmi": colorHex = "#B45309"; break;
            case "vision": colorHex = "#0D9488"; break;
            case "temperature": colorHex = "#DC2626"; break;
            case "blood_pressure": colorHex = "#BE123C"; break;
            case "blood_sugar": colorHex = "#7C3AED"; break;
            default: colorHex = "#2F6B4F";
        }
        primaryColor = Color.parseColor(colorHex);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();
        // Nothing can be drawn before layout gives the view a size.
        if (w <= 0f || h <= 0f) return;

        // With no points, a centred message is drawn 4dp below the middle and nothing else.
        if (points.isEmpty()) {
            canvas.drawText("暂无该时段测量记录，点击上方「+ 记录」添一笔吧~", w / 2f, h / 2f + dpToPx(4f), emptyTextPaint);
            return;
        }

        // Only these two keys use val2. For every other metric, val2 is left out of both the range
        // and the drawing.
        boolean isTwoSeries = metricKey.equals("blood_pressure") || metricKey.equals("vision");

        List<Double> allVals = new ArrayList<>();
        for (HealthTrendPoint p : points) {
            allVals.add(p.getVal1());
            // val1 is always added, so allVals is never empty here and the 0.0 and 1.0 fallbacks
            // below are not reached.
            if (isTwoSeries && p.getVal2() != null) allVals.add(p.getVal2());
        }

        Iterator<Double> it = allVals.iterator();
        Double minVal = null;
        if (it.hasNext()) {
            double min = it.next();
            while (it.hasNext()) min = Math.min(min, it.next());
            minVal = min;
        }
        double vMin = minVal != null ? minVal : 0.0;

        it = allVals.iterator();
        Double maxVal = null;
        if (it.hasNext()) {
            double max = it.next();
            while (it.hasNext()) max = Math.max(max, it.next());
            maxVal = max;
        }
        double vMax = maxVal != null ? maxVal : 1.0;

        // widen the range so the typical values of the metric stay visible
        // Stretches the range to cover fixed bounds per metric. For example, temperatures of 36.5
        // and 36.9 become vMin 35.8 and vMax 37.6.
        switch (metricKey) {
            case "temperature":
                vMin = Math.min(vMin, 35.8);
                vMax = Math.max(vMax, 37.6);
                break;
            case "blood_sugar":
                vMin = Math.min(vMin, 3.6);
                vMax = Math.max(vMax, 7.5);
                break;
            case "blood_pressure":
                vMin = Math.min(vMin, 60.0);
                vMax = Math.max(vMax, 130.0);
                break;
        }

        double span = vMax - vMin;
        // A flat or near-flat series would give a tiny or zero span. Widening it by 1 on each side
        // centres the line. Heights all at 120 become 119..121 with span 2.
        if (span < 0.5) {
            vMin -= 1.0;
            vMax += 1.0;
            span = vMax - vMin;
        }
        // Adds 14% of the span below and 16% above, leaving room for dots and labels. For
        // 35.8..37.6 (span 1.8), this gives 35.548..37.888 with span 2.34.
        vMin -= span * 0.14;
        vMax += span * 0.16;
        span = vMax - vMin;

        float left = dpToPx(42f);
        float rightPad = dpToPx(18f);
        float top = dpToPx(20f);
        float bottomPad = dpToPx(28f);
        // Keeps the plot area at least 10px wide and tall, so yAt and xAt still get positive sizes
        // on very small views.
        float cw = RangesKt.coerceAtLeast(w - left - rightPad, 10.0f);
        float ch = RangesKt.coerceAtLeast(h - top - bottomPad, 10.0f);

        // reference band, clipped to the chart area
        if (metricKey.equals("temperature")) {
            // A higher value maps to a smaller y. The band's upper edge is clamped to the top of
            // the plot and its lower edge to the bottom. It is drawn only if some of it is still
            // visible (y2 > y1).
            float y1 = RangesKt.coerceAtLeast(yAt(top, ch, vMin, span, 37.2), top);
            float y2 = Math.min(yAt(top, ch, vMin, span, 36.0), top + ch);
            if (y2 > y1) {
                canvas.drawRect(left, y1, left + cw, y2, refBandPaint);
            }
        } else if (metricKey.equals("blood_sugar")) {
            float y1 = RangesKt.coerceAtLeast(yAt(top, ch, vMin, span, 6.1), top);
            float y2 = Math.min(yAt(top, ch, vMin, span, 3.9), top + ch);
            if (y2 > y1) {
                canvas.drawRect(left, y1, left + cw, y2, refBandPaint);
            }
        }

        // grid lines (4 ticks)
        axisTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Four values spread evenly over the padded range: gi 0 sits at vMin (bottom) and gi 3 at
        // vMax (top).
        int gridCount = 4;
        for (int gi = 0; gi < gridCount; gi++) {
            double v = vMin + (gi / (double) (gridCount - 1)) * span;
            float y = yAt(top, ch, vMin, span, v);
            canvas.drawLine(left, y, left + cw, y, gridPaint);
            // The value is right-aligned 6dp left of the plot and moved down 3.5dp so the text
            // centres on the grid line.
            canvas.drawText(HealthMeta.INSTANCE.formatNum(v), left - dpToPx(6f), y + dpToPx(3.5f), axisTextPaint);
        }

        // draw series
        // The primary series is drawn first, so the dashed second series paints on top of it.
        drawSeries(this, canvas, left, cw, top, ch, vMin, span, h, bottomPad, PrimaryValueSelector.INSTANCE, primaryColor, false);
        if (isTwoSeries) {
            drawSeries(this, canvas, left, cw, top, ch, vMin, span, h, bottomPad, SecondaryValueSelector.INSTANCE, secondaryColor, true);
        }

        // date labels (first, last and every n-th)
        axisTextPaint.setTextAlign(Paint.Align.CENTER);
        // Labels about five dates. With 12 points, step is 3, so labels go at 0, 3, 6 and 9, plus
        // the last index, 11.
        int step = Math.max(1, (int) Math.ceil(points.size() / 5.0));
        int idx = 0;
        for (HealthTrendPoint p : points) {
            int currentIdx = idx++;
            if (currentIdx == 0 || currentIdx == kotlin.collections.CollectionsKt.getLastIndex(points) || currentIdx % step == 0) {
                // Strings of 10 or more characters drop their first five characters. Shorter
                // strings are shown whole.
                String dateText = p.getMeasuredDate().length() >= 10 ?
                        p.getMeasuredDate().substring(5) : p.getMeasuredDate();
                // Uses the same xAt as the dots, so each date sits under its point. The baseline
                // is 8dp above the bottom edge.
                canvas.drawText(dateText, xAt(this, left, cw, currentIdx), h - dpToPx(8f), axisTextPaint);
            }
        }
    }

    private static void drawSeries(
        HealthTrendChartView view,
        Canvas canvas,
        float left,
        float cw,
        float top,
        float ch,
        double vMin,
        double span,
        float height,
        float bottomPad,
        Function1<HealthTrendPoint, Double> selector,
        int color,
        boolean dashed
    ) {
        // The shared paints are recoloured on every call, which is why the second call does not
        // inherit the first series' colour.
        Paint linePaint = dashed ? view.linePaint2 : view.linePaint1;
        linePaint.setColor(color);
        view.dotStrokePaint.setColor(color);
        view.valueLabelPaint.setColor(color);

        Path path = new Path();
        List<Triple<Float, Float, Double>> dots = new ArrayList<>();
        int idx = 0;
        for (HealthTrendPoint p : view.points) {
            int currentIdx = idx++;
            Double v = selector.invoke(p);
            // Points with no value are skipped, so the path joins the neighbours on either side of
            // a gap. x still uses the original index, so the dots line up with the dates.
            if (v == null) continue;
            double vd = v;
            float x = xAt(view, left, cw, currentIdx);
            float y = yAt(top, ch, vMin, span, vd);
            dots.add(new Triple<>(x, y, vd));
            // The first point with a value starts the path and later ones extend it.
            if (dots.size() == 1) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // A single dot has no line, but it is still drawn below.
        if (dots.size() > 1) {
            canvas.drawPath(path, linePaint);
        }

        // Aims for about six labels. With 20 dots, labelStep is 4, so labels go at 0, 4, 8, 12 and
        // 16, plus the last index, 19. With 10 or fewer dots, every dot is labelled.
        int labelStep = Math.max(1, (int) Math.ceil(dots.size() / 6.0));
        int di = 0;
        for (Triple<Float, Float, Double> dot : dots) {
            int currentDotIdx = di++;
            float x = dot.getFirst();
            float y = dot.getSecond();
            double v = dot.getThird();
            // A white fill with a coloured ring of the same radius hides the line under the dot.
            canvas.drawCircle(x, y, view.dpToPx(4f), view.dotFillPaint);
            canvas.drawCircle(x, y, view.dpToPx(4f), view.dotStrokePaint);
            // label every dot when there are few, else first/last and every labelStep-th dot
            if (dots.size() <= 10 || currentDotIdx == 0 || currentDotIdx == kotlin.collections.CollectionsKt.getLastIndex(dots) || currentDotIdx % labelStep == 0) {
                float labelY;
                // The dashed series puts its labels below the dots and the solid one above, so the
                // two sets of labels are less likely to collide.
                if (dashed) {
                    labelY = y + view.dpToPx(14f);
                } else {
                    labelY = y - view.dpToPx(7f);
                }
                // Keeps the baseline no lower than the start of the date row and at least 11dp from
                // the top, which wins on a chart too short for both.
                labelY = RangesKt.coerceAtLeast(RangesKt.coerceAtMost(labelY, height - bottomPad), view.dpToPx(11f));
                canvas.drawText(HealthMeta.INSTANCE.formatNum(v), x, labelY, view.valueLabelPaint);
            }
        }
    }
}
