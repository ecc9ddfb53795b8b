/*
 * Round-trips IperfProtocol's JSON framing. writeJson puts a 4-byte length before the JSON, and
 * readJson reads a frame back and refuses out-of-range lengths. Stream reports are built with
 * resultsJson and parsed back with parseStreamReports, and server error codes are turned into
 * text.
 */
package com.belnovo.diodos.util.iperf

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner

@RunWith(AppTestRunner::class)
class IperfProtocolTest {
    /**
     * The BufferedOutputStream is never flushed here, so the bytes only reach the array if
     * writeJson flushes it itself.
     */
    private fun frame(json: JSONObject): ByteArray =
        ByteArrayOutputStream().also { IperfProtocol.writeJson(BufferedOutputStream(it), json) }.toByteArray()

    private fun read(bytes: ByteArray) = IperfProtocol.readJson(DataInputStream(ByteArrayInputStream(bytes)))

    @Test
    fun resultsSentAsAFrameAreReadBackAsTheSameStreamReports() {
        val reports = arrayListOf(IperfProtocol.StreamReport(1, 12_500_000L, 10.0), IperfProtocol.StreamReport(3, 7L, 0.5))
        val bytes = frame(IperfProtocol.resultsJson(reports, true))

        // The leading big-endian int equals the payload size, meaning the frame is 4 header bytes
        // plus the JSON.
        assertEquals(bytes.size - 4, DataInputStream(ByteArrayInputStream(bytes)).readInt())
        assertEquals(reports, IperfProtocol.parseStreamReports(read(bytes)))
    }

    @Test
    fun badFramesAndOddStreamEntriesAreHandled() {
        // 0 and 1,048,577 (one past 1 MiB) are both refused.
        for (length in intArrayOf(0, 1_048_577)) {
            try {
                // Only the four header bytes are supplied, built most significant byte first. The
                // length check must therefore fail before any payload is read, or an EOF would be
                // thrown with a different message.
                read(byteArrayOf((length ushr 24).toByte(), (length ushr 16).toByte(), (length ushr 8).toByte(), length.toByte()))
                fail("length $length must be refused")
            } catch (e: IOException) {
                assertEquals("invalid JSON length $length", e.message)
            }
        }
        // The string entry "x" is skipped. The object's end_time (1.5) is earlier than its
        // start_time (2.0), and it comes back with 0.0 seconds.
        val streams = JSONArray().put("x").put(JSONObject().put("id", 2).put("bytes", 9).put("start_time", 2.0).put("end_time", 1.5))
        assertEquals(listOf(IperfProtocol.StreamReport(2, 9L, 0.0)), IperfProtocol.parseStreamReports(JSONObject().put("streams", streams)))
        // A result with no streams array parses to an empty list.
        assertEquals(emptyList<Any>(), IperfProtocol.parseStreamReports(JSONObject()))
        assertEquals("the server is busy running a test", IperfProtocol.errorText(121))
        // Codes without a dedicated text fall back to "server error N".
        assertEquals("server error 5", IperfProtocol.errorText(5))
    }
}
