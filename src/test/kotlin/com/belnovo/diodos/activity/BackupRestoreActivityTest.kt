/*
 * Runs a full WebDAV backup against an in-process server. Because no server is set, the backup
 * button first opens WebDAVSettingsActivity. The settings are filled in, tested and saved, and a
 * second click uploads a zip that the test then opens. until wraps settle and puts the latest
 * toast in the failure message, so a stuck step shows what the app last reported.
 */
package com.belnovo.diodos.activity

import android.view.View
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.settle
import com.belnovo.diodos.meta.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

@RunWith(AppTestRunner::class)
class BackupRestoreActivityTest {
    /**
     * Waits up to 400 rounds of 25 ms.
     */
    private fun until(done: () -> Boolean) {
        if (settle(400, done)) return
        throw AssertionError("condition not reached: " + ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webDavBackupPutsAZipOnTheConfiguredServer() {
        // A WebDAV server on loopback: collections are made, files stored and read back.
        val files = ConcurrentHashMap<String, ByteArray>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                // PUT stores the body by path, MKCOL always succeeds, and GET returns a stored
                // file or 404. Any other method answers 207 for a known path and 404 otherwise.
                val body = when (ex.requestMethod) {
                    "PUT" -> { files[path] = ex.requestBody.readBytes(); ex.sendResponseHeaders(201, -1); null }
                    "MKCOL" -> { ex.sendResponseHeaders(201, -1); null }
                    "GET" -> files[path]?.also { ex.sendResponseHeaders(200, it.size.toLong()) } ?: run { ex.sendResponseHeaders(404, -1); null }
                    else -> { ex.sendResponseHeaders(if (files.containsKey(path)) 207 else 404, -1); null }
                }
                // A length of -1 means no body. The response stream is closed either way, which
                // ends the exchange.
                ex.responseBody.use { out -> body?.let { out.write(it) } }
            }
            start()
        }
        try {
            // Without a server, the WebDAV row sends the user to its settings screen.
            val activity = Robolectric.buildActivity(BackupRestoreActivity::class.java).setup().get()
            activity.findViewById<View>(R.id.btn_webdav_backup).performClick()
            val settingsIntent = shadowOf(activity).nextStartedActivity
            assertEquals(WebDAVSettingsActivity::class.java.name, settingsIntent.component!!.className)
            val settings = Robolectric.buildActivity(WebDAVSettingsActivity::class.java, settingsIntent).setup().get()
            settings.findViewById<TextView>(R.id.et_server_url).text = "http://127.0.0.1:${server.address.port}/dav"
            settings.findViewById<TextView>(R.id.et_username).text = "u"
            settings.findViewById<TextView>(R.id.et_password).text = "p"
            settings.findViewById<View>(R.id.btn_test_connection).performClick()
            // The connection test must succeed against the loopback server before saving.
            until { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.webdav_test_success) }
            settings.findViewById<View>(R.id.btn_save).performClick()
            // Saving closes the settings screen, so the next backup click finds a configured
            // server.
            until { settings.isFinishing }

            activity.findViewById<View>(R.id.btn_webdav_backup).performClick()
            until { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.webdav_backup_config_success) }
            // Exactly one file must have been PUT, and it has to read as a zip with at least one
            // entry.
            val zip = ZipInputStream(files.values.single().inputStream())
            assertTrue(generateSequence { zip.nextEntry }.any())
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
