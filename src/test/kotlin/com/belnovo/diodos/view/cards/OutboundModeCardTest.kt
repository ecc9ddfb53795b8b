/*
 * Robolectric tests that check the mode agrees in three places: the ModeManager's saved mode, the
 * core's tunnel state, and what the dashboard card or Proxy page shows. Each test first calls
 * loadCore, which resets the bridge and loads a rule-mode profile, so every case starts from rule
 * mode. The first test calls the card's listener directly. The other two launch MainActivity, move
 * between pages through the bottom navigation and poll with settle, because a mode switch lands
 * asynchronously.
 */
package com.belnovo.diodos.view.cards

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.fragment.DashboardNewFragment
import com.belnovo.diodos.fragment.ProxyFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.settle
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.OutboundModeCardView
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The outbound mode card (job 15): a mode picked on the card reaches the core and is remembered; one switched elsewhere shows on it. */
@RunWith(AppTestRunner::class)
class OutboundModeCardTest {
    /**
     * The third test patches Global into every override slot of Clash; clearing them after each
     * test keeps that mode from leaking into the next one.
     */
    @After
    fun clearOverrides() = Clash.OverrideSlot.entries.forEach { Clash.clearOverride(it) }

    private val app get() = RuntimeEnvironment.getApplication()

    /** A rule-mode profile loaded into the core stand-in. */
    private fun loadCore() {
        Bridge.nativeReset()
        val dir = File(app.cacheDir, "profile").apply { mkdirs() }
        // The profile declares mode: rule, so the core starts in rule mode and any other mode seen
        // later must come from the switch under test.
        File(dir, "config.yaml").writeText("mode: rule\nproxies: []\nrules:\n  - MATCH,DIRECT\n")
        // nativeLoad completes the deferred when loading ends; awaiting it inside runBlocking
        // makes the test wait until the profile is live.
        runBlocking { CompletableDeferred<Unit>().also { Bridge.nativeLoad(it, dir.absolutePath) }.await() }
    }

    @Test
    fun modePickedOnTheCardSwitchesTheCore() {
        loadCore()
        val context = ContextThemeWrapper(app, R.style.DiodosTheme)
        val card = OutboundModeCard()
        val holder = card.createViewHolder(card.createView(context)) as OutboundModeCard.OutboundModeViewHolder
        // The subtitle "规则" matches the rule mode the profile was loaded with, so the card starts
        // in agreement with the core.
        holder.bind(DashboardCard("outbound_mode", DashboardCard.CardType.OUTBOUND_MODE, "Mode", subtitle = "规则"), false)
        // Invoking the listener stands in for the user choosing "全局" on the card; the switch then
        // runs asynchronously.
        holder.cardView.listener!!.invoke("全局")
        // Polls up to 200 times, idling the main looper and sleeping 25 ms each round, about five
        // seconds in all. The loop does not break, but once the saved mode reads "全局" the
        // remaining rounds do nothing.
        repeat(200) {
            if (ModeManager.getInstance(app).getSavedMode() != "全局") {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(25)
            }
        }
        assertEquals("全局", ModeManager.getInstance(app).getCurrentModeSync())
        // The saved "全局" must also have reached the core as TunnelState.Mode.Global, not just the
        // preferences.
        assertEquals(TunnelState.Mode.Global, Clash.queryTunnelState().mode)
    }

    /** Taps the bottom navigation's tab of that label, as the user does. */
    private fun tab(activity: MainActivity, label: Int) {
        // Collects every view whose text equals the label, keeps the one with id nav_label and
        // clicks its parent, the tab itself; first throws if no such label is on screen.
        val views = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, activity.getString(label), View.FIND_VIEWS_WITH_TEXT) }
        (views.first { it.id == R.id.nav_label }.parent as View).performClick()
    }

    /** A mode switched on the Proxy page, while the dashboard is hidden, shows on its card on return (issue 28). */
    @Test
    fun modeSwitchedOnTheProxyPageShowsOnTheDashboardCard() {
        loadCore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the dashboard fragment has a view, since its cards are read from it later.
        settle { activity.supportFragmentManager.fragments.any { it is DashboardNewFragment && it.view != null } }
        val dashboard = activity.supportFragmentManager.fragments.filterIsInstance<DashboardNewFragment>().single()
        tab(activity, R.string.proxy)
        // Asserts the dashboard is no longer resumed before switching, so the mode change really
        // happens while it is hidden.
        assertTrue(settle { !dashboard.isResumed && activity.supportFragmentManager.fragments.any { it is ProxyFragment && it.isResumed } })
        activity.supportFragmentManager.fragments.filterIsInstance<ProxyFragment>().single()
            .switchMode("direct", activity.getString(R.string.direct_mode))
        // The Proxy page's "direct" switch is stored under the saved mode "直连".
        assertTrue(settle(400) { ModeManager.getInstance(app).getSavedMode() == "直连" })

        tab(activity, R.string.dashboard)
        // Position 0 of the dashboard list is taken to be the outbound mode card; the cast fails
        // if another card is there.
        val card = dashboard.cardsRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView as OutboundModeCardView
        // The card shows a mode as the page at its ViewPager's current item, so that page's name
        // is compared with the direct-mode label.
        assertTrue(settle { dashboard.isResumed && card.standard.modes[card.standard.viewPager.currentItem].name == activity.getString(R.string.direct_mode) })
    }

    /** A mode the AI agent switches in the core's overrides shows on the card and in the Proxy page's mode sheet on resume (issue 34). */
    @Test
    fun modeSwitchedInTheCoreOffThePagesShowsOnResume() {
        loadCore()
        // Clearing the saved mode leaves the core's overrides as the only source the card can
        // learn the mode from.
        ModeManager.getInstance(app).clearSavedMode()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle { activity.supportFragmentManager.fragments.any { it is DashboardNewFragment && it.view != null } }
        val dashboard = activity.supportFragmentManager.fragments.filterIsInstance<DashboardNewFragment>().single()
        // Reads each override slot, sets its mode to Global and writes it back, bypassing
        // ModeManager entirely.
        Clash.OverrideSlot.entries.forEach { Clash.patchOverride(it, Clash.queryOverride(it).apply { mode = TunnelState.Mode.Global }) }

        // Pausing and resuming the activity is what should make the dashboard and the Proxy page
        // re-read the mode from the core.
        controller.pause().resume()
        val card = dashboard.cardsRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView as OutboundModeCardView
        assertTrue(settle { card.standard.modes[card.standard.viewPager.currentItem].name == activity.getString(R.string.global_mode) })
        tab(activity, R.string.proxy)
        assertTrue(settle { activity.supportFragmentManager.fragments.filterIsInstance<ProxyFragment>().single().currentMode == "全局" })
    }
}
