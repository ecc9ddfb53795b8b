/*
 * Runnable with two modes, chosen by the constructor: a guarded run of a queued backdrop action, or
 * applying a new title to a FloatingStatusNotification operation.
 */
package com.belnovo.diodos.view;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Deferred callback: runs a queued backdrop action or applies a notification title update. */
public final class BackdropFrameCallback implements Runnable {
	public final long token;
	public final Object target;
	public final Object payload;
	public final int classId;

	public BackdropFrameCallback(long token, BackdropFrameHandoff queue, Function0<Unit> action) {
		classId = 0;
		this.token = token;
		this.target = queue;
		this.payload = action;
	}

	public BackdropFrameCallback(FloatingStatusNotification view, long token, String text) {
		classId = 1;
		target = view;
		this.token = token;
		payload = text;
	}

	@Override
	public void run() {
		// Mode 0 is the handoff mode and mode 1 is the notification mode; target and payload are
		// cast to match the mode.
		switch (classId) {
		case 0: {
			BackdropFrameHandoff queue = (BackdropFrameHandoff) target;
			// Runs only when no newer generation exists and this callback is still the queued one,
			// so a stale or replaced callback does nothing. The slot is cleared before invoking,
			// so if the action queues a successor it is kept.
			if (token == queue.generation && queue.queued == this) {
				queue.queued = null;
				queue.action = null;
				((Function0<?>) payload).invoke();
			}
			break;
		}
		default:
			// The title is recorded on the pending operation and crossfaded in if it is displayed.
			((FloatingStatusNotification) target).updateProgress((String) payload, token);
			break;
		}
	}
}
