/*
 * Checks that language and UI scale choices carry over to screens built later. After English is
 * picked, a new language screen has an English locale and English is checked. A scale picked on
 * the appearance screen changes the densityDpi of screens opened afterwards. The After method
 * restores the default locale, because picking a language may change it for later tests.
 */
package com.belnovo.diodos.activity

import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.google.android.material.slider.Slider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.util.Locale

@RunWith(AppTestRunner::class)
class LanguageSettingsActivityTest {
    /**
     * Captured when the test instance is made, before any test changes the locale.
     */
    private val initial = Locale.getDefault()

    @After
    fun restore() = Locale.setDefault(initial)

    @Test
    fun pickedLanguageIsCheckedAndTheScreenComesBackInIt() {
        val first = Robolectric.buildActivity(LanguageSettingsActivity::class.java).setup().get()
        // In this test setup, Chinese starts as the checked language.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.chinese_check).visibility)

        first.findViewById<View>(R.id.english_card).performClick()
        val again = Robolectric.buildActivity(LanguageSettingsActivity::class.java).setup().get()
        assertEquals("en", again.resources.configuration.locales[0].language)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.english_check).visibility)
        assertEquals(View.INVISIBLE, again.findViewById<View>(R.id.chinese_check).visibility)
    }

    @Test
    fun uiScaleChosenInAppearanceEnlargesScreensOpenedLater() {
        val before = Robolectric.buildActivity(LanguageSettingsActivity::class.java).setup().get().resources.displayMetrics.densityDpi
        val theme = Robolectric.buildActivity(ThemeSettingsActivity::class.java).setup().get()
        // Setting the slider to 110 and clicking the card applies that scale.
        theme.findViewById<Slider>(R.id.ui_scale_slider).value = 110f
        theme.findViewById<View>(R.id.ui_scale_card).performClick()

        val after = Robolectric.buildActivity(LanguageSettingsActivity::class.java).setup().get().resources.displayMetrics.densityDpi
        // 110 scales density by 1.1, truncated to an integer; for example, 160 becomes 176.
        assertEquals((before * 1.1f).toInt(), after)
    }
}
