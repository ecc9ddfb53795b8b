/*
 * Runs the Override settings screen against a local HTTP server and follows a custom speed-test
 * URL from the dialog into the Persist override and then into a delay test. The server counts
 * requests to /204, so the final count shows that the delay test requested exactly that URL, once.
 * A new server is created with each test instance, and the After method stops it.
 */
package com.belnovo.diodos.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.settle
import com.belnovo.diodos.OverrideSettingsActivity
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** The speed-test URL chosen in Override settings is the URL the core's delay tests request. */
@RunWith(AppTestRunner::class)
class SpeedTestUrlOverrideDialogTest {
    private val hits = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port. The handler counts each request, then answers 204
     * with no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/204") { hits.incrementAndGet(); it.sendResponseHeaders(204, -1); it.close() }
        start()
    }
    /**
     * The URL carries whichever port was bound, so the test never depends on a fixed port.
     */
    private val url = "http://127.0.0.1:${server.address.port}/204"

    /** The core stand-in outlives the test: the overrides the screens wrote are cleared. */
    @After
    fun stop() {
        server.stop(0)
        Clash.OverrideSlot.entries.forEach { Clash.clearOverride(it) }
    }

    private fun idle(cond: () -> Boolean) {
        if (settle(400, cond)) return
        throw AssertionError("the screen did not settle")
    }

    /**
     * Finds the first TextView with exactly this text, depth first, and returns it or its nearest
     * clickable ancestor; first throws if no view on that path is clickable.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> generateSequence(v as View) { it.parent as? View }.first { it.isClickable }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun customUrlIsSavedAndUsedByDelayTestsAndABadOneIsRefused() {
        Bridge.nativeReset()
        val controller = Robolectric.buildActivity(OverrideSettingsActivity::class.java).setup()
        val root = controller.get().window.decorView
        val label = controller.get().getString(R.string.speed_test_url)
        idle { find(root, label) != null }
        find(root, label)!!.performClick()
        // The dialog opens asynchronously, so the test waits for it instead of reading the latest
        // dialog at once.
        idle { ShadowDialog.getLatestDialog() is SpeedTestUrlOverrideDialog }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.url_custom).performClick()
        // An ftp scheme is refused: the error view appears and the dialog stays open.
        dialog.findViewById<EditText>(R.id.custom_url).setText("ftp://nowhere")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.url_error).visibility)
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.custom_url).setText(url)
        dialog.findViewById<View>(R.id.btn_save).performClick()
        // The accepted URL already shows as the row's summary, before anything is stored.
        assertTrue(find(root, url) != null)
        // The override is written on leaving the screen, so the activity is destroyed before
        // Clash.queryOverride is polled.
        controller.pause().stop().destroy()
        idle { Clash.queryOverride(Clash.OverrideSlot.Persist).testUrl == url }

        // A delay test with no URL of its own, as the proxy page starts one, requests the override's URL.
        runBlocking { ClashManager.healthCheckProxy("GLOBAL", "DIRECT") }
        // Exactly one request: the GLOBAL/DIRECT check used the override's URL, and no earlier
        // step reached the server.
        assertEquals(1, hits.get())
    }
}
