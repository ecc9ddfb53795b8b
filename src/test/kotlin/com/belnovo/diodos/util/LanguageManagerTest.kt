/*
 * Checks that LanguageManager sets the JVM default locale to the chosen language and saves the
 * choice under "selected_language". Choosing "system" sets the default back to the first locale of
 * the system configuration.
 */
package com.belnovo.diodos.util

import android.content.res.Resources
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class LanguageManagerTest {
    /**
     * The default locale is JVM-wide, so the original is restored after the test.
     */
    private val initial = Locale.getDefault()

    @After
    fun restore() = Locale.setDefault(initial)

    @Test
    fun chosenLanguageIsRememberedAndAppliedAndSystemRestoresTheDeviceLocale() {
        val manager = LanguageManager(RuntimeEnvironment.getApplication())
        manager.setLanguage("ja")
        assertEquals("ja", Locale.getDefault().language)

        manager.setLanguage("system")
        assertEquals(Resources.getSystem().configuration.locales[0].language, Locale.getDefault().language)
        // A new manager reads back the saved value, which shows the choice was persisted.
        assertEquals("system", LanguageManager(RuntimeEnvironment.getApplication()).prefs.getString("selected_language", null))
    }
}
