/*
 * Draws a throughput history as a smoothed line over a translucent gradient fill, with three faint
 * horizontal grid lines behind it. The constructor resolves one accent colour from saved theme
 * preferences and builds the paints once. setPoints replaces the samples and requests a redraw,
 * and onSizeChanged rebuilds the fill gradient for the new height. onDraw rescales every sample
 * against the current peak into the reused line and area paths, with pointY as the shared
 * value-to-pixel mapping.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.util.ThemeColorManager;
import com.belnovo.diodos.util.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class IperfSpeedChartView extends View {
    /**
     * Holds at most the 120 most recent samples, always replaced as a whole by setPoints; onDraw
     * reads each entry as a Number.
     */
    public final ArrayList points = new ArrayList<>();

    public final Paint linePaint;

    public final Paint fillPaint;

    public final Paint gridPaint;

    public final Path line;

    public final Path area;

    /**
     * Fixed at construction, so later changes to the theme preferences do not reach a view that
     * already exists.
     */
    public final int accent;

    /**
     * Turns dp stroke widths into pixels, e.g. 2.2 dp becomes 4.4 px at density 2.
     */
    public final float density;

    public IperfSpeedChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = getResources().getDisplayMetrics().density;
        Object themeAccent;
        try {
            // A failing dark-mode check must not stop the colour lookup.
            try {
                ThemeManager.getCurrentIsDarkMode(context);
            } catch (Exception ignored) {
            }
            SharedPreferences sharedPrefs = context.getSharedPreferences("ui_theme_preferences", 0);
            String colorIdString = sharedPrefs.getString("theme_color_id", null);
            // BLUE is used when no id is stored or when the stored id matches no entry; the loop
            // stops at the first matching id.
            ThemeColorManager.ThemeColor selectedThemeColor = ThemeColorManager.ThemeColor.BLUE;
            if (colorIdString != null) {
                for (ThemeColorManager.ThemeColor themeColor : ThemeColorManager.ThemeColor.values()) {
                    if (themeColor.id.equals(colorIdString)) {
                        selectedThemeColor = themeColor;
                        break;
                    }
                }
            }
            // Only CUSTOM reads a stored colour, and falls back to the entry's own lightColor when
            // none was saved; every other entry uses its lightColor whatever the dark-mode result.
            if (selectedThemeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                themeAccent = Integer.valueOf(sharedPrefs.getInt("theme_color_custom_light", selectedThemeColor.lightColor));
            } else {
                themeAccent = Integer.valueOf(selectedThemeColor.lightColor);
            }
        } catch (Throwable th) {
            // Any throwable from the preference lookup leaves no accent, so the fallback below
            // replaces it instead of failing construction.
            themeAccent = null;
        }
        // Falls back to the primary colour when the theme colour can't be read.
        Object accentValue = themeAccent;
        if (themeAccent == null) {
            accentValue = Integer.valueOf(ContextCompat.getColor(context, R.color.fly_primary));
        }
        this.accent = ((Number) accentValue).intValue();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, for smooth curves and edges.
        this.linePaint = new Paint(1);
        this.fillPaint = new Paint(1);
        this.gridPaint = new Paint(1);
        this.line = new Path();
        this.area = new Path();
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(2.2f * this.density);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint.setColor(this.accent);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeWidth(1 * this.density);
        // Grid lines use the subtitle colour at alpha 36 of 255, so they stay faint under the
        // data.
        this.gridPaint.setColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.settings_item_subtitle), 36));
    }

    public final boolean getHasPoints() {
        return !this.points.isEmpty();
    }

    /**
     * Keeps only the last 120 entries, e.g. a 150-sample list keeps indexes 30 to 149; an empty
     * list clears the chart and leaves only the grid.
     */
    public final void setPoints(List<Double> list) {
        this.points.clear();
        this.points.addAll(CollectionsKt.takeLast(list, 120));
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The gradient runs from the accent at alpha 70 at the top to fully transparent at the
        // bottom edge, so it depends on the height and has to be rebuilt on every size change.
        this.fillPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, h, ColorUtils.setAlphaComponent(this.accent, 70), ColorUtils.setAlphaComponent(this.accent, 0), Shader.TileMode.CLAMP));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Lines sit at a quarter, half and three quarters of the height; the top and bottom edges
        // get none.
        for (int i = 1; i < 4; i++) {
            float yLine = (i * height) / 4.0f;
            canvas.drawLine(0.0f, yLine, width, yLine, this.gridPaint);
        }
        ArrayList points = this.points;
        if (points.isEmpty()) {
            return;
        }
        Iterator iterator = points.iterator();
        Double dMax;
        if (!iterator.hasNext()) {
            dMax = null;
        } else {
            double max = ((Number) iterator.next()).doubleValue();
            while (iterator.hasNext()) {
                max = Math.max(max, ((Number) iterator.next()).doubleValue());
            }
            dMax = max;
        }
        // Leave some headroom above the highest sample.
        double peak = Math.max(dMax != null ? dMax.doubleValue() : 0.0d, 1.0d) * 1.15d;
        // Insetting by the stroke width keeps the round caps from being clipped. The peak above
        // works like this: a highest sample of 50 gives a scale of 57.5, and all-zero samples
        // still scale against 1.15 rather than 0.
        float inset = this.linePaint.getStrokeWidth();
        float drawableWidth = width - (2 * inset);
        // At least one interval, so a single sample spans the full drawable width; e.g. width 300
        // px, inset 4.4 px and 5 samples give 4 intervals 72.8 px apart.
        int intervals = Math.max(points.size(), 2) - 1;
        float spacing = drawableWidth / intervals;
        Path line = this.line;
        line.reset();
        Path area = this.area;
        area.reset();
        // A lone sample is drawn as a horizontal line from the left inset to the right inset,
        // because a single point would not be visible.
        if (points.size() == 1) {
            double value = ((Number) points.get(0)).doubleValue();
            line.moveTo((0 * spacing) + inset, pointY(height, inset, peak, value));
            line.lineTo((1 * spacing) + inset, pointY(height, inset, peak, value));
        } else {
            line.moveTo((0 * spacing) + inset, pointY(height, inset, peak, ((Number) points.get(0)).doubleValue()));
            int size = points.size();
            for (int i = 1; i < size; i++) {
                // Smooth curve with both control points halfway between neighbouring samples.
                float x2 = (i * spacing) + inset;
                float previousX = (((i - 1) * spacing) + inset + x2) / 2.0f;
                float y1 = pointY(height, inset, peak, ((Number) points.get(i - 1)).doubleValue());
                float y2 = pointY(height, inset, peak, ((Number) points.get(i)).doubleValue());
                line.cubicTo(previousX, y1, previousX, y2, x2, y2);
            }
        }
        area.addPath(line);
        // Matches the x where the line ends, using index 1 for the single-sample line, so the fill
        // drops straight down from the line's last point and returns along the bottom edge.
        int lastIndex = points.size() == 1 ? 1 : points.size() - 1;
        area.lineTo((lastIndex * spacing) + inset, height);
        area.lineTo(0 + inset, height);
        area.close();
        // The fill is drawn first so the stroke stays on top of it.
        canvas.drawPath(area, this.fillPaint);
        canvas.drawPath(line, this.linePaint);
    }

    /**
     * Maps value 0 to height minus inset and value equal to scale to the inset from the top; e.g.
     * height 200, inset 4.4, scale 57.5: value 57.5 gives 4.4 and value 0 gives 195.6.
     */
    public static final float pointY(float height, float inset, double scale, double value) {
        return (float) (height - inset - value / scale * (height - inset * 2));
    }
}
