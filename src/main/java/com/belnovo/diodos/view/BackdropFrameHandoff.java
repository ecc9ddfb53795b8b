/*
 * Shared state that BackdropFrameCallback checks to decide whether its queued action is still
 * current.
 */
package com.belnovo.diodos.view;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** One-slot queue plus a generation token checked before running. */
public final class BackdropFrameHandoff {
	public long generation;
	public Runnable queued;
	public Function0<Unit> action;
}
