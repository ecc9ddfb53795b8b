/*
 * Maps animation progress from 0 to 1 onto the step response of a damped spring, so motion
 * overshoots slightly past 1 and settles back. The constructor derives the natural angular
 * frequency from a fixed period and computes the settle time. getInterpolation scales progress
 * into that simulated time and evaluates the closed-form response.
 */
package com.belnovo.diodos.adapter;

import android.view.animation.Interpolator;

import kotlin.ranges.RangesKt;

/**
 * 微回弹的阻尼弹簧插值曲线; 时长由阻尼比和自然角频率算出, 夹在 0.2s~1.2s.
 */
public final class SpringCurve implements Interpolator {
    public final double omega;
    public final double settleSeconds; // 结束时刻(秒),到此值已快照落回 1
    public final long durationMs; // 对外报告时长(毫秒,= settleSeconds × 1000)

    public SpringCurve() {
        double period = 0.42F; // 自然周期(秒)
        this.omega = 2.0 * Math.PI / period; // 自然角频率 ω₀
        double dampingRatio = 0.82F; // 阻尼比 ζ
        // 结束阈值 0.1% (1000):回弹收到该残差内即视为稳定;时长夹到 0.2s~1.2s
        double clamp = RangesKt.coerceIn(Math.log(1000.0) / (dampingRatio * omega), 0.2, 1.2);
        this.settleSeconds = clamp;
        this.durationMs = (long) (clamp * 1000);
    }

    @Override
    public float getInterpolation(float inputRaw) {
        // 进度 >=1 → 严格落在终值 1f
        if (inputRaw >= 1f) return 1f;
        // Example: input 0.5 becomes about 0.28 s of simulated time.
        double t = inputRaw * settleSeconds; // 位置占比→仿真时间
        double dampingRatio = 0.82F;
        double value;
        if (dampingRatio < 1.0) {
            // 欠阻尼: y = 1 - e^(-ζω₀t)[cos(ωd·t) + (ζω₀/ωd)·sin(ωd·t)]
            double omegaD = omega * Math.sqrt(1.0 - dampingRatio * dampingRatio); // ωd=ω₀√(1-ζ²)
            // At t = 0 the bracket equals 1, so the value starts at 0. By the settle time the
            // envelope e^(-ζω₀t) has shrunk to 1/1000, so inputs just below 1 already sit close to
            // 1 before the early return snaps to it.
            value = 1.0 - Math.exp(-dampingRatio * omega * t) * (Math.cos(omegaD * t) + (dampingRatio * omega / omegaD) * Math.sin(omegaD * t));
        } else {
            // 临界阻尼: y = 1 - e^(-ω₀t)(1 + ω₀t)
            value = 1.0 - Math.exp(-omega * t) * (1.0 + omega * t);
        }
        return (float) value;
    }
}
