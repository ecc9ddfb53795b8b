/*
 * A Switch that hands drawing, measuring and touch handling to its LiquidSwitchMaterial whenever
 * that material's enabled flag is set, and otherwise falls back to the stock Switch behaviour.
 * Attaching registers the material for changes on its settings and theme preferences, then
 * refreshes it and jumps it to the current state. Detaching reverses the registrations and
 * releases the material's overflow, gesture and lens state before the base class detaches. Nothing
 * is drawn at all while ResultKt.capturing is set, not even the stock switch.
 */
package com.belnovo.diodos.design.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import kotlin.ResultMergedKt;

public final class LiquidSwitch extends Switch {
    /**
     * Field initializers run only after the Switch constructor returns, so any callback the
     * superclass makes during construction sees this field as null; that is why
     * jumpDrawablesToCurrentState checks it.
     */
    public final LiquidSwitchMaterial liquidMaterial = new LiquidSwitchMaterial(this);

    public LiquidSwitch(Context context, AttributeSet attrs) {
        // Passing android.R.attr.switchStyle as the default style attribute keeps the platform's
        // themed switch styling for the fallback path.
        super(context, attrs, android.R.attr.switchStyle);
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
        // Registration here is paired with unregistration in onDetachedFromWindow, so the material
        // hears preference changes only while the view is attached.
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
        // Cleared so no lastFrame value survives into the next attachment.
        liquidSwitchMaterial.lastFrame = 0L;
        super.onDetachedFromWindow();
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.liquidMaterial.enabled) {
            // Track size from the material's densities plus the view's padding.
            View owner = this.liquidMaterial.owner;
            // Width rounds up and height truncates. With density and displayDensity both 2.2 and 8
            // px padding on each side, width is ceil(140.8) + 16 = 157 and height is 105 + 16 =
            // 121. resolveSize then caps each value under an AT_MOST spec or replaces it under
            // EXACTLY.
            int width = (int) (float) Math.ceil(this.liquidMaterial.density * 64.0F) + owner.getPaddingLeft() + owner.getPaddingRight();
            int height = (int) (this.liquidMaterial.displayDensity * 48.0F) + owner.getPaddingTop() + owner.getPaddingBottom();
            setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // While the material is enabled it alone decides whether the event is consumed, and the
        // stock Switch toggle handling never sees it.
        return this.liquidMaterial.enabled ? this.liquidMaterial.onTouchEvent(event) : super.onTouchEvent(event);
    }
}
