/*
 * Round-trips a SharedPreferences string set through a full enhanced backup and restore. Remote's
 * service is unbound before and after each test.
 */
package com.belnovo.diodos.manager

import android.content.Context
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.model.BackupType
import com.belnovo.diodos.remote.Remote
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class EnhancedBackupManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = EnhancedBackupManager(app)

    /** Remote is a process-wide object: each test binds the service of its own Application. */
    @Before
    @After
    fun unbind() = Remote.service.unbind()

    @Test
    fun stringSetElementsHoldingCommasAreRestoredWhole() = callOffMain {
        val prefs = app.getSharedPreferences("import_result", Context.MODE_PRIVATE)
        // The first element contains a comma. A restore that split elements at commas would return
        // three strings instead of these two.
        val errors = setOf("a.yaml: line 3, column 7", "b.yaml")
        prefs.edit().putStringSet("failed_errors", errors).commit()

        val backup = manager.createEnhancedBackup(BackupType.FULL_BACKUP)
        // The file is cleared between backup and restore, so the final assertion can only pass if
        // the restore wrote the set back.
        prefs.edit().clear().commit()

        assertTrue(manager.restoreEnhancedBackup(backup))
        assertEquals(errors, prefs.getStringSet("failed_errors", null))
    }
}
