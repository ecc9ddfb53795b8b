/*
 * Immutable snapshot of script enablement and override application state.
 */
package com.belnovo.diodos.util

data class JsOverrideStatus(
    val hasEnabledScript: Boolean,
    val scriptName: String?,
    val hasActiveOverride: Boolean,
    val lastApplied: Long?
)
