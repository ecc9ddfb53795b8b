/*
 * Serves a PNG and an SVG from a local HTTP server and checks how ProfileIconManager downloads,
 * decodes and caches them. Every request increments hits, so the count shows which calls reached
 * the network. Native graphics mode makes Bitmap encoding and decoding produce real pixels.
 */
package com.belnovo.diodos.manager

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AppTestRunner::class)
class ProfileIconManagerTest {
    private val hits = AtomicInteger()
    /**
     * A 40x30 red PNG; the first test checks these two dimensions after the download is decoded.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    private val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect width="10" height="10" fill="blue"/></svg>""".toByteArray()
    /**
     * Port 0 lets the system choose a free port, which base reads back. Unknown paths answer 404
     * with a -1 length, meaning no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits.incrementAndGet()
            val body = when (exchange.requestURI.path) {
                "/logo.png" -> png
                "/logo.svg" -> svg
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val manager = ProfileIconManager(RuntimeEnvironment.getApplication())

    @After
    fun stop() = server.stop(0)

    /**
     * getProfileIcon is expected to yield a BitmapDrawable or null.
     */
    private fun icon(url: String) = runBlocking { manager.getProfileIcon(url) } as BitmapDrawable?

    @Test
    fun profileIconIsDownloadedOnceThenServedFromCache() {
        assertEquals(40, icon("$base/logo.png")!!.bitmap.width)
        assertEquals(30, icon("$base/logo.png")!!.bitmap.height)
        // Two calls but one request: the second icon came from the cache.
        assertEquals(1, hits.get())
    }

    @Test
    fun svgIconsAreRenderedAndFailedDownloadsAreNotCached() {
        // The SVG's viewBox is 10 units wide, but the bitmap comes back 128 pixels wide, so SVGs
        // are rendered at that fixed size.
        assertEquals(128, icon("$base/logo.svg")!!.bitmap.width)
        assertNull(icon("$base/gone.png"))
        assertNull(icon("$base/gone.png"))
        // There is one request for the SVG and two for the missing PNG. The 404 left nothing
        // cached, so the repeated call fetched again.
        assertEquals(3, hits.get())
    }
}
