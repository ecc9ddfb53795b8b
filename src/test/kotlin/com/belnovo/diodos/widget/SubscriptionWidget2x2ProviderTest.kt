/*
 * A Robolectric test that serves a subscription through a local HTTP server and imports, commits
 * and activates it as the active profile, then creates the 2x2 and 4x2 subscription widgets. It
 * checks the traffic and expiry figures each widget shows from the subscription-userinfo header.
 * It also checks that the 2x2 widget's buttons send a start request and open MainActivity. Each
 * asynchronous step is awaited through until, which fails the test on timeout.
 */
package com.belnovo.diodos.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.settle
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(AppTestRunner::class)
class SubscriptionWidget2x2ProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Wraps settle with a budget of 400 and turns a timeout into an exception, so a step that
     * never completes fails the test at that point.
     */
    private fun until(done: () -> Boolean) {
        if (settle(400, done)) return
        error("timed out")
    }

    @Test
    fun updateShowsTheActiveSubscriptionsTraffic() {
        val gib = 1L shl 30
        // Expiry is set three days plus ten minutes ahead in epoch seconds; the extra ten minutes
        // keep the count at 3 days while the test runs.
        val expire = System.currentTimeMillis() / 1000 + 3 * 86400 + 600
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { ex ->
                val body = "mode: rule\nproxies: []\nrules:\n  - MATCH,DIRECT\n".toByteArray()
                // Upload 1 GiB plus download 2 GiB gives the 3.0 GB used, and the 10 GiB total
                // leaves the 7.0 GB remaining shown below.
                ex.responseHeaders.add("subscription-userinfo", "upload=${gib}; download=${2 * gib}; total=${10 * gib}; expire=$expire")
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val profiles = ProfileManager.getInstance(context)
            val uuid = callOffMain(400) { profiles.createProfile(Profile.Type.URL, "Sub", "http://127.0.0.1:${server.address.port}/sub") }
            callOffMain(400) { profiles.commitProfile(uuid) }
            assertEquals(true, callOffMain(400) { profiles.activateProfile(uuid) })
        } finally {
            // The server is stopped only after activation returns true, so the profile must have
            // been fetched from it by then.
            server.stop(0)
        }

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Creating the widget triggers the provider's update; the texts are then polled until the
        // profile name shows.
        val id = widgets.createWidget(SubscriptionWidget2x2Provider::class.java, R.layout.widget_subscription_2x2)
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        until { text(R.id.widget_profile_name) == "Sub" }
        assertEquals("7.0", text(R.id.widget_remaining_number))
        assertEquals("GB", text(R.id.widget_remaining_unit))
        assertEquals("3天", text(R.id.widget_expiry_info))
        assertEquals("已用: 3.0GB", text(R.id.widget_used_traffic))
        // The 4x2 widget shows the same remaining figure as one string, not split into number and
        // unit.
        val wide = widgets.createWidget(SubscriptionWidget4x2Provider::class.java, R.layout.widget_subscription_4x2)
        until { widgets.getViewFor(wide).findViewById<TextView>(R.id.widget_profile_name).text.toString() == "Sub" }
        assertEquals("7.0GB", widgets.getViewFor(wide).findViewById<TextView>(R.id.widget_remaining_traffic).text.toString())

        // Its buttons reach the service (without VPN, a start request) and the app.
        UiStore(context).enableVpn = false
        // With enableVpn false, this click has to produce a broadcast of
        // ACTION_CLASH_REQUEST_START.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_toggle_button).performClick()
        until { shadowOf(context).broadcastIntents.any { it.action == Intents.ACTION_CLASH_REQUEST_START } }
        widgets.getViewFor(id).findViewById<View>(R.id.widget_container).performClick()
        until { shadowOf(context).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
    }
}
