/*
 * Snapshots the app lock flag, password, biometric flag and timeout into one backup object, with
 * the timeout read through appLockManager's uiStore.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.AppLockSettingsBackup

/**
 * 获取应用锁设置
 */
internal fun BackupRestoreManager.getAppLockSettings(): AppLockSettingsBackup {
    return AppLockSettingsBackup(
        enabled = appLockManager.isAppLockEnabled(),
        passwordHash = uiStore.appLockPassword,
        biometricEnabled = uiStore.appLockBiometricEnabled,
        timeout = appLockManager.uiStore.appLockTimeout
    )
}
