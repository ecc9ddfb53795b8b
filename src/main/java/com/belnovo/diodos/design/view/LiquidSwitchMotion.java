/*
 * Drives the switch thumb's animation with five springs: position (0 off, 1 on), press, horizontal
 * scale, vertical scale, and speed, which chases the position spring's velocity. down raises press
 * to 1 and both scales to 1.5, and select sets the position target and marks a release as pending.
 * step advances every spring and, once position comes within 0.025 of its target during a release,
 * sends press and the scales back to rest. The stretch getters turn speed into squash and stretch,
 * and snap jumps everything to rest immediately.
 */
package com.belnovo.diodos.design.view;

import android.os.Handler;

import io.github.rosemoe.sora.widget.component.EditorAutoCompletion$$ExternalSyntheticLambda9;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.text.RegexKt;

public final class LiquidSwitchMotion {
    public boolean releasing;
    public final Object scaleY;
    public final Object position;
    public final Object press;
    public final Object scaleX;
    public final Object speed;

    public LiquidSwitchMotion(boolean checked) {
        // Position uses stiffness 1000 and damping exactly 1, the only damping that kind 0 treats
        // as critical, so it settles without overshoot. The scale springs (250 with 0.6 and 0.7)
        // and speed (300 with 0.5) are underdamped and overshoot before settling.
        position = new LiquidSwitchMotion$Spring(checked ? 1.0F : 0.0F, 1000.0F, 1.0F, 0);
        press = new LiquidSwitchMotion$Spring(0.0F, 1000.0F, 1.0F, 0);
        scaleX = new LiquidSwitchMotion$Spring(1.0F, 250.0F, 0.6F, 0);
        scaleY = new LiquidSwitchMotion$Spring(1.0F, 250.0F, 0.7F, 0);
        speed = new LiquidSwitchMotion$Spring(0.0F, 300.0F, 0.5F, 0);
    }

    /**
     * This constructor fills the same fields with a Handler, two lists, a fair ReentrantLock and a
     * callback. Every other method casts these fields to springs, so those methods require the
     * boolean constructor.
     */
    public LiquidSwitchMotion(Handler handler, EditorAutoCompletion$$ExternalSyntheticLambda9 callback) {
        this.releasing = false;
        this.scaleY = handler;
        this.position = new ArrayList<>();
        this.press = new ArrayList<>();
        this.scaleX = new ReentrantLock(true);
        this.speed = callback;
    }

    public final void down() {
        this.releasing = false;
        ((LiquidSwitchMotion$Spring) this.press).target = 1.0F;
        ((LiquidSwitchMotion$Spring) this.scaleX).target = 1.5F;
        ((LiquidSwitchMotion$Spring) this.scaleY).target = 1.5F;
    }

    public final float getProgress() {
        return RegexKt.coerceIn(((LiquidSwitchMotion$Spring) this.press).value, 0.0F, 1.0F);
    }

    public final float getStretchX() {
        float speed2 = ((LiquidSwitchMotion$Spring) this.speed).value;
        // Speed widens the thumb. At speed 10 the factor is 10 / 50 * 0.75 = 0.15, so a scaleX of
        // 1.5 becomes 1.5 / 0.85 ≈ 1.76. From speed 13.3 upward the factor saturates at 0.2, a
        // divisor of 0.8, and negative speed narrows the thumb down to a divisor of 1.2.
        return ((LiquidSwitchMotion$Spring) this.scaleX).value / (1.0F - RegexKt.coerceIn((speed2 / 50.0F) * 0.75F, -0.2F, 0.2F));
    }

    public final float getStretchY() {
        float scaleYValue = ((LiquidSwitchMotion$Spring) this.speed).value;
        // Height responds a third as strongly: at speed 10 the factor is 0.05, so a scaleY of 1.5
        // becomes 1.425, and the factor saturates at 0.2 from speed 40.
        return ((LiquidSwitchMotion$Spring) this.scaleY).value * (1.0F - RegexKt.coerceIn((scaleYValue / 50.0F) * 0.25F, -0.2F, 0.2F));
    }

    public final void select(boolean checked, boolean pressed) {
        if (pressed) {
            down();
        }
        ((LiquidSwitchMotion$Spring) this.position).target = RegexKt.coerceIn(checked ? 1.0F : 0.0F, 0.0F, 1.0F);
        // Keeps step returning true and holds the pressed pose until position comes within 0.025
        // of the new target.
        this.releasing = true;
    }

    public final void snap(boolean checked) {
        float progress = checked ? 1.0F : 0.0F;
        ((LiquidSwitchMotion$Spring) this.position).snap(progress);
        ((LiquidSwitchMotion$Spring) this.press).snap(0.0F);
        ((LiquidSwitchMotion$Spring) this.scaleX).snap(1.0F);
        ((LiquidSwitchMotion$Spring) this.scaleY).snap(1.0F);
        ((LiquidSwitchMotion$Spring) this.speed).snap(0.0F);
        this.releasing = false;
    }

    public final boolean step(float deltaSeconds) {
        LiquidSwitchMotion$Spring progressSpring = (LiquidSwitchMotion$Spring) this.position;
        progressSpring.step(deltaSeconds);
        LiquidSwitchMotion$Spring speed2 = (LiquidSwitchMotion$Spring) this.speed;
        // Speed chases the position velocity through its own spring, so the stretch lags and eases
        // out instead of jumping with the velocity.
        speed2.target = progressSpring.velocity;
        speed2.step(deltaSeconds);
        LiquidSwitchMotion$Spring pressSpring = (LiquidSwitchMotion$Spring) this.press;
        LiquidSwitchMotion$Spring scaleXSpring = (LiquidSwitchMotion$Spring) this.scaleX;
        LiquidSwitchMotion$Spring scaleYSpring = (LiquidSwitchMotion$Spring) this.scaleY;
        if (this.releasing && Math.abs(progressSpring.value - progressSpring.target) < 0.025F) {
            this.releasing = false;
            pressSpring.target = 0.0F;
            scaleXSpring.target = 1.0F;
            scaleYSpring.target = 1.0F;
        }
        pressSpring.step(deltaSeconds);
        scaleXSpring.step(deltaSeconds);
        scaleYSpring.step(deltaSeconds);
        // True means a release is still pending or at least one spring is still moving, so another
        // step is needed.
        return this.releasing || progressSpring.getMoving() || pressSpring.getMoving() || scaleXSpring.getMoving() || scaleYSpring.getMoving() || speed2.getMoving();
    }
}
