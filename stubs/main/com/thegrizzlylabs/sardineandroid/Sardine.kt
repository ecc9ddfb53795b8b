/*
 * Stand-in for sardine-android (com.thegrizzlylabs.sardineandroid), which no registry serves.
 * Only the WebDAV calls that client.WebDAVClient makes; OkHttpSardine does them over OkHttp.
 */
package com.thegrizzlylabs.sardineandroid

import java.io.IOException
import java.io.InputStream

interface Sardine {
    /** Basic credentials sent with every later request. */
    fun setCredentials(username: String?, password: String?)

    /** True for an existing resource, false for 404; any other answer throws. */
    @Throws(IOException::class)
    fun exists(url: String): Boolean

    /** MKCOL of one collection; its parent must exist. */
    @Throws(IOException::class)
    fun createDirectory(url: String)

    @Throws(IOException::class)
    fun put(url: String, data: ByteArray, contentType: String?)

    /** The caller closes the stream. */
    @Throws(IOException::class)
    fun get(url: String): InputStream

    @Throws(IOException::class)
    fun delete(url: String)

    /** The collection itself and its direct members (PROPFIND depth 1). */
    @Throws(IOException::class)
    fun list(url: String): List<DavResource>
}
