/*
 * Serializable dashboard snapshot of card order, enabled cards and per-card settings; every field
 * defaults to empty.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class DashboardConfigBackup(
    val cardOrder: List<String> = emptyList(),
    val enabledCards: Set<String> = emptySet(),
    val cardSettings: Map<String, String> = emptyMap(),
)
