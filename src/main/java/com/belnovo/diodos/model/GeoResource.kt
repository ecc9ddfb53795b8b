/*
 * Immutable state of one geo resource: its URL, file metadata, and update, download and
 * verification status.
 */
package com.belnovo.diodos.model

data class GeoResource(
    val type: GeoResourceType,
    val url: String,
    val lastModified: Long,
    val fileSize: Long,
    val isUpdating: Boolean,
    val downloadProgress: Int,
    val isVerifying: Boolean,
)
