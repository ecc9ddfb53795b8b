/*
 * Immutable summary of one test run: the direction, the stream count, the sent and received byte
 * totals with the seconds each took, and the list of per-second intervals. Equality and hashing
 * cover every field. Doubles are compared by bit pattern through Double.compare and
 * doubleToLongBits, and the interval list is compared and hashed by its own equals and hashCode.
 */
package com.belnovo.diodos.util.iperf;

import java.util.List;

/**
 * Aggregate of one finished measurement: sent and received totals with their durations, plus the
 * per-second intervals.
 */
public final class IperfResult {
	public final boolean reverse;
	public final int parallel;
	public final long sentBytes;
	public final double sentSeconds;
	public final long receivedBytes;
	public final double receivedSeconds;
	/**
	 * The list is stored by reference, so any later change a caller makes to it shows through in
	 * equals, hashCode and toString.
	 */
	public final List<IperfInterval> intervals;

	public IperfResult(boolean reverse, int parallel, long sentBytes, double sentSeconds,
					   long receivedBytes, double receivedSeconds, List<IperfInterval> intervals) {
		this.reverse = reverse;
		this.parallel = parallel;
		this.sentBytes = sentBytes;
		this.sentSeconds = sentSeconds;
		this.receivedBytes = receivedBytes;
		this.receivedSeconds = receivedSeconds;
		this.intervals = intervals;
	}

	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof IperfResult)) return false;
		IperfResult result = (IperfResult) other;
		if (this.reverse != result.reverse) return false;
		if (this.parallel != result.parallel) return false;
		if (this.sentBytes != result.sentBytes) return false;
		if (Double.compare(this.sentSeconds, result.sentSeconds) != 0) return false;
		if (this.receivedBytes != result.receivedBytes) return false;
		if (Double.compare(this.receivedSeconds, result.receivedSeconds) != 0) return false;
		// intervals must be non-null; a null list throws NullPointerException here and in
		// hashCode.
		return this.intervals.equals(result.intervals);
	}

	public final int hashCode() {
		int result = ((this.reverse ? 1231 : 1237) * 31 + this.parallel) * 31;
		long sentSecondsBits = Double.doubleToLongBits(this.sentSeconds);
		long receivedSecondsBits = Double.doubleToLongBits(this.receivedSeconds);
		result = (result + (int) (this.sentBytes ^ (this.sentBytes >>> 32))) * 31;
		result = (result + (int) (sentSecondsBits ^ (sentSecondsBits >>> 32))) * 31;
		result = (result + (int) (this.receivedBytes ^ (this.receivedBytes >>> 32))) * 31;
		result = (result + (int) (receivedSecondsBits ^ (receivedSecondsBits >>> 32))) * 31;
		// The interval hash is added last with no further multiply, unlike the other fields, which
		// are each followed by a multiply by 31.
		return this.intervals.hashCode() + result;
	}

	public final String toString() {
		return "IperfResult(reverse=" + this.reverse + ", parallel=" + this.parallel + ", sentBytes=" + this.sentBytes + ", sentSeconds=" + this.sentSeconds + ", receivedBytes=" + this.receivedBytes + ", receivedSeconds=" + this.receivedSeconds + ", intervals=" + this.intervals + ')';
	}
}
