/*
 * Stand-in for a WebDAV server (the backup target of WebDAVClient), for runs and tests on this
 * machine: it keeps what it is sent under a local directory and answers the requests the client
 * sends (PROPFIND with depth 0 or 1, MKCOL, PUT, GET, DELETE), behind HTTP basic authentication
 * when a user is given. Run alone: LocalWebDAVServer <directory> [port] [user] [password].
 */
package com.belnovo.diodos.client

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

class LocalWebDAVServer(
    private val root: File,
    port: Int = 0,
    private val user: String? = null,
    private val password: String? = null,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start() = apply { root.mkdirs(); server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (user != null) {
            val expected = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
            if (exchange.requestHeaders.getFirst("Authorization") != expected) {
                return exchange.reply(401)
            }
        }
        val path = exchange.requestURI.path.trim('/')
        val file = File(root, path).canonicalFile
        val base = root.canonicalFile
        if (file != base && !file.path.startsWith(base.path + File.separator)) return exchange.reply(403)
        // Only these five methods are served; others WebDAV defines, such as COPY and MOVE, get
        // 405 here.
        when (exchange.requestMethod) {
            "PROPFIND" -> {
                if (!file.exists()) return exchange.reply(404)
                // Without a Depth header this answers depth 1, where WebDAV reads a missing Depth
                // as infinity.
                val depth = exchange.requestHeaders.getFirst("Depth") ?: "1"
                val children = if (depth != "0" && file.isDirectory) file.listFiles().orEmpty().sorted() else emptyList()
                // The request body is not read: each entry carries the same properties whatever
                // the client asked for, where WebDAV answers the ones requested.
                val body = (listOf(file) + children).joinToString("", MULTISTATUS_START, "</d:multistatus>") { propfindResponse(it) }
                exchange.reply(207, body.toByteArray())
            }
            "MKCOL" -> exchange.reply(if (file.exists()) 405 else if (file.mkdir()) 201 else 409)
            "PUT" -> {
                if (file.parentFile?.isDirectory != true) return exchange.reply(409)
                val existed = file.exists()
                file.outputStream().use { exchange.requestBody.copyTo(it) }
                exchange.reply(if (existed) 204 else 201)
            }
            "GET" -> if (file.isFile) exchange.reply(200, file.readBytes()) else exchange.reply(404)
            "DELETE" -> exchange.reply(if (file.exists() && file.deleteRecursively()) 204 else 404)
            else -> exchange.reply(405)
        }
    }

    private fun propfindResponse(file: File): String {
        val href = "/" + file.relativeTo(root.canonicalFile).invariantSeparatorsPath + if (file.isDirectory) "/" else ""
        val props = if (file.isDirectory) {
            "<d:resourcetype><d:collection/></d:resourcetype>"
        } else {
            "<d:resourcetype/><d:getcontentlength>${file.length()}</d:getcontentlength>" +
                "<d:getcontenttype>application/octet-stream</d:getcontenttype>"
        }
        return "<d:response><d:href>$href</d:href><d:propstat><d:prop>$props</d:prop>" +
            "<d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
    }

    private fun HttpExchange.reply(code: Int, body: ByteArray? = null) {
        sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        body?.let { responseBody.write(it) }
    }

    companion object {
        private const val MULTISTATUS_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">"

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(1)?.toInt() ?: 0
            val server = LocalWebDAVServer(File(args[0]), port, args.getOrNull(2), args.getOrNull(3)).start()
            println("WebDAV server at ${server.url}, storing in ${args[0]}")
        }
    }
}
