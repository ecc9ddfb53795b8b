package com.belnovo.diodos.view.cards

import android.os.Looper
import android.view.ContextThemeWrapper
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.OutboundModeCardView
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The outbound mode card (job 15): a mode picked on the card reaches the core and is remembered. */
@RunWith(AppTestRunner::class)
class OutboundModeCardTest {
    @After
    fun clearOverrides() = Clash.OverrideSlot.entries.forEach { Clash.clearOverride(it) }

    @Test
    fun modePickedOnTheCardSwitchesTheCore() {
        val app = RuntimeEnvironment.getApplication()
        Bridge.nativeReset()
        val dir = File(app.cacheDir, "profile").apply { mkdirs() }
        File(dir, "config.yaml").writeText("mode: rule\nproxies: []\nrules:\n  - MATCH,DIRECT\n")
        runBlocking { CompletableDeferred<Unit>().also { Bridge.nativeLoad(it, dir.absolutePath) }.await() }

        val context = ContextThemeWrapper(app, R.style.DiodosTheme)
        val card = OutboundModeCard()
        val holder = card.createViewHolder(card.createView(context)) as OutboundModeCard.OutboundModeViewHolder
        holder.bind(DashboardCard("outbound_mode", DashboardCard.CardType.OUTBOUND_MODE, "Mode", subtitle = "规则"), false)
        holder.cardView.listener!!.invoke("全局")
        repeat(200) {
            if (ModeManager.getInstance(app).getSavedMode() != "全局") {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(25)
            }
        }
        assertEquals("全局", ModeManager.getInstance(app).getCurrentModeSync())
        assertEquals(TunnelState.Mode.Global, Clash.queryTunnelState().mode)
    }
}
