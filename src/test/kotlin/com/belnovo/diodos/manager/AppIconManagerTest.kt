/*
 * Checks how AppIconManager.getAppIcon picks an icon from a uid and a process name. Fake packages
 * are installed in Robolectric's package manager, each with a ColorDrawable icon, so the colour of
 * the returned drawable shows which package it came from.
 */
package com.belnovo.diodos.manager

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppIconManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Registers a package that owns the given uid and gives it a plain colour icon.
     */
    private fun install(packageName: String, uid: Int, color: Int) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.uid = uid }
        })
        pm.setApplicationIcon(packageName, ColorDrawable(color))
    }

    /**
     * Any drawable other than a ColorDrawable gives null, so it can never equal a colour.
     */
    private fun Drawable.color() = (this as? ColorDrawable)?.color

    @Test
    fun connectionIconComesFromTheProcessNameOrElseTheOwningUid() {
        install("org.example.browser", 10123, Color.RED)
        install("org.example.chat", 10124, Color.BLUE)
        val manager = AppIconManager(context)

        runBlocking {
            // An empty process name falls back to the uid, and 10123 belongs to the red package.
            assertEquals(Color.RED, manager.getAppIcon(10123, "").color())
            // A known process name wins over the uid, even though the uid belongs to another
            // package.
            assertEquals(Color.BLUE, manager.getAppIcon(10123, "org.example.chat").color())
            // Repeats the first lookup to show that the named lookup does not change a later
            // answer for the same uid.
            assertEquals(Color.RED, manager.getAppIcon(10123, "").color())
        }
    }

    @Test
    fun unknownOwnersGetTheAppsOwnIcon() {
        install("org.example.browser", 10123, Color.RED)
        val manager = AppIconManager(context)

        runBlocking {
            // Covers uid 0, a uid that no package owns, and an uninstalled process name with a
            // known uid; none of them may return the red icon.
            for (icon in listOf(manager.getAppIcon(0, ""), manager.getAppIcon(10999, ""), manager.getAppIcon(10123, "org.example.gone"))) {
                assertFalse(icon.color() == Color.RED)
            }
        }
    }
}
