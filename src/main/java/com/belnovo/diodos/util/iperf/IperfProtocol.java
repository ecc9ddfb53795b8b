/*
 * Static helpers for the iperf3 wire format: framing JSON messages with a four-byte big-endian
 * length, writing single-byte control states, turning error bytes into text, and converting
 * between results JSON and StreamReport values. readJson and writeJson mirror each other, so a
 * frame written by one is read back by the other. Every I/O helper rethrows failures unchanged
 * through sneakyThrow, so checked IOExceptions escape even though no throws clause declares them.
 * The SecureRandom is the only static state.
 */
package com.belnovo.diodos.util.iperf;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wire primitives of the iperf3 protocol — byte-level helpers only, with no measurement state.
 *
 * * Control channel: every state is a single byte written to the socket.
 * * Params/Results: are framed as (4-byte big-endian length, then UTF-8 JSON payload).
 */
public abstract class IperfProtocol {
	/**
	 * A single SecureRandom instance shared by every user of this class.
	 */
	public static final SecureRandom random = new SecureRandom();

	/** Readable text for a control-channel error byte. */
	public static String errorText(int error) {
		// Only 121 and 13 have dedicated text; any other value, for example 5, becomes "server
		// error 5".
		return switch (error) {
			case 121 -> "the server is busy running a test";
			case 13 -> "an option is not supported by the server";
			default -> "server error " + error;
		};
	}

	/** Parses the "streams" array of a results message into one `StreamReport` per entry. */
	@SuppressWarnings("unchecked")
	public static List<StreamReport> parseStreamReports(JSONObject json) {
		// optJSONArray returns null when the key is missing or is not an array, and that case
		// yields an empty list instead of an exception.
		JSONArray array = json.optJSONArray("streams");
		if (array == null) {
			return (List) EmptyList.INSTANCE;
		}
		ArrayList<StreamReport> reports = new ArrayList<>();
		for (IntIterator it = RangesKt.until(0, array.length()).iterator(); it.hasNext(); ) {
			// Entries that are not JSON objects come back as null here and are skipped without
			// error.
			JSONObject streamJSON = array.optJSONObject(it.nextInt());
			StreamReport report = null;
			if (streamJSON != null) {
				double endTime = streamJSON.optDouble("end_time", 0.0);
				double startTime = streamJSON.optDouble("start_time", 0.0);
				// The duration is end minus start, clamped at zero: start 2.0 and end 1.5 give
				// 0.0, and missing times default to 0.0, which gives a duration of 0.
				double seconds = endTime - startTime;
				report = new StreamReport(streamJSON.optInt("id"), streamJSON.optLong("bytes"),
					seconds < 0.0 ? 0.0 : seconds);
			}
			if (report != null) {
				reports.add(report);
			}
		}
		return reports;
	}

	/** Builds a results message carrying the per-stream byte counts; the other statistics are zeroed. */
	public static JSONObject resultsJson(List<StreamReport> reports, boolean cookies) {
		try {
			JSONArray streams = new JSONArray();
			for (Iterator it = reports.iterator(); it.hasNext(); ) {
				StreamReport report = (StreamReport) it.next();
				// Only id, bytes and end_time carry real data; start_time is fixed at 0, so
				// end_time holds the stream duration, which parseStreamReports reads back as end
				// minus start.
				streams.put(new JSONObject()
					.put("id", report.id)
					.put("bytes", report.bytes)
					.put("retransmits", -1)
					.put("jitter", 0)
					.put("errors", 0)
					.put("omitted_errors", 0)
					.put("packets", 0)
					.put("omitted_packets", 0)
					.put("start_time", 0)
					.put("end_time", report.seconds));
			}
			// sender_has_retransmits is 0 when cookies is true and -1 otherwise; the CPU figures
			// are always zero.
			return new JSONObject()
				.put("cpu_util_total", 0)
				.put("cpu_util_user", 0)
				.put("cpu_util_system", 0)
				.put("sender_has_retransmits", cookies ? 0 : -1)
				.put("streams", streams);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/** Reads one length-prefixed JSON message. */
	public static JSONObject readJson(DataInputStream input) {
		try {
			int length = input.readInt();
			// Lengths outside 1 to 1048576 are rejected before the buffer is allocated, so a bad
			// prefix cannot force a huge allocation.
			if (length <= 0 || length > 1048576) {
				throw new IOException("invalid JSON length " + length);
			}
			byte[] buffer = new byte[length];
			// readFully blocks until all bytes arrive and throws EOFException if the stream ends
			// first.
			input.readFully(buffer);
			return new JSONObject(new String(buffer, Charsets.UTF_8));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/** Writes one length-prefixed JSON message. */
	public static void writeJson(BufferedOutputStream output, JSONObject json) {
		try {
			// The prefix counts UTF-8 bytes, not characters, so non-ASCII text is framed with the
			// correct length.
			byte[] bytes = json.toString().getBytes(Charsets.UTF_8);
			// The big-endian layout matches what DataInputStream.readInt expects: a 300-byte
			// payload gets the prefix 0x00 0x00 0x01 0x2C.
			output.write(new byte[]{(byte)(bytes.length >>> 24), (byte)(bytes.length >>> 16),
				(byte)(bytes.length >>> 8), (byte)bytes.length});
			output.write(bytes);
			// The flush pushes the whole frame to the peer now instead of leaving part of it in
			// the buffer.
			output.flush();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/** Writes one single-byte control command. */
	public static void writeState(OutputStream output, int state) {
		try {
			// Only the low eight bits are sent, so a state of 256 would go out as 0.
			output.write(state & 0xFF);
			output.flush();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/** Rethrows any exception, checked ones included, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

	/** Byte count and duration of one data stream. */
	public static final class StreamReport {
		public final int id;
		public final long bytes;
		public final double seconds;

		public StreamReport(int id, long bytes, double seconds) {
			this.id = id;
			this.bytes = bytes;
			this.seconds = seconds;
		}

		@Override
		public final int hashCode() {
			long secondsBits = Double.doubleToLongBits(this.seconds);
			return (this.id * 31 + (int) (this.bytes ^ (this.bytes >>> 32))) * 31 + (int) (secondsBits ^ (secondsBits >>> 32));
		}

		@Override
		public final boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof StreamReport)) return false;
			StreamReport report = (StreamReport) other;
			if (this.id != report.id) return false;
			if (this.bytes != report.bytes) return false;
			return Double.compare(this.seconds, report.seconds) == 0;
		}

		@Override
		public final String toString() {
			return "StreamReport(id=" + this.id + ", bytes=" + this.bytes + ", seconds=" + this.seconds + ")";
		}
	}
}
