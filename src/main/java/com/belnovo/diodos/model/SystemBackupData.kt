/*
 * Serializable backup holding nested string maps of preferences, file texts and directory entries;
 * every field defaults to empty, so input without those keys still decodes.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class SystemBackupData(
    val sharedPreferences: Map<String, Map<String, String>> = emptyMap(),
    val fileContents: Map<String, String> = emptyMap(),
    val directoryStructure: List<String> = emptyList()
)
