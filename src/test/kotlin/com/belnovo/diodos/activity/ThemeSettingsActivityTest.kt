/*
 * Picks the green colour, the simple dashboard and dark mode on ThemeSettingsActivity and checks
 * that each choice is stored. It then opens a second instance of the screen and checks that it is
 * drawn with night colours. The colour swatch is found by its content description, which holds the
 * colour's label.
 */
package com.belnovo.diodos.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.model.DarkMode
import com.belnovo.diodos.store.model.DashboardTheme
import com.belnovo.diodos.store.UiStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ThemeSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A depth-first search that returns the first view whose content description equals text, or
     * null if none does.
     */
    private fun described(v: View, text: String): View? = if (v.contentDescription?.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { described(g.getChildAt(it), text) } }

    @Test
    fun colourModeAndDashboardChoicesAreStoredAndDarkDarkensTheScreen() {
        val activity = Robolectric.buildActivity(ThemeSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val green = described(activity.window.decorView, activity.getString(R.string.theme_color_green))!!
        // A width above 0 shows that the swatch has been laid out after the looper ran.
        assertTrue(green.width > 0)
        green.performClick()
        // Read straight from the ui_theme_preferences file under theme_color_id, rather than
        // through UiStore.
        assertEquals("green", app.getSharedPreferences("ui_theme_preferences", 0).getString("theme_color_id", null))

        activity.findViewById<View>(R.id.dashboard_theme_simple_option).performClick()
        assertEquals(DashboardTheme.Simple, UiStore(app).dashboardTheme)
        activity.findViewById<View>(R.id.theme_mode_dark_option).performClick()
        assertEquals(DarkMode.ForceDark, UiStore(app).darkMode)

        // A screen opened in Dark reads the night colours: a dark page with light text.
        val dark = Robolectric.buildActivity(ThemeSettingsActivity::class.java).setup().get()
        // The cast requires the page background to be a plain ColorDrawable; any other drawable
        // fails the test here.
        val page = dark.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background as ColorDrawable
        // Below 0.1 luminance counts as a dark page, and text above 0.4 counts as light.
        assertTrue(Color.luminance(page.color) < 0.1f)
        assertTrue(Color.luminance(dark.findViewById<TextView>(R.id.ui_scale_summary).currentTextColor) > 0.4f)
    }
}
