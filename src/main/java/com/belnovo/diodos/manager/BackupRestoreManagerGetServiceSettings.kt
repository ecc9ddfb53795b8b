/*
 * Copies the VPN service options from the service store into a ServiceSettingsBackup, reading each
 * value once through its getter, with the access control mode stored by enum name. Nothing is
 * caught here, so an error from the store reaches the caller.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.ServiceSettingsBackup

class BackupRestoreManagerGetServiceSettings(private val manager: BackupRestoreManager) {

    suspend fun getServiceSettings(): ServiceSettingsBackup {

        val serviceSettingsBackup = ServiceSettingsBackup(

            bypassPrivateNetwork = manager.serviceStore.getBypassPrivateNetwork(),

            accessControlMode = manager.serviceStore.getAccessControlMode().name,

            accessControlPackages = manager.serviceStore.getAccessControlPackages(),

            dnsHijacking = manager.serviceStore.getDnsHijacking(),

            systemProxy = manager.serviceStore.getSystemProxy(),

            allowBypass = manager.serviceStore.getAllowBypass(),

            allowIpv6 = manager.serviceStore.getAllowIpv6(),

            tunStackMode = manager.serviceStore.getTunStackMode(),

            dynamicNotification = manager.serviceStore.getDynamicNotification()

        )

        return serviceSettingsBackup

    }
}
