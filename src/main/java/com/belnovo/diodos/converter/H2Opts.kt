package com.belnovo.diodos.converter

// ============================================================================
// HTTP/2 Options
// ============================================================================

data class H2Opts(
    val host: List<String>?,
    val path: String?
)
