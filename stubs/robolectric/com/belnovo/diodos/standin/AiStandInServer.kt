/*
 * Stand-in for the AI service the agent talks to (the Claude Messages API that ClaudeClient
 * streams from): a server on this machine that speaks the same server-sent events. It is no model.
 * A user message "/<tool> <json>" makes it call that tool with that input; a tool result is
 * answered with a text naming it; any other message is echoed back. The app reaches it through
 * its own base-URL setting ("claude_base_url" = "http://127.0.0.1:<port>").
 */
package com.belnovo.diodos.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class AiStandInServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The request bodies received, oldest first. */
    val requests: MutableList<JSONObject> = CopyOnWriteArrayList()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/messages") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText())
            requests += request
            val body = reply(request).joinToString("") { "data: $it\n\n" }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun reply(request: JSONObject): List<JSONObject> {
        val messages = request.getJSONArray("messages")
        val content = messages.getJSONObject(messages.length() - 1).get("content")
        val blocks = content as? JSONArray ?: JSONArray().put(JSONObject().put("type", "text").put("text", content))
        val toolResult = (0 until blocks.length()).map { blocks.getJSONObject(it) }.firstOrNull { it.optString("type") == "tool_result" }
        val text = (0 until blocks.length()).map { blocks.getJSONObject(it) }.firstOrNull { it.optString("type") == "text" }?.optString("text").orEmpty()
        val command = Regex("""^/(\w+)\s*(\{.*\})?\s*$""", RegexOption.DOT_MATCHES_ALL).find(text)
        val start: JSONObject
        val delta: JSONObject
        if (toolResult == null && command != null) {
            start = JSONObject().put("type", "tool_use").put("id", "call_${requests.size}").put("name", command.groupValues[1])
            delta = JSONObject().put("type", "input_json_delta").put("partial_json", command.groupValues[2].ifEmpty { "{}" })
        } else {
            val answer = if (toolResult != null) {
                "${toolResult.optString("tool_use_id")}: ${toolResult.opt("content")}"
            } else {
                text
            }
            start = JSONObject().put("type", "text").put("text", "")
            delta = JSONObject().put("type", "text_delta").put("text", answer)
        }
        return listOf(
            JSONObject().put("type", "content_block_start").put("index", 0).put("content_block", start),
            JSONObject().put("type", "content_block_delta").put("index", 0).put("delta", delta),
            JSONObject().put("type", "content_block_stop").put("index", 0),
            JSONObject().put("type", "message_stop"),
        )
    }

    override fun close() = server.stop(0)
}
