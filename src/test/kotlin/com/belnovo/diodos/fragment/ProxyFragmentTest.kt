/*
 * Serves a profile from a local server and activates it in MainActivity, then tests the proxy
 * tab's display modes, node selection, delay tests, alphabet index, group icons, hidden groups,
 * filters and sorts. The node hk points at the server's own port, so delay tests reach something
 * that answers, while jp and us use port 9. The groups are: Proxy, a select with an icon URL;
 * Auto, a url-test probing /204; Asia, which includes every node filtered by "hk|jp"; and Secret,
 * which is hidden. openPage must run first in every test, since it binds fragment. idle then
 * alternates looper time and real sleeps, so the main thread and background work both advance.
 */
package com.belnovo.diodos.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.tap
import com.belnovo.diodos.activity.ProxyIconsActivity
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.common.constants.Permissions
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyIconConfig
import com.belnovo.diodos.model.ProxyIconRule
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The proxy page in the main screen, on a profile served on this machine and loaded into the core stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AppTestRunner::class)
class ProxyFragmentTest {
    /**
     * An 8x8 PNG is built once per test instance; it is served at /icon.png and reused as the
     * base64 icon of an icon rule, and its width of 8 is checked on a card.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One context at "/" handles every path.
        createContext("/") { exchange ->
            val base = "http://127.0.0.1:${address.port}"
            // Any other path, /204 included, gets an empty body.
            val body = when (exchange.requestURI.path) {
                "/icon.png" -> png
                "/sub" -> """
                    proxies:
                      - {name: hk, type: ss, server: 127.0.0.1, port: ${address.port}, cipher: aes-128-gcm, password: x}
                      - {name: jp, type: ss, server: 127.0.0.1, port: 9, cipher: aes-128-gcm, password: x}
                      - {name: us, type: ss, server: 127.0.0.1, port: 9, cipher: aes-128-gcm, password: x}
                    proxy-groups:
                      - {name: Proxy, type: select, proxies: [jp, hk, DIRECT], icon: "$base/icon.png"}
                      - {name: Auto, type: url-test, proxies: [hk, jp], url: "$base/204"}
                      - {name: Asia, type: select, include-all: true, filter: "hk|jp"}
                      - {name: Secret, type: select, proxies: [us], hidden: true}
                    rules:
                      - MATCH,Proxy
                """.trimIndent().toByteArray()
                else -> ByteArray(0)
            }
            // A length of -1 tells HttpExchange that no body follows; 0 would mean chunked
            // encoding.
            exchange.sendResponseHeaders(200, body.size.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }
    private lateinit var fragment: ProxyFragment

    /** The core stand-in outlives the test: the overrides the screens wrote are cleared. */
    @After
    fun stop() {
        server.stop(0)
        Clash.OverrideSlot.entries.forEach { Clash.clearOverride(it) }
    }

    private fun idle(cond: () -> Boolean) {
        // Up to 1200 rounds, each advancing the main looper 25 ms and then sleeping 25 ms of real
        // time so that background threads can finish.
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (cond()) return
            Thread.sleep(25)
        }
        // On timeout the message shows the texts then on screen.
        throw AssertionError("the page did not settle: ${texts(fragment.requireView())}")
    }

    /**
     * whileLoading runs after the fragment is bound and before its groups have loaded, so a test
     * can act during the first load.
     */
    private fun openPage(whileLoading: () -> Unit = {}) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = ProfileManager(activity)
        // The first launch creates and activates the default profile; the served one replaces it.
        for (i in 0 until 400) {
            if (runBlocking { manager.getActiveProfile() } != null) break
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25)
        }
        // Creates, commits and activates the URL profile before the proxy tab opens, so the tab
        // loads the served groups.
        runBlocking {
            val uuid = manager.createProfile(Profile.Type.URL, "sub", "http://127.0.0.1:${server.address.port}/sub")
            manager.commitProfile(uuid)
            manager.activateProfile(uuid)
        }
        activity.switchToNavigationItem("proxy")
        shadowOf(Looper.getMainLooper()).idle()
        fragment = activity.supportFragmentManager.fragments.filterIsInstance<ProxyFragment>().single()
        // Called before the groups are waited for, so it acts during the page's first load.
        whileLoading()
        idle { fragment.proxyGroupAdapter.proxyGroups.isNotEmpty() }
    }

    /**
     * Waits for the mode to be current and for "Proxy" to be visible, so the new layout is bound.
     */
    private fun display(mode: ProxyDisplayMode) {
        fragment.switchDisplayMode(mode, mode.name)
        idle { fragment.currentDisplayMode == mode && "Proxy" in texts(fragment.requireView()) }
    }

    private fun texts(v: View): List<String> = when {
        // Hidden views and their subtrees give nothing, so the list holds only what shows, in
        // depth-first order.
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun group(name: String) = fragment.proxyGroupAdapter.proxyGroups.single { it.name == name }

    @Test
    fun groupsShowInEachModeAndANodeIsSelectedAndDelayTested() {
        openPage()
        display(ProxyDisplayMode.LIST)
        display(ProxyDisplayMode.CARD)
        display(ProxyDisplayMode.TAB)
        assertTrue(texts(fragment.requireView()).containsAll(listOf("jp", "hk", "DIRECT")))

        assertTrue(tap(fragment.requireView(), "hk"))
        // The core's own group state confirms the selection, not just the row.
        idle { Clash.queryGroup("Proxy", ProxySort.Default).now == "hk" }
        assertTrue(group("Proxy").proxies.single { it.name == "hk" }.selected)

        // The second delay text is hk's, whose server listens on this machine.
        val delays = mutableListOf<TextView>()
        // Collects the shown delay TextViews in depth-first order; the Proxy group lists jp, hk
        // and DIRECT.
        fun collect(v: View) { if (v is TextView && v.id == R.id.proxy_delay && v.isShown) delays.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(fragment.requireView())
        delays[1].performClick()
        // Waits for a number of milliseconds in place of the untested text.
        idle { delays[1].text.matches(Regex("\\d+ ms")) }
        // The range excludes 0 and 65535, which the comparator check below sorts last as untested
        // and timed out.
        assertTrue(group("Proxy").proxies.single { it.name == "hk" }.delay in 1 until 65535)
    }

    /** Stopped, a notice that the overrides changed, arriving during the page's first load, reloads the preview's groups. */
    @Test
    fun overrideNoticeDuringTheFirstLoadStillEndsWithTheGroups() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The override-changed broadcast goes to the app's own package and requires the app's
        // receive permission.
        openPage { app.sendBroadcast(Intent(Intents.ACTION_OVERRIDE_CHANGED).setPackage(app.packageName), Permissions.RECEIVE_SELF_BROADCASTS) }
        assertTrue(fragment.proxyGroupAdapter.proxyGroups.any { it.name == "Proxy" })
    }

    /** In tab mode, a touch on the upper half of the index's second letter opens that letter's group. */
    @Test
    fun alphabetIndexTouchOpensTheTouchedLettersGroup() {
        openPage()
        display(ProxyDisplayMode.TAB)
        // The index view supplies the padding and item height used to place touches.
        val index = fragment.alphabetIndexView
        // Sends a down and an up at the horizontal centre, at the height of padding plus the item
        // height times row.
        fun touchRow(row: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            index.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, index.width / 2f, index.padding + index.itemHeight * row, 0))
        }
        // A row of 1.25 is a quarter of the way into the second item, which is its upper half.
        touchRow(1.25f)
        assertEquals("Auto", fragment.selectedProxyGroup)
        // The saved tab outlives the test (ProviderManager keeps its preferences): the first group is opened again.
        touchRow(0.5f)
    }

    @Test
    fun testAllShowsTheMeasuredDelaysOnTheRows() {
        openPage()
        display(ProxyDisplayMode.TAB)
        // The speed test button tests every node of the shown group.
        fragment.requireView().findViewById<View>(R.id.btn_speed_test).performClick()
        // hk's server listens on this machine; the rows show what the core measured without a re-read.
        idle { texts(fragment.requireView()).any { it.matches(Regex("\\d+ ms")) } }
        // The adapter's data carries the measured delay as well as the row text.
        assertTrue(group("Proxy").proxies.single { it.name == "hk" }.delay in 1 until 65535)
    }

    @Test
    fun groupIconsComeFromTheProfileAndFromIconRules() {
        val icon = Base64.encodeToString(png, Base64.NO_WRAP)
        val icons = ProxyIconManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        // One rule whose pattern ^Auto$ matches only the Auto group gives it the PNG as a base64
        // icon.
        icons.saveConfig(ProxyIconConfig(listOf(ProxyIconRule("r", "auto", "^Auto$", ProxyIconRule.IconType.BASE64, icon))))
        openPage()
        display(ProxyDisplayMode.CARD)
        fun cardIcon(name: String): ImageView {
            // Finds the card by the group's position in the adapter; the holder is null when that
            // card is not laid out.
            val holder = fragment.recyclerView.findViewHolderForAdapterPosition(fragment.proxyGroupAdapter.findGroupPosition(name))
            return holder!!.itemView.findViewById(R.id.iconImageViewVerticalCard)
        }
        idle { cardIcon("Proxy").isShown }
        // Proxy's icon is the PNG that the profile's icon URL served, so its bitmap is 8 pixels
        // wide.
        assertTrue((cardIcon("Proxy").drawable as BitmapDrawable).bitmap.width == 8)
        // Auto has no icon in the profile, so its icon comes from the rule.
        assertTrue(cardIcon("Auto").isShown)
        // Asia has neither a profile icon nor a rule, so its icon view is gone.
        assertEquals(View.GONE, cardIcon("Asia").visibility)

        // Turned off in the icons screen, the rules no longer apply; the profile's own icon still does.
        val screen = Robolectric.buildActivity(ProxyIconsActivity::class.java).setup()
        // Icons must start out enabled; the click turns them off.
        screen.get().findViewById<CompoundButton>(R.id.switch_enable_icons).apply { assertTrue(isChecked) }.performClick()
        // The icons screen is taken down through its lifecycle before the proxy page is checked.
        screen.pause().stop().destroy()
        // Switching the mode away and back rebinds the cards with the current icon settings.
        display(ProxyDisplayMode.LIST)
        display(ProxyDisplayMode.CARD)
        idle { cardIcon("Proxy").isShown && !cardIcon("Auto").isShown }
        // The icon manager is an application-wide instance, so the saved rule is replaced with an
        // empty config.
        icons.saveConfig(ProxyIconConfig())
    }

    @Test
    fun hiddenGroupsAreLeftOutFiltersPickNodesAndSortsOrderThem() {
        openPage()
        // Secret is hidden, so only three of the four groups are listed, in profile order.
        assertEquals(listOf("Proxy", "Auto", "Asia"), fragment.proxyGroupAdapter.proxyGroups.map { it.name })
        // Asia includes every node, and its filter keeps hk and jp in the profile's node order
        // while dropping us.
        assertEquals(listOf("hk", "jp"), group("Asia").proxies.map { it.name })
        // Without a sort, Proxy keeps the order written in the profile.
        assertEquals(listOf("jp", "hk", "DIRECT"), group("Proxy").proxies.map { it.name })

        fragment.switchSort(ProxySort.Title, "Title")
        // The Title sort orders the names as DIRECT, hk, jp.
        idle { group("Proxy").proxies.map { it.name } == listOf("DIRECT", "hk", "jp") }

        // The node dialog's delay order puts untested and timed-out nodes last.
        val nodes = listOf(Proxy("a", Proxy.Type.HTTP, 0, false, ""), Proxy("b", Proxy.Type.HTTP, 65535, false, ""),
            Proxy("c", Proxy.Type.HTTP, 90, false, ""), Proxy("d", Proxy.Type.HTTP, 20, false, ""))
        // The tested delays come first, lowest first (d at 20, then c at 90), followed by a at 0
        // and b at 65535.
        assertEquals(listOf("d", "c", "a", "b"), nodes.sortedWith(ProxyNodeComparator(23)).map { it.name })
    }
}
