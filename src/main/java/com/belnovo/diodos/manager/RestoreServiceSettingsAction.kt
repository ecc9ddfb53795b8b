/*
 * Copies backed-up service settings onto the manager's serviceStore, some by assigning properties
 * and some through setter methods, then logs that it finished.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.ServiceSettingsBackup
import com.belnovo.diodos.service.model.AccessControlMode

internal class RestoreServiceSettingsAction(
    private val manager: BackupRestoreManager,
    private val settings: ServiceSettingsBackup,
) {
    suspend operator fun invoke() {
        try {
            manager.serviceStore.apply {
                bypassPrivateNetwork = settings.bypassPrivateNetwork
                // An unknown mode name throws here, after bypassPrivateNetwork has already been
                // written and before any later setting changes.
                accessControlMode = AccessControlMode.valueOf(settings.accessControlMode)
                accessControlPackages = settings.accessControlPackages
                dnsHijacking = settings.dnsHijacking
                systemProxy = settings.systemProxy
                setAllowBypass(settings.allowBypass)
                setAllowIpv6(settings.allowIpv6)
                tunStackMode = settings.tunStackMode
                setDynamicNotification(settings.dynamicNotification)
            }
            // Logged only when every assignment above succeeded.
            android.util.Log.d("BackupRestoreManager", "服务设置已还原")
        } catch (e: Exception) {
            android.util.Log.e("BackupRestoreManager", "还原服务设置失败", e)
        }
    }
}
