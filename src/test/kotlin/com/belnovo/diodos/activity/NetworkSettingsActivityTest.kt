/*
 * Drives the network settings screen under Robolectric and checks two things end to end: the IPv6
 * switch writes its new value into ServiceStore, and the app list chosen in AccessControlActivity
 * ends up in ServiceStore. The test first toggles the switch on the settings screen. It then takes
 * the intent that the access-control card started and builds AccessControlActivity from it. After
 * installing two fake packages, it selects one row and inverts the selection. Finally it tears the
 * activity down and polls until the stored package set matches.
 */
package com.belnovo.diodos.activity

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AccessControlActivity
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.settle
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.store.ServiceStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NetworkSettingsActivityTest {
    /**
     * Each ServiceStore(app) below is a new instance on this one application, so each assertion
     * reads the stored value again instead of a copy held by the test.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun until(done: () -> Boolean) {
        // settle gets 200 and the condition; a false result becomes an AssertionError, so a wait
        // that never finishes fails the test instead of letting it go on.
        if (settle(200, done)) return
        throw AssertionError("condition not reached")
    }

    @Test
    fun vpnOptionsAreStoredAndTheChosenAppsReachTheServiceStore() {
        val settings = Robolectric.buildActivity(NetworkSettingsActivity::class.java).setup().get()
        assertEquals("meta/1.0.0", settings.findViewById<TextView>(R.id.user_agent_summary).text.toString())
        val ipv6 = settings.findViewById<Switch>(R.id.allow_ipv6_switch)
        // The expectation is the negation of whatever the store holds before the click, so the
        // test passes from either starting value.
        val wanted = !ServiceStore(app).allowIpv6
        ipv6.performClick()
        assertEquals(wanted, ServiceStore(app).allowIpv6)

        settings.findViewById<View>(R.id.access_control_packages_card).performClick()
        // Under Robolectric the click only records the intent; it is reused below, so the
        // access-control screen gets exactly the extras the settings screen sent.
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(AccessControlActivity::class.java.name, intent.component!!.className)

        // Two apps that use the network: a tap selects the first, the menu's invert swaps, leaving saves.
        for (name in listOf("org.example.a", "org.example.b")) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = name; uid = 10000 + name.length }
        })
        // Granted before the activity is built, so its package query already runs with this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES)
        val controller = Robolectric.buildActivity(AccessControlActivity::class.java, intent).setup()
        // A lambda rather than a stored view, so each call looks the list up again on the current
        // activity; until uses ?. because the lookup may return null.
        val list = { controller.get().findViewById<RecyclerView>(R.id.main_list) }
        // Rows appear only after the package list has loaded, so the test waits for both apps
        // before tapping.
        until { list()?.childCount == 2 }
        // Trace of the expected result: tapping row 0 selects org.example.a, and invert over {a,
        // b} then leaves {b}.
        list().getChildAt(0).performClick()
        controller.get().findViewById<View>(R.id.menu_view).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_select_invert).performClick()
        // Runs the work the popup click posted to the main thread before the lifecycle calls
        // below.
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop().destroy()
        // The store is read only after destroy, and by polling, because the write may land after
        // the lifecycle calls return.
        until { ServiceStore(app).accessControlPackages == setOf("org.example.b") }
    }
}
