/*
 * Round-trips BackupRestoreManager's backups through a ZIP file, LAN bytes and a local WebDAV
 * server. Each round trip fills the stores with non-default state, backs it up, wipes or changes
 * that state, restores, and compares field by field. The remaining tests cover provider file
 * names, UI settings that hold an unknown value, and input that is not a backup. All tests share
 * one ZIP path in the cache dir, and each test overwrites it.
 */
package com.belnovo.diodos.manager

import android.net.Uri
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.client.LocalWebDAVServer
import com.belnovo.diodos.model.BackupType
import com.belnovo.diodos.model.ProxyIconConfig
import com.belnovo.diodos.model.ProxyIconRule
import com.belnovo.diodos.model.UiSettingsBackup
import com.belnovo.diodos.model.WebDAVConfig
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.data.Imported
import com.belnovo.diodos.service.model.Profile
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.service.util.importedDir
import com.belnovo.diodos.store.WebDAVStore
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class BackupRestoreManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = BackupRestoreManager(app)
    /**
     * Reused by every test; each write replaces what an earlier test left.
     */
    private val file = File(app.cacheDir, "backup.zip")
    private val zip = Uri.fromFile(file)

    /** Remote is a process-wide object: each test binds the service of its own Application. */
    @Before
    @After
    fun unbind() = Remote.service.unbind()

    @Test
    fun fullBackupZipRestoresProfilesSettingsAndIcons() = callOffMain {
        val uuid = UUID.randomUUID()
        // The whole row is later compared with equals, so every positional field must survive the
        // backup.
        val row = Imported(uuid, "Sub", Profile.Type.Url, "https://sub.example/a", 0L, 1L, 2L, 30L, 4L, null, 5L)
        ImportedDao().insert(row)
        val dir = app.importedDir.resolve("$uuid")
        dir.resolve("providers").mkdirs()
        dir.resolve("config.yaml").writeText("proxies: []\nrules:\n  - MATCH,DIRECT\n")
        dir.resolve("providers/p.yaml").writeText("payload: []\n")
        val store = ServiceStore(app)
        // The values are set away from the ones the wipe below writes, so a restore that skips any
        // of them fails an assertion.
        store.activeProfile = uuid
        store.tunStackMode = "gvisor"
        val icons = ProxyIconManager.getInstance(app)
        val rule = ProxyIconRule("r1", "HK", "^HK", ProxyIconRule.IconType.URL, "https://i.example/hk.png")
        icons.saveConfig(ProxyIconConfig(listOf(rule), enabled = false))
        // Arbitrary bytes, compared byte for byte after the restore.
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 7)
        icons.getIconCacheDir().resolve("hk.png").writeBytes(png)

        assertTrue(manager.saveEnhancedBackupToZip(manager.createEnhancedBackup(BackupType.FULL_BACKUP), zip).isSuccess)
        // Taken before the wipe, so the LAN bytes hold the same state as the ZIP.
        val lan = manager.createLanBackupBytes(BackupType.FULL_BACKUP)

        // Removes or resets each thing that was backed up: the row, the profile files, both
        // service settings, the icon config and the cached icon.
        ImportedDao().remove(uuid)
        dir.deleteRecursively()
        store.activeProfile = null
        store.tunStackMode = "system"
        icons.saveConfig(ProxyIconConfig())
        icons.getIconCacheDir().resolve("hk.png").delete()

        // !! makes a failed load fail the test here, not at a later assertion.
        val backup = manager.loadEnhancedBackupFromZip(zip)!!
        assertTrue(manager.restoreEnhancedBackup(backup))
        assertEquals(row, ImportedDao().queryByUUID(uuid))
        assertEquals("proxies: []\nrules:\n  - MATCH,DIRECT\n", dir.resolve("config.yaml").readText())
        assertEquals("payload: []\n", dir.resolve("providers/p.yaml").readText())
        assertEquals(uuid, store.activeProfile)
        assertEquals("gvisor", store.tunStackMode)
        assertEquals(ProxyIconConfig(listOf(rule), enabled = false), icons.config)
        assertArrayEquals(png, icons.getIconCacheDir().resolve("hk.png").readBytes())

        // The LAN transfer packs the same backup in its own layout.
        val received = manager.loadLanBackupBytes(lan)!!
        // Only these three parts are compared across the two formats.
        assertEquals(backup.importedProfiles, received.importedProfiles)
        assertEquals(backup.proxyIconConfig, received.proxyIconConfig)
        assertEquals(backup.serviceSettings, received.serviceSettings)
    }

    @Test
    fun webDavBackupIsUploadedToTheServerAndRestoredFromIt() = callOffMain {
        // The server keeps its files under cacheDir/dav and accepts only the user "u" with the
        // password "p".
        val dav = LocalWebDAVServer(File(app.cacheDir, "dav"), user = "u", password = "p").start()
        try {
            val uuid = UUID.randomUUID()
            val row = Imported(uuid, "Sub", Profile.Type.File, "", 0L, 0L, 0L, 0L, 0L, null, 5L)
            ImportedDao().insert(row)
            app.importedDir.resolve("$uuid").apply { mkdirs() }.resolve("config.yaml").writeText("rules: []\n")
            // With no WebDAV config stored, the upload reports false instead of throwing.
            assertFalse(manager.backupToWebDAV(BackupType.CONFIG_ONLY))

            WebDAVStore(app).setWebDAVConfig(WebDAVConfig(dav.url, "u", "p"))
            assertTrue(manager.backupToWebDAV(BackupType.CONFIG_ONLY))
            // The upload is expected at Diodos/diodos_backup.zip under the server root, and it
            // must not be empty.
            assertTrue(File(app.cacheDir, "dav/Diodos/diodos_backup.zip").length() > 0)
            ImportedDao().remove(uuid)
            app.importedDir.resolve("$uuid").deleteRecursively()

            // Both the row and the profile file were deleted, so they can only come back from the
            // server copy.
            assertTrue(manager.restoreFromWebDAV())
            assertEquals(row, ImportedDao().queryByUUID(uuid))
            assertEquals("rules: []\n", app.importedDir.resolve("$uuid/config.yaml").readText())
            // With a wrong password the restore reports false.
            WebDAVStore(app).setWebDAVConfig(WebDAVConfig(dav.url, "u", "wrong"))
            assertFalse(manager.restoreFromWebDAV())
        } finally {
            // The server is stopped even when an assertion fails.
            dav.stop()
        }
    }

    /** A provider file named like a profile's config (p.yaml) comes back as that profile's provider, from a ZIP and from LAN bytes. */
    @Test
    fun providerFilesEndingInYamlStayProviders() = callOffMain {
        val uuid = UUID.randomUUID()
        ImportedDao().insert(Imported(uuid, "Sub", Profile.Type.File, "", 0L, 0L, 0L, 0L, 0L, null, 5L))
        val dir = app.importedDir.resolve("$uuid").apply { resolve("providers").mkdirs() }
        dir.resolve("config.yaml").writeText("rules: []\n")
        dir.resolve("providers/p.yaml").writeText("payload: []\n")
        val expected = mapOf("p.yaml" to "payload: []\n")

        assertTrue(manager.saveEnhancedBackupToZip(manager.createEnhancedBackup(BackupType.CONFIG_ONLY), zip).isSuccess)
        // Profiles carry their uuid as a string, and single() fails if the profile appears zero
        // times or more than once.
        assertEquals(expected, manager.loadEnhancedBackupFromZip(zip)!!.importedProfiles.single { it.uuid == "$uuid" }.providersContent)
        val lan = manager.loadLanBackupBytes(manager.createLanBackupBytes(BackupType.CONFIG_ONLY))!!
        assertEquals(expected, lan.importedProfiles.single { it.uuid == "$uuid" }.providersContent)
    }

    /** A UI backup from another app version, with a dark mode name this one lacks, still restores the rest. */
    @Test
    fun uiSettingsWithAnUnknownDarkModeStillRestoreTheLaterOnes() {
        manager.restoreUiSettings(UiSettingsBackup(darkMode = "Sepia", proxyLine = 3, userAgent = "ua/2"))
        // Only the fields after darkMode are asserted, showing that the unknown name does not stop
        // the rest of the restore.
        assertEquals(3, manager.uiStore.proxyLine)
        assertEquals("ua/2", manager.uiStore.userAgent)
    }

    @Test
    fun filesThatAreNoBackupAreRefused() = runBlocking {
        // A file that is not a ZIP archive at all.
        file.writeText("not a zip")
        assertNull(manager.loadEnhancedBackupFromZip(zip))
        // A valid ZIP that has a profile entry but no backup metadata is refused by both loaders.
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("profiles/x.yaml"))
            it.write("proxies: []".toByteArray())
        }
        assertNull(manager.loadEnhancedBackupFromZip(zip))
        assertNull(manager.loadLanBackupBytes(file.readBytes()))
        // The metadata entry exists, but importedProfiles holds a number where the backup's
        // profile collection belongs.
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("enhanced_backup_metadata.json"))
            it.write("{\"importedProfiles\": 3}".toByteArray())
        }
        assertNull(manager.loadEnhancedBackupFromZip(zip))
    }
}
