/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here), written from this app's
 * calls alone: only the members that GraficaFragment and the DolarChart classes use.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Draws one data set as a line scaled to the view, with y labels on the left and x labels at the
 * bottom or top. A tap highlights the nearest entry and shows the marker; a drag moves and a
 * pinch zooms the line; fitScreen undoes both.
 */
public class LineChart extends View {

    private static final int Y_LABELS = 5;
    private static final int X_LABELS = 4;
    private static final String NO_DATA_TEXT = "No chart data available.";

    /**
     * The legend is kept only so that getLegend has something to return, and this stub never draws
     * it, unlike MPAndroidChart, which draws an enabled legend beside the chart.
     */
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    private LineData data;
    private MarkerView markerView;
    private Entry highlighted;
    private boolean drawMarkerViews = true;
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean scaleYEnabled = true;
    private String description = "Description";
    private int descriptionColor = Color.BLACK;
    private String noDataTextDescription;
    private float phaseX = 1f;
    private float lastTouchX, lastTouchY, downX, downY;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                viewPortHandler.zoom(factor, scaleYEnabled ? factor : 1f);
                limitTranslation();
                invalidate();
                return true;
            }
        });
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
    }

    public LineData getLineData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public MarkerView getMarkerView() {
        return markerView;
    }

    public void setDrawMarkerViews(boolean enabled) {
        drawMarkerViews = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    /** Undoes zoom and drag. */
    public void fitScreen() {
        viewPortHandler.fitScreen();
        invalidate();
    }

    /** Draws the line from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseX = 0f;
        animator.start();
    }

    /** The share of the line drawn so far: below 1 while animateX runs. */
    public float getPhaseX() {
        return phaseX;
    }

    private List<Entry> entries() {
        if (data == null || data.getDataSet() == null) {
            return null;
        }
        List<Entry> entries = data.getDataSet().getEntries();
        return entries == null || entries.isEmpty() ? null : entries;
    }

    private float left() {
        return paint.getTextSize() * 6;
    }

    private float top() {
        return paint.getTextSize() * 2;
    }

    private float right() {
        return getWidth() - paint.getTextSize();
    }

    private float bottom() {
        return getHeight() - paint.getTextSize() * 2;
    }

    private float minY, maxY;

    private void computeRange(List<Entry> entries) {
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        for (Entry e : entries) {
            minY = Math.min(minY, e.getVal());
            maxY = Math.max(maxY, e.getVal());
        }
        if (maxY == minY) {
            minY -= 1f;
            maxY += 1f;
        }
    }

    private float xPixel(float xIndex) {
        int count = data.getXVals() == null ? 0 : data.getXVals().size();
        float share = count > 1 ? xIndex / (count - 1) : 0.5f;
        float width = (right() - left()) * viewPortHandler.getScaleX();
        return left() + share * width + viewPortHandler.getTransX();
    }

    private float yPixel(float val) {
        float height = (bottom() - top()) * viewPortHandler.getScaleY();
        return bottom() - (val - minY) / (maxY - minY) * height + viewPortHandler.getTransY();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Entry> entries = entries();
        paint.setPathEffect(null);
        if (entries == null) {
            paint.setColor(Color.DKGRAY);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + paint.getTextSize() * 1.5f, paint);
            }
            return;
        }
        computeRange(entries);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left(), top(), right(), bottom(), paint);
        }
        drawYAxis(canvas);
        drawXAxis(canvas);

        LineDataSet set = data.getDataSet();
        canvas.save();
        canvas.clipRect(left(), 0, right(), getHeight());
        int shown = Math.max(1, Math.round(entries.size() * phaseX));
        Path path = new Path();
        for (int i = 0; i < shown; i++) {
            Entry e = entries.get(i);
            if (i == 0) {
                path.moveTo(xPixel(e.getXIndex()), yPixel(e.getVal()));
            } else {
                path.lineTo(xPixel(e.getXIndex()), yPixel(e.getVal()));
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < shown; i++) {
            Entry e = entries.get(i);
            if (set.getCircleRadius() > 0) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(xPixel(e.getXIndex()), yPixel(e.getVal()), set.getCircleRadius() * getResources().getDisplayMetrics().density, paint);
            }
            if (set.getValueFormatter() != null) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(set.getValueFormatter().getFormattedValue(e.getVal(), e, 0, viewPortHandler),
                        xPixel(e.getXIndex()), yPixel(e.getVal()) - paint.getTextSize() / 2, paint);
            }
        }
        canvas.restore();

        if (description != null && !description.isEmpty()) {
            paint.setColor(descriptionColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right(), getHeight() - paint.getTextSize() / 2, paint);
        }
        drawMarker(canvas);
    }

    private void drawYAxis(Canvas canvas) {
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean onLeft = axis == axisLeft;
            // This stub always draws five evenly spaced y labels from the data's minimum to its
            // maximum with no margin, unlike MPAndroidChart, which picks rounded label steps and
            // by default leaves space above and below the data.
            for (int i = 0; i < Y_LABELS; i++) {
                float val = minY + (maxY - minY) * i / (Y_LABELS - 1);
                float y = bottom() - (bottom() - top()) * i / (Y_LABELS - 1);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                paint.setColor(Color.LTGRAY);
                paint.setPathEffect(axis.getGridDashes() == null ? null : new DashPathEffect(axis.getGridDashes(), 0f));
                canvas.drawLine(left(), y, right(), y, paint);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.DKGRAY);
                paint.setTextAlign(onLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                String label = axis.getValueFormatter() == null ? String.valueOf(val)
                        : axis.getValueFormatter().getFormattedValue(val, axis);
                canvas.drawText(label, onLeft ? left() - 4 : right() + 4, y + paint.getTextSize() / 3, paint);
            }
        }
    }

    /**
     * Only labels are drawn on the x axis here, unlike MPAndroidChart, which also draws vertical
     * grid lines by default.
     */
    private void drawXAxis(Canvas canvas) {
        List<String> labels = data.getXVals();
        if (labels == null || labels.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? bottom() + paint.getTextSize() * 1.2f : top() - paint.getTextSize() / 2;
        int step = Math.max(1, (labels.size() + X_LABELS - 1) / X_LABELS);
        for (int i = 0; i < labels.size(); i += step) {
            float x = xPixel(i);
            if (x < left() || x > right()) {
                continue;
            }
            String label = xAxis.getValueFormatter() == null ? labels.get(i)
                    : xAxis.getValueFormatter().getXValue(labels.get(i), i, viewPortHandler);
            canvas.drawText(label, x, y, paint);
        }
    }

    private void drawMarker(Canvas canvas) {
        if (!drawMarkerViews || markerView == null || highlighted == null) {
            return;
        }
        Entry e = highlighted;
        float x = xPixel(e.getXIndex());
        float y = yPixel(e.getVal());
        markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        canvas.save();
        canvas.translate(x + markerView.getXOffset(x), y + markerView.getYOffset(y));
        markerView.draw(canvas);
        canvas.restore();
    }

    /**
     * Only a tap, a one-finger drag and a pinch are handled here, unlike MPAndroidChart, which
     * also zooms in on a double tap by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastTouchX = event.getX();
                downY = lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragEnabled && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    viewPortHandler.translate(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    limitTranslation();
                    invalidate();
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float slop = paint.getTextSize();
                if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                    highlightNearest(event.getX());
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void limitTranslation() {
        viewPortHandler.limitTranslation((right() - left()) * (viewPortHandler.getScaleX() - 1f),
                (bottom() - top()) * (viewPortHandler.getScaleY() - 1f));
    }

    /**
     * In this stub a tap always highlights the nearest entry and shows only the marker.
     * MPAndroidChart instead clears the highlight when the already highlighted entry is tapped,
     * and it also draws a highlight line.
     */
    private void highlightNearest(float x) {
        List<Entry> entries = entries();
        if (entries == null) {
            return;
        }
        int nearest = 0;
        for (int i = 1; i < entries.size(); i++) {
            if (Math.abs(xPixel(entries.get(i).getXIndex()) - x) < Math.abs(xPixel(entries.get(nearest).getXIndex()) - x)) {
                nearest = i;
            }
        }
        highlighted = entries.get(nearest);
        if (markerView != null) {
            markerView.refreshContent(highlighted, new Highlight(highlighted.getXIndex(), 0));
        }
        invalidate();
    }
}
