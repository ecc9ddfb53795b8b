/*
 * Picks theme colours through ThemeManager.switchThemeColor and checks the effects on a plain
 * Activity holding a Switch. Each switch is announced to theme listeners, the Switch's checked
 * track and the selected stroke take the colour's light value, and a custom colour is read from
 * the "ui_theme_preferences" store. An unknown stored colour id falls back to blue.
 */
package com.belnovo.diodos.util

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import android.widget.Switch
import com.belnovo.diodos.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Job 41: the chosen theme colour is saved, announced, and tints the screen's controls. */
@RunWith(AppTestRunner::class)
class ThemeColorManagerTest {
    @Test
    fun chosenColourIsStoredAndTintsTheScreenWithCustomAndUnknownFallbacks() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val switch = Switch(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(switch) })
        val heard = mutableListOf<Boolean>()
        // The listener records each announcement, so the size of heard counts the switches.
        ThemeManager.addThemeChangeListener(object : ThemeManager.OnThemeChangeListener {
            override fun onThemeChanged(isDarkMode: Boolean) { heard.add(isDarkMode) }
        })
        // Re-applies the current colours to the activity before each read, so the result reflects
        // the preferences at that moment. It then reads the track tint for the checked state,
        // using 0 if the state has no colour.
        fun checkedTrack(): Int {
            kotlin.applyToActivity(activity)
            return switch.trackTintList!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0)
        }

        ThemeManager.switchThemeColor(activity, ThemeColorManager.ThemeColor.GREEN)
        // One call to switchThemeColor produces exactly one announcement.
        assertEquals(1, heard.size)
        assertEquals(ThemeColorManager.ThemeColor.GREEN.lightColor, checkedTrack())
        assertEquals(ThemeColorManager.ThemeColor.GREEN.lightColor, selectedStrokeColor(activity))

        val prefs = activity.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        ThemeManager.switchThemeColor(activity, ThemeColorManager.ThemeColor.CUSTOM)
        // The custom light colour is written after switching to CUSTOM. It still takes effect
        // because checkedTrack re-applies the colours and reads the preference then.
        prefs.edit().putInt("theme_color_custom_light", 0xFF123456.toInt()).commit()
        assertEquals(0xFF123456.toInt(), checkedTrack())
        // An id that names no ThemeColor makes the next apply use BLUE's light colour.
        prefs.edit().putString("theme_color_id", "no-such-colour").commit()
        assertEquals(ThemeColorManager.ThemeColor.BLUE.lightColor, checkedTrack())
    }
}
