/*
 * Client for the Anthropic Messages API. The conversation goes out to config.baseUrl/v1/messages:
 * system messages become the system prompt, assistant turns carry their thinking blocks, text and
 * tool_use blocks, and tool results go back as tool_result blocks of a user turn (consecutive turns
 * of one role are merged, as the API wants them alternating). The streamed reply is read line by
 * line by the Claude stream parser that AddRuleDialog holds (parseLine), one parser per request.
 */
package com.belnovo.diodos.agent.api.claude

import android.util.Log
import com.belnovo.diodos.agent.api.AiApiClient
import com.belnovo.diodos.agent.api.AiApiException
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.ClaudeConfig
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.dialog.AddRuleDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Builds each request from config and streams the reply through a callbackFlow. chatStream makes
 * the JSON with buildRequestBody, adds claudeHeaders and enqueues the call. Events go into the
 * flow's channel from OkHttp's callback thread, and the flow closes when the body ends, the
 * request fails or the collector stops. testConnection instead sends a blocking GET on
 * Dispatchers.IO. One httpClient and one json instance are shared by every call, so the timeouts
 * and lenient key handling are the same for streaming and for testing.
 */
class ClaudeClient(val config: ClaudeConfig) : AiApiClient {
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * trimEnd drops any trailing slashes first, so a base URL of "host/" or "host" both give
     * "host/v1/messages".
     */
    private fun endpoint(path: String) = config.baseUrl.trimEnd('/') + "/v1/" + path

    /**
     * Both the streaming POST and the test GET go through this, so the key and version headers are
     * always sent together.
     */
    private fun Request.Builder.claudeHeaders(): Request.Builder =
        header("x-api-key", config.apiKey)
            .header("anthropic-version", config.anthropicVersion)
            .header("Content-Type", "application/json")

    override fun chatStream(messages: List<AiMessage>, tools: List<ToolDefinition>): Flow<AiStreamEvent> =
        callbackFlow {
            val request = Request.Builder()
                .url(endpoint("messages"))
                .claudeHeaders()
                .header("Accept", "text/event-stream")
                .post(buildRequestBody(messages, tools).toRequestBody("application/json".toMediaType()))
                .build()
            // The call is kept so that awaitClose can cancel it.
            val call = httpClient.newCall(request)
            // The parser keeps per-block state, so each request gets its own.
            val parser = AddRuleDialog(Global.application, UUID(0, 0), null) {}
            call.enqueue(object : Callback {
                // The Error event is sent first, and close(e) then also ends the flow with that
                // exception as its cause.
                override fun onFailure(call: Call, e: IOException) {
                    trySend(AiStreamEvent.Error(e))
                    close(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use { resp ->
                        if (!resp.isSuccessful) {
                            // A failure while reading the error body is swallowed to an empty
                            // string, so the Error event is still sent.
                            val errorBody = try {
                                resp.body?.string() ?: ""
                            } catch (e: IOException) {
                                ""
                            }
                            Log.e("ClaudeClient", "API error: ${resp.code} - $errorBody")
                            trySend(AiStreamEvent.Error(AiApiException("Claude API error: ${resp.code} - $errorBody")))
                            // The flow is closed without a cause, so collectors get the Error
                            // event and then a normal end.
                            close()
                            return
                        }
                        try {
                            // trySendBlocking blocks this OkHttp thread while the channel is full,
                            // so events are held back rather than dropped. A null body parses
                            // nothing but still reaches Done.
                            resp.body?.byteStream()?.bufferedReader()?.useLines { lines ->
                                lines.forEach { line ->
                                    for (event in parser.parseLine(line)) trySendBlocking(event)
                                }
                            }
                            // Done is sent only after every line has been read without an
                            // exception.
                            trySendBlocking(AiStreamEvent.Done)
                        } catch (e: Exception) {
                            // Any exception while reading or parsing becomes an Error event, and
                            // finally closes the flow on every path.
                            trySend(AiStreamEvent.Error(e))
                        } finally {
                            close()
                        }
                    }
                }
            })
            // This keeps the producer suspended until the flow closes. If the collector is
            // cancelled first, call.cancel aborts the HTTP request.
            awaitClose { call.cancel() }
        }

    /**
     * Lists the models with the configured key; a 2xx answer means the key and base URL work.
     */
    override suspend fun testConnection(): Boolean = withContext(Dispatchers.IO) {
        // Any exception, network failures included, yields false instead of propagating.
        try {
            val request = Request.Builder().url(endpoint("models")).claudeHeaders().get().build()
            httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    fun buildRequestBody(messages: List<AiMessage>, tools: List<ToolDefinition>): String {
        // For example, system messages "A" and "B" give "A\n\nB". A blank result is left out at
        // the put of "system" below.
        val system = messages.filterIsInstance<AiMessage.System>().joinToString("\n\n") { it.content }
        // role to content blocks, merged per run of one role
        val turns = mutableListOf<Pair<String, MutableList<JsonElement>>>()
        // Empty block lists add nothing, so an assistant message with no thinking, blank text and
        // no tool calls leaves no turn. A user text after two tool results all go into one user
        // turn, in that order.
        fun addBlocks(role: String, blocks: List<JsonElement>) {
            if (blocks.isEmpty()) return
            val last = turns.lastOrNull()
            if (last != null && last.first == role) last.second.addAll(blocks)
            else turns.add(role to blocks.toMutableList())
        }
        for (message in messages) {
            when (message) {
                is AiMessage.System -> Unit
                is AiMessage.User -> addBlocks("user", listOf(textBlock(message.content)))
                is AiMessage.Assistant -> {
                    val blocks = mutableListOf<JsonElement>()
                    // Thinking blocks come first in the assistant turn. Redacted ones keep only
                    // data, the others keep thinking and signature, and any null field is written
                    // as an empty string.
                    message.thinkingBlocks?.forEach { block ->
                        blocks.add(buildJsonObject {
                            put("type", block.type)
                            if (block.type == "redacted_thinking") {
                                put("data", block.data ?: "")
                            } else {
                                put("thinking", block.thinking ?: "")
                                put("signature", block.signature ?: "")
                            }
                        })
                    }
                    val text = message.content
                    if (!text.isNullOrBlank()) blocks.add(textBlock(text))
                    message.toolCalls?.forEach { call ->
                        val input = try {
                            // The arguments must parse to a JSON object. Invalid JSON or any other
                            // JSON value is sent as {}.
                            json.parseToJsonElement(call.arguments) as? JsonObject
                        } catch (e: Exception) {
                            null
                        } ?: JsonObject(emptyMap())
                        blocks.add(buildJsonObject {
                            put("type", "tool_use")
                            put("id", call.id)
                            put("name", call.name)
                            put("input", input)
                        })
                    }
                    addBlocks("assistant", blocks)
                }
                is AiMessage.ToolResult -> addBlocks("user", listOf(buildJsonObject {
                    put("type", "tool_result")
                    put("tool_use_id", message.toolCallId)
                    put("content", message.content)
                    // is_error is written only when true. Otherwise the key is left out.
                    if (message.isError) put("is_error", true)
                }))
            }
        }
        return buildJsonObject {
            put("model", config.model)
            put("max_tokens", config.maxTokens)
            put("temperature", config.temperature)
            put("stream", true)
            if (system.isNotBlank()) put("system", system)
            putJsonArray("messages") {
                for ((role, blocks) in turns) {
                    addJsonObject {
                        put("role", role)
                        put("content", JsonArray(blocks))
                    }
                }
            }
            // The tools key is left out entirely when the list is empty.
            if (tools.isNotEmpty()) {
                putJsonArray("tools") {
                    for (tool in tools) {
                        addJsonObject {
                            put("name", tool.name)
                            put("description", tool.description)
                            // The schema is copied as the ToolDefinition holds it.
                            put("input_schema", tool.parameters)
                        }
                    }
                }
            }
        }.toString()
    }

    private fun textBlock(text: String): JsonObject = buildJsonObject {
        put("type", "text")
        put("text", text)
    }
}
