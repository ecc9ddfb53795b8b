/*
 * Checks that MemoryUtil.getMemoryBreakdown reads the device figures from the ActivityManager
 * memory info, which Robolectric's shadow lets the test set. It also checks that the result is
 * published as MemoryUtil.latestBreakdown and that formatSize renders byte counts.
 */
package com.belnovo.diodos.util

import android.app.ActivityManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MemoryUtilTest {
    @Test
    fun breakdownReportsDeviceMemoryAndNoCoreWhileTheBackgroundProcessIsDown() {
        val context = RuntimeEnvironment.getApplication()
        val am = context.getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // A shift by 30 multiplies by 2^30, so this is 8 GiB (8,589,934,592 bytes). formatSize
            // later prints it as "8 GB", so its units step by 1024.
            totalMem = 8L shl 30
            availMem = 3L shl 30
            lowMemory = true
        })

        val breakdown = runBlocking { MemoryUtil.getMemoryBreakdown(context) }

        assertEquals(8L shl 30, breakdown.deviceTotal)
        assertEquals(3L shl 30, breakdown.deviceAvailable)
        assertTrue(breakdown.lowMemory)
        // No background process runs under Robolectric, so the breakdown carries no core figures.
        assertNull(breakdown.core)
        // Same instance, not merely equal: getMemoryBreakdown stores the very object it returns.
        assertSame(breakdown, MemoryUtil.latestBreakdown.value)
        assertEquals("8 GB", MemoryUtil.formatSize(breakdown.deviceTotal))
        // 1536 / 1024 = 1.5, shown with one decimal; whole values such as 8 GB and 0 B drop the
        // decimal.
        assertEquals("1.5 KB", MemoryUtil.formatSize(1536))
        assertEquals("0 B", MemoryUtil.formatSize(0))
    }
}
