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


import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.ranges.RangesKt;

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
        position = new Spring(checked ? 1.0F : 0.0F, 1000.0F, 1.0F, 0);
        press = new Spring(0.0F, 1000.0F, 1.0F, 0);
        scaleX = new Spring(1.0F, 250.0F, 0.6F, 0);
        scaleY = new Spring(1.0F, 250.0F, 0.7F, 0);
        speed = new Spring(0.0F, 300.0F, 0.5F, 0);
    }

    /**
     * This constructor fills the same fields with a Handler, two lists, a fair ReentrantLock and a
     * callback. Every other method casts these fields to springs, so those methods require the
     * boolean constructor.
     */
    public LiquidSwitchMotion(Handler handler, Object callback) {
        this.releasing = false;
        this.scaleY = handler;
        this.position = new ArrayList<>();
        this.press = new ArrayList<>();
        this.scaleX = new ReentrantLock(true);
        this.speed = callback;
    }

    public final void down() {
        this.releasing = false;
        ((Spring) this.press).target = 1.0F;
        ((Spring) this.scaleX).target = 1.5F;
        ((Spring) this.scaleY).target = 1.5F;
    }

    public final float getProgress() {
        return RangesKt.coerceIn(((Spring) this.press).value, 0.0F, 1.0F);
    }

    public final float getStretchX() {
        float speed2 = ((Spring) this.speed).value;
        // Speed widens the thumb. At speed 10 the factor is 10 / 50 * 0.75 = 0.15, so a scaleX of
        // 1.5 becomes 1.5 / 0.85 ≈ 1.76. From speed 13.3 upward the factor saturates at 0.2, a
        // divisor of 0.8, and negative speed narrows the thumb down to a divisor of 1.2.
        return ((Spring) this.scaleX).value / (1.0F - RangesKt.coerceIn((speed2 / 50.0F) * 0.75F, -0.2F, 0.2F));
    }

    public final float getStretchY() {
        float scaleYValue = ((Spring) this.speed).value;
        // Height responds a third as strongly: at speed 10 the factor is 0.05, so a scaleY of 1.5
        // becomes 1.425, and the factor saturates at 0.2 from speed 40.
        return ((Spring) this.scaleY).value * (1.0F - RangesKt.coerceIn((scaleYValue / 50.0F) * 0.25F, -0.2F, 0.2F));
    }

    public final void select(boolean checked, boolean pressed) {
        if (pressed) {
            down();
        }
        ((Spring) this.position).target = RangesKt.coerceIn(checked ? 1.0F : 0.0F, 0.0F, 1.0F);
        // Keeps step returning true and holds the pressed pose until position comes within 0.025
        // of the new target.
        this.releasing = true;
    }

    public final void snap(boolean checked) {
        float progress = checked ? 1.0F : 0.0F;
        ((Spring) this.position).snap(progress);
        ((Spring) this.press).snap(0.0F);
        ((Spring) this.scaleX).snap(1.0F);
        ((Spring) this.scaleY).snap(1.0F);
        ((Spring) this.speed).snap(0.0F);
        this.releasing = false;
    }

    public final boolean step(float deltaSeconds) {
        Spring progressSpring = (Spring) this.position;
        progressSpring.step(deltaSeconds);
        Spring speed2 = (Spring) this.speed;
        // Speed chases the position velocity through its own spring, so the stretch lags and eases
        // out instead of jumping with the velocity.
        speed2.target = progressSpring.velocity;
        speed2.step(deltaSeconds);
        Spring pressSpring = (Spring) this.press;
        Spring scaleXSpring = (Spring) this.scaleX;
        Spring scaleYSpring = (Spring) this.scaleY;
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

    /**
     * A damped spring advanced by the closed-form solution for the elapsed time rather than by numeric
     * integration, so a long frame cannot make it diverge. Omega is the square root of stiffness, and
     * damping acts as the ratio against critical damping.
     */
    public static final class Spring {
        public float velocity;
        // Kind 0 treats only damping == 1 as critical; other kinds treat any damping >= 1 as critical.
        public final int kind;
        public final float stiffness;
        public final float damping;
        public float value;
        public float target;

        public Spring(float value, float stiffness, float damping, int kind) {
            this.kind = kind;
            this.stiffness = stiffness;
            this.damping = damping;
            this.value = value;
            this.target = value;
        }

        /**
         * Counts as settled once the value is within 0.001 of the target and the velocity is below
         * 0.01 per second.
         */
        public final boolean getMoving() {
            return Math.abs(this.value - this.target) > 0.001F || Math.abs(this.velocity) > 0.01F;
        }

        public final void snap(float value) {
            this.value = value;
            this.target = value;
            this.velocity = 0.0F;
        }

        public final void step(float deltaSeconds) {
            if (!getMoving()) {
                // Snapping removes the leftover error, so a settled spring sits exactly on its target
                // with zero velocity.
                snap(this.target);
                return;
            }
            float omega = (float) Math.sqrt(this.stiffness);
            float displacement = this.value - this.target;
            // Example: stiffness 1000 and damping 1 give omega ≈ 31.6, so a 16 ms step decays by
            // exp(-0.506) ≈ 0.60.
            float decay = (float) Math.exp(-this.damping * omega * deltaSeconds);
            if (this.kind == 0 ? this.damping == 1.0F : this.damping >= 1.0F) {
                // Critically damped
                float term = this.velocity + omega * displacement;
                this.value = this.target + ((term * deltaSeconds + displacement) * decay);
                this.velocity = (this.velocity - omega * term * deltaSeconds) * decay;
                return;
            }
            // Underdamped
            float omegaD = (float) Math.sqrt(1.0F - this.damping * this.damping) * omega;
            float term = (this.velocity + this.damping * omega * displacement) / omegaD;
            float c = (float) Math.cos(omegaD * deltaSeconds);
            float s = (float) Math.sin(omegaD * deltaSeconds);
            float mix = displacement * c + term * s;
            this.value = this.target + (mix * decay);
            this.velocity = ((term * c + (-displacement) * s) * omegaD - this.damping * omega * mix) * decay;
        }
    }
}
