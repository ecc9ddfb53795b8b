/*
 * Copies each field of a UI settings backup onto the manager's UiStore, one assignment at a time.
 * Success or any exception is logged under the BackupRestoreManager tag.
 */
package com.belnovo.diodos.manager

import android.util.Log

import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.model.UiSettingsBackup
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.model.DarkMode

/**
 * 还原UI设置到本地
 */
internal class RestoreUiSettingsTask(
    private val manager: BackupRestoreManager,
    private val backup: UiSettingsBackup
) {
    operator fun invoke(): Int {
        return try {
            manager.uiStore.enableVpn = backup.enableVpn
            // A name that matches no DarkMode constant keeps the current value, so the
            // settings after this line are still restored.
            manager.uiStore.darkMode = enumValues<DarkMode>().firstOrNull { it.name == backup.darkMode }
                ?: manager.uiStore.darkMode
            manager.uiStore.dashboardSimpleThemeEnabled = backup.dashboardSimpleThemeEnabled
            manager.uiStore.hideAppIcon = backup.hideAppIcon
            manager.uiStore.proxyExcludeNotSelectable = backup.proxyExcludeNotSelectable
            manager.uiStore.proxyLine = backup.proxyLine
            // The same rule applies to ProxySort: an unknown name keeps the current value and the
            // app lock and user agent assignments that follow still run.
            manager.uiStore.proxySort = enumValues<ProxySort>().firstOrNull { it.name == backup.proxySort }
                ?: manager.uiStore.proxySort
            manager.uiStore.appLockEnabled = backup.appLockEnabled
            manager.uiStore.appLockPassword = backup.appLockPassword
            manager.uiStore.appLockBiometricEnabled = backup.appLockBiometricEnabled
            manager.uiStore.appLockTimeout = backup.appLockTimeout
            manager.uiStore.userAgent = backup.userAgent

            Log.d(
                "BackupRestoreManager",
                "UI设置已还原"
            )
        } catch (e: Exception) {
            Log.e(
                "BackupRestoreManager",
                "还原UI设置失败",
                e
            )
        }
    }
}
