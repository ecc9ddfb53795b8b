package com.belnovo.diodos.converter

// ============================================================================
// WebSocket Options
// ============================================================================

data class WsOpts(
    val path: String?,
    val headers: Map<String, String>?,
    val maxEarlyData: Int? = null,  // WebSocket early data
    val earlyDataHeaderName: String? = null,  // Header name for early data
    // HTTP Upgrade options
    val v2rayHttpUpgrade: Boolean? = null,  // Use HTTP Upgrade
    val v2rayHttpUpgradeFastOpen: Boolean? = null,  // HTTP Upgrade fast open
    val v2rayHttpUpgradeEd: String? = null  // HTTP Upgrade early data header
)
