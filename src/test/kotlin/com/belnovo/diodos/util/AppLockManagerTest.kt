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

@RunWith(AppTestRunner::class)
class AppLockManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun lockIsOnOnceAPinHashIsStoredAndTheLockScreenMatchesIt() {
        val store = UiStore(context)
        store.appLockEnabled = true
        store.appLockPassword = AppLockManager.hashPassword("1234")

        val manager = AppLockManager(context)
        assertTrue(manager.isAppLockEnabled())
        // SHA-256 of "1234", as the lock screen compares it.
        assertEquals("03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4", manager.uiStore.appLockPassword)
        assertFalse(manager.uiStore.appLockPassword == AppLockManager.hashPassword("1235"))
    }

    @Test
    fun enabledFlagWithoutStoredPinDoesNotLock() {
        UiStore(context).appLockEnabled = true
        assertFalse(AppLockManager(context).isAppLockEnabled())
    }

    @Test
    fun biometricUnlockNeedsBothTheSettingAndDeviceSupport() {
        val device = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        device.setCanAuthenticate(true)
        assertFalse(AppLockManager(context).isBiometricEnabled())

        UiStore(context).appLockBiometricEnabled = true
        assertTrue(AppLockManager(context).isBiometricEnabled())
        device.setCanAuthenticate(false)
        assertFalse(AppLockManager(context).isBiometricEnabled())
    }
}
