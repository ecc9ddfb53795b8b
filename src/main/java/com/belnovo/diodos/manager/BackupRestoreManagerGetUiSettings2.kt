/*
 * Copies the UI preferences from the UI store into a UiSettingsBackup, one getter per field, with
 * dark mode and proxy sort stored by enum name. proxySort is read as a property rather than
 * through a getter. Nothing is caught here, so a store error reaches the caller.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.UiSettingsBackup

class BackupRestoreManagerGetUiSettings2(private val manager: BackupRestoreManager) {

    suspend fun getUiSettings(): UiSettingsBackup {

        // The app lock fields are copied exactly as the store returns them.
        val uiSettingsBackup = UiSettingsBackup(

            enableVpn = manager.uiStore.getEnableVpn(),

            darkMode = manager.uiStore.getDarkMode().name,

            dashboardSimpleThemeEnabled = manager.uiStore.getDashboardSimpleThemeEnabled(),

            hideAppIcon = manager.uiStore.getHideAppIcon(),

            proxyExcludeNotSelectable = manager.uiStore.getProxyExcludeNotSelectable(),

            proxyLine = manager.uiStore.getProxyLine(),

            proxySort = manager.uiStore.proxySort.name,

            appLockEnabled = manager.uiStore.getAppLockEnabled(),

            appLockPassword = manager.uiStore.getAppLockPassword(),

            appLockBiometricEnabled = manager.uiStore.getAppLockBiometricEnabled(),

            appLockTimeout = manager.uiStore.getAppLockTimeout(),

            userAgent = manager.uiStore.getUserAgent()

        )

        return uiSettingsBackup

    }
}
