/*
 * Holds UI and app-lock preferences as a kotlinx-serializable value; every field has a default, so
 * decoding a backup that lacks a key still succeeds.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * The property names are the encoded keys, so renaming one stops older backups from restoring that
 * value.
 */
@Serializable
data class UiSettingsBackup(
    val enableVpn: Boolean = true,
    val darkMode: String = "Auto",
    val dashboardSimpleThemeEnabled: Boolean = false,
    val hideAppIcon: Boolean = false,
    val proxyExcludeNotSelectable: Boolean = false,
    val proxyLine: Int = 2,
    val proxySort: String = "Default",
    val appLockEnabled: Boolean = false,
    val appLockPassword: String = "",
    val appLockBiometricEnabled: Boolean = false,
    val appLockTimeout: Long = 300_000L,
    val userAgent: String = "meta/0.1.9.3"
)
