/*
 * Creates two FILE profiles, each with one socks5 node (a1 or b1) in a select group that the MATCH
 * rule uses, and activates the first. It then starts the non-VPN service by hand and waits for the
 * dashboard to show a1. It switches profiles while the config tab shows, waits for the
 * loaded-profile broadcast, and returns to the dashboard, which must show b1.
 */
package com.belnovo.diodos.fragment

import android.content.Intent
import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.ClashService
import com.belnovo.diodos.settle
import com.belnovo.diodos.store.UiStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The dashboard's node after a profile switch made while its tab was hidden (issue 34), in a class
 * of its own: the app's broadcasts reach only the first Application of a test process.
 */
@RunWith(AppTestRunner::class)
class DashboardProfileSwitchTest {
    @Test
    fun profileActivatedWhileTheDashboardIsHiddenShowsItsNode() {
        val app = RuntimeEnvironment.getApplication()
        val profiles = ProfileManager.getInstance(app)
        // Each node also names its group (Ga1, Gb1), so the two profiles differ only by name.
        val (first, second) = listOf("a1", "b1").map { node ->
            callOffMain { profiles.createProfile(Profile.Type.FILE, node, "").also {
                profiles.writeProfileContent(it, "proxies:\n  - {name: $node, type: socks5, server: 127.0.0.1, port: 1080}\n" +
                    "proxy-groups:\n  - {name: G$node, type: select, proxies: [$node, DIRECT]}\nrules:\n  - MATCH,G$node\n")
                profiles.commitProfile(it)
            } }
        }
        // The first profile is active before the activity starts.
        callOffMain { profiles.activateProfile(first) }
        // With VPN off, the start button asks for ClashService instead of the TUN service.
        UiStore(app).enableVpn = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { activity.supportFragmentManager.fragments.any { it is DashboardNewFragment && it.view != null } }
        val dashboard = activity.supportFragmentManager.fragments.filterIsInstance<DashboardNewFragment>().single()
        activity.findViewById<View>(R.id.start_button).performClick()
        var start: Intent? = null
        assertTrue(settle(1200) {
            // Intents for other services are skipped until ClashService's start intent shows up.
            start = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == ClashService::class.java.name }
            start != null
        })
        // Robolectric does not create started services on its own, so the test creates
        // ClashService with the captured intent.
        Robolectric.buildService(ClashService::class.java, start).create()
        assertTrue(settle(1200) { dashboard.currentProxyNode == "a1" })

        // The dashboard tab is hidden while the profile changes.
        activity.switchToNavigationItem("config")
        callOffMain { profiles.activateProfile(second) }
        // Waits until the service reports the second profile loaded before the dashboard is shown
        // again.
        assertTrue(settle(400) { Remote.broadcasts.loadedProfileUuid == second })
        activity.switchToNavigationItem("dashboard")
        // On failure the message is the node the dashboard still shows.
        assertTrue(dashboard.currentProxyNode, settle(400) { dashboard.currentProxyNode == "b1" })
    }
}
