/*
 * Serializable snapshot of app lock settings, with the lock disabled by default.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class AppLockSettingsBackup(
    val enabled: Boolean = false,
    val passwordHash: String = "",
    val biometricEnabled: Boolean = false,
    val timeout: Long = 300000L
)
