package com.belnovo.diodos.converter

// ============================================================================
// HTTP Options
// ============================================================================

data class HttpOpts(
    val method: String?,
    val path: List<String>?,
    val headers: Map<String, List<String>>?
)
