/*
 * Stand-in for sardine-android's OkHttpSardine (see ../Sardine.kt): WebDAV requests (PROPFIND,
 * MKCOL, PUT, GET, DELETE) sent through the given OkHttpClient, multistatus answers read with the
 * platform XML parser.
 */
package com.thegrizzlylabs.sardineandroid.impl

import com.thegrizzlylabs.sardineandroid.DavResource
import com.thegrizzlylabs.sardineandroid.Sardine
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element

class OkHttpSardine(private val client: OkHttpClient = OkHttpClient()) : Sardine {
    private var authorization: String? = null

    override fun setCredentials(username: String?, password: String?) {
        // The header then goes out up front on each later request, whereas sardine-android's
        // setCredentials by default installs an authenticator that only answers a 401 challenge.
        authorization = if (username == null) null else Credentials.basic(username, password ?: "")
    }

    private fun request(url: String): Request.Builder {
        val builder = Request.Builder().url(url)
        authorization?.let { builder.header("Authorization", it) }
        return builder
    }

    private fun execute(request: Request): Response {
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            // This is a plain IOException, whereas sardine-android throws its SardineException,
            // which also carries the status code.
            throw IOException("${request.method} ${request.url} failed: ${response.code} ${response.message}")
        }
        return response
    }

    private fun propfind(url: String, depth: Int): Response {
        // This asks only for resource type, length and content type, whereas sardine-android's
        // list asks for all properties.
        val body = PROPFIND_BODY.toRequestBody(XML)
        return client.newCall(request(url).header("Depth", depth.toString()).method("PROPFIND", body).build()).execute()
    }

    override fun exists(url: String): Boolean {
        propfind(url, 0).use { response ->
            if (response.isSuccessful) return true
            if (response.code == 404) return false
            throw IOException("PROPFIND $url failed: ${response.code} ${response.message}")
        }
    }

    override fun createDirectory(url: String) {
        execute(request(url).method("MKCOL", null).build()).close()
    }

    override fun put(url: String, data: ByteArray, contentType: String?) {
        execute(request(url).put(data.toRequestBody(contentType?.toMediaTypeOrNull())).build()).close()
    }

    override fun get(url: String): InputStream {
        val response = execute(request(url).get().build())
        return response.body?.byteStream() ?: run {
            response.close()
            throw IOException("GET $url: empty body")
        }
    }

    override fun delete(url: String) {
        execute(request(url).delete().build()).close()
    }

    override fun list(url: String): List<DavResource> {
        propfind(url, 1).use { response ->
            if (!response.isSuccessful) {
                throw IOException("PROPFIND $url failed: ${response.code} ${response.message}")
            }
            val stream = response.body?.byteStream() ?: return emptyList()
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            val document = factory.newDocumentBuilder().parse(stream)
            val responses = document.getElementsByTagNameNS(DAV, "response")
            return (0 until responses.length).mapNotNull { index ->
                val element = responses.item(index) as Element
                val href = element.firstText("href") ?: return@mapNotNull null
                DavResource(
                    href = href,
                    isDirectory = element.getElementsByTagNameNS(DAV, "collection").length > 0,
                    contentLength = element.firstText("getcontentlength")?.toLongOrNull() ?: -1L,
                    contentType = element.firstText("getcontenttype"),
                )
            }
        }
    }

    private fun Element.firstText(localName: String): String? {
        val nodes = getElementsByTagNameNS(DAV, localName)
        return if (nodes.length == 0) null else nodes.item(0).textContent?.trim()
    }

    private companion object {
        const val DAV = "DAV:"
        val XML = "application/xml; charset=utf-8".toMediaTypeOrNull()
        const val PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/>" +
            "<d:getcontenttype/></d:prop></d:propfind>"
    }
}
