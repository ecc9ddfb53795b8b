package com.belnovo.diodos.fragment

import com.belnovo.diodos.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The traffic figures of the dashboard's speed and totals (job 12), decoded from the core's packed values. */
@RunWith(AppTestRunner::class)
class DashboardNewFragmentTest {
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
}
