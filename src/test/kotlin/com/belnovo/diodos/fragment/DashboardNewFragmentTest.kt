package com.belnovo.diodos.fragment

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.ClashService
import com.belnovo.diodos.service.RemoteService
import com.belnovo.diodos.service.TunService
import com.belnovo.diodos.settle
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.model.DashboardTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

/** The dashboard: its traffic figures (job 12) and its start button. */
@RunWith(AppTestRunner::class)
class DashboardNewFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun packedTrafficDecodesToBytesAndFormats() {
        val fragment = DashboardNewFragment()
        assertEquals(2621440L, fragment.scaleTraffic((2L shl 30) + 250))
        assertEquals(1L, fragment.scaleTraffic(100))
        assertEquals(53687091L, fragment.scaleTraffic((3L shl 30) + 5))
        assertEquals("2.50 MB/s", fragment.formatSpeed(fragment.scaleTraffic((2L shl 30) + 250)))
        assertEquals("512 B/s", fragment.formatSpeed(512))
        assertEquals("1023 KB", fragment.formatTraffic(1048575))
        assertEquals("1 GB", fragment.formatTraffic(1610612736))
    }

    /** A stop in either mode (a normal stop has no cause) brings the button back to Start once the service is gone. */
    @Test
    fun stopFromTheDashboardReturnsTheButtonToStartInBothModes() {
        callOffMain { ProfileManager.getInstance(app).ensureDefaultProfile() }
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val label = activity.findViewById<TextView>(R.id.start_button_text)
        for ((vpn, kind) in listOf(true to TunService::class.java, false to ClashService::class.java)) {
            UiStore(app).enableVpn = vpn
            activity.findViewById<View>(R.id.start_button).performClick()
            val service = create(kind)
            assertTrue(settle(1200) { Remote.broadcasts.clashRunning && label.text == activity.getString(R.string.stop) })

            activity.findViewById<View>(R.id.start_button).performClick()
            assertTrue(settle(400) { shadowOf(app).nextStoppedService != null })
            service.destroy() // as the system does once the service is stopped
            assertTrue("${kind.simpleName}: ${label.text}", settle(400) { label.text == activity.getString(R.string.start) })
        }
    }

    /** The poster dashboard shows the image chosen on the theme screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun posterDashboardShowsTheChosenImage() {
        choosePosterImage()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val image = activity.findViewById<ImageView>(R.id.poster_image)
        settle(400) { image.drawable != null }
        assertNotNull(image.drawable)
    }

    /** A chosen image that was deleted since leaves the dashboard working: the image chosen again shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun posterDashboardShowsTheImageChosenAgainAfterADeletedOne() {
        java.io.File(Uri.parse(choosePosterImage()).path!!).delete()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(40)
        choosePosterImage()
        controller.pause().resume()
        val image = controller.get().findViewById<ImageView>(R.id.poster_image)
        settle(400) { image.drawable != null }
        assertNotNull(image.drawable)
    }

    /** A cached preview held for the chosen image lies under it at the same cover scale. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun posterPreviewIsScaledToCoverThePageOnceItIsLaidOut() {
        val uri = choosePosterImage()
        java.io.File(app.filesDir, "poster_theme").apply { mkdirs() }.resolve("dashboard_preview.jpg").outputStream()
            .use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 82, it) }
        UiStore(app).posterThemePreviewSourceUri = uri
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val preview = activity.findViewById<ImageView>(R.id.poster_preview_image)
        val cover = { maxOf(preview.width / 40f, preview.height / 60f) }
        val values = FloatArray(9)
        settle(200) { preview.imageMatrix.getValues(values); preview.width > 0 && values[0] == cover() }
        assertTrue(preview.width > 0)
        assertEquals(cover(), values[0], 0.001f)
        assertEquals(0f, values[5], 0.001f)
    }

    /** Writes a 64x96 PNG and chooses it as the poster dashboard's image, as the theme screen does; returns its URI. */
    private fun choosePosterImage(): String {
        val png = java.io.File(app.cacheDir, "poster.png")
        png.outputStream().use { Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.fromFile(png).toString()
        UiStore(app).apply { setDashboardTheme(DashboardTheme.Poster); posterThemeImageUri = uri }
        return uri
    }

    /** Plays the system: creates the service the app asked to start, which must be [kind]. */
    private fun create(kind: Class<out Service>): ServiceController<out Service> {
        var intent: Intent? = null
        settle(1200) {
            intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className != RemoteService::class.java.name }
            intent != null
        }
        assertEquals(kind.name, intent!!.component!!.className)
        return Robolectric.buildService(kind, intent).create()
    }
}
