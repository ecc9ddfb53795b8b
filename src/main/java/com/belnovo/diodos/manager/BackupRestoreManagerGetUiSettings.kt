/*
 * Copies the UI preferences from the UI store into a UiSettingsBackup, one property per field, with
 * dark mode and proxy sort stored by enum name. Nothing is caught here, so a store error reaches
 * the caller.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.UiSettingsBackup

class BackupRestoreManagerGetUiSettings(private val manager: BackupRestoreManager) {

    suspend fun getUiSettings(): UiSettingsBackup {

        // The app lock fields are copied exactly as the store returns them.
        val uiSettingsBackup = UiSettingsBackup(

            enableVpn = manager.uiStore.enableVpn,

            darkMode = manager.uiStore.darkMode.name,

            dashboardSimpleThemeEnabled = manager.uiStore.dashboardSimpleThemeEnabled,

            hideAppIcon = manager.uiStore.hideAppIcon,

            proxyExcludeNotSelectable = manager.uiStore.proxyExcludeNotSelectable,

            proxyLine = manager.uiStore.proxyLine,

            proxySort = manager.uiStore.proxySort.name,

            appLockEnabled = manager.uiStore.appLockEnabled,

            appLockPassword = manager.uiStore.appLockPassword,

            appLockBiometricEnabled = manager.uiStore.appLockBiometricEnabled,

            appLockTimeout = manager.uiStore.appLockTimeout,

            userAgent = manager.uiStore.userAgent

        )

        return uiSettingsBackup

    }
}
