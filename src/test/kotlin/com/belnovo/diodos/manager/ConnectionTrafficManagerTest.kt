/*
 * Checks that ConnectionTrafficManager totals traffic per host across successive snapshots of open
 * connections. The test starts the service, passes two updateConnections snapshots in order, and
 * then reads back the activity ranking.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.model.ActivityRankingItem
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.ConnectionMetadata
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ConnectionTrafficManagerTest {
    private val manager = ConnectionTrafficManager(RuntimeEnvironment.getApplication())

    /**
     * Every connection built here has identical metadata, so all of them share one host and differ
     * only in id and byte counts.
     */
    private fun connection(id: String, upload: Long, download: Long) = ConnectionInfo(
        id = id,
        metadata = ConnectionMetadata("tcp", "HTTP", "10.0.0.2", "1.2.3.4", "50000", "443", host = "a.com"),
        upload = upload,
        download = download,
        start = "2026-01-01T00:00:00Z"
    )

    @Test
    fun aClosedConnectionDoesNotMakeTheOneStillOpenToTheSameHostCountAgain() = runBlocking {
        manager.onServiceStarted()
        manager.updateConnections(listOf(connection("1", 100, 1000), connection("2", 50, 500)))
        // Connection 1 has dropped out of this snapshot. Its last counts (100, 1000) must stay in
        // the host's total while connection 2 grows to 60 and 600. That gives 100+60=160 and
        // 1000+600=1600, and 2's earlier 50 and 500 must not be added again.
        manager.updateConnections(listOf(connection("2", 60, 600)))

        // single() fails unless both connections were merged into one ranking entry for their
        // shared host.
        val item = manager.getActivityRankingData().topConnections.single() as ActivityRankingItem
        assertEquals(160L, item.uploadTraffic)
        assertEquals(1600L, item.downloadTraffic)
    }
}
