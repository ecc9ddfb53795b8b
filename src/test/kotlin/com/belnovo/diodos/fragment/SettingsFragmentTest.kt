/*
 * Builds MainActivity under Robolectric, switches it to the settings page, and clicks every card
 * listed in the map. For each click it checks that the started intent names the expected activity
 * class, then builds that activity from the intent and checks that it has a content view. Failures
 * are collected rather than asserted one by one, so a single run reports every broken card.
 */
package com.belnovo.diodos.fragment

import android.app.Activity
import android.os.Looper
import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.meta.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Each card of the settings page opens its screen, and that screen starts. */
@RunWith(AppTestRunner::class)
class SettingsFragmentTest {
    /**
     * Maps each card's view id to the simple class name of its screen; the name is matched as a
     * suffix after a dot, so the package part never matters.
     */
    private val cards = mapOf(
        R.id.theme_settings_card to "ThemeSettingsActivity", R.id.navigation_settings_card to "NavigationSettingsActivity",
        R.id.network_card to "NetworkSettingsActivity", R.id.connections_card to "ConnectionsActivity",
        R.id.requests_card to "RequestsActivity", R.id.usage_card to "UsageActivity",
        R.id.app_settings_card to "AppSettingsActivity", R.id.toolbox_card to "ToolboxActivity",
        R.id.ai_agent_card to "AiAgentActivity", R.id.security_card to "SecuritySettingsActivity",
        R.id.override_card to "OverrideSettingsActivity", R.id.backup_restore_card to "BackupRestoreActivity",
        R.id.about_card to "AboutActivity",
    )

    /**
     * Each round drains the main looper, then sleeps 25 ms so background threads can post their
     * results; idle(40) gives them about one second.
     */
    private fun idle(times: Int) = repeat(times) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

    /** The core stand-in outlives the test: the overrides the screens wrote are cleared. */
    @After
    fun clear() = Clash.OverrideSlot.entries.forEach { Clash.clearOverride(it) }

    @Test
    fun eachCardOpensItsScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(40)
        main.switchToNavigationItem("settings")
        idle(20)
        // single() fails the test if there is no SettingsFragment or more than one.
        val page = main.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single().requireView()
        val failures = mutableListOf<String>()
        for ((card, screen) in cards) {
            page.findViewById<View>(card).performClick()
            idle(2)
            // Takes the oldest recorded start off Robolectric's queue, so each card is checked
            // against the start that follows its own click.
            val intent = shadowOf(main).nextStartedActivity
            val name = intent?.component?.className
            // A null name or a wrong class both count as a failure; for example
            // "com.belnovo.diodos.AboutActivity" passes for "AboutActivity".
            if (name?.endsWith(".$screen") != true) { failures.add("$screen: started $name"); continue }
            try {
                @Suppress("UNCHECKED_CAST")
                val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
                idle(4)
                if (controller.get().window.decorView.findViewById<View>(android.R.id.content) == null) failures.add("$screen: no content")
                // Each screen is torn down before the next card is clicked.
                controller.pause().stop().destroy()
            } catch (t: Throwable) {
                failures.add("$screen: $t")
            }
        }
        // Comparing against "" makes a failing run print every failure line in its message.
        assertEquals("", failures.joinToString("\n"))
    }
}
