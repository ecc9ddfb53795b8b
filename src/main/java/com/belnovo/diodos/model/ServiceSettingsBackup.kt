/*
 * Holds a serializable snapshot of service settings, giving every field a default so input missing
 * a key still decodes to a complete value.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * Both mode fields are plain strings, so decoding accepts any text.
 */
@Serializable
data class ServiceSettingsBackup(
    val bypassPrivateNetwork: Boolean = true,
    val accessControlMode: String = "AcceptAll",
    val accessControlPackages: Set<String> = emptySet(),
    val dnsHijacking: Boolean = true,
    val systemProxy: Boolean = true,
    val allowBypass: Boolean = true,
    val allowIpv6: Boolean = false,
    val tunStackMode: String = "system",
    val dynamicNotification: Boolean = true
)
