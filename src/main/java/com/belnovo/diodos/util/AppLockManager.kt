/*
 * Reports whether the app lock and biometric unlock apply, from persisted UiStore settings and
 * device support, and keeps unlock and pause times in memory; INSTANCE is a volatile slot for
 * sharing one instance.
 */
package com.belnovo.diodos.util

import android.content.Context
import androidx.biometric.BiometricManager
import com.belnovo.diodos.store.UiStore
import java.security.MessageDigest

/**
 * 应用加锁管理器。
 */
class AppLockManager(private val context: Context) {
    companion object {
        @Volatile
        @JvmField
        var INSTANCE: AppLockManager? = null

        /**
         * Checks the instance once without the lock and again inside it, so concurrent first calls
         * create only one manager; it is given the application context, not the context passed in.
         */
        fun getInstance(context: Context): AppLockManager {
            return AppLockManager.INSTANCE ?: synchronized(AppLockManager) {
                val instance = AppLockManager.INSTANCE ?: AppLockManager(context.applicationContext).also {
                    AppLockManager.INSTANCE = it
                }
                instance
            }
        }

        /**
         * Hex-encodes the SHA-256 digest of the password's UTF-8 bytes, two lowercase digits per
         * byte, so the result is always 64 characters.
         */
        fun hashPassword(password: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(password.toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    internal val uiStore = UiStore(context)

    var lastUnlockTime: Long = 0
    var appPausedTime: Long = 0

    /**
     * A set flag with an empty stored password counts as disabled.
     */
    fun isAppLockEnabled(): Boolean {
        return with(uiStore) { appLockEnabled && appLockPassword.isNotEmpty() }
    }

    fun isBiometricEnabled(): Boolean {
        if (!uiStore.appLockBiometricEnabled) return false

        val biometricManager = BiometricManager.from(context)
        return biometricManager.canAuthenticate() ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

}
