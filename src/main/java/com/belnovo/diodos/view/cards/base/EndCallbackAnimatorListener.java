/*
 * Animator listener that runs a completion callback when an animation ends and ignores start,
 * repeat and cancel events.
 */
package com.belnovo.diodos.view.cards.base;

import android.animation.Animator;

import kotlin.jvm.functions.Function0;

public final class EndCallbackAnimatorListener implements Animator.AnimatorListener {
    /**
     * Selects a branch in onAnimationEnd, but both branches invoke onComplete, so any value
     * behaves the same.
     */
    public final int classId;
    public final Function0 onComplete;

    private final void onAnimationCancelFromWidgetSelector(Animator animation) {
    }

    private final void onAnimationCancelFromDeleteButton(Animator animation) {
    }

    private final void onAnimationRepeatFromWidgetSelector(Animator animation) {
    }

    private final void onAnimationRepeatFromDeleteButton(Animator animation) {
    }

    private final void onAnimationStartFromWidgetSelector(Animator animation) {
    }

    private final void onAnimationStartFromDeleteButton(Animator animation) {
    }

    public EndCallbackAnimatorListener(int classId, Function0 function0) {
        this.classId = classId;
        this.onComplete = function0;
    }

    /**
     * Reads classId but takes no action; cancellation reaches onComplete through the end callback
     * that follows it.
     */
    @Override
    public final void onAnimationCancel(Animator animator) {
        int i = classId;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (classId) {
            case 0:
                onComplete.invoke();
                return;
            default:
                onComplete.invoke();
                return;
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
        int i = classId;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        int i = classId;
    }
}
