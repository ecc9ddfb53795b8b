package com.belnovo.diodos

import android.view.View
import androidx.fragment.app.Fragment
import com.belnovo.diodos.fragment.DashboardNewFragment
import com.belnovo.diodos.fragment.ProxyFragment
import com.belnovo.diodos.meta.R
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


    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle { it.visible() is DashboardNewFragment } }

    private fun MainActivity.visible(): Fragment? = findVisibleMainFragment()

    @Test
    fun firstStartShowsDisclaimerThenOnboardingOverTheDashboard() {
        val activity = launch()
        assertTrue(activity.visible() is DashboardNewFragment)
        assertNotNull(activity.findViewById<View>(R.id.start_button))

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
        modern.window.decorView.findViewsWithText(labels, modern.getString(R.string.proxy), View.FIND_VIEWS_WITH_TEXT)
        (labels.first().parent as View).performClick()
        settle { modern.visible() is ProxyFragment }
        assertTrue(modern.visible() is ProxyFragment)

        app.getSharedPreferences("app_settings", 0).edit().putBoolean("use_modern_navigation", false).commit()
        val legacy = launch()
        legacy.findViewById<View>(R.id.nav_proxy).performClick()
        settle { legacy.visible() is ProxyFragment }
        assertTrue(legacy.visible() is ProxyFragment)
    }
}
