/*
 * Tests the About screen's update check against a loopback HTTP server that answers every path
 * with a release JSON carrying latestTag as tag_name. pointUpdateCheckAtServer puts a client into
 * AboutActivity's static okHttpClient that rewrites every request to that server, so it must run
 * before the activity is built. check sets the tag, clicks the update card and waits for a new
 * dialog. The dialog's type shows how the tag compared with the installed version.
 */
package com.belnovo.diodos.activity

import android.os.Looper
import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.dialog.UpToDateDialog
import com.belnovo.diodos.dialog.UpdateAvailableDialog
import com.belnovo.diodos.meta.R
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

@RunWith(AppTestRunner::class)
class AboutActivityTest {
    private var latestTag = ""
    /**
     * Port 0 picks a free port. The handler reads latestTag on each request, so changing it
     * between checks changes the answer.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = """{"tag_name":"$latestTag","html_url":"http://127.0.0.1/r","body":"notes"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start()
    }

    /** The release API's address, as the app names it, is answered by the loopback server. */
    private fun pointUpdateCheckAtServer() {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        // Initialised first, so that its own client does not replace this one later.
        val field = Class.forName(AboutActivity::class.java.name, true, javaClass.classLoader).getDeclaredField("okHttpClient")
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        // Writes the client straight into the static field's storage, bypassing access checks on
        // the field.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), client)
    }

    @After
    fun stop() = server.stop(0)

    private fun check(activity: AboutActivity, tag: String): Any? {
        latestTag = tag
        // The dialog shown before the click is remembered so that only a dialog opened by this
        // check is returned.
        val before = ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.check_update_card).performClick()
        // Polls up to 200 rounds, 25 ms apart, and returns null if no new dialog appears.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getLatestDialog()?.takeIf { it !== before }?.let { return it }
            Thread.sleep(25)
        }
        return null
    }

    @Test
    fun updateCheckComparesTheLatestReleaseWithTheInstalledVersion() {
        pointUpdateCheckAtServer()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val installed = activity.findViewById<android.widget.TextView>(R.id.version_text).text.toString()
        // Needs at least two dotted integer parts after an optional v. Major and minor are used to
        // build tags one minor above the installed version and equal to it.
        val (major, minor) = installed.removePrefix("v").split(".").map { it.toInt() }

        // A tag one minor above, such as v1.3 for an installed 1.2, must offer an update.
        assertTrue(check(activity, "v$major.${minor + 1}") is UpdateAvailableDialog)
        // Equal up to the "v" and a missing ".0", and a pre-release of the installed version, are no update.
        assertTrue(check(activity, "$major.$minor") is UpToDateDialog)
        assertTrue(check(activity, "$installed-beta") is UpToDateDialog)
    }
}
