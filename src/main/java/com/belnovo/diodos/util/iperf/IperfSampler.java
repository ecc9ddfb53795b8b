/*
 * Holds the state shared between a background sampling thread and its caller: the data streams to
 * read, the omit window, a per-interval callback, the collected intervals and a stop flag. The
 * thread runs the kind-0 loop of IperfSamplingRunnable, which waits with sleepUntil and appends
 * intervals while holding the list's lock. stop() sets the flag, interrupts the thread and joins
 * it briefly, then returns a copy taken under the same lock.
 */
package com.belnovo.diodos.util.iperf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Per-second sampling loop reading the cumulative `IperfDataStream` byte counters, honouring the
 * omit window before opening the measurement period.
 */
public final class IperfSampler {
	/**
	 * The sampling thread rewrites this after the omit window; volatile makes the new value
	 * visible to other threads.
	 */
	public volatile long countingStartNanos;
	public Thread thread;
	public final ArrayList<IperfDataStream> streams;
	public final int omitSeconds;
	public final Function1<IperfInterval, Unit> onInterval;
	public final ArrayList<IperfInterval> intervals;
	public final AtomicBoolean stop;

	@SuppressWarnings("unchecked")
	public IperfSampler(ArrayList<IperfDataStream> streams, int omitSeconds, Function1<? super IperfInterval, Unit> onInterval) {
		this.streams = streams;
		this.omitSeconds = omitSeconds;
		this.onInterval = (Function1<IperfInterval, Unit>) onInterval;
		this.intervals = new ArrayList<>();
		this.stop = new AtomicBoolean(false);
	}

	/** Sleeps until the deadline or until stop is requested. Returns false when stopping. */
	public final boolean sleepUntil(long deadlineNanos) {
		while (!this.stop.get()) {
			long remaining = deadlineNanos - System.nanoTime();
			if (remaining <= 0) {
				return true;
			}
			try {
				// Each sleep lasts at most 100 ms, so a stop request is noticed quickly; the +1
				// rounds up, so 2.5 ms remaining sleeps 3 ms instead of 2.
				Thread.sleep(Math.min((remaining / 1000000) + 1, 100L));
			} catch (InterruptedException unused) {
				// An interrupt counts as a stop; the exception clears the interrupt flag and the
				// code does not restore it.
				return false;
			}
		}
		return false;
	}

	/** Stops sampling and returns whatever intervals were collected. */
	public final List<IperfInterval> stop() {
		this.stop.set(true);
		Thread thread = this.thread;
		if (thread != null) {
			thread.interrupt();
		}
		try {
			Thread joinedThread = this.thread;
			if (joinedThread != null) {
				// The wait is at most 500 ms; if the thread is still running after that, the
				// intervals collected so far are returned anyway.
				joinedThread.join(500L);
				Unit unit = Unit.INSTANCE;
			}
		} catch (Throwable unused) {
		}
		List<IperfInterval> collected;
		synchronized (this.intervals) {
			// The copy is taken under the same lock the sampling thread holds while adding, so the
			// returned list cannot change afterwards.
			collected = CollectionsKt.toList(this.intervals);
		}
		return collected;
	}
}
