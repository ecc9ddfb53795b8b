/*
 * Restores app lock settings by writing the enabled flag, password hash, biometric flag and
 * timeout to uiStore in that order; a failure is logged, and setters already called keep their
 * values.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.model.AppLockSettingsBackup

/**
 * 恢复应用锁设置
 */
internal suspend fun BackupRestoreManager.restoreAppLockSettings(backup: AppLockSettingsBackup): Int {
    return try {
        uiStore.appLockEnabled = backup.enabled
        uiStore.appLockPassword = backup.passwordHash
        uiStore.appLockBiometricEnabled = backup.biometricEnabled
        uiStore.appLockTimeout = backup.timeout

        Log.d("BackupRestoreManager", "应用锁设置已还原")
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "还原应用锁设置失败", e)
    }
}
