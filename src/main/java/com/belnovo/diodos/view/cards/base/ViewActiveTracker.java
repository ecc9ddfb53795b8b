/*
 * Tracks whether a view is active: attached to a window and, if a lifecycle owner sits above it,
 * that owner at least STARTED. Attach finds and observes the owner, detach drops it, and start or
 * stop re-evaluate; every path ends in update, which calls back only when the flag flips.
 */
package com.belnovo.diodos.view.cards.base;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ViewActiveTracker implements View.OnAttachStateChangeListener, DefaultLifecycleObserver {
    public boolean active;
    public boolean attached;
    public LifecycleOwner owner;
    public final Function1<? super Boolean, Unit> onActiveChanged;
    public final View view;

    /**
     * Registers for attach events before checking the current state, so a view already in a window
     * is handled at once rather than waiting for an attach that already happened.
     */
    public ViewActiveTracker(View view, Function1<? super Boolean, Unit> onActiveChanged) {
        this.view = view;
        this.onActiveChanged = onActiveChanged;
        view.addOnAttachStateChangeListener(this);
        if (view.isAttachedToWindow()) {
            onViewAttachedToWindow(view);
        }
    }

    @Override
    public final void onStart(@NonNull LifecycleOwner owner) {
        update();
    }

    @Override
    public final void onStop(@NonNull LifecycleOwner owner) {
        update();
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        attached = true;
        // Walks up from this.view through its parents and takes the first lifecycle owner found,
        // or null if none.
        LifecycleOwner owner = ViewTreeLifecycleOwner.get(this.view);
        this.owner = owner;
        if (owner != null) {
            Lifecycle lifecycle = owner.getLifecycle();
            if (lifecycle != null) {
                // Adding an observer to a lifecycle already past CREATED replays the missed
                // events, so onStart may call update before the update below.
                lifecycle.addObserver(this);
            }
        }
        update();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        attached = false;
        LifecycleOwner owner = this.owner;
        if (owner != null) {
            Lifecycle lifecycle = owner.getLifecycle();
            if (lifecycle != null) {
                lifecycle.removeObserver(this);
            }
        }
        this.owner = null;
        update();
    }

    public final void update() {
        Lifecycle lifecycle;
        Lifecycle.State state;
        LifecycleOwner owner = this.owner;
        if (owner == null || (lifecycle = owner.getLifecycle()) == null) {
            state = null;
        } else {
            state = lifecycle.getCurrentState();
        }
        // Example: attached with an owner in CREATED gives false; attached with no owner gives
        // true; detached always gives false.
        boolean isActive = attached && (state == null || state.isAtLeast(Lifecycle.State.STARTED));
        // Skipping unchanged values keeps repeated start, attach or stop events from invoking the
        // callback twice with the same value.
        if (isActive == active) {
            return;
        }
        active = isActive;
        Boolean value = Boolean.valueOf(isActive);
        onActiveChanged.invoke(value);
    }
}
