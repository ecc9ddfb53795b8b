/*
 * Immutable value holding the requested test settings: direction flag, duration, stream count,
 * block size and omit window. It is compared and hashed field by field, so two instances with
 * equal settings can stand in for each other as map keys.
 */
package com.belnovo.diodos.util.iperf;

/**
 * Test options the client requests.
 */
public final class IperfOptions {
	public final int durationSeconds;
	public final int parallel;
	public final boolean reverse;
	public final int blockSize;
	public final int omitSeconds;

	/**
	 * The argument order puts reverse first, which differs from the field order; the remaining
	 * ints must be passed as duration, parallel, blockSize and then omitSeconds.
	 */
	public IperfOptions(boolean reverse, int durationSeconds, int parallel, int blockSize, int omitSeconds) {
		this.durationSeconds = durationSeconds;
		this.parallel = parallel;
		this.reverse = reverse;
		this.blockSize = blockSize;
		this.omitSeconds = omitSeconds;
	}

	@Override
	public final int hashCode() {
		// Standard multiply-by-31 fold over all fields; the boolean contributes 1231 or 1237, the
		// same values Boolean.hashCode uses.
		return (((this.durationSeconds * 31 + this.parallel) * 31 + (this.reverse ? 1231 : 1237)) * 31 + this.blockSize) * 31 + this.omitSeconds;
	}

	@Override
	public final String toString() {
		return "IperfOptions(durationSeconds=" + this.durationSeconds + ", parallel=" + this.parallel + ", reverse=" + this.reverse
			+ ", blockSize=" + this.blockSize + ", omitSeconds=" + this.omitSeconds + ")";
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof IperfOptions)) return false;
		IperfOptions options = (IperfOptions) other;
		if (this.durationSeconds != options.durationSeconds) return false;
		if (this.parallel != options.parallel) return false;
		if (this.reverse != options.reverse) return false;
		if (this.blockSize != options.blockSize) return false;
		return this.omitSeconds == options.omitSeconds;
	}
}
