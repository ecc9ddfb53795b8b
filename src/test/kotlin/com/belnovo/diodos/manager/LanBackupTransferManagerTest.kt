/*
 * Runs a receiving and a sending LanBackupTransferManager in one process and checks discovery,
 * transfer and the pairing-code lockout. The receiver is started while each test instance is
 * constructed, and stopReceiver ends it after every test. Its onBackupReceived callback stores the
 * bytes in an AtomicReference and releases a one-count latch. Each test finds the receiver by its
 * port, then calls sendBackup with a pairing code.
 */
package com.belnovo.diodos.manager

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class LanBackupTransferManagerTest {
    private val receiver = LanBackupTransferManager(RuntimeEnvironment.getApplication())
    private val sender = LanBackupTransferManager(RuntimeEnvironment.getApplication())
    private val received = AtomicReference<ByteArray?>()
    private val arrived = CountDownLatch(1)
    /**
     * startReceiver returns the port and pairing code the sender needs. Only the received-backup
     * callback is observed; status, progress and errors are ignored.
     */
    private val info = receiver.startReceiver(
        onStatus = { _, _, _, _ -> },
        onProgress = {},
        onBackupReceived = { bytes, _, _, _ -> received.set(bytes); arrived.countDown() },
        onError = {},
    )

    @After
    fun stop() = receiver.stopReceiver()

    /** The receiver started here, found by broadcast discovery (other receivers on the LAN may answer too). */
    private fun discoverOwnReceiver() = runBlocking { sender.discoverDevices() }.single { it.port == info.port }

    @Test
    fun backupFoundByDiscoveryArrivesDecryptedWithThePairingCode() {
        val device = discoverOwnReceiver()
        assertEquals("android", device.platform)
        assertTrue(device.isMobile)
        // 200,000 bytes of a repeating pattern, so any truncated or reordered transfer fails
        // assertArrayEquals.
        val backup = ByteArray(200_000) { (it * 31).toByte() }

        runBlocking { sender.sendBackup(backup, info.pairingCode, device) {} }

        // Delivery arrives through the receiver's callback, so the test waits up to ten seconds on
        // the latch instead of relying on sendBackup having returned.
        assertTrue(arrived.await(10, TimeUnit.SECONDS))
        assertArrayEquals(backup, received.get())
    }

    @Test
    fun wrongPairingCodesAreRefusedAndAfterFiveEvenTheRightOneIsRefused() {
        val device = discoverOwnReceiver()
        try {
            // A five-digit code must fail with IllegalArgumentException. It cannot count as one of
            // the five wrong attempts, or the lockout asserted below would come one attempt early.
            runBlocking { sender.sendBackup(byteArrayOf(1), "12345", device) {} }
            fail("a pairing code must have six digits")
        } catch (_: IllegalArgumentException) {
        }
        repeat(5) { attempt ->
            val wrong = ((info.pairingCode.toInt() + 1 + attempt) % 1_000_000).toString().padStart(6, '0')
            try {
                runBlocking { sender.sendBackup(byteArrayOf(1, 2, 3), wrong, device) {} }
                fail("a wrong pairing code must be refused")
            } catch (e: IllegalStateException) {
                assertEquals("配对码错误，请重新输入", e.message)
            }
        }
        // After five refusals with the same message, even the correct code must fail, and with a
        // different message.
        try {
            runBlocking { sender.sendBackup(byteArrayOf(1, 2, 3), info.pairingCode, device) {} }
            fail("the session must refuse pairing after five wrong codes")
        } catch (e: IllegalStateException) {
            assertEquals("配对码错误次数过多，请在接收端重新开始接收", e.message)
        }
        // Neither the wrong codes nor the locked-out correct one delivered anything to
        // onBackupReceived.
        assertNull(received.get())
    }
}
