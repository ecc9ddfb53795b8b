/*
 * Checked IOException subtype that carries a message and the underlying cause of an iperf client
 * failure.
 */
package com.belnovo.diodos.util.iperf;

import java.io.IOException;

/**
 * Failure talking to / running the in-app iperf3 client.
 */
public final class IperfException extends IOException {
	public IperfException(String message) {
		super(message);
	}

	public IperfException(String message, Throwable cause) {
		super(message, cause);
	}
}
