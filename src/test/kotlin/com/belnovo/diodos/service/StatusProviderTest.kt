/*
 * Calls StatusProvider through the content resolver and checks that it returns the current profile
 * name only while its serviceRunning flag is set. Both values are static, so the After method
 * resets them for later tests.
 */
package com.belnovo.diodos.service

import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class StatusProviderTest {
    private val uri = Uri.parse("content://com.belnovo.diodos.status")

    private fun currentProfile() =
        RuntimeEnvironment.getApplication().contentResolver.call(uri, "currentProfile", null, null)

    @After
    fun reset() {
        StatusProvider.serviceRunning = false
        StatusProvider.currentProfile = null
    }

    @Test
    fun otherAppsReadTheActiveProfileOnlyWhileTheServiceRuns() {
        Robolectric.setupContentProvider(StatusProvider::class.java, "com.belnovo.diodos.status")
        StatusProvider.currentProfile = "Work"
        // A profile is set but serviceRunning is false, so the call yields null.
        assertNull(currentProfile())

        StatusProvider.serviceRunning = true
        assertEquals("Work", currentProfile()!!.getString("name"))
        // Any method name other than currentProfile yields null as well.
        assertNull(RuntimeEnvironment.getApplication().contentResolver.call(uri, "other", null, null))
    }
}
