/*
 * Client for OpenAI-format endpoints that speak the Responses API (config.useResponsesApi). The
 * conversation goes out as Responses input items (messages, function calls and their outputs) to
 * config.baseUrl/responses, and the streamed reply is read by a StreamingAssistantMessageParser.
 */
package com.belnovo.diodos.agent.api.openai

import androidx.core.app.NavUtilsMerged
import com.belnovo.diodos.agent.api.AiApiClient
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.OpenAiConfig
import com.belnovo.diodos.agent.tools.ToolDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * chatStream hands this client, the messages and the tools to chatStreamProducer inside a
 * callbackFlow, and testConnection runs testConnectionCall on Dispatchers.IO. Requests are built
 * by request with bearer auth, and their JSON by buildRequestBody. The one httpClient, with its 30
 * s connect and 120 s read timeouts, is shared by every call.
 */
class OpenAiResponsesClient(val config: OpenAiConfig) : AiApiClient {
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    override fun chatStream(messages: List<AiMessage>, tools: List<ToolDefinition>): Flow<AiStreamEvent> =
        callbackFlow { chatStreamProducer(this@OpenAiResponsesClient, messages, tools) }

    override suspend fun testConnection(): Boolean = withContext(Dispatchers.IO) { testConnectionCall() }

    /**
     * stream only changes the Accept header. The URL and POST body are the same either way, and
     * trailing slashes on baseUrl are trimmed before "/responses" is added.
     */
    fun request(body: String, stream: Boolean): Request = Request.Builder()
        .url(config.baseUrl.trimEnd('/') + "/responses")
        .header("Authorization", "Bearer ${config.apiKey}")
        .header("Content-Type", "application/json")
        .header("Accept", if (stream) "text/event-stream" else "application/json")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()

    fun buildRequestBody(messages: List<AiMessage>, tools: List<ToolDefinition>): String {
        // Of the style derived from config, only omitTemperature is read here.
        val style = NavUtilsMerged.of(config)
        return buildJsonObject {
            put("model", config.model)
            putJsonArray("input") {
                for (message in messages) {
                    when (message) {
                        is AiMessage.System -> addJsonObject {
                            put("role", "system")
                            put("content", message.content)
                        }
                        is AiMessage.User -> addJsonObject {
                            put("role", "user")
                            put("content", message.content)
                        }
                        is AiMessage.Assistant -> {
                            // A blank or null text adds no message item. Each tool call then
                            // becomes its own function_call item after the text, in order, rather
                            // than being nested in the assistant message.
                            val text = message.content
                            if (!text.isNullOrBlank()) {
                                addJsonObject {
                                    put("role", "assistant")
                                    put("content", text)
                                }
                            }
                            message.toolCalls?.forEach { call ->
                                addJsonObject {
                                    put("type", "function_call")
                                    put("call_id", call.id)
                                    put("name", call.name)
                                    // The arguments string is passed through without parsing.
                                    put("arguments", call.arguments)
                                }
                            }
                        }
                        is AiMessage.ToolResult -> addJsonObject {
                            // call_id pairs this output with the function_call item that has the
                            // same id.
                            put("type", "function_call_output")
                            put("call_id", message.toolCallId)
                            put("output", message.content)
                        }
                    }
                }
            }
            put("stream", true)
            put("store", false)
            // max_output_tokens is always sent, whatever the style.
            put("max_output_tokens", config.maxTokens)
            if (!style.omitTemperature) {
                put("temperature", config.temperature)
            }
            // An empty tool list leaves the tools key out.
            if (tools.isNotEmpty()) {
                putJsonArray("tools", OpenAiClientLambda3(tools, 2))
            }
        }.toString()
    }
}
