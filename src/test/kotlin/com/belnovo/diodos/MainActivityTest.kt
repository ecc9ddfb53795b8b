/*
 * UI tests for MainActivity under Robolectric. launch builds the activity and turns the looper
 * until the dashboard fragment is visible. Each test then clicks through the disclaimer, the
 * navigation bars, a deferred page switch or the language dialog. settle follows every click
 * because fragment changes and dialog work are posted to the main looper. The navigation style
 * comes from the app_settings preferences, so one test writes use_modern_navigation before
 * launching a second time.
 */
package com.belnovo.diodos

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belnovo.diodos.fragment.DashboardNewFragment
import com.belnovo.diodos.fragment.ProxyFragment
import com.belnovo.diodos.fragment.SettingsFragment
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()


    /**
     * Returns once DashboardNewFragment is visible or once settle runs out of rounds, so callers
     * still assert on the state themselves.
     */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle { it.visible() is DashboardNewFragment } }

    private fun MainActivity.visible(): Fragment? = findVisibleMainFragment()

    @Test
    fun firstStartShowsDisclaimerThenOnboardingOverTheDashboard() {
        val activity = launch()
        assertTrue(activity.visible() is DashboardNewFragment)
        assertNotNull(activity.findViewById<View>(R.id.start_button))

        // On a first start the disclaimer is the latest dialog, and agreeing to it leads to the
        // onboarding welcome view over the dashboard.
        val disclaimer = ShadowDialog.getLatestDialog()
        assertTrue(disclaimer.isShowing)
        disclaimer.findViewById<View>(R.id.btn_agree).performClick()
        settle { activity.findViewById<View>(R.id.onboarding_welcome_start) != null }
        assertNotNull(activity.findViewById<View>(R.id.onboarding_welcome_start))
    }

    @Test
    fun bothBottomNavigationsSwitchPages() {
        val modern = launch()
        val labels = ArrayList<View>()
        // Finds the bar label by its text and clicks its parent, the item in the modern bar that
        // takes the click.
        modern.window.decorView.findViewsWithText(labels, modern.getString(R.string.proxy), View.FIND_VIEWS_WITH_TEXT)
        (labels.first().parent as View).performClick()
        settle { modern.visible() is ProxyFragment }
        assertTrue(modern.visible() is ProxyFragment)

        // commit writes the flag synchronously, so the next launch reads the legacy bar setting.
        app.getSharedPreferences("app_settings", 0).edit().putBoolean("use_modern_navigation", false).commit()
        val legacy = launch()
        legacy.findViewById<View>(R.id.nav_proxy).performClick()
        settle { legacy.visible() is ProxyFragment }
        assertTrue(legacy.visible() is ProxyFragment)
    }

    @Test
    fun aPageSwitchAfterTheStateIsSavedWaitsForTheNextResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle { activity.visible() is DashboardNewFragment }
        // Once the state is saved, a plain fragment commit would throw IllegalStateException, so
        // switchFragment must hold the switch. The Proxy page may show only after resume runs.
        controller.pause().saveInstanceState(Bundle())
        activity.modernDesign!!.switchFragment(activity, ProxyFragment())
        controller.resume()
        settle { activity.visible() is ProxyFragment }
        assertTrue(activity.visible() is ProxyFragment)
    }

    @Test
    fun languageChosenInSettingsBringsTheSettingsPageBackInIt() {
        val activity = launch()
        activity.switchToNavigationItem("settings")
        settle { activity.visible() is SettingsFragment }
        activity.findViewById<View>(R.id.language_card).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val group = dialog.findViewById<RadioGroup>(R.id.radio_group)
        // Picks the radio button whose text is the English label; single fails unless exactly one
        // button matches.
        group.check((0 until group.childCount).map { group.getChildAt(it) as RadioButton }.single { it.text == app.getString(R.string.english) }.id)
        dialog.findViewById<View>(R.id.btn_confirm).performClick()

        // The page is replaced in place; its refreshed instance shows the language it was given.
        settle { activity.visible() is SettingsFragment && activity.visible()?.view != null }
        assertEquals("en", activity.resources.configuration.locales[0].language)
        // The refreshed page's summary must name the language as English.
        assertEquals("English", activity.visible()!!.requireView().findViewById<TextView>(R.id.language_summary).text.toString())
    }
}
