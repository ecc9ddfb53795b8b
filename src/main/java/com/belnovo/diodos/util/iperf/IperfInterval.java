/*
 * Immutable value for one sampled time span: start and end offsets in seconds, plus the bytes
 * counted within that span, from which the throughput is derived. Equality uses Double.compare and
 * hashing uses the same long bit patterns, so NaN equals NaN and 0.0 differs from -0.0, and the
 * two methods stay consistent.
 */
package com.belnovo.diodos.util.iperf;

/**
 * One per-second reading emitted once the measurement period starts. The data stream cumulates,
 * so these are diffs between consecutive samples.
 */
public final class IperfInterval {
	public final double startSeconds;
	public final double endSeconds;
	public final long bytes;

	public IperfInterval(double startSeconds, double endSeconds, long bytes) {
		this.startSeconds = startSeconds;
		this.endSeconds = endSeconds;
		this.bytes = bytes;
	}

	public final double getBitsPerSecond() {
		double f = this.endSeconds - this.startSeconds;
		// A zero or negative span gives 0 instead of a division; for example, 125000 bytes between
		// 1.0 s and 1.5 s gives 1000000 / 0.5 = 2000000 bits per second.
		return (f > 0.0d ? (this.bytes * 8.0d) / f : 0.0d);
	}

	@Override
	public final int hashCode() {
		long startBits = Double.doubleToLongBits(this.startSeconds);
		long endBits = Double.doubleToLongBits(this.endSeconds);
		int result = (int) (startBits ^ (startBits >>> 32)) * 31 + (int) (endBits ^ (endBits >>> 32));
		return result * 31 + (int) (this.bytes ^ (this.bytes >>> 32));
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof IperfInterval)) return false;
		IperfInterval interval = (IperfInterval) other;
		if (Double.compare(this.startSeconds, interval.startSeconds) != 0) return false;
		if (Double.compare(this.endSeconds, interval.endSeconds) != 0) return false;
		return this.bytes == interval.bytes;
	}

	@Override
	public final String toString() {
		return "IperfInterval(startSeconds=" + this.startSeconds + ", endSeconds=" + this.endSeconds + ", bytes=" + this.bytes + ")";
	}
}
