/*
 * A damped spring advanced by the closed-form solution for the elapsed time rather than by numeric
 * integration, so a long frame cannot make it diverge. Omega is the square root of stiffness, and
 * damping acts as the ratio against critical damping.
 */
package com.belnovo.diodos.design.view;

public final class LiquidSwitchMotion$Spring {
    public float velocity;
    // Kind 0 treats only damping == 1 as critical; other kinds treat any damping >= 1 as critical.
    public final int kind;
    public final float stiffness;
    public final float damping;
    public float value;
    public float target;

    public LiquidSwitchMotion$Spring(float value, float stiffness, float damping, int kind) {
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
