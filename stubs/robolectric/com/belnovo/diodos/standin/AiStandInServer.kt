/*
 * Stand-in for the AI service the agent talks to: a server on this machine that speaks the
 * server-sent events of the Claude Messages API (ClaudeClient, /v1/messages) and of OpenAI's chat
 * completions and Responses API (OpenAiClient, OpenAiResponsesClient: /v1/chat/completions,
 * /v1/responses), and lists one model at /v1/models for the settings' connection test. It is no
 * model. A user message "/<tool> <json>" makes it call that tool with that input; a tool result is
 * answered with a text naming it; any other message is echoed back. The app reaches it through its
 * own base-URL settings ("claude_base_url" = "http://127.0.0.1:<port>", "openai_base_url" =
 * "http://127.0.0.1:<port>/v1"). Runs alone: AiStandInServer [port].
 */
package com.belnovo.diodos.standin

import com.sun.net.httpserver.HttpExchange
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
        serve("/v1/messages") { request ->
            val messages = request.getJSONArray("messages")
            val content = messages.getJSONObject(messages.length() - 1).get("content")
            val blocks = content as? JSONArray ?: JSONArray().put(JSONObject().put("type", "text").put("text", content))
            val parts = (0 until blocks.length()).map { blocks.getJSONObject(it) }
            val toolResult = parts.firstOrNull { it.optString("type") == "tool_result" }
            val text = parts.firstOrNull { it.optString("type") == "text" }?.optString("text").orEmpty()
            val (tool, answer) = reply(text, toolResult?.let { "${it.optString("tool_use_id")}: ${it.opt("content")}" })
            val start = if (tool != null) {
                JSONObject().put("type", "tool_use").put("id", "call_${requests.size}").put("name", tool)
            } else {
                JSONObject().put("type", "text").put("text", "")
            }
            val delta = if (tool != null) {
                JSONObject().put("type", "input_json_delta").put("partial_json", answer)
            } else {
                JSONObject().put("type", "text_delta").put("text", answer)
            }
            listOf(
                JSONObject().put("type", "content_block_start").put("index", 0).put("content_block", start),
                JSONObject().put("type", "content_block_delta").put("index", 0).put("delta", delta),
                JSONObject().put("type", "content_block_stop").put("index", 0),
                JSONObject().put("type", "message_stop"),
            )
        }
        serve("/v1/chat/completions") { request ->
            val messages = request.getJSONArray("messages")
            val last = messages.getJSONObject(messages.length() - 1)
            val toolResult = if (last.optString("role") == "tool") "${last.optString("tool_call_id")}: ${last.opt("content")}" else null
            val (tool, answer) = reply(last.optString("content"), toolResult)
            val delta = if (tool != null) {
                val function = JSONObject().put("name", tool).put("arguments", answer)
                JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", 0).put("id", "call_${requests.size}").put("type", "function").put("function", function)))
            } else {
                JSONObject().put("content", answer)
            }
            fun chunk(delta: JSONObject, finish: String?) =
                JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish ?: JSONObject.NULL)))
            listOf(chunk(delta, null), chunk(JSONObject(), if (tool != null) "tool_calls" else "stop"), "[DONE]")
        }
        serve("/v1/responses") { request ->
            val input = request.getJSONArray("input")
            val last = input.getJSONObject(input.length() - 1)
            val toolResult = if (last.optString("type") == "function_call_output") "${last.optString("call_id")}: ${last.opt("output")}" else null
            val (tool, answer) = reply(last.optString("content"), toolResult)
            if (tool != null) {
                val item = JSONObject().put("type", "function_call").put("id", "fc_${requests.size}").put("call_id", "call_${requests.size}").put("name", tool)
                listOf(
                    JSONObject().put("type", "response.output_item.added").put("item", item),
                    JSONObject().put("type", "response.function_call_arguments.delta").put("item_id", item.getString("id")).put("delta", answer),
                    JSONObject().put("type", "response.output_item.done").put("item", JSONObject(item.toString()).put("arguments", answer)),
                )
            } else {
                listOf(JSONObject().put("type", "response.output_text.delta").put("delta", answer))
            }
        }
        server.createContext("/v1/models") { exchange ->
            exchange.send("application/json", JSONObject().put("data", JSONArray().put(JSONObject().put("id", "stand-in"))).toString())
        }
        server.start()
    }

    /** Answers each POST to [path] with the events [events] makes of its body, as server-sent events when it asks for a stream. */
    private fun serve(path: String, events: (JSONObject) -> List<Any>) = server.createContext(path) { exchange ->
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        requests += request
        if (request.optBoolean("stream", true)) {
            exchange.send("text/event-stream", events(request).joinToString("") { "data: $it\n\n" })
        } else {
            // The Responses API's connection test asks for no stream: any completed response will do.
            exchange.send("application/json", JSONObject().put("status", "completed").toString())
        }
    }

    private fun HttpExchange.send(type: String, text: String) {
        val body = text.toByteArray()
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(200, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    /** The tool to call and its input JSON for "/<tool> <json>", else null and the text to answer with. */
    private fun reply(text: String, toolResult: String?): Pair<String?, String> {
        val command = Regex("""^/(\w+)\s*(\{.*\})?\s*$""", RegexOption.DOT_MATCHES_ALL).find(text)
        return if (toolResult == null && command != null) {
            command.groupValues[1] to command.groupValues[2].ifEmpty { "{}" }
        } else {
            null to (toolResult ?: text)
        }
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = AiStandInServer(args.getOrNull(0)?.toInt() ?: 0)
            println("AI stand-in at ${server.baseUrl}: Claude base URL ${server.baseUrl}, OpenAI base URL ${server.baseUrl}/v1")
        }
    }
}
