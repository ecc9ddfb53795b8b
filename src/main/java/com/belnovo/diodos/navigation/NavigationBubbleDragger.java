/*
 * Holds the state of a spring-style drag animation for a navigation bubble: a value moving toward
 * a target, a press amount, scale and a smoothed velocity, each paired with its own velocity
 * field. Frame work is driven by a Choreographer frame callback, which the scheduled flag keeps
 * posted at most once at a time. finish() returns everything to the hidden phase and removes any
 * pending callback, while settleTo() turns a continuous drag into a settle toward a bounded item
 * index.
 */
package com.belnovo.diodos.navigation;

import android.view.Choreographer;

import com.belnovo.diodos.fragment.ProxyFragmentFrameCallback;

import kotlin.ranges.RangesKt;

import okhttp3.ConnectionPoolMerged;

public final class NavigationBubbleDragger {
    public static final int PHASE_HIDDEN = 1;
    public static final int PHASE_DRAGGING_CONTINUOUS = 2;
    public static final int PHASE_DRAGGING_SETTLING = 3;
    public final ConnectionPoolMerged callbacks;
    
    // State
    public int phase = 1;
    /**
     * True exactly while frameCallback is posted; schedule() sets it and finish() clears it, so
     * repeated schedule() calls never post the callback twice.
     */
    public boolean scheduled;
    public long lastFrameNanos;
    
    // Values
    public float value;
    public float target;
    public float valueVelocity;
    
    public float press;
    public float pressTarget;
    public float pressVelocity;
    
    public float scaleXVelocity;
    public float scaleYVelocity;
    public boolean isTapAnimating;
    
    public float smoothedVelocity;
    public float smoothedVelocityVelocity;
    
    public int itemCount = 1;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float scaleTarget = 1f;
    
    public int settleIndex = -1;
    public int lastCrossedIndex = -1;
    public boolean releaseStarted;
    public final float[] springOut = new float[2];
    public final ProxyFragmentFrameCallback frameCallback = new ProxyFragmentFrameCallback(2, this);

    public NavigationBubbleDragger(ConnectionPoolMerged callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Zeroes every velocity and the press values and puts both scales back to 1, but leaves value,
     * target and settleIndex untouched, so the last position survives a reset.
     */
    public final void finish() {
        phase = PHASE_HIDDEN;
        valueVelocity = 0f;
        press = 0f;
        pressTarget = 0f;
        pressVelocity = 0f;
        scaleX = 1f;
        scaleY = 1f;
        scaleXVelocity = 0f;
        scaleYVelocity = 0f;
        smoothedVelocity = 0f;
        smoothedVelocityVelocity = 0f;
        isTapAnimating = false;
        if (scheduled) {
            scheduled = false;
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
    }

    public final void schedule() {
        if (scheduled) return;
        scheduled = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public final void settleTo(int settleIndex) {
        int actualIndex = settleIndex;
        // Only a continuous drag can be settled; in the hidden or settling phase the call does
        // nothing and nothing is scheduled.
        if (phase != PHASE_DRAGGING_CONTINUOUS) return;
        // The requested index is passed through RangesKt.coerceIn with the bounds 0 and itemCount -
        // 1; the result is stored both as settleIndex and as the float target.
        actualIndex = RangesKt.coerceIn(actualIndex, 0, itemCount - 1);
        this.settleIndex = actualIndex;
        target = (float) actualIndex;
        releaseStarted = false;
        phase = PHASE_DRAGGING_SETTLING;
        schedule();
    }
}
