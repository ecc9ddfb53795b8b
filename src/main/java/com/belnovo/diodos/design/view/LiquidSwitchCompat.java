/*
 * Wraps the AppCompat SwitchCompat so that an enabled LiquidSwitchMaterial draws the control,
 * sizes it and consumes its touches, while a disabled one leaves all three to SwitchCompat. The
 * material listens to its settings and theme preferences only between attach and detach. On detach
 * it also drops its overflow, gesture and lens state and its lastFrame before SwitchCompat
 * detaches. Drawing is suppressed entirely while ResultKt.capturing is true.
 */
package com.belnovo.diodos.design.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import kotlin.ResultMergedKt;

public final class LiquidSwitchCompat extends SwitchCompat {
    /**
     * Assigned only after super(context, attrs) returns, which is why jumpDrawablesToCurrentState
     * checks it for null before use.
     */
    public final LiquidSwitchMaterial liquidMaterial = new LiquidSwitchMaterial(this);

    public LiquidSwitchCompat(Context context, AttributeSet attrs) {
        // Unlike LiquidSwitch, no default style attribute is passed here, so SwitchCompat applies
        // its own default styling.
        super(context, attrs);
    }

    public final LiquidSwitchMaterial getLiquidMaterial$design_pbMetaRelease() {
        return this.liquidMaterial;
    }

    public void draw(Canvas canvas) {
        if (ResultMergedKt.getCapturing()) {
            return;
        }
        if (this.liquidMaterial.enabled) {
            this.liquidMaterial.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        LiquidSwitchMaterial liquidSwitchMaterial = this.liquidMaterial;
        if (liquidSwitchMaterial != null) {
            liquidSwitchMaterial.jumpToCurrentState();
        }
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        LiquidSwitchMaterial liquidSwitchMaterial = this.liquidMaterial;
        // Listeners are registered before refresh, so a preference change that lands right after
        // the refresh is still delivered.
        liquidSwitchMaterial.settings.registerOnSharedPreferenceChangeListener(liquidSwitchMaterial);
        liquidSwitchMaterial.theme.registerOnSharedPreferenceChangeListener(liquidSwitchMaterial);
        liquidSwitchMaterial.refresh();
        liquidSwitchMaterial.jumpToCurrentState();
    }

    public void onDetachedFromWindow() {
        LiquidSwitchMaterial liquidSwitchMaterial = this.liquidMaterial;
        liquidSwitchMaterial.settings.unregisterOnSharedPreferenceChangeListener(liquidSwitchMaterial);
        liquidSwitchMaterial.theme.unregisterOnSharedPreferenceChangeListener(liquidSwitchMaterial);
        liquidSwitchMaterial.releaseOverflow();
        liquidSwitchMaterial.cancelGesture();
        liquidSwitchMaterial.releaseLens();
        liquidSwitchMaterial.lastFrame = 0L;
        super.onDetachedFromWindow();
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.liquidMaterial.enabled) {
            // Track size from the material's densities plus the view's padding.
            View owner = this.liquidMaterial.owner;
            // Example: a density of 3.0 gives ceil(192.0) = 192 px of track width, and a
            // displayDensity of 3.0 gives 144 px of height. Each is increased by the horizontal or
            // vertical padding before resolveSize applies the parent's constraints.
            int width = (int) (float) Math.ceil(this.liquidMaterial.density * 64.0F) + owner.getPaddingLeft() + owner.getPaddingRight();
            int height = (int) (this.liquidMaterial.displayDensity * 48.0F) + owner.getPaddingTop() + owner.getPaddingBottom();
            setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // While the material is enabled, SwitchCompat's own touch and toggle handling is bypassed
        // completely.
        return this.liquidMaterial.enabled ? this.liquidMaterial.onTouchEvent(event) : super.onTouchEvent(event);
    }
}
