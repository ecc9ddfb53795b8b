/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting, not served by any registry):
 * a View that draws its LineData as lines (straight or cubic Bezier, optionally filled), the left
 * axis grid and the x axis labels, inside the viewport offsets. Touch settings are kept as given;
 * the chart does no zooming or highlighting of its own.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Extends View directly, while the library's chart extends ViewGroup through its base classes. The
 * right axis, the legend and the description are only held and returned, never drawn, whereas the
 * library draws each of them when it is enabled, as they are by default.
 */
public class LineChart extends View {
    private LineData mData;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();

    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mHighlightPerTapEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mDrawGridBackground = false;

    private boolean mCustomViewPortEnabled = false;
    private float mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridBackgroundPaint = new Paint();
    private final Path mPath = new Path();

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mFillPaint.setStyle(Paint.Style.FILL);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(dp(1f) / 2f);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mAxisLeft.setDrawGridLines(true);
        mXAxis.setDrawGridLines(true);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public LineData getData() { return mData; }

    public void setData(LineData data) {
        mData = data;
        if (data != null) data.calcMinMax();
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (mData != null) mData.calcMinMax();
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public boolean isTouchEnabled() { return mTouchEnabled; }
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public boolean isDragEnabled() { return mDragEnabled; }
    public void setScaleEnabled(boolean enabled) { mScaleXEnabled = enabled; mScaleYEnabled = enabled; }
    public boolean isScaleXEnabled() { return mScaleXEnabled; }
    public boolean isScaleYEnabled() { return mScaleYEnabled; }
    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }
    public boolean isPinchZoomEnabled() { return mPinchZoom; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoomEnabled = enabled; }
    public boolean isDoubleTapToZoomEnabled() { return mDoubleTapToZoomEnabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTapEnabled = enabled; }
    public boolean isHighlightPerTapEnabled() { return mHighlightPerTapEnabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { mHighlightPerDragEnabled = enabled; }
    public boolean isHighlightPerDragEnabled() { return mHighlightPerDragEnabled; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mCustomViewPortEnabled = true;
        mOffsetLeft = left;
        mOffsetTop = top;
        mOffsetRight = right;
        mOffsetBottom = bottom;
        updateContentRect();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateContentRect();
    }

    private void updateContentRect() {
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        if (mCustomViewPortEnabled) {
            mViewPortHandler.restrainViewPort(mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom);
        } else {
            float side = dp(10f);
            float bottom = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? dp(mXAxis.getTextSize()) + dp(8f) : side;
            mViewPortHandler.restrainViewPort(side, side, side, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        android.graphics.RectF content = mViewPortHandler.mContentRect;
        if (content.width() <= 0f || content.height() <= 0f) updateContentRect();
        if (content.width() <= 0f || content.height() <= 0f) return;
        if (mDrawGridBackground) canvas.drawRect(content, mGridBackgroundPaint);
        if (mData == null || mData.getEntryCount() == 0) return;

        float xMin = mData.getXMin(), xMax = mData.getXMax();
        // The y range always reaches down to zero or the lowest value, with 10% headroom only on
        // top; the library's axis leaves space below the lowest value by default and does not
        // force zero in.
        float yMin = Math.min(0f, mData.getYMin()), yMax = mData.getYMax();
        if (xMax <= xMin) xMax = xMin + 1f;
        if (yMax <= yMin) yMax = yMin + 1f;
        // A little headroom above the highest point, so a peak is not cut by the top edge.
        yMax += (yMax - yMin) * 0.1f;

        drawLeftAxis(canvas, yMin, yMax);
        for (LineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, set, xMin, xMax, yMin, yMax);
        }
        drawXAxis(canvas, xMin, xMax);
    }

    private float px(float x, float xMin, float xMax) {
        android.graphics.RectF c = mViewPortHandler.mContentRect;
        return c.left + (x - xMin) / (xMax - xMin) * c.width();
    }

    private float py(float y, float yMin, float yMax) {
        android.graphics.RectF c = mViewPortHandler.mContentRect;
        return c.bottom - (y - yMin) / (yMax - yMin) * c.height();
    }

    private void drawLeftAxis(Canvas canvas, float yMin, float yMax) {
        if (!mAxisLeft.isEnabled()) return;
        android.graphics.RectF c = mViewPortHandler.mContentRect;
        int count = mAxisLeft.getLabelCount();
        mGridPaint.setColor(mAxisLeft.getGridColor());
        mLabelPaint.setColor(mAxisLeft.getTextColor());
        mLabelPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < count; i++) {
            float value = yMin + (yMax - yMin) * i / (count - 1);
            float y = py(value, yMin, yMax);
            if (mAxisLeft.isDrawGridLinesEnabled()) canvas.drawLine(c.left, y, c.right, y, mGridPaint);
            if (mAxisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(mAxisLeft.getFormattedLabel(value), c.left + dp(2f), y - dp(2f), mLabelPaint);
            }
        }
        if (mAxisLeft.isDrawAxisLineEnabled()) canvas.drawLine(c.left, c.top, c.left, c.bottom, mGridPaint);
    }

    private void drawXAxis(Canvas canvas, float xMin, float xMax) {
        if (!mXAxis.isEnabled()) return;
        android.graphics.RectF c = mViewPortHandler.mContentRect;
        int count = mXAxis.getLabelCount();
        mGridPaint.setColor(mXAxis.getGridColor());
        mLabelPaint.setColor(mXAxis.getTextColor());
        mLabelPaint.setTextSize(dp(mXAxis.getTextSize()));
        boolean bottom = mXAxis.getPosition() != XAxis.XAxisPosition.TOP
                && mXAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
        float axisY = bottom ? c.bottom : c.top;
        if (mXAxis.isDrawAxisLineEnabled()) canvas.drawLine(c.left, axisY, c.right, axisY, mGridPaint);
        for (int i = 0; i < count; i++) {
            float value = xMin + (xMax - xMin) * i / (count - 1);
            if (mXAxis.isGranularityEnabled() && mXAxis.getGranularity() > 0f) {
                value = Math.round(value / mXAxis.getGranularity()) * mXAxis.getGranularity();
            }
            float x = px(value, xMin, xMax);
            if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, c.top, x, c.bottom, mGridPaint);
            if (!mXAxis.isDrawLabelsEnabled()) continue;
            Paint.Align align = Paint.Align.CENTER;
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                if (i == 0) align = Paint.Align.LEFT;
                else if (i == count - 1) align = Paint.Align.RIGHT;
            }
            mLabelPaint.setTextAlign(align);
            float textY = bottom ? c.bottom - dp(3f) : c.top + mLabelPaint.getTextSize();
            canvas.drawText(mXAxis.getFormattedLabel(value), x, textY, mLabelPaint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, float xMin, float xMax, float yMin, float yMax) {
        List<Entry> values = set.getValues();
        if (values.isEmpty()) return;
        mPath.reset();
        Entry first = values.get(0);
        mPath.moveTo(px(first.getX(), xMin, xMax), py(first.getY(), yMin, yMax));
        if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER && values.size() > 2) {
            float intensity = set.getCubicIntensity();
            for (int j = 1; j < values.size(); j++) {
                Entry prevPrev = values.get(Math.max(j - 2, 0));
                Entry prev = values.get(j - 1);
                Entry cur = values.get(j);
                Entry next = values.get(Math.min(j + 1, values.size() - 1));
                float prevDx = (cur.getX() - prevPrev.getX()) * intensity;
                float prevDy = (cur.getY() - prevPrev.getY()) * intensity;
                float curDx = (next.getX() - prev.getX()) * intensity;
                float curDy = (next.getY() - prev.getY()) * intensity;
                mPath.cubicTo(
                        px(prev.getX() + prevDx, xMin, xMax), py(prev.getY() + prevDy, yMin, yMax),
                        px(cur.getX() - curDx, xMin, xMax), py(cur.getY() - curDy, yMin, yMax),
                        px(cur.getX(), xMin, xMax), py(cur.getY(), yMin, yMax));
            }
        } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
            for (int j = 1; j < values.size(); j++) {
                Entry prev = values.get(j - 1);
                Entry cur = values.get(j);
                mPath.lineTo(px(cur.getX(), xMin, xMax), py(prev.getY(), yMin, yMax));
                mPath.lineTo(px(cur.getX(), xMin, xMax), py(cur.getY(), yMin, yMax));
            }
        } else {
            for (int j = 1; j < values.size(); j++) {
                Entry cur = values.get(j);
                mPath.lineTo(px(cur.getX(), xMin, xMax), py(cur.getY(), yMin, yMax));
            }
        }

        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(mPath);
            Entry last = values.get(values.size() - 1);
            float baseY = py(Math.max(yMin, 0f), yMin, yMax);
            fill.lineTo(px(last.getX(), xMin, xMax), baseY);
            fill.lineTo(px(first.getX(), xMin, xMax), baseY);
            fill.close();
            mFillPaint.setColor(set.getFillColor());
            mFillPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mFillPaint);
        }

        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(mPath, mLinePaint);

        // Circles have a fixed 3 dp radius and no hole, unlike the library, which takes the
        // radius, hole and colors from the data set.
        if (set.isDrawCirclesEnabled()) {
            mFillPaint.setColor(set.getColor());
            for (Entry e : values) {
                canvas.drawCircle(px(e.getX(), xMin, xMax), py(e.getY(), yMin, yMax), dp(3f), mFillPaint);
            }
        }
        // Values are labelled with the left axis's formatter at a fixed 9 dp in the line color;
        // the library uses the data set's own value formatter, text size and value color.
        if (set.isDrawValuesEnabled()) {
            mLabelPaint.setColor(set.getColor());
            mLabelPaint.setTextSize(dp(9f));
            mLabelPaint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : values) {
                canvas.drawText(mAxisLeft.getFormattedLabel(e.getY()),
                        px(e.getX(), xMin, xMax), py(e.getY(), yMin, yMax) - dp(5f), mLabelPaint);
            }
        }
    }
}
