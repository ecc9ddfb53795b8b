/*
 * Paints a soft radial glow of one color, whose center and radius are fixed fractions of the
 * bounds. The gradient shader is rebuilt whenever the bounds change, and draw fills the bounds
 * with it. Until non-empty bounds arrive there is no shader, so draw paints nothing.
 */
package com.belnovo.diodos.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;

public final class SoftGlowDrawable extends Drawable {
    public final int color;
    /**
     * The glow center is given as fractions of width and height and the radius as a fraction of
     * width, so 200x100 bounds put the center at (156, 48) from the top-left with a radius of 124.
     */
    public final float centerX = 0.78f;
    public final float centerY = 0.48f;
    public final float radiusRatio = 0.62f;
    public final int peakAlpha;
    public final Paint paint = new Paint(1);

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the glow fades to fully transparent.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    public SoftGlowDrawable(int color, int peakAlpha) {
        this.color = color;
        this.peakAlpha = peakAlpha;
    }

    @Override // android.graphics.drawable.Drawable
    public final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Empty bounds keep the previous shader.
        if (bounds.isEmpty()) {
            return;
        }
        float glowX = (bounds.width() * this.centerX) + bounds.left;
        float glowY = (bounds.height() * this.centerY) + bounds.top;
        float radius = bounds.width() * this.radiusRatio;
        float[] stops = {0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
        int[] colors = new int[6];
        // Alpha falls off quadratically from the center
        for (int i = 0; i < 6; i++) {
            float falloff = 1.0f - stops[i];
            // A peakAlpha of 100 gives alphas 100, 64, 36, 16, 4 and 0 across the six stops; with
            // CLAMP, pixels past the radius take the last, fully transparent color.
            colors[i] = ColorUtils.setAlphaComponent(this.color, (int) (this.peakAlpha * (falloff * falloff)));
        }
        this.paint.setShader(new RadialGradient(glowX, glowY, radius, colors, stops, Shader.TileMode.CLAMP));
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Paint paint = this.paint;
        if (paint.getShader() != null) {
            canvas.drawRect(getBounds(), paint);
        }
    }
}
