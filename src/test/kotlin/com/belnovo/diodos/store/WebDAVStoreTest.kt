/*
 * Checks that WebDAVStore keeps a server configuration across store instances in the "webdav"
 * preferences and builds the backup path from it. Each WebDAVStore is created fresh, so every read
 * here comes from what was written to the preferences.
 */
package com.belnovo.diodos.store

import android.content.Context
import com.belnovo.diodos.model.WebDAVConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class WebDAVStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun savedServerSurvivesANewStoreAndBuildsTheBackupPath() {
        // The fourth field is blank, and the path below still puts the Diodos folder between the
        // server URL and the file name b.zip.
        WebDAVStore(context).setWebDAVConfig(WebDAVConfig("https://dav.example/remote.php", "u", "p", " ", "b.zip"))

        val config = WebDAVStore(context).getWebDAVConfig()
        assertEquals("https://dav.example/remote.php/Diodos/b.zip", config.backupPath)
        assertEquals(true, config.isValid())
    }

    @Test
    fun unreadableOrClearedSettingsFallBackToDefaults() {
        // commit() writes malformed text synchronously under the key the store reads, so the next
        // store must fall back to a default WebDAVConfig.
        context.getSharedPreferences("webdav", Context.MODE_PRIVATE).edit().putString("webdav_config", "{not json").commit()
        assertEquals(WebDAVConfig(), WebDAVStore(context).getWebDAVConfig())

        val store = WebDAVStore(context)
        store.setWebDAVConfig(WebDAVConfig("https://dav.example", "u", "p"))
        // Clearing after a save leaves the same default that a store with no usable data returns.
        store.clearWebDAVConfig()
        assertEquals(WebDAVConfig(), store.getWebDAVConfig())
    }
}
