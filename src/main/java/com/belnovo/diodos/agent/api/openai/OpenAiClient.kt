/*
 * Chat-completions client for OpenAI-format endpoints. chatStream runs a ChatStreamProducer in a
 * callback flow: it posts the request to config.baseUrl/chat/completions and streams the SSE reply
 * as AiStreamEvent values. triggerSignal is the compatibility-mode trigger of the request being
 * built; the stream callback reads it, config and httpClient to rebuild the body for its one
 * retry.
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class OpenAiClient(config: OpenAiConfig) : AiApiClient {
    val config: OpenAiConfig = config
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
    var triggerSignal: String? = null

    override fun chatStream(messages: List<AiMessage>, tools: List<ToolDefinition>): Flow<AiStreamEvent> =
        callbackFlow {
            with(ChatStreamProducer(this@OpenAiClient, tools, messages)) { run() }
        }

    override suspend fun testConnection(): Boolean = withContext(Dispatchers.IO) {
        with(TestConnectionBlock(this@OpenAiClient)) { run() }
    }

    /**
     * The streamed request body. The parameter style learned for this endpoint and model decides
     * between max_tokens and max_completion_tokens, whether temperature is sent and whether usage
     * is asked for; a null or empty tool list sends no tools.
     */
    @Suppress("UNCHECKED_CAST")
    fun buildRequestBody(messages: List<*>, tools: List<*>?): String {
        val style = NavUtilsMerged.of(config)
        return buildJsonObject {
            put("model", config.model)
            putJsonArray("messages", ChatRequestArrayWriter(messages as List<Any>, this@OpenAiClient, 0))
            put("stream", true)
            if (style.official) {
                putJsonObject("stream_options") { put("include_usage", true) }
            }
            put(if (style.maxCompletionTokens) "max_completion_tokens" else "max_tokens", config.maxTokens)
            if (!style.omitTemperature) {
                put("temperature", config.temperature)
            }
            if (!tools.isNullOrEmpty()) {
                putJsonArray("tools", ChatRequestArrayWriter(tools as List<Any>, this@OpenAiClient, 1))
            }
        }.toString()
    }
}
