package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

// Cross-platform override backup representation
@Serializable
data class CrossPlatformOverrideBackup(
    val id: String,
    val name: String,
    val content: String,
    val type: String = "local",
    val ext: String = "yaml",
    val enabled: Boolean = false,
    val global: Boolean = false,
    val url: String? = null,
    val scope: String = "CURRENT_ONLY",
    val selectedProfiles: Set<String> = emptySet(),
    val isLinkedOverride: Boolean = false,
    val linkedProfileUuid: String? = null,
    val linkedProfileName: String? = null
)
