/*
 * Shared state that BackdropFrameCallback checks to decide whether its queued action is still
 * current.
 */
package com.belnovo.diodos.view;

import com.belnovo.diodos.activity.BackdropAction;

/** One-slot queue plus a generation token checked before running. */
public final class BackdropFrameHandoff {
	public long generation;
	public BackdropFrameCallback queued;
	public BackdropAction action;
}
