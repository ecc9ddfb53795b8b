/*
 * Stand-in for sardine-android's DavResource (see Sardine.kt): one entry of a PROPFIND answer.
 */
package com.thegrizzlylabs.sardineandroid

import java.net.URI

class DavResource(
    /** The href as the server sent it, e.g. /dav/Diodos/backup.zip. */
    val href: String,
    val isDirectory: Boolean,
    val contentLength: Long,
    val contentType: String?,
) {
    /** Last path segment, percent-decoded; a collection's trailing slash is ignored. */
    val name: String
        get() {
            val path = runCatching { URI(href).path }.getOrNull() ?: href
            return path.trimEnd('/').substringAfterLast('/')
        }

    override fun toString(): String = href
}
