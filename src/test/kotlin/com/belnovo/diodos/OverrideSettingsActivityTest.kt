/*
 * Checks that a first visit to the override settings screen stores unifiedDelay as true in the
 * persisted core override. It also checks that the screen reads the chosen language, which is zh
 * in this setup.
 */
package com.belnovo.diodos

import android.os.Looper
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class OverrideSettingsActivityTest {
    @Test
    fun firstVisitPersistsUnifiedDelayInTheCoreOverride() {
        val controller = Robolectric.buildActivity(OverrideSettingsActivity::class.java).setup()
        // The content root appears only after loading. The loop idles the looper up to 80 times,
        // 25 ms apart, while scroll_root is still missing.
        repeat(80) {
            if (controller.get().findViewById<android.view.View>(R.id.scroll_root) == null) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25)
            }
        }
        assertNotNull(controller.get().findViewById(R.id.scroll_root))
        // The Persist slot must now hold unifiedDelay as true, written by the first visit alone.
        assertEquals(true, Clash.queryOverride(Clash.OverrideSlot.Persist).unifiedDelay)
    }

    @Test
    fun screenReadsTheChosenLanguage() {
        val activity = Robolectric.buildActivity(OverrideSettingsActivity::class.java).setup().get()
        assertEquals("zh", activity.resources.configuration.locales[0].language)
    }
}
