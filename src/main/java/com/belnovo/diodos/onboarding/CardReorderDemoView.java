/*
 * Draws a looping onboarding demo of a card being moved between grid slots. A header strip holds a
 * fixed seven-point line chart, and below it sit two rows of two tile slots. In the top row one
 * plain tile shifts with progress while an accent tile is lifted, enlarged and shadowed, with a
 * finger dot on it. The animator runs only between window attach and detach, and onDraw turns
 * progress into positions each frame.
 */
package com.belnovo.diodos.onboarding;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.GlobeRouteViewAnimatorListener;

public final class CardReorderDemoView extends View {
    
    public final float density;

    /**
     * Animation fraction from 0 to 1; 0 and 1 are the two rest layouts, and 0.5 is where the lift
     * peaks.
     */
    public float progress;

    public final Paint tilePaint;

    public final Paint accentPaint;

    public final Paint detailPaint;

    public final Paint accentDetailPaint;

    public final Paint chartPaint;

    public final Paint shadowPaint;

    public final Paint fingerPaint;

    public final RectF rect;

    public final Path chartPath;
    public final ValueAnimator animator;

    public CardReorderDemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = getResources().getDisplayMetrics().density;

        this.tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.accentDetailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Paint chartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartPaint.setStyle(Paint.Style.STROKE);
        chartPaint.setStrokeCap(Paint.Cap.ROUND);
        chartPaint.setStrokeJoin(Paint.Join.ROUND);
        this.chartPaint = chartPaint;

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        this.shadowPaint = shadowPaint;

        this.fingerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.rect = new RectF();

        this.chartPath = new Path();

        // Runs 0 to 1 in 1.5 s and then back again, repeating forever after a 350 ms delay, so the
        // swap plays forward and then in reverse.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500L);
        animator.setStartDelay(350L);
        animator.setRepeatCount(-1);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addUpdateListener(new GlobeRouteViewAnimatorListener(this, 5));
        this.animator = animator;

        int textSecondaryColor = ContextCompat.getColor(context, R.color.text_secondary);
        // Plain tiles and their details use text_secondary at alpha 38 and 95, so they stay faint
        // next to the accent tile.
        tilePaint.setColor(ColorUtils.setAlphaComponent(textSecondaryColor, 38));
        detailPaint.setColor(ColorUtils.setAlphaComponent(textSecondaryColor, 95));
        accentDetailPaint.setColor(Color.argb(150, 255, 255, 255));
        setAccentColor(ContextCompat.getColor(context, R.color.text_primary));
    }

    /**
     * Uses one accent for the moving tile at full strength and for the chart line at alpha 200,
     * then redraws.
     */
    public final void setAccentColor(int accentColor) {
        this.accentPaint.setColor(accentColor);
        this.chartPaint.setColor(ColorUtils.setAlphaComponent(accentColor, 200));
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float density = this.density;
        float padPx = 8f * density;
        // The card is at most 260 dp wide and centred. Example at the default 168 dp height and
        // 260 dp width: colW = (260 - 8) / 2 = 126 dp and rowH = (168 - 44 - 16) / 2 = 54 dp.
        float cardW = Math.min((float) getWidth(), 260f * this.density);
        float startX = (((float) getWidth()) - cardW) / 2f;
        float colW = (cardW - padPx) / 2f;
        float headerH = 44f * this.density;
        float rowH = (getHeight() - headerH - (padPx * 2)) / 2f;
        float radius = 12f * this.density;
        // rect is shared with drawTile, so the header's bounds are copied into locals here, before
        // any tile overwrites it.
        RectF rect = this.rect;
        rect.set(startX, 0f, startX + cardW, headerH);
        canvas.drawRoundRect(rect, radius, radius, this.tilePaint);
        float left = rect.left + radius;
        float cw = rect.width() - (radius * 2);
        float baseY = rect.bottom - radius;
        float maxH = rect.height() - (radius * 2);
        float[] heights = {0.30f, 0.55f, 0.40f, 0.75f, 0.50f, 0.90f, 0.62f};
        Path p = this.chartPath;
        p.reset();
        int len = heights.length;
        int i = 0;
        int idx = 0;

        while (i < len) {
            float h = heights[i];
            // Points are spaced evenly inside the header minus one corner radius per side: with
            // seven heights, point idx sits at idx/6 of the width, and heights are fractions of
            // the inner height measured up from the bottom.
            float x = left + ((cw * idx) / (heights.length - 1));
            float y = baseY - (h * maxH);

            if (idx == 0) {
                p.moveTo(x, y);
            } else {
                p.lineTo(x, y);
            }
            i++;
            idx++;
        }

        this.chartPaint.setStrokeWidth(2f * this.density);
        canvas.drawPath(p, this.chartPaint);
        float colStep = colW + padPx;
        float rowStep = rowH + padPx;
        float topY = headerH + padPx;

        // The bottom row is two fixed tiles drawn at scale 1.
        drawTile(canvas, startX + (colStep * 0), topY + (rowStep * 1), colW, rowH, radius, 1f, this.tilePaint, this.detailPaint);

        drawTile(canvas, startX + (colStep * 1), topY + (rowStep * 1), colW, rowH, radius, 1f, this.tilePaint, this.detailPaint);


        // This plain tile moves from the left slot at progress 0 to the right slot at progress 1.
        float startSlotLeft = startX + (this.progress * colStep);
        float startSlotTop = topY + (rowStep * 0);
        drawTile(canvas, startSlotLeft, startSlotTop, colW, rowH, radius, 1f, this.tilePaint, this.detailPaint);

        // lift is 0 at both ends and 1 at progress 0.5, so the accent tile rises and falls once
        // per pass.
        float lift = (float) Math.sin(this.progress * 3.141592653589793d);

        // The accent tile moves the other way, from the second column back to the first;
        // it shares the top row with the moving plain tile.
        float px = ((1f - this.progress) * colStep) + startX;

        // At peak lift the tile is raised by 6 dp.
        float py = startSlotTop - ((6f * this.density) * lift);

        Paint shadowPaint = this.shadowPaint;

        // The shadow is invisible at rest (alpha 0) and reaches alpha 70 at peak lift. It is inset
        // 4 dp on each side and extends 6 dp further down at peak lift, so it peeks out below the
        // raised tile.
        shadowPaint.setAlpha((int) (70 * lift));
        rect.set(px + (4f * this.density), py + padPx, (px + colW) - (4f * this.density), py + rowH + ((6f * this.density) * lift));
        canvas.drawRoundRect(rect, radius, radius, shadowPaint);

        // At peak lift the tile is drawn 7% larger (scale 1.07).
        float scale = 1f + (0.07f * lift);
        drawTile(canvas, px, py, colW, rowH, radius, scale, this.accentPaint, this.accentDetailPaint);


        float dotCx = px + (colW * 0.62f);

        float dotCy = py + (0.58f * rowH);
        // The finger dot shrinks from 10 dp to 8.5 dp at peak lift, like a press. It is filled
        // with translucent white and then outlined in opaque white with the same paint.
        float dotR = (1f - (0.15f * lift)) * (10f * this.density);
        Paint paint = this.fingerPaint;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(140, 255, 255, 255));
        canvas.drawCircle(dotCx, dotCy, dotR, paint);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(1.5f * this.density);

        paint.setColor(-1); // Color.WHITE
        canvas.drawCircle(dotCx, dotCy, dotR, paint);
    }

    /**
     * Draws one tile scaled around its own centre: a rounded body, a 6 dp dot 10 dp in from the
     * top-left, and two bars near the bottom. The bars are 62% and 42% of the tile width, and the
     * second ends 0.2 bar heights above the bottom padding.
     */
    public final void drawTile(Canvas canvas, float left, float top, float tileW, float tileH, float radius, float scale, Paint fillPaint, Paint detailPaint) {
        canvas.save();
        // Scaling about the centre keeps an enlarged tile over its slot instead of growing it from
        // the top-left corner.
        canvas.scale(scale, scale, (tileW / 2f) + left, (tileH / 2f) + top);

        RectF rect = this.rect;
        rect.set(left, top, left + tileW, tileH + top);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);

        float pad = 10f * this.density;
        float startX = left + pad;

        float startY = top + pad;
        float dotR = 6f * this.density;
        canvas.drawCircle(startX + dotR, startY + dotR, dotR, detailPaint);

        float lineH = 4f * this.density;

        float lineY = (top + tileH) - pad - (3.2f * lineH);
        rect.set(startX, lineY, startX + (0.62f * tileW), (1.4f * lineH) + lineY);
        canvas.drawRoundRect(rect, lineH, lineH, detailPaint);

        rect.set(startX, lineY + (2.2f * lineH), startX + (0.42f * tileW), (3f * lineH) + lineY);
        canvas.drawRoundRect(rect, lineH, lineH, detailPaint);
        // Restoring undoes the scale so the next tile or shadow is drawn unscaled.
        canvas.restore();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec; height asks for 168 dp, which the layout math above
        // assumes.
        setMeasuredDimension(
            getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            resolveSize((int) (168 * this.density), heightMeasureSpec)
        );
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loop starts on attach and is cancelled on detach, so a detached view never keeps
        // animating.
        this.animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        this.animator.cancel();
        super.onDetachedFromWindow();
    }
}
