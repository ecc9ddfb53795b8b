/*
 * Holds one set of XHTTP transport options as an immutable data class, so instances compare by
 * value and copy() makes changed variants; every field is nullable, with null marking an absent
 * option.
 */
package com.belnovo.diodos.converter

/**
 * Six parameters have no default and must always be passed, even as null; headers and extra are
 * untyped Map<*, *>, so readers must check entry types.
 */
data class XHttpOpts(
    val path: String?,
    val host: String?,
    val mode: String?,
    val headers: Map<*, *>? = null,
    val noGrpcHeader: Boolean?,
    val xPaddingBytes: String?,

    val xPaddingObfsMode: Boolean? = null,
    val xPaddingKey: String? = null,
    val xPaddingHeader: String? = null,
    val xPaddingPlacement: String? = null,
    val xPaddingMethod: String? = null,
    val uplinkHttpMethod: String? = null,
    val sessionPlacement: String? = null,
    val sessionKey: String? = null,
    val seqPlacement: String? = null,
    val seqKey: String? = null,
    val uplinkDataPlacement: String? = null,
    val uplinkDataKey: String? = null,
    val uplinkChunkSize: Long? = null,

    val scMaxEachPostBytes: Long?,
    val scMinPostsIntervalMs: Long? = null,
    val reuseSettings: XHttpReuseSettings? = null,
    val downloadSettings: XHttpDownloadSettings? = null,
    val extra: Map<*, *>? = null
)
