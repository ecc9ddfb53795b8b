/*
 * Drives ModeManager.switchMode and syncModeFromClash against the core's Persist and Session
 * override slots. It checks the stored mode name, the display name the manager reports, and the
 * names passed to registered listeners. Each test starts from a fresh remote and a reset bridge.
 * The @After hook clears every override slot and drops the ModeManager singleton so that no stored
 * mode leaks into the next test.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.await
import com.belnovo.diodos.activity.EditorProfiles.context
import com.belnovo.diodos.activity.EditorProfiles.freshRemote
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.model.TunnelState
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 15: the outbound mode switched through the core's override slots, stored and announced. */
@RunWith(AppTestRunner::class)
class ModeManagerTest {
    /** The core's override slots and the manager (with this test's stored mode) outlive the test. */
    @After
    fun forget() {
        Clash.OverrideSlot.entries.forEach { Clash.clearOverride(it) }
        // Nulling the static INSTANCE field by reflection makes the next getInstance build a new
        // manager instead of reusing one bound to this test's state.
        ModeManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun switchedModeReachesBothSlotsThePreferenceAndListeners() {
        freshRemote()
        // Resets the native bridge so that the override slots start empty before the manager reads
        // them.
        Bridge.nativeReset()
        val modes = ModeManager.getInstance(context)
        val heard = mutableListOf<String>()
        modes.addModeChangeListener(object : ModeManager.OnModeChangeListener {
            override fun onModeChanged(mode: String) { heard.add(mode) }
        })
        // With no saved mode, the manager reports the display name of rule mode, "规则".
        modes.clearSavedMode()
        assertEquals("规则", modes.getCurrentModeSync())

        // A single switch writes both the Persist and the Session slot, as the next two asserts
        // check.
        assertTrue(await { modes.switchMode("global") })
        assertEquals(TunnelState.Mode.Global, Clash.queryOverride(Clash.OverrideSlot.Persist).mode)
        assertEquals(TunnelState.Mode.Global, Clash.queryOverride(Clash.OverrideSlot.Session).mode)
        // Listeners receive the name exactly as it was passed to switchMode, not the display name.
        assertEquals(listOf("global"), heard)
        assertEquals("全局", await { modes.getCurrentMode() })
        assertEquals("全局", modes.getCurrentModeSync())

        // An unknown name falls back to rule; a sync that finds the stored name current stays silent.
        assertTrue(await { modes.switchMode("Direct") })
        assertEquals(TunnelState.Mode.Rule, Clash.queryOverride(Clash.OverrideSlot.Session).mode)
        assertEquals("规则", await { modes.syncModeFromClash() })
        // "Direct" is heard as passed. The first sync then finds that the stored name differs from
        // the core's rule mode and announces the display name "规则".
        assertEquals(listOf("global", "Direct", "规则"), heard)
        await { modes.syncModeFromClash() }
        // The second sync finds the stored name already current, so the listener list stays at
        // three.
        assertEquals(3, heard.size)
    }

    @Test
    fun aListenerLeavingDuringTheSwitchKeepsTheSwitchAndTheOthersInformed() {
        freshRemote()
        Bridge.nativeReset()
        val modes = ModeManager.getInstance(context)
        val heard = mutableListOf<String>()
        modes.addModeChangeListener(object : ModeManager.OnModeChangeListener {
            // This listener unregisters itself from inside the dispatch loop. Iteration must
            // therefore survive removal without skipping or failing the listener after it.
            override fun onModeChanged(mode: String) { modes.removeModeChangeListener(this) }
        })
        modes.addModeChangeListener(object : ModeManager.OnModeChangeListener {
            override fun onModeChanged(mode: String) { heard.add(mode) }
        })

        // Lower-case "direct" is accepted, and the remaining listener still hears it once.
        assertTrue(await { modes.switchMode("direct") })
        assertEquals(listOf("direct"), heard)
    }
}
