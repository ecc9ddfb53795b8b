/*
 * Runnable that does one of two jobs, chosen by kind. Kind 0 drives the per-second loop of an
 * IperfSampler, starting from the launch time in startNanos. Any other kind re-shows an
 * EditorAutoCompletion window that is not showing. The
 * target is cast according to kind, so passing the wrong object type throws ClassCastException.
 */
package com.belnovo.diodos.util.iperf;

import io.github.rosemoe.sora.widget.component.EditorAutoCompletion;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.ranges.RangesKt;

/**
 * Kind 0 runs the sampling loop of an `IperfSampler` started at `startNanos`; any other kind re-shows
 * an `EditorAutoCompletion` window that is not showing.
 */
public final class IperfSamplingRunnable implements Runnable {
	public IperfSamplingRunnable(Object target, long startNanos, int kind) {
		this.kind = kind;
		this.target = target;
		this.startNanos = startNanos;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				long launchNanos = this.startNanos;
				IperfSampler sampler = (IperfSampler) this.target;
				ArrayList streams = sampler.streams;
				int omitSeconds = sampler.omitSeconds;
				// When omitSeconds is 0 nothing is snapshotted, and countingStartNanos is used as
				// already set, so it must hold a valid start time before run is called.
				if (omitSeconds > 0) {
					// Skip the omit window, then count only bytes sent after it.
					sampler.sleepUntil(omitSeconds * 1000000000L + launchNanos);
					Iterator it = streams.iterator();
					while (it.hasNext()) {
						IperfDataStream stream = (IperfDataStream) it.next();
						stream.omittedBytes = stream.bytes.get();
					}
					sampler.countingStartNanos = System.nanoTime();
				}
				long intervalStartNanos = sampler.countingStartNanos;
				long previousTotal = 0;
				int second = 1;
				// Each deadline is measured from countingStartNanos rather than from the previous
				// wake-up, so oversleeping in one second does not push back the later deadlines.
				while (!sampler.stop.get() && sampler.sleepUntil(second * 1000000000L + sampler.countingStartNanos)) {
					long nanoTime = System.nanoTime();
					long total = 0;
					Iterator streamIterator = streams.iterator();
					while (streamIterator.hasNext()) {
						IperfDataStream stream = (IperfDataStream) streamIterator.next();
						// Each stream's contribution is clamped at zero in case its counter reads
						// below its omit snapshot.
						total += RangesKt.coerceAtLeast(stream.bytes.get() - stream.omittedBytes, 0L);
					}
					// Offsets are seconds since counting started, and bytes is this second's
					// increase: totals of 3000 and then 7000 give an interval of 4000 bytes.
					IperfInterval interval = new IperfInterval((intervalStartNanos - sampler.countingStartNanos) / 1.0E9d, (nanoTime - sampler.countingStartNanos) / 1.0E9d, total - previousTotal);
					ArrayList intervals = sampler.intervals;
					synchronized (intervals) {
						intervals.add(interval);
					}
					try {
						// Exceptions from the callback are swallowed, so a failing listener cannot
						// end the sampling loop.
						sampler.onInterval.invoke(interval);
					} catch (Throwable ignored) {
					}
					second++;
					previousTotal = total;
					intervalStartNanos = nanoTime;
				}
				return;
			default:
				EditorAutoCompletion editorAutoCompletion = (EditorAutoCompletion) this.target;
				// The request stamps this check read are private to the library's completion
				// window, so the window is re-shown through its public show() when it is not
				// already visible.
				if (!editorAutoCompletion.isShowing()) {
					editorAutoCompletion.show();
				}
				return;
		}
	}

	private final int kind;
	private final Object target;
	private final long startNanos;
}
