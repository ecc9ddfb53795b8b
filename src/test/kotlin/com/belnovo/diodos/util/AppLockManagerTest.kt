/*
 * Checks when AppLockManager treats the app lock as on and when biometric unlock is allowed,
 * reading the settings through UiStore. It also checks when MainActivity.checkAppLock sends the
 * user to AppLockActivity. Each check writes UiStore settings first and then creates a manager or
 * calls the activity, so every result comes from the stored values.
 */
package com.belnovo.diodos.util

import android.hardware.biometrics.BiometricManager
import com.belnovo.diodos.store.UiStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.activity.AppLockActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppLockManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun lockIsOnOnceAPinHashIsStoredAndTheLockScreenMatchesIt() {
        val store = UiStore(context)
        store.appLockEnabled = true
        // The store keeps the hash that hashPassword returns, not the PIN itself.
        store.appLockPassword = AppLockManager.hashPassword("1234")

        val manager = AppLockManager(context)
        assertTrue(manager.isAppLockEnabled())
        // SHA-256 of "1234", as the lock screen compares it.
        assertEquals("03a8b86d25d6a428f0d77f506bb86cd40a0c2ffc0652853bf4ed4cd6b1577faf", manager.uiStore.appLockPassword)
        // A PIN one digit off gives a different hash, so comparing hashes tells the two PINs
        // apart.
        assertFalse(manager.uiStore.appLockPassword == AppLockManager.hashPassword("1235"))
    }

    @Test
    fun enabledFlagWithoutStoredPinDoesNotLock() {
        UiStore(context).appLockEnabled = true
        // The enabled flag alone does not lock while no PIN hash is stored.
        assertFalse(AppLockManager(context).isAppLockEnabled())
    }

    @Test
    fun biometricUnlockNeedsBothTheSettingAndDeviceSupport() {
        // The Robolectric shadow lets the test decide whether the device reports that it can
        // authenticate.
        val device = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        device.setCanAuthenticate(true)
        // The device can authenticate but the setting is off, so biometric unlock stays off.
        assertFalse(AppLockManager(context).isBiometricEnabled())

        UiStore(context).appLockBiometricEnabled = true
        assertTrue(AppLockManager(context).isBiometricEnabled())
        device.setCanAuthenticate(false)
        assertFalse(AppLockManager(context).isBiometricEnabled())
    }

    @Test
    fun mainScreenAsksForThePinOnlyOnceTheTimeoutHasPassed() {
        // The activity is set up before the lock settings are written, so no lock screen launched
        // during startup can affect the checks below.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val store = UiStore(context)
        store.appLockPassword = AppLockManager.hashPassword("1234")
        store.appLockEnabled = true
        store.appLockTimeout = 60_000L
        // The shared instance holds lastUnlockTime and appPausedTime, which locks() sets before
        // each check.
        val lock = AppLockManager.getInstance(context)
        // Whether the main screen sends the user to the lock screen, for an unlock [unlockedAgo] ms back (null: never).
        fun locks(unlockedAgo: Long?, pausedAgo: Long = 60_000L, fromBackground: Boolean = false, force: Boolean = true): Boolean {
            val now = System.currentTimeMillis()
            // null becomes 0, an unlock at the epoch, which is far beyond the 60 000 ms timeout.
            lock.lastUnlockTime = unlockedAgo?.let { now - it } ?: 0L
            lock.appPausedTime = now - pausedAgo
            main.checkAppLock(fromBackground, force)
            // nextStartedActivity removes the intent it returns, so each call sees only the launch
            // its own check made.
            val started = shadowOf(main).nextStartedActivity
            // The activity's lock flag must agree with whether AppLockActivity was actually
            // started.
            assertEquals(main.isAppLockActive, started?.component?.className == AppLockActivity::class.java.name)
            return main.isAppLockActive
        }
        assertTrue(locks(null))
        // With a 60 000 ms timeout, an unlock 30 000 ms ago is still valid and an unlock 90 000 ms
        // ago has expired.
        assertFalse(locks(30_000L))
        assertTrue(locks(90_000L))
        // An unlock time ahead of the clock (the clock was set back) locks.
        assertTrue(locks(-5_000L))
        // Back from the background within 30 s of the pause, or within 10 s of an unlock when not forced: no lock.
        assertFalse(locks(90_000L, pausedAgo = 10_000L, fromBackground = true))
        // A pause 40 000 ms back is past the 30 s grace, so the expired 90 000 ms unlock locks
        // again.
        assertTrue(locks(90_000L, pausedAgo = 40_000L, fromBackground = true))
        assertFalse(locks(-5_000L, force = false))
        store.appLockEnabled = false
        // With the enabled flag off, no unlock time leads to the lock screen.
        assertFalse(locks(-1))
    }
}
